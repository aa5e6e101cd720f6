/*
 * Runs a single background job in an AsyncTask and returns its result, falling back to the job's
 * handleException value when execute throws. The bundle handed to the job comes from the execute
 * arguments if one is given; otherwise the constructor's bundle is used.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSADirectedBackgroundJobAsyncTask<T> extends JSADirectedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

	protected Bundle mBundle;
	protected final Context mContext;
	protected final Handler mUIThreadHandler;
	protected final JSABackgroundJob<T> mJob;

	// --------------
	// Constructor
	// --------------

	public JSADirectedBackgroundJobAsyncTask(final JSABackgroundJob<T> job, final Context context, final Bundle bundle) {
		if (job == null) {
			throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
		}

		// The Handler binds to the constructing thread's looper, which must exist.
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mBundle = bundle;
		mJob = job;
	}

	public JSADirectedBackgroundJobAsyncTask(final JSABackgroundJob<T> job, final Context context) {
		if (job == null) {
			throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
		}

		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		// mBundle stays null here, so the job gets a null bundle unless one is passed to execute.
		mJob = job;
	}

	// --------------
	// Async methods
	// --------------

	@Override
	protected T doInBackground(Bundle... params) {
		// this is self directed, so update the thread name to show extra info
		Thread.currentThread().setName(Thread.currentThread().getName() + " [" + this.getClass().getSimpleName() + "]");

		T result;

		// With no argument, or a null first argument, the constructor bundle is used.
		Bundle bundle = params.length != 0 ? params[0] : null;
		if (bundle == null) {
			bundle = mBundle;
		}
		try {
			result = mJob.execute(mContext, bundle, mUIThreadHandler, this);
		} catch (final Exception exception) {
			onDoInBackgroundException(exception);
			// The exception is logged first. If handleException throws, that failure leaves
			// doInBackground uncaught.
			result = mJob.handleException(mContext, bundle, exception, mUIThreadHandler, this);
		}

		return result;
	}

	protected void onDoInBackgroundException(final Exception exception) {
		JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", exception, JSABackgroundJob.class, mJob.getClass());
	}

	// --------------
	// Overrides
	// --------------

	@Override
	public boolean isStopped() {
		return isCancelled();
	}

}
