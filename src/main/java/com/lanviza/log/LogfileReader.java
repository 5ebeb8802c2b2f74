package com.lanviza.log;

import android.util.Log;

import com.lanviza.SdkConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads binary log entries from the device file; if no read completes within 2 seconds, the
 * watchdog stops it and reports failure.
 */
public class LogfileReader extends LogReader {

	public static final String LOG_PATH = "/dev/log/main";

	/**
	 * Indexed by the entry's priority byte 0..7; 0 and 1 also map to V.
	 */
	private static final String[] PRIORITY_LETTERS = {"V", "V", "V", "D", "I", "W", "E", "A"};
	protected static final String THREAD_NAME = "lanviza-logfile-reader";

	private static final int HEADER_SIZE = 20;
	private static final int BUFFER_SIZE = 4096;

	private FileInputStream logStream;
	private volatile int readCount = 0;
	private final AtomicBoolean finished = new AtomicBoolean(false);

	public LogfileReader(LogClient client) {
		super(client);
		setName(THREAD_NAME);
	}

	/**
	 * Reads logs from /dev/log/main by parsing the log stream directly.
	 */
	@Override
	public void run() {
		Timer logWatchdogTimer  = null;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			logStream = new FileInputStream(LOG_PATH);

			logWatchdogTimer = new Timer("lanviza-log-watchdog");
			// Fires once, 2000 ms after the log file is opened.
			logWatchdogTimer.schedule(watchdogTask, 2000);

			while (!stopped) {

				if (paused) {
					Thread.sleep(1000);
					continue;
				}

				// Parsing assumes each read returns one entry starting at offset 0.
				int bytesRead = logStream.read(buffer);
				if (bytesRead<0) {
					Log.e(SdkConstants.TAG, "Can't read from Android log file");
					break;
				}

				// The watchdog treats a zero here as "nothing could be read".
				this.readCount += 1;

				// pid is stored little-endian at bytes 4..7 of the entry header
				int entryPid = (buffer[4] &0xff) | ((buffer[5] &0xff)<<8) | ((buffer[6] &0xff)<<16) |((buffer[7] &0xff)<<24);

				// filter only our process
				if (entryPid == pid) {

					// Payload length, little-endian in bytes 0..1, e.g. 0x2A, 0x01 gives 298.
					int datLen = (buffer[0] &0xff) | ((buffer[1] &0xff)<<8);
					byte priority = buffer[HEADER_SIZE];

					// parse TAG and find start and end of message string
					// (messages should always have a '\0')
					int tagStart = HEADER_SIZE+1; // first field following header
					int tagEnd = findNullByte(buffer, tagStart, datLen + HEADER_SIZE);
					int msgStart = tagEnd+1;
					int msgEnd = findNullByte(buffer, msgStart, datLen + HEADER_SIZE);
					if (msgEnd==-1) {
						// No terminator within the payload: the message runs to the last byte
						// read.
						msgEnd = bytesRead; // to end of read data
					}

					// A trailing newline is dropped from the message.
					if (msgEnd > 0 && buffer[msgEnd - 1] == '\n') {
						--msgEnd;
					}

					String tag = new String(buffer, tagStart, tagEnd - tagStart);
					String msg = new String(buffer, msgStart, msgEnd - msgStart);

					// map the priority to its letter
					String letter = "D";
					// Priorities above 7 fall back to D.
					if (priority<=7) {
						letter = PRIORITY_LETTERS[priority];
					}

					client.onLog(letter, tag, msg);
				}
			}

			if (logStream != null) {
				try {
					logStream.close();
				} catch (IOException e) {
					Log.e(SdkConstants.TAG, "IOException", e);
				}
			}

			watchdogTask.cancel();
			logWatchdogTimer.cancel();
		} catch (Throwable t) {
			if (logStream != null) {
				try {
					logStream.close();
				} catch (IOException e) {
					Log.e(SdkConstants.TAG, "IOException", e);
				}
			}

			if (logWatchdogTimer!=null) {
				watchdogTask.cancel();
				logWatchdogTimer.cancel();
			}

			// finished keeps onReaderFailed from being reported by both this path and the
			// watchdog.
			if (finished.compareAndSet(false, true)) {
				client.onReaderFailed();
			}
		}
	}

	/**
	 * Returns the index of the first zero byte in [offset, limit), or -1 if there is none.
	 */
	private int findNullByte(byte[] buffer, int offset, int limit) {
		for (int i = offset; i < limit; i++) {
			if (0 == buffer[i]) {
				return i;
			}
		}
		return -1;
	}

	private TimerTask watchdogTask = new TimerTask() {
		@Override
		public void run() {
			if (readCount==0) {
				// no logs could be read from /dev/log/main:
				// stop reading and inform the client via callback
				Log.d(SdkConstants.TAG, "Logfile watchdog woke up, and no logs were read");
				requestStop();
				if (logStream != null) {
					try {
						logStream.close();
					} catch (Throwable t) {
					}
				}
				if (finished.compareAndSet(false, true)) {
					client.onReaderFailed();
				}
			}
		}
	};
}
