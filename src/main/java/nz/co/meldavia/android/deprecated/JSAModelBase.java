/*
 * Provides an abstract model base that stores typed values in Android SharedPreferences and
 * announces property changes to registered listeners. Setters queue the disk write on a private
 * background HandlerThread, update an in-memory cache for that SharedPreferences at once, and can
 * fire a JSAPropertyChangeEvent, which is delivered on the thread that built the model. Raw
 * getters read SharedPreferences and bring the cache in line with it. Cached getters answer from
 * the cache and fall back to SharedPreferences on a miss. A count of queued writes, guarded by the
 * same lock as the cache, stops a raw read from overwriting a cache entry that is newer than what
 * has reached SharedPreferences.
 */
package nz.co.meldavia.android.deprecated;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * Subclasses supply storage by overriding getSharedPreferences(). Every key-only overload throws
 * IllegalStateException while that method returns null, whereas the overloads that take a
 * SharedPreferences argument work with any store passed in.
 */
@Deprecated
public abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Message of every IllegalStateException thrown when getSharedPreferences() gives null.
     */
    private static final String SHARED_PREFERENCE_ERROR = "error accessing shared preference. override getSharedPreferences() to use";

    /**
     * Built by constructEventListener() during construction; registration, unregistration and
     * event delivery all go through this one composite.
     */
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> mListener;
    /**
     * Started in the constructor; queued writes, removals and runOnBackgroundThread tasks all run
     * on this single thread, one after another in posting order.
     */
    protected final HandlerThread mBackgroundThread;
    protected final Handler mBackgroundThreadHandler;
    protected final Handler mForegroundThreadHandler;
    /**
     * Thread id of the constructing thread, compared with Process.myTid() in dispatchEvent to
     * choose between direct delivery and posting.
     */
    protected final int mForegroundThreadId;
    /**
     * One map per SharedPreferences instance, keyed by System.identityHashCode of that instance.
     * Values are boxed Boolean, Float, Integer, Long or String, and a String entry may be null.
     * Guarded by getLock().
     */
    protected final SparseArray<Map<String, Object>> mCachedSharedPreferenceMap;
    // Count of queued preference writes and removals not yet run. Guarded by getLock().
    private int mPendingPreferenceWrites;

    public JSAModelBase(){
        // constructEventListener is called from the constructor, so an override runs before the
        // subclass constructor body and cannot rely on subclass fields being set yet.
        mListener = constructEventListener();
        // new Handler() binds to the Looper of the constructing thread, so the model must be built
        // on a thread that has a Looper, such as the main thread; otherwise Android throws a
        // RuntimeException here.
        mForegroundThreadHandler = new Handler();
        // Taken on the same thread the foreground handler binds to, so a matching id in
        // dispatchEvent means the caller is already on the handler's thread.
        mForegroundThreadId = android.os.Process.myTid();

        mBackgroundThread = new HandlerThread("JSAModelBackgroundThread");
        mBackgroundThread.start();
        // HandlerThread.getLooper() waits until the started thread has prepared its Looper, so
        // this handler is ready to take posts when the constructor returns.
        mBackgroundThreadHandler = new Handler(mBackgroundThread.getLooper());
        mCachedSharedPreferenceMap = new SparseArray<>();
    }

    /**
     * Sends the event with a null value.
     */
    protected boolean dispatchEvent(final String propertyName){
        return dispatchEvent(propertyName, null);
    }

    /**
     * Calls the composite listener directly when running on the constructing thread. Called from
     * any other thread, it posts a DispatchEventRunnable that calls this method again on that
     * thread, where the thread check then passes. Both branches return true, so the result does
     * not report whether any listener received the event.
     */
    protected boolean dispatchEvent(final String propertyName, final Object value){
        if (android.os.Process.myTid() == mForegroundThreadId){
            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
        } else {
            // Posted events run after whatever is already queued on the foreground Looper, so a
            // caller on another thread returns before listeners see the change.
            mForegroundThreadHandler.post(new DispatchEventRunnable(this, propertyName, value));
        }
        return true;
    }

    /**
     * Factory hook; a subclass may return a subclass of the composite listener.
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener(){
        return new JSACompositeEventListener<>();
    }

    protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener(){
        return mListener;
    }

    //<editor-fold desc="JSAICompositeEventListener">

    @Override
    public final boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.isListenerRegistered(listener);
    }

    @Override
    public final boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.registerListener(listener);
    }

    /**
     * Unlike the other listener methods this one is not final, so a subclass may change how weak
     * registration is handled.
     */
    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weaklyReferenceListener) {
        return mListener.registerListener(listener, weaklyReferenceListener);
    }

    @Override
    public final boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.unregisterListener(listener);
    }

    //</editor-fold>

    //<editor-fold desc="Shared Preferences">

    protected final Object getLock(){
        // Returning the model itself means cache and counter access share the object's monitor
        // with any synchronized methods a subclass declares.
        return this;
    }

    /**
     * The default of null makes every key-only overload throw; a subclass overrides this to supply
     * the store.
     */
    protected SharedPreferences getSharedPreferences(){
        return null;
    }

    // Set //
    protected final void setSharedPreference(String key, boolean value){
        setSharedPreference(key, value, null);
    }

    /**
     * Each key-only setter resolves the store through getSharedPreferences() and delegates; the
     * float, int, long and String versions follow the same pattern.
     */
    protected final void setSharedPreference(String key, boolean value, String event){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        setSharedPreference(prefs, key, value, event);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, boolean value){
        setSharedPreference(prefs, key, value, null);
    }

    /**
     * Example: a worker thread calls this with key "volume", value 5 and event "volumeChanged".
     * The pending count becomes 1, the write is queued, the cache holds 5 and the event is posted
     * to the foreground thread. A raw read of "volume" before the write runs returns the old
     * stored value but leaves the cached 5 in place.
     */
    protected final void setSharedPreference(SharedPreferences prefs, String key, boolean value, String event){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        // Queued before the cache changes so the pending count is already raised; a raw read that
        // runs between these two steps cannot replace the new cache value with the old stored one.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, key, value));

        // The cache holds the new value at once, so cached getters see it before the background
        // write reaches SharedPreferences.
        setCachedSharedPreferenceValue(prefs, key, value);

        // The event carries the boxed new value; with a null event name nothing is dispatched.
        if (event != null) dispatchEvent(event, value);
    }

    protected final void setSharedPreference(String key, float value){
        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(String key, float value, String event){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        setSharedPreference(prefs, key, value, event);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, float value){
        setSharedPreference(prefs, key, value, null);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, float value, String event){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, key, value));

        setCachedSharedPreferenceValue(prefs, key, value);

        if (event != null) dispatchEvent(event, value);
    }

    protected final void setSharedPreference(String key, int value){
        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(String key, int value, String event){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        setSharedPreference(prefs, key, value, event);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, int value){
        setSharedPreference(prefs, key, value, null);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, int value, String event){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, key, value));

        setCachedSharedPreferenceValue(prefs, key, value);

        if (event != null) dispatchEvent(event, value);
    }

    protected final void setSharedPreference(String key, long value){
        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(String key, long value, String event){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        setSharedPreference(prefs, key, value, event);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, long value){
        setSharedPreference(prefs, key, value, null);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, long value, String event){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, key, value));

        setCachedSharedPreferenceValue(prefs, key, value);

        if (event != null) dispatchEvent(event, value);
    }

    protected final void setSharedPreference(String key, String value){
        setSharedPreference(key, value, null);
    }

    protected final void setSharedPreference(String key, String value, String event){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        setSharedPreference(prefs, key, value, event);
    }

    protected final void setSharedPreference(SharedPreferences prefs, String key, String value){
        setSharedPreference(prefs, key, value, null);
    }

    /**
     * A null value is cached as null, so a later cached String read returns null rather than its
     * default value.
     */
    protected final void setSharedPreference(SharedPreferences prefs, String key, String value, String event){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, key, value));

        setCachedSharedPreferenceValue(prefs, key, value);

        if (event != null) dispatchEvent(event, value);
    }

    // Get Raw //
    protected final boolean getBooleanSharedPreference(String key, boolean defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getBooleanSharedPreference(prefs, key, defaultValue);
    }

    protected final boolean getBooleanSharedPreference(SharedPreferences prefs, String key, boolean defaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        // The read, the pending check and the cache update all happen under one lock, so they
        // cannot interleave with a write being queued or finishing.
        synchronized (getLock()) {
            boolean result = prefs.getBoolean(key, defaultValue);

            // A raw read refreshes the cache. It stores the value when the key exists and drops any
            // stale entry when it does not, so a returned default is never cached. While a queued
            // write or removal is pending, the cache already holds the newer state and is kept.
            if (mPendingPreferenceWrites > 0) return result;

            if (prefs.contains(key)){
                setCachedSharedPreferenceValue(prefs, key, result);
            } else {
                // This also removes a default that was cached earlier with cacheDefaultValue set,
                // so a raw read of an absent key undoes it.
                removeCachedSharedPreferenceValue(prefs, key);
            }

            return result;
        }
    }

    protected final float getFloatSharedPreference(String key, float defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getFloatSharedPreference(prefs, key, defaultValue);
    }

    protected final float getFloatSharedPreference(SharedPreferences prefs, String key, float defaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        synchronized (getLock()) {
            float result = prefs.getFloat(key, defaultValue);

            // Same pending check and cache update as the boolean version.
            if (mPendingPreferenceWrites > 0) return result;

            if (prefs.contains(key)){
                setCachedSharedPreferenceValue(prefs, key, result);
            } else {
                removeCachedSharedPreferenceValue(prefs, key);
            }

            return result;
        }
    }

    protected final int getIntSharedPreference(String key, int defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getIntSharedPreference(prefs, key, defaultValue);
    }

    protected final int getIntSharedPreference(SharedPreferences prefs, String key, int defaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        synchronized (getLock()) {
            int result = prefs.getInt(key, defaultValue);

            if (mPendingPreferenceWrites > 0) return result;

            if (prefs.contains(key)){
                setCachedSharedPreferenceValue(prefs, key, result);
            } else {
                removeCachedSharedPreferenceValue(prefs, key);
            }

            return result;
        }
    }

    protected final long getLongSharedPreference(String key, long defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getLongSharedPreference(prefs, key, defaultValue);
    }

    protected final long getLongSharedPreference(SharedPreferences prefs, String key, long defaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        synchronized (getLock()) {
            long result = prefs.getLong(key, defaultValue);

            if (mPendingPreferenceWrites > 0) return result;

            if (prefs.contains(key)){
                setCachedSharedPreferenceValue(prefs, key, result);
            } else {
                removeCachedSharedPreferenceValue(prefs, key);
            }

            return result;
        }
    }

    protected final String getStringSharedPreference(String key, String defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getStringSharedPreference(prefs, key, defaultValue);
    }

    protected final String getStringSharedPreference(SharedPreferences prefs, String key, String defaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        synchronized (getLock()) {
            String result = prefs.getString(key, defaultValue);

            if (mPendingPreferenceWrites > 0) return result;

            if (prefs.contains(key)){
                setCachedSharedPreferenceValue(prefs, key, result);
            } else {
                removeCachedSharedPreferenceValue(prefs, key);
            }

            return result;
        }
    }

    // Cached //
    protected final boolean getCachedBooleanSharedPreference(String key, boolean defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getCachedBooleanSharedPreference(prefs, key, defaultValue);
    }

    /**
     * The three-argument cached getters all pass false, so by default an absent key's default
     * value is not cached.
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences prefs, String key, boolean defaultValue){
        return getCachedBooleanSharedPreference(prefs, key, defaultValue, false);
    }

    /**
     * Answers from the cache when the key has an entry, and otherwise from SharedPreferences.
     * Example: the key is absent and the default is true. With cacheDefaultValue false it returns
     * true and caches nothing, so the next call reads SharedPreferences again. With it true it
     * caches true, and later calls return that until a set, a remove or a raw read changes the
     * entry.
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences prefs, String key, boolean defaultValue, boolean cacheDefaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        boolean result = defaultValue;
        Object value;

        // Created on demand so the later put has a map to write to; the same map instance is
        // returned for this store on every call.
        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);

        synchronized (getLock()) {
            if (map.containsKey(key)){
                value = map.get(key);
                // The entry is cast to Boolean, so a key must be written and read through the same
                // value type.
                result = ((Boolean)value).booleanValue();
                return result;
            }
        }

        // SharedPreferences is read outside the lock, so the model's monitor is not held during
        // the read.
        boolean contains = prefs.contains(key);
        if (contains) {
            result = prefs.getBoolean(key, result);
        }

        synchronized (getLock()) {
            if (cacheDefaultValue || contains){
                map.put(key, Boolean.valueOf(result));
            }
        }

        return result;
    }

    protected final float getCachedFloatSharedPreference(String key, float defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getCachedFloatSharedPreference(prefs, key, defaultValue);
    }

    protected float getCachedFloatSharedPreference(SharedPreferences prefs, String key, float defaultValue){
        return getCachedFloatSharedPreference(prefs, key, defaultValue, false);
    }

    protected float getCachedFloatSharedPreference(SharedPreferences prefs, String key, float defaultValue, boolean cacheDefaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        float result = defaultValue;
        Object value;

        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);

        synchronized (getLock()) {
            if (map.containsKey(key)){
                value = map.get(key);
                result = ((Float)value).floatValue();
                return result;
            }
        }

        boolean contains = prefs.contains(key);
        if (contains) {
            result = prefs.getFloat(key, result);
        }

        synchronized (getLock()) {
            if (cacheDefaultValue || contains){
                // Autoboxed to Float, matching the cast on the cache-hit path.
                map.put(key, result);
            }
        }

        return result;
    }

    protected final int getCachedIntSharedPreference(String key, int defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getCachedIntSharedPreference(prefs, key, defaultValue);
    }

    protected int getCachedIntSharedPreference(SharedPreferences prefs, String key, int defaultValue){
        return getCachedIntSharedPreference(prefs, key, defaultValue, false);
    }

    protected int getCachedIntSharedPreference(SharedPreferences prefs, String key, int defaultValue, boolean cacheDefaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        int result = defaultValue;
        Object value;

        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);

        synchronized (getLock()) {
            if (map.containsKey(key)){
                value = map.get(key);
                result = ((Integer)value).intValue();
                return result;
            }
        }

        boolean contains = prefs.contains(key);
        if (contains) {
            result = prefs.getInt(key, result);
        }

        synchronized (getLock()) {
            if (cacheDefaultValue || contains){
                map.put(key, result);
            }
        }

        return result;
    }

    protected final long getCachedLongSharedPreference(String key, long defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getCachedLongSharedPreference(prefs, key, defaultValue);
    }

    protected long getCachedLongSharedPreference(SharedPreferences prefs, String key, long defaultValue){
        return getCachedLongSharedPreference(prefs, key, defaultValue, false);
    }

    protected long getCachedLongSharedPreference(SharedPreferences prefs, String key, long defaultValue, boolean cacheDefaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        long result = defaultValue;
        Object value;

        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);

        synchronized (getLock()) {
            if (map.containsKey(key)){
                value = map.get(key);
                result = ((Long)value).longValue();
                return result;
            }
        }

        boolean contains = prefs.contains(key);
        if (contains) {
            result = prefs.getLong(key, result);
        }

        synchronized (getLock()) {
            if (cacheDefaultValue || contains){
                map.put(key, result);
            }
        }

        return result;
    }

    protected final String getCachedStringSharedPreference(String key, String defaultValue){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        return getCachedStringSharedPreference(prefs, key, defaultValue);
    }

    protected String getCachedStringSharedPreference(SharedPreferences prefs, String key, String defaultValue){
        return getCachedStringSharedPreference(prefs, key, defaultValue, false);
    }

    protected String getCachedStringSharedPreference(SharedPreferences prefs, String key, String defaultValue, boolean cacheDefaultValue){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        // Left unassigned here because, unlike the other types, the String version chooses between
        // stored value and default in the branch below.
        String result;
        Object value;

        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);

        synchronized (getLock()) {
            if (map.containsKey(key)){
                value = map.get(key);
                result = (String)value;
                return result;
            }
        }

        boolean contains = prefs.contains(key);
        if (contains) {
            result = prefs.getString(key, defaultValue);
        } else {
            result = defaultValue;
        }

        synchronized (getLock()) {
            if (cacheDefaultValue || contains){
                map.put(key, result);
            }
        }

        return result;
    }

    // Remove //
    protected final void removeSharedPreference(String key){
        if (key == null) throw new IllegalArgumentException();

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) throw new IllegalStateException(SHARED_PREFERENCE_ERROR);

        removeSharedPreference(prefs, key);
    }

    /**
     * Queues the removal and drops the cache entry straight away, so the next cached read of this
     * key goes back to SharedPreferences.
     */
    protected final void removeSharedPreference(SharedPreferences prefs, String key){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        // Same order as the setters: the pending count rises before the cache changes.
        postPreferenceWrite(new JSAPreferenceUtil.RemoveSharedPreferenceRunnable(prefs, key));

        removeCachedSharedPreferenceValue(prefs, key);
    }

    // Cached private //
    private void postPreferenceWrite(final Runnable write){
        // The count is raised on the calling thread before posting, so it is already nonzero by
        // the time the caller updates the cache.
        synchronized (getLock()) {
            mPendingPreferenceWrites++;
        }
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    write.run();
                } finally {
                    synchronized (getLock()) {
                        mPendingPreferenceWrites--;
                    }
                }
            }
        });
    }

    /**
     * Creates the map for this store if needed, then stores the value under the lock.
     */
    private void setCachedSharedPreferenceValue(SharedPreferences prefs, String key, Object value){
        if ((prefs == null) || (key == null)) throw new IllegalArgumentException();

        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, true);
        synchronized (getLock()) {
            map.put(key, value);
        }
    }

    private void removeCachedSharedPreferenceValue(SharedPreferences prefs, String key){
        // With initialise false a store that has never been cached has no map and nothing to
        // remove, so no map is created.
        Map<String, Object> map = getCachedSharedPreferenceMap(prefs, false);
        if (map != null) {
            synchronized (getLock()) {
                map.remove(key);
            }
        }
    }

    private Map<String, Object> getCachedSharedPreferenceMap(SharedPreferences prefs, boolean initialise){
        // The identity hash ignores any equals or hashCode override and gives SparseArray an int
        // key; the same instance always yields the same map.
        int prefsHashCode = System.identityHashCode(prefs);
        Map<String, Object> map;

        synchronized (getLock()) {
            map = mCachedSharedPreferenceMap.get(prefsHashCode);
            // Lookup, creation and insertion share one lock region, so two threads cannot install
            // two different maps for the same store.
            if ((map == null) && initialise){
                map = new HashMap<>();
                mCachedSharedPreferenceMap.put(prefsHashCode, map);
            }
        }

        return map;
    }

    //</editor-fold>

    //<editor-fold desc="Background Thread">

    protected boolean runOnBackgroundThread(Runnable runnable){
        if (runnable == null) throw new IllegalArgumentException();

        if (mBackgroundThreadHandler == null) return false;

        // Runs after every write or removal already queued, since they share the one background
        // Looper.
        mBackgroundThreadHandler.post(runnable);

        return true;
    }

    //</editor-fold>

    //<editor-fold desc="Runnables">

    protected static final class DispatchEventRunnable implements Runnable {

        /**
         * Strong reference that keeps the model reachable until the posted runnable has run.
         */
        protected final JSAModelBase mModel;
        protected final String mPropertyName;
        protected final Object mValue;

        protected DispatchEventRunnable(JSAModelBase model, String propertyName, Object value){
            // A null property name is rejected here, so dispatchEvent with a null name throws when
            // called off the foreground thread but builds the event normally on it.
            if ((model == null) || (propertyName == null)) throw new IllegalArgumentException();

            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
        }

        @Override
        public void run() {
            // Calls back into dispatchEvent, which now runs on the foreground thread and delivers
            // to the listener directly.
            mModel.dispatchEvent(mPropertyName, mValue);
        }
    }

    //</editor-fold>
}
