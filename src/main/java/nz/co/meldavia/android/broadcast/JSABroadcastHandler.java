package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Handler for system broadcast intents.
 * 
 */
public class JSABroadcastHandler implements JSABroadcastActionProvider {

	private final Context mContext;
	private final JSABroadcastReceiver mReceiver;
	private final BroadcastReceiver mBroadcastReceiver;
	private final boolean mHandleExceptions;

	private final Set<String> mActions;

	protected boolean mHandling;

	/**
	 * Creates a new {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, String...)}.
	 * 
	 * @param context See {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, String...)}.
	 * @param receiver See {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, String...)}.
	 */
	public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
		this(context, receiver, new String[0]);
	}

	/**
	 * Creates a new JSABroadcastHandler.
	 * 
	 * @param context The context to use in the processing of broadcast changes. Cannot be null.
	 * @param receiver Interface that will be informed of a received broadcast. Cannot be null.
	 * @param actions Optional array of all the broadcasts to listen for initially.
	 * @throws IllegalArgumentException if context or receiver are null.
	 */
	public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
		this(context, receiver, true, actions);
	}

	/**
	 * Creates a new {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * 
	 * @param context See {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param receiver See {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param handleExceptions See {@link #JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 */
	public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions) {
		this(context, receiver, handleExceptions, new String[0]);
	}

	/**
	 * Creates a new JSABroadcastHandler.
	 * 
	 * @param context The context to use in the processing of broadcast changes. Cannot be null.
	 * @param receiver Interface that will be informed of a received broadcast. Cannot be null.
	 * @param handleExceptions True to catch certain exceptions, false to throw them.
	 * @param actions Optional array of all the broadcasts to listen for initially.
	 * @throws IllegalArgumentException if context or receiver are null.
	 */
	public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions, String... actions) {

		if (context == null || receiver == null)
			throw new IllegalArgumentException();

		// Only the application context is kept, so the handler never holds an activity or service
		// alive while registered.
		mContext = context.getApplicationContext();
		mReceiver = receiver;
		// Called from the constructor, so a subclass override runs before the subclass's own
		// fields are assigned; an override must not touch them at creation time.
		mBroadcastReceiver = createBroadcastReceiver();
		mHandleExceptions = handleExceptions;
		// A set, so duplicate actions passed in collapse to one entry; a null varargs array fails
		// here with a NullPointerException.
		mActions = new HashSet<String>();
		for (String action : actions)
			mActions.add(action);

	}

	/**
	 * Factory region
	 */

	/**
	 * Creates the BroadcastReceiver to use with {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)}.
	 * 
	 * @return Created BroadcastReceiver.
	 */
	protected BroadcastReceiver createBroadcastReceiver() {

		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on whatever thread the system delivers the broadcast on, outside this
				// object's lock.
				mReceiver.onReceiveBroadcast(intent.getAction(), intent);
			}
		};

	}

	/**
	 * Creates an IntentFilter ready to be used.
	 * <p>
	 * This method uses {@link #getIntentFilterActions()} to add to the filter.
	 * 
	 * @return Specified IntentFilter.
	 */
	protected synchronized IntentFilter createIntentFilter() {

		IntentFilter filter = new IntentFilter();
		Set<String> actions = getIntentFilterActions();
		for (String action : actions)
			filter.addAction(action);
		return filter;

	}

	/**
	 * Gets the actions that will end up being added to {@link IntentFilter}.
	 * 
	 * @return The actions to be added.
	 */
	protected synchronized Set<String> getIntentFilterActions() {
		// Returns the live set, not a copy; callers inside the lock see later changes made through
		// addAction and removeAction.
		return mActions;
	}

	/**
	 * Public process region
	 */

	/**
	 * Adds the specified action to be listened for.
	 * 
	 * @param action Action to be listened for.
	 * @return True if the action is added, false if it is not (will not be reported if the action is already being listened for).
	 */
	public synchronized boolean addAction(String action) {

		boolean added;

		if (action == null)
			added = false;
		else {
			// Any change to the set takes effect only through resetHandler, because an
			// IntentFilter already registered does not follow later edits to the set.
			added = mActions.add(action);
			if (added)
				// need to reset handler
				resetHandler();
		}

		return added;

	}

	/**
	 * Adds the specified actions to be listened for.
	 * 
	 * @param actions All the new actions to be listened for. Any actions that are contained already will not be attempted to be added.
	 * @return True if any of the actions were added, false if none of them were added.
	 * @throws IllegalArgumentException if actions are null.
	 */
	public synchronized boolean addActions(Collection<String> actions) {

		if (actions == null)
			throw new IllegalArgumentException();

		boolean added = false;
		for (String action : actions) {
			// Null entries are skipped rather than stored, so the set never holds null.
			if (action != null)
				if (mActions.add(action) || added)
					added = true;
		}

		if (added)
			// need to reset handler
			resetHandler();

		return added;

	}

	/**
	 * Removes the specified string from the contained list.
	 * 
	 * @param action Action to be removed from the contained list.
	 * @return True if it was contained and successfully remove, false if it was not contained.
	 */
	public synchronized boolean removeAction(String action) {

		boolean removed;

		if (action == null)
			removed = false;
		else {
			removed = mActions.remove(action);
			if (removed)
				// need to reset handler
				resetHandler();
		}

		return removed;

	}

	/**
	 * Removes the specified actions from the contained list.
	 * 
	 * @param actions All actions to remove from the contained list.
	 * @return True if any were contained and successfully removed, false if none were contained.
	 * @throws IllegalArgumentException if actions are null.
	 */
	public synchronized boolean removeActions(Collection<String> actions) {

		if (actions == null)
			throw new IllegalArgumentException();

		boolean removed = false;
		for (String action : actions) {
			if (action != null)
				if (mActions.remove(action) || removed)
					removed = true;
		}

		if (removed)
			// need to reset handler
			resetHandler();

		return removed;

	}

	@Override
	public Set<String> getActions() {
		// A read-only view over the live set, so later changes show through; this method is not
		// synchronized, so reading the view while another thread changes the set is not guarded.
		return Collections.unmodifiableSet(mActions);
	}

	/**
	 * Internal process region
	 */

	/**
	 * Gets the contained broadcast receiver.
	 * 
	 * @return The contained broadcast receiver.
	 */
	protected JSABroadcastReceiver getReceiver() {
		return mReceiver;
	}

	/**
	 * Starts the process of handling broadcast messages.
	 * <p>
	 * If the handler is already handling, it will not do anything.
	 */
	public synchronized void startHandling() {

		if (!mHandling) {
			// The filter is built at registration time from the current actions, so later
			// additions need a reset to take effect.
			mContext.registerReceiver(mBroadcastReceiver, createIntentFilter());
			mHandling = true;
		}

	}

	/**
	 * Stops the process of handling broadcast messages.
	 * <p>
	 * If the handler is not handling, it will not do anything. Will set the mHandling flag to false even if it encounters an exception.
	 */
	public synchronized void stopHandling() {

		if (mHandling) {
			try {
				// Unregistering a receiver the system does not know throws
				// IllegalArgumentException; the flag is cleared in all cases so a later start can
				// register again.
				mContext.unregisterReceiver(mBroadcastReceiver);
			} catch (IllegalArgumentException exception) {
				if (mHandleExceptions)
					JSALogUtil.e("error unregistering receiver", exception, JSABroadcastHandler.class);
				else
					throw exception;
			} finally {
				mHandling = false;
			}
		}

	}

	/**
	 * Resets the current handler by stopping and starting it.
	 */
	protected synchronized void resetHandler() {
		// stopHandling followed by startHandling rebuilds the filter from the current actions;
		// when not handling, this does nothing.
		if (mHandling) {
			stopHandling();
			startHandling();
		}
	}

}
