package com.mivorio.dev679836.app703262;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread. A file that
 * is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleted(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = paths != null && paths.length > 0;
		if (result) {
			for (String path : paths) {
				if (path == null || path.length() == 0) {
					result = false;
					continue;
				}
				File file = new File(path);
				if (file.exists() && !file.delete()) {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleted(result != null && result);
		}
	}
}
