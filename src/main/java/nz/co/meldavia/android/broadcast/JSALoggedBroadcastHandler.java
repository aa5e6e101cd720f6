package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * {@link JSABroadcastHandler} that also logs the processing of the received broadcasts.
 * 
 */
public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

	/**
	 * Holds only the latest receive time per action, so each broadcast overwrites the last one.
	 */
	private final Map<String, Long> mBroadcastTimeMap;
	private final Map<JSABroadcastActionProvider, BroadcastLogInfo> mProviderMap;

	/**
	 * Creates the object with the specified actions to be listened for and no provided actions to be listened for.
	 * 
	 * @param context See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param receiver See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param handleExceptions See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param actions See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @throws IllegalArgumentException See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}
	 */
	public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions, String... actions) {
		super(context, receiver, handleExceptions, actions);

		mBroadcastTimeMap = new HashMap<String, Long>();
		// Weak keys let a provider be collected without stopLogging; its actions then drop out of
		// the filter at the next reset.
		mProviderMap = new WeakHashMap<JSABroadcastActionProvider, JSALoggedBroadcastHandler.BroadcastLogInfo>();

	}

	/**
	 * Creates the object with no actions and no provided actions to be listened for.
	 * 
	 * @param context See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param receiver See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @throws IllegalArgumentException See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}
	 */
	public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
		this(context, receiver, new String[0]);
	}

	/**
	 * Creates the object with the specified actions to be listened for.
	 * 
	 * @param context See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param receiver See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param actions See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @throws IllegalArgumentException See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}
	 */
	public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
		this(context, receiver, true, actions);
	}

	/**
	 * Creates the object with handling exceptions set, but no provided actions to be listened for.
	 * 
	 * @param context See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param receiver See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @param handleExceptions See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}.
	 * @throws IllegalArgumentException See {@link JSABroadcastHandler#JSABroadcastHandler(Context, JSABroadcastReceiver, boolean, String...)}
	 */
	public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions) {
		this(context, receiver, handleExceptions, new String[0]);
	}

	/**
	 * Factory region
	 */

	@Override
	protected BroadcastReceiver createBroadcastReceiver() {

		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Recorded before the receiver runs, so the time is kept even if the receiver
				// throws.
				mBroadcastTimeMap.put(intent.getAction(), System.currentTimeMillis());
				getReceiver().onReceiveBroadcast(intent.getAction(), intent);
			}
		};

	}

	@Override
	protected synchronized Set<String> getIntentFilterActions() {

		Set<String> actions = new HashSet<String>();
		// Merges the handler's own actions with every logged provider's actions into a fresh set,
		// so the base set is never changed by providers.
		actions.addAll(super.getIntentFilterActions());
		for (JSABroadcastActionProvider provider : mProviderMap.keySet())
			actions.addAll(provider.getActions());
		return actions;

	}

	/**
	 * Public process region
	 */

	/**
	 * Attempts to start logging the actions of the given provider object to know if they were ever called.
	 * 
	 * @param provider Provider to start logging.
	 * @throws IllegalArgumentException if provider is null.
	 * @see #stopLogging(JSABroadcastActionProvider)
	 */
	public void startLogging(JSABroadcastActionProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException();
		// Starting twice for the same provider keeps the first start time and does not reset the
		// handler.
		if (!mProviderMap.containsKey(provider)) {
			mProviderMap.put(provider, new BroadcastLogInfo());
			// Re-registers so the provider's actions are added to the filter; this also starts
			// handling if it was stopped.
			stopHandling();
			startHandling();
		}
	}

	/**
	 * Stops logging the given provider and returns the logged actions for the given provider.
	 * 
	 * @param provider Provider to stop logging.
	 * @return The logged actions for the specified provider since the last time the logging was started for that provider. Is non-null.
	 * @throws IllegalArgumentException if provider is null.
	 * @see #startLogging(JSABroadcastActionProvider)
	 * @see #getLoggedActions(JSABroadcastActionProvider, long)
	 */
	public Set<String> stopLogging(JSABroadcastActionProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException();
		// Removed first so the reset below builds a filter without this provider's actions.
		BroadcastLogInfo logInfo = mProviderMap.remove(provider);
		final Set<String> set;
		// An empty set is returned when the provider was never logged, so the result is never
		// null.
		if (logInfo == null)
			set = new HashSet<String>();
		else {
			resetHandler();
			// Broadcasts received at or after the start time count; for a start time of 1000,
			// actions last seen at 1000 or 1500 are returned and one at 999 is not.
			set = getLoggedActions(provider, logInfo.mLogStartTime);
		}
		return set;
	}

	/**
	 * Gets the logged actions for the specified provider since the specified start time.
	 * 
	 * @param provider Provider to get from.
	 * @param startTime The time to try and get broadcasts after that particular time.
	 * @return The actions that were called after the start time.
	 * @throws IllegalArgumentException if provider is null.
	 */
	public Set<String> getLoggedActions(JSABroadcastActionProvider provider, long startTime) {

		if (provider == null)
			throw new IllegalArgumentException();

		Set<String> loggedActions = new HashSet<String>();
		// Reads the provider's current actions, so actions the provider dropped since logging
		// began are not reported.
		Set<String> actions = provider.getActions();
		for (String action : actions) {
			Long time = mBroadcastTimeMap.get(action);
			// Only the most recent time per action is checked, so a broadcast after the start time
			// is still reported even if earlier ones came before it.
			if (time == null || time < startTime)
				continue;
			loggedActions.add(action);
		}

		return loggedActions;

	}

	/**
	 * Object used for logging.
	 * 
	 */
	private static final class BroadcastLogInfo {

		private final long mLogStartTime;

		/**
		 * Create a default object.<br>
		 * Updates mLogStartTime to the current time ({@link System#currentTimeMillis()}).
		 */
		BroadcastLogInfo() {
			mLogStartTime = System.currentTimeMillis();
		}

	}

}
