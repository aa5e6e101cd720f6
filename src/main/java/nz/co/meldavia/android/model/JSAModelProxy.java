package nz.co.meldavia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Helper class that partially mirrors JSAModel.  Used with components that don't extend JSAModel, but need to access a JSAModel instance.
 */
abstract public class JSAModelProxy implements JSAICompositeEventListener<JSAPropertyChangeEvent>, Serializable {

    /**
     * Changing this value makes previously serialized proxies fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7639375951793907572L;

    /**
     * Instance of the Holder from which the public setPersistentProperty() calls are made
     */
    protected final JSAModel mModel;
    /**
     * Exactly one of mModel and mModelProxy is non-null. Both constructors guarantee this, and
     * every method below relies on it: it tests mModel and otherwise uses mModelProxy without a
     * null check.
     */
    protected final JSAModelProxy mModelProxy;

    /**
     * Constructor for the ModelProxy
     * @param model The Model to proxy
     */
    public JSAModelProxy(JSAModel model) {
        // A null model is rejected here so that the forwarding methods never hit a
        // NullPointerException on both branches.
        if (model == null) {
            throw new IllegalArgumentException();
        }
        mModel = model;
        // Leaving mModelProxy null marks this instance as attached directly to a model, the end of
        // any proxy chain.
        mModelProxy = null;
    }

    /**
     * Constructor for the ModelProxy
     * @param modelProxy The ModelProxy to proxy
     */
    public JSAModelProxy(JSAModelProxy modelProxy) {
        // A null proxy is rejected for the same reason as in the model constructor. Proxies can be
        // stacked, and each call walks the chain until it reaches a proxy that holds a model.
        if (modelProxy == null) {
            throw new IllegalArgumentException();
        }
        mModelProxy = modelProxy;
        // Leaving mModel null makes every call below forward to the wrapped proxy, which applies
        // its own forwarding in turn.
        mModel = null;
    }

    protected Context getContext() {
        // This resolves through the chain to the context of the model at its root.
        return (mModel != null) ? mModel.getContext() : mModelProxy.getContext();
    }
    
    /**
     * Persistent property names are namespaced by the runtime subclass's simple name, not by
     * JSAModelProxy. Two different proxy subclasses can therefore use the same property name
     * without colliding in the model. Renaming a subclass changes its keys, so values stored under
     * the old name are no longer found. Two subclasses with the same simple name in different
     * packages share a namespace.
     */
    protected String getParentPersistentPropertyName(String propertyName) {
        // Example: a subclass named Settings storing "volume" writes the key "Settings:volume". In
        // a chain, each level adds its own prefix. If Settings wraps a proxy subclass named Audio,
        // which wraps the model, the model sees "Audio:Settings:volume".
        return getClass().getSimpleName() + ":" + propertyName;
    }

    /**
     * Records property in parent Model
     * @param propertyName Property name
     * @param value Value to record
     */
    protected void setPersistentProperty(String propertyName, Serializable value) {
        if (mModel != null) {
            // The prefix is applied before forwarding. When the parent is another proxy, that
            // proxy prefixes the name again with its own class name.
            mModel.setPersistentProperty(getParentPersistentPropertyName(propertyName), value);
        } else {
            mModelProxy.setPersistentProperty(getParentPersistentPropertyName(propertyName), value);
        }
    }

    /**
     * Records property in parent Model
     * @param propertyName Property name
     * @param value Value to record
     * @param dispatchEvent Whether to dispatch a property change event
     */
    protected void setPersistentProperty(String propertyName, Serializable value, boolean dispatchEvent) {
        // This behaves like the two-argument form. The dispatchEvent flag is passed through
        // unchanged, so whether an event fires is decided by the model.
        if (mModel != null) {
            mModel.setPersistentProperty(getParentPersistentPropertyName(propertyName), value, dispatchEvent);
        } else {
            mModelProxy.setPersistentProperty(getParentPersistentPropertyName(propertyName), value, dispatchEvent);
        }
    }

    /**
     * Retrieves Serializable from parent Model
     * @param propertyName Property name
     * @return Serializable Value representing property, if present
     */
    protected Serializable getPersistentProperty(String propertyName) {
        // The propertyName is prefixed once here and possibly again in each proxy above this one.
        return (mModel != null) ? mModel.getPersistentProperty(getParentPersistentPropertyName(propertyName)) : mModelProxy.getPersistentProperty(getParentPersistentPropertyName(propertyName));
    }

    /**
     * Retrieves Serializable returns default from parent Model
     * @param propertyName Property name
     * @param defaultValue Default value to return
     * @return Serializable Value representing property, if present
     */
    protected Serializable getPersistentProperty(String propertyName, Serializable defaultValue) {
        return (mModel != null) ? mModel.getPersistentProperty(getParentPersistentPropertyName(propertyName), defaultValue) : mModelProxy.getPersistentProperty(getParentPersistentPropertyName(propertyName), defaultValue);
    }

    /**
     * Inquire if property is present in parent Model
     * @param propertyName Property name
     * @return True/false
     */
    protected boolean containsPersistentProperty(String propertyName) {
        // Presence is checked under the prefixed name. A property stored directly on the model
        // under the bare name is not seen here.
        return (mModel != null) ? mModel.containsPersistentProperty(getParentPersistentPropertyName(propertyName)) : mModelProxy.containsPersistentProperty(getParentPersistentPropertyName(propertyName));
    }

    /**
     * Removes property from parent Model
     * @param propertyName Property name
     */
    protected void clearPersistentProperty(String propertyName) {
        if (mModel != null) {
            mModel.clearPersistentProperty(getParentPersistentPropertyName(propertyName));
        } else {
            mModelProxy.clearPersistentProperty(getParentPersistentPropertyName(propertyName));
        }
    }

    /**
     * Removes property from parent Model
     * @param propertyName Property name
     * @param dispatchEvent Whether to dispatch a property change event
     */
    protected void clearPersistentProperty(String propertyName, boolean dispatchEvent) {
        // The dispatchEvent flag is forwarded unchanged, matching the three-argument
        // setPersistentProperty.
        if (mModel != null) {
            mModel.clearPersistentProperty(getParentPersistentPropertyName(propertyName), dispatchEvent);
        } else {
            mModelProxy.clearPersistentProperty(getParentPersistentPropertyName(propertyName), dispatchEvent);
        }
    }

    /**
     * Passes the property to the parent Model to be dispatched
     * @param propertyName The property name to dispatch
     * @return True/false
     */
    final protected boolean dispatchEvent(String propertyName) {
        return dispatchEvent(propertyName, null);
    }

    /**
     * Passes the property to the parent Model to be dispatched
     * @param propertyName The property name to dispatch
     * @param value The property value to dispatch
     * @return True/false
     */
    final protected boolean dispatchEvent(String propertyName, Object value) {
        return dispatchEvent(propertyName, value, false);
    }

    /**
     * Passes the property to the parent Model to be dispatched
     * @param propertyName The property name to dispatch
     * @param value The property value to dispatch
     * @param preventModelSave Suspend Model persistence during dispatching
     * @return True/false
     */
    final protected boolean dispatchEvent(String propertyName, Object value, boolean preventModelSave) {
        if (mModel != null) {
            // The model's return value is not passed on.
            mModel.dispatchEvent(propertyName, value, preventModelSave);
        } else {
            mModelProxy.dispatchEvent(propertyName, value, preventModelSave);
        }
        // This always returns true, whatever the model did with the event.
        return true;
    }

    /**
     * Passes the lock call to the parent Model, enabling synchronized calls across the composite structures.
     * @return Object the lock that is used by synchronized.
     */
    final public Object getLock() {
        // The call is delegated rather than creating a lock here, so that all proxies sharing a
        // model share a single lock.
        return (mModel != null) ? mModel.getLock() : mModelProxy.getLock();
    }

    /**
     * Passes the isRegistered call to the parent Model, inquiring if the parent Model has already registered the listener
     * @return boolean true if already registered
     */
    @Override
    final public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return (mModel != null) ? mModel.isListenerRegistered(listener) : mModelProxy.isListenerRegistered(listener);
    }

    /**
     * Passes the registerListener call to the parent Model, registering the listener there.
     * @return boolean true if registered
     */
    @Override
    final public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        // The listener is added to the model, not to this proxy. It receives every property change
        // event the model dispatches, including events from other proxies and from the model
        // itself.
        return (mModel != null) ? mModel.registerListener(listener) : mModelProxy.registerListener(listener);
    }

    /**
     * Passes the registered call to the parent Model, registering the listener there.
     * @return boolean true if registered
     */
    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weak) {
        return (mModel != null) ? mModel.registerListener(listener, weak) : mModelProxy.registerListener(listener, weak);
    }

    /**
     * Passes the unregisterListener call to the parent Model, unregistering the listener there.
     * @return boolean true if unregistered
     */
    @Override
    final public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return (mModel != null) ? mModel.unregisterListener(listener) : mModelProxy.unregisterListener(listener);
    }

    /**
     * Returns the default SharedPreferences for the Holder
     * @return SharedPreferences Instance
     */
    final protected SharedPreferences getSharedPreferences() {
        return (mModel != null) ? mModel.getSharedPreferences() : mModelProxy.getSharedPreferences();
    }

    /**
     * Helper for setting the value of a boolean in the default SharedPreferences based on a key
     * @param key String key value
     * @param value boolean value
     */
    final protected void setSharedPreference(String key, boolean value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Helper for setting the value of a boolean in the default SharedPreferences based on a key
     * @param key String key value
     * @param value boolean value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(String key, boolean value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a boolean in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value boolean value
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, boolean value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Helper for setting the value of a boolean in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value boolean value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, boolean value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a float in the default SharedPreferences based on a key
     * @param key String key value
     * @param value float value
     */
    final protected void setSharedPreference(String key, float value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Helper for setting the value of a float in the default SharedPreferences based on a key
     * @param key String key value
     * @param value float value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(String key, float value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a float in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value float value
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, float value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Helper for setting the value of a float in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value float value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, float value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of an int in the default SharedPreferences based on a key
     * @param key String key value
     * @param value int value
     */
    final protected void setSharedPreference(String key, int value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Helper for setting the value of an int in the default SharedPreferences based on a key
     * @param key String key value
     * @param value int value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(String key, int value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of an int in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value int value
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, int value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Helper for setting the value of an int in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value int value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, int value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a long in the default SharedPreferences based on a key
     * @param key String key value
     * @param value long value
     */
    final protected void setSharedPreference(String key, long value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Helper for setting the value of a long in the default SharedPreferences based on a key
     * @param key String key value
     * @param value long value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(String key, long value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a long in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value long value
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, long value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Helper for setting the value of a long in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value long value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, long value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a String in the default SharedPreferences based on a key
     * @param key String key value
     * @param value String value
     */
    final protected void setSharedPreference(String key, String value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Helper for setting the value of a String in the default SharedPreferences based on a key
     * @param key String key value
     * @param value String value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(String key, String value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(key, value, propertyName);
        }
    }

    /**
     * Helper for setting the value of a String in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value String value
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, String value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Helper for setting the value of a String in the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     * @param value String value
     * @param propertyName String value uses with the property change event on the holder
     */
    final protected void setSharedPreference(SharedPreferences sharedPreferences, String key, String value, String propertyName) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, propertyName);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, propertyName);
        }
    }

    /**
     * Helper for getting the value of a boolean from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected boolean getBooleanSharedPreference(String key, boolean defaultValue) {
        return (mModel != null) ? mModel.getBooleanSharedPreference(key, defaultValue) : mModelProxy.getBooleanSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a boolean from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected boolean getBooleanSharedPreference(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
        return (mModel != null) ? mModel.getBooleanSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getBooleanSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a boolean from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected boolean getCachedBooleanSharedPreference(String key, boolean defaultValue) {
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(key, defaultValue) : mModelProxy.getCachedBooleanSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a float from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected float getFloatSharedPreference(String key, float defaultValue) {
        return (mModel != null) ? mModel.getFloatSharedPreference(key, defaultValue) : mModelProxy.getFloatSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a float from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected float getFloatSharedPreference(SharedPreferences sharedPreferences, String key, float defaultValue) {
        return (mModel != null) ? mModel.getFloatSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getFloatSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a float from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected float getCachedFloatSharedPreference(String key, float defaultValue) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(key, defaultValue) : mModelProxy.getCachedFloatSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of an int from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected int getIntSharedPreference(String key, int defaultValue) {
        return (mModel != null) ? mModel.getIntSharedPreference(key, defaultValue) : mModelProxy.getIntSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of an int from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected int getIntSharedPreference(SharedPreferences sharedPreferences, String key, int defaultValue) {
        return (mModel != null) ? mModel.getIntSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getIntSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a int from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected int getCachedIntSharedPreference(String key, int defaultValue) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(key, defaultValue) : mModelProxy.getCachedIntSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a long from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected long getLongSharedPreference(String key, long defaultValue) {
        return (mModel != null) ? mModel.getLongSharedPreference(key, defaultValue) : mModelProxy.getLongSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a long from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected long getLongSharedPreference(SharedPreferences sharedPreferences, String key, long defaultValue) {
        return (mModel != null) ? mModel.getLongSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getLongSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a long from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected long getCachedLongSharedPreference(String key, long defaultValue) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(key, defaultValue) : mModelProxy.getCachedLongSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a String from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected String getStringSharedPreference(String key, String defaultValue) {
        return (mModel != null) ? mModel.getStringSharedPreference(key, defaultValue) : mModelProxy.getStringSharedPreference(key, defaultValue);
    }

    /**
     * Helper for getting the value of a String from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected String getStringSharedPreference(SharedPreferences sharedPreferences, String key, String defaultValue) {
        return (mModel != null) ? mModel.getStringSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getStringSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a String from the default SharedPreferences based on a key and default
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences
     */
    final protected String getCachedStringSharedPreference(String key, String defaultValue) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(key, defaultValue) : mModelProxy.getCachedStringSharedPreference(key, defaultValue);
    }

    /**
     * Helper for removing a value from the default SharedPreferences based on a key
     * @param key String key value
     */
    final protected void removeSharedPreference(String key) {
        if (mModel != null) {
            mModel.removeSharedPreference(key);
        } else {
            mModelProxy.removeSharedPreference(key);
        }
    }

    /**
     * Helper for removing a value from the passed SharedPreferences based on a key
     * @param sharedPreferences SharedPreferences to update
     * @param key String key value
     */
    final protected void removeSharedPreference(SharedPreferences sharedPreferences, String key) {
        if (mModel != null) {
            mModel.removeSharedPreference(sharedPreferences, key);
        } else {
            mModelProxy.removeSharedPreference(sharedPreferences, key);
        }
    }

    /**
     * Helper for getting a cached value of a boolean from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences or cache
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getCachedBooleanSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a boolean from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @param cacheDefaultValue Whether to cache the default value
     * @return Value from the preferences or cache
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences sharedPreferences, String key, boolean defaultValue, boolean cacheDefaultValue) {
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue) : mModelProxy.getCachedBooleanSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue);
    }

    /**
     * Helper for getting a cached value of a float from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences or cache
     */
    protected float getCachedFloatSharedPreference(SharedPreferences sharedPreferences, String key, float defaultValue) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getCachedFloatSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a float from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @param cacheDefaultValue Whether to cache the default value
     * @return Value from the preferences or cache
     */
    protected float getCachedFloatSharedPreference(SharedPreferences sharedPreferences, String key, float defaultValue, boolean cacheDefaultValue) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue) : mModelProxy.getCachedFloatSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue);
    }

    /**
     * Helper for getting a cached value of a int from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences or cache
     */
    protected int getCachedIntSharedPreference(SharedPreferences sharedPreferences, String key, int defaultValue) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getCachedIntSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a int from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @param cacheDefaultValue Whether to cache the default value
     * @return Value from the preferences or cache
     */
    protected int getCachedIntSharedPreference(SharedPreferences sharedPreferences, String key, int defaultValue, boolean cacheDefaultValue) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue) : mModelProxy.getCachedIntSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue);
    }

    /**
     * Helper for getting a cached value of a long from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences or cache
     */
    protected long getCachedLongSharedPreference(SharedPreferences sharedPreferences, String key, long defaultValue) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getCachedLongSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a long from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @param cacheDefaultValue Whether to cache the default value
     * @return Value from the preferences or cache
     */
    protected long getCachedLongSharedPreference(SharedPreferences sharedPreferences, String key, long defaultValue, boolean cacheDefaultValue) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue) : mModelProxy.getCachedLongSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue);
    }

    /**
     * Helper for getting a cached value of a String from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @return Value from the preferences or cache
     */
    protected String getCachedStringSharedPreference(SharedPreferences sharedPreferences, String key, String defaultValue) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(sharedPreferences, key, defaultValue) : mModelProxy.getCachedStringSharedPreference(sharedPreferences, key, defaultValue);
    }

    /**
     * Helper for getting a cached value of a String from the passed SharedPreferences based on a key and default
     * @param sharedPreferences SharedPreferences to use
     * @param key String key value
     * @param defaultValue Value to return if there is no preference for the passed key
     * @param cacheDefaultValue Whether to cache the default value
     * @return Value from the preferences or cache
     */
    protected String getCachedStringSharedPreference(SharedPreferences sharedPreferences, String key, String defaultValue, boolean cacheDefaultValue) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue) : mModelProxy.getCachedStringSharedPreference(sharedPreferences, key, defaultValue, cacheDefaultValue);
    }
}
