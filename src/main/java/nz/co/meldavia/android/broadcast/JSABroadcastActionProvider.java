package nz.co.meldavia.android.broadcast;

import java.util.Set;

/**
 * Interface for something that can provide a set of actions.
 * 
 * @see JSABroadcastHandler
 * @see JSAOneShotBroadcastHandler
 * @see JSALoggedBroadcastHandler
 * 
 */
public interface JSABroadcastActionProvider {

	/**
	 * Get the actions contained.
	 * 
	 * @return A set of all actions contained.
	 */
	public Set<String> getActions();

}
