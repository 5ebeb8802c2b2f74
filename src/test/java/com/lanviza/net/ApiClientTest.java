package com.lanviza.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanviza.LoopbackServer;
import com.lanviza.TestApp;
import com.lanviza.http.HttpRequest;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	private LoopbackServer server;
	private ApiClient client;

	/** Records what reached it, and on which thread. */
	private static class Recorder extends ResponseCallback {
		volatile String success;
		volatile Throwable failure;
		volatile String failureBody;
		volatile boolean onMainThread;

		@Override
		public void onSuccess(String response) {
			success = response;
			// Taken inside the callback, to show the answer is delivered on the main looper.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onFailure(Throwable error, String response) {
			failure = error;
			failureBody = response;
		}

		void await() throws InterruptedException {
			TestApp.idleUntil(() -> success != null || failure != null);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new LoopbackServer();
		client = new ApiClient(server.endpoint());
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void formReachesTheMethodAndTheAnswerComesBackOnTheCallersLooper() throws Exception {
		server.reply("events", 200, "{\"ok\":1}");
		RequestParams params = new RequestParams();
		// A space, "&" and "=" must survive form encoding and come back as one field.
		params.put("events", "a b&c=d");
		Recorder recorder = new Recorder();
		client.sendEvents(params, recorder);
		recorder.await();
		assertEquals("{\"ok\":1}", recorder.success);
		assertTrue(recorder.onMainThread);
		LoopbackServer.Request request = server.await("events");
		assertTrue(request.contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("a b&c=d", request.fields.get("events"));
	}

	@Test
	public void compressedDataIsTheGzipOfTheData() throws Exception {
		// The "é" checks that the text is encoded as UTF-8 before it is gzipped; no callback is
		// given.
		client.sendCompressedData("34", "tok", "{\"é\":1}", null);
		LoopbackServer.Request request = server.await("compressedData");
		assertEquals("34", request.fields.get("build"));
		assertEquals("tok", request.fields.get("sessionToken"));
		byte[] data = new GZIPInputStream(new ByteArrayInputStream(request.body)).readAllBytes();
		assertEquals("{\"é\":1}", new String(data, "UTF-8"));
	}

	@Test
	public void imageTakesTheMapInTheUrlAndTheJpegInTheBody() throws Exception {
		// A LinkedHashMap keeps the query in insertion order, after the method.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("sessionToken", "tok");
		params.put("type", "screenshot");
		byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2};
		client.sendImage(params, jpeg, null);
		LoopbackServer.Request request = server.await("events");
		assertEquals("method=events&sessionToken=tok&type=screenshot", request.query);
		assertEquals("image/jpeg", request.contentType);
		assertArrayEquals(jpeg, request.body);
	}

	@Test
	public void pingPostsTheMethodAmongTheParamsToTheBareEndpoint() throws Exception {
		RequestParams params = new RequestParams();
		params.put("sessionToken", "tok");
		client.sendPing(params, null);
		LoopbackServer.Request request = server.await("ping");
		// No query string: the method travels among the form fields.
		assertNull(request.query);
		assertEquals("tok", request.fields.get("sessionToken"));
	}

	@Test
	public void failuresReachOnFailure() throws Exception {
		// A 503 reaches onFailure, with the status in the message and the body kept.
		server.reply("logs", 503, "busy");
		Recorder httpError = new Recorder();
		client.sendLogs(new RequestParams(), httpError);
		httpError.await();
		assertTrue(httpError.failure.getMessage().contains("503"));
		assertEquals("busy", httpError.failureBody);

		// A 1000 ms delay against a 100 ms timeout makes the read time out. HttpRequest is used
		// directly here to set that timeout.
		server.delayMillis = 1000;
		HttpRequest slow = new HttpRequest();
		slow.setTimeout(100);
		Recorder timeout = new Recorder();
		slow.postParams(server.endpoint() + "?method=plain", new RequestParams(), timeout);
		timeout.await();
		assertTrue(timeout.failure instanceof SocketTimeoutException);

		// With the server closed, the next call's connection is refused.
		server.close();
		Recorder refused = new Recorder();
		client.sendMetrics(new RequestParams(), refused);
		refused.await();
		assertTrue(refused.failure instanceof ConnectException);
	}
}
