/*
 * Hands out stable integer loader IDs keyed by a class's canonical name plus an index, so the same
 * pair gets the same ID for the life of the process. All methods synchronize on the class to guard
 * the shared, lazily built map.
 */
package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class JSALoaderUtil {
    private static Map<String, Integer> sIdMap;

    /*
     * Getting loader IDs
     */

    public synchronized static int getLoaderId(Class<?> loaderClass) {
        return getLoaderId(loaderClass, 0);
    }

    public synchronized static int getLoaderId(Class<?> loaderClass, int index) {
        if (sIdMap == null) sIdMap = new HashMap<String, Integer>();
        String name = loaderClass.getCanonicalName();
        int id;
        String key = name + ":" + index;
        if (sIdMap.containsKey(key)) {
            id = sIdMap.get(key);
        } else {
            // Entries are never removed, so size() + 1000 is always unused: the first new key gets
            // 1000 and the second gets 1001.
            id = sIdMap.size() + 1000;
            sIdMap.put(key, id);
        }
        return id;
    }

    public synchronized static List<Integer> getLoaderIds(Class<?> loaderClass, int... indexes) {
        List<Integer> result = new ArrayList<Integer>(indexes.length);
        for (int index : indexes) result.add(getLoaderId(loaderClass, index));
        return result;
    }
}
