/*
 * Keeps objects in an in-memory map under an increasing int id and stores only that id in a Bundle
 * or Intent under a given name. A put records the id and the object. A later get with the same
 * name reads the id back, removes the map entry and returns the object if it matches the requested
 * class. Each stored object can therefore be fetched once, and all map access runs inside
 * synchronized methods.
 */
package nz.co.meldavia.android.os;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes objects through bundles and intents by keeping them in memory and
 * storing only an integer id in the bundle or intent.
 */
public class JSAMemoryBundleManager {

    /**
     * Next id to hand out. It starts at 0 and grows by one on each put, so a manager does not
     * reuse ids.
     */
    protected int mCurrentId;
    protected final Map<Integer, Object> mExtraMap = new HashMap<Integer, Object>();

    public JSAMemoryBundleManager() {}

    public synchronized void putExtra(Bundle output, String name, Object extra) {
        int id = mCurrentId++;
        output.putInt(name, id);
        mExtraMap.put(id, extra);
    }

    public synchronized void putExtra(Intent output, String name, Object extra) {
        int id = mCurrentId++;
        output.putExtra(name, id);
        mExtraMap.put(id, extra);
    }

    public Object getExtra(Bundle output, String name) {
        return getExtra(output, name, Object.class);
    }

    public synchronized <T> T getExtra(Bundle output, String name, Class<T> objectClazz) {
        // -1 marks a name that is absent from the bundle; ids from putExtra start at 0.
        int id = output.getInt(name, -1);
        T returnObject = null;
        if (id == -1) {
            returnObject = null;
        } else {
            // remove makes the lookup one-shot, so a second get for the same id returns null. An
            // object of the wrong type is still removed, and null is returned.
            Object rawObject = mExtraMap.remove(id);
            returnObject = objectClazz.isInstance(rawObject) ? objectClazz.cast(rawObject) : null;
        }
        return returnObject;
    }

    public Object getExtra(Intent output, String name) {
        return getExtra(output, name, Object.class);
    }

    public synchronized <T> T getExtra(Intent output, String name, Class<T> objectClazz) {
        int id = output.getIntExtra(name, -1);
        T returnObject = null;
        if (id == -1) {
            returnObject = null;
        } else {
            Object rawObject = mExtraMap.remove(id);
            returnObject = objectClazz.isInstance(rawObject) ? objectClazz.cast(rawObject) : null;
        }
        return returnObject;
    }
}
