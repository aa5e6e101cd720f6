package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * The JSAImageLoader loads a specific job item using the image loading job and
 * loads the job's image into a bitmap finally performing whatever action is required of
 * the caller of the image loader via an instance of an ImageLoadHandler
 *
 * For example, if the implementation of this class is intended to be used to load images into an ImageView,
 * the subclass should:
 *  1.  Immediately try to make the call to JSAImageLoader.loadImage(), and if no result is returned, show a loading
 *      graphic as a placeholder.
 *  2.  Instantiate an ImageLoadHandler that is responsible for setting a non-null bitmap to the ImageView.
 *  3.  Pass the above instance of an ImageLoadHandler to the loadImage() call.
 *
 * There is a limit to the number of threads used to load images by default: DEFAULT_MAX_THREAD_COUNT, however
 * this can be customised using setMaxThreadCount()
 */

@Deprecated
public class JSAImageLoader<JobItem extends Serializable, ImageSource>
{
    /**
     * Written by callers of setLogging and read from loader threads without synchronization, so a
     * change may not be seen by running threads at once.
     */
    private boolean mLog;
    /**
     * Incremented without a lock from every loader thread's run(), so two threads started together
     * can end up with the same name suffix.
     */
    protected static int sNextLoaderThreadId;

    public static final String ITEM                         = "item";
    protected static final int DEFAULT_MAX_THREAD_COUNT     = 3;

    /**
     * Bit flag held in mBackgroundAction. It is only acted on when a loader thread next calls
     * processBackgroundActions().
     */
    protected static final int BACKGROUND_ACTION_CLEAR      = 0x1; // 1

    /**
     * Holds the latest job item requested for each token, so a token reused for another item
     * invalidates older requests. Weak keys let views and activities be collected while still
     * waiting.
     */
    protected final WeakHashMap<Object, JobItem> mTokenCache                        = new WeakHashMap<Object, JobItem>(); // Stores the current job item set against the token
    protected final Object mTokenCacheLock                                          = new Object();

    /**
     * Both maps are used only while holding the loader's own monitor (synchronized methods or
     * blocks on JSAImageLoader.this), except the bitmap cache read in loadImage.
     */
    protected final Map<JobItem, List<WeakReference<Object>>> mJobItemTokensCache   = new HashMap<JobItem, List<WeakReference<Object>>>(); // List of all tokens that want the job items bitmap
    protected final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache         = new HashMap<JobItem, SoftReference<Bitmap>>(); // Memory cache of the job items bitmaps

    protected final List<ImageLoaderThread> mThreads            = new ArrayList<ImageLoaderThread>();
    protected final Object mThreadLock                          = new Object();
    protected int mMaxThreadCount                               = DEFAULT_MAX_THREAD_COUNT;

    /**
     * Filled by any thread with only mHoldingBayLock held. Loader threads move its contents into
     * mItemQueue, so callers never wait for the loader monitor that is held during queue
     * processing.
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> mHoldingBayItemQueue     = new Stack<QueueItem<JobItem, ImageSource>>(); // Stores the items waiting to be put on the queue
    protected final Object mHoldingBayLock                                          = new Object();

    /**
     * Stack order means the newest request is loaded first, which favours the views most recently
     * shown.
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> mItemQueue               = new Stack<QueueItem<JobItem, ImageSource>>(); // Stores the items that the loader threads will process

    protected final Context mContext;
    protected final Handler mUiThreadHandler;
    protected final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;

    protected int mBackgroundAction;

    /**
     * Constructs a new JSAImageLoader instance.
     */
    public JSAImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass)
    {
        if (context == null || jobClass == null)
            throw new IllegalArgumentException();

        // The Handler binds to the looper of the constructing thread, so the loader must be built
        // on the UI thread for setBitmap callbacks to run there.
        mUiThreadHandler    = new Handler();
        mJobClass           = jobClass;

        // The application context is kept so that long-lived loader threads do not hold an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Begins the loading of the JobItem's image set against the given token, setting the image will occur on the ui thread.
     * If the JobItem has already been cached, the ImageLoadHandler.getBitmap() will NOT be called, and the ImageLoadHandler.setBitmap()
     * will be called immediately for the JobItem given.  If the JobItem has not been cached, the ImageLoadHandler.getBitmap() will be called
     * on a background thread on set on the ui thread when the bitmap has been loaded.
     *
     * @param jobItem job item used to load the image
     * @param token context sensitive object used to make sure any callbacks to the image load handler are valid.
     *              The object passed will generally be an object that if the context in which this call is made is
     *              destroyed, its image would need to be reloaded (ie a view, an activity, etc).
     * @param imageLoadHandler handles the actual setting of a bitmap against the context object when the image load has been loaded
     *
     * @return true if a cached bitmap exists for the given job item, otherwise false
     */
    public boolean loadImage(
            JobItem jobItem,
            Object token,
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler)
    {
        return loadImage(jobItem, token, imageLoadHandler, false);
    }

    /**
     * Begins the loading of the JobItem's image set against the given token, setting the image will occur on the UI thread.
     * If the JobItem has already been cached, the ImageLoadHandler.getBitmap() will NOT be called, and the ImageLoadHandler.setBitmap()
     * will be called immediately for the JobItem given.  If the JobItem has not been cached, the ImageLoadHandler.getBitmap() will be called
     * on a background thread on set on the UI thread when the bitmap has been loaded.
     *
     * @param jobItem job item used to load the image
     * @param token context sensitive object used to make sure any callbacks to the image load handler are valid.
     *              The object passed will generally be an object that if the context in which this call is made is
     *              destroyed, its image would need to be reloaded (ie a view, an activity, etc).
     * @param imageLoadHandler handles the actual setting of a bitmap against the context object when the image load has been loaded
     * @param weaklyReferenceHandler if true, the imageLoadHandler is added using a weak reference.  Note that in this case,
     *                               the caller MUST ensure that the image loader handler has another non-weak reference to it somewhere else
     *                               in the app.
     *
     * @return true if a cached bitmap exists for the given job item, otherwise false
     */
    public boolean loadImage(
            JobItem jobItem,
            Object token,
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler,
            boolean weaklyReferenceHandler)
    {
        if (jobItem == null || token == null || imageLoadHandler == null)
            throw new IllegalArgumentException();

        // Read without a lock, so a bitmap added concurrently by a loader thread may or may not be
        // seen here.
        SoftReference<Bitmap> softReference = mJobItemBitmapCache.get(jobItem);

        Bitmap bitmap = softReference != null ? softReference.get() : null;

        if (bitmap != null)
        {
            synchronized (mTokenCacheLock)
            {
                // Removing the token's pending item makes any in-flight load for an older item
                // skip this token instead of overwriting the cached bitmap just set.
                mTokenCache.remove(token);
            }
        }

        if (bitmap != null)
            imageLoadHandler.setBitmap(jobItem, token, bitmap, true);

        // The item is queued even on a cache hit, with a null job item. Moving it stores null
        // against the token in mTokenCache, which cancels earlier pending loads for that token,
        // but no load is started for it.
        addItemToHoldingBay(bitmap == null ? jobItem : null, token, imageLoadHandler, weaklyReferenceHandler);

        if (bitmap != null)
            log("cached bitmap for item: " + jobItem + " set against token: " + token);

        return bitmap != null;
    }

    protected void addItemToHoldingBay(
            JobItem jobItem,
            Object token,
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler,
            boolean weaklyReferenceHandler)
    {
        if (jobItem == null)
        {
            log("null item set against token after immediate set: " + token);
        }
        else
        {
            log("item added to holding bay: " + jobItem);
        }

        synchronized (mHoldingBayLock)
        {
            mHoldingBayItemQueue.add(
                    new QueueItem<JobItem, ImageSource>(
                            jobItem, token, imageLoadHandler, weaklyReferenceHandler)
            );
        }

        balanceThreads();
    }

    /**
     * Synchronized on the loader instance, which guards mTokenCache writes, mJobItemTokensCache
     * and mItemQueue. Loader threads call it while already holding this monitor.
     */
    protected synchronized void moveItemsFromHoldingBay()
    {
        List<QueueItem<JobItem, ImageSource>> holdingBayItemCopy = new ArrayList<QueueItem<JobItem, ImageSource>>();

        synchronized (mHoldingBayLock)
        {
            // The contents are copied and cleared under the holding-bay lock so that the token and
            // queue updates below run without blocking callers of loadImage.
            holdingBayItemCopy.addAll(mHoldingBayItemQueue);

            mHoldingBayItemQueue.clear();
        }

        for (QueueItem<JobItem, ImageSource> item : holdingBayItemCopy)
        {
            Object token = item.mToken.get();

            if (token == null)
                log("queue item ignored in holding bay due to null token: " + item.mJobItem);

            if (token != null)
            {
                synchronized (mTokenCacheLock)
                {
                    // A later request for the same token replaces the earlier one, so only the
                    // newest job item per token passes getItemsWithValidTokens.
                    mTokenCache.put(token, item.mJobItem);
                }

                if (item.mJobItem != null)
                {
                    List<WeakReference<Object>> tokens;

                    tokens = mJobItemTokensCache.get(item.mJobItem);

                    if (tokens == null)
                    {
                        tokens = new ArrayList<WeakReference<Object>>();
                    }

                    tokens.add(new WeakReference<Object>(token));

                    mJobItemTokensCache.put(item.mJobItem, tokens);

                    mItemQueue.push(item);
                    log("item moved from holding bay into item queue: " + item.mJobItem);
                }
            }
        }
    }

    /**
     * Only the first item that still has both a handler and a live token decodes the bitmap. That
     * one result is shared by all items waiting on the same job item.
     */
    protected Bitmap getBitmapFromQueueItemHandlers(
            List<QueueItem<JobItem, ImageSource>> items, ImageSource imageSource) throws Exception
    {
        for (QueueItem<JobItem, ImageSource> next : items)
        {
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = next.getImageLoadHandler();

            if (imageLoadHandler == null)
                continue;

            Object token    = next.getToken();

            if (token != null)
            {
                return imageLoadHandler.getBitmap(next.mJobItem, token, imageSource);
            }
        }

        return null;
    }

    /**
     * Returns the top of the stack without removing it. The caller must check that the queue is
     * not empty, since peek throws EmptyStackException on an empty stack.
     */
    protected synchronized QueueItem<JobItem, ImageSource> getItemFromQueueToLoad(ImageLoaderThread loaderThread)
    {
        return mItemQueue.peek();
    }

    /**
     * Removes every queued request for the job item, so duplicate requests from several tokens
     * share a single job run.
     */
    protected synchronized List<QueueItem<JobItem, ImageSource>> pullItemsFromQueue(JobItem jobItem)
    {
        List<QueueItem<JobItem, ImageSource>> result = new ArrayList<QueueItem<JobItem, ImageSource>>();

        Iterator<QueueItem<JobItem, ImageSource>> iterator = mItemQueue.iterator();

        while (iterator.hasNext())
        {
            QueueItem<JobItem, ImageSource> next = iterator.next();

            if (next.mJobItem.equals(jobItem))
            {
                result.add(next);

                iterator.remove();
            }
        }

        return result;
    }

    /**
     * Keeps only items whose token is still alive and still mapped to this same job item. Requests
     * whose token has since been reassigned or cleared are dropped.
     */
    protected synchronized List<QueueItem<JobItem, ImageSource>> getItemsWithValidTokens(
            List<QueueItem<JobItem, ImageSource>> itemsToLoad)
    {
        List<QueueItem<JobItem, ImageSource>> items = new ArrayList<QueueItem<JobItem, ImageSource>>();

        for (QueueItem<JobItem, ImageSource> queueItem : itemsToLoad)
        {
            Object token = queueItem.mToken.get();

            if (token != null)
            {
                Object jobItem = mTokenCache.get(token);

                if (jobItem != null && jobItem.equals(queueItem.mJobItem))
                    items.add(queueItem);
            }
        }

        return items;
    }

    /**
     * Clears all pending image loads, running threads are not affected (although their results will be ignored).
     */
    public void clear()
    {
        // The flag is only set here. The clear happens on the next loop pass of a loader thread,
        // and the holding bay is not cleared.
        mBackgroundAction |= BACKGROUND_ACTION_CLEAR;
    }

    protected synchronized void processBackgroundActions()
    {
        if (mBackgroundAction == 0)
            return;

        if ((mBackgroundAction & BACKGROUND_ACTION_CLEAR) != 0)
        {
            log("image loader cleared");
            mTokenCache.clear();
            mJobItemTokensCache.clear();
            mItemQueue.clear();
        }

        mBackgroundAction = 0;
    }

    /**
     * Sets the maximum number of threads that are allowed to process the image load queue.
     * If the thread count is decreased, currently running threads will not be stopped, however, no additional threads will be started.
     *
     * @param maxThreadCount maximum number of threads to use to load images, must not be negative
     */
    public void setMaxThreadCount(int maxThreadCount)
    {
        if (maxThreadCount < 0)
            throw new IllegalArgumentException();

        synchronized (mThreadLock)
        {
            mMaxThreadCount = maxThreadCount;
        }

        balanceThreads();
    }

    /**
     * Returns the number maximum number of threads allowed to process the image request queue.
     * The default max thread count is DEFAULT_MAX_THREAD_COUNT
     *
     * @return maximum number of threads allowed to process the image request queue
     */
    public int getMaxThreadCount()
    {
        return mMaxThreadCount;
    }

    protected void balanceThreads()
    {
        List<ImageLoaderThread> imageLoaderThreads = new ArrayList<ImageLoaderThread>();

        synchronized (mThreadLock)
        {
            // Returns before checking the queues when the thread limit is reached. Lowering the
            // count stops no running thread, though each thread exits at its next loop pass if the
            // list is over the limit.
            if (mThreads.size() >= mMaxThreadCount)
                return;

            int queuedItemCount = mItemQueue.size() + mHoldingBayItemQueue.size();

            if (queuedItemCount == 0)
                return;

            // For example, with max 3, 1 running and 5 queued, 2 threads start. With 1 queued,
            // only 1 starts.
            int threadsToStartCount = Math.min(mMaxThreadCount - mThreads.size(), queuedItemCount);

            for (int i = 0; i < threadsToStartCount; i++)
            {
                ImageLoaderThread next = newThread();

                imageLoaderThreads.add(next);

                mThreads.add(next);
            }
        }

        // Threads are started outside mThreadLock, because each new thread takes that lock at once
        // in its loop.
        for (ImageLoaderThread next : imageLoaderThreads)
        {
            next.start();
        }
    }

    protected ImageLoaderThread newThread()
    {
        ImageLoaderThread thread = new ImageLoaderThread();

        // Runs below normal priority so that decoding competes less with the UI thread.
        thread.setPriority(Thread.NORM_PRIORITY - 1);

        return thread;
    }

    /**
     * Sets whether logging is enabled for the image loader
     *
     * @param value if logging will be enabled
     */
    public void setLogging(boolean value)
    {
        mLog = value;
    }

    protected void log(String msg)
    {
        if (mLog)
            JSALogUtil.v(msg, JSAImageLoader.class);
    }

    protected void logThread(String msg, String id)
    {
        if (mLog)
            JSALogUtil.v(msg + " [" + id + "]", JSAImageLoader.class);
    }

    protected static class QueueItem<JobItem, ImageSource>
    {
        protected JobItem mJobItem;
        protected WeakReference<Object> mToken;
        protected WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
        protected ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;

        protected QueueItem(
                JobItem jobItem,
                Object token,
                ImageLoadHandler<JobItem, ImageSource> imageLoadHandler,
                boolean weaklyReferenceHandler)
        {
            if (token == null || imageLoadHandler == null)
                throw new IllegalArgumentException();

            mJobItem = jobItem;
            mToken = new WeakReference<Object>(token);

            if (weaklyReferenceHandler)
            {
                mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem, ImageSource>>(imageLoadHandler);
            }
            else
            {
                mStronglyReferencedHandler = imageLoadHandler;
            }
        }

        public JobItem getJobItem()
        {
            return mJobItem;
        }

        public Object getToken()
        {
            return mToken.get();
        }

        public ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler()
        {
            // A strong handler takes precedence. A weakly held handler may come back null once
            // collected, and callers skip the item in that case.
            return mStronglyReferencedHandler != null ? mStronglyReferencedHandler : mWeaklyReferencedHandler.get();
        }
    }

    protected class ImageLoaderThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // The id is built inside run(), so the name is set on the loader thread itself
                // once it starts.
                String id = ImageLoaderThread.class.getSimpleName() + "-" + Integer.toString(sNextLoaderThreadId++);

                Thread.currentThread().setName(id);

                logThread("thread started", id);

                while(!Thread.interrupted())
                {
                    List<QueueItem<JobItem, ImageSource>> itemsToLoad;

                    JobItem jobItem;

                    synchronized (JSAImageLoader.this)
                    {
                        synchronized (mThreadLock)
                        {
                            // A strict greater-than check, so a thread exits only when the list
                            // exceeds the limit, for example after setMaxThreadCount lowered it.
                            if (mThreads.size() > mMaxThreadCount)
                                return;
                        }

                        processBackgroundActions();

                        moveItemsFromHoldingBay();

                        // An empty queue ends the thread. balanceThreads starts new threads when
                        // more items arrive.
                        if (mItemQueue.size() == 0)
                            return;

                        QueueItem<JobItem, ImageSource> lastItem = getItemFromQueueToLoad(this);

                        jobItem = lastItem.mJobItem;

                        itemsToLoad = pullItemsFromQueue(jobItem);

                        logThread(
                                itemsToLoad.size() + " item(s) pulled from item queue for job item: " + jobItem,
                                id);

                        itemsToLoad = getItemsWithValidTokens(itemsToLoad);

                        logThread(
                                itemsToLoad.size() + " item(s) pulled and filtered for job item: " + jobItem, id);

                        // Every request for this item was stale, so the next one is tried without
                        // running the job.
                        if (itemsToLoad.size() == 0)
                            continue;
                    }

                    // The job class needs a no-argument constructor, which may be non-public. A
                    // new job instance is built for each load.
                    Constructor<? extends JSABackgroundJob<ImageSource>> constructor = mJobClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    JSABackgroundJob<ImageSource> imageJob = constructor.newInstance();

                    Bundle options = new Bundle();

                    options.putSerializable(ITEM, jobItem);

                    logThread("job executed for job item: " + jobItem, id);

                    // Runs outside the loader monitor so that other threads and queue updates can
                    // proceed during slow loads.
                    ImageSource imageSource = imageJob.execute(mContext, options, mUiThreadHandler);

                    if (imageSource == null)
                        logThread("job ignored due to null source: " + jobItem, id);

                    if (imageSource == null)
                        continue;

                    synchronized (JSAImageLoader.this)
                    {
                        final Bitmap bitmap = getBitmapFromQueueItemHandlers(itemsToLoad, imageSource);

                        if (bitmap == null)
                            logThread("job ignored do to null bitmap: " + jobItem, id);

                        if (bitmap == null)
                            continue;

                        // Tokens are re-checked below against mTokenCache, since they may have
                        // been reassigned while the job ran outside the lock.
                        mJobItemTokensCache.remove(jobItem);

                        List<QueueItem<JobItem, ImageSource>> items = getItemsWithValidTokens(itemsToLoad);

                        if (items.size() == 0)
                        {
                            logThread("job ignored due to no items with valid tokens: " + jobItem, id);
                            continue;
                        }

                        for (final QueueItem<JobItem, ImageSource> next : items)
                        {
                            final Object token = next.mToken.get();

                            if (token == null)
                                logThread("item ignored due to null token: " + jobItem, id);

                            if (token == null)
                                continue;

                            final ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = next.getImageLoadHandler();

                            if (imageLoadHandler == null)
                                logThread("item ignored due to null image load handler: " + jobItem, id);

                            if (imageLoadHandler == null)
                                continue;

                            synchronized (mTokenCacheLock)
                            {
                                Object targetJobItem = mTokenCache.get(token);

                                // Checked again under the token lock, because loadImage can clear
                                // or change this token at the same time. The entry is removed
                                // when the bitmap is set on the handler's thread.
                                if (!JSAObjectUtil.equals(jobItem, targetJobItem))
                                    continue;
                            }

                            // Cached only when at least one token still wants the bitmap. The soft
                            // reference lets the collector free it under memory pressure.
                            mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(bitmap));

                            logThread("bitmap for item: " + jobItem + " set against token: " + token, id);

                            mUiThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    synchronized (mTokenCacheLock)
                                    {
                                        // Removing the entry marks the request as done. A token
                                        // reassigned in the meantime keeps its newer image.
                                        if (!JSAObjectUtil.equals(next.mJobItem, mTokenCache.get(token)))
                                            return;

                                        mTokenCache.remove(token);
                                    }

                                    imageLoadHandler.setBitmap(next.mJobItem, token, bitmap, false);
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including one from a job or handler, ends this thread. Later
                // pending items wait until balanceThreads starts another thread.
                JSALogUtil.e("error loading image", e, JSAImageLoader.class);
            }
            finally
            {
                synchronized (mThreadLock)
                {
                    logThread("thread killed", Thread.currentThread().getName());

                    // Removal always runs on exit, so the thread count stays accurate for
                    // balanceThreads.
                    mThreads.remove(this);
                }
            }
        }
    }

    /**
     * Loads File sources into an ImageView that is used as the token. A new handler is strongly
     * held for each request.
     */
    public static class FileImageLoader<JobItem extends Serializable>
            extends JSAImageLoader<JobItem, File>
    {
        public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass)
        {
            super(context, jobClass);
        }

        public boolean loadImage(JobItem item, ImageView view)
        {
            return loadImage(
                    item,
                    view,
                    new FileImageViewImageLoadHandler());
        }
    }

    protected abstract class FileImageLoadHandler implements
            ImageLoadHandler<JobItem, File>
    {
        @Override
        public Bitmap getBitmap(JobItem jobItem, Object item, File imageFile) throws Exception
        {
            // Decodes with the second argument as 1. Its meaning is set by JSAImageUtil.
            return JSAImageUtil.loadImageFileWithException(imageFile, 1);
        }
    }

    protected class FileImageViewImageLoadHandler extends FileImageLoadHandler
    {
        protected FileImageViewImageLoadHandler()
        {
            super();
        }

        @Override
        public void setBitmap(JobItem jobItem, Object item, Bitmap bitmap, boolean imageSet)
        {
            // Assumes the token is an ImageView, as FileImageLoader passes it. Any other token
            // throws ClassCastException.
            ImageView imageView = (ImageView)item;

            imageView.setImageBitmap(bitmap);
        }
    }

    public interface ImageLoadHandler<JobItem, ImageSource>
    {
        /**
         * imageSet is true when the bitmap came from the memory cache and is set synchronously
         * inside loadImage, and false when it is posted from a loader thread.
         */
        public void setBitmap(JobItem jobItem, Object context, Bitmap bitmap, boolean imageSet);
        /**
         * Called on a loader thread while the loader monitor is held, so a slow decode here blocks
         * all queue processing.
         */
        public Bitmap getBitmap(JobItem jobItem, Object context, ImageSource imageSource) throws Exception;
    }
}
