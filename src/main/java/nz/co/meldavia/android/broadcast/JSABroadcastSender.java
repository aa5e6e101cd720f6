package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Class to manage sending of actions as broadcast actions.
 * <p>
 * This class itself does not need to be instantiated.
 * 
 */
public abstract class JSABroadcastSender {

	/**
	 * Sends a broadcast to listeners with the given action. The broadcast action is a global action.
	 * <p>
	 * This is a standard call to {@link Context#sendBroadcast(Intent)}
	 * 
	 * @param context App context to be used to send broadcast to.
	 * @param action Action of the broadcast to be sent. An {@link Intent} will be created with the specified action and sent.
	 * @throws NullPointerException if either parameter is null.
	 */
	public static void sendBroadcast(@NonNull Context context, @NonNull String action) {

		// Checked explicitly so the error names the missing argument instead of failing deep
		// inside the platform call.
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (action == null)
			throw new NullPointerException("action cannot be null");
		// The intent carries only the action, with no extras, component or package, so every
		// registered receiver for that action may receive it.
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);

	}

	/**
	 * @param context App context to be used to send broadcast to.
	 * @param intent Intent of the broadcast to be sent.
	 * @throws NullPointerException if either parameter is null.
	 * @see #sendBroadcast(Context, String)
	 */
	public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {

		// The intent is sent as given; the caller decides its target, extras and flags.
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (intent == null)
			throw new NullPointerException("intent cannot be null");
		context.sendBroadcast(intent);

	}

}
