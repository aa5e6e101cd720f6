/*
 * Gives each distinct object an int id that stays the same while the object remains in the bag. It
 * can optionally hold objects weakly so that collected ones drop out.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class JSAUniqueBag<T>
{
  //WeakHashMap for weak contents
  private final Map<T, Integer> mMap;
  /**
   * Ids start at 0 and are never reused, so an object removed and added again gets a new id.
   */
  private int mNextId;

  public JSAUniqueBag()
  {
    this(false);
  }

  public JSAUniqueBag(int initialCapacity)
  {
    this(false, initialCapacity);
  }

  public JSAUniqueBag(boolean weakContents)
  {
    mMap = weakContents ? new WeakHashMap<T, Integer>() : new LinkedHashMap<T, Integer>();
  }

  public JSAUniqueBag(boolean weakContents, int initialCapacity)
  {
    mMap = weakContents ? new WeakHashMap<T, Integer>(initialCapacity) : new LinkedHashMap<T, Integer>(initialCapacity);
  }

  public int add(T obj)
  {
    int id;

    Integer boxedId = mMap.get(obj);
    if (boxedId != null)
    {
      id = boxedId;
    }
    else
    {
      id = mNextId++;
      mMap.put(obj, id);
    }

    return id;
  }

  /**
   * Returns the removed object's id, or -1 if it was absent.
   */
  public int remove(T obj)
  {
    int id = -1;

    Integer boxedId = mMap.remove(obj);
    if (boxedId != null)
    {
      id = boxedId;
    }

    return id;
  }

  public void clear()
  {
    mMap.clear();
  }

  public Collection<T> getContents()
  {
    // The key-set view reflects later changes to the bag; with a LinkedHashMap it keeps insertion
    // order.
    return mMap.keySet();
  }
}
