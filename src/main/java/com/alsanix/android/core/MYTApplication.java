/*
 * Process-wide hub that boots shared services in onCreate and hands them out through static
 * getters backed by static fields, with sInstance set in the constructor so those getters work
 * from then on. onCreate sets up the image loader, billing, the crash handler and lifecycle
 * tracking, and later calls rely on that having run. Billing flows from startSetup into
 * onIabSetupFinished, then refreshPurchases or refreshInventory, whose results land in the shared
 * MYTApplicationModel. The activity lifecycle callbacks keep a started-activity count that
 * isAppInForeground reads.
 */
package com.alsanix.android.core;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.alsanix.android.R;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.service.MYTWifiConnectedBroadcastReceiver;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTBillingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Inventory;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.core.Persister;

/**
 * Application instance that gives us a context object that can be used to do application related data, environmental checks.
 * Also, helpers for getting the model and controller to use.
 */
public final class MYTApplication extends JSAApplication implements
    IabHelper.OnIabSetupFinishedListener,
    IabHelper.QueryInventoryFinishedListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    Application.ActivityLifecycleCallbacks {
  public static final boolean DEBUG_INITIALISE_DATABASE = true;
  /**
   * Returned by isDebugProxy, which lets the base class decide whether to use getDebugProxyHost
   * and getDebugProxyHostPort.
   */
  public static final boolean DEBUG_PROXY = false;
  public static final boolean DEBUG_CREATE_ACTIVITY_RELOAD_MODEL = false;

  /**
   * getTracker builds trackers only for APP_TRACKER and FLAVOR_TRACKER; asking it for
   * DEBUG_TRACKER throws IllegalArgumentException.
   */
  public enum TrackerName {
    APP_TRACKER, // Tracker used only in this app.
    FLAVOR_TRACKER, // Tracker used by all the apps from a company. eg: ProductName1 1 and ProductName1 2.
    DEBUG_TRACKER
  }

  /**
   * Cache of one Tracker per name, read and filled only inside the synchronized getTracker.
   */
  private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
  /**
   * One builder shared by the loader defaults and the fade-in options; onCreate gives it the
   * fade-in displayer after the loader defaults are built, so only later builds fade.
   */
  private static DisplayImageOptions.Builder defaultOptionsBuilder;
  private static ImageLoader sImageLoader;
  private static MYTDbHelper sDbHelper;
  private static DisplayImageOptions sFadeInImageOptions;
  private static ObjectMapper sJsonMapper;
  private static Persister sXmlMapper;
  private static IabHelper sIabHelper;
  private static LocationListener sLocationListener;
  private String base64EncodedPublicKey;
  private static GoogleApiClient sGoogleApiClient;
  private static MYTApplication sInstance;
  private static MYTApplicationModel sApplicationModel;
  private static MYTMediaMixin sMediaPlayerMixin;
  /**
   * Null until setupIsTablet runs, which marks the value as not yet computed.
   */
  private static Boolean sIsTablet;
  protected static ObjectMapper sObjectMapper;
  private static NotificationManager sNotificationManager;
  private MYTGeoFenceUtil.MYTGeoFenceHelper sGeoFenceHelper;


  private boolean mFacebookActivated;
  /**
   * Set by the uncaught-exception handler installed in onCreate, and read through didAppCrash.
   */
  private static boolean sCrashOccurred;

  private static MYTColorPalette sColorPalette;

  protected static Handler sUiThreadHandler; // static handle to the UI's thread so that we can run items on it.
  /**
   * Id of the thread that ran onCreate; runOnUiThread compares the calling thread's id against it.
   */
  protected static long sUiThreadId;


  /**
   * Publishing the instance here, before onCreate, lets getContext, getApplication and isDebugging
   * work as soon as the object exists; getContext throws NullPointerException if it is called
   * earlier.
   */
  public MYTApplication() {
    super();
    sInstance = this;
  }

  @Override
  protected JSAModel constructModel() {
    // getApplicationModel casts the base-class model back to this type, so this must stay an
    // MYTApplicationModel.
    MYTApplicationModel model =  new MYTApplicationModel(this);
    return model;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Allows us to install a default handler so that we can connect to the raygun.com reporting tool.
    MYTRaygunUtil.configure();

    // UI thread handling.
    sUiThreadHandler = new Handler();
    sUiThreadId = Thread.currentThread().getId();

    if (isDebugging()) {
    }

    // Image loader.
    defaultOptionsBuilder = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565);

    StorageUtils.getCacheDirectory(getApplicationContext());

    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .defaultDisplayImageOptions(defaultOptionsBuilder.build())
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new WeakMemoryCache())
        .memoryCacheSizePercentage(13) // 13%
        .build();

    // The loader is initialised with options built before the fade-in displayer is added, so
    // images loaded with the default options appear without a fade.
    sImageLoader = ImageLoader.getInstance();
    sImageLoader.init(config);
    // Fades in over 1000 ms for images coming from the network or disk, but not for those taken
    // from the memory cache.
    defaultOptionsBuilder.displayer(new FadeInBitmapDisplayer(1000, true, true, false));
    sFadeInImageOptions = defaultOptionsBuilder.build();

    // Billing / URL access....
    try {
      base64EncodedPublicKey = MYTBillingUtil.getApplicationPublicKey(getContext());
      sIabHelper = new IabHelper(this, base64EncodedPublicKey);
      sIabHelper.startSetup(this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    JSAActionBarUtil.forceActionBarOverflow(this);

    sMediaPlayerMixin = new MYTMediaMixin();

    // Perform this here as we may use the result in the debugging.
    setupIsTablet(this);

    sNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // The previous handler is captured before it is replaced, so the new handler can pass each
    // crash on to it.
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    // Set the unhandled exception handler that will allow us to report crashes.
    Thread.UncaughtExceptionHandler appHandler = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {

        sCrashOccurred = true;

        // Clears every notification the app posted, so none stays behind after the process dies.
        sNotificationManager.cancelAll();

        // Delegating keeps the platform's normal crash handling, including ending the process,
        // after the flag is set.
        defaultHandler.uncaughtException(thread, ex);
      }
    };

    Thread.setDefaultUncaughtExceptionHandler(appHandler);

    FacebookSdk.sdkInitialize(getApplicationContext());

    // Feeds onActivityStarted and onActivityStopped, which keep the count behind
    // isAppInForeground.
    registerActivityLifecycleCallbacks(this);

  }

  public static boolean didAppCrash() { return sCrashOccurred; }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // getDbHelper creates a helper if none exists, so this can open a helper only to close it; the
    // field is then nulled so a later getDbHelper builds a fresh one.
    this.getDbHelper().close();
    sDbHelper = null;

    if (sIabHelper != null) {
      sIabHelper.dispose();
    }
    sIabHelper = null;

    if (sMediaPlayerMixin != null) {
      sMediaPlayerMixin.stop();
    }
    sMediaPlayerMixin = null;
  }

  @Override
  public boolean isDebugProxy() {
    return DEBUG_PROXY;
  }

  @Override
  protected String getDebugProxyHost() {
    return "192.168.6.9";
  }

  @Override
  protected int getDebugProxyHostPort() {
    return 8888;
  }

  @Override
  protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
    if (isDebug()) {
    }
    return false;
  }

  public static boolean isDebugging() {
    // Returns false until the constructor has set sInstance, so it can be called at any time.
    return sInstance != null ? sInstance.isDebug() : false;
  }

  // Allows you to get a context from outside one of the activities.
  public static Context getContext() {
    return sInstance.getApplicationContext();
  }

  public static MYTApplication getApplication() {
    return sInstance;
  }

  /**
   * Lazily creates one helper on the application context; it returns null if no instance has been
   * constructed yet.
   */
  public static synchronized MYTDbHelper getDbHelper() {
    if (sDbHelper == null && sInstance != null) {
      sDbHelper = new MYTDbHelper(sInstance.getApplicationContext());
    };
    return sDbHelper;
  }

  /**
   * This mapper ignores JSON properties that have no matching field, and it reads and writes dates
   * as local date-time text with no zone, formatted with the default locale.
   */
  public static synchronized ObjectMapper getJsonMapper() {
    if (sJsonMapper == null) {
      sJsonMapper = new ObjectMapper();
      sJsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
      sJsonMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()));
    }
    return sJsonMapper;
  }

  public static synchronized Persister getXmlMapper() {
    if (sXmlMapper == null) {
      sXmlMapper = new Persister();
    }
    return sXmlMapper;
  }

  public static synchronized ImageLoader getImageLoader() {
    return sImageLoader;
  }

  public static synchronized DisplayImageOptions getFadeInImageLoaderOptions() {
    return sFadeInImageOptions;
  }

  /**
   * Hands out the shared builder itself, which already carries the fade-in displayer, so any
   * change a caller makes also affects later builds from it.
   */
  public static synchronized DisplayImageOptions.Builder getFadeInImageLoaderOptionsBuilder() {
    return defaultOptionsBuilder;
  }

  /**
   * Recreates the mixin when onTerminate has cleared it, so callers always get a non-null value.
   */
  public static synchronized MYTMediaMixin getMediaPlayerMixin() {
    if (sMediaPlayerMixin == null) {
      sMediaPlayerMixin = new MYTMediaMixin();
    }
    return sMediaPlayerMixin;
  }

  /**
   * The tablet check runs once; after that the cached answer is returned whatever context is
   * passed.
   */
  public static synchronized Boolean getIsTablet(@NonNull Context context) {
    if (sIsTablet == null) {
      setupIsTablet(context);
    }
    return sIsTablet;
  }

  private static void setupIsTablet(@NonNull Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(dm);

    int width = dm.widthPixels;
    int height = dm.heightPixels;
    int dens = dm.densityDpi;

    // Pixels divided by densityDpi give inches; 1080x1920 at 480 dpi gives 2.25 by 4 inches, a
    // diagonal of about 4.59, so not a tablet, while 1600x2560 at 320 dpi gives 5 by 8, about
    // 9.43, so a tablet.
    double wi = (double)width / (double)dens;
    double hi = (double)height / (double)dens;

    double x = Math.pow(wi,2);
    double y = Math.pow(hi,2);

    // Screens with a diagonal above 6 inches count as tablets.
    double screenInches = Math.sqrt(x + y);
    sIsTablet = (screenInches > 6);
  }

  /**
   * Gets the default {@link Tracker} for this {@link Application}.
   * @return tracker
   */
  synchronized public static Tracker getTracker(TrackerName trackerId) {

    // A tracker is built the first time a name is asked for; every later call returns the cached
    // instance.
    if (!mTrackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());

      // The config file not support having multiple ids, so we work around it by pulling the ID from a manually injected string
      Tracker t;
      if(trackerId == TrackerName.APP_TRACKER){
        t = analytics.newTracker("UA-00000000-0");
      }else if (trackerId == TrackerName.FLAVOR_TRACKER){
        // The flavor tracker id comes from a string resource, so each build flavor can supply its
        // own.
        String stringId = getContext().getString(R.string.ga_tracking_id);
        t = analytics.newTracker(stringId);
      }
      else {
        throw new IllegalArgumentException("Unknown tracker id: "+trackerId);
      }

      // Applied to every new tracker before it is cached, so cached trackers already have it
      // enabled.
      t.enableAdvertisingIdCollection(true);

      mTrackers.put(trackerId, t);
    }

    return mTrackers.get(trackerId);
  }

  public static MYTApplicationModel getApplicationModel() {
    // Valid only after the base class has built the model through constructModel.
    return (MYTApplicationModel)MYTApplication.getApplication().getModel();
  }

  /**
   * A plain mapper with Jackson defaults, separate from getJsonMapper; by default it throws on
   * unknown JSON properties.
   */
  public static synchronized ObjectMapper getObjectMapper() {
    if (sObjectMapper == null) {
      sObjectMapper = new ObjectMapper();
    }
    return sObjectMapper;
  }

  // Useful for running code on the UI's thread handler...
  public static final void runOnUiThread(Runnable action) {
    // On the UI thread the action runs at once and finishes before this returns; from any other
    // thread it is queued and runs later. Both paths need onCreate to have set the handler and
    // thread id.
    if (Thread.currentThread().getId() != sUiThreadId) {
      sUiThreadHandler.post(action);
    } else {
      action.run();
    }
  }

  /**
   * Registers a BroadcastReceiver that is notified of network connectivity changes.
   */
  @Override
  protected void initialiseApplication() {

    super.initialiseApplication();

    // A new MYTWifiConnectedBroadcastReceiver is registered on the application for
    // CONNECTIVITY_ACTION broadcasts.
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    final BroadcastReceiver mReceiver = new MYTWifiConnectedBroadcastReceiver();
    this.registerReceiver(mReceiver, filter);

    MYTUtil.setAppLanguage();
  }

  public static IabHelper getIabHelper() {
    return sIabHelper;
  }

  @Override
  public void onIabSetupFinished(IabResult result) {
    // On failure the result is logged in debug and, unless the response code is 3 or -1001, sent
    // as an exception tagged with its response code and message.
    if (!result.isSuccess()) {
      if (MYTApplication.isDebugging()) {
        JSALogUtil.d("Problem setting up In-app Billing: " + result);
      }

      if (result.getResponse() != 3 &&
          result.getResponse() != -1001) {
        IllegalStateException exception = new IllegalStateException("Problem setting up In-app Billing");

        ArrayList<String> tags = new ArrayList<String>();
        tags.add("IabResult response : " + result.getResponse());
        tags.add("IabResult message : " + result.getMessage());

        MYTRaygunUtil.sendException(exception, tags);
      }
    }
    else {
      // Once setup succeeds, the first full purchase query starts.
      MYTApplication.refreshPurchases();
    }
  }

  @Override
  public void onQueryInventoryFinished(IabResult result, Inventory inv) {

    // The flag is cleared before checking the result, so a failed query does not block later
    // refreshPurchases or refreshInventory calls.
    MYTApplication.getApplicationModel().setRefreshingInventory(false);

    if (result.isFailure()) {

    }
    else {
      // The model's inventory is replaced first, so the service started next reads the new prices.
      MYTApplication.getApplicationModel().setInventory(inv);
      // Fire off the intent service while the app is still alive to update the tours.
      MYTLocalJobUtil.UpdateToursWithInventoryPrices.startService(MYTApplication.getContext());
    }

  }

  /** Performs a full update of the inventory after flushing out the old one. */
  public static void refreshPurchases() {

    // The model flag stops overlapping queries; because the application itself is passed as the
    // listener, the result arrives in onQueryInventoryFinished, which clears the flag.
    if (!MYTApplication.getApplicationModel().isRefreshingInventory()) {

      // Mark that we are refreshing inventory so that we can prevent multiple requests.
      MYTApplication.getApplicationModel().setRefreshingInventory(true);

      sIabHelper.queryInventoryAsync(MYTApplication.getApplication());
    }

  }

  /**
   * Queries the store for the model's SKUs in batches of at most 20, merging each batch into a
   * partial inventory. For 45 SKUs it runs queries of 20, 20 and 5, and after the last one it
   * promotes the merged result to the full inventory. It shares the refreshing flag with
   * refreshPurchases, so only one of them runs at a time.
   */
  public static void refreshInventory() {

    if (!MYTApplication.getApplicationModel().isRefreshingInventory()) {

      MYTApplication.getApplicationModel().setRefreshingInventory(true);

      MYTApplication.runOnUiThread(new Runnable() {
        @Override
        public void run() {

            // 1) Get all the SKUs from the inventory. 2) Do batches of 20 at a time.

            final List<String> allSkus = MYTApplication.getApplicationModel().getAllSkus();
            final List<String> batchSkus = new ArrayList<String>();

            // Takes up to 20 SKUs off the front of the list; the remaining ones are removed by the
            // listener after each successful batch.
            for (int i=0;i<20;i++) {
              if (allSkus.size() != 0) {
                batchSkus.add(allSkus.remove(0));
              }
              else {
                break; // End because we have no more skus.
              }
            }

            if (MYTApplication.isDebugging()) {
              JSALogUtil.d("Querying for " + batchSkus.size() + " skus");
            }

            MYTApplication.sIabHelper.queryInventoryAsync(true, batchSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

              if (result.isFailure()) {
                if (MYTApplication.isDebugging()) {
                  JSALogUtil.d("Problem getting all the tours from the inventory: " + result);
                }
                // A failed batch clears the flag and skips the remaining SKUs, leaving the partial
                // inventory as it was.
                MYTApplication.getApplicationModel().setRefreshingInventory(false);
              }
              else {

                if (MYTApplication.isDebugging()) {
                  JSALogUtil.d("Got inventory...");
                }

                MYTApplication.getApplicationModel().setPartialInventory(inv);

                if (!allSkus.isEmpty()) {

                  List<String> batchSkus = new ArrayList<String>();

                  for (int i = 0; i < 20; i++) {
                    if (allSkus.size() != 0) {
                      batchSkus.add(allSkus.remove(0));
                    }
                    else {
                      break; // End because we have no more skus.
                    }
                  }

                  if (MYTApplication.isDebugging()) {
                    JSALogUtil.d("Querying for " + batchSkus.size() + " skus");
                  }

                  // Passing this reuses the same listener, so each batch's result drives the next
                  // query until the list is empty.
                  MYTApplication.sIabHelper.queryInventoryAsync(true, batchSkus, this);
                }
                else {

                  MYTApplication.getApplicationModel().setRefreshingInventory(false);
                  if (MYTApplication.isDebugging()) {
                    JSALogUtil.d("INV done refreshing inventory completely!");
                  }

                  // The merged batches become the model's inventory, and the partial copy is
                  // cleared so the next refresh starts empty.
                  Inventory partialInventory = MYTApplication.getApplicationModel().getPartialInventory();
                  MYTApplication.getApplicationModel().setInventory(partialInventory);

                  MYTApplication.getApplicationModel().clearPartialInventory();

                  // Fire off the intent service while the app is still alive to update the tours.
                  MYTLocalJobUtil.UpdateToursWithInventoryPrices.startService(MYTApplication.getContext());

                }
              }
            }
          });
        }
      });
    }

  }

  /**
   * Enables upgrade checks so that data left by older versions can be cleaned up.
   */
  @Override
  protected boolean isCheckOnUpgrade() {
    // Returning true asks the base class to call onUpgrade with the old and new version numbers.
    return true;
  }

  @Override
  protected void onUpgrade(int oldVersion, int newVersion) {

    if (isDebugging()) {
      JSALogUtil.e("onUpgrade | oldVersion : "+oldVersion+" | newVersion : "+newVersion);
    }

    // An old version of -1 starts the intent service that moves data over from the old app.
    if (oldVersion == -1) {
      MYTLocalJobUtil.UpgradeFromOldAppIntentService.startService(getContext());
    }

    // Get rid of old downloaded zips as they would continue to show up in the tour listing.
    // Only target this code for old users, do not penalise new users as these zips will no longer exist.
    if (oldVersion > -1 && oldVersion <= 78) {
      try {
        File folder = MYTFileUtil.getTourStorageFolderLegacy();
        // Lists only names ending in .zip; if the folder cannot be listed, list returns null and
        // the loop throws NullPointerException, which the second catch absorbs.
        String zips[] = folder.list(new FilenameFilter() {
          @Override
          public boolean accept(File file, String s) {
            return s.endsWith(".zip");
          }
        });

        for (String zip : zips) {
          File deleteZipFile = new File(folder, zip);
          deleteZipFile.delete();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

    }
  }

  /**
   * Geofencing specific api
   */
  synchronized public GoogleApiClient getGoogleApiClient() {
    if (sGoogleApiClient == null) {
      sGoogleApiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }
    return sGoogleApiClient;
  }

  @Override
  public void onConnected(Bundle bundle) {
    // The connection callbacks only log, and only when debugging.
    if (MYTApplication.isDebugging()) {
      JSALogUtil.d("GoogleApiClient onConnected");
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
    if (MYTApplication.isDebugging()) {
      JSALogUtil.d("GoogleApiClient onConnectionSuspended");
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    if (MYTApplication.isDebugging()) {
      JSALogUtil.d("GoogleApiClient onConnectionFailed");
    }
  }

  /**
   * Lazily creates one geofence helper, held in an instance field.
   */
  synchronized public MYTGeoFenceUtil.MYTGeoFenceHelper getGeoFenceHelper() {
    if (sGeoFenceHelper == null) {
      sGeoFenceHelper = new MYTGeoFenceUtil.MYTGeoFenceHelper();
    }
    return sGeoFenceHelper;
  }

  @NonNull
  public static LocationListener getLocationListener() {
    // Created on first use; the listener only logs location and provider events, and only when
    // debugging.
    if (sLocationListener == null) {
      sLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          if (MYTApplication.isDebugging()) {
            Log.d("LocationListener", "onLocationChanged " + location);
          }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
          if (MYTApplication.isDebugging()) {
            Log.d("LocationListener", "onStatusChanged " + s);
          }
        }
        @Override
        public void onProviderEnabled(String s) {
          if (MYTApplication.isDebugging()) {
            Log.d("LocationListener", "onProviderEnabled " + s);
          }
        }
        @Override
        public void onProviderDisabled(String s) {
          if (MYTApplication.isDebugging()) {
            Log.d("LocationListener", "onProviderDisabled " + s);
          }
        }
      };
    }
    return sLocationListener;
  }

  // <editor-fold desc="Activity State Tracker">

  private static int sStartedActivities;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    sStartedActivities++;
  }

  @Override
  public void onActivityResumed(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {
    sStartedActivities--;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  /**
   * @return True if any of the activities are started. If not started, they maybe paused or stopped.
   */
  public static boolean isAppInForeground() {
    // Reads only the counter, so it is true while at least one activity is between start and stop.
    return sStartedActivities > 0;
  }

  public void activateFacebook(@NonNull String facebookAppId) {

    // Only the first call activates app events; later calls are ignored even when they pass a
    // different app id.
    if (!mFacebookActivated) {
      AppEventsLogger.activateApp(sInstance, facebookAppId);
      mFacebookActivated = true;
    }

  }


  // </editor-fold>

}
