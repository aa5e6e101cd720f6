/*
 * Contract for registering, checking and unregistering event listeners, optionally holding one
 * weakly; each call reports its outcome as a boolean.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

public interface JSAICompositeEventListener<E extends JSAEvent> {
    boolean registerListener(JSAOnEventListener<E> listener);
    boolean registerListener(JSAOnEventListener<E> listener, boolean weaklyReferenceListener);
    boolean isListenerRegistered(JSAOnEventListener<E> listener);
    boolean unregisterListener(JSAOnEventListener<E> listener);
}
