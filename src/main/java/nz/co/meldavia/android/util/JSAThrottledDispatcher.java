/*
 * Rate-limits calls to onDispatch on a Handler's thread. dispatch() hops to that thread; if the
 * interval since the last dispatch has passed it calls onDispatch at once. Otherwise it posts one
 * shared runnable for the earliest allowed time, and calls made while that is pending are dropped.
 * stop() cancels the pending runnable and blocks further dispatches until restart().
 */
package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;

public abstract class JSAThrottledDispatcher
{
  public static class RunnableDispatcher extends JSAThrottledDispatcher
  {
    private final Runnable mRunnable;

    public RunnableDispatcher(@NonNull Handler handler, @NonNull Runnable runnable, long milliseconds)
    {
      super(handler, milliseconds);
      mRunnable = runnable;
    }

    /**
     * Uses new Handler(), which binds to the calling thread's Looper.
     */
    public RunnableDispatcher(@NonNull Runnable runnable, long milliseconds)
    {
      super(milliseconds);
      mRunnable = runnable;
    }

    @Override
    protected final void onDispatch()
    {
      mRunnable.run();
    }
  }

  private final Handler mHandler;
  private final long mMaxDispatchFrequency;
  /**
   * A single instance is reused so that stop() can cancel it with removeCallbacks, which matches
   * by identity.
   */
  private final Runnable mInFlightRunnable;
  /**
   * Starting at -1 means the first dispatch always fires immediately, since uptime is never
   * negative.
   */
  private long mEarliestNextDispatchTime = -1;
  private boolean mDispatchInFlight;
  private boolean mStopped;

  public JSAThrottledDispatcher(long milliseconds)
  {
    this(new Handler(), milliseconds);
  }

  public JSAThrottledDispatcher(@NonNull Handler handler, long milliseconds)
  {
    mHandler = handler;
    mMaxDispatchFrequency = milliseconds;

    mInFlightRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        long curTime = SystemClock.uptimeMillis();
        synchronized (JSAThrottledDispatcher.this)
        {
          // The next allowed time is measured from when the delayed dispatch actually ran.
          mEarliestNextDispatchTime = curTime + mMaxDispatchFrequency;
          mDispatchInFlight = false;
        }
        onDispatch();
      }
    };
  }

  public void dispatch()
  {
    JSAThreadUtil.runOnThread(mHandler, new Runnable()
    {
      @Override
      public void run()
      {
        innerDispatch();
      }
    });
  }

  private void innerDispatch()
  {
    boolean dispatch = false;
    long curTime = SystemClock.uptimeMillis();
    synchronized (this)
    {
      if (mStopped)
      {
        return;
      }
      if (mDispatchInFlight)
      {
        return;
      }

      // For example, with a 100 ms interval: a dispatch at 1000 fires and sets 1100. A call at
      // 1030 posts for 1100, a call at 1050 is dropped, and the post at 1100 fires and sets 1200.
      if (curTime >= mEarliestNextDispatchTime)
      {
        mEarliestNextDispatchTime = curTime + mMaxDispatchFrequency;
        dispatch = true;
      }
      else
      {
        mHandler.postAtTime(mInFlightRunnable, mEarliestNextDispatchTime);
        mDispatchInFlight = true;
      }
    }

    // onDispatch runs outside the monitor, so a subclass can call dispatch() from inside it.
    if (dispatch)
    {
      onDispatch();
    }
  }

  /**
   * Cancels any pending dispatch and leaves the dispatcher accepting calls. The next allowed time
   * is not reset.
   */
  public void clear()
  {
    assertHandlerThread();
    stop();
    restart();
  }

  public void restart()
  {
    assertHandlerThread();
    synchronized (this)
    {
      mStopped = false;
    }
  }

  public void stop()
  {
    assertHandlerThread();
    synchronized (this)
    {
      mStopped = true;
      if (mDispatchInFlight)
      {
        mHandler.removeCallbacks(mInFlightRunnable);
        mDispatchInFlight = false;
      }
    }
  }

  private void assertHandlerThread()
  {
    if (mHandler.getLooper().getThread() != Thread.currentThread())
    {
      throw new RuntimeException("throttled limited dispatcher expected handler thread: " + mHandler.getLooper().getThread().getName() + ", was: " + Thread.currentThread().getName());
    }
  }

  protected abstract void onDispatch();
}
