package nz.co.meldavia.android.task;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;
import nz.co.meldavia.android.background.job.JSAGetUserLocationJob;

/**
 * AsyncTask to get the user's current location.  A calling Activity
 * just needs to override onPostExecute(Location) and call execute().
 * 
 * Users of this AsyncTask should ensure that they have the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
 * permissions.
 */
public abstract class JSAGetUserLocationAsyncTask extends JSABackgroundJobMultiAsyncTask {
	
	public JSAGetUserLocationAsyncTask(Context context) {
		this(context, null);
	}
	
	public JSAGetUserLocationAsyncTask(Context context, Bundle extras) {
		// The job runs on a handler thread rather than the default thread type.
		super(new JSAGetUserLocationJob.SynchronousJob(), context, extras, ThreadType.HANDLER_THREAD);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected final void onPostExecute(List<Object> mObjects) {
		super.onPostExecute(mObjects);
		
		Location mLocation = null;
		if(mObjects != null && mObjects.size() != 0) {
			// Only the first result is used. A null or empty list reaches the subclass as a null
			// Location, so onPostExecute(Location) must handle null.
			mLocation = (Location) mObjects.get(0);
		}
		
		// Dispatches to the abstract overload. The list overload is final, so subclasses only ever
		// see the unpacked Location.
		onPostExecute(mLocation);
	}

	protected abstract void onPostExecute(Location mLocation);
}
