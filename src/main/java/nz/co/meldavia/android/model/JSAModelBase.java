/*
 * Base for models that keep values in Android SharedPreferences behind an in-memory cache and
 * report changes to listeners as JSAPropertyChangeEvent objects. Setters and removers post the
 * stored change to an optional background HandlerThread, update the cache at once, then dispatch
 * an event, which fires immediately on the UI thread or is posted to it from any other thread.
 * Direct getters read the preferences every time and refresh the cache when no posted write is
 * still pending, while cached getters answer from the cache and read the preferences only on a
 * miss. The cache is a SparseArray of per-instance maps keyed by the identity hash of each
 * SharedPreferences object; cache access and the pending-write counter are guarded by getLock(),
 * which is the model itself. Setters and removers require the model to be built with a background
 * thread, and the overloads without a SharedPreferences argument also require
 * getSharedPreferences() to be overridden to return non-null.
 */
package nz.co.meldavia.android.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Base class for models to extend to get helpful implementations of model functionality.
 * Provides a cached and easy APIs for shared preferences and event management.
 * <br><br>
 * Models are threadsafe, events are dispatched on the UI thread.
 *
 */
@SuppressWarnings({"UnusedDeclaration", "RawUseOfParameterizedType"})
abstract class JSAModelBase
        implements JSAICompositeEventListener<JSAPropertyChangeEvent>
{

    // Message for the IllegalStateException thrown by the overloads that fetch preferences through
    // getSharedPreferences() and get null back.
    private static final String SHARED_PREFERENCE_ERROR =
            "error accessing shared preference. override getSharedPreferences() to use";

    // Composite listener that receives every property-change event; built once by
    // constructEventListener() in the constructor and the target of all registration calls below.
    protected final transient JSACompositeEventListener<JSAPropertyChangeEvent>
            mListener;

    // Handler on the main looper, used to post events raised on other threads so that listeners
    // always run on the UI thread.
    protected final transient Handler
            mUIThreadHandler;
    // Thread that runs posted preference writes, removals, counter decrements and
    // runOnBackgroundThread work, one at a time in posting order; null when the model was built
    // without one.
    protected final transient HandlerThread
            mBackgroundThread;
    // Handler for mBackgroundThread's looper, null when there is no thread; every setter and
    // remover checks it first and throws IllegalStateException when it is null.
    protected final transient Handler
            mBackgroundThreadHandler;

    // One HashMap per SharedPreferences instance, keyed by System.identityHashCode; entries hold
    // boxed Boolean, Float, Integer, Long or String values, and String entries may be null.
    protected final transient SparseArray<Map<String,Object>>
            mCachedSharedPreferenceMap;

    // Number of writes and removals posted by setters and removers that the background thread
    // has not finished yet. Guarded by getLock().
    private transient int
            mPendingSharedPreferenceWrites;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create a new JSAModelBase.
     */
    protected JSAModelBase() {

        // Defaults to no background thread, so a model built this way can read preferences, but
        // any setter or remover throws IllegalStateException and runOnBackgroundThread returns
        // false.
        this(false);
    }

    /**
     * Create a new JSAModelBase.
     *
     * @param createBackgroundThread    will the model have async access to shared preferences?
     */
    protected JSAModelBase(
            final boolean createBackgroundThread) {

        // constructEventListener() is overridable and runs here, before any subclass constructor
        // body or field initializer, so an override must not depend on subclass fields.
        mListener = constructEventListener();

        mUIThreadHandler = new Handler(Looper.getMainLooper());
        mBackgroundThread = (createBackgroundThread)
                ? new HandlerThread("JSAModelBackgroundThread")
                : null;
        if (mBackgroundThread != null) {
            mBackgroundThread.start();
        }
        // The thread is started at 83 before getLooper() is called; HandlerThread.getLooper()
        // waits for the looper of a started thread but returns null for one that was never
        // started.
        mBackgroundThreadHandler = (createBackgroundThread)
                ? new Handler(mBackgroundThread.getLooper())
                : null;
        mCachedSharedPreferenceMap = new SparseArray<Map<String, Object>>();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected static final class DispatchEventRunnable
            implements Runnable
    {

        protected final JSAModelBase mModel;
        protected final String mPropertyName;
        protected final Object mValue;

        /**
         * Captures one event for later delivery; model and propertyName must be non-null, while
         * value may be null, as removals send it.
         */
        protected DispatchEventRunnable(
                final JSAModelBase model,
                final String propertyName,
                final Object value) {

            if ((model == null) ||
                (propertyName == null)) {

                throw new IllegalArgumentException();
            }

            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
        }

        @Override
        public void run() {

            // Runs on the UI thread because it is only posted through mUIThreadHandler, so the
            // isUiThread() check in dispatchEvent passes and the event goes straight to the
            // listener instead of being posted again.
            mModel.dispatchEvent(mPropertyName, mValue);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param propertyName  name the event.
     *
     * @return  has the event been dispatched (ie are we on the UI thread?)
     */
    protected boolean dispatchEvent(
            final String propertyName) {

        // Sends the named event with a null value.
        return dispatchEvent(propertyName, null);
    }

    /**
     * @param propertyName  name the event.
     * @param value         value to send with the event.
     *
     * @return  has the event been dispatched (ie are we on the UI thread?)
     */
    protected boolean dispatchEvent(
            final String propertyName,
            final Object value) {

        // Example: a setter called on a worker thread gets false here, and listeners see the event
        // only later, after this call has returned; called on the UI thread, listeners run before
        // dispatchEvent returns true.
        boolean result = JSAThreadUtil.isUiThread();
        if (result) {
            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
        }
        else {
            mUIThreadHandler.post(new DispatchEventRunnable(this, propertyName, value));
        }
        return result;
    }

    // Factory hook called once from the constructor; whatever a subclass returns is kept in
    // mListener for the model's lifetime.
    protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new JSACompositeEventListener<JSAPropertyChangeEvent>();
    }

    // Returns the same composite listener the registration methods below delegate to.
    protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
        return mListener;
    }

    // Registration calls forward to mListener; the two-argument registerListener is the only one
    // of them a subclass can override.
    @Override
    public final boolean isListenerRegistered(
            final JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {

        return mListener.isListenerRegistered(eventListener);
    }

    @Override
    public final boolean registerListener(
            final JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {

        return mListener.registerListener(eventListener);
    }

    @Override
    public boolean registerListener(
            final JSAOnEventListener<JSAPropertyChangeEvent> eventListener,
            final boolean weaklyReferenced) {

        return mListener.registerListener(eventListener, weaklyReferenced);
    }

    @Override
    public final boolean unregisterListener(
            final JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {

        return mListener.unregisterListener(eventListener);
    }

    // Package-private; lets code in this package move the listeners held by from into this model's
    // composite listener, with the mechanics left to JSACompositeEventListener.
    final void transferListeners(
            final JSACompositeEventListener<JSAPropertyChangeEvent> from) {

        mListener.transferListeners(from);
    }

    /**
     * Provide a common lock for implementing threadsafe classes.
     *
     * @return mutex lock
     */
    protected final Object getLock() {

        // The model itself is the monitor, so subclass code that synchronizes on this or on
        // getLock() also excludes the cache and pending-counter updates in this class.
        return this;
    }

    /**
     * Get the shared preferences used by the methods of this class that take no explicit
     * SharedPreferences argument. Returns null unless overridden.
     * <br>
     * The methods for getting data read the shared preferences synchronously, and the methods
     * for setting or removing data write them asynchronously on the background thread.
     * <br>
     * When an event is requested from a thread other than the UI thread, it is posted to the
     * UI thread.
     * <br>
     * Models which set or remove shared preferences must be created with a background thread.
     * <br>
     * This class provides a Map for caching shared preference values and implementations of the
     * default set, get, remove for some primitive types.
     * <br>
     * Override this method in concrete classes if they will use shared preferences to save data.
     *
     * @return shared preferences, or null
     */
    protected SharedPreferences getSharedPreferences() {
        return null;
    }

    protected final void setSharedPreference(
            final String key,
            final boolean value) {

        // The shorter overloads chain downward, adding a null event and then previousValueUnknown
        // false, and end in the five-argument form that takes explicit preferences.
        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(
            final String key,
            final boolean value,
            final String event) {

        setSharedPreference(key, value, event, false);
    }

    protected final void setSharedPreference(
            final String key,
            final boolean value,
            final String event,
            final boolean previousValueUnknown) {

        // The key is checked before getSharedPreferences() is called, so a null key fails with
        // IllegalArgumentException even when no preferences are configured.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        setSharedPreference(preferences, key, value, event, previousValueUnknown);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean value) {

        setSharedPreference(preferences, key, value, null);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean value,
            final String event) {

        setSharedPreference(preferences, key, value, event, false);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean value,
            final String event,
            final boolean previousValueUnknown) {

        // The background-thread check comes before the argument checks, so a model built without a
        // thread throws IllegalStateException even when the arguments are null.
        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        // With previousValueUnknown true, the call is dropped when the cache already holds an
        // equal value: a cached Boolean.TRUE and value true means no write is posted, the cache is
        // untouched and no event fires. A key absent from the cache, or no cache map yet for these
        // preferences, falls through to the write.
        if (previousValueUnknown) {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                synchronized (getLock()) {
                    if (map.containsKey(key) && JSAObjectUtil.equals(map.get(key), value)) {
                        return; // no change so don't sync shared preference / dispatch event
                    }
                }
            }
        }

        // The write runnable is posted before setCachedSharedPreferenceValue queues its counter
        // decrement, so the pending count stays above zero until this write has run; that stops
        // direct getters from replacing the new cached value with an older stored one.
        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        // The cache changes immediately, so cached getters return the new value even before the
        // background write has run.
        setCachedSharedPreferenceValue(preferences, key, value);
        // The event carries the boxed new value and is sent after the cache update, so a listener
        // that reads a cached getter sees the new value.
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final String key,
            final float value) {

        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(
            final String key,
            final float value,
            final String event) {

        setSharedPreference(key, value, event, false);
    }

    protected final void setSharedPreference(
            final String key,
            final float value,
            final String event,
            final boolean previousValueUnknown) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        setSharedPreference(preferences, key, value, event, previousValueUnknown);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float value) {

        setSharedPreference(preferences, key, value, null);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float value,
            final String event) {

        setSharedPreference(preferences, key, value, event, false);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float value,
            final String event,
            final boolean previousValueUnknown) {

        // Same sequence as the boolean form: thread check, argument checks, optional equality
        // skip, posted write, cache update, then the event.
        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        if (previousValueUnknown) {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                synchronized (getLock()) {
                    // The float is boxed to Float for this comparison, matching the Float objects
                    // that float setters and cached float reads put in the map.
                    if (map.containsKey(key) && JSAObjectUtil.equals(map.get(key), value)) {
                        return; // no change so don't sync shared preference / dispatch event
                    }
                }
            }
        }

        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final String key,
            final int value) {

        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(
            final String key,
            final int value,
            final String event) {

        setSharedPreference(key, value, event, false);
    }

    protected final void setSharedPreference(
            final String key,
            final int value,
            final String event,
            final boolean previousValueUnknown) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        setSharedPreference(preferences, key, value, event, previousValueUnknown);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int value) {

        setSharedPreference(preferences, key, value, null);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int value,
            final String event) {

        setSharedPreference(preferences, key, value, event, false);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int value,
            final String event,
            final boolean previousValueUnknown) {

        // Int version of the same sequence; the cache ends up holding an Integer, which the cached
        // int getters cast back.
        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        if (previousValueUnknown) {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                synchronized (getLock()) {
                    if (map.containsKey(key) && JSAObjectUtil.equals(map.get(key), value)) {
                        return; // no change so don't sync shared preference / dispatch event
                    }
                }
            }
        }

        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final String key,
            final long value) {

        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(
            final String key,
            final long value,
            final String event) {

        setSharedPreference(key, value, event, false);
    }

    protected final void setSharedPreference(
            final String key,
            final long value,
            final String event,
            final boolean previousValueUnknown) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        setSharedPreference(preferences, key, value, event, previousValueUnknown);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long value) {

        setSharedPreference(preferences, key, value, null);
    }

    // Behaves like the five-argument form with previousValueUnknown false: there is no cache
    // comparison, so the write, cache update and event always happen.
    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long value,
            final String event) {

        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long value,
            final String event,
            final boolean previousValueUnknown) {

        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        // Long values are cached as Long; the equality skip applies only when previousValueUnknown
        // is true.
        if (previousValueUnknown) {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                synchronized (getLock()) {
                    if (map.containsKey(key) && JSAObjectUtil.equals(map.get(key), value)) {
                        return; // no change so don't sync shared preference / dispatch event
                    }
                }
            }
        }

        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final String key,
            final String value) {

        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(
            final String key,
            final String value,
            final String event) {

        setSharedPreference(key, value, event, false);
    }

    protected final void setSharedPreference(
            final String key,
            final String value,
            final String event,
            final boolean previousValueUnknown) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        setSharedPreference(preferences, key, value, event, previousValueUnknown);
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String value) {

        setSharedPreference(preferences, key, value, null);
    }

    // Behaves like the five-argument String form with previousValueUnknown false, so the write,
    // cache update and event always happen.
    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String value,
            final String event) {

        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String value,
            final String event,
            final boolean previousValueUnknown) {

        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        if (previousValueUnknown) {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                synchronized (getLock()) {
                    if (map.containsKey(key) && JSAObjectUtil.equals(map.get(key), value)) {
                        return; // no change so don't sync shared preference / dispatch event
                    }
                }
            }
        }

        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        // A null String value is stored in the cache as a null entry; containsKey still finds it,
        // so cached string getters then return null rather than their default.
        setCachedSharedPreferenceValue(preferences, key, value);
        if (event != null) {
            dispatchEvent(event, value);
        }
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final String key,
            final Enum<?> value) {

        // Each enum overload converts with JSAStringUtil.enumToString and reuses a String setter,
        // so checks, caching and events are those of the String forms and the cache holds the
        // string, not the enum.
        setSharedPreference(key, JSAStringUtil.enumToString(value));
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final String key,
            final Enum<?> value,
            final String event) {

        setSharedPreference(key, JSAStringUtil.enumToString(value), event);
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final String key,
            final Enum<?> value,
            final String event,
            final boolean previousValueUnknown) {

        setSharedPreference(
                key, JSAStringUtil.enumToString(value), event, previousValueUnknown);
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final Enum<?> value) {

        setSharedPreference(preferences, key, JSAStringUtil.enumToString(value));
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final Enum<?> value,
            final String event) {

        setSharedPreference(preferences, key, JSAStringUtil.enumToString(value), event);
    }

    // Stores the enum value as its string form.
    protected final void setSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final Enum<?> value,
            final String event,
            final boolean previousValueUnknown) {

        setSharedPreference(
                preferences, key, JSAStringUtil.enumToString(value), event, previousValueUnknown);
    }

    protected final boolean getBooleanSharedPreference(
            final String key,
            final boolean def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getBooleanSharedPreference(preferences, key, def);
    }

    protected final boolean getBooleanSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean def) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        // The direct getters always read the preferences and, when no posted write or removal is
        // pending, bring the cache in line: a present key refreshes the cached value, and an
        // absent key drops any stale cached entry.
        synchronized (getLock()) {
            // The read and the cache refresh happen under one hold of the lock, so no setter can
            // change the cached entry between them.
            final boolean value = preferences.getBoolean(key, def);
            syncCachedSharedPreferenceValue(preferences, key, value);
            return value;
        }
    }

    // Cached variant using getSharedPreferences(); delegates to the three-argument version, which
    // never caches a default for a missing key.
    protected final boolean getCachedBooleanSharedPreference(
            final String key,
            final boolean def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getCachedBooleanSharedPreference(preferences, key, def);
    }

    protected final float getFloatSharedPreference(
            final String key,
            final float def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getFloatSharedPreference(preferences, key, def);
    }

    protected final float getFloatSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float def) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        // Same pattern as the boolean getter. Example: right after setSharedPreference(key, 2.5f)
        // the pending count is above zero, so this returns whatever the preferences hold at that
        // moment and the cached 2.5f stays in place.
        synchronized (getLock()) {
            final float value = preferences.getFloat(key, def);
            syncCachedSharedPreferenceValue(preferences, key, value);
            return value;
        }
    }

    protected final float getCachedFloatSharedPreference(
            final String key,
            final float def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getCachedFloatSharedPreference(preferences, key, def);
    }

    protected final int getIntSharedPreference(
            final String key,
            final int def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getIntSharedPreference(preferences, key, def);
    }

    protected final int getIntSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int def) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        synchronized (getLock()) {
            // SharedPreferences.getInt throws ClassCastException when the key holds a non-int
            // value; the exception leaves the synchronized block before the cache is touched.
            final int value = preferences.getInt(key, def);
            syncCachedSharedPreferenceValue(preferences, key, value);
            return value;
        }
    }

    protected final int getCachedIntSharedPreference(
            final String key,
            final int def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getCachedIntSharedPreference(preferences, key, def);
    }

    protected final long getLongSharedPreference(
            final String key,
            final long def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getLongSharedPreference(preferences, key, def);
    }

    protected final long getLongSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long def) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        synchronized (getLock()) {
            // Long version of the read-then-refresh step; the value is boxed to Long when it goes
            // into the cache.
            final long value = preferences.getLong(key, def);
            syncCachedSharedPreferenceValue(preferences, key, value);
            return value;
        }
    }

    protected final long getCachedLongSharedPreference(
            final String key,
            final long def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getCachedLongSharedPreference(preferences, key, def);
    }

    protected final String getStringSharedPreference(
            final String key,
            final String def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getStringSharedPreference(preferences, key, def);
    }

    protected final String getStringSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String def) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        synchronized (getLock()) {
            // def may be null; for a missing key the default is returned and the cached entry for
            // the key is dropped rather than set to def.
            final String value = preferences.getString(key, def);
            syncCachedSharedPreferenceValue(preferences, key, value);
            return value;
        }
    }

    protected final String getCachedStringSharedPreference(
            final String key,
            final String def) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        return getCachedStringSharedPreference(preferences, key, def);
    }

    // Reads the enum value from its stored string form.
    protected final <T extends Enum<T>> T getEnumSharedPreference(
            final String key,
            final T def,
            final Class<T> classType) {

        if ((key == null) ||
            (classType == null)) {

            throw new IllegalArgumentException();
        }
        // Passes a null default to the string read, so a missing key reaches stringToEnum as null
        // together with def; turning the string into a constant is left to JSAStringUtil.
        final String storedValue = getStringSharedPreference(key, null);
        return JSAStringUtil.stringToEnum(storedValue, def, classType);
    }

    // Reads the enum value from its stored string form.
    protected final <T extends Enum<T>> T getEnumSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final T def,
            final Class<T> classType) {

        if ((preferences == null) ||
            (key == null) ||
            (classType == null)) {

            throw new IllegalArgumentException();
        }
        // Direct read through the explicit preferences, which also refreshes the cached string for
        // the key when no write is pending.
        final String storedValue = getStringSharedPreference(preferences, key, null);
        return JSAStringUtil.stringToEnum(storedValue, def, classType);
    }

    // Reads the enum value from its cached string form.
    protected final <T extends Enum<T>> T getCachedEnumSharedPreference(
            final String key,
            final T def,
            final Class<T> classType) {

        if ((key == null) ||
            (classType == null)) {

            throw new IllegalArgumentException();
        }
        // Goes through the cache, so this can return a value from setSharedPreference(key, enum)
        // before the background write has run.
        final String storedValue = getCachedStringSharedPreference(key, null);
        return JSAStringUtil.stringToEnum(storedValue, def, classType);
    }

    protected final void removeSharedPreference(
            final String key) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        // Removes the key without dispatching an event.
        removeSharedPreference(key, null);
    }

    protected final void removeSharedPreference(
            final String key,
            final String event) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        removeSharedPreference(preferences, key, event);
    }

    protected final void removeSharedPreference(
            final SharedPreferences preferences,
            final String key) {

        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }
        removeSharedPreference(preferences, key, null);
    }

    protected final void removeSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String event) {

        if (mBackgroundThreadHandler == null) {
            throw new IllegalStateException("model created without background thread");
        }
        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        // Same ordering as the setters: the remove runnable is posted before
        // removeCachedSharedPreferenceValue queues the counter decrement, and the cache entry goes
        // at once, so the next cached read misses and consults the preferences.
        mBackgroundThreadHandler.post(
                new JSAPreferenceUtil.RemoveSharedPreferenceRunnable(preferences, key));
        removeCachedSharedPreferenceValue(preferences, key);
        if (event != null) {
            // Listeners receive a null value for a removal.
            dispatchEvent(event, null);
        }
    }

    private void setCachedSharedPreferenceValue(
            final SharedPreferences preferences,
            final String key,
            final Object value) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        // The write is counted before the value goes into the map, so the count is already nonzero
        // by the time the new value is visible to readers.
        notePendingSharedPreferenceWrite();
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            map.put(key, value);
        }
    }

    // Counts a posted write or removal until the background thread has run it.
    private void notePendingSharedPreferenceWrite() {

        synchronized (getLock()) {
            // Example: two quick sets queue write1, decrement1, write2, decrement2; the count goes
            // to 2 and returns to 0 only after both writes and both decrements have run in that
            // order.
            mPendingSharedPreferenceWrites++;
        }
        // Callers have already checked that mBackgroundThreadHandler is non-null and posted their
        // own write or removal, so this decrement is queued behind that work on the same ordered
        // looper.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    mPendingSharedPreferenceWrites--;
                }
            }
        });
    }

    // Called with getLock() held, after reading value from the preferences.
    private void syncCachedSharedPreferenceValue(
            final SharedPreferences preferences,
            final String key,
            final Object value) {

        // A pending write means the preferences may be older than the cache, so the cache is left
        // alone; the counter is read without locking here because callers already hold getLock().
        if (mPendingSharedPreferenceWrites != 0) {
            return;
        }
        // contains separates a stored value from a returned default: getInt(key, 7) on a missing
        // key gives 7, which must not be cached as if it were stored.
        if (preferences.contains(key)) {
            // getCachedSharedPreferenceMap locks the same monitor again, which works because Java
            // intrinsic locks are reentrant.
            getCachedSharedPreferenceMap(preferences, true).put(key, value);
        }
        else {
            final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
            if (map != null) {
                map.remove(key);
            }
        }
    }

    private void removeCachedSharedPreferenceValue(
            final SharedPreferences preferences,
            final String key) {

        notePendingSharedPreferenceWrite();
        // create is false: with no map for these preferences there is nothing cached to remove, so
        // none is created.
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, false);
        if (map != null) {
            synchronized (getLock()) {
                map.remove(key);
            }
        }
    }

    private Map<String, Object> getCachedSharedPreferenceMap(
            final SharedPreferences preferences,
            final boolean create) {

        // A given SharedPreferences object keeps one identity hash for its lifetime, so repeated
        // calls with the same object reach the same map.
        final int id = System.identityHashCode(preferences);
        Map<String, Object> map;
        synchronized (getLock()) {
            map = mCachedSharedPreferenceMap.get(id);
            // Removals and the equality check pass create false and get null when nothing has been
            // cached yet; writes, cache refreshes and cached getters pass true.
            if ((map == null) && create) {
                map = new HashMap<String, Object>();
                mCachedSharedPreferenceMap.put(id, map);
            }
        }
        return map;
    }

    // commitMissingKeys false: a miss is cached only when the key is actually stored, so a default
    // is never remembered.
    protected boolean getCachedBooleanSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean defaultValue) {

        return getCachedBooleanSharedPreference(preferences, key, defaultValue, false);
    }

    protected boolean getCachedBooleanSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final boolean defaultValue,
            final boolean commitMissingKeys) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }

        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            // A hit casts the cached object to Boolean, so a key must be read with the same type
            // it was set or cached under.
            if (map.containsKey(key)) {
                return (Boolean)map.get(key);
            }
        }
        // On a miss the preferences are read outside the lock. Example with defaultValue false: a
        // stored true is returned and cached; a missing key returns false and is cached only when
        // commitMissingKeys is true, after which cached reads return false without consulting the
        // preferences until a set or remove changes the entry.
        final boolean preferenceCommitted = preferences.contains(key);
        final boolean value = preferenceCommitted
                ? preferences.getBoolean(key, defaultValue)
                : defaultValue;
        synchronized (getLock()) {
            if (commitMissingKeys || preferenceCommitted) {
                map.put(key, value);
            }
        }
        return value;
    }

    protected float getCachedFloatSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float defaultValue) {

        return getCachedFloatSharedPreference(preferences, key, defaultValue, false);
    }

    protected float getCachedFloatSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final float defaultValue,
            final boolean commitMissingKeys) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            // The float, int and long cached getters follow the boolean version; the cast here to
            // Float must match what was cached for the key.
            if (map.containsKey(key)) {
                return (Float)map.get(key);
            }
        }
        final boolean preferenceCommitted = preferences.contains(key);
        final float value = preferenceCommitted
                ? preferences.getFloat(key, defaultValue)
                : defaultValue;
        synchronized (getLock()) {
            if (commitMissingKeys || preferenceCommitted) {
                map.put(key, value);
            }
        }
        return value;
    }

    protected int getCachedIntSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int defaultValue) {

        return getCachedIntSharedPreference(preferences, key, defaultValue, false);
    }

    protected int getCachedIntSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final int defaultValue,
            final boolean commitMissingKeys) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            // A hit returns the cached Integer unboxed; a miss reads getInt only when contains
            // reports the key, otherwise defaultValue is used.
            if (map.containsKey(key)) {
                return (Integer)map.get(key);
            }
        }
        final boolean preferenceCommitted = preferences.contains(key);
        final int value = preferenceCommitted
                ? preferences.getInt(key, defaultValue)
                : defaultValue;
        synchronized (getLock()) {
            if (commitMissingKeys || preferenceCommitted) {
                map.put(key, value);
            }
        }
        return value;
    }

    protected long getCachedLongSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long defaultValue) {

        return getCachedLongSharedPreference(preferences, key, defaultValue, false);
    }

    protected long getCachedLongSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final long defaultValue,
            final boolean commitMissingKeys) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            // A hit returns the cached Long unboxed; only a stored key, or any key when
            // commitMissingKeys is true, is added to the cache.
            if (map.containsKey(key)) {
                return (Long)map.get(key);
            }
        }
        final boolean preferenceCommitted = preferences.contains(key);
        final long value = preferenceCommitted
                ? preferences.getLong(key, defaultValue)
                : defaultValue;
        synchronized (getLock()) {
            if (commitMissingKeys || preferenceCommitted) {
                map.put(key, value);
            }
        }
        return value;
    }

    protected String getCachedStringSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String defaultValue) {

        return getCachedStringSharedPreference(preferences, key, defaultValue, false);
    }

    protected String getCachedStringSharedPreference(
            final SharedPreferences preferences,
            final String key,
            final String defaultValue,
            final boolean commitMissingKeys) {

        if ((preferences == null) ||
            (key == null)) {

            throw new IllegalArgumentException();
        }
        final Map<String, Object> map = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            if (map.containsKey(key)) {
                // A cached null String, for example from setting a null value, is returned as null
                // here instead of defaultValue.
                return (String)map.get(key);
            }
        }
        final boolean preferenceCommitted = preferences.contains(key);
        final String value = preferenceCommitted
                ? preferences.getString(key, defaultValue)
                : defaultValue;
        synchronized (getLock()) {
            if (commitMissingKeys || preferenceCommitted) {
                // With commitMissingKeys true, defaultValue itself, null included, becomes the
                // cached entry for a missing key.
                map.put(key, value);
            }
        }
        return value;
    }

    // Gives subclasses the same ordered queue used for preference writes: a runnable posted here
    // after a setter has returned runs after that setter's write. Returns false and runs nothing
    // when the model has no background thread.
    protected boolean runOnBackgroundThread(
            final Runnable runnable) {

        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        final boolean result =
                (mBackgroundThreadHandler != null);
        if (result) {
            mBackgroundThreadHandler.post(runnable);
        }
        return result;
    }
}
