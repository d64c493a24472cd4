package com.cyrevik.bestadhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return paths.length>0 && paths[0]!=null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if(callback!=null) callback.onDeleted(success);
	}
}
