package com.nordeto.jayztopofsong;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and says whether all of them went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		// &= keeps going after a failure, so every path is tried. A missing file counts as not
		// deleted.
		for (String path : paths)
			deleted &= new File(path).delete();
		// An empty list of paths gives true.
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread.
		callback.onDeleted(deleted);
	}
}
