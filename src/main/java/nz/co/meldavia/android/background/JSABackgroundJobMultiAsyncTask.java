/*
 * Runs a list of background jobs in parallel inside one AsyncTask's doInBackground, starting one
 * thread per job and joining them all before returning a list whose slot i holds job i's result or
 * its handleException value. Each job's inputs travel in its own TaskInfo, and every TaskInfo
 * shares the one result list. With THREAD each job runs directly on a plain Thread. With
 * HANDLER_THREAD a ServiceHandler message runs it on a HandlerThread's looper, which is quit right
 * after ordinary jobs but kept alive for asynchronous jobs until their JobTerminator is called.
 * Jobs see cancellation of this task through isStopped.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>> implements JSAStoppableProcess {

	public static interface BackgroundJobMethod<T> {
		T execute();
	}

	/**
	 * Adapts a no-argument BackgroundJobMethod to the job interface by ignoring the context,
	 * bundle and handler.
	 */
	public static class MethodBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

		private final BackgroundJobMethod<T> mMethod;

		public MethodBackgroundJob(final BackgroundJobMethod<T> method) {
			mMethod = method;
		}

		@Override
		public T execute(final Context context, final Bundle bundle, Handler uiThreadHandler) throws Exception {
			return mMethod.execute();
		}

	}

	/**
	 * Lets an asynchronous job end its HandlerThread from any thread, since the looper must be
	 * quit on the thread that owns it.
	 */
	protected static final class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {

		protected final TaskInfo mInfo;
		protected final int mServiceThreadId;
		protected final Handler mServiceThreadHandler;
		protected boolean mTerminated;

		protected JobTerminator(final TaskInfo info) {
			mInfo = info;
			// Built inside onHandleHandlerThreadTask, so this captures the HandlerThread's id, and
			// the Handler below binds to that thread's looper.
			mServiceThreadId = android.os.Process.myTid();
			mServiceThreadHandler = new Handler();
		}

		@Override
		public void terminate() {
			if (!mTerminated) {
				// Calls from another thread are re-posted to the service thread, so the branch
				// below only ever runs there.
				if (android.os.Process.myTid() != mServiceThreadId) {
					mServiceThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							terminate();
						}

					});
				} else {
					// The cast holds only because this branch runs on the HandlerThread started by
					// runHandlerThread.
					final HandlerThread thread = (HandlerThread) Thread.currentThread();
					killHandlerThread(thread.getLooper(), mInfo);
					mTerminated = true;
				}
			}
		}

	}

	protected static final class ServiceHandler extends Handler {

		private final JSAStoppableProcess mStoppable;

		public ServiceHandler(Looper looper, JSAStoppableProcess stoppable) {
			super(looper);
			mStoppable = stoppable;
		}

		@Override
		public void handleMessage(Message msg) {
			// obj is the TaskInfo that runHandlerThread put in the message.
			final TaskInfo info = (TaskInfo) msg.obj;
			try {
				onHandleHandlerThreadTask(info, mStoppable);
				onHandlerThreadTaskHandled(getLooper(), info);
			} catch (Exception exception) {
				// Any failure ends the thread even for asynchronous jobs, because no terminator
				// call can be relied on afterwards; executeTask has already stored the
				// handleException value in the result slot.
				killHandlerThread(getLooper(), info);
				// should log exception but handled in executeTask method
			}
		}

	}

	protected static class TaskInfo {
		protected Context mContext;
		protected JSABackgroundJob<?> mJob;
		protected Bundle mJobBundle;
		protected int mJobIndex;
		protected List<Object> mResultList;
		protected Handler mUIThreadHandler;
	}

	public enum ThreadType {
		HANDLER_THREAD,
		THREAD
	}

	private final Context mContext;
	private final Handler mUIThreadHandler;
	private final ThreadType mThreadType;
	private final List<Bundle> mBundles;
	private final List<JSABackgroundJob<?>> mJobs;

	// --------------
	// Constructor
	// --------------

	public JSABackgroundJobMultiAsyncTask(final BackgroundJobMethod<?> method, final Context context) {
		this(new BackgroundJobMethod<?>[] { method }, context);
	}

	public JSABackgroundJobMultiAsyncTask(final BackgroundJobMethod<?>[] methods, final Context context) {
		this(JSAArrayUtil.toArrayList(methods), context);
	}

	public JSABackgroundJobMultiAsyncTask(final List<BackgroundJobMethod<?>> methods, final Context context) {
		// Wraps each method as a MethodBackgroundJob and generates one empty Bundle per method, so
		// the bundle count always equals the job count and passes validation.
		this(
			JSAArrayUtil.map(
				methods,
				new JSAArrayUtil.MapFunction<BackgroundJobMethod<?>, JSABackgroundJob<?>>() {

					@Override
					public JSABackgroundJob<?> map(final BackgroundJobMethod<?> item) {
						return new MethodBackgroundJob<>(item);
					}

				}
			),
			context,
			JSAArrayUtil.generate(
				methods.size(),
				new JSAArrayUtil.GenerationFunction<Bundle>() {

					@Override
					public Bundle generate(final int index) {
						return new Bundle();
					}

				}
			)
		);
	}

	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?> job, final Context context, final Bundle bundle) {
		this(job, context, bundle, ThreadType.THREAD);
	}

	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?> job, final Context context, final Bundle bundle, final ThreadType threadType) {
		this(JSAArrayUtil.toArrayList(new JSABackgroundJob<?>[] { job }), context, JSAArrayUtil.toArrayList(new Bundle[] { bundle }), threadType);
	}

	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?>[] jobs, final Context context, final Bundle[] bundles) {
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles));
	}

	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?>[] jobs, final Context context, final Bundle[] bundles, final ThreadType threadType) {
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles), threadType);
	}

	public JSABackgroundJobMultiAsyncTask(final List<JSABackgroundJob<?>> jobs, final Context context, final List<Bundle> bundles) {
		this(jobs, context, bundles, ThreadType.THREAD);
	}

	public JSABackgroundJobMultiAsyncTask(final List<JSABackgroundJob<?>> jobs, final Context context, final List<Bundle> bundles, final ThreadType threadType) {

		// validate
		if (jobs == null || jobs.size() == 0) {
			throw new IllegalArgumentException(this.getClass().toString() + ": jobs cannot be null or empty");
		}
		if (bundles == null || bundles.size() != jobs.size()) {
			throw new IllegalArgumentException(this.getClass().toString() + ": bundles cannot be null or different size to jobs");
		}
		if (threadType == null) {
			throw new IllegalArgumentException("thread type cannot be null");
		}

		// start up
		mContext = context.getApplicationContext();
		// A no-argument Handler binds to the looper of the constructing thread, so the task must
		// be built on a thread that has a Looper.
		mUIThreadHandler = new Handler();

		// set variables
		mThreadType = threadType;
		mBundles = bundles;
		mJobs = jobs;
	}

	// --------------
	// Async task
	// --------------

	@Override
	protected List<Object> doInBackground(final Void... params) {

		// set up result list
		final List<Object> result = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, mJobs.size());
		final List<Thread> threads = new ArrayList<Thread>(mJobs.size());

		super.doInBackground(params);

		// run jobs
		try {
			for (int i = 0; i < mJobs.size(); i++) {

				// get info block
				final TaskInfo info = new TaskInfo();
				info.mContext = mContext;
				info.mUIThreadHandler = mUIThreadHandler;
				// executeTask writes results with set(index), so this shared list must already
				// hold one entry per job; three jobs need slots 0, 1 and 2 before any thread
				// starts.
				info.mResultList = result;
				info.mJob = mJobs.get(i);
				info.mJobBundle = mBundles.get(i);
				info.mJobIndex = i;

				// run the thread
				final Thread thread = runThread(info);
				threads.add(thread);

			}

			// wait for completion
			for (final Thread thread : threads) {
				try {
					// For a HandlerThread, join returns only after its looper has been quit, so
					// asynchronous jobs hold up the result until they are terminated. An
					// interrupted wait skips on to the next thread, and that job's slot may still
					// be empty.
					thread.join();
				} catch (final InterruptedException exception) {}
			}

		} catch (Exception exception) {
			// Reached only if starting a thread fails; the list is still returned with whatever
			// slots were filled.
			onDoInBackgroundException(exception);
		}

		// return result list
		return result;
	}

	protected void onDoInBackgroundException(final Exception exception) {
		JSALogUtil.e("error handling background job", exception, JSABackgroundJob.class);
	}

	// --------------
	// Thread methods
	// --------------

	protected Thread runThread(final TaskInfo info) {
		return mThreadType == ThreadType.HANDLER_THREAD ? runHandlerThread(info) : runPlainThread(info);
	}

	protected HandlerThread runHandlerThread(final TaskInfo info) {
		final HandlerThread thread = new HandlerThread(getThreadName(info.mJob));
		thread.start();

		// getLooper blocks until the new thread has prepared its looper, so the handler and
		// message can be set up straight away.
		final ServiceHandler serviceHandler = new ServiceHandler(thread.getLooper(), this);
		final Message msg = serviceHandler.obtainMessage(0, info);
		serviceHandler.sendMessage(msg);

		return thread;
	}

	protected Thread runPlainThread(final TaskInfo info) {
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// executeTask rethrows after storing the handleException result, so this catch
					// only logs.
					executeTask(info, JSABackgroundJobMultiAsyncTask.this);
				} catch (Exception exception) {
					JSALogUtil.e("error running plain thread", exception);
				}
			}

		});
		thread.start();
		return thread;
	}

	protected static void executeTask(final TaskInfo info, final JSAStoppableProcess stoppable) throws Exception {
		try {
			// On success, slot mJobIndex gets the job's return value. If handleException itself
			// throws, the slot is left unchanged.
			info.mResultList.set(info.mJobIndex, info.mJob.execute(info.mContext, info.mJobBundle, info.mUIThreadHandler, stoppable));
		} catch (Exception exception) {
			info.mResultList.set(info.mJobIndex, info.mJob.handleException(info.mContext, info.mJobBundle, exception, info.mUIThreadHandler, stoppable));
			// Rethrowing lets ServiceHandler quit the looper and lets the plain-thread runner log
			// the failure.
			throw exception;
		}
	}

	protected static void onHandleHandlerThreadTask(final TaskInfo info, final JSAStoppableProcess stoppable) throws Exception {
		final JSABackgroundJob.AsynchronousBackgroundJob mJob = info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob ? (JSABackgroundJob.AsynchronousBackgroundJob) info.mJob : null;
		if (mJob != null) {
			// The terminator is attached before the job runs, so an asynchronous job can keep it
			// and end the thread later.
			mJob.setJobTerminator(new JobTerminator(info));
		}
		executeTask(info, stoppable);
	}

	protected static void onHandlerThreadTaskHandled(final Looper looper, final TaskInfo info) {
		// Ordinary jobs are finished once execute returns, so their looper is quit now.
		// Asynchronous jobs keep it running until JobTerminator.terminate is called.
		if (!(info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob)) {
			killHandlerThread(looper, info);
		}
	}

	protected static void killHandlerThread(final Looper looper, final TaskInfo info) {
		final Message message = info.mUIThreadHandler.obtainMessage(0, info);
		// dispatchMessage runs the UI handler's handling on the current thread at once, not on the
		// UI thread, before the looper stops.
		info.mUIThreadHandler.dispatchMessage(message);
		looper.quit();
	}

	// --------------
	// Getters
	// --------------

	protected Context getContext() {
		return mContext;
	}

	protected String getThreadName(final JSABackgroundJob<?> job) {
		// A job of class Foo gives the thread name "JSABackgroundJobMultiAsyncTask [Foo]".
		return "JSABackgroundJobMultiAsyncTask [" + job.getClass().getSimpleName() + "]";
	}

	// --------------
	// Override
	// --------------

	@Override
	public boolean isStopped() {
		// Cancelling the AsyncTask is the stop signal every job receives through the stoppable
		// argument.
		return isCancelled();
	}

}
