/*
 * Runs one JSABackgroundJob on the JSANamedAsyncTask worker thread and returns its result, or the
 * result of handleException when execute throws. The task passes itself as the
 * JSAStoppableProcess, so a job polling isStopped sees cancel() on this task.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

    //
    // Members
    //

    private final Handler mUIThreadHandler;
    private final Context mContext;
    private final Bundle mBundle;
    private final JSABackgroundJob<T> mJob;

    //
    // Construction
    //

    public JSABackgroundJobAsyncTask(final JSABackgroundJob<T> job, final Context context, final Bundle bundle) {
        if (job == null) {
            throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
        }

        // new Handler() binds to the constructing thread's looper, so jobs reach the UI thread
        // only if the task is built there.
        mUIThreadHandler = new Handler();
        mContext = context.getApplicationContext();
        mBundle = bundle;
        mJob = job;
    }

    public JSABackgroundJobAsyncTask(final JSABackgroundJob<T> job, final Context context) {
        if (job == null) {
            throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
        }

        mUIThreadHandler = new Handler();
        mContext = context.getApplicationContext();
        mBundle = null;
        mJob = job;
    }

    //
    // Threaded Execution
    //

    @Override
    protected T doInBackground(Bundle... bundles) {
        T result = null;

        // determine the bundle to use...
        Bundle bundle = (bundles.length != 0) ? bundles[0] : null;
        // A bundle given to execute wins; execute() with no arguments, or execute(null), falls
        // back to the constructor bundle, which the two-argument constructor leaves null.
        if (bundle == null) {
            bundle = mBundle;
        }

        // the parent may have some work to do...
        super.doInBackground(bundles);

        try {
            result = mJob.execute(mContext, bundle, mUIThreadHandler, this);
        } catch (Exception e) {
            // Logs before the job converts the exception into a result; overriding this hook
            // changes logging only.
            onDoInBackgroundException(e);
            result = mJob.handleException(mContext, bundle, e, mUIThreadHandler, this);
        }
        return result;
    }

    protected void onDoInBackgroundException(final Exception e) {
        JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, mJob.getClass());
    }

    //
    // Getters
    //

    protected Context getContext() {
        return mContext;
    }

    @Override
    public boolean isStopped() {
        // Cancellation is the only stop signal jobs see.
        return isCancelled();
    }
}
