package com.lanviza.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.LoopbackServer;
import com.lanviza.TestApp;
import com.lanviza.net.NetworkState;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioAndNetworkTest {

	private LoopbackServer server;
	private Application app;
	private InstrAudioRecord recorder;

	@Before
	public void setUp() throws Exception {
		server = new LoopbackServer();
		app = RuntimeEnvironment.getApplication();
		// Byte reads fill 0, 1, 2, … wrapping at 256; short reads fill 0x0102, which the upload
		// carries as bytes 2, 1.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) i;
				}
				return size;
			}

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) 0x0102;
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// Released here, so that a finalizer's release, which calls stop(), can't upload into a
		// later test.
		if (recorder != null) {
			recorder.release();
		}
		ShadowAudioRecord.clearSource();
		server.close();
	}

	private void startRecorder(boolean audio) throws Exception {
		TestApp.settings(server.endpoint(), "options", new JSONObject().put("audioRecording", audio));
		Bootstrap.getInstance().initialize(app);
		// At 8000 Hz, 2 channels and 2 bytes a sample this records 32000 bytes a second.
		recorder = new InstrAudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, 4096);
		recorder.startRecording();
	}

	private void record(boolean audio) throws Exception {
		startRecorder(audio);
		byte[] bytes = new byte[40000];
		// Two reads of 40000 bytes make the 80000-byte full chunk, 2.5 s of sound; the 1000 shorts
		// that follow are 2000 bytes, sent only on stop.
		recorder.read(bytes, 0, bytes.length);
		recorder.read(bytes, 0, bytes.length);
		recorder.read(new short[1000], 0, 1000);
		recorder.stop();
	}

	/** A part of a multipart body, as bytes. */
	private static byte[] part(LoopbackServer.Request request, String name) {
		// DOTALL lets a binary body span lines, and the lazy match stops at the first boundary.
		// ISO-8859-1 turns each char back into exactly one byte.
		Matcher matcher = Pattern.compile("name=\"" + name + "\"[^\\r]*(\\r\\nContent-Type: [^\\r]*)?\\r\\n\\r\\n(.*?)\\r\\n--", Pattern.DOTALL)
				.matcher(request.text());
		assertTrue(name, matcher.find());
		return matcher.group(2).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String field(LoopbackServer.Request request, String name) {
		return new String(part(request, name), StandardCharsets.ISO_8859_1);
	}

	/** The two uploaded chunks, in seq order. */
	private List<LoopbackServer.Request> chunks() throws Exception {
		// Waits for both chunks, then sorts by seq rather than relying on arrival order.
		TestApp.idleUntil(() -> server.requests.stream().filter(r -> "videoChunk".equals(r.method())).count() == 2);
		return server.requests.stream().filter(r -> "videoChunk".equals(r.method()))
				.sorted((a, b) -> Integer.parseInt(field(a, "seq")) - Integer.parseInt(field(b, "seq"))).collect(Collectors.toList());
	}

	@Test
	public void recordingUploadsFullChunksThenTheRestOnStop() throws Exception {
		record(true);
		String token = Bootstrap.getInstance().getSession().getSessionToken();
		List<LoopbackServer.Request> chunks = chunks();
		LoopbackServer.Request full = chunks.get(0);
		LoopbackServer.Request rest = chunks.get(1);
		assertEquals(Integer.parseInt(field(full, "seq")) + 1, Integer.parseInt(field(rest, "seq")));
		assertTrue(full.contentType.startsWith("multipart/form-data"));
		assertEquals(token, field(full, "sessionToken"));
		assertEquals("2", field(full, "channels"));
		assertEquals(String.valueOf(MediaRecorder.AudioSource.MIC), field(full, "source"));
		assertEquals("16", field(full, "bitsPerSample"));
		assertEquals("8000", field(full, "sampleRate"));
		assertEquals("8000", field(full, "recordedSampleRate"));
		byte[] samples = part(full, "samples");
		assertEquals(80000, samples.length);
		// Index 79999 is the second read's last byte, (byte) 39999 = 63, so the second read
		// follows the first in full.
		assertEquals((byte) 39999, samples[79999]);
		byte[] tail = part(rest, "samples");
		assertEquals(2000, tail.length);
		assertArrayEquals(new byte[] {2, 1, 2, 1}, java.util.Arrays.copyOf(tail, 4));
	}

	@Test
	public void theChunkAfterAFlushStartsWhereTheLastEnded() throws Exception {
		startRecorder(true);
		// 40000 shorts are the same 80000 bytes as the byte reads, so a full chunk is filled
		// through the short path.
		recorder.read(new short[40000], 0, 40000);
		recorder.read(new short[1000], 0, 1000);
		recorder.stop();
		List<LoopbackServer.Request> chunks = chunks();
		float first = Float.parseFloat(field(chunks.get(0), "timestamp"));
		float next = Float.parseFloat(field(chunks.get(1), "timestamp"));
		assertTrue(first + " then " + next, first >= 0 && next >= first && next < first + 5);
	}

	@Test
	public void optionsWithoutAudioSendNothing() throws Exception {
		record(false);
		// Leaves time for any upload to arrive before asserting that none did.
		Thread.sleep(300);
		assertTrue(server.requests.stream().noneMatch(r -> "videoChunk".equals(r.method())));
	}

	@Test
	public void networkCheckIsThrottledAndFallsBackToWifi() throws Exception {
		Bootstrap.getInstance().initialize(app);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, false);
		NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, true);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, up);
		// Each sleep lets the throttled check read the network state again.
		Thread.sleep(1000);
		assertTrue(NetworkState.isAnyConnected());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
		// Still true: within the throttle the earlier answer stands, and the change shows only
		// after the sleep.
		assertTrue(NetworkState.isAnyConnected());
		Thread.sleep(1000);
		assertFalse(NetworkState.isAnyConnected());
		// Mobile stays down, so only Wi-Fi can make the last check true.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, up);
		Thread.sleep(1000);
		assertTrue(NetworkState.isAnyConnected());
	}
}
