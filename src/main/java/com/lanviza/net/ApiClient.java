package com.lanviza.net;

import android.net.Uri;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.UiStrings;
import com.lanviza.http.HttpRequest;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class ApiClient {

	public static final int CODE_100 = 100;

	public static final int CODE_101 = 101;
	public static final int CODE_107 = 107;
	public static final int CODE_2 = 2;
	public static final int CODE_119 = 119;

	private static final String BUILD_KEY = "build";
	private static final String SESSION_TOKEN_KEY = "sessionToken";
	private static final String DATA_KEY = "data";

	public String serverUrl;

	public ApiClient(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	private String buildMethodUrl(String method) {
		return serverUrl + "?method=" + method;
	}

	private String buildUrl(String method, String build, String sessionToken) {
		return serverUrl + "?method=" + method + "&" + BUILD_KEY + "=" + Uri.encode(build) + "&" + SESSION_TOKEN_KEY + "=" + Uri.encode(sessionToken);
	}

	public void sendRequest(String method, RequestParams params, ResponseCallback callback) {
		sendRequestWithTimeout(method, params, callback, null);
	}

	/**
	 * A null timeout leaves HttpRequest's default in place.
	 */
	public void sendRequestWithTimeout(String method, RequestParams params, ResponseCallback callback, Integer timeout) {
		HttpRequest request = new HttpRequest();
		if (timeout!=null) {
			request.setTimeout(timeout);
		}
		request.postParams(buildMethodUrl(method), params, callback);
	}

	private void postEntity(String url, HttpEntity entity, ResponseCallback callback) {
		HttpRequest request = new HttpRequest();
		request.postEntity(null, url, entity, "application/json", callback);
	}

	/**
	 * Unlike the other senders, the method goes into the params, adding to the caller's object,
	 * and the request goes to the bare server URL.
	 */
	private void postWithMethod(String method, RequestParams params, ResponseCallback callback) {
		params.put("method", method);

		HttpRequest request = new HttpRequest();
		request.sendParams(serverUrl, params, callback);
	}

	/**
	 * Send long running request.
	 */
	public void sendLongRunning(RequestParams params, ResponseCallback callback) {
		// 30000 is passed to HttpRequest.setTimeout for this method only.
		sendRequestWithTimeout(UiStrings.LONG_RUNNING_METHOD, params, callback, 30000);
	}

	public void sendPlain(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.PLAIN_METHOD, params, callback);
	}

	public void sendCompressedData(String build, String sessionToken, String data, ResponseCallback callback) {
		String url = buildUrl(UiStrings.COMPRESSED_METHOD, build, sessionToken);
		try {
			// The body is the gzip of the UTF-8 bytes; build and token travel in the URL.
			byte[] zipped = gzip(data.getBytes("UTF-8"));
			ByteArrayEntity entity = new ByteArrayEntity(zipped);
			postEntity(url, entity, callback);
		} catch (Throwable t) {
			// Any failure while compressing or posting falls back to sending build, token and data
			// as plain parameters.
			RequestParams params = new RequestParams();
			params.put(BUILD_KEY, build);
			params.put(SESSION_TOKEN_KEY, sessionToken);
			params.put(DATA_KEY, data);
			sendRequest(UiStrings.COMPRESSED_METHOD, params, callback);
		}
	}

	private byte[] gzip(byte[] dataBytes) throws IOException {
		// Sized to the input length as a starting capacity; the buffer grows if the output is
		// larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(dataBytes.length);
		GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
		gzipOut.write(dataBytes);
		// Closing before toByteArray writes the gzip trailer; reading earlier would give a
		// truncated stream.
		gzipOut.close();
		byte[] result = bos.toByteArray();
		bos.close();
		return result;
	}

	public void sendSessionInfo(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.SESSION_INFO_METHOD, params, callback);
	}

	public void sendMetadata(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.METADATA_METHOD, params, callback);
	}

	/**
	 * Raw data is sent through the session info method under the data key.
	 */
	public void sendData(String data, String sessionToken, ResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.put(SESSION_TOKEN_KEY, sessionToken);
		params.put(DATA_KEY, data);
		sendSessionInfo(params, callback);
	}

	public void sendEvents(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.EVENTS_METHOD, params, callback);
	}

	/**
	 *
	 * @param params Parameters for events API method excluding the image itself
	 * @param imageData image data as byte array
	 * @param callback to notify when server has responded
	 */
	public void sendImage(Map params, byte[] imageData, ResponseCallback callback) {

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(buildMethodUrl(UiStrings.EVENTS_METHOD));

		ByteArrayEntity entity = new ByteArrayEntity(imageData);

		// Each entry is appended to the URL as key=value with the value encoded, while the image
		// goes in the body. Values are cast to String, so a non-String value throws
		// ClassCastException.
		Iterator<String> paramIter = params.keySet().iterator();
		while (paramIter.hasNext()) {
			String key = paramIter.next();
			urlBuilder.append('&').append(key).append('=').append(Uri.encode((String) params.get(key)));
		}

		new HttpRequest().postEntity(null, urlBuilder.toString(), entity, "image/jpeg", callback);
	}

	public void sendLogs(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.LOGS_METHOD, params, callback);
	}

	public void sendFeedback(RequestParams params, ResponseCallback callback) {
		Log.d(SdkConstants.TAG, "Sending feedback to:  " + serverUrl);
		sendRequest(UiStrings.FEEDBACK_METHOD, params, callback);
	}

	public void sendVideoChunk(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.VIDEO_CHUNK_METHOD, params, callback);
	}

	public void sendMetrics(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.METRICS_METHOD, params, callback);
	}

	public void sendCheckpoint(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.CHECKPOINT_METHOD, params, callback);
	}

	public void sendSessionUpdate(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.SESSION_UPDATE_METHOD, params, callback);
	}

	public void sendPing(RequestParams params, ResponseCallback callback) {
		postWithMethod(UiStrings.PING_METHOD, params, callback);
	}

	public void verifyTester(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.VERIFY_TESTER_METHOD, params, callback);
	}

	public void createTester(RequestParams params, ResponseCallback callback) {
		sendRequest(UiStrings.CREATE_TESTER_METHOD, params, callback);
	}
}
