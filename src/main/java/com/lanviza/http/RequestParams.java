package com.lanviza.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a request. A request that holds a stream is sent as multipart.
 */
public class RequestParams {

	/**
	 * Read by HttpRequest in the same package. Insertion order is kept, and putting a key again
	 * replaces its value in place.
	 */
	final Map<String, String> fields = new LinkedHashMap<>();
	final Map<String, byte[]> streams = new LinkedHashMap<>();

	public void put(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Reads the stream to its end now, so the request can be sent later from another thread.
	 */
	public void putStream(String key, InputStream stream) throws IOException {
		// The whole stream is held in memory. It is not closed here.
		streams.put(key, stream.readAllBytes());
	}
}
