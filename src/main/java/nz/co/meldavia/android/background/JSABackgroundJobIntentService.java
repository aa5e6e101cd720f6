package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.service.JSAMultiThreadedService;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Service that creates and runs a job for each intent. Asynchronous jobs keep their intent in
 * progress until they call terminate().
 */
public abstract class JSABackgroundJobIntentService<J extends JSABackgroundJob<?>> extends JSAAwakeIntentService {

    //
    // Constants
    //

    protected static final String BUNDLE_NAME = "bundle";

    //
    // Members
    //

    private final J mLegacyJob;
    /**
     * Fixed at construction from the job type. It decides whether intent completion waits for the
     * job's terminator.
     */
    private final boolean mAsynchronous;
    private final Class<J> mJobClass;

    /**
     * Bound to the main looper, so jobs can post UI work from any service thread.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    //
    // Initialization
    //

    /**
     * @param job - the job to be executed
     */
    @Deprecated
    public JSABackgroundJobIntentService(final J job) {
        // A null job throws NullPointerException here before anything is assigned.
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName());
        mLegacyJob = job;
        mJobClass = (Class<J>) job.getClass();
        // A legacy job instance is reused for every intent, so it is shared by all threads the
        // service runs.
        mAsynchronous = (mLegacyJob instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }

    /**
     * @param job              - the job to be executed
     * @param maxThreadCount   - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS - the frequency in milliseconds at which thread usage statistics are appended to the logger
     */
    @Deprecated
    public JSABackgroundJobIntentService(final J job, final int maxThreadCount, final long logFrequencyInMS) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxThreadCount, logFrequencyInMS);
        mLegacyJob = job;
        mJobClass = (Class<J>) job.getClass();
        mAsynchronous = (mLegacyJob instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }

    /**
     * @param job                 - the job to be executed
     * @param maxThreadCount      - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS    - the frequency in milliseconds at which thread usage statistics are appended to the logger
     * @param stalledThreadTimeMS - the handler thread timeout in milliseconds
     */
    @Deprecated
    public JSABackgroundJobIntentService(final J job, final int maxThreadCount, final long logFrequencyInMS, final long stalledThreadTimeMS) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxThreadCount, logFrequencyInMS, stalledThreadTimeMS);
        mLegacyJob = job;
        mJobClass = (Class<J>) job.getClass();
        mAsynchronous = (mLegacyJob instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }

    /**
     * @param job              - the job to be executed
     * @param maxThreadCount   - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS - the frequency in milliseconds at which thread usage statistics are appended to the logger
     * @param threadType       - the type of thread used by the service
     */
    @Deprecated
    public JSABackgroundJobIntentService(final J job, final int maxThreadCount, final long logFrequencyInMS,
                                         final JSAMultiThreadedService.ThreadType threadType) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxThreadCount, logFrequencyInMS, threadType);
        mLegacyJob = job;
        mJobClass = (Class<J>) job.getClass();
        mAsynchronous = (mLegacyJob instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }

    /**
     * @param jobClass - the type of job to be executed for this background service
     */
    public JSABackgroundJobIntentService(final Class<J> jobClass) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName());
        mLegacyJob = null;
        mJobClass = jobClass;
        // Tested on the class, because no instance exists until an intent is handled.
        mAsynchronous = (JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(mJobClass));
    }

    /**
     * @param jobClass         - the type of job to be executed for this background service
     * @param maxThreadCount   - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS - the frequency in milliseconds at which thread usage statistics are appended to the logger
     */
    public JSABackgroundJobIntentService(final Class<J> jobClass, final int maxThreadCount, final long logFrequencyInMS) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxThreadCount, logFrequencyInMS);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = (JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(mJobClass));
    }

    /**
     * @param jobClass            - the type of job to be executed for this background service
     * @param maxThreadCount      - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS    - the frequency in milliseconds at which thread usage statistics are appended to the logger
     * @param stalledThreadTimeMS - the handler thread timeout in milliseconds
     */
    public JSABackgroundJobIntentService(final Class<J> jobClass, final int maxThreadCount, final long logFrequencyInMS, final long stalledThreadTimeMS) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxThreadCount, logFrequencyInMS, stalledThreadTimeMS);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = (JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(mJobClass));
    }

    /**
     * @param jobClass         - the type of job to be executed for this background service
     * @param maxThreadCount   - the maximum number of threads concurrently used by the service
     * @param logFrequencyInMS - the frequency in milliseconds at which thread usage statistics are appended to the logger
     * @param threadType       - the type of thread used by the service
     */
    public JSABackgroundJobIntentService(final Class<J> jobClass, final int maxThreadCount, final long logFrequencyInMS,
                                         final JSAMultiThreadedService.ThreadType threadType) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxThreadCount, logFrequencyInMS, threadType);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = (JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(mJobClass));
    }

    //
    // Concurrency
    //

    private J newJob(final Context context, final Class<J> jobClass) {
        // Prefers a constructor taking a Context, including a non-public one, and falls back to
        // the no-argument constructor. Any other failure is logged and rethrown unchecked.
        J job = null;

        try {
            Constructor<J> constructor = jobClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            job = constructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            // no constructor with a Context argument exists - attempt without
            try {
                // Class.newInstance needs an accessible no-argument constructor; otherwise this
                // ends in the RuntimeException below.
                job = jobClass.newInstance();
            } catch (InstantiationException e1) {
                JSALogUtil.e("error creating new background job: " + jobClass);
                throw new RuntimeException(e1);
            } catch (IllegalAccessException e1) {
                JSALogUtil.e("error creating new background job: " + jobClass);
                throw new RuntimeException(e1);
            }
        } catch (InstantiationException e) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(e);
        }

        return job;
    }

    //
    // Intent Handling
    //

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Without a legacy instance, every intent gets a new job object, so jobs share no state
        // between intents.
        final J job = (mLegacyJob != null) ? mLegacyJob : newJob(this, mJobClass);
        // Null when the intent was started without a bundle.
        final Bundle bundle = intent.getBundleExtra(BUNDLE_NAME);
        final Context context = getApplicationContext();
        JSABackgroundJob.AsynchronousBackgroundJob<?> asynchronousJob = (mAsynchronous) ? (JSABackgroundJob.AsynchronousBackgroundJob) job : null;
        // The terminator must be set before execute, because an asynchronous job may call
        // terminate while execute is still running.
        try {
            {
                // an asynchronous job has some work to do if it's to be handled correctly
                if (asynchronousJob != null) {
                    // provide the asynchronous job the means to notify us when it's finished!
                    asynchronousJob.setJobTerminator(new JobTerminator(intent));
                }
            }

            job.execute(context, bundle, mUiThreadHandler, this);
        } catch (Exception e) {
            onHandleIntentException(e);
            try {
                job.handleException(context, bundle, e, mUiThreadHandler, this);
            } catch (Exception ee) {
                // A failure inside handleException is only logged, so onHandleIntent never throws.
                JSALogUtil.e("error handling background job exception", ee);
            }
            // On failure the service terminates the asynchronous job itself; otherwise its intent
            // would never be marked handled.
            if (asynchronousJob != null) {
                asynchronousJob.getJobTerminator().terminate();
            }
        }
    }

    //
    // Override Service Methods
    //

    protected void onHandleIntentException(final Exception e) {
        JSALogUtil.e("error handling background job [" + mJobClass.getSimpleName() + "]", e, JSABackgroundJob.class);
    }

    /**
     * For asynchronous jobs, completion is deferred to JobTerminator.terminate, which calls the
     * super method later.
     */
    @Override
    protected void onHandlerThreadIntentHandled(Looper looper, final Intent intent) {
        // synchronous jobs are automatically terminated when the intent is handled
        // asynchronous jobs are required to signal their intention to terminate
        if (!mAsynchronous) {
            super.onHandlerThreadIntentHandled(looper, intent);
        }
    }

    //
    // Start/Stop Service
    //

    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Handler handler) {
        // The handler argument is ignored.
        startService(context, serviceClass, (Bundle) null);
    }

    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass) {
        startService(context, serviceClass, (Bundle) null);
    }

    public static void startService(final Context context, final JSABackgroundJobIntentService service) {
        startService(context, service, null);
    }

    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Bundle bundle, final Handler handler) {
        // The handler argument is ignored.
        startService(context, serviceClass, bundle);
    }

    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Bundle bundle) {
        // Intent creation and startService are posted to the UI thread, so this can be called from
        // any thread.
        JSAThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(context, serviceClass);
                // fails early if the service cannot be instantiated
                getServiceInstance(serviceClass);
                if (bundle != null) {
                    intent.putExtra(BUNDLE_NAME, bundle);
                }
                context.startService(intent);
            }
        });
    }

    public static void startService(final Context context, final JSABackgroundJobIntentService service, final Bundle bundle) {
        JSAThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(context, service.getClass());
                if (bundle != null) {
                    intent.putExtra(BUNDLE_NAME, bundle);
                }
                context.startService(intent);
            }
        });
    }

    public static boolean stopService(final Context context, final JSABackgroundJobIntentService service) {
        return context.stopService(new Intent(context, service.getClass()));
    }

    public static boolean stopService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass) {
        return context.stopService(new Intent(context, serviceClass));
    }

    //
    // Private Methods
    //

    private static JSABackgroundJobIntentService getServiceInstance(final Class<? extends JSABackgroundJobIntentService> serviceClass) {
        // Used only as an instantiation check.
        JSABackgroundJobIntentService serviceInstance = null;
        try {
            serviceInstance = serviceClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("service cannot be instantiated");
        } catch (InstantiationException e) {
            throw new IllegalStateException("service cannot be instantiated");
        }
        return serviceInstance;
    }

    //
    // Inline Classes & Interfaces
    //

    protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {

        //
        // Members
        //

        protected boolean mTerminated;
        /**
         * Must be called on the service's handler thread. It records that thread's id and a
         * handler bound to its looper.
         */
        protected final Intent mIntent;
        protected final int mServiceThreadId;
        protected final Handler mServiceThreadHandler;

        //
        // Construction
        //

        protected JobTerminator(final Intent intent) {
            mIntent = intent;
            mServiceThreadId = android.os.Process.myTid();
            mServiceThreadHandler = new Handler();
        }

        //
        // Methods
        //

        @Override
        public synchronized void terminate() {
            // Guarded by the synchronized lock and the flag, so repeated or concurrent calls
            // complete the intent only once.
            if (!mTerminated) {
                // From another thread the call is re-posted to the service thread, and the
                // completion runs there on a later pass.
                if (android.os.Process.myTid() != mServiceThreadId) {
                    // we must use the expected handler to ensure this call occurs in
                    // the handler thread of the service
                    mServiceThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            terminate();
                        }
                    });
                } else {
                    // The cast holds only because the service thread is a HandlerThread; the id
                    // check above guarantees this runs on it.
                    HandlerThread handlerThread = (HandlerThread) (Thread.currentThread());
                    JSABackgroundJobIntentService.super.onHandlerThreadIntentHandled(handlerThread.getLooper(), mIntent);
                    mTerminated = true;
                }
            }
        }
    }
}
