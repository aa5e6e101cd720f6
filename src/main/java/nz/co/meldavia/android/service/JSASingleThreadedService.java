package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Service that handles running all intents in a single thread. This defaults to
 * {@link android.os.Process#THREAD_PRIORITY_BACKGROUND} priority.
 * For a multi-threaded service please see {@link JSAMultiThreadedIntentService}.
 */
public abstract class JSASingleThreadedService extends Service
{
    /**
     * One looper serves every intent, so intents are handled one at a time in the order they
     * arrive.
     */
    @SuppressLint("HandlerLeak")
    protected final class ServiceHandler extends Handler
    {
        public ServiceHandler( Looper looper )
        {
            super( looper );
        }

        @Override
        public void handleMessage( Message msg )
        {
            // No marker action is filtered here, and each message is handled exactly as delivered.
            JSASingleThreadedService.this.onHandleIntent( (Intent)msg.obj );
        }
    }

////////////////////////////////
    // Data Members
    ////////////////////////////////
    private final HandlerThread mThread;
    private final String mName;
    private ServiceHandler mServiceHandler;
    private boolean mRedeliver;

////////////////////////////////
    // Methods
    ////////////////////////////////

    public JSASingleThreadedService( String name )
    {
        // call our super
        super();

        // set our name
        this.mName = name;

        // create the thread our service will process on
        this.mThread = new HandlerThread( this.getServiceThreadName(), this.getServiceThreadPriority() );
        // start the thread as soon as we can
        this.mThread.start();

        // grab the thread's looper
        Looper serviceLooper = this.mThread.getLooper();
        // build our service handler
        this.mServiceHandler = new ServiceHandler( serviceLooper );
    }

    /**
     * Gets the priority that will be used when running the service thread.
     * @return Thread priority for the service thread.
     */
    protected int getServiceThreadPriority()
    {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }

    /**
     * Sets the priority that will be used when running the service thread.
     * @param serviceThreadPriority Priority for the service thread.
     */
    protected void setServiceThreadPriority( int serviceThreadPriority )
    {
        // Android process priorities such as Process.THREAD_PRIORITY_BACKGROUND are applied
        // through the service thread's Linux thread ID.
        Process.setThreadPriority( this.mThread.getThreadId(), serviceThreadPriority );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    public void setIntentRedelivery( boolean enabled )
    {
        this.mRedeliver = enabled;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Requests are never dropped or counted here, and each one queues behind the requests
        // before it.
        Message msg = this.mServiceHandler.obtainMessage( 0, intent );
        // send our intent to our service handler
        this.mServiceHandler.sendMessage( msg );
        // redeliver the intent only if redelivery was requested
        return (this.mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY);
    }

    protected abstract void onHandleIntent( Intent intent );

    ////////////////////////////////
    // Service Thread - JSASingleThreadedService
    ////////////////////////////////

    /**
     * Gets the name of our service thread.
     * @return The name of the service thread.
     */
    protected String getServiceThreadName()
    {
        return "JSASingleThreadedService [" + this.mName + "]";
    }

    /**
     * Sets the name of our service thread.
     * @param name The name of the service thread.
     */
    protected void setServiceThreadName( String name )
    {
        this.mThread.setName( name );
    }

    /**
     * Gets a {@link ServiceHandler} object that allows {@code Message}s and {@code Runnable}s to
     * be posted to our processing thread. Note that messages handled by the handler will
     * immediately be run as soon as the processing thread is free.
     * @return The handler that is bound to the service's processing queue.
     */
    protected Handler getServiceHandler()
    {
        return this.mServiceHandler;
    }

    /**
     * Gets the ID of the service thread.
     * @return The ID of the service thread.
     */
    protected int getServiceThreadId()
    {
        return this.mThread.getThreadId();
    }

    /**
     * Determines whether the current thread is the service thread.
     * @return True if the current thread is the service thread otherwise false.
     */
    protected boolean isServiceThread()
    {
        return Thread.currentThread() == this.mThread;
    }

    /**
     * Asserts that the current thread is the service thread.
     * @throws java.lang.IllegalStateException If the current thread is not the service
     * thread.
     */
    protected void assertServiceThread() throws IllegalStateException
    {
        if( !this.isServiceThread() )
        {
            Thread currentThread = Thread.currentThread();
            throw new IllegalStateException( "expected service thread but was " + currentThread.getName() );
        }
    }

    /**
     * Determines whether the current thread is the UI thread.
     * @return True if the current thread is the UI thread otherwise false.
     */
    protected boolean isUiThread()
    {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Asserts that the current thread is the UI thread.
     * @throws java.lang.IllegalStateException If the current thread is not the UI thread.
     */
    protected void assertUiThread() throws IllegalStateException
    {
        if( !this.isUiThread() )
        {
            Thread currentThread = Thread.currentThread();
            throw new IllegalStateException( "expected ui thread but was " + currentThread.getName() );
        }
    }

    /**
     * Runs the provided {@code Runnable} object on the service thread. If the current thread
     * is the service thread the {@code Runnable#run()} method is called inline, otherwise the
     * {@code Runnable} is queued on the service thread using
     * {@link #getServiceHandler()}{@code .}{@link android.os.Handler#post(Runnable)}.
     * @param runnable The {@code Runnable} to invoke on the service thread.
     */
    protected void runOnServiceThread( Runnable runnable )
    {
        // Calling from the service thread runs inline, so nested calls execute before any
        // already-queued messages.
        if( Thread.currentThread() != this.mThread )
        {
            this.mServiceHandler.post( runnable );
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Runs the provided {@code Runnable} object on the UI thread. If the current thread
     * is the UI thread the {@code Runnable#run()} method is called inline, otherwise the
     * {@code Runnable} is posted to a new {@link android.os.Handler} on the main looper.
     * @param runnable The {@code Runnable} to invoke on the UI thread.
     */
    protected void runOnUiThread( Runnable runnable )
    {
        Handler uiHandler = null;

        Thread uiThread = Looper.getMainLooper().getThread();
        if( Thread.currentThread() != uiThread )
        {
            // A new Handler is created for each call that comes from another thread.
            uiHandler = new Handler( Looper.getMainLooper() );
            uiHandler.post( runnable );
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Must be called on the service thread. It quits the looper, so messages still queued behind
     * the current one are never handled.
     */
    protected void stopSelfOnServiceThread()
    {
        // assert that we're running on the service thread
        this.assertServiceThread();

        // quit our looper
        this.mThread.quit();

        // now make sure we stop our service
        this.stopSelf();
    }

    /**
     * Quitting here drops any messages still pending and lets the thread end after its current
     * message.
     */
    @Override
    public void onDestroy()
    {
        // stop our thread
        this.mThread.quit();
        // continue
        super.onDestroy();
    }
}
