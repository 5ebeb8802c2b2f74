package com.lanviza.n;

import android.content.Context;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.SessionAsset;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;
import com.lanviza.net.ApiClient;
import com.lanviza.net.ApiProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Event files recorded before the tester was known, one upload each, in the app's files under
 * DIRECTORY. A file's text is sent as the "events" field, with the stored tester.
 */
public class PendingEventStore {

	public static final String DIRECTORY = "lanviza-events";

	private final File directory;
	private final ApiClient apiClient;

	public PendingEventStore(Context context, ApiProvider provider) {
		directory = new File(context.getFilesDir(), DIRECTORY);
		// The settings must already be loaded through Bootstrap. The endpoint is fixed at
		// construction.
		apiClient = provider.createClient(Bootstrap.getInstance().getSessionAsset().getEndpoint());
	}

	public int getPendingCount() {
		return pendingFiles().length;
	}

	/**
	 * Each file is removed once the server has taken it; a failed one waits for the next start.
	 */
	public void upload() {
		// Read at upload time, so a tester stored just before the upload is the one sent.
		SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
		for (final File file : pendingFiles()) {
			RequestParams params = new RequestParams();
			// Sent as "0" when no tester is stored.
			params.put("testerId", String.valueOf(sessionAsset.getTesterId()));
			params.put("secret", sessionAsset.getSecret());
			try {
				params.put("events", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				Log.e(SdkConstants.TAG, "Can't read " + file, e);
				// An unreadable file is left in place and skipped.
				continue;
			}
			// One request per file, all started without waiting for each other.
			apiClient.sendEvents(params, new ResponseCallback() {
				@Override
				public void onSuccess(String response) {
					// Deleted only after a 2xx answer.
					if (!file.delete()) {
						Log.w(SdkConstants.TAG, "Can't remove uploaded " + file);
					}
				}

				@Override
				public void onFailure(Throwable error, String response) {
					Log.w(SdkConstants.TAG, "Upload of " + file + " failed, keeping it", error);
				}
			});
		}
	}

	private File[] pendingFiles() {
		// Only plain files count. A missing directory makes listFiles return null, which is read
		// as no files.
		File[] files = directory.listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}
}
