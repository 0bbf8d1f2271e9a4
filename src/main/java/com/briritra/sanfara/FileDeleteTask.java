/*
 * Deletes one file on a background thread and hands the result to the callback on the UI thread.
 */
package com.briritra.sanfara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the UI thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete returns false for a missing file as well as for
		// one it can't remove.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onDeleteResult(ok);
	}
}
