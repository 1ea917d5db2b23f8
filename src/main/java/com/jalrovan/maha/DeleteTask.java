/*
 * File.delete runs on the worker thread and its result reaches the callback through onPostExecute;
 * only paths[0] is used, and a missing file gives false.
 */
package com.jalrovan.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the outcome to its DeleteCallback.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
