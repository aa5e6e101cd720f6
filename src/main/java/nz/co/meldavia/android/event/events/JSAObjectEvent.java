package nz.co.meldavia.android.event.events;

public class JSAObjectEvent extends JSAEvent {
    private Object mTarget;
    private Object mDetails;

    public JSAObjectEvent(Object target) {
        this(target, null);
    }

    /**
     * Target must be non-null because equals and hashCode dereference it.
     */
    public JSAObjectEvent(Object target, Object details) {
        if (target==null) {
            throw new IllegalArgumentException();
        }
        mTarget = target;
        mDetails = details;
    }

    public Object getTarget() {
        return mTarget;
    }

    public Object getDetails() {
        return mDetails;
    }

    @Override
    protected JSAObjectEvent clone() {
        try {
            return (JSAObjectEvent)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Equality uses the target only and also matches a bare target object. hashCode also uses
     * the target only, so equal events hash alike.
     */
    public boolean equals(Object o) {
        return o instanceof JSAObjectEvent ? ((JSAObjectEvent)o).mTarget.equals(mTarget) : o!=null && o.equals(mTarget);
    }

    public int hashCode() {
        return mTarget.hashCode();
    }
}
