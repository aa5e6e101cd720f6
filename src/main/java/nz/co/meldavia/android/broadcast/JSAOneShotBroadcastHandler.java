package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Base broadcast handler that allows for the handler to automatically stop listening to the specified broadcasts.
 * 
 */
public abstract class JSAOneShotBroadcastHandler extends JSABroadcastHandler {

	/**
	 * Creates an object with the given context.
	 * <p>
	 * This also specifies that it will handle exceptions.<br>
	 * This also specifies that it does not process broadcasts up front when the object is instantiated.<br>
	 * This also specifies that there are initially no broadcasts to be listened to.
	 * 
	 * @param context Context to use for the receiving of the broadcasts.
	 */
	public JSAOneShotBroadcastHandler(Context context) {
		this(context, false);
	}

	/**
	 * Creates an object with the given context and start handling specifier.
	 * <p>
	 * This also specifies that it will handle exceptions.<br>
	 * This also specifies that there are initially no broadcasts to be listened to.
	 * 
	 * @param context Context to use for the receiving of the broadcasts.
	 * @param fireUpFront True to set it to process broadcasts right when it is constructed, other wise false.
	 * @see #handleBroadcast(String, Intent)
	 */
	public JSAOneShotBroadcastHandler(Context context, boolean fireUpFront) {
		this(context, fireUpFront, new String[0]);
	}

	/**
	 * Creates an object with the given context and the specified broadcasts to listen for.
	 * <p>
	 * This also specifies that it will handle exceptions.<br>
	 * This also specifies that it does not process broadcasts up front when the object is instantiated.
	 * 
	 * @param context Context to use for the receiving of the broadcasts.
	 * @param actions All actions to listen for.
	 */
	public JSAOneShotBroadcastHandler(Context context, String... actions) {
		this(context, false, actions);
	}

	/**
	 * Creates an object with the given context and the specified broadcasts to listen for.
	 * <p>
	 * This also specifies that it will handle exceptions.
	 * 
	 * @param context Context to use for the receiving of the broadcasts.
	 * @param fireUpFront True to set it to process broadcasts right when it is constructed, other wise false.
	 * @param actions All actions to listen for.
	 * @see #handleBroadcast(String, Intent)
	 */
	public JSAOneShotBroadcastHandler(Context context, boolean fireUpFront, String... actions) {
		this(context, true, fireUpFront, actions);
	}

	/**
	 * Creates an object with the given context and flags and the specified broadcasts to listen for.
	 * 
	 * @param context Context to use for the receiving of the broadcasts.
	 * @param handleExceptions True to catch certain exceptions, false to throw them.
	 * @param fireUpFront True to set it to process broadcasts right when it is constructed, other wise false.
	 * @param actions All actions to listen for.
	 * @see #handleBroadcast(String, Intent)
	 */
	public JSAOneShotBroadcastHandler(Context context, boolean handleExceptions, boolean fireUpFront,
			String... actions) {
		// The receiver must exist before calling super, so it is created empty and linked to this
		// handler on the next line.
		super(context, new InternalBroadcastReceiver(), handleExceptions, actions);
		((InternalBroadcastReceiver) getReceiver()).mHandler = this;
		// When firing up front, the subclass can finish at once and registration is skipped;
		// otherwise the handler registers straight away.
		if (!fireUpFront || !handleBroadcast(null, null))
			// check to call parent, if fire up front not specified, or if nothing happened
			super.startHandling();
	}

	@Override
	public void startHandling() {
		if (!mHandling)
			// check to run, if not handling
			if (!handleBroadcast(null, null))
				// if nothing was handled, then call super
				super.startHandling();
	}

	/**
	 * Method to be overridden to now handle each broadcast.
	 * <p>
	 * The following rules are expected of this method:
	 * <ol>
	 * <li>When called due to a previous {@link #startHandling()}, if this method returns true, the handler is stopped. Otherwise, it keeps
	 * on being registered to receive broadcasts.
	 * <li>When called in the constructor, if this method returns true, the handler is never started and it is not registered to receive
	 * broadcasts. Otherwise it will be registered to receive broadcasts, and any future calls to this method will follow rule 1.
	 * <li>When called directly by any other class, this method is never registered to receive broadcasts.
	 * </ol>
	 * 
	 * @param action The action of the received broadcast. Can be null if called by a non-broadcast method.
	 * @param intent The contents of the received broadcast. Can be null if called by a non-broadcast method.
	 * @return True is the handler is now done and no longer needs to receive broadcast messages, false if not (continue to receive
	 *         messages).
	 */
	protected abstract boolean handleBroadcast(String action, Intent intent);

	protected static class InternalBroadcastReceiver implements JSABroadcastReceiver {

		protected JSAOneShotBroadcastHandler mHandler;

		@Override
		public void onReceiveBroadcast(String action, Intent intent) {
			// handleBroadcast runs on the broadcast thread, outside the handler's lock.
			boolean handled = mHandler.handleBroadcast(action, intent);
			// A true result unregisters the receiver, so later broadcasts for these actions are no
			// longer delivered.
			if (handled)
				mHandler.stopHandling();
		}

	}

}
