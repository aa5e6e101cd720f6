package nz.co.meldavia.android.util;

/**
 * This is a util class for dealing with booleans
 */

public class JSABooleanUtil {
    /**
     * Determines if a class is a boolean type
     * @param clazz The clazz to test
     * @return true if the class is boolean.class or Boolean.class
     */
    public static boolean isBoolean(Class<?> clazz) {
        // A null clazz throws a NullPointerException here.
        return clazz.equals(Boolean.class) || clazz.equals(boolean.class);
    }

    /**
     * Represents a wrapper object for a primitive boolean type
     */
    public static class BooleanWrapper {
        private boolean mValue;

        public BooleanWrapper() {
            this(false);
        }

        public BooleanWrapper(boolean value) {
            this.mValue = value;
        }

        public boolean getValue() {
            return mValue;
        }

        public void setValue(boolean value) {
            this.mValue = value;
        }

        /**
         * Each of these operations applies the change to the stored value and returns the new
         * value.
         */
        public boolean orValue(boolean value) {
            mValue = mValue || value;
            return mValue;
        }

        public boolean andValue(boolean value) {
            mValue = mValue && value;
            return mValue;
        }

        public boolean xorValue(boolean value) {
            mValue = mValue ^ value;
            return mValue;
        }

        public boolean notValue() {
            mValue = !mValue;
            return mValue;
        }

        @Override
        public int hashCode() {
            // equals compares only mValue, and hashCode matches that.
            return JSAHashUtil.hashCode(mValue);
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;

            if (object instanceof BooleanWrapper) {
                BooleanWrapper wrapper = (BooleanWrapper)object;
                if (wrapper.mValue == this.mValue) {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return Boolean.toString(mValue);
        }
    }

    /**
     * Represents a wrapper object for a primitive boolean type that synchronises on the object
     */
    public static class SynchronisedBooleanWrapper extends BooleanWrapper {
        /**
         * The mutators and getValue take the lock, so a read through getValue is ordered with
         * these writes by the lock.
         */
        public SynchronisedBooleanWrapper() {
            super();
        }

        public SynchronisedBooleanWrapper(boolean value) {
            super(value);
        }

        @Override
        public boolean getValue() {
            synchronized (this) {
                return super.getValue();
            }
        }

        @Override
        public void setValue(boolean value) {
            // Locking on this lets a caller make several calls atomic by synchronising on the same
            // wrapper.
            synchronized (this) {
                super.setValue(value);
            }
        }

        @Override
        public boolean orValue(boolean value) {
            synchronized (this) {
                return super.orValue(value);
            }
        }

        @Override
        public boolean andValue(boolean value) {
            synchronized (this) {
                return super.andValue(value);
            }
        }

        @Override
        public boolean xorValue(boolean value) {
            synchronized (this) {
                return super.xorValue(value);
            }
        }

        @Override
        public boolean notValue() {
            synchronized (this) {
                return super.notValue();
            }
        }

    }

}
