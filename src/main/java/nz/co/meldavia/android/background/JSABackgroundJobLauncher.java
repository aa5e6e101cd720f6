/*
 * Builds JSABackgroundJobAsyncTask instances bound to the launcher's context and forwards their
 * completion or cancellation to an optional listener. Subclasses supply the job and start each
 * returned task themselves.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;

public abstract class JSABackgroundJobLauncher {

    //
    // Members
    //

    private final Context mContext;

    //
    // Construction
    //

    public JSABackgroundJobLauncher(final Context context) {
        mContext = context;
    }

    //
    // Getters
    //

    protected Context getContext() {
        return mContext;
    }

    //
    // Methods
    //

    protected <Result> JSABackgroundJobAsyncTask<Result> getAsyncTask(final JSABackgroundJob<Result> job, final
    Bundle bundle, final AsyncTaskListener<Result> listener) {
        // The task is returned unstarted, so the caller chooses when and how to execute it.
        return new JSABackgroundJobAsyncTask<Result>(job, mContext, bundle) {

            @Override
            protected void onPostExecute(final Result result) {
                // The superclass handling runs before the listener; onCancelled below skips super,
                // so only the listener sees a cancellation.
                super.onPostExecute(result);
                // A null listener is allowed and simply gets no callbacks.
                if (listener != null) {
                    listener.onPostExecute(this, result);
                }
            }

            @Override
            protected void onCancelled(final Result result) {
                if (listener != null) {
                    listener.onCancelled(this, result);
                }
            }
        };
    }

    //
    // Inline Definitions
    //

    public static interface AsyncTaskListener<Result> {

        void onPostExecute(final JSABackgroundJobAsyncTask<Result> asyncTask, final Result result);

        void onCancelled(final JSABackgroundJobAsyncTask<Result> asyncTask, final Result result);
    }

    /**
     * No-op listener so callers override only the callback they need.
     */
    public static class SimpleAsyncTaskListener<Result> implements AsyncTaskListener<Result> {

        @Override
        public void onPostExecute(final JSABackgroundJobAsyncTask<Result> asyncTask, final Result result) {
        }

        @Override
        public void onCancelled(final JSABackgroundJobAsyncTask<Result> asyncTask, final Result result) {
        }
    }
}
