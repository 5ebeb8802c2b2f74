package com.lanviza;

import com.lanviza.http.RequestParams;
import com.lanviza.log.LogClient;
import com.lanviza.log.LogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.log.LogfileReader;
import com.lanviza.net.ApiClient;

import java.util.UUID;

/**
 * One run of the app: its own token, a client for the server, and the log capture that sends this
 * process's log lines to the server.
 */
public class Session implements LogClient {

	/**
	 * Made anew for each Session and sent with every log line, so the server can tell runs apart.
	 */
	private final String sessionToken = UUID.randomUUID().toString();
	private final ApiClient apiClient;
	private LogReader logReader;

	public Session(String endpoint) {
		apiClient = new ApiClient(endpoint);
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public ApiClient getApiClient() {
		return apiClient;
	}

	/**
	 * Reads the log file first; when it fails, logcat takes over.
	 */
	public synchronized void startLogCapture() {
		logReader = new LogfileReader(this);
		logReader.start();
	}

	@Override
	public void onLog(String level, String tag, String message) {
		RequestParams params = new RequestParams();
		params.put("sessionToken", sessionToken);
		params.put("level", level);
		params.put("tag", tag);
		params.put("message", message);
		// No callback is given, so a line that fails to send is not retried.
		apiClient.sendLogs(params, null);
	}

	@Override
	public synchronized void onReaderFailed() {
		// Only a failing file reader is replaced. When logcat fails as well, capture stops, so
		// readers never replace each other in a loop.
		if (logReader instanceof LogfileReader) {
			logReader = new LogcatReader(this);
			logReader.start();
		}
	}
}
