package nz.co.meldavia.android.model;

import android.content.Context;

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

/**
 * An extension of the {@link JSAModel} that logs the frequency of the event
 * dispatches to listeners.
 */
public abstract class JSALoggedModel extends JSAModel {

  /**
   * Used for serializing and de-serializing our classes and to maintain compatibility.
   */
  private static final long serialVersionUID = 9050360337025251390L;
  /**
   * The default logging frequency.
   */
  public static final int DEFAULT_LOG_FREQUENCY = 5000;

  /**
   * Maps the registered listener to the number of property change events dispatched to it.
   */
  protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap =
      new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
  /**
   * Maps the property name (and thus the events for it) to the number of property change events
   * dispatched to it.
   */
  protected final Map<String, Integer> mPropertyEventCountMap = new HashMap<String, Integer>();

  /**
   * The logging frequency in milliseconds.
   */
  protected final int mLogFrequency;
  /**
   * The running total that the dispatch durations are added to.
   */
  protected long mDispatchDuration;
  /**
   * true if this is in logging mode.
   */
  protected boolean mLogging;
  /**
   * The timer which logs the events.
   */
  protected final JSATickerRunnable mTimer;

  /**
   * Construct a new {@link JSALoggedModel} object. Uses a {@link #DEFAULT_LOG_FREQUENCY} logging
   * frequency.
   *
   * @see #JSALoggedModel(android.content.Context, int)
   */
  public JSALoggedModel(Context context) {
    // The default interval is 5000 ms, so counts are summarised and reset every five seconds.
    this(context, DEFAULT_LOG_FREQUENCY);
  }

  /**
   * Construct a new {@link JSALoggedModel} object.
   *
   * @param context      the context
   * @param logFrequency the logging frequency in milliseconds
   */
  public JSALoggedModel(Context context, int logFrequency) {
    super(context);

    // Stored before the timer is built so the ticker interval and the "In ..." text of each log
    // line use the same value.
    mLogFrequency = logFrequency;

    // The timer is started here even though logging starts off false; each tick then returns early
    // in logEvents until setLogging(true) is called.
    mTimer = new TickerRunnable(mLogFrequency);
    mTimer.start();
  }

  /**
   * Adds the dispatch time to the running total and, when logging and the property change
   * notification was dispatched successfully, counts the event per listener and per property.
   *
   * @see nz.co.meldavia.android.model.JSAModel#dispatchEvent(String, Object)
   */
  @Override
  public boolean dispatchEvent(String property, Object value) {
    synchronized (getLock()) {
      // Wall-clock millisecond timing, so a fast dispatch can add 0 to the total.
      long startTime = System.currentTimeMillis();
      final boolean ret = super.dispatchEvent(property, value);
      // The duration is added even when the dispatch fails or logging is off, so the total can
      // include time from outside the logging window.
      mDispatchDuration += System.currentTimeMillis() - startTime;

      // Counts are only recorded for successful dispatches while logging; a failed dispatch
      // returns its false result unchanged.
      if (!ret || !mLogging) {
        return ret;
      }

      // Every currently registered listener is counted once per dispatch, e.g. three listeners and
      // two dispatches give each listener a count of 2.
      final List<JSAOnEventListener<JSAPropertyChangeEvent>> listeners =
          mListener.getRegisteredListeners();
      for (final JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
        final Integer count = mListenerEventCountMap.get(listener);
        if (count == null) {
          mListenerEventCountMap.put(listener, 1);
        } else {
          mListenerEventCountMap.put(listener, count + 1);
        }
      }

      final Integer count = mPropertyEventCountMap.get(property);
      if (count == null) {
        mPropertyEventCountMap.put(property, 1);
      } else {
        mPropertyEventCountMap.put(property, count + 1);
      }

      // ret is known to be true here, so returning true matches the super result.
      return true;
    }
  }

  /**
   * Logs how many property change events were dispatched since the last log, the total dispatch
   * duration, and the event counts per listener and per property, then resets the counters.
   */
  protected void logEvents() {
    synchronized (getLock()) {
      // Nothing is logged, and mDispatchDuration is not reset, unless both maps hold at least one
      // entry.
      if (!mLogging || mListenerEventCountMap.size() == 0 || mPropertyEventCountMap.size() == 0) {
        return;
      }

      // collect the events of this model
      final Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners =
          mListenerEventCountMap.keySet();
      final Set<String> properties = mPropertyEventCountMap.keySet();
      final int listenerCount = listeners.size();
      int totalEventCount = 0;
      // Sized for the listener lines plus the header; the property lines make the list grow past
      // that.
      final List<String> loggedStrings = new ArrayList<String>(listenerCount + 1);

      // log out the listeners of this model
      for (final JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
        final Integer count = mListenerEventCountMap.get(listener);
        loggedStrings.add(listener.getClass().getSimpleName() + " : " + count);
        // The total is the sum over listeners, not over dispatches: two listeners notified by one
        // dispatch count as 2 onEvent calls.
        totalEventCount += count;
      }

      // log out the properties of this model
      for (final String property : properties) {
        loggedStrings.add(property + " : " + mPropertyEventCountMap.get(property));
      }

      // log leading
      final StringBuilder sb = new StringBuilder();
      sb.append("In ");
      sb.append(JSATimeUtil.humanReadableDuration(mLogFrequency));
      sb.append(", onEvent called ");
      sb.append(totalEventCount);
      sb.append(" ");
      // Singular "time" only when the total is exactly 1.
      sb.append(totalEventCount == 1 ? "time " : "times ");
      sb.append("with total handling duration of ");
      sb.append(mDispatchDuration);
      sb.append("ms");
      // The summary header is inserted at index 0 so it is logged before the per-listener and
      // per-property lines.
      loggedStrings.add(0, sb.toString());

      // logged the data
      for (final String str : loggedStrings) {
        JSALogUtil.v(str, JSALoggedModel.class);
      }

      // clear the data for the next iteration
      mListenerEventCountMap.clear();
      mPropertyEventCountMap.clear();
      mDispatchDuration = 0;
    }
  }

  /**
   * Gets true if this model is currently logging.
   */
  public boolean getLogging() {
    // Read without the lock, so a caller on another thread may briefly see a stale value.
    return mLogging;
  }

  /**
   * Sets the logging mode.
   *
   * @param value true for logging to occur
   */
  public void setLogging(boolean value) {
    synchronized (getLock()) {
      // Repeating the current mode does nothing, so the timer is not started or stopped twice.
      if (value == mLogging) {
        return;
      }

      // Assigns and tests in one step; the timer restarts whenever logging is turned on.
      if ((mLogging = value)) {
        mTimer.start();
      } else {
        // Turning logging off discards counts that were not yet logged; mDispatchDuration is kept
        // and carries into the next logged period.
        mListenerEventCountMap.clear();
        mPropertyEventCountMap.clear();
        mTimer.stop();
      }
    }
  }

  /**
   * The {@link nz.co.meldavia.android.runnable.JSATickerRunnable} implementation for the logging
   * timer.
   */
  protected class TickerRunnable extends JSATickerRunnable {

    /**
     * Construct a new {@link TickerRunnable} object.
     *
     * @param tickIntervalMillis the interval in milliseconds
     */
    public TickerRunnable(long tickIntervalMillis) {
      // The interval is the model's log frequency, normally mLogFrequency.
      super(tickIntervalMillis);
    }

    /**
     * Calls {@link nz.co.meldavia.android.model.JSALoggedModel#logEvents()}.
     */
    @Override
    public void tick() {
      // Runs on the ticker's schedule; logEvents takes the model lock itself, so ticks and
      // dispatches do not interleave.
      logEvents();
    }
  }
}
