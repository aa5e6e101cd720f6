package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.test.VisibleForTesting;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * base application that hosts model classes
 * 
 */
public abstract class JSAApplication extends Application implements JSABroadcastReceiver {
	
	private static final boolean DEBUG = false;
	
	private static final String CURRENT_APPLICATION_VERSION_PREFERENCE_KEY = "jsaapplication_current_application_version";

	private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<String, List<JSABroadcastReceiver>>();
	private JSALoggedBroadcastHandler mBroadcastHandler;
	
	private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();

	private volatile int mPermittedBackgroundModelLoadId = -1;
	private int mNextPermittedBackgroundModelLoadId = 0;
	
	private final Handler mUiThreadHandler = new Handler(); 
	
	@Override
	protected final void attachBaseContext(final Context base) {

		super.attachBaseContext(base);
		
		onBaseContextAttached(base);
	}
	
	/**
	 * subclasses should override this method rather than attachBaseContext which is final
	 * 
	 * @param base
	 */
	protected void onBaseContextAttached(final Context base) {}

	private JSAModel mModel;
	
	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		
		mBroadcastHandler = new JSALoggedBroadcastHandler(this, this);

		mModel = constructModel();
		if (mModel == null) {
			throw new IllegalStateException("model must not be null");
		}
		
		// Registered before any load starts, so the listener sees every event dispatched from
		// start up on.
		JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);
		
		if (isForceActionBarOverflow()) {
            JSAActionBarUtil.forceActionBarOverflow(this);
        }
		
		// Order matters: the debug proxy is set before anything may make network calls, the model
		// load starts before the upgrade hook, and the upgrade hook runs before
		// initialiseApplication.
		initialiseDebugProxy();
		initialiseModel();
		initialiseApplicationOnUpgrade();
		
		if (isInitialiseApplicationPermitted()) {
		    initialiseApplication();
		}
	}

	protected abstract JSAModel constructModel();
	
    /* (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {

        if (mBroadcastHandler != null) {
            mBroadcastHandler.stopHandling();
        }
        
        super.onTerminate();
    }

    /* (non-Javadoc)
     * @see android.app.Application#getApplicationContext()
     */
    @Override
    public Context getApplicationContext() {
        
        // Returns this application, not the base context, so callers of getApplicationContext get
        // this subclass.
        return this;
    }
    
	protected JSAModel getModel() {
		return mModel; 
	}
	
	/**
	 * load previous version of model from previous running of application
	 */
	private void initialiseModel() {
		
		if (mModel == null) {
			throw new IllegalArgumentException("model cannot be null");
		}
		
		// store the permitted load id, this stops the system behaviour where
		// the app restarts from default state but the model keeps on being restored 
		// in the background.
		
		mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
		
		if (isModelReloadPermitted()) {
			JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
		}
	}

	/**
	 * @see #onUpgrade(int, int)
	 */
    private void initialiseApplicationOnUpgrade() {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int currentApplicationVersion = JSAApplicationUtil.getAppVersionCode(getApplicationContext());
        if (isCheckOnUpgrade()) {
            int oldApplicationVersion = preferences.getInt(CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, -1);

            // A first run reads -1, which is always lower than a real version code, so onUpgrade
            // runs with -1 as the previous version.
            if (oldApplicationVersion < currentApplicationVersion) {

                onUpgrade(oldApplicationVersion, currentApplicationVersion);
            }
        }
        // The current version is written even when upgrade checks are off, so turning checks on
        // later compares against the last run and not the first install. The write runs on the
        // model's background thread to keep it off start up.
        Runnable versionRunnable = new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, CURRENT_APPLICATION_VERSION_PREFERENCE_KEY,
                currentApplicationVersion);
        JSAModel.Trojan.runOnBackgroundThread(mModel, versionRunnable);
    }

    /**
     * subclasses should override this method if they wish to perform actions on upgrade
     * 
     * @return true to check for upgrade
     */
    protected boolean isCheckOnUpgrade() {

        return false;
    }

    /**
     * if upgrade checks are enabled and this is first time initialisation or the application version
     * code has increased then this method will be called allowing the application
     * to perform any necessary version specific initialisation
     * 
     * this method should execute quickly so as not to slow start up e.g. on upgrade clear cache so that dependant
     * objects are garbage collected during normal usage, and don't delay initialising the application
     * 
     * @param previousApplicationVersion -1 if this is the first time the app has been run
     * @param currentApplicationVersion
     */
    protected void onUpgrade(final int previousApplicationVersion, final int currentApplicationVersion) {

    }

    /**
     * initialise the application 
     */
    protected void initialiseApplication() {
        
    }
    
	/**
	 * called by registered {@link Activity#onCreate(android.os.Bundle)} tracker, enables the application to detect
	 * when an activity has been created after this application has been created.
	 * 
	 * they can use this to respond appropriately.  e.g. detect when a new activity has been requested from a different
	 * source and then respond to the re-opening of the app.
	 * 
	 * this might occur when a tool such as adt restarts an app and you want to clear it's state and start over.  however
	 * if you don't do this then just the activity you launch is started
	 * 
	 * @param activity this is the activity that has just been registered
	 * @param intent the intent used to create the activity, must not be null
	 * 
	 */
	void registerActivityCreation(final Activity activity, final Intent intent) {

	    if (intent == null) {
	        throw new IllegalArgumentException();
	    }

		boolean isLauncher = false;
		if (intent.getAction() != null) {
            isLauncher = intent.getAction().equals(Intent.ACTION_MAIN);
        }
		
		boolean isResetModel = false;
		if (isDebug()) {
		    
		    if (isModelReloadPermitted()) {
		        isResetModel = onDebugRegisterActivityCreationReloadModel(activity);
		    }
		}
		
		if (isLauncher) {
			
			// if this is the launcher activity and the model has dispatched events then 
			// don't re-load the model the model, use the one that has been loaded
			
			synchronized(mModel) {

				// disallow restoring model version that existed pre previous start up
				mPermittedBackgroundModelLoadId = -1;
				// Persistent data is reset except for what the listener recorded as dispatched
				// since start up, so the launcher keeps the model that events have already been
				// sent for.
				JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
			}
            
		} else if (isResetModel) {
			
		    // Debug reset: clear persistent data, then start a fresh load that is the only one
		    // allowed to restore, then initialise again. The order matters so the new load id is
		    // set before the load begins.
		    synchronized(mModel) {
		        JSAModel.Trojan.resetPersistentData(mModel);

	            // only the newly started background load may restore the model
	            mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
	            JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
		        
	            initialiseApplication();
		    }
		}
	}
	
	/**
	 * a debug option that re-loads the model when the application is launched on different activities
	 * 
	 * @param activity
	 * @return
	 */
	protected boolean onDebugRegisterActivityCreationReloadModel(final Activity activity) {
	    
	    return false;
	}
	
    /**
     *
     * @return true to allowing the model to be loaded if it hasn't been restored yet
     */
    @VisibleForTesting
    protected boolean isModelReloadPermitted() {
        return true;
    }
    
    /**
     * @return true to allowing the model to call initialiseApplication(), when initialiseApplication can initialise UI data it can
     * create memory leaks when testing because the activities fro previous tests might resume and their views will get created, which
     * will create UI data.  this can then de-reference e.g. Activity objects from the previous test
     */
    @VisibleForTesting
    protected boolean isInitialiseApplicationPermitted() {
        return true;
    }
	
	/**
	 * override this method to create functionality that only applies to a debug run of the application
	 * 
	 * @return true under certain conditions
	 */
	public boolean isDebug() {

		boolean isDebug;
		// mIsDebug is a Boolean that stays null until first resolved. Unboxing null throws
		// NullPointerException, and that exception is what triggers the lookup.
		try {
			isDebug = mIsDebug;
		} catch (NullPointerException ex) {
			
			// Before attachBaseContext there is no application info, so the compile time default
			// is returned and nothing is cached.
			if (getBaseContext() == null) {
				isDebug = DEBUG;
			} else {
				// can only be accessed once we have a base context to get application info from
				mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
				isDebug = mIsDebug;
			}
		}
		
		return isDebug;
	}
	private Boolean mIsDebug;
	
	protected boolean isDebugProxy() {
	    
	    return false;
	}
	
    protected String getDebugProxyHost() {
        
        return null;
    }
	
    protected int getDebugProxyHostPort() {
        
        return 0;
    }
	
    private void initialiseDebugProxy() {

        if (isDebug() && isDebugProxy()) {
            
            // These are the JVM wide proxy properties, so they affect every connection in the
            // process that honours them.
            if (getDebugProxyHost() != null) {

                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", getDebugProxyHost());
                System.getProperties().put("proxyPort", java.lang.Integer.toString(getDebugProxyHostPort()));
            }
        }
    }
	
	/**
	 * @return a handler that posts messages to the ui thread
	 */
	public final Handler getUiThreadHandler() {
	    return mUiThreadHandler;
	}
	
	/**
	 * override this method to force the action bar overflow button to appear (as in older versions of Android)
	 * 
	 * @return
	 */
	protected boolean isForceActionBarOverflow() {
        return false;
    }
	
	/**
	 * helper method, registers the action with the {@link JSALoggedBroadcastHandler} and registers
	 * a receiver that handles when the action is broadcast and starts the specified 
	 * {@link JSABackgroundJobIntentService}
	 * 
	 * @param action the action to listen for broadcasts of
	 * @param cls the service so start when the action has been broadcast
	 */
	protected final void addBroadcastReceiver(final String action, final Class<? extends JSABackgroundJobIntentService> cls) {

	    StartServiceBroadcastReceiver receiver = new StartServiceBroadcastReceiver(cls);
	    
	    addBroadcastReceiver(action, receiver);
	}
	
	/**
	 * helper method to receive broadcasts, registers the action with the {@link JSALoggedBroadcastHandler} and registers
	 * the receiver for it
	 * 
	 * @param action
	 * @param receiver
	 */
    protected final synchronized void addBroadcastReceiver(final String action, final JSABroadcastReceiver receiver) {
        
        if (mBroadcastHandler == null) {
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
        }
        
        List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);
        // A new list is stored on first use. Adding the same receiver twice gets it called twice
        // per broadcast.
        if (receivers == null) {
            receivers = new ArrayList<JSABroadcastReceiver>();
        }
        
        receivers.add(receiver);
        mBroadcastReceiverMap.put(action, receivers);
        
        mBroadcastHandler.addAction(action);
        // Handling is started on every add, and it is safe to call repeatedly only as far as the
        // handler allows that.
        mBroadcastHandler.startHandling();
    }
    
    /**
     * add broadcast action to handler
     * 
     * @param action
     */
    protected final void addBroadcastHandlerAction(final String action) {
        
        if (mBroadcastHandler == null) {
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
        }
        
        mBroadcastHandler.addAction(action);
    }

    /**
     * remove broadcast action from handler
     * 
     * @param action
     */
    protected final void removeBroadcastHandlerAction(final String action) {
        
        if (mBroadcastHandler == null) {
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
        }
        
        mBroadcastHandler.removeAction(action);
    }

    /* (non-Javadoc)
     * @see nz.co.meldavia.android.broadcast.JSABroadcastReceiver#onReceiveBroadcast(java.lang.String, android.content.Intent)
     */
    @Override
    public void onReceiveBroadcast(final String action, final Intent intent) {
        
        final List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);
        // Actions added through addBroadcastHandlerAction with no receiver arrive here and are
        // ignored.
        if (receivers == null || receivers.size() == 0) return;
        
        for (JSABroadcastReceiver receiver : receivers) {
            
            receiver.onReceiveBroadcast(action, intent);
        }
        
    }
    
    /**
     * start bridging broadcasts from the provider
     * 
     * @param provider
     */
    public final void startBridgeLogging(final JSABroadcastActionProvider provider) {
        
        if (mBroadcastHandler == null) {
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
        }
        
        mBroadcastHandler.startLogging(provider);
    }

    /**
     * stop bridging broadcasts from the provider
     * 
     * @param provider
     */
    public final Set<String> stopBridgeLogging(final JSABroadcastActionProvider provider) {
        
        if (mBroadcastHandler == null) {
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
        }
        
        return mBroadcastHandler.stopLogging(provider);
    }
    
    /**
     * Starts the given service on each broadcast of its action and ignores the intent contents.
     */
    protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {
        
        private final Class<? extends JSABackgroundJobIntentService> mCls;
        
        public StartServiceBroadcastReceiver(final Class<? extends JSABackgroundJobIntentService> cls) {
            
            mCls = cls;
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.broadcast.JSABroadcastReceiver#onReceiveBroadcast(java.lang.String, android.content.Intent)
         */
        @Override
        public void onReceiveBroadcast(final String action, final Intent intent) {
            
            JSABackgroundJobIntentService.startService(getApplicationContext(), mCls);
        }
    }
    
    /**
     * helper method
     * 
     *
     */
    public static class Trojan {
        
        public static void registerActivityCreation(final JSAApplication application, final Activity activity, final Intent intent) {
            application.registerActivityCreation(activity, intent);
        }
    }
    
    class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
        
    	private final Set<String> mDispatchedEvents = new HashSet<String>();
    	private final int mLoadId;

    	public OnLoadModelIntoListener(final int loadId) {

    		super();
    		
    		mLoadId = loadId;
    	}
    	
        /* (non-Javadoc)
         * @see nz.co.meldavia.android.model.JSAModelBaseSerialize.OnLoadModelIntoListener#onLoadModelIntoException(java.lang.Exception, boolean)
         */
        @Override
        public void onLoadModelIntoException(final Exception ex, final boolean fileFound) {
            
            // A missing file is the normal first run case, so only failures with a file present
            // are logged.
            if (fileFound) {
                JSALogUtil.e("error loading model", ex, JSAApplication.class, getClass());
            }
        }

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.model.JSAModelBaseSerialize.OnLoadModelIntoListener#onLoadModelInto()
         */
        @Override
        public boolean onLoadModelInto() {

        	// Read from the background load thread, which is why mPermittedBackgroundModelLoadId
        	// is volatile. A load started before a reset or relaunch sees a different id and is
        	// rejected.
        	return mPermittedBackgroundModelLoadId == mLoadId;
        }

    	/* (non-Javadoc)
    	 * @see nz.co.meldavia.android.model.JSAModelBaseSerialize.OnLoadModelIntoListener#addDispatchedEvent(java.lang.String)
    	 */
    	@Override
    	public void addDispatchedEvent(final String propertyName) {
    		mDispatchedEvents.add(propertyName);
    	}

    	/* (non-Javadoc)
    	 * @see nz.co.meldavia.android.model.JSAModelBaseSerialize.OnLoadModelIntoListener#getDispatchedEvents()
    	 */
    	@Override
    	public Set<String> getDispatchedEvents() {
    		return mDispatchedEvents;
    	}

        /* (non-Javadoc)
         * @see nz.co.meldavia.android.model.JSAModelBaseSerialize.OnLoadModelIntoListener#onLoadModelIntoComplete()
         */
        @Override
        public void onLoadModelIntoComplete() {
            
        }
    }
}
