package com.lanviza.config;

import org.json.JSONObject;

/**
 * The "options" of the settings file.
 */
public class SessionOptions {

	private final JSONObject options;

	public SessionOptions(JSONObject options) {
		// A missing object reads as empty, so every option is then false.
		this.options = options == null ? new JSONObject() : options;
	}

	public boolean isTesterVerificationEnabled() {
		return options.optBoolean("testerVerification");
	}

	public boolean isAudioRecordingEnabled() {
		return options.optBoolean("audioRecording");
	}
}
