package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * Custom service that will 'wake' the device while it's processing. It can start a background
 * ticker that logs at a given interval to show the device is busy working.
 */
public abstract class JSAAwakeIntentService extends JSAMultiThreadedIntentService
{
    /**
     * Uses the parent's defaults: one thread of HANDLER_THREAD type. Log frequency stays 0, so no
     * ticker is started and no run time is logged.
     */
    public JSAAwakeIntentService( String name, String wakeLockName )
    {
        super( name );
        // set our fields
        this.mName = name;
        this.mWakeLockName = wakeLockName;
    }

    public JSAAwakeIntentService( String name, String wakeLockName, int maxThreadCount )
    {
        super( name, maxThreadCount );
        // set our fields
        this.mName = name;
        this.mWakeLockName = wakeLockName;
    }

    public JSAAwakeIntentService( String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis )
    {
        super( name, maxThreadCount );
        // set our fields
        this.mName = name;
        this.mWakeLockName = wakeLockName;
        // A positive frequency below MIN_LOG_RUNNING_FREQUENCY is raised to it, so 200 becomes
        // 1000, while zero or a negative value turns the ticker off.
        this.mLogFrequencyMillis = (logFrequencyMillis <= 0 ? 0 : Math.max( JSAAwakeIntentService.MIN_LOG_RUNNING_FREQUENCY, logFrequencyMillis ));
    }

    public JSAAwakeIntentService( String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis, long handlerThreadTimeout )
    {
        super( name, maxThreadCount, handlerThreadTimeout );
        // set our fields
        this.mName = name;
        this.mWakeLockName = wakeLockName;
        this.mLogFrequencyMillis = (logFrequencyMillis <= 0 ? 0 : Math.max( JSAAwakeIntentService.MIN_LOG_RUNNING_FREQUENCY, logFrequencyMillis ));
    }

    public JSAAwakeIntentService( String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis, JSAMultiThreadedService.ThreadType threadType )
    {
        super( name, maxThreadCount, threadType );
        // set our fields
        this.mName = name;
        this.mWakeLockName = wakeLockName;
        this.mLogFrequencyMillis = (logFrequencyMillis <= 0 ? 0 : Math.max( JSAAwakeIntentService.MIN_LOG_RUNNING_FREQUENCY, logFrequencyMillis ));
    }

    /**
     * Runs on every start request. The wake lock is acquired only when it is not already held, so
     * repeated starts add no extra reference counts.
     */
    @Override
    public void onStart( Intent intent, int startId )
    {
        super.onStart( intent, startId );

        // make sure we don't already have the wake lock, then acquire it
        if( !this.getWakeLock( this.getApplicationContext() ).isHeld() )
        {
            // This is the same lock object as in the isHeld check above, because getWakeLock
            // caches it and ignores the context after the first call.
            this.getWakeLock( this.getApplication() ).acquire();
        }

        // set our start time
        this.mStartTime = System.currentTimeMillis();

        // check to see if they want us to log while running
        if( this.mLogFrequencyMillis != 0 )
        {
            // log the event
            JSALogUtil.i( "acquiring wake lock (" + this.mName + ")", this.getClass() );
            // stop any earlier ticker before replacing it
            if( this.mTickerRunnable != null )
            {
                this.mTickerRunnable.stop();
            }
            // create our ticker
            this.mTickerRunnable = this.constructTickerRunnable();
            // A new ticker is built on every start. Any earlier ticker is stopped first.
            this.mTickerRunnable.start();
        }
    }

    /**
     * Releases the wake lock once only, which matches the single acquire in onStart. It stops the
     * ticker only when logging was enabled and a start time was recorded.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // make sure the wake lock is held, release it if we have it
        if( this.getWakeLock( this.getApplicationContext() ).isHeld() )
        {
            this.getWakeLock( this.getApplicationContext() ).release();
        }

        // mStartTime stays 0 if onStart never ran, so the run-time summary is skipped in that
        // case.
        if( this.mLogFrequencyMillis != 0 && this.mStartTime != 0 )
        {
            // log the event
            JSALogUtil.i( "releasing wake lock (" + this.mName + ")", this.getClass() );
            // identify what time they stopped
            long stopTime = System.currentTimeMillis();
            // log their total run time
            String logMessage = "service run for " + JSATimeUtil.humanReadableDuration( (stopTime - this.mStartTime) ) + " (" + this.mName + ")";
            // log it out
            JSALogUtil.i( logMessage, this.getClass() );
            // check to see if they started a ticker
            if( this.mTickerRunnable != null )
            {
                this.mTickerRunnable.stop();
            }
        }
    }

////////////////////////////////
    // Data Members - JSAAwakeIntentService
    ////////////////////////////////

    private final String mName; // the name of our service
    private final String mWakeLockName; // the name of our wake lock, used to identify our processing
    protected static final long MIN_LOG_RUNNING_FREQUENCY = 1000L; // one second
    private PowerManager.WakeLock mWakeLock; // the wake lock we use
    private long mLogFrequencyMillis; // how often to log while running, 0 for never
    private JSATickerRunnable mTickerRunnable; // the ticker we use
    private long mStartTime; // the time we started processing

////////////////////////////////
    // Methods - JSAAwakeIntentService
    ////////////////////////////////

    /**
     * Gets the name we were given.
     * @return The name of this service as specified at construction.
     */
    protected String getServiceName()
    {
        return this.mName;
    }

    /**
     * Gets or creates the {@link PowerManager.WakeLock} for this {@link android.app.Service}.
     * @param context The context to get our wake lock from.
     * @return The system {@link PowerManager.WakeLock} object for this service.
     */
    synchronized protected PowerManager.WakeLock getWakeLock( Context context )
    {
        if( this.mWakeLock != null )
        {
            return this.mWakeLock;
        }
        PowerManager mgr = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
        this.mWakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, this.mWakeLockName );
        // The lock is reference counted, so each acquire needs its own release. onStart guards
        // with isHeld to keep the count at one.
        this.mWakeLock.setReferenceCounted( true );
        return this.mWakeLock;
    }

    /**
     * Creates and returns the ticker we will run.
     * @return The ticker that will be used for 'tick's when running.
     */
    protected JSATickerRunnable constructTickerRunnable()
    {
        // The ticker interval is the already-clamped frequency, which is either 0 or at least 1000
        // ms. It is built only when that value is non-zero.
        return new JSATickerRunnable( this.mLogFrequencyMillis )
        {
            @Override
            public void tick()
            {
                // identify the current time
                long stopTime = System.currentTimeMillis();
                // log their run time so far
                String logMessage = "service running for " + JSATimeUtil.humanReadableDuration( (stopTime - JSAAwakeIntentService.this.mStartTime) ) + " (" + JSAAwakeIntentService.this.mName + ")";
                // log it out
                JSALogUtil.v( logMessage, JSAAwakeIntentService.class, this.getClass() );
            }
        };
    }
}
