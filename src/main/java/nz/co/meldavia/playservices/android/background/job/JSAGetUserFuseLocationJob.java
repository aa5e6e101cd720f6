package nz.co.meldavia.playservices.android.background.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Class that will get and return the user's location.
 * Note: will use Fused Location Provider.
 */
public abstract class JSAGetUserFuseLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void>
        implements GooglePlayServicesClient.OnConnectionFailedListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener {
    /*
     * Bundle keys for the job's input.
     */
    public static final String GET_LAST_LOCATION = "get_last_location";
    public static final String LOCATION_PRIORITY = "location_request_type";

    /**
     * Constants for default values to use
     * See Javadocs of LocationRequest getters/setters for what these values may represent.
     */
    protected static final Float SMALLEST_DISPLACEMENT = null;
    protected static final Long FASTEST_INTERVAL = null;
    protected static final Long UPDATE_INTERVAL = null;

    protected static final Integer NUMBER_UPDATES = null;

    /**
     * Default limits for the location search.
     */
    protected static final long MAX_ACCEPTED_ACCURACY = 256; // In metres, will try to refresh until meets criteria or expired
    protected static final long EXPIRATION_DURATION = 86400000; // In millisecond, 86400000ms = 24hours
    protected static final long REFRESH_DURATION = 300000;// in millisecond, 300000 = 5 minutes

    protected static final long MAX_REPORTED_ACCURACY = 1024; // In metres, locations less accurate than this are not reported

    protected static final long MAX_SEARCH_DURATION = 120000; //120000 = 2 minutes, search duration here.


    /**
     * Members
     */
    // Context to build the GoogleApiClient
    protected Context mContext;

    private JSAStoppableProcess mStoppable;
    // Client to retrieve the location through
    private GoogleApiClient mGoogleApiClient;
    protected Handler mUiThreadHandler;

    /**
     * Location Objects
     */
    // The best location retrieved so far
    protected Location mBestLocation;
    protected int mLocationRequestPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    // Controls whether the last known location is used instead of polling for a new one
    protected LastLocationMode mLastLocationMode = LastLocationMode.DISABLED;
    // Minimum displacement between location updates, if set
    protected Float mSmallestDisplacement = SMALLEST_DISPLACEMENT;
    protected Long mFastestUpdateInterval = FASTEST_INTERVAL;
    protected Long mUpdateInterval = UPDATE_INTERVAL;
    protected Integer mNumberUpdates = NUMBER_UPDATES;

    // Location Listener class that will handle when the location is updated by the provider
    protected LocationListener mListener;
    // How long to try and retrieve the users location before timeout
    protected long mMaxSearchDuration = MAX_SEARCH_DURATION;
    // How long before the last location should be refreshed
    protected long mRefreshDuration = REFRESH_DURATION;
    // How long before a location completely expires
    // Note: expired locations will not be reported.
    protected long mExpirationDuration = EXPIRATION_DURATION;
    // The maximum accuracy reported in metres, if the accuracy is higher than the
    // max reported accuracy then the location is rejected
    protected long mMaxReportedAccuracy = MAX_REPORTED_ACCURACY;
    // The maximum accuracy accepted in metres, if current accuracy is good enough we can stop looking for updates
    protected long mMaxAcceptedAccuracy = MAX_ACCEPTED_ACCURACY;

    /**
     * Handler to wait until the location timeout time is reached and the job could/should stop
     */
    protected JSATickerRunnable mTickerRunnable;


    /**
     * true maps to LAST_LOCATION_OR_NULL, which can report a null location; LAST_LOCATION_OR_POLL
     * has to be passed directly.
     */
    public static Bundle buildBundle(boolean useLastLocation) {
        return JSAGetUserFuseLocationJob.buildBundle((useLastLocation ? LastLocationMode.LAST_LOCATION_OR_NULL : LastLocationMode.DISABLED));
    }
    public static Bundle buildBundle(LastLocationMode lastLocationMode) {
        if(lastLocationMode == null) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();

        // Stored by name so execute can rebuild it with valueOf.
        bundle.putString(GET_LAST_LOCATION, lastLocationMode.name());

        return bundle;
    }
    /**
     * This bundle holds only the priority; the last-location mode stays DISABLED unless set
     * separately.
     */
    public static Bundle buildBundle(int requestPriority) {
        Bundle bundle = new Bundle();

        bundle.putInt(LOCATION_PRIORITY, requestPriority);

        return bundle;
    }


    @Override
    public Void execute(@NonNull Context context, @Nullable Bundle bundle, @NonNull Handler uiThreadHandler, @Nullable JSAStoppableProcess stoppable) throws Exception {
        mContext = context;
        mStoppable = stoppable;
        mUiThreadHandler = uiThreadHandler;
        if (bundle != null && bundle.containsKey(LOCATION_PRIORITY)) {
            mLocationRequestPriority = bundle.getInt(LOCATION_PRIORITY);
        }
        if (bundle != null && bundle.containsKey(GET_LAST_LOCATION)) {
            // valueOf throws on a name that is not a LastLocationMode constant; the exception goes
            // to the job's exception handling.
            mLastLocationMode = LastLocationMode.valueOf(bundle.getString(GET_LAST_LOCATION));
        }

        // Check permissions before requesting location
        boolean hasAccessFineLocationPermission = (mContext.getPackageManager().checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        boolean hasAccessCoarseLocationPermission = (mContext.getPackageManager().checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);

        // Throws exception if no location permission obtained
        if (!(hasAccessFineLocationPermission || hasAccessCoarseLocationPermission)) {
            throw new Exception("No location permissions");
        }

        // Create a new location client, using the enclosing class to handle callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connect the client.
        mGoogleApiClient.connect();

        // The result is delivered through onLocationRetrieved and onTerminate from the connection
        // callbacks; this return comes before any location exists.
        return null;
    }



    /**
     * Location Client methods
     */
    // Called when Google Play Services is connected
    @Override
    public void onConnected(Bundle dataBundle) {
        JSALogUtil.i("Location Client: Connected");

        if (mStoppable != null && mStoppable.isStopped()) {
            // The stop may have been requested while the client was still connecting, so cleanup
            // runs here before any location is read or requested.
            this.terminate();
        } else {
            long currentTime = System.currentTimeMillis();

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            boolean hasLastLocation = (lastLocation != null);

            boolean lastLocationIsAcceptable = (hasLastLocation && lastLocation.getAccuracy() <= mMaxAcceptedAccuracy);
            // Age is measured against the device's wall clock; with mRefreshDuration at 300000, a
            // fix taken six minutes ago is not current.
            boolean lastLocationIsCurrent = (hasLastLocation && (currentTime - lastLocation.getTime() < mRefreshDuration));

            boolean useLastLocationOrPollValid = (mLastLocationMode == LastLocationMode.LAST_LOCATION_OR_POLL && hasLastLocation);
            // This mode accepts the last location even when it is null, so onLocationRetrieved and
            // onTerminate may receive null.
            boolean useLastLocationOrNullValid = (mLastLocationMode == LastLocationMode.LAST_LOCATION_OR_NULL);


            // Consider last location accepted if
            //   1. It is found and meets the accuracy and current time criteria OR
            //   2. LAST_LOCATION_OR_NULL mode is active OR
            //   3. LAST_LOCATION_OR_POLL mode is active and it is found
            if ((lastLocationIsAcceptable && lastLocationIsCurrent) || useLastLocationOrNullValid || useLastLocationOrPollValid) {
                mBestLocation = lastLocation;

                // Call implementers location retrieved
                this.onLocationRetrieved(mBestLocation);
                this.terminate();
            } else {
                // A stale or coarse last location can still be reported while polling goes on,
                // provided it is within 1024 m and younger than 24 hours by default.
                if (hasLastLocation && lastLocation.getAccuracy() <= mMaxReportedAccuracy && currentTime - lastLocation.getTime() < mExpirationDuration) {
                    // Call implementers location retrieved
                    this.onLocationRetrieved(lastLocation);
                    mBestLocation = lastLocation;

                }
                Handler locationServiceHandler = this.getLocationServiceHandler(mUiThreadHandler);

                mTickerRunnable = new JSATickerRunnable(locationServiceHandler, mMaxSearchDuration) {

                    @Override
                    public void tick() {
                        // The ticker fires once after mMaxSearchDuration; stopping it here keeps
                        // it from firing again before terminate runs.
                        JSAGetUserFuseLocationJob.this.mTickerRunnable.stop();
                        // Timeout has been reached and we should stop
                        terminate();
                    }
                };
                mListener = new LocationListener();

                LocationRequest locationRequest = LocationRequest.create();
                // The provider's expiration and the ticker share one duration, so updates end and
                // the job terminates at about the same time.
                locationRequest.setExpirationDuration(mMaxSearchDuration);
                locationRequest.setPriority(mLocationRequestPriority);
                if (mSmallestDisplacement != null) {
                    locationRequest.setSmallestDisplacement(mSmallestDisplacement);
                }
                if (mFastestUpdateInterval != null) {
                    locationRequest.setFastestInterval(mFastestUpdateInterval);
                }
                if (mUpdateInterval != null) {
                    locationRequest.setInterval(mUpdateInterval);
                }
                if (mNumberUpdates != null) {
                    locationRequest.setNumUpdates(mNumberUpdates);
                }

                // This must run before mTickerRunnable.start(), so the timeout never fires ahead
                // of the request being registered.
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, locationRequest, mListener);

                // Start the handler to fail after max search duration time if the location listener has not updated
                mTickerRunnable.start();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Display the connection status
        JSALogUtil.i("Location Client: Disconnected");
    }

    /*
     * Called by Location Services if the attempt to
     * connect to Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Display the connection status
        JSALogUtil.i("Location Client: Connection Failed. Check the device has Google Play Services installed.");
        // Finish runnables and terminate job
        terminate();
    }

    private void terminate() {
        // removeLocationUpdates and disconnect need a connected client; terminate can run after a
        // failed connection, where neither applies.
        if (mListener != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mListener);
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (mTickerRunnable != null) {
            mTickerRunnable.stop();
        }
        // A stopped process gets no onTerminate callback, but the job terminator below is still
        // called.
        if (mStoppable == null || !mStoppable.isStopped()) {
            // Call implementers on being terminated
            this.onTerminate(mBestLocation);
        }
        JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator jobTerminator = this.getJobTerminator();
        if (jobTerminator != null) {
            jobTerminator.terminate();
        }
    }

    /**
     * Location Listener
     */
    protected class LocationListener implements com.google.android.gms.location.LocationListener {
        /**
         * Define the callback method that receives location updates
         */
        @Override
        public void onLocationChanged(Location dataLocation) {
            if (mStoppable != null && mStoppable.isStopped()) {
                JSAGetUserFuseLocationJob.this.terminate();
            } else {
                // Fixes coarser than mMaxReportedAccuracy are dropped without updating
                // mBestLocation.
                if (dataLocation.getAccuracy() > mMaxReportedAccuracy) {
                    // Location is less accurate than the reported limit, ignore it
                } else {
                    // Call implementers location retrieved
                    onLocationRetrieved(dataLocation);
                    // Check if new location is better than current
                    mBestLocation = JSALocationUtil.betterLocation(mBestLocation, dataLocation);

                    // If satisfactory to close updates then finish job
                    if (!(dataLocation.getAccuracy() > mMaxAcceptedAccuracy)) {
                        // Any accepted fix ends the search, even when betterLocation kept an
                        // earlier location as the best.
                        JSAGetUserFuseLocationJob.this.terminate();
                    }
                }
            }
        }
    }

    /**
     * @param locationServiceHandler  The UI thread handler; returns the handler to run the ticker runnable on
     */
    protected Handler getLocationServiceHandler(Handler locationServiceHandler) {
        // By default create a new handler on the current thread
        Handler handler = new Handler();
        return(handler);
    }

    /**
     * Error Handler
     */
    @Override
    public Void handleException(Context context, Bundle input, Exception ex, Handler handler) {
        ex.printStackTrace();

        this.terminate();
        // If there was an exception then we can't trust we have the correct location so return null
        return null;
    }

    /**
     * Methods for finished/error events
     */
    /**
     * On location retrieved
     * @param dataLocation  The location returned (has not been compared with future locations retrieved)
     */
    protected abstract void onLocationRetrieved(Location dataLocation);

    /**
     * Executed when the job has terminated.
     * @param bestLocationRetrieved  The best location retrieved throughout the duration of the search (if one was found)
     */
    protected abstract void onTerminate(Location bestLocationRetrieved);

    public enum LastLocationMode {
        DISABLED,
        LAST_LOCATION_OR_NULL,
        LAST_LOCATION_OR_POLL
    }


    /**
     * Static Classes
     */

    public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location> {
        @Override
        public Location execute(Context context, @Nullable Bundle bundle, Handler handler, JSAStoppableProcess stoppable) throws Exception {
            // Nested private class for this job
            final SynchronousGetUserLocationJob job = new SynchronousGetUserLocationJob();
            final JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator jobTerminator = this.getJobTerminator();
            // The inner job's terminate always calls its terminator, even when a stopped process
            // skips onTerminate, so the waiting thread is released there before the outer job ends.
            job.setJobTerminator(new JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator() {
                @Override
                public void terminate() {
                    job.onTerminate(job.mBestLocation);
                    if (jobTerminator != null) {
                        jobTerminator.terminate();
                    }
                }
            });

            // The inner job connects its client and returns; its location arrives through
            // callbacks while this thread waits below.
            JSABackgroundJob.Helper.execute(job, context, bundle, handler, stoppable, true);

            // Checked under the job's monitor, so a notify from onTerminate between the check and
            // the wait cannot be missed; onTerminate clears mIsRunning and calls notify().
            synchronized (job) {
                while (job.mIsRunning) {
                    try {
                        job.wait();
                    } catch (InterruptedException ex) {
                        JSALogUtil.e("error waiting on get user location job", ex);
                    }
                }
            }
            if ((job.getJobTerminator()) != null) {
                job.getJobTerminator().terminate();
            }

            return job.mBestLocation;
        }
    }

    private static class SynchronousGetUserLocationJob extends JSAGetUserFuseLocationJob {
        /**
         * Fields
         */
        private boolean mIsRunning;

        @Override
        public Void execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppable) throws Exception {
            // Set max search duration to 5 seconds for when run in synchronous job
            this.mMaxSearchDuration = 5000;
            this.mIsRunning = true;
            return super.execute(context, bundle, handler, stoppable);
        }

        @Override
        protected Handler getLocationServiceHandler(Handler locationServiceHandler) {
            // Return the UI thread handler so the location service is called on the UI thread instead
            return(locationServiceHandler);
        }

        @Override
        protected void onLocationRetrieved(Location dataLocation) {
            // Do nothing
        }

        @Override
        protected synchronized void onTerminate(Location bestLocationRetrieved) {
            mIsRunning = false;
            notify();
        }
    }
}
