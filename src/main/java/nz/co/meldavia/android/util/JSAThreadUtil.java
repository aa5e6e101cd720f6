/*
 * Thread helpers for Android. The runOn and waitUntil methods check which thread is current,
 * either the main looper's thread or a Handler's looper thread. If the caller is already on that
 * thread they run the runnable directly, and otherwise they post it; waitUntilRunOnThread then
 * blocks the caller on a BinaryLock until the posted runnable has run. The postRunnable methods
 * post with a token at a SystemClock uptime. The map overloads turn arrays into lists and hand
 * them to MapImpl. MapImpl starts worker MapImplThreads that share a lock-guarded next-index
 * counter and a result list, then joins them.
 */
package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class JSAThreadUtil
{
  /**
   * simple binary lock
   */
  public static class BinaryLock
  {
    /**
     * True between lock() and unlock(). It is read and written only inside methods synchronized on
     * this instance, which is also the monitor that waiters block on.
     */
    private boolean mLocked;

    /**
     * This is not a blocking acquire: a second lock() while locked throws instead of waiting.
     */
    public synchronized void lock()
    {
      if (mLocked)
      {
        throw new IllegalStateException("binary lock already locked");
      }

      mLocked = true;
    }

    public synchronized void unlock()
    {
      if (!mLocked)
      {
        throw new IllegalStateException("binary lock not locked");
      }

      mLocked = false;
      // Wakes every thread parked in either waitOnLock so each one re-checks mLocked.
      notifyAll();
    }

    public synchronized void unlockIfLocked()
    {
      if (mLocked)
      {
        unlock();
      }
    }

    public synchronized boolean isLocked()
    {
      return mLocked;
    }

    /**
     * An interrupt does not end the wait; the loop re-checks mLocked and waits again, so only
     * unlock() releases the caller.
     */
    public synchronized void waitOnLock()
    {
      while (mLocked)
      {
        try
        {
          wait();
        }
        catch (InterruptedException ignore) {}
      }
    }

    /**
     * Waits at most the given time and returns whether or not the lock was released. Callers can
     * check isLocked() afterwards; zero returns at once.
     */
    public synchronized void waitOnLock(long milliseconds)
    {
      if (milliseconds < 0)
      {
        throw new IllegalArgumentException("negative wait time: " + milliseconds);
      }

      long startTime = System.currentTimeMillis();
      while (mLocked)
      {
        // Elapsed time is recomputed on each pass because wait() can return early. For example,
        // with 500 ms requested and a wake-up at 200 ms while still locked, the next wait is for
        // the remaining 300 ms.
        long timeElapsed = System.currentTimeMillis() - startTime;
        if (timeElapsed >= milliseconds)
        {
          break;
        }

        long timeStillToWait = milliseconds - timeElapsed;
        try
        {
          wait(timeStillToWait);
        }
        catch (InterruptedException ignore) {}
      }
    }
  }

  public static void assertUiThread()
  {
    Thread curThread = Thread.currentThread();
    Thread uiThread = Looper.getMainLooper().getThread();
    if (curThread != uiThread)
    {
      throw new IllegalStateException("expected ui thread but was " + curThread.getName());
    }
  }

  /**
   * On the main thread the runnable has completed when this returns; from any other thread it has
   * only been queued.
   */
  public static void runOnUiThread(Runnable runnable)
  {
    Thread uiThread = Looper.getMainLooper().getThread();
    if (uiThread == Thread.currentThread())
    {
      runnable.run();
    }
    else
    {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }

  /**
   * Always posts, even from the main thread, so the runnable never runs inside this call.
   */
  public static void runOnUiThread(Runnable runnable, long delayMillis)
  {
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
  }

  public static void runOnThread(@NonNull Handler handler, @NonNull Runnable runnable)
  {
    if (handler.getLooper().getThread() == Thread.currentThread())
    {
      runnable.run();
    }
    else
    {
      handler.post(runnable);
    }
  }

  /**
   * Blocks the calling thread until the runnable has finished on the handler's thread.
   */
  public static void waitUntilRunOnThread(@NonNull Handler handler, @NonNull final Runnable runnable)
  {
    if (handler.getLooper().getThread() == Thread.currentThread())
    {
      runnable.run();
    }
    else
    {
      final BinaryLock lock = new BinaryLock();
      // Locking before posting is required: if the runnable ran first, its unlock() would throw on
      // an unlocked lock.
      lock.lock();
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          runnable.run();
          lock.unlock();
        }
      });
      lock.waitOnLock();
    }
  }

  public static boolean isUiThread()
  {
    Thread curThread = Thread.currentThread();
    Thread uiThread = Looper.getMainLooper().getThread();
    return curThread == uiThread;
  }

  /**
   * The token lets the pending runnable be removed later with
   * Handler.removeCallbacksAndMessages(token). Posting at the current uptime queues it behind
   * messages already due.
   */
  public static boolean postRunnable(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token)
  {
    return handler.postAtTime(runnable, token, SystemClock.uptimeMillis());
  }

  public static boolean postRunnable(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token, long delayInMillis)
  {
    // The delay is relative to SystemClock.uptimeMillis(), so time spent in deep sleep does not
    // count toward it.
    return handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayInMillis);
  }

  public static boolean postRunnableAtTime(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token, long uptimeInMillis)
  {
    return handler.postAtTime(runnable, token, uptimeInMillis);
  }

  public static <S, T> List<T> map(S[] source, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount)
  {
    return map(source, map, maxThreadCount, null);
  }

  public static <S, T> List<T> map(S[] source, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String threadName)
  {
    if ((source == null) || (map == null) || (maxThreadCount <= 0))
    {
      throw new IllegalArgumentException();
    }

    List<S> sourceList = JSAArrayUtil.toArrayList(source);
    return map(sourceList, map, maxThreadCount, threadName);
  }

  public static <S, T> List<T> map(List<S> source, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount)
  {
    return map(source, map, maxThreadCount, null);
  }

  /**
   * An empty source returns a new empty list without starting threads; a null threadName falls
   * back to the class's simple name in MapImpl.
   */
  public static <S, T> List<T> map(List<S> source, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String threadName)
  {
    if ((source == null) || (map == null) || (maxThreadCount <= 0))
    {
      throw new IllegalArgumentException();
    }

    if (source.size() == 0)
    {
      return new ArrayList<>();
    }
    else
    {
      return new MapImpl<>(source, map, maxThreadCount, threadName).execute();
    }
  }

  public static <S, T> List<T> map(S[] source, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount)
  {
    return map(source, map, maxThreadCount, null);
  }

  public static <S, T> List<T> map(S[] source, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String threadName)
  {
    if ((source == null) || (map == null) || (maxThreadCount <= 0))
    {
      throw new IllegalArgumentException();
    }

    List<S> sourceList = JSAArrayUtil.toArrayList(source);
    return map(sourceList, map, maxThreadCount, threadName);
  }

  public static <S, T> List<T> map(List<S> source, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount)
  {
    return map(source, map, maxThreadCount, null);
  }

  public static <S, T> List<T> map(List<S> source, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String threadName)
  {
    if ((source == null) || (map == null) || (maxThreadCount <= 0))
    {
      throw new IllegalArgumentException();
    }

    if (source.size() == 0)
    {
      return new ArrayList<>();
    }
    else
    {
      return new MapImpl<>(source, map, maxThreadCount, threadName).execute();
    }
  }

  /**
   * Shared state for one parallel map. Exactly one of mMap and mIndexedMap is non-null, and
   * workers pick the function by testing mMap.
   */
  private static class MapImpl<S, T>
  {
    private final List<S> mItems;
    private final JSAArrayUtil.MapFunction<S, T> mMap;
    private final JSAArrayUtil.MapIndexedFunction<S, T> mIndexedMap;
    private final int mMaxThreadCount;
    private final List<T> mResult;
    private final Object mThreadLock = new Object();
    private final String mThreadName;
    /**
     * The next unclaimed source index. It is read and incremented only under mThreadLock, so each
     * index is claimed by one worker.
     */
    private int mNextItemIndex;

    public MapImpl(List<S> source, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String threadName)
    {
      mItems = source;
      mMap = map;
      mIndexedMap = null;
      mMaxThreadCount = maxThreadCount;
      // Workers write by position with set() and stop once a claimed index reaches this list's
      // size.
      mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
      mThreadName = (threadName == null) ? JSAThreadUtil.class.getSimpleName() : threadName;
    }

    public MapImpl(List<S> source, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String threadName)
    {
      mItems = source;
      mMap = null;
      mIndexedMap = map;
      mMaxThreadCount = maxThreadCount;
      mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
      mThreadName = (threadName == null) ? JSAThreadUtil.class.getSimpleName() : threadName;
    }

    public List<T> execute()
    {
      // For example, 3 items with a maximum of 8 starts 3 threads; 100 items with a maximum of 4
      // starts 4 threads that keep pulling indices until none remain.
      int threadCount = Math.min(mItems.size(), mMaxThreadCount);
      List<Thread> threads = new ArrayList<>(threadCount);
      for (int i = 0; i < threadCount; i++)
      {
        MapImplThread<S, T> thread = new MapImplThread<>(this);
        // For example, "JSAThreadUtil_0" when no name was given.
        thread.setName(mThreadName + "_" + i);
        threads.add(thread);
        thread.start();
      }

      for (Thread thread : threads)
      {
        try
        {
          // join() orders each worker's writes to mResult before the list is returned.
          thread.join();
        }
        catch (InterruptedException ignored) {}
      }
      return mResult;
    }
  }

  private static class MapImplThread<S, T> extends Thread
  {
    private final MapImpl<S, T> mMap;

    public MapImplThread(MapImpl<S, T> map)
    {
      mMap = map;
    }

    @Override
    public void run()
    {
      int itemIndex;
      synchronized (mMap.mThreadLock)
      {
        itemIndex = mMap.mNextItemIndex++;
      }
      // Workers pull indices one at a time rather than taking fixed ranges, so one slow item does
      // not hold up the remaining items.
      while (itemIndex < mMap.mResult.size())
      {
        Object newItem;
        if (mMap.mMap != null)
        {
          newItem = mMap.mMap.map(mMap.mItems.get(itemIndex));
        }
        else
        {
          // The indexed function also receives the item's position in the source.
          newItem = mMap.mIndexedMap.map(mMap.mItems.get(itemIndex), itemIndex);
        }
        // Each slot is written only by the thread that claimed its index. set() leaves the list
        // size unchanged, so the loop bound stays fixed.
        mMap.mResult.set(itemIndex, (T) newItem);
        synchronized (mMap.mThreadLock)
        {
          itemIndex = mMap.mNextItemIndex++;
        }
      }
    }
  }
}
