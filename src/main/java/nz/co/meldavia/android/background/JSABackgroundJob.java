package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A unit of work run off the UI thread by a service or an AsyncTask. The runners call the
 * stoppable-process overloads; the others exist for implementations that do not check for
 * stopping.
 */
public interface JSABackgroundJob<T> {

    /**
     * This method is called when a background job is executed.
     * <p/>
     * This method should throw an exception rather than swallow it.
     *
     * @param applicationContext
     * @param extras
     * @param handler            - UI thread communication handler
     * @return result of background job processing
     * @throws Exception
     */
    T execute(Context applicationContext, Bundle extras, Handler handler) throws Exception;

    /**
     * This method is called when a background job is executed with a stoppable process.
     * The stoppableProcess can be used to determine if the job has been stopped, thus could allow
     * for an alternative execution flow (ie - cleaning up files).
     * <p/>
     * This method should throw an exception rather than swallow it.
     *
     * @param applicationContext
     * @param extras
     * @param handler            - UI thread communication handler
     * @param stoppableProcess   - indicates if the background job has been stopped
     * @return result of background job processing
     * @throws Exception
     */
    T execute(Context applicationContext, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception;

    /**
     * This method is called when an exception is thrown whilst processing
     * the background job. Any result must be placed on the UI thread.
     *
     * @param applicationContext
     * @param extras
     * @param e
     * @param handler            - UI thread communication handler
     */
    T handleException(Context applicationContext, Bundle extras, Exception e, Handler handler);

    /**
     * This method is called when an exception is thrown whilst processing
     * the background job with a stoppable process. Any result must be placed on the UI thread.
     *
     * @param applicationContext
     * @param extras
     * @param e
     * @param handler            - UI thread communication handler
     * @param stoppableProcess
     */
    T handleException(Context applicationContext, Bundle extras, Exception e, Handler handler, JSAStoppableProcess stoppableProcess);

    /**
     * Base class for anonymous jobs. Its stoppable overloads forward to the plain ones, so a
     * subclass overrides either form, and anything not overridden returns null.
     */
    public static abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {

        /*
         * Default no-ops to minimise code required for anonymous classes.
         */

        @Deprecated
        @Override
        public T execute(Context applicationContext, Bundle extras, Handler handler) throws Exception {
            // Default result when no execute form is overridden.
            return null;
        }

        /**
         * Runners call this overload. It drops stoppableProcess, so a job that must react to being
         * stopped overrides this one.
         */
        @Override
        public T execute(Context applicationContext, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
            return execute(applicationContext, extras, handler);
        }

        @Deprecated
        @Override
        public T handleException(Context applicationContext, Bundle extras, Exception e, Handler handler) {
            // Default: a failed job yields null.
            return null;
        }

        /**
         * Forwards to the plain form, so overriding either handleException overload takes effect.
         */
        @Override
        public T handleException(Context applicationContext, Bundle extras, Exception e, Handler handler, JSAStoppableProcess stoppableProcess) {
            return handleException(applicationContext, extras, e, handler);
        }
    }

    /**
     * Implementation of this interface indicates that a background job is
     * asynchronous. When processing is completed, JobTerminator.terminate()
     * must be called.
     */
    public static interface AsynchronousBackgroundJob<T> {

        /**
         * This interface represents the terminating behavior of a job whilst performing
         * asynchronous operations. A call to terminate() must be made when processing
         * is complete.
         */
        public static interface JobTerminator {

            /**
             * Terminates the calling background job.
             */
            void terminate();
        }

        // Job Termination

        /**
         * Allows a JSABackgroundJobIntentService to notify an AsynchronousBackgroundJob that
         * it is being handled asynchronously.
         *
         * @param termination
         */
        void setJobTerminator(JobTerminator termination);

        /**
         * Required by a JSABackgroundJobIntentService to terminate
         * an asynchronous job.
         *
         * @return
         */
        AsynchronousBackgroundJob.JobTerminator getJobTerminator();
    }

    /**
     * Adds storage for the terminator that the intent service sets before execute runs.
     */
    public static abstract class SimpleAsynchronousBackgroundJob<T> extends SimpleBackgroundJob<T> implements AsynchronousBackgroundJob<T> {

        /**
         * Null until setJobTerminator is called. The intent service sets it before execute.
         */
        private AsynchronousBackgroundJob.JobTerminator mJobTerminator;

        @Override
        public void setJobTerminator(AsynchronousBackgroundJob.JobTerminator termination) {
            mJobTerminator = termination;
        }

        @Override
        public AsynchronousBackgroundJob.JobTerminator getJobTerminator() {
            return mJobTerminator;
        }
    }

    /**
     * Runs a job on the calling thread and turns a thrown exception into the result of
     * handleException.
     */
    public static class Helper {

        public static <T> T execute(JSABackgroundJob<T> job, Context applicationContext, Bundle extras, Handler handler) {
            // Defaults to logging the exception.
            return execute(job, applicationContext, extras, handler, true);
        }

        public static <T> T execute(JSABackgroundJob<T> job, Context applicationContext, Bundle extras, Handler handler, boolean buildException) {
            // A null stoppable process is passed on to the job unchanged.
            return execute(job, applicationContext, extras, handler, null, buildException);
        }

        public static <T> T execute(JSABackgroundJob<T> job, Context applicationContext, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess) {
            // Defaults to logging the exception.
            return execute(job, applicationContext, extras, handler, stoppableProcess, true);
        }

        /**
         * buildException only controls logging; handleException is called either way.
         */
        public static <T> T execute(JSABackgroundJob<T> job, Context applicationContext, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess, boolean buildException) {
            if (job == null) {
                throw new IllegalArgumentException("job cannot be null");
            }
            T result = null;
            try {
                result = job.execute(applicationContext, extras, handler, stoppableProcess);
            } catch (Exception e) {
                if (buildException) {
                    JSALogUtil.e("error handling background job [" + job.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, job.getClass());
                }
                // An exception thrown by handleException itself is not caught here and reaches the
                // caller.
                result = job.handleException(applicationContext, extras, e, handler, stoppableProcess);
            }
            return result;
        }
    }
}
