package com.lanviza;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build's settings, read from the settings file in the app's files. On first start the file
 * is copied there from the app's assets, so that the tester can be stored into it and a run can
 * give its own.
 */
public class SessionAsset {

	public static final String FILE_NAME = "lanviza.json";

	private final File file;
	private final JSONObject settings;

	public SessionAsset(Context context) throws IOException, JSONException {
		file = new File(context.getFilesDir(), FILE_NAME);
		// The asset is copied only when the file is absent, so a stored tester or a run's own
		// settings survive later starts.
		if (!file.exists()) {
			try (InputStream asset = context.getAssets().open(FILE_NAME)) {
				Files.write(file.toPath(), asset.readAllBytes());
			}
		}
		// A missing asset gives an IOException and malformed JSON gives a JSONException. Both
		// reach the caller.
		settings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Stores the tester in the settings file, so that it outlives the process.
	 */
	public void setTester(int testerId, String secret) throws IOException, JSONException {
		settings.put("testerId", testerId);
		settings.put("secret", secret);
		// The whole object is written back, indented by 2, so the other keys are kept. Each call
		// rewrites the file.
		Files.write(file.toPath(), settings.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	public boolean hasFlag(String flag) {
		// A missing "flags" key, or one that is not an array, means that no flag is set.
		JSONArray flags = settings.optJSONArray("flags");
		for (int i = 0; flags != null && i < flags.length(); i++) {
			if (flag.equals(flags.optString(i))) {
				return true;
			}
		}
		return false;
	}

	public String getEndpoint() {
		// Gives "" when the key is absent. The int getters below give 0 in that case.
		return settings.optString("endpoint");
	}

	public int getBuildId() {
		return settings.optInt("buildId");
	}

	public int getProjectId() {
		return settings.optInt("projectId");
	}

	public int getTesterId() {
		return settings.optInt("testerId");
	}

	public String getSecret() {
		return settings.optString("secret");
	}

	public String getTokenSuffix() {
		return settings.optString("tokenSuffix");
	}

	public JSONObject getOptions() {
		// Null when there is no "options" object. SessionOptions accepts null.
		return settings.optJSONObject("options");
	}
}
