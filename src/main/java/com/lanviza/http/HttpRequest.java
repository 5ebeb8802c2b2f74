package com.lanviza.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;

/**
 * Posts to the server off the calling thread and hands the answer to the callback.
 */
public class HttpRequest {

	/**
	 * Daemon threads, so pending requests never keep the JVM alive. The cached pool adds a thread
	 * for each concurrent request.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "lanviza-http");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * In milliseconds, applied to connecting and to reading separately, so one request can last
	 * about twice this.
	 */
	private int timeout = 10000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * A form, or multipart when the params hold a stream.
	 */
	public void postParams(String url, RequestParams params, ResponseCallback callback) {
		// With no streams, the params go as a URL-encoded form in put order.
		if (params.streams.isEmpty()) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : params.fields.entrySet()) {
				// '&' goes only between pairs, for example "a=1&b=2".
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
			}
			post(url, form.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", callback);
			return;
		}
		// A fresh random boundary for each request, so it is unlikely to occur inside the content.
		String boundary = UUID.randomUUID().toString();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : params.fields.entrySet()) {
			writePart(body, boundary, field.getKey(), "", field.getValue().getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, byte[]> stream : params.streams.entrySet()) {
			// The part's filename is its key.
			writePart(body, boundary, stream.getKey(), "; filename=\"" + stream.getKey() + "\"\r\nContent-Type: application/octet-stream",
					stream.getValue());
		}
		// The closing delimiter ends with "--" after the boundary.
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		post(url, body.toByteArray(), "multipart/form-data; boundary=" + boundary, callback);
	}

	public void postEntity(Context context, String url, HttpEntity entity, String contentType, ResponseCallback callback) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			entity.writeTo(body);
		} catch (IOException e) {
			// The entity could not be written, so the request is never sent. The failure gets a
			// null response.
			fail(callback, e, null);
			return;
		}
		post(url, body.toByteArray(), contentType, callback);
	}

	public void sendParams(String url, RequestParams params, ResponseCallback callback) {
		postParams(url, params, callback);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static void writePart(ByteArrayOutputStream body, String boundary, String name, String extraHeaders, byte[] content) {
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + extraHeaders + "\r\n\r\n";
		body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private void post(String url, byte[] body, String contentType, ResponseCallback callback) {
		// Copied here, so a later setTimeout leaves already queued requests as they are.
		final int timeout = this.timeout;
		EXECUTOR.execute(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Sends a Content-Length matching the body and no chunking.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				int code = connection.getResponseCode();
				// Only 2xx counts as success. Any other code fails with "HTTP <code> from <url>"
				// and the error body, if any.
				boolean ok = code >= 200 && code < 300;
				String response = read(ok ? connection.getInputStream() : connection.getErrorStream());
				if (ok) {
					if (callback != null) {
						callback.deliver(() -> callback.onSuccess(response));
					}
				} else {
					fail(callback, new IOException("HTTP " + code + " from " + url), response);
				}
			} catch (Throwable t) {
				fail(callback, t, null);
			} finally {
				// Runs after success and failure alike.
				if (connection != null) {
					connection.disconnect();
				}
			}
		});
	}

	private static void fail(ResponseCallback callback, Throwable error, String response) {
		if (callback != null) {
			callback.deliver(() -> callback.onFailure(error, response));
		}
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream can give null. The response is then null too.
		if (in == null) {
			return null;
		}
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
