package com.lanviza.log;

import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.util.ProcessUtils;

import java.io.IOException;
import java.util.List;

/**
 * Base reader thread; subclasses poll stopped and paused in their loops.
 */
public abstract class LogReader extends Thread {

	protected static final String LOG_THREAD_NAME = "lanviza-log";
	
	protected LogClient client;
	protected boolean hasOutput = false;
	/**
	 * Volatile because these are set from other threads while the reader loop reads them.
	 */
	protected volatile boolean paused = false;
	protected volatile boolean stopped = false;
	/**
	 * Subclasses compare this against each entry's pid to keep only this process's logs.
	 */
	protected int pid;
	protected int uid;

	public LogReader(LogClient client) {
		this.client = client;
		setName(LOG_THREAD_NAME);
		pid = android.os.Process.myPid();
		uid = android.os.Process.myUid();

		// attempt to kill all processes by our uid
		killProcessesByUid(uid);
	}

	public void requestStop() {
		stopped = true;
	}

	public void pause() {
		paused = true;
	}

	public void unpause() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	private void killProcessesByUid(int uid) {
		List<String> processes = ProcessUtils.getProcessIds();
		for (String pid: processes) {
			if (ProcessUtils.isProcessOwnedBy(Integer.valueOf(pid), uid)) {

				try {
					// A failed kill is logged and the loop goes on to the next process.
					Runtime.getRuntime().exec("kill -9 " + pid);
				} catch (IOException e) {
					Log.e(SdkConstants.TAG, "E", e);
				}

			}
		}
	}

	private void killChildProcesses(int pid) {
		String children = ProcessUtils.getChildProcessIds(pid);
		if (children!=null) {
			String[] tokens = children.split(",");
			for (int i=0;i<tokens.length;i++) {
				try {
					Runtime.getRuntime().exec("kill -9 " + tokens[i]);
				} catch (IOException e) {
					Log.e(SdkConstants.TAG, "E", e);
				}
			}
		}
	}
}
