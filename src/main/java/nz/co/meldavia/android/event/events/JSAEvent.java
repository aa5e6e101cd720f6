package nz.co.meldavia.android.event.events;

/**
 * Base type bounding the event parameter of listeners. Cloneable, so the events' clone methods can
 * copy themselves.
 */
public class JSAEvent implements Cloneable {
}
