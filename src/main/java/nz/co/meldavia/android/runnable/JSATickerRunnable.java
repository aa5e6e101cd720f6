/*
 * Repeating timer that reposts itself to a Handler at a fixed interval and calls tick each time,
 * optionally stopping after a maximum count. start sets the running flag and either ticks at once
 * or schedules the first run. run counts the tick, calls tick(this), then reposts or stops
 * according to the count. stop clears the flag, removes pending posts and resets the count.
 * SimpleTicker forwards each tick to an OnTickListener.
 */
package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.SystemClock;

public abstract class JSATickerRunnable implements Runnable {

    /**
     * Used for every post and removal. The constructors without a handler call new Handler(),
     * which needs a Looper on the constructing thread.
     */
    protected final Handler mHandler;
    protected long mTickIntervalMillis;
    protected boolean mTickOnStart;
    /**
     * -1 means no limit. 0 makes start stop again at once without ticking.
     */
    protected int mMaxTickCount;
    /**
     * Ticks done since the last start; stop resets it to 0.
     */
    protected int mTickCount;
    protected boolean mRunning;

    public JSATickerRunnable(long tickIntervalMillis) {
        this(tickIntervalMillis, false);
    }

    public JSATickerRunnable(long tickIntervalMillis, boolean tickOnStart) {
        this(new Handler(), tickIntervalMillis, tickOnStart);
    }

    public JSATickerRunnable(long tickIntervalMillis, boolean tickOnStart, int maxTickCount) {
        this(new Handler(), tickIntervalMillis, tickOnStart, maxTickCount);
    }

    public JSATickerRunnable(Handler handler, long tickIntervalMillis) {
        this(handler, tickIntervalMillis, false);
    }

    public JSATickerRunnable(Handler handler, long tickIntervalMillis, boolean tickOnStart) {
        this(handler, tickIntervalMillis, tickOnStart, -1);
    }

    public JSATickerRunnable(Handler handler, long tickIntervalMillis, boolean tickOnStart, int maxTickCount) {
        // A zero interval is accepted and reposts immediately. A null handler or a negative
        // interval is rejected.
        if (handler == null || tickIntervalMillis < 0) {
            throw new IllegalArgumentException();
        }
        // Only -1 or a non-negative count passes.
        if (maxTickCount < -1) {
            throw new IllegalArgumentException();
        }

        mHandler = handler;
        mTickIntervalMillis = tickIntervalMillis;
        mTickOnStart = tickOnStart;
        mMaxTickCount = maxTickCount;
    }

    @Override
    public void run() {
        // A run after stop, such as a direct call, does nothing.
        if (mRunning) {
            mTickCount++;
            tick(this);
            // The tick may have stopped the ticker, and then no further post is made here.
            if (!mRunning) {
                return;
            }
            // Trace with a max of 3: after ticks 1 and 2 the count is below 3, so it reposts.
            // After tick 3 the count equals the max, so stop runs and resets the count to 0.
            if (shouldTickOnTickCount()) {
                postToRunAfterInterval();
            } else {
                stop();
            }
        }
    }

    protected void postToRunAfterInterval() {
        // Measured from uptimeMillis, the clock postAtTime uses. The next run is one interval
        // after this tick finished, so time spent in tick adds to the spacing.
        long uptimeMillis = SystemClock.uptimeMillis();
        long runAfter = uptimeMillis + mTickIntervalMillis;
        mHandler.postAtTime(this, runAfter);
    }

    public abstract void tick();

    /**
     * Receives the ticker itself, so an override can call stop or getTickCount from inside a tick;
     * by default it only calls tick().
     */
    public void tick(JSATickerRunnable ticker) {
        tick();
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;

            // The count is 0 here, so this is true only for a max of 0; stop then just clears the
            // running flag.
            if (!shouldTickOnTickCount()) {
                stop();
            } else if (mTickOnStart) {
                // Ticks synchronously on the caller's thread, and run then schedules the next
                // tick.
                run();
            } else {
                postToRunAfterInterval();
            }
        }
    }

    public void stop() {
        if (mRunning) {
            mRunning = false;

            // Drops any pending post of this runnable, so no later tick fires.
            mHandler.removeCallbacks(this);

            mTickCount = 0;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    // A max tick count of -1 means there is no limit.
    private boolean shouldTickOnTickCount() {
        return mMaxTickCount == -1 || mTickCount < mMaxTickCount;
    }

    /**
     * Takes effect at the next post; a run already scheduled keeps its time.
     */
    public void setTickInterval(int milliseconds) {
        mTickIntervalMillis = milliseconds;
    }

    public void setTickOnStart(boolean tickOnStart) {
        mTickOnStart = tickOnStart;
    }

    public long getTickInterval() {
        return mTickIntervalMillis;
    }

    public boolean getTickOnStart() {
        return mTickOnStart;
    }

    public int getTickCount() {
        return mTickCount;
    }

    public static interface OnTickListener {
        public void onTick();
    }

    /**
     * Concrete ticker that requires a listener and calls onTick once per tick.
     */
    public static class SimpleTicker extends JSATickerRunnable {
        private final OnTickListener mListener;

        public SimpleTicker(long tickIntervalMillis, OnTickListener listener) {
            super(tickIntervalMillis);

            // Checked after super because the super call must come first; a null listener throws
            // IllegalArgumentException.
            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(long tickIntervalMillis, boolean tickOnStart, OnTickListener listener) {
            super(tickIntervalMillis, tickOnStart);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(long tickIntervalMillis, boolean tickOnStart, int maxTickCount,
                            OnTickListener listener) {
            super(tickIntervalMillis, tickOnStart, maxTickCount);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(Handler handler, long tickIntervalMillis, OnTickListener listener) {
            super(handler, tickIntervalMillis);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(Handler handler, long tickIntervalMillis, boolean tickOnStart, OnTickListener listener) {
            super(handler, tickIntervalMillis, tickOnStart);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(Handler handler, long tickIntervalMillis, boolean tickOnStart, int maxTickCount,
                            OnTickListener listener) {
            super(handler, tickIntervalMillis, tickOnStart, maxTickCount);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        @Override
        public void tick() {
            mListener.onTick();
        }
    }
}
