package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASerializationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * extension of {@link JSAModelBaseEventMethod} which supports additional properties to be persisted in serializable form.
 */
public abstract class JSAModelBaseSerialize extends JSAModelBaseEventMethod implements Serializable {

    private static final boolean DEBUG = false;

    /**
     * default delay between a dispatched event and the background model save.
     */
    private static final long SAVE_MODEL_DELAY_DEFAULT = 500;

    private static final long serialVersionUID = 6510088073905116630L;
    /**
     * set of event dispatch listeners
     */
    private transient Set<EventDispatchListener> mEventDispatchListeners;
    /**
     * the application {@link Context}
     */
    protected final transient Context mContext;
    /**
     * map of serializable persistent properties
     */
    protected final Map<String, Serializable> mPersistentProperties;
    /**
     * runnable for saving the model to file in the background
     */
    private transient Runnable mSaveModelRunnable;

    /**
     * Create instance of {@link JSAModelBaseSerialize}.
     *
     * @param context the application {@link Context}
     */
    protected JSAModelBaseSerialize(Context context) {
        // context must not be null. It is needed later to locate the model file for saving and
        // loading.
        super(true);
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mPersistentProperties = new HashMap<String, Serializable>();
    }

    /**
     * get the application {@link Context}.
     *
     * @return the application {@link Context}.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * set the specified persistent property with the specified value and dispatch a property change event with default parameters.
     *
     * @param propertyName the property name
     * @param value        the property value
     */
    protected void setPersistentProperty(String propertyName, Serializable value) {
        setPersistentProperty(propertyName, value, true);
    }

    /**
     * set the specified persistent property with the specified value and optionally dispatch a property change event.
     *
     * @param propertyName  the property name
     * @param value         the property value
     * @param dispatchEvent whether to dispatch a property change event or not
     */
    protected void setPersistentProperty(String propertyName, Serializable value, boolean dispatchEvent) {
        // Only the map update is locked. The event is dispatched outside the lock, so listeners
        // run without holding it.
        synchronized (getLock()) {
            mPersistentProperties.put(propertyName, value);
        }
        if (dispatchEvent) {
            // This goes through the overridable dispatchEvent, which by default also schedules a
            // delayed save.
            dispatchEvent(propertyName, value);
        }
    }

    /**
     * get the specified persistent property value.
     *
     * @param propertyName the property name
     * @return the property value
     */
    protected Serializable getPersistentProperty(String propertyName) {
        synchronized (getLock()) {
            return mPersistentProperties.get(propertyName);
        }
    }

    /**
     * get the specified persistent property value.
     *
     * @param propertyName the property name
     * @param defaultValue the value to use if the property has not been set
     * @return the property value
     */
    protected Serializable getPersistentProperty(String propertyName, Serializable defaultValue) {
        synchronized (getLock()) {
            // containsKey is used instead of a null check, so a property explicitly stored as null
            // returns null, not the default. The lock can be taken again here because
            // containsPersistentProperty locks the same object on the same thread.
            if (containsPersistentProperty(propertyName)) {
                return mPersistentProperties.get(propertyName);
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * determine if the specified property name exists as a persistent property.
     *
     * @param propertyName the property name
     * @return true if the property exists; false otherwise
     */
    protected boolean containsPersistentProperty(String propertyName) {
        synchronized (getLock()) {
            return mPersistentProperties.containsKey(propertyName);
        }
    }

    /**
     * clear the specified persistent property and dispatch a property change event with default parameters.
     *
     * @param propertyName the property name
     */
    protected void clearPersistentProperty(String propertyName) {
        clearPersistentProperty(propertyName, true);
    }

    /**
     * clear the specified persistent property and optionally dispatch a property change event.
     *
     * @param propertyName  the property name
     * @param dispatchEvent whether to dispatch a property change event or not
     */
    protected void clearPersistentProperty(String propertyName, boolean dispatchEvent) {
        synchronized (getLock()) {
            mPersistentProperties.remove(propertyName);
        }
        if (dispatchEvent) {
            // A cleared property is reported as a change to null. Listeners cannot tell it apart
            // from being set to null.
            dispatchEvent(propertyName, null);
        }
    }

    /**
     * Dispatch value/property change event to listeners. This will attempt to call any listening objects immediately if the
     * current thread is the ui thread; otherwise the event will be posted to the ui thread and
     * executed there. This method should be used over dispatchEvent if background safety is desirable.
     * This method also specifies model should be saved after the event is dispatched.
     *
     * @param propertyName name of the property
     * @param value        new property value
     * @return true if the event was dispatched immediately; false otherwise
     */
    @Override
    protected boolean dispatchEvent(final String propertyName, final Object value) {
        return dispatchEvent(propertyName, value, false);
    }

    /**
     * Dispatch value/property change event to listeners. This will attempt to call any listening objects immediately if the
     * current thread is the ui thread; otherwise the event will be posted to the ui thread and
     * executed there. This method should be used over dispatchEvent if background safety is desirable.
     *
     * @param propertyName     name of the property
     * @param value            new property value
     * @param preventModelSave if true, do not trigger a model re-save after dispatching the event
     * @return true if the event was dispatched immediately; false otherwise
     */
    protected boolean dispatchEvent(final String propertyName, final Object value, final boolean preventModelSave) {
        return dispatchEvent(propertyName, value, preventModelSave, true);
    }

    /**
     * Dispatch value/property change event to listeners. This will attempt to call any listening objects immediately if the
     * current thread is the ui thread; otherwise the event will be posted to the ui thread and
     * executed there. This method should be used over dispatchEvent if background safety is desirable.
     *
     * @param propertyName     name of the property
     * @param value            new property value
     * @param preventModelSave if true, do not trigger a model re-save after dispatching the event
     * @param recordEvent      whether the dispatched event should be recorded for callbacks on listeners
     * @return true if the event was dispatched immediately; false otherwise
     */
    protected boolean dispatchEvent(final String propertyName, final Object value, final boolean preventModelSave, boolean recordEvent) {
        // Events fired on the UI thread run at once; events from any other thread are re-posted to
        // the UI thread with the same flags. The save and record steps below are skipped on the
        // first pass and run only when the posted copy executes on the UI thread, so a background
        // caller never schedules a save or touches the recorders directly.
        final boolean isUIThread = JSAThreadUtil.isUiThread();
        if (isUIThread) {
            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
        } else {
            mUIThreadHandler.post(new DispatchEventRunnable(this, propertyName, value, preventModelSave, recordEvent));
        }
        // Saving and recording happen only on the UI thread. saveModelBackground would otherwise
        // throw, because it insists on the UI thread.
        if (isUIThread) {
            if (!preventModelSave) {
                onDispatchEventSaveModel(propertyName, value);
            }
            if (recordEvent) {
                onDispatchEventRecordEvent(propertyName, value);
            }
        }
        // Returns false when the event was only queued. Listeners have then not yet seen it.
        return isUIThread;
    }

    /**
     * called after a property change event has been dispatched and may be overridden by children to trigger saving
     * of the {@link JSAModelBaseSerialize} object. This method will delay the file save by a default time frame.
     *
     * @param propertyName property name
     * @param value        property value
     */
    protected void onDispatchEventSaveModel(String propertyName, Object value) {
        if (onDispatchEventShouldSaveModel(propertyName, value)) {
            saveModelBackground(getSaveModelDelay(), null);
        }
    }

    /**
     * callback triggered by the {@link nz.co.meldavia.android.model.JSAModelBaseSerialize#onDispatchEventSaveModel(String, Object)} method
     * before a save is scheduled.
     *
     * @param propertyName property name
     * @param value        property value
     * @return whether the model needs saving or not
     */
    protected boolean onDispatchEventShouldSaveModel(String propertyName, Object value) {
        return true;
    }

    /**
     * called after a property change event has been dispatched to record the event for execution on listeners during a load.
     * This will result in an execution of the registered {@link nz.co.meldavia.android.model.JSAModelBaseSerialize.EventDispatchListener}'s
     * during a load or background load of the object. This method is only called internally.
     *
     * @param propertyName property name
     * @param value        property value
     */
    protected void onDispatchEventRecordEvent(String propertyName, Object value) {
        // Only dispatches that reach the UI-thread branch are recorded. A dispatch with
        // recordEvent false is never seen here.
        synchronized (getLock()) {
            if (mEventDispatchListeners != null) {
                for (EventDispatchListener listener : mEventDispatchListeners) {
                    listener.addDispatchedEvent(propertyName);
                }
            }
        }
    }

    /**
     * register the specified {@link EventDispatchListener}.
     *
     * @param listener the {@link EventDispatchListener}.
     */
    void registerEventDispatchListener(EventDispatchListener listener) {
        synchronized (getLock()) {
            // The set is created lazily because it is transient. It is null after deserialization,
            // so every use checks for null.
            if (mEventDispatchListeners == null) {
                mEventDispatchListeners = new HashSet<EventDispatchListener>();
            }
            if (!mEventDispatchListeners.contains(listener)) {
                mEventDispatchListeners.add(listener);
            }
        }
    }

    /**
     * unregister the specified {@link EventDispatchListener}.
     *
     * @param listener the {@link EventDispatchListener}.
     */
    void unregisterEventDispatchListener(EventDispatchListener listener) {
        synchronized (getLock()) {
            if (mEventDispatchListeners != null) {
                mEventDispatchListeners.remove(listener);
            }
        }
    }

    /**
     * get length of time between a property event being dispatched and the save to file operation being initiated.
     *
     * @return time in milliseconds
     */
    protected long getSaveModelDelay() {
        return SAVE_MODEL_DELAY_DEFAULT;
    }

    /**
     * get the filename which the model is saved to.
     *
     * @return the filename
     */
    protected String getSaveModelDataFilename() {
        return "model.dat";
    }

    /**
     * reset all persistent properties;
     */
    protected void resetPersistentData() {
        resetPersistentData(null);
    }

    /**
     * reset all persistent properties with the exception of those specified in the exclusions set;
     *
     * @param exclusions a collection of persistent property keys which should not be cleared this is not nested
     */
    protected void resetPersistentData(Set<String> exclusions) {
        // A null exclusions set clears everything. Otherwise only the listed keys survive. No
        // events are dispatched and no save is scheduled.
        if (exclusions == null) {
            synchronized (getLock()) {
                mPersistentProperties.clear();
            }
        } else {
            synchronized (getLock()) {
                // The removal goes through the iterator so the map can be changed during iteration
                // without a ConcurrentModificationException.
                Iterator<Map.Entry<String, Serializable>> iterator = mPersistentProperties.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Serializable> entry = iterator.next();
                    if (!exclusions.contains(entry.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * save the model to file in the background immediately.
     *
     * @param listener optional listener notified on file save complete events.
     */
    void saveModelBackground(OnSaveModelListener listener) {
        saveModelBackground(0, listener);
    }

    /**
     * save the model to file in the background.
     *
     * @param delay    delay between a dispatched event and the background model save.
     * @param listener optional listener notified on file save complete events.
     */
    SaveModelRunnable saveModelBackground(long delay, OnSaveModelListener listener) {
        // mSaveModelRunnable is read and replaced without the lock. Confining calls to the UI
        // thread keeps that swap from racing.
        if (!JSAThreadUtil.isUiThread()) {
            throw new IllegalStateException("method must be called on the ui thread");
        }
        final SaveModelRunnable runnable = new SaveModelRunnable(listener);
        // Only one pending save is kept. Each new call cancels the earlier pending runnable, so
        // quick changes fall into a single write. For example, three changes 100 ms apart with the
        // 500 ms default give one write about 500 ms after the last change.
        if (mSaveModelRunnable != null) {
            mBackgroundThreadHandler.removeCallbacks(mSaveModelRunnable);
        }
        mBackgroundThreadHandler.postDelayed(runnable, delay);
        mSaveModelRunnable = runnable;
        return runnable;
    }

    /**
     * saves the model to file synchronously.
     * This will attempt to call any listening objects immediately if the
     * current thread is the ui thread; otherwise the callback will be posted to the ui thread and
     * executed there.
     *
     * @param listener optional listener notified on file save complete events
     */
    void saveModel(final OnSaveModelListener listener) {
        final boolean isUIThread = JSAThreadUtil.isUiThread();
        try {
            synchronized (getLock()) {
                // The whole object is serialized under the lock, so no property can change
                // mid-write. The callbacks then run on the UI thread whichever thread saved.
                JSASerializationUtil.saveSerializableToFile(this, mContext, getSaveModelDataFilename(), true);
            }
            Runnable onSaveModelCompleteRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSaveModelComplete();
                    }
                }
            };
            if (isUIThread) {
                onSaveModelCompleteRunnable.run();
            } else {
                mUIThreadHandler.post(onSaveModelCompleteRunnable);
            }
        } catch (final Exception exception) {
            Runnable onSaveModelExceptionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSaveModelException(exception);
                    } else {
                        // Without a listener, a failed save is only logged.
                        JSALogUtil.e("error saving model", exception, JSAModelBaseSerialize.class, getClass());
                    }
                }
            };
            if (isUIThread) {
                onSaveModelExceptionRunnable.run();
            } else {
                mUIThreadHandler.post(onSaveModelExceptionRunnable);
            }
        }
    }

    /**
     * load and re-inflate the model in the background.
     *
     * @param listener optional listener to receive method callbacks.
     */
    void loadModelIntoBackground(OnLoadModelIntoListener listener) {
        loadModelIntoBackground(0, listener);
    }

    /**
     * load and re-inflate the model in the background.
     *
     * @param delay    delay before the background model load.
     * @param listener optional listener to receive method callbacks.
     */
    void loadModelIntoBackground(long delay, OnLoadModelIntoListener listener) {
        if (!JSAThreadUtil.isUiThread()) {
            throw new IllegalStateException("method must be called on the ui thread");
        }
        // The listener is registered before the load is posted. Any property dispatched between
        // now and the load is then recorded, and the loaded file will not overwrite that newer
        // value.
        if (listener != null) {
            registerEventDispatchListener(listener);
        }
        mBackgroundThreadHandler.postDelayed(new LoadModelIntoRunnable(listener), delay);
    }

    /**
     * load and re-inflate the model synchronously.
     *
     * @param listener optional listener to receive method callbacks.
     */
    void loadModelInto(final OnLoadModelIntoListener listener) {
        final String saveModelDataFilename = getSaveModelDataFilename();
        final boolean isUIThread = JSAThreadUtil.isUiThread();
        try {
            // This runs on the calling thread and is not under the lock. A file that is missing or
            // unreadable ends in the catch below, not in a null model.
            JSAModelBaseSerialize model = (JSAModelBaseSerialize) JSASerializationUtil.loadSerializableFromFile(mContext, saveModelDataFilename);
            // A null result is treated as a failure. The listener is unregistered first, and the
            // exception then goes through the normal exception callback.
            if (model == null) {
                if (listener != null) {
                    unregisterEventDispatchListener(listener);
                }
                throw new IllegalStateException("model cannot be null");
            }
            List<JSATuple<String, Object>> dispatchEvents;
            // The lock covers the unregister, the veto check and the merge. No new dispatch can
            // then be recorded after the recorded set is read but before the merge uses it.
            synchronized (getLock()) {
                if (listener != null) {
                    unregisterEventDispatchListener(listener);
                }
                // A listener returning false cancels the load silently. Neither the complete nor
                // the exception callback fires.
                if (listener != null && !listener.onLoadModelInto()) {
                    return;
                }
                dispatchEvents = onLoadModelInto(model, listener != null ? listener.getDispatchedEvents() : null);
            }
            // The merged values are re-dispatched with recordEvent false, so they are not recorded
            // as new user changes. preventModelSave is false, so on the UI thread a delayed save
            // is scheduled again.
            for (JSATuple<String, Object> dispatchEvent : dispatchEvents) {
                dispatchEvent(dispatchEvent.getA(), dispatchEvent.getB(), false, false);
            }
            Runnable onLoadModelIntoCompleteRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadModelIntoComplete();
                    }
                }
            };
            if (isUIThread) {
                onLoadModelIntoCompleteRunnable.run();
            } else {
                mUIThreadHandler.post(onLoadModelIntoCompleteRunnable);
            }
        } catch (final Exception exception) {
            // fileExists lets callers tell a first run with no file apart from a corrupt file. The
            // error is logged only when a file was actually present.
            File modelFile = mContext.getFileStreamPath(saveModelDataFilename);
            final boolean fileExists = modelFile != null && modelFile.exists();
            Runnable onLoadModelIntoExceptionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadModelIntoException(exception, fileExists);
                    } else if (fileExists) {
                        JSALogUtil.e("error loading model", exception, JSAModelBaseSerialize.class, getClass());
                    }
                }
            };
            if (isUIThread) {
                onLoadModelIntoExceptionRunnable.run();
            } else {
                mUIThreadHandler.post(onLoadModelIntoExceptionRunnable);
            }
        } finally {
            // The unregister is repeated in finally so the listener is always removed, even on the
            // early return or an exception. Removing it twice is harmless.
            if (listener != null) {
                unregisterEventDispatchListener(listener);
            }
        }
    }

    /**
     * called to inflate the current {@link JSAModelBaseSerialize} with data from the specified {@link JSAModelBaseSerialize}.
     *
     * @param loadedModel            the {@link JSAModelBaseSerialize} to inflate data from
     * @param recordedDispatchEvents the events dispatched since the event dispatch listener was initially registered
     * @return list of events to dispatch
     */
    protected List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize loadedModel, Set<String> recordedDispatchEvents) {
        // The loaded value is skipped for any key in recordedDispatchEvents, because that key
        // changed in memory after the load began and the newer value wins. Keys present only in
        // memory are kept, since nothing is ever removed here.
        if (loadedModel == null) {
            throw new IllegalArgumentException();
        }
        List<JSATuple<String, Object>> returnEvents = new ArrayList<JSATuple<String, Object>>();
        // This must be called with the lock held, as loadModelInto does, because it writes
        // mPersistentProperties directly.
        for (Map.Entry<String, Serializable> entry : loadedModel.mPersistentProperties.entrySet()) {
            if (recordedDispatchEvents == null || !recordedDispatchEvents.contains(entry.getKey())) {
                mPersistentProperties.put(entry.getKey(), entry.getValue());
                returnEvents.add(new JSATuple<String, Object>(entry.getKey(), entry.getValue()));
            }
        }
        return returnEvents;
    }

    private class SaveModelRunnable implements Runnable {

        protected final OnSaveModelListener mListener;

        protected SaveModelRunnable(OnSaveModelListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            saveModel(mListener);
        }

    }

    private class LoadModelIntoRunnable implements Runnable {

        protected final OnLoadModelIntoListener mListener;

        protected LoadModelIntoRunnable(OnLoadModelIntoListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            loadModelInto(mListener);
        }

    }

    /**
     * This is static and holds the model explicitly, so the same flags travel unchanged from the
     * background thread to the UI thread.
     */
    protected static final class DispatchEventRunnable implements Runnable {

        protected final JSAModelBaseSerialize mModel;
        protected final String mPropertyName;
        protected final Object mValue;
        protected final boolean mPreventModelSave;
        protected final boolean mRecordEvent;

        protected DispatchEventRunnable(JSAModelBaseSerialize model, String propertyName, Object value, boolean preventModelSave, boolean recordEvent) {
            // A null property name is rejected only on this path. Property events sent from a
            // background thread must therefore have a name.
            if (model == null || propertyName == null) {
                throw new IllegalArgumentException();
            }
            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
            mPreventModelSave = preventModelSave;
            mRecordEvent = recordEvent;
        }

        @Override
        public void run() {
            mModel.dispatchEvent(mPropertyName, mValue, mPreventModelSave, mRecordEvent);
        }

    }

    /**
     * Interface definition for a callback to be notified when a property change event has
     * been dispatched on the {@link nz.co.meldavia.android.model.JSAModelBaseSerialize}.
     */
    public interface EventDispatchListener {

        /**
         * called by the {@link JSAModelBaseSerialize} to record a property change event which has been dispatched.
         *
         * @param propertyName property name
         */
        void addDispatchedEvent(String propertyName);

        /**
         * get the set of property names which have been recorded as dispatched.
         *
         * @return the set of dispatched properties
         */
        Set<String> getDispatchedEvents();

    }

    /**
     * Interface definition for a callback to be notified when a file save
     * is completed on the {@link nz.co.meldavia.android.model.JSAModelBaseSerialize}.
     */
    public interface OnSaveModelListener {

        /**
         * called when the file save has completed.
         */
        void onSaveModelComplete();

        /**
         * called when an exception has been generated during a file save.
         *
         * @param e the {@link Exception} which caused the error
         */
        void onSaveModelException(Exception e);
    }

    /**
     * Interface definition for a callback to be notified when a load-in
     * is completed on the {@link nz.co.meldavia.android.model.JSAModelBaseSerialize}.
     */
    public interface OnLoadModelIntoListener extends EventDispatchListener {

        /**
         * called before the load-in has started.
         *
         * @return whether to proceed with the load-in
         */
        boolean onLoadModelInto();

        /**
         * called when the load-in has been completed.
         */
        void onLoadModelIntoComplete();

        /**
         * called when an exception has been generated during a load-in.
         *
         * @param e          the {@link Exception} which caused the error
         * @param fileExists determine whether or not a model file exists
         */
        void onLoadModelIntoException(Exception e, boolean fileExists);
    }

}
