package com.lanviza.log;

import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.UiStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {

	protected static final String LOGCAT_THREAD_NAME = "lanviza-logcat-reader";
	/**
	 * Groups: 1 level letter, 2 tag, 3 pid, 4 message; e.g. "D/MyTag( 1234): hi" gives D, "MyTag",
	 * "1234", "hi".
	 */
	private static final Pattern LOGCAT_PATTERN = Pattern.compile("^(\\w)\\/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
	private static final String LOGCAT_COMMAND = UiStrings.LOGCAT_COMMAND;

	private InputStreamReader outputReader;
	
	public LogcatReader(LogClient client) {
		super(client);
		setName(LOGCAT_THREAD_NAME);
	}

	@Override
	public void run() {
		Process logcatProcess = null;
		try {

			logcatProcess = Runtime.getRuntime().exec(LOGCAT_COMMAND);
			String pidString = String.valueOf(pid);
		    
		    outputReader = new InputStreamReader(logcatProcess.getInputStream());
		    
		    BufferedReader bufferedReader = new BufferedReader(outputReader);
		    String line;
		    
		    while (!stopped) {
		    	
		    	line = bufferedReader.readLine();
		    	
		    	if (null==line) {
		    		break;
		    	}

				// Lines are still consumed while paused, then dropped.
				if (!paused) {
			    	Matcher matcher = LOGCAT_PATTERN.matcher(line);
			    	
			    	if (matcher.matches()) {
			    		// Compared as text; the \s* around the pid group keeps padding spaces out
			    		// of it.
			    		if (pidString.equals(matcher.group(3))) {
			    			String tag = matcher.group(2).trim();
			    			String level = matcher.group(1);
			    			String message = matcher.group(4);

							client.onLog(level, tag, message);
			    		}
			    	}
				}

		    	
		    	// sleep briefly to yield the CPU
		    	Thread.sleep(1);

		    	// Set after any line, even a filtered one, so failure is reported only when no
		    	// line came at all.
		    	this.hasOutput = true;
		    }

		    if (!hasOutput) {
		    	client.onReaderFailed();
		    }
		    
		} catch (Throwable t) {
			// An exception before any line is reported like an empty stream.
			Log.e(SdkConstants.TAG, "Throwable", t);
			if (!hasOutput) {
				client.onReaderFailed();
			}
		}

		outputReader = null;
		if (logcatProcess != null) {
			logcatProcess.destroy();
		}
		
	}

	@Override
	public void requestStop() {
		super.requestStop();
		if (outputReader!=null) {
			try {
				outputReader.close();
			} catch (IOException e) {
			}	
		}
	}
}
