package com.lanviza.log;

/**
 * Receives the lines that a LogReader reads for this process.
 */
public interface LogClient {

	/**
	 * One call per line read, with the level, tag and message as the reader split them.
	 */
	void onLog(String level, String tag, String message);

	/**
	 * The reader could not read any log.
	 */
	void onReaderFailed();
}
