package nz.co.meldavia.android.event.events;

import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * defines a two part event. the property name and value. useful for events that have multiple values
 */
public class JSAPropertyChangeEvent extends JSAEvent {

    private String mPropertyName;
    private Object mValue;

    public JSAPropertyChangeEvent(String propertyName) {
        this(propertyName, null);
    }

    /**
     * Name must be non-null because equals and hashCode dereference it.
     */
    public JSAPropertyChangeEvent(String propertyName, Object value) {
        if (propertyName==null) {
            throw new IllegalArgumentException();
        }
        mPropertyName = propertyName;
        mValue = value;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    protected JSAPropertyChangeEvent clone() {
        try {
            JSAPropertyChangeEvent event = (JSAPropertyChangeEvent)super.clone();
            // Copies the name and, where possible, a cloned value. If the value clone returns
            // null, the clone shares the original value.
            if (event.mPropertyName!=null) {
                event.mPropertyName = new String(event.mPropertyName);
            }
            if (event.mValue!=null && event.mValue instanceof Cloneable) {
                Object valueClone = JSAObjectUtil.cloneNoException((Cloneable)event.mValue);
                if (valueClone!=null) {
                    event.mValue = valueClone;
                }
            }
            return event;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Matches by property name only, including against a plain String equal to the name. The
        // value is ignored here and in hashCode.
        return o instanceof JSAPropertyChangeEvent ? ((JSAPropertyChangeEvent)o).mPropertyName.equals(mPropertyName) : o instanceof String ? ((String)o).equals(mPropertyName) : false;
    }

    @Override
    public int hashCode() {
        // The name's hash alone, so equal events, and an equal name String, hash alike.
        return mPropertyName.hashCode();
    }

    @Override
    public String toString() {
        return mPropertyName + " " + mValue;
    }
}
