/*
 * Deletes the given paths on a background thread and reports to the callback on the main thread
 * whether every delete succeeded.
 */
package com.telbefen.insurence;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for (String path : paths)
		{
			// &= does not short-circuit, so every path is tried after a failure. A missing file
			// counts as a failure; with no paths at all the result is true.
			success &= new File(path).delete();
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		this.callback.onResult(success);
	}
} // end FileDeleteTask
