package com.mivorio.dev313723.app307873;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread and hands the result to the callback on the main
 * thread.
 */
final class CallbackTask extends AsyncTask<String, Void, Boolean>
{
	private final CachedFileCallback callback;

	CallbackTask(CachedFileCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onFileDeleted(deleted);
	}
}
