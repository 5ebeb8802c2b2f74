package com.lanviza;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on loopback that records each request and answers with the reply set for its method.
 */
public class LoopbackServer implements AutoCloseable {

	/**
	 * One recorded request, filled in on the server thread.
	 */
	public static class Request {
		public String query;
		public String contentType;
		public byte[] body;
		/** The query's fields, then a form body's. */
		public final Map<String, String> fields = new LinkedHashMap<>();

		public String method() {
			return fields.get("method");
		}

		public String text() {
			// ISO-8859-1 maps each byte to one char, so multipart bodies can be searched as text
			// without loss.
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * The server thread adds while a test thread iterates in await, so a copy-on-write list is
	 * used.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Object[]> replies = new HashMap<>();
	private final HttpServer server;
	/**
	 * Set by the test and read on the server thread.
	 */
	public volatile int delayMillis;

	public LoopbackServer() throws IOException {
		// Port 0 makes the system pick a free port, so each server gets its own.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", exchange -> {
			Request request = new Request();
			request.query = exchange.getRequestURI().getRawQuery();
			request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			request.body = exchange.getRequestBody().readAllBytes();
			// The query is decoded first, so a form field with the same name overrides it.
			// Multipart bodies are left undecoded.
			decode(request.query, request.fields);
			if (request.contentType.startsWith("application/x-www-form-urlencoded")) {
				decode(new String(request.body, StandardCharsets.UTF_8), request.fields);
			}
			requests.add(request);
			try {
				// The request is recorded before the delay, so await can see it while its reply is
				// still held back.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				// When interrupted, as on stop, no reply is sent.
				return;
			}
			// A method with no reply set gets 200 and "{}".
			Object[] reply = replies.getOrDefault(request.method(), new Object[] {200, "{}"});
			byte[] data = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((Integer) reply[0], data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		server.start();
	}

	public void reply(String method, int status, String body) {
		replies.put(method, new Object[] {status, body});
	}

	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	/**
	 * 500 tries of 10 ms each, about 5 seconds.
	 */
	public Request await(String method) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (Request request : requests) {
				if (method.equals(request.method())) {
					return request;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + method + " request reached the server");
	}

	private static void decode(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] parts = pair.split("=", 2);
			into.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
	}

	@Override
	public void close() {
		// Stops at once. A closed server's endpoint refuses connections, which the tests use for
		// network failures.
		server.stop(0);
	}
}
