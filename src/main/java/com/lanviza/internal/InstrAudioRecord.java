package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Session;
import com.lanviza.audio.AudioChunk;
import com.lanviza.config.SessionOptions;
import com.lanviza.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/*
This file is needed to instrument apps that use AudioRecord to access physical microphone.
 */

public class InstrAudioRecord extends AudioRecord {

	/**
	 * A chunk is uploaded once its size reaches this; smaller remainders wait for further reads or
	 * stop().
	 */
	private static final int FLUSH_THRESHOLD = 65536; // upload chunks of this size
	/**
	 * Static, so sequence numbers keep increasing across every recorder instance in the process.
	 */
	private static int sequence = 0;
	private long firstReadTime;

	private AudioChunk chunk;
	private boolean enabled;

	public InstrAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

		this.firstReadTime = 0;
		this.enabled = false;

		Bootstrap bootstrap = Bootstrap.getInstance();
		SessionOptions options = bootstrap.getOptions();

		// don't record audio unless needed
		if (options != null && options.isAudioRecordingEnabled()) {

			// this instance will be recorded and uploaded
			enabled = true;

			// mono unless stereo input is requested
			int channels = 1; // mono
			// Any channel config other than CHANNEL_IN_STEREO is recorded as mono.
			if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
				channels = 2;
			}

			// assume 16 or 8
			int bits = 8;
			// Any encoding other than 16-bit PCM is described to the server as 8 bits.
			if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
				bits = 16;
			}

			long now = System.currentTimeMillis();
			// Seconds since the session started, e.g. created 2500 ms after start gives 2.5.
			float start = (now - bootstrap.getStartTime()) / 1000.0f;

			Log.i(SdkConstants.TAG, "Created AudioRecord instance with " +
					"audioSource=" + audioSource + ", " +
					"bits=" + bits + ", " +
					"sampleRate=" + sampleRateInHz + ", " +
					"channels=" + channels + " (channelConfig=" + channelConfig + ", audioFormat=" + audioFormat + ", bufferSize=" + bufferSizeInBytes + ")");

			// The chunk exists only when recording is enabled; otherwise it stays null, so chunk
			// methods must only run behind the enabled check.
			chunk = new AudioChunk(sampleRateInHz, bits, channels, audioSource, start);
		}
	}

	@Override
	public void startRecording() {
		super.startRecording();
	}

	public void flushGracefully() {
		long fill = chunk.getSize();
		if (fill >= FLUSH_THRESHOLD) {
			upload(chunk);
			// The uploaded chunk ends now, so the next one starts here.
			float end = (System.currentTimeMillis() - Bootstrap.getInstance().getStartTime()) / 1000.0f;
			chunk.setTimestamp(end);
			chunk.reset();
			// Zero means no read yet; the next byte[] read records a fresh time.
			firstReadTime = 0;
		}
	}

	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		// Only this byte[] overload records the first read time; the short[] overload does not.
		if (this.firstReadTime == 0) {
			this.firstReadTime = System.currentTimeMillis();
		}

		int count = super.read(audioData, offsetInBytes, sizeInBytes);
		if (enabled) {
			// Negative results are AudioRecord error codes and zero means nothing arrived, so only
			// positive counts are appended.
			if (count > 0) {
				chunk.append(audioData, offsetInBytes, count);
				flushGracefully();
			}
		}

		return count;
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		int count = super.read(audioData, offsetInShorts, sizeInShorts);
		if (enabled) {
			if (count > 0) {
				chunk.append(audioData, offsetInShorts, count);
				flushGracefully();
			}
		}

		return count;
	}

	@Override
	public int read(ByteBuffer dstBuffer, int sizeInBytes) {
		// Data read through a ByteBuffer is only logged, never added to the chunk.
		int offsetInBytes = dstBuffer.position();
		int count = super.read(dstBuffer, sizeInBytes);
		if (enabled) {
			Log.v(SdkConstants.TAG,
					"Requested read of " + sizeInBytes + ", read " + count + " bytes into ByteBuffer offset " + offsetInBytes);
		}
		return count;
	}

	private void upload(AudioChunk chunk) {
		Session session = Bootstrap.getInstance().getSession();
		if (session == null) {
			// The chunk is dropped here, but callers still reset it afterwards.
			Log.i(SdkConstants.TAG, "Session hasn't been initialized yet, discarding buffer");
			return;
		}

		try {
			// Incremented before sending, so the first upload carries seq 1.
			sequence += 1;
			RequestParams params = new RequestParams();
			params.put("sessionToken", session.getSessionToken());
			params.put("seq", String.valueOf(sequence));
			params.put("timestamp", String.valueOf(chunk.getTimestamp()));
			params.putStream("samples", new ByteArrayInputStream(chunk.getSamples()));
			params.put("channels", String.valueOf(chunk.getChannels()));
			params.put("source", String.valueOf(chunk.getSource()));
			params.put("bitsPerSample", String.valueOf(chunk.getBitsPerSample()));
			params.put("sampleRate", String.valueOf(chunk.getSampleRate()));
			params.put("recordedSampleRate", String.valueOf(chunk.getRecordedSampleRate()));

			// No callback is given, so the server response is not observed.
			session.getApiClient().sendVideoChunk(params, null);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (enabled) {
			// also upload remaining data
			upload(chunk);
			chunk.reset();
		}
	}
}
