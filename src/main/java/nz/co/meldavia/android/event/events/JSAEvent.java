package nz.co.meldavia.android.event.events;

/**
 * Base type bounding the event parameter of listeners.
 */
public class JSAEvent {
}
