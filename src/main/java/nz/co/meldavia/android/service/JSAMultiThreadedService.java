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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Provides a multi-threaded service to support running multiple intents in parallel. Extended by
 * {@link JSAMultiThreadedIntentService}.
 */
public abstract class JSAMultiThreadedService extends Service implements JSAStoppableProcess
{
    public enum ThreadType
    {
        HANDLER_THREAD,
        THREAD
    }

////////////////////////////////
    // Member Classes
    ////////////////////////////////

    /**
     * HandlerThread version of the service handler.
     */
    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler
    {
        public ServiceHandler( Looper looper )
        {
            super(looper);
        }

        @Override
        public void handleMessage( Message msg )
        {
            Intent intent = (Intent)msg.obj;
            try
            {
                // An intent that was neither run nor queued in onStartCommand is marked with this
                // action. It must still pass through the finally block so the running bookkeeping
                // stays consistent.
                if( !JSAObjectUtil.equals( intent.getAction(), JSAMultiThreadedService.IGNORE_INTENT_ACTION ) )
                {
                    JSAMultiThreadedService.this.onHandleIntent( intent );
                }
            }
            finally
            {
                /* release resources for this thread */
                JSAMultiThreadedService.this.onHandlerThreadIntentHandled( this.getLooper(), intent );
            }
        }

    }

    /**
     * A {@link OnRunIntentAction} is used in {@link android.app.Service#onStartCommand} to
     * override the default behaviour of limiting the number of running intents based on the
     * max thread count set at construction.
     */
    public static class OnRunIntentAction
    {
        private final boolean mRun;

        public OnRunIntentAction( boolean run )
        {
            this.mRun = run;
        }
    }

    public interface OnRunIntentListener
    {
        /**
         * Event fired when an intent is received.
         * @param receivedIntent Intent that was received.
         * @param intentsRunningCollection Unmodifiable collection of {@link Intent}s that are
         * currently running.
         * @param intentsQueuedCollection Unmodifiable collection of {@link Intent}s that are
         * currently queued.
         * @return A {@link OnRunIntentAction} object that will contain the action to take.
         */
        OnRunIntentAction onRunIntent( Intent receivedIntent, Collection<Intent> intentsRunningCollection, Collection<Intent> intentsQueuedCollection );
    }

    public static class OnQueueIntentAction
    {
        private final boolean mQueue;
        private final Collection<Intent> mDeleteQueuedIntents;

        public OnQueueIntentAction( boolean queue )
        {
            // A null delete list means no queued intents are removed.
            this( queue, (Collection<Intent>)null );
        }

        public OnQueueIntentAction( boolean queue, Intent deleteQueuedIntent )
        {
            this( queue, JSAArrayUtil.toArrayList( new Intent[]{ deleteQueuedIntent } ) );
        }

        public OnQueueIntentAction( boolean queue, Collection<Intent> deleteQueuedIntents )
        {
            this.mQueue = queue;
            this.mDeleteQueuedIntents = deleteQueuedIntents;
        }
    }

    public interface OnQueueIntentListener
    {
        /**
         * Event fired when an intent is received and should be queued.
         * @param receivedIntent Intent that was received.
         * @param intentsRunningCollection Unmodifiable collection of {@link Intent}s that are
         * currently running.
         * @param intentsQueuedCollection Unmodifiable collection of {@link Intent}s that are
         * currently queued.
         * @return {@link OnQueueIntentAction} that indicates whether the intent is queued or not.
         */
        OnQueueIntentAction onQueueIntent( Intent receivedIntent, Collection<Intent> intentsRunningCollection, Collection<Intent> intentsQueuedCollection );
    }

    /**
     * {@link android.os.HandlerThread} that can be parked while idle and is closed once its
     * timeout elapses.
     */
    private final class TimedHandlerThread extends HandlerThread implements JSATickerRunnable.OnTickListener
    {
        private final JSATickerRunnable.SimpleTicker mTicker;

        public TimedHandlerThread()
        {
            super( JSAMultiThreadedService.this.getThreadName(), Process.THREAD_PRIORITY_BACKGROUND );
            // This fires once after mHandlerThreadTimeout, posted on the service's main Handler. A
            // thread built with timeout 0 is never parked.
            this.mTicker = new JSATickerRunnable.SimpleTicker( JSAMultiThreadedService.this.mHandler, mHandlerThreadTimeout, false, 1, this );
        }

        public long getTimeout()
        {
            return this.mTicker.getTickInterval();
        }

        public void startTimer()
        {
            this.mTicker.start();
        }

        public void stopTimer()
        {
            this.mTicker.stop();
        }

        @Override
        public void onTick()
        {
            JSAMultiThreadedService.this.onHandlerThreadTimeout( this );
        }
    }

////////////////////////////////
    // Constants
    ////////////////////////////////

    private static final String IGNORE_INTENT_ACTION = "JSAMultiThreadedService_IgnoreIntentAction";
    private static final long DEFAULT_HANDLER_THREAD_TIMEOUT = 2000; // 2s
    private static final boolean DEBUG = false;

////////////////////////////////
    // Data Members
    ////////////////////////////////

    private final String mName;
    private final ThreadType mThreadType;
    private final int mMaxThreadCount;
    private final long mHandlerThreadTimeout;
    private final Handler mHandler; // handler, only created for HandlerThread type
    private int mMaxQueueLength = Integer.MAX_VALUE; // unlimited by default
    private boolean mRedeliver; // whether to redeliver unsuccessfully delivered intents 
    private final Queue<Intent> mQueuedIntents = new LinkedList<Intent>(); // list of intents that are queued
    private final List<Intent> mRunningIntents = new ArrayList<Intent>(); // list of intents that are running
    private final Object mServiceLock = new Object(); // lock used for synchronisation
    private final List<TimedHandlerThread> mParkedHandlerThreads = new ArrayList<TimedHandlerThread>(); // list of HandlerThreads that are idle
    private boolean mStopped; // whether the service is stopped
    private int mMostRecentStartId; // most recent start id
    private OnQueueIntentListener mOnQueueIntentListener; // listener called to determine if intents should be queued
    private OnRunIntentListener mOnRunIntentListener; // listener called to determine if intents should be executed 

////////////////////////////////
    // Constructor - JSAMultiThreadedService
    ////////////////////////////////

    /**
     * Constructs the service.
     * @param name The name of the service.
     * @param maxThreadCount Max number of threads to start.
     * @param threadType The type of threads to start.
     * @param handlerThreadTimeout The timeout of {@link HandlerThread}s before they close themselves.
     */
    public JSAMultiThreadedService( String name, int maxThreadCount, ThreadType threadType, long handlerThreadTimeout )
    {
        // call our super
        super();
        // check our max thread count
        if( maxThreadCount < 1 )
        {
            // At least one thread is required, otherwise no intent could ever run.
            throw new IllegalArgumentException();
        }
        if( threadType == null )
        {
            throw new IllegalArgumentException();
        }
        // set our fields
        this.mName = name;
        this.mThreadType = threadType;
        this.mMaxThreadCount = maxThreadCount;
        this.mHandlerThreadTimeout = handlerThreadTimeout;
        // new Handler() binds to the constructing thread's Looper, normally the main thread.
        // Timeout callbacks are delivered there.
        this.mHandler = (!this.mThreadType.equals( ThreadType.HANDLER_THREAD ) ? null : new Handler() );
    }

    /**
     * Constructs the service. Thread type will default to {@link ThreadType#HANDLER_THREAD} and
     * max thread count defaults to 1.
     * @param name The name of the service.
     */
    public JSAMultiThreadedService( String name )
    {
        this( name, 1 );
    }

    /**
     * Constructs the service with the {@link ThreadType#HANDLER_THREAD} thread type.
     * @param name The name of the service.
     * @param maxThreadCount The maximum number of threads to start at any given time.
     */
    public JSAMultiThreadedService( String name, int maxThreadCount )
    {
        this( name, maxThreadCount, ThreadType.HANDLER_THREAD );
    }

    /**
     * Constructs the service.
     * @param name The name of the service.
     * @param maxThreadCount The max number of threads that can be run at a given time.
     * @param threadType The type of thread to start.
     */
    public JSAMultiThreadedService( String name, int maxThreadCount, ThreadType threadType )
    {
        this( name, maxThreadCount, threadType, JSAMultiThreadedService.DEFAULT_HANDLER_THREAD_TIMEOUT );
    }

////////////////////////////////
    // Methods - JSAMultiThreadedService implementation of Service
    ////////////////////////////////

    @Override
    public IBinder onBind( Intent i )
    {
        return null;
    }

////////////////////////////////
    // Methods - JSAMultiThreadedService
    ////////////////////////////////

    public void setIntentRedelivery( boolean enabled )
    {
        this.mRedeliver = enabled;
    }

    public void setMaxQueueLength( int maxQueueLength )
    {
        this.mMaxQueueLength = maxQueueLength;
    }

    public int getMaxQueueLength()
    {
        return this.mMaxQueueLength;
    }

    public void setOnRunIntentListener( OnRunIntentListener listener )
    {
        this.mOnRunIntentListener = listener;
    }

    public OnRunIntentListener getOnRunIntentListener()
    {
        return this.mOnRunIntentListener;
    }

    public void setOnQueueIntentListener( OnQueueIntentListener listener )
    {
        this.mOnQueueIntentListener = listener;
    }

    public OnQueueIntentListener getOnQueueIntentListener()
    {
        return this.mOnQueueIntentListener;
    }

    public String getName()
    {
        return this.mName;
    }

    public long getHandlerThreadTimeout()
    {
        return this.mHandlerThreadTimeout;
    }

    public int getQueuedIntentCount()
    {
        return this.mQueuedIntents.size();
    }

    public int getRunningIntentCount()
    {
        return this.mRunningIntents.size();
    }

    public int getParkedHandlerThreadCount()
    {
        return this.mParkedHandlerThreads.size();
    }

    protected String getThreadName()
    {
        return "JSAMultiThreadedService [" + this.mName + "]";
    }

    /**
     * Runs the intent when a thread slot is free and the run listener agrees. Otherwise it queues
     * the intent if the queue has room or the call is a redelivery (flags != 0). If neither
     * applies, the intent is marked to be ignored.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // set the most recent ID
        this.mMostRecentStartId = startId;

        // set that we haven't stopped
        this.mStopped = false;

        // set whether or not they should run this command
        boolean runIntent = false, queueIntent = false;
        // Counting, choosing and adding to the lists must happen atomically, or two starts could
        // both take the last free slot.
        synchronized( this.mServiceLock )
        {
            runIntent = (this.mRunningIntents.size() < this.mMaxThreadCount);
            if( runIntent && this.mOnRunIntentListener != null )
            {
                // run the listener
                OnRunIntentAction action = this.mOnRunIntentListener.onRunIntent( intent, Collections.unmodifiableCollection( this.mRunningIntents ), Collections.unmodifiableCollection( this.mQueuedIntents ) );
                // get the result
                runIntent = action.mRun;
            }

            // store the intent
            if( runIntent )
            {
                this.mRunningIntents.add( intent );
            }

            // set whether or not to queue this intent - only do this if we're not running it.
            queueIntent = (!runIntent && (flags != 0 || (this.mQueuedIntents.size() < this.mMaxQueueLength)));
            // check if we are queuing it, first?
            OnQueueIntentAction queueAction = (!queueIntent || flags != 0 || this.mOnQueueIntentListener == null ? null : this.mOnQueueIntentListener.onQueueIntent( intent, Collections.unmodifiableCollection( this.mRunningIntents ), Collections.unmodifiableCollection( this.mQueuedIntents ) ));
            // check if we are deleting queued intents
            if( queueAction != null && queueAction.mDeleteQueuedIntents != null )
            {
                // delete them
                this.mQueuedIntents.removeAll( queueAction.mDeleteQueuedIntents );
            }
            // check if we're queuing it
            queueIntent = (queueAction != null ? queueAction.mQueue : queueIntent);
            // check if we need to queue it
            if( queueIntent )
            {
                // store the intent
                this.mQueuedIntents.add( intent );
            }
            else if( !runIntent )
            {
                // set the action for the intent, so we know not to handle it in
                // onHandleIntent later.
                intent.setAction( JSAMultiThreadedService.IGNORE_INTENT_ACTION );
            }
        }

        // The thread is started outside the lock. startHandlerThread takes the lock itself, and
        // HandlerThread.getLooper blocks until the thread is running.
        if( runIntent )
        {
            // start a thread for our intent
            this.startThread( intent );
        }

        // redeliver the intent only if redelivery was requested
        return (this.mRedeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY);
    }

    private Thread startThread( Intent intent )
    {
        return (this.mThreadType == ThreadType.HANDLER_THREAD ? this.startHandlerThread( intent ) : this.startPlainThread( intent ));
    }

    private Thread startPlainThread( final Intent intent )
    {
        Thread result = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // set our priority, on the new thread rather than the caller's
                Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );

                try
                {
                    // do the operation
                    boolean doIntent = !JSAObjectUtil.equals( intent.getAction(), JSAMultiThreadedService.IGNORE_INTENT_ACTION );
                    if( doIntent )
                    {
                        JSAMultiThreadedService.this.onHandleIntent( intent );
                    }
                }
                finally
                {
                    boolean stop;
                    /* release resources for this thread */
                    synchronized( JSAMultiThreadedService.this.mServiceLock )
                    {
                        // dequeue intent and/or stop service
                        stop = JSAMultiThreadedService.this.onIntentHandled( intent );
                        if( !stop )
                        {
                            // start next queued intent
                            JSAMultiThreadedService.this.startNextQueuedIntent();
                        }
                    }

                    // stopService runs outside the lock and calls stopSelf only after the lock is
                    // released.
                    if( stop )
                    {
                        // stop the service
                        JSAMultiThreadedService.this.stopService();
                    }
                }
            }
        } );
        // start the thread
        result.start();
        return result;
    }

    private TimedHandlerThread startHandlerThread( final Intent intent )
    {
        TimedHandlerThread handlerThread = null;

        synchronized( this.mServiceLock )
        {
            // try to grab a parked looper, or start up a new looper
            if( this.mParkedHandlerThreads.size() != 0 )
            {
                // Reusing the thread stops its timeout first. Otherwise onHandlerThreadTimeout
                // could quit a looper that is about to receive a message.
                handlerThread = this.mParkedHandlerThreads.remove( 0 );
                handlerThread.stopTimer();
            }
        }

        if( handlerThread == null )
        {
            // construct and start a new handler thread for our message handler
            handlerThread = new TimedHandlerThread();
            handlerThread.start();
        }

        // create the message to send
        final ServiceHandler serviceHandler = new ServiceHandler( handlerThread.getLooper() );
        Message msg = serviceHandler.obtainMessage( 0, intent );
        // send it
        serviceHandler.sendMessage( msg );

        return handlerThread;
    }

    protected void onHandlerThreadIntentHandled( Looper looper, Intent intent )
    {
        // This cast holds only because it is called from ServiceHandler, which runs on a
        // TimedHandlerThread.
        TimedHandlerThread thread = (TimedHandlerThread)Thread.currentThread();
        boolean parkThread = (thread.getTimeout() != 0L); // if we have a timeout, we should hang out
        boolean stop;

        synchronized( this.mServiceLock )
        {
            if( parkThread )
            {
                // add the looper to our idle looper list
                this.mParkedHandlerThreads.add( thread );
            }

            // stop or dequeue intent
            stop = this.onIntentHandled( intent );

            // When the service is stopping, the thread is not kept. It is quit below unless it was
            // reused.
            parkThread = (parkThread && !stop);

            Thread nextQueuedIntentThread = (stop ? null : this.startNextQueuedIntent());
            if( thread == nextQueuedIntentThread )
            {
                // this thread was reused for the next queued intent, so it isn't parked
                parkThread = false;
            }

            // check if we need to delay kill the thread or immediate kill it
            if( parkThread )
            {
                thread.startTimer();
            }

            if( !parkThread && thread != nextQueuedIntentThread )
            {
                // Quit lets the current handleMessage return and then ends the thread's loop.
                looper.quit(); // end the thread now
            }
        }

        if( stop )
        {
            // stop the service
            this.stopService();
        }
    }

    /**
     * Called on the Handler's thread when a parked thread's timer expires. A thread that was taken
     * again has already left the parked list, so remove returns false and it is left running.
     */
    private void onHandlerThreadTimeout( TimedHandlerThread thread )
    {
        boolean stop; // do another check

        synchronized( this.mServiceLock )
        {
            // this may have been picked up again, so only remove it and close it if it's parked
            boolean removed = this.mParkedHandlerThreads.remove( thread );
            if( removed && thread.getLooper() != null )
            {
                thread.getLooper().quit();
            }

            // The stop check runs after removal, so the thread that just expired no longer counts
            // as parked.
            stop = this.onThreadEndStopSelf();
        }

        if( stop )
        {
            // stop the service
            this.stopService();
        }
    }

    private boolean onIntentHandled( Intent intent )
    {
        boolean stop;

        synchronized( this.mServiceLock )
        {
            // remove the intent from our running intents
            this.mRunningIntents.remove( intent );
            // check if we have no intents queued
            stop = this.onThreadEndStopSelf();
        }

        return stop;
    }

    /**
     * Quits every idle looper and drops all running and queued bookkeeping. Threads still inside
     * onHandleIntent keep running.
     */
    private void stopService()
    {
        synchronized( this.mServiceLock )
        {
            // quit our parked loopers
            for( TimedHandlerThread thread : this.mParkedHandlerThreads )
            {
                if( thread.getLooper() != null )
                {
                    thread.getLooper().quit();
                }
                // stop the timeout ticking
                thread.stopTimer();
            }
            // clear the parked loopers
            this.mParkedHandlerThreads.clear();
            // terminate all intents
            this.mRunningIntents.clear();
            // clear queued intents
            this.mQueuedIntents.clear();
        }
        // we're stopping any pending work
        this.stopSelf( this.mMostRecentStartId ); // only for the most recent starter call
    }

    @Override
    public boolean isStopped()
    {
        return this.mStopped;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.mStopped = true;

        synchronized( this.mServiceLock )
        {
            // clear the queue of intents
            this.mQueuedIntents.clear();
        }
    }

    /**
     * Moves the queue head into the running list under the lock, then starts its thread. It
     * returns null when the queue is empty.
     */
    private Thread startNextQueuedIntent()
    {
        Intent nextIntent;

        synchronized( this.mServiceLock )
        {
            if( this.mQueuedIntents.size() == 0 )
            {
                return null;
            }

            // get the next intent in the queue
            nextIntent = this.mQueuedIntents.remove();
            // add it to our list of running intents
            this.mRunningIntents.add( nextIntent );
        }

        // start a thread for our intent
        return this.startThread( nextIntent );
    }

////////////////////////////////
    // Methods - Overrideable
    ////////////////////////////////

    /**
     * Allows subclasses to extend stopping the service if no threads or intents remain.
     * @return True to stop the service when no intents or threads remain, false otherwise.
     */
    protected boolean onThreadEndStopSelf()
    {
        // The default never stops on its own, so subclasses must stop the service themselves.
        return false; // the default is to not stop the service
    }

////////////////////////////////
    // Methods - Abstract
    ////////////////////////////////

    /**
     * Handle the intent this service was executed with.
     * @param intent The intent that was provided to this service on execution.
     */
    protected abstract void onHandleIntent( Intent intent );
}
