/*
 * Fans each event out to a set of listeners kept in two lists, one holding them through weak
 * references and one holding them directly. Registration, lookup, removal, transfer and the
 * snapshot taken for dispatch all lock on this instance, so the two lists change together. onEvent
 * takes a snapshot through getRegisteredListeners and then calls every listener in it outside the
 * lock. Weak listeners come first in that order, then strong ones, each group in registration
 * order.
 */
package nz.co.meldavia.android.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAWeakUtil;

public class JSACompositeEventListener<E extends JSAEvent> implements JSAICompositeEventListener<E>, JSAOnEventListener<E> {

    /**
     * References here do not keep a listener alive on their own.
     */
    private List<WeakReference<JSAOnEventListener<E>>> mWeakListeners;
    /**
     * Listeners here stay reachable until they are unregistered or transferred.
     */
    private List<JSAOnEventListener<E>> mListeners;

    public JSACompositeEventListener() {
        mWeakListeners = new ArrayList<WeakReference<JSAOnEventListener<E>>>();
        mListeners = new ArrayList<JSAOnEventListener<E>>();
    }

    @Override
    synchronized public boolean registerListener(JSAOnEventListener<E> listener) {
        return registerListener(listener, false);
    }

    @Override
    synchronized public boolean registerListener(JSAOnEventListener<E> listener, boolean weaklyReferenceListener) {
        boolean registered = true;
        // The duplicate check covers both lists, so a listener already held strongly cannot also
        // be added weakly, or the other way round; such a call changes nothing and returns false.
        if (isListenerRegistered(listener)) {
            registered = false;
        } else {
            if (weaklyReferenceListener) {
                mWeakListeners.add(new WeakReference<JSAOnEventListener<E>>(listener));
            } else {
                mListeners.add(listener);
            }
        }
        return registered;
    }

    @Override
    synchronized public boolean isListenerRegistered(JSAOnEventListener<E> listener) {
        return JSAWeakUtil.contains(mWeakListeners, listener) || mListeners.contains(listener);
    }

    @Override
    synchronized public boolean unregisterListener(JSAOnEventListener<E> listener) {
        // The || short-circuits, so once the listener is removed from the weak list the strong
        // list is not searched.
        return JSAWeakUtil.remove(mWeakListeners, listener) || mListeners.remove(listener);
    }

    synchronized public List<JSAOnEventListener<E>> getRegisteredListeners() {
        // Builds a new list on each call, so callers iterate a snapshot that later registrations
        // do not change.
        ArrayList<JSAOnEventListener<E>> listeners = JSAWeakUtil.strip(mWeakListeners);
        listeners.addAll(mListeners);
        return listeners;
    }

    /**
     * transfers weak and strong listeners to the parameter and clears all
     * @param compositeListener
     */
    synchronized public void transferListeners(JSACompositeEventListener<E> compositeListener) {
        if (compositeListener == null) {
            throw new IllegalArgumentException();
        }
        Iterator iterator = mWeakListeners.iterator();
        while(iterator.hasNext()) {
            WeakReference<JSAOnEventListener<E>> ref = (WeakReference<JSAOnEventListener<E>>) iterator.next();
            JSAOnEventListener<E> listener = ref.get();
            if (listener != null) {
                // Keeps the weak status in the target, and references whose listener was already
                // cleared are skipped; the target's registerListener drops any listener it already
                // holds.
                compositeListener.registerListener(listener, true);
            }
        }
        iterator = mListeners.iterator();
        while(iterator.hasNext()) {
            JSAOnEventListener<E> listener = (JSAOnEventListener<E>)iterator.next();
            compositeListener.registerListener(listener);
        }
        // After the copy this instance holds no listeners in either list.
        mWeakListeners.clear();
        mListeners.clear();
    }

    @Override
    public void onEvent(E event) {
        // Not synchronized: the snapshot is taken under the lock, so listeners may register or
        // unregister during dispatch and the change applies from the next event; an exception from
        // one listener stops the ones after it.
        List<JSAOnEventListener<E>> listeners = getRegisteredListeners();
        Iterator<JSAOnEventListener<E>> iterator = listeners.iterator();
        while(iterator.hasNext()) {
            JSAOnEventListener<E> listener = iterator.next();
            listener.onEvent(event);
        }
    }
}
