package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * AsyncTask whose worker thread carries the task's class name while it runs.
 */
public abstract class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@Override
	protected Result doInBackground(Params... params) {
		// Subclasses call super.doInBackground first to name the thread and ignore its null
		// result. The name is not reset when the task ends.
		Thread.currentThread().setName("AsyncTask [" + getClass().getSimpleName() + "]");
		return null;
	}
}
