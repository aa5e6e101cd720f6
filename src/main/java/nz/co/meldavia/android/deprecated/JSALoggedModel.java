/*
 * Adds timed event statistics to a model. dispatchEvent times every dispatch and, while logging is
 * on, counts each successful dispatch per registered listener and per property. A ticker started
 * in the constructor calls logEvents once per log-frequency interval, and logEvents prints a
 * summary and then resets the counters. Dispatching, logging and toggling all take getLock(), so
 * the counters are never read while they are being updated.
 */
package nz.co.meldavia.android.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

@Deprecated
public abstract class JSALoggedModel extends JSAModel
{
    /**
     * Interval in milliseconds (5 * 1000 = 5 seconds), handed to the ticker as its tick interval.
     */
    public static final int DEFAULT_LOG_FREQUENCY = 5 * 1000;

    protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
    protected final Map<String, Integer> mPropertyEventCountMap = new HashMap<String, Integer>();

    protected final int mLogFrequency;
    protected final JSATickerRunnable mTimer;

    protected boolean mLogging;
    /**
     * Summed for every dispatch, even with logging off, and only reset when logEvents actually
     * prints.
     */
    protected long mDispatchDuration;

    public JSALoggedModel()
    {
        this(DEFAULT_LOG_FREQUENCY);
    }

    public JSALoggedModel(int logFrequency)
    {
        mLogFrequency = logFrequency;

        // The timer starts here although mLogging begins false, so early ticks reach logEvents and
        // return without output.
        mTimer = new TickerRunnable(mLogFrequency);

        mTimer.start();
    }

    @Override
    public boolean dispatchEvent(String property, Object data)
    {
        synchronized (getLock())
        {
            long start = System.currentTimeMillis();

            boolean result = super.dispatchEvent(property, data);

            mDispatchDuration += System.currentTimeMillis() - start;

            // Only dispatches that returned true while logging are counted, and every currently
            // registered listener gets one more. For example, with 3 listeners and 2 dispatches of
            // "name", each listener reaches 2 and "name" reaches 2.
            boolean countEvent = result && mLogging;

            if (countEvent)
            {
                List<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = this.mListener.getRegisteredListeners();

                Integer count;
                for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners)
                {
                    count = mListenerEventCountMap.get(listener);

                    if (count == null)
                    {
                        mListenerEventCountMap.put(listener, 1);
                    }
                    else
                    {
                        mListenerEventCountMap.put(listener, count + 1);
                    }
                }

                count = mPropertyEventCountMap.get(property);

                if (count == null)
                {
                    mPropertyEventCountMap.put(property, 1);
                }
                else
                {
                    mPropertyEventCountMap.put(property, count + 1);
                }
            }

            return result;
        }
    }

    protected void logEvents()
    {
        synchronized (getLock())
        {
            // A tick with logging off or either map empty prints nothing and resets nothing, so
            // mDispatchDuration keeps growing across such ticks.
            if (!mLogging || mListenerEventCountMap.size() == 0 || mPropertyEventCountMap.size() == 0)
                return;

            Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
            Set<String> properties = mPropertyEventCountMap.keySet();

            List<String> output = new ArrayList<String>(listeners.size() + 1);

            int count = 0;

            for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners)
            {
                Integer listenerCount = mListenerEventCountMap.get(listener);

                output.add(listener.getClass().getSimpleName() + " : " + listenerCount);

                count += listenerCount;
            }

            for (String property : properties)
            {
                output.add(property + " : " + mPropertyEventCountMap.get(property));
            }

            // The header goes in at index 0 only after the loops, because count is the sum of the
            // listener counts. Two listeners notified twice each are reported as "onEvent called 4
            // times".
            output.add(
                    0,
                    "In " + JSATimeUtil.humanReadableDuration(mLogFrequency) +
                            ", onEvent called " + count + " " + (count == 1 ? "time " : "times ") +
                            "with total handling duration of " + mDispatchDuration + "ms"
            );

            for (String line : output)
            {
                JSALogUtil.v(line, JSALoggedModel.class);
            }

            mListenerEventCountMap.clear();
            mPropertyEventCountMap.clear();

            mDispatchDuration = 0;
        }
    }

    public boolean getLogging()
    {
        return mLogging;
    }

    public void setLogging(boolean value)
    {
        synchronized (getLock())
        {
            // Returning on an unchanged value keeps the timer from being started or stopped twice.
            // Switching off discards the pending counts but leaves mDispatchDuration.
            if (value == mLogging)
                return;

            mLogging = value;

            if (value)
            {
                mTimer.start();
            }
            else
            {
                mListenerEventCountMap.clear();
                mPropertyEventCountMap.clear();

                mTimer.stop();
            }
        }
    }

    protected class TickerRunnable extends JSATickerRunnable
    {
        public TickerRunnable(long tickIntervalMillis)
        {
            super(tickIntervalMillis);
        }

        @Override
        public void tick()
        {
            // Each tick only delegates, and logEvents takes the model lock itself.
            JSALoggedModel.this.logEvents();
        }
    }
}
