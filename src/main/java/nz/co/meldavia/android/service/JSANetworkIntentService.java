package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Custom service that will 'wake' the device while it's processing, and have a WiFi lock
 * active while processing.  This is to be used with network traffic.
 */
public abstract class JSANetworkIntentService extends JSAAwakeIntentService
{
    public JSANetworkIntentService( String name, String lockName )
    {
        // Prefixes keep the wake and wifi lock tags distinct even though they are built from the
        // same lockName.
        super( name, "wake:" + lockName );
        this.mWifiLockName = "wifi:" + lockName;
    }

    public JSANetworkIntentService( String name, String lockName, int maxThreadCount )
    {
        super( name, "wake:" + lockName, maxThreadCount );
        this.mWifiLockName = "wifi:" + lockName;
    }

    public JSANetworkIntentService( String name, String lockName, int maxThreadCount, long logFrequencyMillis )
    {
        super( name, "wake:" + lockName, maxThreadCount, logFrequencyMillis );
        this.mWifiLockName = "wifi:" + lockName;
    }

    /**
     * super.onStart acquires the wake lock first, so the wake lock is held before the wifi lock.
     */
    @Override
    public void onStart( Intent intent, int startId )
    {
        super.onStart( intent, startId );

        // make sure we don't already have the wifi lock, then acquire it
        if( !this.getWifiLock( this.getApplicationContext() ).isHeld() )
        {
            // As with the wake lock, acquire only once because this lock is reference counted.
            this.getWifiLock( this.getApplication() ).acquire();
        }

        // log the event
        JSALogUtil.i( "acquiring wifi lock (" + this.getServiceName() + ")", JSANetworkIntentService.class, this.getClass() );
    }

    @Override
    public void onDestroy()
    {
        // The wake lock is released first, in super, and then the wifi lock. This message is
        // logged even when no wifi lock was held.
        super.onDestroy();

        // make sure the wifi lock is held, release it if we have it
        if( this.getWifiLock( this.getApplicationContext() ).isHeld() )
        {
            this.getWifiLock( this.getApplicationContext() ).release();
        }

        // log the event
        JSALogUtil.i( "releasing wifi lock (" + this.getServiceName() + ")", JSANetworkIntentService.class, this.getClass() );
    }

////////////////////////////////
    // Data Members
    ////////////////////////////////

    protected String mWifiLockName; // the name of our wifi lock, used to identify our processing
    protected WifiManager.WifiLock mWifiLock; // the wifi lock we use

////////////////////////////////
    // Methods
    ////////////////////////////////

    /**
     * Gets or creates the {@link WifiManager.WifiLock} for this {@link android.app.Service}.
     * @param context The context to get our wifi lock from.
     * @return The system {@link WifiManager.WifiLock} object for this service.
     */
    synchronized protected WifiManager.WifiLock getWifiLock( Context context )
    {
        if( this.mWifiLock != null )
        {
            return this.mWifiLock;
        }
        WifiManager mgr = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        this.mWifiLock = mgr.createWifiLock( WifiManager.WIFI_MODE_FULL, this.mWifiLockName );
        // Each acquire needs a matching release, so the callers check isHeld to keep the count at
        // one.
        this.mWifiLock.setReferenceCounted( true );
        return this.mWifiLock;
    }
}
