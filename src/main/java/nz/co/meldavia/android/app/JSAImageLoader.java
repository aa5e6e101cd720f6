package nz.co.meldavia.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The JSAImageLoader class provides functionality to asynchronously load images in the background using a {@link JSABackgroundJob}, and to set them against targets through an {@link ImageLoadHandler}.
 * <br>The images in the views can be set externally when using the normal methods, or with a supplied {@link JSAImageLoader.BaseImageLoader} class, images can be loaded asynchronously into {@link ImageView}s.  
 *
 * <p>The JSAImageLoader is initially setup as follows:
 * <ul>
 * 	<li>Extend, or use the pre-configured {@link JSAImageLoader.BaseImageLoader} to load the images in a ListView.</li>
 * 	<li>Setup xml layout containing a ListView, and within each row for the list view, include an ImageView.</li>
 * 	<li>Setup an adapter for the list view, and retrieve the relevant ImageView from each row.</li>
 * </ul>
 * Note: Setup a {@link JSABackgroundJob} to process the loading of your image, this takes the JobItem as a bundled parameter (under {@link #ITEM}) to help loading.
 * </p>
 * 
 * <p>Loaded bitmaps are only soft referenced, so if any images are requested for a second time in close proximity, the image may still exist in memory.</p>
 * 
 * <p>TODO on Context weak referencing.</p>
 * <p>TODO onFailure not yet implemented.</p>
 * <p>TODO allow canceling of individual JobItem requests.</p>
 *
 * @param <JobItem> Type of job item which designates what image is to be loaded.
 * @param <ImageSource> Source of the image, the result from the background job.
 */
public class JSAImageLoader<JobItem extends Serializable, ImageSource> {
	/**
	 * Indicates whether to debug the image loader.
	 */
	public static final boolean DEBUG = false;
	
	/**
	 * Job item key, to be included in the {@link Bundle} that the {@link JSABackgroundJob} receives.  
	 */
	public static final String ITEM = "item";
	
	private static final int DEFAULT_MAX_THREAD_COUNT = 3;
	
	private static final int BACKGROUND_ACTION_CLEAR = 1;
	
	private static int sNextLoaderThreadId;
	
	private final Context mContext;
	private final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;
	private final Handler mUiThreadHandler;
	
	/**
	 * Thread used to manage loading threads.
	 */
	private final MasterThread mMasterThread;
	
	/**
	 * Lock the master thread waits on until it is notified.
	 */
	private final Object mWaitLock = new Object();
	
	/**
	 * Whether the wake lock has been notified.
	 */
	private boolean mWakeLockNotified;
	
	/**
	 * The master thread lock used to perform locking during main operations.
	 */
	private final Object mMasterThreadLock = new Object();
	
	/**
	 * Maps each target to the job item it last requested.
	 */
	private final WeakHashMap<Object, JobItem> mTargetJobItemCache = new WeakHashMap<Object, JobItem>();
	
	/**
	 * The cache of JobItems and their requests, JobItems that are requested more than once are still only loaded once.  
	 */
	private final Map<JobItem, List<LoadImageRequest<JobItem, ImageSource>>> mJobItemRequestsCache = new HashMap<JobItem, List<LoadImageRequest<JobItem, ImageSource>>>();
		
	/**
	 * The soft referenced bitmaps relating to each loaded JobItem, so that repeated requests can be set without loading the image again.
	 */
	private final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache = new HashMap<JobItem, SoftReference<Bitmap>>();  
			
	/**
	 * Stack of requests waiting to be processed by the master thread.
	 */
	private final Stack<Request<JobItem>> mHoldingBayRequests = new Stack<Request<JobItem>>();
	
	/**
	 * List of requests waiting to be loaded.
	 */
	private final Stack<LoadImageRequest<JobItem, ImageSource>> mUnloadedRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();
	
	/**
	 * List of requests that are being loaded in other threads.
	 */
	private final Stack<LoadImageRequest<JobItem, ImageSource>> mLoadingRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();
	
	/**
	 * Number of threads still running.
	 */
	private int mRunningThreadCount;
	
	/**
	 * Maximum number of threads to use when loading images.
	 */
	private int mMaxThreadCount = DEFAULT_MAX_THREAD_COUNT;
	
	/**
	 * Pending background action flags, zero if there are none.
	 */
	private int mBackgroundActions;
	
	/**
	 * Indicates whether to log the operations in the image loader.
	 */
	private boolean mLog;
	
	/**
	 * Constructs the image loader with the specified parameters.
	 * @param context Context, its application context is used if available.
	 * @param jobClass Background processing job being used to retrieve the image.
	 * @throws IllegalArgumentException If an null arguments are supplied.
	 */
	public JSAImageLoader(final Context context, final Class<? extends JSABackgroundJob<ImageSource>> jobClass) {
		if (context == null || jobClass == null) {
			throw new IllegalArgumentException();
		}
		
		// Assign members.
		this.mJobClass = jobClass;
		// The loader keeps this context for as long as its threads live, so the application
		// context is preferred when there is one.
		this.mContext = (context.getApplicationContext() != null ? context.getApplicationContext() : context);
		
		// Start thread.
		this.mUiThreadHandler = new Handler();
		this.mMasterThread = new MasterThread();
		// The master thread starts at once and waits for its first notify. There is no way to stop
		// it.
		this.mMasterThread.start();
	}
	
	/**
	 * Loads the appropriate image that the {@link handler} relates to using the {@link JSABackgroundJob} to asynchronously request 
	 * that the {@link handler} is triggered upon a asynchronous response from the background job.
	 * <br>This method uses strong references by calling {@link #loadImage(Serializable, Object, ImageLoadHandler, boolean)} and 
	 * passing false for the parameters that specify whether to weakly reference.
	 * @param jobItem Background job parameter that specifies the base to use to obtain an image.
	 * @param target Object used to associate with and identify an image. 
	 * @param handler Used to interact with the {@link target}, the specific handler used must be consistent for the target. 
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void loadImage(final JobItem jobItem, Object target, final ImageLoadHandler<JobItem, ImageSource> handler) {
		this.loadImage(jobItem, target, handler, false);
	}

	/**
	 * Loads the appropriate image that the {@link handler} relates to using the {@link JSABackgroundJob} to asynchronously request that 
	 * the {@link handler} is triggered upon a asynchronous response from the background job.
	 * <br>This method uses strong references by calling {@link #loadImage(Serializable, Object, ImageLoadHandler, boolean, ImageLoadListener, boolean)} and  
	 * passing in a null listener and false for the other parameter.
	 * @param jobItem Background job parameter that specifies the base to use to obtain an image.
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param weaklyReferenceHandler Indicates whether to weakly reference the {@link handler}.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void loadImage(final JobItem jobItem, Object target, final ImageLoadHandler<JobItem, ImageSource> handler, final boolean weaklyReferenceHandler) {
		this.loadImage(jobItem, target, handler, weaklyReferenceHandler, null, false);
	}
	
	/**
	 * Load the appropriate image that the {@link handler} relates to, using the {@link JSABackgroundJob} to asynchronously request that 
	 * the {@link handler} is triggered upon a asynchronous response from the background job.
	 * <p>When the image is loaded, the client will be notified on the ui thread.
	 * <br>If the bitmap does not come back to the image loader before this is called again, the first image will be ignored to the handler and the handler instead will receive the last image.
	 * This is a valuable feature if you are sending the image loader to a list view where there will be multiple calls before a response is received from the image loader for each individual call.
	 * </p>
	 * <p>After the relevant methods from the listener are called, the image loader may have dropped its references to the handler and listener.
	 * It is up to you to make sure the handler and listener are not too generic, and you must be aware that if a handler is set against a view and the view is removed, that this handler will not be removed from the view, 
	 * you have to make sure you call the handler against another view.</p>
	 * <p><strong>Note:</strong> Although this method has been constructed to assume all images are being loaded into views, this method is not dependent on a view and hence you can load images in to any handler you wish, and store the handler to load images in any way you wish.</p>
	 * <p><strong>Note:</strong> If a handler in which this is called upon has weakly referenced listener, then it is best just to hold a reference to the one handler.</p> 
	 * @param jobItem Background job parameter that specifies the base to use to obtain an image.
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param weaklyReferenceHandler Indicates whether to weakly reference the {@link handler}.
	 * @param listener Client listener.
	 * @param weaklyReferenceListener Indicates whether to weakly reference the {@link listener}.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void loadImage(final JobItem jobItem, Object target, final ImageLoadHandler<JobItem, ImageSource> handler, final boolean weaklyReferenceHandler, final ImageLoadListener<JobItem> listener, final boolean weaklyReferenceListener) {
		// Job item, target and handler are all required; the listener may be null.
		if (jobItem == null || target == null || handler == null) {
			throw new IllegalArgumentException();
		}
		
		// Job item is already applied, return.
		JobItem jobItemOnDisplay = handler.getAppliedJobItem(target);
		boolean isSameJobItem = jobItem.equals(jobItemOnDisplay);
		// Skips the load only when the same item is already shown and both items would resample
		// the bitmap alike, after marking it desired again. An equal item with a different
		// resampling is loaded again.
		if (isSameJobItem && isBitmapResampledIdentically(jobItem, jobItemOnDisplay)) {
			handler.setDesiredJobItem(jobItem, target);
			return;
		}
		
		// Set the desired JobItem the handler, this will be the final JobItem to ensure it is in placed correctly.
		// ie: A ListView may be moving so fast that updates may come late.
		handler.setDesiredJobItem(jobItem, target);
		
		// Add to holding bay to be processed on the master thread.
		ImageLoadHandlerRef<JobItem, ImageSource> handlerRef = new ImageLoadHandlerRef<JobItem, ImageSource>(handler, weaklyReferenceHandler);
		ImageLoadListenerRef<JobItem> listenerRef = new ImageLoadListenerRef<JobItem>(listener, weaklyReferenceListener);
		LoadImageRequest<JobItem, ImageSource> request = new LoadImageRequest<JobItem, ImageSource>(jobItem, target, handlerRef, listenerRef);
		this.addItemToHoldingBay(request);
	}
	
	/**
	 * If the {@link target} is being used to load a {@link JobItem}, stops trying to actively load the relative image.
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void unloadTarget(Object target, ImageLoadHandler<JobItem, ImageSource> handler) {
		this.unloadTarget(target, handler, null);
	}
	
	/**
	 * If the {@link target} is being used to load a {@link JobItem}, stops trying to actively load the relative image.
	 * <p>Listener will receive callbacks:
	 * <ul>
	 * <li>{@link ImageLoadListener#onDesiredJobItemSet(JobItem, Object)} (passing in null)
	 * <li>{@link ImageLoadListener#onAppliedJobItemSet(JobItem, Object)} (passing in null)
	 * <ul>
	 * </p>
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param listener listener for the handler, ensure that the listener is always consistent.  
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void unloadTarget(Object target, ImageLoadHandler<JobItem, ImageSource> handler, ImageLoadListener<JobItem> listener) {
		if (target == null || handler == null) {
			throw new IllegalArgumentException();
		}
		
		// Null out applied/desired job items.
		handler.setDesiredJobItem(null, target);
		if (listener != null) {
			listener.onDesiredJobItemSet(null, target);
		}
		handler.setAppliedJobItem(null, target);
		if (listener != null) {
			listener.onAppliedJobItemSet(null, target);
		}
		
		// Remove from desired item list.
		UnloadTargetRequest<JobItem> request = new UnloadTargetRequest<JobItem>(target);
		// The unload request makes the master thread record null for this target, so queued loads
		// for it are dropped and pending results are not delivered.
		this.addItemToHoldingBay(request);
	}
	
	/**
	 * Sets the default image for the {@link target} using the {@link handler}.
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param bitmap Bitmap to set against the target.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> handler, Bitmap bitmap) {
		this.setDefaultImage(target, handler, bitmap, null);
	}
	
	/**
	 * Sets the default image for the {@link target} using the {@link handler}.
	 * <p>Listener will receive callbacks:
	 * <ul>
	 * <li>{@link ImageLoadListener#onBitmapSet(JobItem, Object, Bitmap)} (passing in null for the first parameter)
	 * <ul>
	 * </p>
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param bitmap Bitmap to set against the target.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> handler, Bitmap bitmap, ImageLoadListener<JobItem> listener) {
		if (target == null || handler == null || bitmap == null) {
			throw new IllegalArgumentException();
		}
		
		JobItem desiredJobItem = handler.getDesiredJobItem(target);
		// A default image is set only when no job item is desired. A placeholder therefore never
		// replaces an image that is pending or already loaded for the target.
		if (desiredJobItem == null) {
			this.log("set default image against target: " + target + " using handler: " + handler);
			handler.setBitmap(null, target, bitmap);
			if (listener != null) {
				listener.onBitmapSet(null, target, bitmap);
			}
		}
	}
	
	/**
	 * Sets the default image for the {@link target} using the {@link handler} using a resource identifier for the {@link Drawable} to use.
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param resourceId Resource ID for the drawable to be used as the default image.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> handler, int resourceId) {
		this.setDefaultImage(target, handler, resourceId, null);
	}
	
	/**
	 * Sets the default image for the {@link target} using the {@link handler} using a resource identifier for the {@link Drawable} to use.
	 * <p>Listener will receive callbacks:
	 * <ul>
	 * <li>{@link ImageLoadListener#onBitmapSet(JobItem, Object, Bitmap)} (passing in null for the first parameter)
	 * <ul>
	 * </p>
	 * @param target Object used to associate with and identify an image.
	 * @param handler  Used to interact with the {@link target}, the specific handler used must be consistent for the target.
	 * @param resourceId Resource ID for the drawable to be used as the default image.
	 * @throws IllegalArgumentException on invalid parameters
	 */
	public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> handler, int resourceId, ImageLoadListener<JobItem> listener) {
		// Zero is never a valid resource identifier, so it is refused up front.
		if (target == null || handler == null || resourceId == 0) {
			throw new IllegalArgumentException();
		}
		
		// Only set default image if a job item is not desired.
		JobItem desiredJobItem = handler.getDesiredJobItem(target);
		if (desiredJobItem == null) {
			Drawable drawable = this.mContext.getResources().getDrawable(resourceId);
			// Only drawables backed by a bitmap can be used as a default; any other drawable type
			// is ignored without a callback.
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (bitmap != null) {
					this.log("set default image against target: " + target + " using handler: " + handler);
					handler.setBitmap(null, target, bitmap);
					if (listener != null) {
						listener.onBitmapSet(null, target, bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * Notifies the master thread.
	 */
	private void notifyMasterThread() {
		// The flag is set before notify, under the same lock the master thread waits on, so the
		// signal is never lost.
		synchronized (this.mWaitLock) {
			this.mWakeLockNotified = true;
			this.mWaitLock.notify();
		}
	}
	
	/**
	 * Adds the request to the holding bay, and notifies the master thread so that the request is processed.
	 * @param request Request to add
	 */
	private void addItemToHoldingBay(Request<JobItem> request) {
		this.log("request added to holding bay: " + request);
		
		// The holding bay has its own lock, so callers on the UI thread only wait for a push and
		// never for the master thread's whole pass.
		synchronized (this.mHoldingBayRequests) {
			this.mHoldingBayRequests.push(request);
		}
		
		this.notifyMasterThread();
	}
	
	/**
	 * Removes any requests from the holding bay, and moves it to the required places.
	 */
	private void moveRequstsFromHoldingBay() {
		//Remove all duplicates.
		List<Request<JobItem>> requests = new ArrayList<Request<JobItem>>();
		synchronized (this.mHoldingBayRequests) {
			requests.addAll(this.mHoldingBayRequests);
			this.mHoldingBayRequests.clear();
		}
		// Requests compare equal by job item and target hash code, so two identical load calls
		// made before the master thread woke count as one.
		JSAArrayUtil.removeDuplicatesInPlace(requests, false);
		
		//Setup an optimal loading job item from each target. The target with the last request is used, and the rest are ignored.
		for (Request<JobItem> request : requests) {
			Object target = request.getTarget();
			if (target == null) {
				this.log("request ignored, null target: " + request);
				continue;
			}
			// This first pass records, for each target, the job item of its last request before
			// any request is acted on. The copy keeps push order, so a later request for the same
			// target overwrites an earlier one. An unload request stores null here, which marks
			// the target as wanting nothing.
			this.mTargetJobItemCache.put(target, request.getJobItem());
		}
		
		//Add each required item to the discovered job items to load.
		for (Request<JobItem> request : requests) {
			
			// Add to relevant map.
			UnloadTargetRequest<JobItem> unloadTargetRequest = null;
			if (request instanceof UnloadTargetRequest) {
				unloadTargetRequest = (UnloadTargetRequest<JobItem>)request;
			}
			LoadImageRequest<JobItem, ImageSource> loadImageRequest = null;
			if (request instanceof LoadImageRequest) {
				loadImageRequest = (LoadImageRequest)request;
			}
			
			if (unloadTargetRequest != null) {
				//Remove job for target if required.
				this.moveRequestFromHoldingBay(unloadTargetRequest);
			} else {
				//Load the image for this request.
				this.moveRequestFromHoldingBay(loadImageRequest);
			}
		}
	}

	/**
	 * Move request from holding bay, add to mJobItemRequestsCache and queue its job item so that it is loaded, or set the cached bitmap if available.
	 * The request is disregarded if its target is no longer available or now desires another job item.
	 * @param request Request to add to cache
	 */
	private void moveRequestFromHoldingBay(LoadImageRequest<JobItem, ImageSource> request) {
		Object target = request.getTarget();
		if (target == null) {
			this.log("request ignored, null target: " + request);
			return;
		}
		
		//If target has since changed to another job item, ignore this target.
		JobItem targetJobItem = this.mTargetJobItemCache.get(target);
		// A request whose job item is no longer the target's latest is dropped here. This is what
		// lets a fast-scrolling list skip the images it passed.
		if (!request.getJobItem().equals(targetJobItem)) {
			this.log("request for item: " + request.getJobItem() + " ignored, later item set: " + targetJobItem);
			return;
		}
		
		//If bitmap cached, set against request.
		SoftReference<Bitmap> bitmapRef = this.mJobItemBitmapCache.get(request.getJobItem());
		Bitmap bitmap = (bitmapRef != null ? bitmapRef.get() : null);
		if (bitmap != null) {
			this.setBitmap(bitmap, request.getJobItem(), request.getImageLoadHandler(), request.getImageLoadListener(), target);
			return;
		}
		
		//Get the image requests for the job item, a new list is used if there is none.
		List<LoadImageRequest<JobItem, ImageSource>> jobItemRequests = this.mJobItemRequestsCache.get(targetJobItem);
		
		//Add to list of existing requests if applicable, if it has not been or is being loaded.
		if (this.isRequestUnloadedOrLoading(request)) {
			this.log("request ignored, identical request unloaded or loading: " + request);
			return;
		}
		if (jobItemRequests == null) {
			jobItemRequests = new ArrayList<LoadImageRequest<JobItem, ImageSource>>();
		}
		// Every request is recorded against its job item even when no new load is queued. When the
		// single load finishes, setBitmap(Bitmap, JobItem) walks this list and serves every target
		// still wanting the item.
		jobItemRequests.add(request);
		this.mJobItemRequestsCache.put(targetJobItem, jobItemRequests);
		
		//Add job item to load if that item has not already been loaded or is being loaded.
		if (isJobItemUnloadedOrLoading(targetJobItem)) {
			this.log("request not moved to unloaded, identical job item: " + request);
			return;
		}
		this.log("item moved from holding bay into item queue: " + targetJobItem);
		this.mUnloadedRequests.push(request);
	}
	
	/**
	 * Move unload request from holding bay. The target's job item has already been unset in {@link #mTargetJobItemCache}, this only logs when a later request has set another job item.
	 * @param request Request to process
	 */
	private void moveRequestFromHoldingBay(UnloadTargetRequest<JobItem> request) {
		Object target = request.getTarget();
		if (target == null) {
			this.log("request ignored, null target: " + request);
			return;
		}
		
		//If target has since changed to another job item, ignore this target.
		JobItem targetJobItem = this.mTargetJobItemCache.get(target);
		if (targetJobItem != null) {
			this.log("request ignored, later target set: " + request);
			return;
		}
	}
	
	/**
	 * Returns true if the request is unloaded or loading currently.
	 * @param request
	 * @return True if unloaded or loading, otherwise fase.
	 */
	private boolean isRequestUnloadedOrLoading(LoadImageRequest<JobItem, ImageSource> request) {
		for (LoadImageRequest<JobItem, ImageSource> unloadedRequest : this.mUnloadedRequests) {
			if (request.equals(unloadedRequest)) {
				return true;
			}
		}
		
		for (LoadImageRequest<JobItem, ImageSource> loadingRequest : this.mLoadingRequests) {
			if (request.equals(loadingRequest)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if the job item is unloaded or loading currently.
	 * @param jobItem Job item to check.
	 * @return True if unloaded or loading, otherwise fase.
	 */
	private boolean isJobItemUnloadedOrLoading(JobItem jobItem) {
		for (LoadImageRequest<JobItem, ImageSource> unloadedRequest : this.mUnloadedRequests) {
			if (jobItem.equals(unloadedRequest.getJobItem())) {
				return true;
			}
		}
		
		for (LoadImageRequest<JobItem, ImageSource> loadingRequest : this.mLoadingRequests) {
			if (jobItem.equals(loadingRequest.getJobItem())) {
				return true;
			}
		}
		
		return false;
	}
		
	/**
	 * Sets the bitmap to all requests for the JobItem is still desired by applicable targets.
	 * @param bitmap Bitmap to set.
	 * @param jobItem Job item in which the bitmap relates to.
	 */
	private void setBitmap(Bitmap bitmap, JobItem jobItem) {
		List<LoadImageRequest<JobItem, ImageSource>> jobItemRequests = this.mJobItemRequestsCache.get(jobItem);
		for (LoadImageRequest<JobItem, ImageSource> jobItemRequest : jobItemRequests) {
			Object target = jobItemRequest.getTarget();
			
			//Check job item still desired by target
			if (target == null || !jobItem.equals(this.mTargetJobItemCache.get(target))) {
				continue;
			}
			
			//Assign bitmap
			this.setBitmap(bitmap, jobItemRequest.getJobItem(), jobItemRequest.getImageLoadHandler(), jobItemRequest.getImageLoadListener(), target);
		}
	}
	
	/**
	 * Resamples the bitmap if required, and sets it against the target using the handler on the ui thread.
	 * @param bitmap Bitmap to set against the handler.
	 * @param jobItem Job item that the bitmap relates to.
	 * @param handler Handler to use to access the target.
	 * @param listener Listener to be called.
	 * @param target Target object to use to associate the bitmap.
	 */
	private void setBitmap(Bitmap bitmap, final JobItem jobItem, final ImageLoadHandler<JobItem, ImageSource> handler, final ImageLoadListener<JobItem> listener, final Object target) {
		if (bitmap == null ||  jobItem == null || target == null  || handler == null) {
			return;
		}
		
		this.log("bitmap for item: " + jobItem + " scheduled to set against target: " + target);
		
		//Resample bitmap if required.
		JobItemBitmapResampler<JobItem> resampler = (jobItem instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>)jobItem : null);
		// Resampling happens on the calling background thread before posting, so the UI thread
		// only applies the bitmap.
		final Bitmap finalBitmap = (resampler != null ? resampler.resampleBitmap(bitmap) : bitmap);
		
		//Set bitmap against target
		this.mUiThreadHandler.post(new Runnable() {
			public void run() {
				//If image loaded no longer desired, ignore it.
				JobItem mostRecentlyDesiredJobItem = handler.getDesiredJobItem(target);
				JobItem lastAppliedJobItem = handler.getAppliedJobItem(target);
				// This is checked again on the UI thread because the target may have been given
				// another job item after the bitmap was scheduled. The handler's desired item is
				// the final word, not the loader's cache.
				if (!jobItem.equals(mostRecentlyDesiredJobItem)) {
					JSAImageLoader.this.log("bitmap for item: " + jobItem + " ignored, no longer desired for target: " + target  + ". desired item: "  + mostRecentlyDesiredJobItem);
					return;
				}
				
				//If image of job item has already been set, ignore it.
				if (jobItem.equals(lastAppliedJobItem)) {
					JSAImageLoader.this.log("bitmap for item: " + jobItem + " ignored, already applied to target: " + target);
					return;
				}
				
				//Set bitmap against target.
				JSAImageLoader.this.log("bitmap for item: " + jobItem + " set against target: " + target + " using handler: " + handler);
				// The bitmap is set before the applied item is recorded. A listener receiving
				// onAppliedJobItemSet can therefore rely on the image already being in place.
				handler.setBitmap(jobItem, target, finalBitmap);
				if (listener != null) {
					listener.onBitmapSet(jobItem, target, finalBitmap);
				}
				handler.setAppliedJobItem(jobItem, target);
				if (listener != null) {
					listener.onAppliedJobItemSet(jobItem, target);
				}
			}
		});
	}
	
	/**
	 * Loads the next image, after pulling the most applicable and unloaded image from the {@link #mUnloadedRequests} list.
	 * Once loaded, will request any view relating to the requests for that JobItem, to set the view using the handler.
	 * @param threadId index of the thread in which this method was called, simply for logging purposes.
	 * @throws Exception on any exception
	 */
	private void loadNextUnloadedImage(final int threadId) throws Exception {
		LoadImageRequest<JobItem, ImageSource> request = null;
		JobItem jobItem;
		synchronized (this.mMasterThreadLock) {
			// The request is popped under the master lock, so two loader threads never take the
			// same request. The stack order makes the most recently queued request load first.
			request = this.pullItemFromQueueToLoad(this.mUnloadedRequests, threadId);
			
			//If job item is no longer required, forgo the loading.
			if (!this.isJobItemLoadRequired(request.getJobItem())) {
				this.log("job item load not required: " + request);
				return;
			}
			
			//Loading required, add a loading request whilst the image is being loaded.
			jobItem = request.getJobItem();
			// The request stays in mLoadingRequests until the finally block below. While it is
			// there, isJobItemUnloadedOrLoading keeps new requests for the same item from queueing
			// a second load.
			this.mLoadingRequests.push(request);
			this.log("loading request added: " + request + ", loading request count: " + this.mLoadingRequests.size());
		}
		
		//Run job from thread, to retrieve the bitmap using the appropriate handler from the request.
		try {
			// A fresh job instance is built for every load through its no-argument constructor.
			// setAccessible lets that constructor be non-public.
			Constructor<? extends JSABackgroundJob<ImageSource>> constructor = this.mJobClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			JSABackgroundJob<ImageSource> job = constructor.newInstance();
			Bundle requestBundle = new Bundle();
			requestBundle.putSerializable(ITEM, jobItem);
			this.log("job executed for job item: " + jobItem);
			ImageSource result = job.execute(this.mContext, requestBundle, this.mUiThreadHandler, null);
			// A null source or null bitmap ends this load quietly. The finally block still removes
			// the loading request, and no target receives a callback.
			if (result == null) {
				this.log("job ignored due to null source: " + jobItem);
				return;
			}
			
			// Converting the source and delivering it happen under the lock, because they read the
			// request caches that the master thread rewrites.
			synchronized (this.mMasterThreadLock) {
				Bitmap bitmap = this.getBitmapForJobItem(jobItem, result);
				if (bitmap == null) {
					this.log("job ignored do to null bitmap: " + jobItem);
					return;
				}
				
				// Cache bitmap.
				this.mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(bitmap));
				
				// Indicate that target has been loaded
				this.setBitmap(bitmap, jobItem);
			}
		} finally {
			// Ensure operation ends.
			synchronized (this.mMasterThreadLock) {
				//Stop loading request.
				if (request == null) {
					return;
				}
				this.mLoadingRequests.remove(request);
				this.log("loading request removed: " + request + ", loading request count: " + this.mLoadingRequests.size());
			}
		}
	}
	
	/**
	 * Indicates whether any target of the requests for the job item still desires it.
	 * @param jobItem Job item to check.
	 * @return True if the job item still needs to be loaded, otherwise false.
	 */
	private boolean isJobItemLoadRequired(JobItem jobItem) {
		List<LoadImageRequest<JobItem, ImageSource>> jobItemRequests = this.mJobItemRequestsCache.get(jobItem);
		for (LoadImageRequest<JobItem, ImageSource> jobItemRequest : jobItemRequests) {
			Object target = jobItemRequest.getTarget();
			if (target != null && jobItem.equals(this.mTargetJobItemCache.get(target))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Obtains the corresponding bitmap for the specified job item, using the first correctly configured handler available. 
	 * <p><b>Note:</b> Assumes the request is still desired, and hence whenever the request is used in further methods, the request may be invalid.</p>
	 * @param jobItem Job Item to process the request item with
	 * @param source The image source received from the job
	 * @return Image received from the job for the desired job item
	 */
	private Bitmap getBitmapForJobItem(JobItem jobItem, ImageSource source) throws Exception {
		//Find the first utilised handler to process the result with. There is no definitive way to determine what handler the job was last set to, when multiple handlers are used.
		List<LoadImageRequest<JobItem, ImageSource>> requests = this.mJobItemRequestsCache.get(jobItem);
		for (LoadImageRequest<JobItem, ImageSource> request : requests) {
			ImageLoadHandler<JobItem, ImageSource> handler = request.getImageLoadHandler();
			if (handler == null) {
				continue;
			}
			// Only the first request whose handler is still reachable converts the source; later
			// handlers are not tried even if this one returns null.
			return this.getBitmapFromHandler(handler, jobItem, source);
		}
		return null;
	}
	
	/**
	 * Wrapper method to get the bitmap from the handler, so that exceptions can be caught.
	 * @param handler Handler to process the job item.
	 * @param jobItem Job Item to process with
	 * @param source The image source received from the job
	 * @return Bitmap received from the job for the desired job item
	 * @throws Exception on general exception
	 */
	private Bitmap getBitmapFromHandler(ImageLoadHandler<JobItem, ImageSource> handler, JobItem jobItem, ImageSource source) throws Exception {
		try {
			return handler.getBitmap(jobItem, source);
		} catch (OutOfMemoryError ex) {
			// The default returns null, which turns a bitmap too large for memory into a skipped
			// load. Subclasses may return false to let the error propagate and end the loader
			// thread.
			if (this.catchOutOfMemoryError(jobItem)) {
				return null;
			} else {
				throw ex;
			}
		}
	}
	
	/**
	 * Whether to catch out of memory errors.
	 * @param jobItem Job item that caused the out of memory error.
	 * @return True to indicate that the error should be caught, otherwise false.
	 */
	protected boolean catchOutOfMemoryError(JobItem jobItem) {
		return true;
	}
	
	/**
	 * Pulls and removes from the list of {@link LoadImageRequest} an item to load.
	 * @param unloadedItems Availably loads to fetch from
	 * @param threadId Thread ID of the calling thread, for optimisation code (not currently used).
	 * @return Loading request
	 */
	protected LoadImageRequest<JobItem, ImageSource> pullItemFromQueueToLoad(Stack<LoadImageRequest<JobItem, ImageSource>> unloadedItems, final int threadId) {
		// Popping takes the most recently queued request. Subclasses may choose another request,
		// but it must be removed from the stack passed in.
		return unloadedItems.pop();
	}
		
	/**
	 * Clears the image loader of any images.
	 */
	public void clear() {
		// The clear only sets a flag; the caches themselves are emptied later on the master
		// thread, under the master lock.
		this.mBackgroundActions |= BACKGROUND_ACTION_CLEAR;
		this.notifyMasterThread();
	}
	
	/**
	 * Processes background actions, if they are actually to be run.
	 */
	private void processBackgroundActions() {
		// No background actions, return.
		if (this.mBackgroundActions == 0) {
			return;
		}
		
		// Clearing drops target mappings, request lists and queued loads, but keeps the soft
		// bitmap cache and any loads already running. Once their request lists are gone, those
		// running loads find no targets to serve.
		if ((this.mBackgroundActions & BACKGROUND_ACTION_CLEAR) != 0) {
			this.log("image loader cleared");
			this.mTargetJobItemCache.clear();
			this.mJobItemRequestsCache.clear();
			this.mUnloadedRequests.clear();
		}
		
		// Background actions run.
		this.mBackgroundActions = 0;
	}
	
	/**
	 * Indicates whether the job items would resample the bitmap identically.
	 * @param firstJobItem First Job Item in comparison
	 * @param secondJobItem Second Job Item in comparison
	 * @return True if resampled identically, otherwise false.
	 */
	@SuppressWarnings("unchecked")
	private boolean isBitmapResampledIdentically(JobItem firstJobItem, JobItem secondJobItem) {
		if (firstJobItem == null || secondJobItem == null) {
			throw new IllegalArgumentException();
		}
		
		JobItemBitmapResampler<JobItem> firstResampler = (firstJobItem instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>)firstJobItem : null);
		JobItemBitmapResampler<JobItem> secondResampler = (secondJobItem instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>)secondJobItem : null);
		
		// Two items without resampling always produce the loaded bitmap unchanged, so they count
		// as identical.
		if (firstResampler == null && secondResampler == null) {
			return true;
		}
		
		// Only one side needs to be a resampler; that side decides whether the other item would
		// resample the same way.
		return (firstResampler != null ? firstResampler.isBitmapResampledIdentically(secondJobItem) : secondResampler.isBitmapResampledIdentically(firstJobItem));
	}
	
	/**
	 * Sets the maximum number of threads to use when loading images, a value of 0 disables loading.
	 * @param threadCount Number of threads
	 * @throws IllegalArgumentException If the value is below 0.
	 */
	public void setMaxThreadCount(final int threadCount) {
		// Zero is allowed and stops new loads; running threads finish their current image and
		// exit.
		if (threadCount < 0) {
			throw new IllegalArgumentException();
		}
		this.mMaxThreadCount = threadCount;
		this.notifyMasterThread();
	}
	
	/**
	 * Returns the number of maximum number of threads to use.
	 * @return Maximum number of threads to use.
	 */
	public int getMaxThreadCount() {
		return this.mMaxThreadCount;
	}
	
	/**
	 * Starts any required threads.
	 */
	private void startRequiredThreads() {
		//If no threads remaining to start, return.
		if (this.mRunningThreadCount >= this.mMaxThreadCount) {
			return;
		}
		
		//No images to load, return.
		int unloadedItemCount = this.mUnloadedRequests.size();
		if (unloadedItemCount == 0) {
			return;
		}
				
		//Start required threads.
		int startThreadCount = Math.min(this.mMaxThreadCount - this.mRunningThreadCount, unloadedItemCount);
		for (int i = 0; i < startThreadCount; i++) {
			Thread thread = this.newImageLoaderThread();
			// The count rises before start and falls only in the thread's finally block, so it
			// covers threads that have not begun running yet.
			this.mRunningThreadCount++;
			thread.start();
		}
	}
	
	/**
	 * Creates a new fetch thread.
	 */
	private ImageLoaderThread newImageLoaderThread() {
		// Ids rise across all loaders and serve only thread names and logging.
		return new ImageLoaderThread(sNextLoaderThreadId++);
	}
	
	/**
	 * Sets whether the image loader is to log its operations.
	 * @param log True to log, otherwise false.
	 */
	public void setLogging(boolean log) {
		this.mLog = log;
	}
	
	private void log(String message) {
		if (!this.mLog) {
			return;
		}
		logInner(message);
	}
	
	private void log(String message, Exception ex) {
		if (!this.mLog) {
			return;
		}
		logInner(message, ex);
	}
	
	private static void logInner(String message) {
		String threadName = Thread.currentThread().getName(); 
		JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + message + " [" + threadName + "]", JSAImageLoader.class);
	}
	
	private static void logInner(String message, Exception ex) {
		String threadName = Thread.currentThread().getName(); 
		JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + message + " [" + threadName + "]", ex, JSAImageLoader.class);
	}
	
	/**
	 * Listener for performing post image loading process.
	 */
	public interface ImageLoadListener<JobItem> {
		public void onBitmapSet(JobItem jobItem, Object target, Bitmap bitmap);
		
		public void onDesiredJobItemSet(JobItem jobItem, Object target);
		
		public void onAppliedJobItemSet(JobItem jobItem, Object target);
		
		@SuppressWarnings("unused") //TODO method values not used in loader
		public void onFailure(JobItem jobItem, Object target);
	}
	
	/**
	 * Base image load listener.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public static class SimpleImageLoadListener<JobItem> implements ImageLoadListener<JobItem> {
		@Override
		public void onBitmapSet(JobItem jobItem, Object target, Bitmap bitmap) {
			//Always override this.
		}

		@Override
		public void onDesiredJobItemSet(JobItem jobItem, Object target) {
			//Always override this.
		}

		@Override
		public void onAppliedJobItemSet(JobItem jobItem, Object target) {
			//Always override this.
		}

		@Override
		public void onFailure(JobItem jobItem, Object target) {
			//Always override this.
		}
	}
	
	/**
	 * Handler used to retrieve an image for the request, and set it against the object. 
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	public interface ImageLoadHandler<JobItem, ImageSource> {
		/**
		 * Method to obtain the bitmap, that is to be set against the target using {@link #setBitmap(Object, Object, Bitmap)}.
		 * @param item Background job item used to load the source.
		 * @param source Source used to retrieve the image.
		 * @return Bitmap to set against the target. Null will cause the loaded job to be ignored.
		 * @throws Exception on any exception during the processing
		 */
		public Bitmap getBitmap(JobItem item, ImageSource source) throws Exception;

		/**
		 * Method used to display the bitmap against the target.
		 * @param item Job Item relating the image to be loaded.
		 * @param target Object used to associate with and identify an image.
		 * @param bitmap Bitmap to set against the target.
		 */
		public void setBitmap(JobItem item, Object target, Bitmap bitmap);
		
		/**
		 * Allows the target to store the job item it desires immediately, so that when later returning that job from {@link #getBitmap(Object, Object)} it is only processed if it is the targets last desired request.
		 * @param item Job Item relating the image to be loaded.
		 * @param target Object used to associate with and identify an image.
		 */
		public void setDesiredJobItem(JobItem item, Object target);
		
		/**
		 * Gets the last desired job item, used to ensure that the image loader only displays images that are still desired by the target.
		 * @param target Object used to associate with and identify an image.
		 * @return Last specified job item for the target.
		 */
		public JobItem getDesiredJobItem(Object target);
		
		/**
		 * Indicates the job item that was actually set as the applied job item, so that the image loader does not repetitively set an image to a specific target.
		 * @param item Job Item relating the image to be loaded.
		 * @param target Object used to associate with and identify an image.
		 */
		public void setAppliedJobItem(JobItem item, Object target);
		
		/**
		 * Gets the last applied image to the target, so that the image loader does not repetitively set an image to a specific target.
		 * @param target Object used to associate with and identify an image.
		 * @return Last specified applied job item for the target.
		 */
		public JobItem getAppliedJobItem(Object target);
	}
	
	/**
	 * Handles retrieving the image and the actual display of the image for the {@link ImageView} as the target.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	public static abstract class ImageViewImageLoadHandler<JobItem, ImageSource> implements ImageLoadHandler<JobItem, ImageSource> {
		@Override
		public void setBitmap(JobItem item, Object target, Bitmap bitmap) {
			ImageView image = (ImageView)target;
			image.setImageBitmap(bitmap);
			image.setVisibility(View.VISIBLE);
		}

		@Override
		public JobItem getDesiredJobItem(Object target) {
			JobItem desiredJobItem = null;
			ImageView image = (ImageView)target;
			// The instanceof check lets a view with some other tag read as having no desired item.
			if (image.getTag() instanceof ImageViewTagContainer) {
				ImageViewTagContainer<JobItem> drawableTag = (ImageViewTagContainer<JobItem>)image.getTag();
				desiredJobItem = (drawableTag != null ? drawableTag.mDesiredJobItem : null);
			}
			return desiredJobItem;
		}
		
		@Override
		public void setDesiredJobItem(JobItem item, Object target) {
			ImageView image = (ImageView)target;
			JobItem appliedJobItem = this.getAppliedJobItem(target);
			// The tag is replaced as a whole object, keeping the applied item while changing the
			// desired one. Any other tag on the view is overwritten.
			image.setTag(new ImageViewTagContainer<JobItem>(item, appliedJobItem));
		}

		@Override
		public JobItem getAppliedJobItem(Object target) {
			JobItem appliedJobItem = null;
			ImageView image = (ImageView)target;
			if (image.getTag() instanceof ImageViewTagContainer) {
				ImageViewTagContainer<JobItem> drawableTag = (ImageViewTagContainer<JobItem>)image.getTag();
				appliedJobItem = (drawableTag != null ? drawableTag.mAppliedJobItem : null);
			}
			return appliedJobItem;
		}
		
		@Override
		public void setAppliedJobItem(JobItem item, Object target) {
			ImageView image = (ImageView)target;
			JobItem desiredJobItem = this.getDesiredJobItem(target);
			// Mirror of setDesiredJobItem: the desired item is kept while the applied item
			// changes.
			image.setTag(new ImageViewTagContainer<JobItem>(desiredJobItem, item));
		}
	}
	
	/**
	 * Storage holder for the job items set in the image view,
	 */
	private static class ImageViewTagContainer<JobItem> {
		private JobItem mDesiredJobItem;
		private JobItem mAppliedJobItem;
		
		private ImageViewTagContainer(JobItem desiredJobItem, JobItem appliedJobItem) {
			this.mDesiredJobItem = desiredJobItem;
			this.mAppliedJobItem = appliedJobItem;
		}
	}
	
	/**
	 * Handles the retrieving and display of the image in the ImageView, and fades the image in from opague to visible to enhance image transitions between one image and the next.
	 * 
	 * <p><b>Issues:</b>
	 * <ul>
	 * <li>If a ListView has a cacheColorHint of black, then the images cannot be faded in properly in the ListView.</li>
	 * </ul> 
	 * </p>
	 *
	 * <p>TODO android:cacheColorHint="@android:color/transparent"</p>
	 * 
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	public static abstract class CrossFadeImageViewImageLoadHandler<JobItem, ImageSource> extends ImageViewImageLoadHandler<JobItem, ImageSource> {
		
		/**
		 * Default delay to use before cross fading.
		 */
		protected static final long DEFAULT_DELAY = 100;
		
		/**
		 * Default duration to use when cross fading.
		 */
		protected static final long DEFAULT_DURATION = 600;
		
		private final long mFadeDelay;
		private final long mFadeDuration;
		
		/**
		 * Creates an instance of {@link CrossFadeImageViewImageLoadHandler} using the default delay and fade durations.
		 */
		public CrossFadeImageViewImageLoadHandler() {
			this(DEFAULT_DELAY, DEFAULT_DURATION);
		}
		
		/**
		 * Creates an instance of {@link CrossFadeImageViewImageLoadHandler} using the specified delay and fade durations.
		 * @param fadeDelay Delay before the image fade starts, in milliseconds.
		 * @param fadeDuration Duration of the fade, in milliseconds.
		 */
		public CrossFadeImageViewImageLoadHandler(final long fadeDelay, final long fadeDuration) {
			this.mFadeDelay = fadeDelay;
			this.mFadeDuration = fadeDuration;
		}
		
		@Override
		public void setBitmap(JobItem item, Object target, Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			
			ImageView image = (ImageView)target;
			if (image == null) {
				return;
			}
			
			Context context = image.getContext();
			Handler handler = image.getHandler();
			// A view not attached to a window has no handler, so in that case the bitmap is not
			// shown at all.
			if (context == null || handler == null) {
				return;
			}
			
			CrossFadeImageViewRunnable<JobItem, ImageSource> runnable = new CrossFadeImageViewRunnable<JobItem, ImageSource>(this, item, target, bitmap, this.mFadeDuration);
			// A delay of zero or less fades in at once on the current thread. Otherwise the fade
			// is posted to the view's own handler.
			if (this.mFadeDelay > 0) {
				handler.postDelayed(runnable, this.mFadeDelay);
			} else {
				runnable.run();
			}
		}
	}
	
	/**
	 * Runnable used to fade in the image.
	 * <p>TODO Thread conflicts may occur if flip through and handler has a high delay.</p>
	 * <p>TODO Ensure the listener is being notified properly from the image loader, as in some cases it looks as if a second call should have been made.</p>
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	public static class CrossFadeImageViewRunnable<JobItem, ImageSource> implements Runnable {
		private final ImageLoadHandler<JobItem, ImageSource> mImageLoadHandler;
		private final JobItem mJobItem;
		private final WeakReference<Object> mTarget; // Warning:  Don't think about strongly referencing this, otherwise if the view is no longer used the view will not be garbage collected.
		private final Bitmap mBitmap;
		private final long mDuration;
				
		protected CrossFadeImageViewRunnable(final ImageLoadHandler<JobItem, ImageSource> handler, final JobItem item, final Object target, final Bitmap bitmap, final long duration) {
			if (handler == null || target == null || bitmap == null) {
				throw new IllegalArgumentException();
			}
			this.mImageLoadHandler = handler;
			this.mJobItem = item;
			this.mTarget = new WeakReference<Object>(target);
			this.mBitmap = bitmap;
			this.mDuration = duration;
		}
		
		@Override
		public void run() {
			Object target = this.mTarget.get();
			if (target == null) {
				return;
			}
			final ImageView imageView = (ImageView)target;
			
			//If this job is is still desired fade it in.
			JobItem jobItemThatIsDesired = this.mImageLoadHandler.getDesiredJobItem(target);
			final boolean isSameJobItem = this.mJobItem.equals(jobItemThatIsDesired);
			// The desired item is checked again after the delay, because the view may have been
			// rebound to another item meanwhile.
			if (isSameJobItem) {
				//Get initial drawable.
				Drawable initialDrawable = this.getInitialDrawable(target);
	
				//Set after drawable.
				Drawable[] layers = new Drawable[]{initialDrawable, new BitmapDrawable(imageView.getResources(), this.mBitmap)};
	
				//Start fade.
				final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
				transitionDrawable.setCrossFadeEnabled(true);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(transitionDrawable);
				// The duration is cast to int; values beyond the int range would wrap.
				transitionDrawable.startTransition((int)this.mDuration);
			}
		}
		
		/**
		 * Returns the initial drawable for the target.
		 * <br>This gets the last layer drawable of the transition drawable, or else the primary drawable in the {@link ImageView} if it is a {@link BitmapDrawable}, or else a blank drawable.
		 * @param target ImageView to obtain an initial drawable from.
		 * @return Initial drawable.
		 */
		protected Drawable getInitialDrawable(Object target) {
			ImageView imageView = (ImageView)target;
			Drawable targetDrawable = imageView.getDrawable();
			
			Drawable initialDrawable = null;
			// The fade starts from what is currently shown. A transition in progress contributes
			// its last layer, so back-to-back fades chain without flashing blank.
			if (!(targetDrawable instanceof BitmapDrawable)) {
				//If drawable is not a bitmap drawable attempt to plug the drawable from the transition drawable, otherwise initial a blank drawable.
				TransitionDrawable currentTransitionDrawable = (targetDrawable instanceof TransitionDrawable ? (TransitionDrawable)targetDrawable : null);
				if (currentTransitionDrawable != null) {
					//If the current drawable is a transition drawable, get the last applicable drawable.
					initialDrawable = currentTransitionDrawable.getDrawable(currentTransitionDrawable.getNumberOfLayers() - 1);
				} else {
					//Otherwise ensure there is a transparent drawable as the basis.
					initialDrawable = (Drawable)new ColorDrawable(0x00FFFFFF);
				}
			} else {
				//If drawable is a bitmap drawable, ultilise its current drawable.
				initialDrawable = targetDrawable;
			}
			return initialDrawable;
		}
	}
	
	/**
	 * Handles the retrieving and display of the image in the ImageView.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public static class FileImageViewImageLoadHandler<JobItem> extends ImageViewImageLoadHandler<JobItem, File> {
		@Override
		public Bitmap getBitmap(JobItem item, File source) throws Exception {
			// Load the image file.
			Bitmap bitmap = JSAImageUtil.loadImageFileWithException(source, 1);
			
			return bitmap;
		}
	}
	
	/**
	 * Handles the retrieving of a standard {@link File} as the bitmap and display this in the ImageView as a fresh image load.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public static class FileCrossFadeImageViewImageLoadHandler<JobItem> extends CrossFadeImageViewImageLoadHandler<JobItem, File> {
		/**
		 * Creates an instance of {@link FileCrossFadeImageViewImageLoadHandler} using the default delay and fade durations.
		 */
		public FileCrossFadeImageViewImageLoadHandler() {
			super();
		}
		
		/**
		 * Creates an instance of {@link FileCrossFadeImageViewImageLoadHandler} using the specified delay and fade durations.
		 * @param fadeDelay Delay before the image fade starts, in milliseconds.
		 * @param fadeDuration Duration of the fade, in milliseconds.
		 */
		public FileCrossFadeImageViewImageLoadHandler(final long fadeDelay, final long fadeDuration) {
			super(fadeDelay, fadeDuration);
		}
		
		@Override
		public Bitmap getBitmap(JobItem item, File source) throws Exception {
			// Load the image file.
			Bitmap bitmap = JSAImageUtil.loadImageFileWithException(source, 1);
			
			return bitmap;
		}
	}
	
	/**
	 * Handles the retrieving of a standard {@link File} as the bitmap and display this against the standard java {@link Object} target as a fresh image load.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public static abstract class FileImageLoadHandler<JobItem> implements ImageLoadHandler<JobItem, File> {
		@Override
		public Bitmap getBitmap(JobItem item, File source) throws Exception {
			// Load the image file.
			Bitmap bitmap = JSAImageUtil.loadImageFileWithException(source, 1);
			
			return bitmap;
		}
	}
	
	/**
	 * Image loader that loads images from the {@link File} returned by the background job into {@link ImageView}s.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public static class FileImageLoader<JobItem extends Serializable> extends BaseImageLoader<JobItem, File> {
		
		/**
		 * Construct a file image loader.
		 * @param context Context to configure the context of the loader.
		 * @param jobClass Background job to use to retrieve the file.
		 */
		public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass) {
			super(context, jobClass);
		}
		
		@Override
		protected ImageLoadHandler<JobItem, File> getImageViewImageLoadHandler(boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration) {
			return (fadeImageIn ? new FileCrossFadeImageViewImageLoadHandler<JobItem>(fadeImageDelay, fadeImageDuration) : new FileImageViewImageLoadHandler<JobItem>());
		}
	}
	
	/**
	 * Class used to configure a job for the image loader.
	 *
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	public static abstract class BaseImageLoader<JobItem extends Serializable, ImageSource> extends JSAImageLoader<JobItem, ImageSource> {
		
		/**
		 * Construct a base image loader.
		 * @param context Context to configure the context of the loader.
		 * @param jobClass Background job to use to retrieve the job.
		 */
		public BaseImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass) {
			super(context, jobClass);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Calls {@link #loadImage(Serializable, ImageView, ImageLoadListener, boolean)} passing null and false for next two parameters.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView) {
			this.loadImage(jobItem, imageView, (ImageLoadListener<JobItem>)null);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Calls {@link #loadImage(Serializable, ImageView, ImageLoadListener, boolean)} passing false for next two parameter.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 * @param listener Used to monitor the operations involving the image loader.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView, ImageLoadListener<JobItem> listener) {
			this.loadImage(jobItem, imageView, listener, false);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Calls {@link #loadImage(Serializable, ImageView, ImageLoadListener, boolean)} passing in a null listener.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView, final boolean fadeImageIn) {
			this.loadImage(jobItem, imageView, (ImageLoadListener<JobItem>)null, fadeImageIn);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user as {@link #loadImage(Serializable, Object, ImageLoadHandler, boolean, ImageLoadListener, boolean)}.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView, ImageLoadListener<JobItem> listener, final boolean fadeImageIn) {
			long fadeImageDelay = CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY;
			long fadeImageDuration = CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION;
			this.loadImage(jobItem, imageView, listener, fadeImageIn, fadeImageDelay, fadeImageDuration);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Calls {@link #loadImage(Serializable, ImageView, ImageLoadListener, boolean)} passing in a null listener.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 * @param fadeImageDelay The delay in which to use to fade in the image, in milliseconds.
		 * @param fadeImageDuration The duration it takes to fade in the image, in milliseconds.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView, final boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration) {
			this.loadImage(jobItem, imageView, null, fadeImageIn, fadeImageDelay, fadeImageDuration);
		}
		
		/**
		 * Loads the corresponding image for the {@link JobItem} with the specified {@link ImageView} that is to be loaded.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user as {@link #loadImage(Serializable, Object, ImageLoadHandler, boolean, ImageLoadListener, boolean)}.</p>
		 * @param jobItem {@link JobItem} to use to obtain the image.
		 * @param imageView {@link ImageView} in which to load the image.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 * @param fadeImageDelay The delay in which to use to fade in the image, in milliseconds.
		 * @param fadeImageDuration The duration it takes to fade in the image, in milliseconds.
		 */
		public void loadImage(final JobItem jobItem, final ImageView imageView, ImageLoadListener<JobItem> listener, final boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration) {
			// Each call builds a new handler that nothing else holds, so it must be strongly
			// referenced. The listener is weakly referenced, so callers must keep their own
			// reference for callbacks to arrive.
			this.loadImage(jobItem, imageView, this.getImageViewImageLoadHandler(fadeImageIn, fadeImageDelay, fadeImageDuration), false, listener, true);
		}
		
		/**
		 * Unloads the corresponding image for the {@link ImageView}.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will ensure that the image that relates to {@link JobItem} is no longer sent to this {@link ImageView}.</p>
		 * <p>Also clears the {@link ImageView} drawable to ensure the relative image is no longer seen by the user.</p>
		 * @param imageView {@link ImageView} in which to remove all relative images.
		 */
		public void unloadTarget(final ImageView imageView) {
			this.unloadTarget(imageView, (ImageLoadListener<JobItem>)null);
		}
		
		/**
		 * Unloads the corresponding image for the {@link ImageView}.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will ensure that the image that relates to {@link JobItem} is no longer sent to this {@link ImageView}.</p>
		 * <p>Also clears the {@link ImageView} drawable to ensure the relative image is no longer seen by the user.</p>
		 * @param imageView {@link ImageView} in which to remove all relative images.
		 * @param listener Used to monitor the operations involving the image loader.
		 */
		public void unloadTarget(final ImageView imageView, ImageLoadListener<JobItem> listener) {
			// Unloading uses the non-fading handler. Its state lives in the view's tag, so it sees
			// the same desired and applied items as whichever handler loaded the image.
			ImageLoadHandler<JobItem, ImageSource> imageViewImageLoadHandler = this.getImageViewImageLoadHandler();
			// The image is cleared before unloading, so the old picture disappears at once rather
			// than when a new one arrives.
			imageView.setImageDrawable(null);
			this.unloadTarget(imageView, imageViewImageLoadHandler, listener);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the bitmap specified.
		 * <p>Calls {@link #setDefaultImage(Object, ImageLoadHandler, Bitmap)} using an instance of {@link ImageViewImageLoadHandler} as the handler.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap.
		 * @param bitmap Bitmap to set against the {@link ImageView}.
		 */
		public void setDefaultImage(ImageView imageView, Bitmap bitmap) {
			this.setDefaultImage(imageView, bitmap, null);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the bitmap specified.
		 * <p>Calls {@link #setDefaultImage(Object, ImageLoadHandler, Bitmap, ImageLoadListener)} using an instance of {@link ImageViewImageLoadHandler} as the handler.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param bitmap Bitmap to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 */
		public void setDefaultImage(ImageView imageView, Bitmap bitmap, ImageLoadListener<JobItem> listener) {
			this.setDefaultImage(imageView, bitmap, listener, false);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the bitmap specified.
		 * <p>Calls {@link #setDefaultImage(Object, ImageLoadHandler, Bitmap)} using an instance of {@link ImageViewImageLoadHandler} as the handler.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param bitmap Bitmap to set against the {@link ImageView}.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void setDefaultImage(ImageView imageView, Bitmap bitmap, boolean fadeImageIn) {
			this.setDefaultImage(imageView, bitmap, null, fadeImageIn);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the bitmap specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, Bitmap, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param bitmap Bitmap to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void setDefaultImage(ImageView imageView, Bitmap bitmap, ImageLoadListener<JobItem> listener,boolean fadeImageIn) {
			long fadeImageDelay = CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY;
			long fadeImageDuration = CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION;
			this.setDefaultImage(imageView, bitmap, listener, fadeImageIn, fadeImageDelay, fadeImageDuration);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the bitmap specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, Bitmap, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param bitmap Bitmap to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 * @param fadeImageDelay The delay in which to use to fade in the image, in milliseconds.
		 * @param fadeImageDuration The duration it takes to fade in the image, in milliseconds.
		 */
		public void setDefaultImage(ImageView imageView, Bitmap bitmap, ImageLoadListener<JobItem> listener, boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration) {
			this.setDefaultImage(imageView, this.getImageViewImageLoadHandler(fadeImageIn, fadeImageDelay, fadeImageDuration), bitmap, listener);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the drawable resource id specified.
		 * <p>Calls {@link #setDefaultImage(Object, ImageLoadHandler, int)} using an instance of {@link ImageViewImageLoadHandler} as the handler.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param resourceId Drawable resource id to set against the {@link ImageView}.
		 */
		public void setDefaultImage(ImageView imageView, int resourceId) {
			this.setDefaultImage(imageView, resourceId, (ImageLoadListener<JobItem>)null);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the drawable resource id specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, int, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param resourceId Drawable resource id to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 */
		public void setDefaultImage(ImageView imageView, int resourceId, ImageLoadListener<JobItem> listener) {
			this.setDefaultImage(imageView, resourceId, listener, false);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the drawable resource id specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, int, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param resourceId Drawable resource id to set against the {@link ImageView}.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void setDefaultImage(ImageView imageView, int resourceId, boolean fadeImageIn) {
			this.setDefaultImage(imageView, resourceId, null, fadeImageIn);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the drawable resource id specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, int, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param resourceId Drawable resource id to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 */
		public void setDefaultImage(ImageView imageView, int resourceId, ImageLoadListener<JobItem> listener, boolean fadeImageIn) {
			long fadeImageDelay = CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY;
			long fadeImageDuration = CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION;
			this.setDefaultImage(imageView, resourceId, listener, fadeImageIn, fadeImageDelay, fadeImageDuration);
		}
		
		/**
		 * Sets the default image for the {@link ImageView} using the drawable resource id specified.
		 * <p>Creates an instance of {@link ImageViewImageLoadHandler} that will display the image in the {@link ImageView} as specified by the user, and using it as the handler for {@link #setDefaultImage(Object, ImageLoadHandler, int, ImageLoadListener)}.</p>
		 * @param imageView {@link ImageView} in which to set the bitmap against.
		 * @param resourceId Drawable resource id to set against the {@link ImageView}.
		 * @param listener Used to monitor the operations involving the image loader.
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 * @param fadeImageDelay The delay in which to use to fade in the image, in milliseconds.
		 * @param fadeImageDuration The duration it takes to fade in the image, in milliseconds.
		 */
		public void setDefaultImage(ImageView imageView, int resourceId, ImageLoadListener<JobItem> listener, boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration) {
			this.setDefaultImage(imageView, this.getImageViewImageLoadHandler(fadeImageIn, fadeImageDelay, fadeImageDuration), resourceId, listener);
		}
		
		/**
		 * Returns an instance of {@link ImageViewImageLoadHandler} that will be used for image loading against each {@link ImageView} object.
		 * <p>Override this if you wish to use another implementation.</p>
		 * @return Image view image load handler
		 */
		protected ImageLoadHandler<JobItem, ImageSource> getImageViewImageLoadHandler() {
			return this.getImageViewImageLoadHandler(false, 0, 0);
		}

		/**
		 * Returns an instance of {@link ImageViewImageLoadHandler} that will be used for image loading against each {@link ImageView} object.
		 * <p>Override this if you wish to use another implementation.</p>
		 * @param fadeImageIn Indicates whether the image is to be faded in, resulting in a smoother image load, otherwise false.
		 * @param fadeImageDelay The delay in which to use to fade in the image, in milliseconds, ignored if the loading handler does not fade the image in.
		 * @param fadeImageDuration The duration it takes to fade in the image, in milliseconds, ignored if the loading handler does not fade the image in.
		 * @return Image view image load handler
		 */
		protected abstract ImageLoadHandler<JobItem, ImageSource> getImageViewImageLoadHandler(boolean fadeImageIn, long fadeImageDelay, long fadeImageDuration);
	}
	
	/**
	 * Specifies a {@link JobItem} has extra functionality available to it to resample a {@link Bitmap}.
	 * It is best for the result from this to be known from {@link #resampleBitmap(Bitmap)} the first time immediately, because when two {@link JobItem} objects are requested they cannot currently be 
	 * tested to see if they will resample identically.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	public interface JobItemBitmapResampler<JobItem> {
		/**
		 * Resamples the {@link Bitmap}, this method may increase the {@link Bitmap} or decrease it.
		 * @param bitmap Bitmap to resample.
		 * @return Resampled instance
		 */
		public Bitmap resampleBitmap(Bitmap bitmap);
		
		/**
		 * Indicates whether two instances of {@link JobItem} will resample the {@link Bitmap} the same.
		 * You will need equivalent within this method for the specified job item and compare with source.
		 * TODO it relies on same implementation for this to work.
		 * @param jobItem Job item to compare with.
		 * @return True if it resamples the bitmap in the same way, otherwise false.
		 */
		public boolean isBitmapResampledIdentically(JobItem jobItem);
	}
	
	/**
	 * Stores a reference to the {@link JSAImageLoader} target handler.
	 * If it weakly referenced, then the once the method {@link #getImageLoadHandler()} returns null, invalidate this request.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	private static class ImageLoadHandlerRef<JobItem, ImageSource> {
		private WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
		private ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;
		
		private ImageLoadHandlerRef(ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler) {
			if (weaklyReferenceHandler) {
				this.mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem,ImageSource>>(imageLoadHandler);
			} else {
				this.mStronglyReferencedHandler = imageLoadHandler;
			}
		}
		
		/**
		 * Returns the image load handler, or null if it is no longer set.
		 * @return Image load handler if set, otherwise null.
		 */
		private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
			// For a weakly held handler this returns null once the handler is collected. Callers
			// skip such requests.
			return (this.mStronglyReferencedHandler != null ? this.mStronglyReferencedHandler : this.mWeaklyReferencedHandler.get());
		}
	}
	
	/**
	 * Stores a reference to the {@link JSAImageLoader} target listener.
	 * If it weakly referenced, then the once the method {@link #getImageLoadListener()} returns null, invalidate this request.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	private static class ImageLoadListenerRef<JobItem> {
		private WeakReference<ImageLoadListener<JobItem>> mWeaklyReferencedListener;
		private ImageLoadListener<JobItem> mStronglyReferencedListener;
		
		private ImageLoadListenerRef(ImageLoadListener<JobItem> imageLoadListener, boolean weaklyReferenceListener) {
			if (weaklyReferenceListener) {
				this.mWeaklyReferencedListener = new WeakReference<ImageLoadListener<JobItem>>(imageLoadListener);
			} else {
				this.mStronglyReferencedListener = imageLoadListener;
			}
		}
		
		/**
		 * Returns the image load listener, or null if it is no longer set.
		 * @return Image load listener if set, otherwise null.
		 */
		private ImageLoadListener<JobItem> getImageLoadListener() {
			// A listener may be absent entirely, so both references can be null.
			return (this.mStronglyReferencedListener != null ? this.mStronglyReferencedListener : (this.mWeaklyReferencedListener == null ? null : this.mWeaklyReferencedListener.get()));
		}
	}
	
	/**
	 * Request to notify the loader to unload the target.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	private static class UnloadTargetRequest<JobItem> implements Request<JobItem> {
		private final WeakReference<Object> mTarget;
		private final int mTargetHashCode;
		
		private UnloadTargetRequest(Object target) {
			if (target == null) {
				throw new IllegalArgumentException();
			}
			this.mTarget = new WeakReference<Object>(target);
			// The hash is captured at construction so equality still works after the weakly held
			// target is collected. Two targets are told apart only by this hash.
			this.mTargetHashCode = target.hashCode();
		}
		
		@Override
		public JobItem getJobItem() {
			return null;
		}

		@Override
		public Object getTarget() {
			return this.mTarget.get();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UnloadTargetRequest)) {
				return false;
			}
			UnloadTargetRequest<JobItem> rhs = (UnloadTargetRequest<JobItem>)obj;
			// Unload requests are equal when their target hashes match, so repeated unloads of one
			// view collapse to one request.
			return (this.mTargetHashCode == rhs.mTargetHashCode);
		}
		
		@Override
		public int hashCode() {
			return this.mTargetHashCode;
		}
		
		@Override
		public String toString() {
			return "UnloadTarget{" + this.mTarget.get() + "}";
		}
	}
	
	/**
	 * Request to get the specified job item, from the background job, and request.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 * @param <ImageSource> Source of the image, the result from the background job.
	 */
	protected static class LoadImageRequest<JobItem, ImageSource> implements Request<JobItem> {
		private final JobItem mJobItem;
		private final WeakReference<Object> mTarget;
		private final ImageLoadHandlerRef<JobItem, ImageSource> mImageLoadHandlerRef;
		private final ImageLoadListenerRef<JobItem> mImageLoadListenerRef;
		private final int mTargetHashCode;
		
		private LoadImageRequest(JobItem jobItem, Object target, ImageLoadHandlerRef<JobItem, ImageSource> imageLoadHandlerRef, ImageLoadListenerRef<JobItem> imageLoadListenerRef) {
			if (jobItem == null || target == null || imageLoadHandlerRef == null || imageLoadListenerRef == null) {
				throw new IllegalArgumentException();
			}
			this.mJobItem = jobItem;
			this.mTarget = new WeakReference<Object>(target);
			this.mImageLoadHandlerRef = imageLoadHandlerRef;
			this.mImageLoadListenerRef = imageLoadListenerRef;
			this.mTargetHashCode = target.hashCode();
		}
		
		@Override
		public JobItem getJobItem() {
			return this.mJobItem;
		}
		
		@Override
		public Object getTarget() {
			return this.mTarget.get();
		}
		
		private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
			return this.mImageLoadHandlerRef.getImageLoadHandler();
		}
		
		private ImageLoadListener<JobItem> getImageLoadListener() {
			return this.mImageLoadListenerRef.getImageLoadListener();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LoadImageRequest)) {
				return false;
			}
			
			//Only base on job item and target, everything else should be consistent.
			LoadImageRequest<JobItem, ImageSource> rhs = (LoadImageRequest<JobItem, ImageSource>)obj;
			boolean isJobItemsConsistent = this.mJobItem.equals(rhs.mJobItem);
			// Handler and listener are left out of equality, so requests for one item and target
			// compare equal whichever handler was passed.
			boolean isTargetsConsistent = (this.mTargetHashCode == rhs.mTargetHashCode);
			
			return (isJobItemsConsistent && isTargetsConsistent);
			
		}
		
		@Override
		public int hashCode() {
			// Sum of item hash and target hash, matching the two fields compared in equals.
			return this.mJobItem.hashCode() + this.mTargetHashCode;
		}
		
		@Override
		public String toString() {
			return "LoadImage{" + this.mJobItem + ":" + this.mTarget.get() + "}";
		}
	}
	
	/**
	 * Basic request used to configure an image loading request.
	 * @param <JobItem> Type of job item which designates what image is to be loaded.
	 */
	private interface Request<JobItem> {
		public JobItem getJobItem();
		
		public Object getTarget();
	}
	
	/**
	 * Threads used to load images.
	 * <p>Basic job for the thread;
	 *  <ol>
	 *    <li>While unloaded items exist:</li>
	 *    <ol>
	 *      <li>Lock.</li>
	 *      <li>Pull next unloaded item</li>
	 *      <li>Add item to loading</li>
	 *      <li>Unlock.</li>
	 *      <li>Run job, without holding the lock.</li>
	 *      <li>Lock.</li>
	 *      <li>Set image.</li>
	 *      <li>Remove loading item</li>
	 *    </ol>
	 *  </ol>
	 * 
	 * </p>
	 */
	private class ImageLoaderThread extends Thread {
		private final int mThreadId;
		
		private ImageLoaderThread(final int threadId) {
			// Loader and master threads run just below normal priority so the UI thread is
			// favoured.
			this.setPriority(NORM_PRIORITY - 1);
			this.mThreadId = threadId;
		}
		
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("JSAImageLoader.ImageLoaderThread-" + this.mThreadId);
				log("image loader thread started");
				
				//Keep loading until the thread is interrupted or there is nothing left to load.
				while (!Thread.interrupted()) {

					//Check whether to keep loading, under the lock so that images are not being loaded twice.
					synchronized (mMasterThreadLock) {
						//TODO Clean me up, first step, confirm this method is not being used when the this has been cancelled.
						
						//If thread count has increased, exit loop.
						if (mRunningThreadCount > mMaxThreadCount) {
							log("excessive threads running, leaving loop");
							return;
						}
						
						//If no more unloaded items can be loaded, exit loop.
						if (mUnloadedRequests.size() == 0) {
							log("no next image to load, leaving loop");
							return;
						}
					}
					
					//Load image
					loadNextUnloadedImage(this.mThreadId);
				}
				log("thread interrupted, leaving loop");
			} catch (Exception ex) {
				// Any exception from a job or a handler ends this loader thread after logging. The
				// finally block still keeps the count right.
				JSALogUtil.e("error loading image", ex, JSAImageLoader.class);
			} finally {
				log("thread killed");
				// The count is decremented under the master lock, then the master thread is woken
				// so it can start a replacement if requests remain.
				synchronized (mMasterThreadLock) {
					mRunningThreadCount--;
				}
				notifyMasterThread();
			}
		}
	}
	
	/**
	 * Thread used to manage all locking to prevent issues with inserting and removing requests etc etc.
	 */
	private class MasterThread extends Thread {
		private MasterThread() {
			this.setPriority(NORM_PRIORITY - 1);
		}
		
		@Override
		public void run() {
			Thread.currentThread().setName("JSAImageLoader.MasterThread");
			
			while (true) {
				// Actions, holding-bay moves and thread starts all run under the master lock.
				// Loader threads pull from and push to the same stacks only under this lock, so
				// the stacks and caches never change halfway through a pass.
				synchronized (mMasterThreadLock) {
					log("master thread woken");
					
					//Processes background acions.
					processBackgroundActions();
					
					//Process requests in holding bay.
					moveRequstsFromHoldingBay();
					
					//Start the loader threads.
					startRequiredThreads();
				}
				
				synchronized (mWaitLock) {
					try {
						// The flag closes the gap between releasing the master lock and waiting. A
						// notify that lands while the master thread is still processing sets the
						// flag, so the thread loops at once instead of sleeping through work that
						// is already queued.
						if (!mWakeLockNotified) {
							mWaitLock.wait();
						}
					} catch (InterruptedException e) {
						JSAImageLoader.this.log("error waiting on master thread", e);
					} finally {
						// The flag is reset whether the wait ended by notify, by interrupt, or was
						// skipped. Every wake is then followed by one full pass over actions, the
						// holding bay and thread starts.
						mWakeLockNotified = false;
					}	
				}
			}
		}
	}
}
