/*
 * Finds the device's position for a subclass that receives each usable fix through
 * onLocationRetrieved and a final answer through onTerminate. It reads the last known fixes from
 * the GPS and network providers that both the granted permissions and an optional LocationConfig
 * allow. A fix that is recent and accurate enough is reported and the job finishes at once.
 * Otherwise it requests live updates on the same looper that runs a ticker, keeps the better fix
 * in mBestLocation, and ends on the first accurate enough fix, on the ticker or on an exception.
 * SynchronousJob wraps a private subclass and blocks on its monitor until onTerminate clears a
 * running flag.
 */
package nz.co.meldavia.android.background.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSAGetUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void>{
	public static final String LOCATION_CONFIG="location_config";
	/**
	 * Two minutes: how long live updates are awaited before the ticker gives up.
	 */
	protected static final long MAX_SEARCH_DURATION=2*60000l;//120000
	protected static final long REFRESH_DURATION=5*60000l;//300000
	protected static final long EXPIRATION_DURATION=24*3600000l;//86400000
	/**
	 * 2<<9 is 1024 metres: fixes with a larger accuracy radius are never reported or kept.
	 */
	protected static final long MAX_REPORTED_ACCURACY=2<<9;
	/**
	 * 2<<7 is 256 metres: a fix this accurate ends the search.
	 */
	protected static final long MAX_ACCEPTED_ACCURACY=2<<7;
	/**
	 * Instance copies of the defaults, so a subclass can tune them before execute runs; the
	 * synchronous subclass cuts the search to 5000 ms.
	 */
	protected long mMaxSearchDuration=MAX_SEARCH_DURATION;
	protected long mRefreshDuration=REFRESH_DURATION;
	protected long mExpirationDuration=EXPIRATION_DURATION;
	protected long mMaxReportedAccuracy=MAX_REPORTED_ACCURACY;
	protected long mMaxAcceptedAccuracy=MAX_ACCEPTED_ACCURACY;
	public static enum LocationConfig{
		FINE_ONLY,
		COARSE_ONLY,
		FINE_AND_COARSE
	}
	
	protected JSATickerRunnable mTickerRunnable;
	protected LocationListener mListener;
	protected Location mBestLocation;
	
	public static Bundle buildBundle(LocationConfig locationConfig){
		Bundle bundle=new Bundle();
		bundle.putSerializable(LOCATION_CONFIG,locationConfig);
		return bundle;
	}
	
	@Override
	public Void execute(Context context,Bundle parameters,Handler uiThreadHandler)throws Exception{
		final LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		long now=System.currentTimeMillis();
		boolean fineLocationEnabled=
				context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,context.getPackageName())==PackageManager.PERMISSION_GRANTED;
		boolean coarseLocationEnabled=
				context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,context.getPackageName())==PackageManager.PERMISSION_GRANTED;
		// The config only narrows what was granted: FINE_ONLY drops coarse, COARSE_ONLY drops
		// fine, and FINE_AND_COARSE, a missing key or a value of another type leaves both
		// permission results as they are.
		if(parameters!=null&&parameters.containsKey(LOCATION_CONFIG)&&parameters.get(LOCATION_CONFIG) instanceof LocationConfig){
			LocationConfig locationConfig=(LocationConfig)parameters.getSerializable(LOCATION_CONFIG);
			switch(locationConfig){
				case FINE_ONLY:
					coarseLocationEnabled=false;
					break;
				case COARSE_ONLY:
					fineLocationEnabled=false;
					break;
			}
		}
		// This also throws when the config removes the only permission that was granted.
		if(!fineLocationEnabled&&!coarseLocationEnabled)throw new Exception("No location permissions");
		List<Location>lastKnownLocations=new ArrayList<Location>();
		if(fineLocationEnabled){
			// getLastKnownLocation can return null, so the list size counts providers asked, not
			// fixes found.
			lastKnownLocations.add(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
		if(coarseLocationEnabled){
			lastKnownLocations.add(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		Location lastKnownLocation=null;
		// The size is 1 or 2 here, because the check above guarantees at least one provider.
		switch(lastKnownLocations.size()){
			case 1:
				lastKnownLocation=lastKnownLocations.get(0);
				break;
			case 2:
				lastKnownLocation=JSALocationUtil.betterLocation(lastKnownLocations.get(0),lastKnownLocations.get(1));
				break;
		}
		// Example: a 200 m fix taken 3 minutes ago passes (200 ≤ 256 and 180000 < 300000), so the
		// job finishes without asking for updates.
		if(lastKnownLocation!=null&&lastKnownLocation.getAccuracy()<=mMaxAcceptedAccuracy&&now-lastKnownLocation.getTime()<mRefreshDuration){
			onLocationRetrieved(lastKnownLocation);
			mBestLocation=lastKnownLocation;
			onTerminate(lastKnownLocation);
			if(getJobTerminator()!=null)getJobTerminator().terminate();
		}else{
			// Example: a 500 m fix two hours old fails the check above but passes here (500 ≤
			// 1024, within 24 hours), so it is reported and becomes the starting best while the
			// search goes on.
			if(lastKnownLocation!=null&&lastKnownLocation.getAccuracy()<=mMaxReportedAccuracy&&now-lastKnownLocation.getTime()<mExpirationDuration){
				onLocationRetrieved(lastKnownLocation);
				mBestLocation=lastKnownLocation;
			}
			final Handler locationServiceHandler=getLocationServiceHandler(uiThreadHandler);
			// tick() ends a search that found no accurate fix: it stops itself, removes the
			// listener and hands onTerminate whatever mBestLocation holds, which may be null.
			mTickerRunnable=new JSATickerRunnable(locationServiceHandler,mMaxSearchDuration){
				@Override
				public void tick(){
					mTickerRunnable.stop();
					LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					locationManager.removeUpdates(mListener);
					onTerminate(mBestLocation);
					if(getJobTerminator()!=null)getJobTerminator().terminate();
				}
			};
			mListener=new LocationListener(context);
			// Updates are delivered on the handler's looper, the same one the ticker uses, so
			// listener callbacks and the tick run on one thread.
			if(coarseLocationEnabled)locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,mListener,locationServiceHandler.getLooper());
			if(fineLocationEnabled){
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,mListener,locationServiceHandler.getLooper());
			}
			// Started only after both fields are set, because tick() reads mListener and the
			// listener reads mTickerRunnable.
			mTickerRunnable.start();
		}
		return null;
	}
	
	protected abstract void onTerminate(Location location);
	
	protected abstract void onLocationRetrieved(Location location);
	
	public Location getBestLocation(){
		return mBestLocation;
	}
	
	protected Handler getLocationServiceHandler(Handler uiThreadHandler){
		// The no-argument Handler binds to the calling thread's looper, so that thread must have
		// one.
		return new Handler();
	}
	
	@Override
	public Void handleException(Context context,Bundle parameters,Exception exception,Handler uiThreadHandler){
		LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(mListener!=null)locationManager.removeUpdates(mListener);
		onTerminate(mBestLocation);
		if(getJobTerminator()!=null)getJobTerminator().terminate();
		return null;
	}
	
	protected class LocationListener implements android.location.LocationListener{
		private Context mContext;
		
		private LocationListener(Context context){
			super();
			mContext=context;
		}
		
		@Override
		public void onProviderDisabled(String provider){}
		
		@Override
		public void onProviderEnabled(String provider){}
		
		@Override
		public void onStatusChanged(String provider,int status,Bundle extras){}
		
		@Override
		public void onLocationChanged(Location location){
			// Fixes between 256 and 1024 m are reported and merged into mBestLocation, but the
			// search continues; only fixes of 256 m or better fall through to finish it.
			if(location.getAccuracy()>mMaxReportedAccuracy)return;
			onLocationRetrieved(location);
			mBestLocation=JSALocationUtil.betterLocation(mBestLocation,location);
			if(location.getAccuracy()>mMaxAcceptedAccuracy)return;
			LocationManager locationManager=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(mListener);
			onTerminate(mBestLocation);
			if(getJobTerminator()!=null)getJobTerminator().terminate();
			// Stopping the ticker keeps tick() from calling onTerminate a second time.
			mTickerRunnable.stop();
		}
	}
	
	/**
	 * Waits only 5 seconds for live updates and delivers them on the caller's handler, so the
	 * waiting thread is not the one that has to run them.
	 */
	private static class SynchronousGetUserLocationJob extends JSAGetUserLocationJob{
		private boolean mIsRunning;
		
		@Override
		protected void onLocationRetrieved(Location location){}
		
		@Override
		protected synchronized void onTerminate(Location bestLocation){
			mIsRunning=false;
			notify();
		}
		
		@Override
		public Void execute(Context context,Bundle parameters,Handler uiThreadHandler)throws Exception{
			// Must be set before super.execute, which reads it when it builds the ticker.
			mMaxSearchDuration=5000l;
			// Set before super.execute, because the immediate path can call onTerminate, and so
			// clear the flag, inside that call.
			mIsRunning=true;
			return super.execute(context,parameters,uiThreadHandler);
		}
		
		@Override
		protected Handler getLocationServiceHandler(Handler uiThreadHandler){
			return uiThreadHandler;
		}
	}
	
	/**
	 * Runs the private job, then waits on its monitor until onTerminate clears mIsRunning and
	 * returns the best fix, which can be null.
	 */
	public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location>{
		@Override
		public Location execute(Context context,Bundle parameters,Handler uiThreadHandler,JSAStoppableProcess process)throws Exception{
			SynchronousGetUserLocationJob synchronousGetUserLocationJob=new SynchronousGetUserLocationJob();
			synchronousGetUserLocationJob.setJobTerminator(getJobTerminator());
			JSABackgroundJob.Helper.execute(synchronousGetUserLocationJob,context,parameters,uiThreadHandler,process,true);
			// the running flag is checked under the job's lock so a notify cannot be missed
			synchronized(synchronousGetUserLocationJob){
				while(synchronousGetUserLocationJob.mIsRunning){
					try{
						synchronousGetUserLocationJob.wait();
					}catch(InterruptedException e){
						// An interrupt is only logged; the loop goes back to waiting while the
						// flag is still set.
						JSALogUtil.e("error waiting on get user location job",e);
					}
				}
			}
			if(synchronousGetUserLocationJob.getJobTerminator()!=null)synchronousGetUserLocationJob.getJobTerminator().terminate();
			return synchronousGetUserLocationJob.getBestLocation();
		}
	}
}
