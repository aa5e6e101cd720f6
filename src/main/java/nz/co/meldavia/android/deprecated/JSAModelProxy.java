/*
 * Forwards every model operation (event dispatch, the lock, listener registration, and
 * shared-preference reads, writes and removals) to a single target, which is either a JSAModel or
 * another JSAModelProxy. Proxies built on proxies form a chain. Each call walks that chain link by
 * link until it reaches the proxy that holds the model, so every proxy in a chain acts on that one
 * model. Exactly one of the two target fields is set, and every method tests them the same way:
 * the model first, otherwise the proxy. The protected helpers are reachable only from subclasses
 * and from this package.
 */
package nz.co.meldavia.android.deprecated;

import android.content.SharedPreferences;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

@Deprecated
public abstract class JSAModelProxy implements JSAICompositeEventListener<JSAPropertyChangeEvent> {
    /**
     * Set only when this proxy is built on a model, and null when it is built on another proxy.
     * For every instance exactly one of this field and mModelProxy is non-null, because each
     * constructor sets one from a checked argument and the other to null.
     */
    protected final JSAModel mModel;
    /**
     * Next link of the chain when this proxy is built on a proxy. The ternaries below dereference
     * it whenever mModel is null, and the constructors guarantee it is non-null at that point.
     */
    protected final JSAModelProxy mModelProxy;

    /**
     * Builds the end link of a chain. A null model is rejected with an IllegalArgumentException
     * that has no message, so no instance ever has both targets null.
     */
    public JSAModelProxy(final JSAModel model) {
        if (model == null) {
            throw new IllegalArgumentException();
        }

        this.mModel = model;
        this.mModelProxy = null;
    }

    /**
     * Builds a link on top of an existing proxy. The argument must already be constructed and the
     * fields are final, so a chain cannot point back at itself and its length is fixed at
     * construction. Each forwarded call costs one hop per link. For example, proxy B built on
     * proxy A, which is built on model M, turns B.dispatchEvent("x") into A.dispatchEvent("x") and
     * then M.dispatchEvent("x").
     */
    public JSAModelProxy(final JSAModelProxy modelProxy) {
        if (modelProxy == null) {
            throw new IllegalArgumentException();
        }

        this.mModelProxy = modelProxy;
        this.mModel = null;
    }

    /**
     * Returns true on every path, whatever the target does with the event; any result of the
     * target's call is dropped.
     */
    protected final boolean dispatchEvent(final String property) {
        if (mModel != null) {
            this.mModel.dispatchEvent(property);
        } else {
            this.mModelProxy.dispatchEvent(property);
        }

        return true;
    }

    /**
     * Same routing as the single-argument form, with data handed on untouched to the target's
     * two-argument dispatchEvent; it too always returns true.
     */
    protected final boolean dispatchEvent(final String property, Object data) {
        if (mModel != null) {
            this.mModel.dispatchEvent(property, data);
        } else {
            this.mModelProxy.dispatchEvent(property, data);
        }

        return true;
    }

    /**
     * Resolved at each call rather than stored, so every proxy in a chain hands out whatever the
     * end model's getLock returns at that moment.
     */
    public final Object getLock() {
        return (mModel != null) ? mModel.getLock() : mModelProxy.getLock();
    }

    /**
     * The end model answers, so a listener registered through any link of the chain, or on the
     * model directly, is judged by the model's own registration state.
     */
    @Override
    public final boolean isListenerRegistered(
        JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {
        return (mModel != null) ? mModel.isListenerRegistered(eventListener) :
            mModelProxy.isListenerRegistered(eventListener);
    }

    /**
     * Registration lands on the end model, not on this proxy, which keeps no listener list; the
     * boolean returned is the model's.
     */
    @Override
    public final boolean registerListener(
        JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {
        return (mModel != null) ? mModel.registerListener(eventListener) :
            mModelProxy.registerListener(eventListener);
    }

    /**
     * Unlike the other listener methods this overload is not final, so a subclass may override it;
     * as written it passes the weak-reference flag unchanged along the chain.
     */
    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> eventListener, boolean weaklyReferenceListener) {
        return (mModel != null) ? mModel.registerListener(eventListener, weaklyReferenceListener) :
                mModelProxy.registerListener(eventListener, weaklyReferenceListener);
    }

    /**
     * Removal also happens on the end model, so a listener registered through one proxy can be
     * unregistered through another proxy over the same model.
     */
    @Override
    public final boolean unregisterListener(
            JSAOnEventListener<JSAPropertyChangeEvent> eventListener) {
        return (mModel != null) ? mModel.unregisterListener(eventListener) :
            mModelProxy.unregisterListener(eventListener);
    }

    /**
     * Hands back the end model's SharedPreferences object; the proxy keeps no preferences of its
     * own.
     */
    protected final SharedPreferences getSharedPreferences() {
        return (mModel != null) ? mModel.getSharedPreferences() :
            mModelProxy.getSharedPreferences();
    }

    /**
     * The setSharedPreference overloads cover five value types (boolean, float, int, long,
     * String), each in four shapes: with or without an explicit SharedPreferences, and with or
     * without a property name. Each one passes its arguments unchanged to the overload with the
     * same signature on the target, so Java's overload resolution picks the matching model method
     * at every link.
     */
    protected final void setSharedPreference(final String key, final boolean value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * The property string is passed along as given; whatever it triggers is decided by the model's
     * own overload.
     */
    protected final void setSharedPreference(final String key, final boolean value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Writes to the store the caller supplies instead of the one the target would use, passing
     * that store through every link unchanged.
     */
    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final boolean value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    /**
     * Combines an explicit store with a property name; both travel through the chain unchanged.
     */
    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final boolean value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, property);
        }
    }

    /**
     * The parameter is declared float, so the value keeps that static type through the chain and
     * each hop selects the float overload rather than a widened one.
     */
    protected final void setSharedPreference(final String key, final float value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    protected final void setSharedPreference(final String key, final float value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final float value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final float value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, property);
        }
    }

    /**
     * An int argument reaches the model's int overload, while a caller passing a long value gets
     * the long overload further down instead.
     */
    protected final void setSharedPreference(final String key, final int value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    protected final void setSharedPreference(final String key, final int value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final int value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final int value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, property);
        }
    }

    protected final void setSharedPreference(final String key, final long value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    protected final void setSharedPreference(final String key, final long value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final long value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final long value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, property);
        }
    }

    /**
     * A null String value is not checked here and is handed to the model as null.
     */
    protected final void setSharedPreference(final String key, final String value) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    protected final void setSharedPreference(final String key, final String value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final String value) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value);
        }
    }

    protected final void setSharedPreference(final SharedPreferences sharedPreferences,
                                       final String key, final String value, final
    String property) {
        if (mModel != null) {
            mModel.setSharedPreference(sharedPreferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(sharedPreferences, key, value, property);
        }
    }

    /**
     * The getters return the target's result directly. defaultValue is not applied here, only
     * passed along, so whether it is used is settled by the model's method.
     */
    protected final boolean getBooleanSharedPreference(final String key, final boolean
        defaultValue) {
        return (mModel != null) ? mModel.getBooleanSharedPreference(key, defaultValue) :
            mModelProxy.getBooleanSharedPreference(key, defaultValue);
    }

    protected final boolean getBooleanSharedPreference(final SharedPreferences sharedPreferences,
                                                 final String key, final boolean defaultValue) {
        return (mModel != null) ? mModel.getBooleanSharedPreference(sharedPreferences, key,
            defaultValue) : mModelProxy.getBooleanSharedPreference(sharedPreferences, key,
            defaultValue);
    }

    /**
     * The cached getters forward to the model's cached methods of the same name; the proxy holds
     * no cache of its own.
     */
    protected final boolean getCachedBooleanSharedPreference(final String key, final boolean
        defaultValue) {
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(key, defaultValue) : mModelProxy.getCachedBooleanSharedPreference(key, defaultValue);
    }

    protected final boolean getCachedBooleanSharedPreference(final SharedPreferences sharedPreferences,
                                                 final String key, final boolean defaultValue) {
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(sharedPreferences, key,
                defaultValue) : mModelProxy.getCachedBooleanSharedPreference(sharedPreferences, key,
                defaultValue);
    }

    protected final float getFloatSharedPreference(final String key, final float defaultValue) {
        return (mModel != null) ? mModel.getFloatSharedPreference(key, defaultValue) :
            mModelProxy.getFloatSharedPreference(key, defaultValue);
    }

    protected final float getFloatSharedPreference(final SharedPreferences sharedPreferences,
                                             final String key, final float defaultValue) {
        return (mModel != null) ? mModel.getFloatSharedPreference(sharedPreferences, key,
            defaultValue) : mModelProxy.getFloatSharedPreference(sharedPreferences, key,
            defaultValue);
    }

    protected final float getCachedFloatSharedPreference(final String key, final float defaultValue) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(key, defaultValue) :
                mModelProxy.getCachedFloatSharedPreference(key, defaultValue);
    }

    protected final float getCachedFloatSharedPreference(final SharedPreferences sharedPreferences,
                                             final String key, final float defaultValue) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(sharedPreferences, key,
                defaultValue) : mModelProxy.getCachedFloatSharedPreference(sharedPreferences, key,
                defaultValue);
    }

    protected final int getIntSharedPreference(final String key, final int defaultValue) {
        return (mModel != null) ? mModel.getIntSharedPreference(key, defaultValue) :
            mModelProxy.getIntSharedPreference(key, defaultValue);
    }

    protected final int getIntSharedPreference(final SharedPreferences sharedPreferences,
                                           final String key, final int defaultValue) {
        return (mModel != null) ? mModel.getIntSharedPreference(sharedPreferences, key,
            defaultValue) : mModelProxy.getIntSharedPreference(sharedPreferences, key,
            defaultValue);
    }

    protected final int getCachedIntSharedPreference(final String key, final int defaultValue) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(key, defaultValue) :
                mModelProxy.getCachedIntSharedPreference(key, defaultValue);
    }

    protected final int getCachedIntSharedPreference(final SharedPreferences sharedPreferences,
                                           final String key, final int defaultValue) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(sharedPreferences, key,
                defaultValue) : mModelProxy.getCachedIntSharedPreference(sharedPreferences, key,
                defaultValue);
    }

    protected final long getLongSharedPreference(final String key, final long defaultValue) {
        return (mModel != null) ? mModel.getLongSharedPreference(key, defaultValue) :
            mModelProxy.getLongSharedPreference(key, defaultValue);
    }

    protected final long getLongSharedPreference(final SharedPreferences sharedPreferences,
                                             final String key, final long defaultValue) {
        return (mModel != null) ? mModel.getLongSharedPreference(sharedPreferences, key,
            defaultValue) : mModelProxy.getLongSharedPreference(sharedPreferences, key,
            defaultValue);
    }

    protected final long getCachedLongSharedPreference(final String key, final long defaultValue) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(key, defaultValue) :
                mModelProxy.getCachedLongSharedPreference(key, defaultValue);
    }

    protected final long getCachedLongSharedPreference(final SharedPreferences sharedPreferences,
                                             final String key, final long defaultValue) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(sharedPreferences, key,
                defaultValue) : mModelProxy.getCachedLongSharedPreference(sharedPreferences, key,
                defaultValue);
    }

    protected final String getStringSharedPreference(final String key, final String
        defaultValue) {
        return (mModel != null) ? mModel.getStringSharedPreference(key, defaultValue) :
            mModelProxy.getStringSharedPreference(key, defaultValue);
    }

    protected final String getStringSharedPreference(final SharedPreferences sharedPreferences,
                                               final String key, final String defaultValue) {
        return (mModel != null) ? mModel.getStringSharedPreference(sharedPreferences, key,
            defaultValue) : mModelProxy.getStringSharedPreference(sharedPreferences, key,
            defaultValue);
    }

    protected final String getCachedStringSharedPreference(final String key, final String
            defaultValue) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(key, defaultValue) :
                mModelProxy.getCachedStringSharedPreference(key, defaultValue);
    }

    protected final String getCachedStringSharedPreference(final SharedPreferences sharedPreferences,
                                               final String key, final String defaultValue) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(sharedPreferences, key,
                defaultValue) : mModelProxy.getCachedStringSharedPreference(sharedPreferences, key,
                defaultValue);
    }

    /**
     * Removal follows the same route as the writes, ending at the model's removeSharedPreference
     * with the same key.
     */
    protected final void removeSharedPreference(final String key) {
        if (mModel != null) {
            mModel.removeSharedPreference(key);
        } else {
            mModelProxy.removeSharedPreference(key);
        }
    }

    /**
     * Removes the key from the store the caller supplies rather than the one the target would use.
     */
    protected final void removeSharedPreference(final SharedPreferences sharedPreferences,
                                          final String key) {
        if (mModel != null) {
            mModel.removeSharedPreference(sharedPreferences, key);
        } else {
            mModelProxy.removeSharedPreference(sharedPreferences, key);
        }
    }
}
