package com.cylevik.pxl;

import static com.cylevik.pxl.utils.CylevikTrackerUtils.log;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cylevik.pxl.listeners.ExternalListener;
import com.cylevik.pxl.listeners.GetAdvertizeIdListener;
import com.cylevik.pxl.utils.DataObject;
import com.cylevik.pxl.utils.CylevikExternal;
import com.cylevik.pxl.utils.CylevikTrackerUtils;
import com.cylevik.pxl.utils.Pref;

import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static entry point for install, start, upgrade, register, deposit and dynamic-event tracking.
 * All state lives in static fields shared by every call.
 */
public final class CylevikTracker {
	public static final String LOG_TAG = "CylevikTracker";

	public static final String SDK_VERSION="2.5.4";

	public static boolean isDebugMode=false;
	
	/**
	 * value is the numeric code of each phase. It matches the declaration order.
	 */
	public enum AppPhase {
	    Install(0), Start(1), Update(2), Register(3), Deposit(4), Dynamic_Event(5);

	    final int value;

		AppPhase(int _value) {
			value = _value;
		}
	};

	/**
	 * Created lazily by whichever entry runs first. Every path into sendRequest must create it
	 * beforehand, because sendRequest adds to it without a null check.
	 */
	private static RequestQueue mRequestQueue = null;

	/**
	 * Reset at the start of each sendRequest. Response callbacks capture a local copy instead,
	 * because a later call can overwrite this field before a response arrives.
	 */
	private static String finalUrl = "";
	
    /**
     * Every built request comes back here, so all phases go through sendRequest with the URL the
     * builder produced.
     */
    private static GetAdvertizeIdListener mListener = new GetAdvertizeIdListener() {
        @Override
        public void onFinish(Context ctx,String urlString, AppPhase phaseType) {

                CylevikTracker.sendRequest(ctx,urlString, phaseType);

        }
    };

	private static final String BASE_URL = "https://events.example";
	private static final String BASE_CONVERSION_PATH = "/cn/?";
	private static final String BASE_APPEVENT_PATH  = "/ae/?";

	/** The events host, or the base-URL setting (system property myt.server.url) when set. */
	private static String getBaseUrl() {
		// Read on every call, so setting the property later redirects the requests that follow.
		return System.getProperty("myt.server.url", BASE_URL);
	}

	
	/**
	 * track app start from an activity
	 * @param ctx this
	 * @param external get the token from an external app
	 * @param debugMode 
	 */
	public static void trackAppStart(final Activity ctx, boolean external, boolean debugMode){
		
		// ctx is already typed Activity, so this only rejects null.
		if(ctx instanceof Activity == false){
			log(isDebugMode,"Track App Start Must be called inside activity!");
			return;
		}
		
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
		}
		
		// The flag is global. The last caller's value applies to all later logging, including
		// pending timer and response callbacks.
		isDebugMode = debugMode;
		
		final Activity activity = ctx;

		final boolean extern = external;
		
		Pref.init(ctx);
		try{
			
			// Cached install and update URLs are retried before anything new is sent.
			sendCachedRequests(ctx);
			
			//if install sent no token needed
			if(Pref.wasInstallSent(ctx)){
				
				int oldVersion = Pref.getAppVersion(ctx);
				int	newVersion = CylevikTrackerUtils.getAppVersion(ctx);
				
				if (newVersion > oldVersion){
					trackInstall(ctx,null,debugMode);
				}
				
				sendStartRequest(ctx);
				
				return;
			}

				//external app run, the token comes from the callback
				if (extern &&  (Pref.isTokenAvailable(ctx) == false)) {
					
					CylevikExternal.getTokenFromAPK(ctx, new ExternalListener() {
						
						@Override
						public void onTokenFound(final String token) {

							trackInstall(ctx,token,debugMode);

							//send start 2 sec later
							final Timer timer = new Timer();
							// Start is sent 2 s after install, so the install request is queued
							// first.
							timer.schedule(new TimerTask() {					
								
								@Override
								public void run() {
									// TimerTask runs on the timer's own thread, so the work is
									// posted back to the UI thread.
									activity.runOnUiThread(new Runnable() {
										

										@Override
										public void run() {
											sendStartRequest(ctx);											
										}
									});
							
									
								}
							}, 2000);
						}
					});
					
					return;//callback will handle the rest
				}
				
				
				//no token in pref, then wait 5s for install intent (with token)
				if (Pref.isTokenAvailable(ctx) == false) {
					log(isDebugMode,"waiting 5 secs for install intent...");
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {					
						
						@Override
						public void run() {
							activity.runOnUiThread(new Runnable() {
								

								@Override
								public void run() {
									//after 5s no token, if conversion was not yet sent, call it without token
									if((Pref.wasInstallSent(ctx) == false ) ) {
										trackInstall(ctx,null,debugMode);
									}
									
								}
							});
							
						}
					}, 5000);
				}
				else {//token is already in pref
					//send install with the saved token after 5s
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {					
						
						@Override
						public void run() {
							activity.runOnUiThread(new Runnable() {
								
								
								@Override
								public void run() {
									// Same recheck, so the saved token is not sent twice.
									if((Pref.wasInstallSent(ctx) == false ) ){
										trackInstall(ctx,Pref.getToken(ctx),debugMode);
									}
								}
							});
						}
					}, 5000);
				}

			}
			catch(Exception ex){
				log(isDebugMode,"global exception trackAppStart " + ex.toString());
			}
	}
	
	
	/**
	 * Only the token is appended to a start URL. A failed start is logged and not cached for
	 * retry.
	 */
	static void sendStartRequest(Context ctx){
		
		TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_APPEVENT_PATH,AppPhase.Start,null,mListener);
	}
	/**
	 * track upgrade when the app version is higher than the saved one
	 * @param ctx
	 */
	static void trackUpgrade(Context ctx){
		
		// Reached from UpgradeBroadcastReceiver, possibly before any tracking call, so the queue
		// may not exist yet.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
		}
		
		try{
			Pref.init(ctx);
			
			int oldVersion = Pref.getAppVersion(ctx);
			int	newVersion = CylevikTrackerUtils.getAppVersion(ctx);
			log(isDebugMode,"old app version: " + oldVersion);
			log(isDebugMode,"new app version: " + newVersion);
			
			// -1 means no version is saved, i.e. no install or update has succeeded yet, so no
			// update goes out before install.
			if (oldVersion == -1){
				return;//no saved version
			}
			
			// The saved version changes only when the update succeeds. Until then the URL cached
			// by requestFailed is retried.
			if (newVersion > oldVersion){//upgrade!
				
				log(isDebugMode,"sending upgrade intent" + ctx.getPackageName());
				
				TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_APPEVENT_PATH,AppPhase.Update,null,mListener);
			}

		}
		catch(Exception ex){
			log(isDebugMode,"global exception trackUpgrade " + ex.toString());
		}
		
	}
	
	
	/**
	 * track user registered in app
	 * @param ctx context app
	 * @param external get the token from an external app
	 * @param debugMode is debug mode
	 * @param _userId user id
	 * @param add additional data, on null wont be reported
	 */
	public static void trackAppRegister(Context ctx,boolean external, boolean debugMode,String _userId,String add){
		
		isDebugMode = debugMode;
		
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
		}
		
		try{
			
			//flush the cached requests
			sendCachedRequests(ctx);
			
			String userId = _userId;
			
			// A register without a user id is only logged, never sent.
			if(userId == null || userId.length() == 0){
				log(isDebugMode,"error sending register track, user id is null! ");
				return;
			}
			DataObject data = new DataObject();
			data.setUserId(userId);
			
			if(add != null){
				data.setFreeText(add);
			}
			TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_APPEVENT_PATH,AppPhase.Register,data,mListener);

		}
		catch(Exception ex){
			log(isDebugMode,"global exception trackAppRegister " + ex.toString());
		}
		
	}
	
	
	/**
	 * 
	 * @param ctx context
	 * @param external get the token from an external app
	 * @param debugMode is debug mode
	 * @param _userId user id
	 * @param _itemId item id
	 * @param _amount amount, must be higher than 0
	 * @param _currency currency of the purchase
	 * @param _units units, must be higher than 0
	 * @param add additional data, on null wont be reported
	 */
	public static void trackAppDeposit(Context ctx,boolean external, boolean debugMode,String _userId,String _itemId,float _amount,String _currency,int _units,String add){
			
			isDebugMode = debugMode;
			
			if (mRequestQueue == null) {
				mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
			}
			
			
			try{
				// Each check logs and returns, so a deposit is sent only when every field is
				// valid. For example, amount 0 or units 0 drops it.
				DataObject data = new DataObject();
				
				//flush the cached requests
				sendCachedRequests(ctx);
				
				String userId = _userId;
				
				if(userId == null || userId.length() == 0){
					log(isDebugMode,"error sending Deposit track, user id is null! ");
					return;
				}
				data.setUserId(userId);
				
				
				String itemId = _itemId;
				
				if(itemId == null || itemId.length() == 0){
					log(isDebugMode,"error sending Deposit track, item id is null! ");
					return;
				}
				
				data.setItemId(itemId);
				
				String currency = _currency;
				
				if (currency == null || currency.length() == 0){
					log(isDebugMode,"error sending Deposit track, currency is null! ");
					return;
				}
				data.setCurrency(currency);
				
				// Placed after setCurrency because the support check reads the currency stored on
				// data.
				if(data.isCurrenySupported() == false){
					log(isDebugMode,"error sending Deposit track, currency is not supported! ");
					return;
				}
				
				float amount = _amount;
				if(amount <= 0.0f || amount <= 0.0){
					log(isDebugMode,"error sending Deposit track, amount must be higher then 0!");
					return;
				}
				data.setAmount(amount);
				
				int units = _units;
				if (units <= 0){
					log(isDebugMode,"error sending Deposit track, units must be higher then 0!");
					return;
				}
				data.setUnits(units);
				
				if(add != null){
					data.setFreeText(add);
				}
				
				TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_APPEVENT_PATH,AppPhase.Deposit,data,mListener);

			}
			catch(Exception ex){
				log(isDebugMode,"global exception trackAppDeposit " + ex.toString());
			}
			
		}
	
	
	/**
	 * Requires a non-empty user id and event name. The free text is optional and omitted when
	 * null.
	 */
	public static void trackAppDynamicEvent(Context ctx,boolean external, boolean debugMode,String _userId,String _eventName,String add){
		
		isDebugMode = debugMode;
		
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
		}
		
		
		try{
			DataObject data = new DataObject();
			
			//flush the cached requests
			sendCachedRequests(ctx);
			
			String userId = _userId;
			
			if(userId == null || userId.length() == 0){
				log(isDebugMode,"error sending Deposit track, user id is null! ");
				return;
			}
			data.setUserId(userId);
			
			
			
			String eventName = _eventName;
			
			if(eventName == null || eventName.length() == 0){
				log(isDebugMode,"error sending Deposit track, eventName is null! ");
				return;
			}
			
			data.setEventName(eventName);
			
			
			if(add != null){
				data.setFreeText(add);
			}
			
			TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_APPEVENT_PATH,AppPhase.Dynamic_Event,data,mListener);

		}
		catch(Exception ex){
			log(isDebugMode,"global exception trackAppDynamicEvent " + ex.toString());
		}
		
	}
	
	
	
	/**
	 * will be tracked only once
	 * 
	 * @param ctx
	 */
	static void trackInstall(Context ctx,String tokenFromExternalApp,boolean debugMode) {
		
		isDebugMode=debugMode;
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx); //can be called once
		}
		
		// Install goes out only while the sent flag is false. InstallReceiver clears the flag when
		// a new referrer token arrives.
		if ( (Pref.wasInstallSent(ctx) == true)) {
			return;
		}

		//token provided by an external app
		if (tokenFromExternalApp != null) {
			
			//save token from external app
			Pref.setToken(ctx,tokenFromExternalApp);
			
		} 
		
		// The stored install time is appended by appendConversionTime and removed once install
		// succeeds.
		Pref.setInstallTime(ctx);
		
		TrackerRequestBuilder.buildTrackerStringTask(ctx,ctx.getPackageName(),getBaseUrl() + BASE_CONVERSION_PATH,AppPhase.Install,null,mListener);
	}

	/**
	 * generic send request, determines the phase and acts accordingly
	 * 
	 * @param url
	 * @param appContext
	 * @param phase
	 */
	public static void sendRequest(Context appContext,
			String url, AppPhase phase) {
		
		if(isDebugMode == true){
		    switch (phase) {
					case Install:{
						log(isDebugMode,"install sendRequest");
						if(Pref.getUserId(appContext) == null || Pref.getUserId(appContext).isEmpty())
						{
							requestFailed(appContext,url,phase);
							return;
						}
						break;
						}
					case Start:{
						log(isDebugMode,"AppStart sendRequest");
						break;
						}
					case Update:{
						log(isDebugMode,"update sendRequest");
						break;
									}
					case Register:
						log(isDebugMode,"Register sendRequest");
						break;
	
					case Deposit:
						log(isDebugMode,"Deposit sendRequest");
						break;
	
					case Dynamic_Event:
						log(isDebugMode,"Event sendRequest");
						break;
	
					default:
						break;
		    }
		}		


		finalUrl = "";
		try {
			// append time and token to the url
			if (phase == AppPhase.Install) {
				// Only install carries the conversion time. Time is appended first, then the
				// token.
				String urlWithTime = CylevikTrackerUtils.appendConversionTime(appContext, url);

				finalUrl = CylevikTrackerUtils.appendToken(appContext, urlWithTime);
			} else {
				finalUrl = CylevikTrackerUtils.appendToken(appContext, url);
			}

			// Offline: install and update URLs are cached for sendCachedRequests. Other phases are
			// lost.
			if(CylevikTrackerUtils.isInternetAvailable(appContext) == false){
				requestFailed(appContext, finalUrl, phase);
			}
			else{//request, else - no internet
			
				// Rebuilding through the multi-argument URI constructor percent-encodes characters
				// not allowed in path or query, such as spaces in free text.
				URL urlEncoded = new URL(finalUrl);
				URI uri = new URI(urlEncoded.getProtocol(), urlEncoded.getUserInfo(), urlEncoded.getHost(),
						urlEncoded.getPort(), urlEncoded.getPath(), urlEncoded.getQuery(), urlEncoded.getRef());

				urlEncoded = uri.toURL(); 
				
				// Captured per request, because the finalUrl field is shared between calls.
				final String requestUrl = finalUrl;
				StringRequest jsonObjectRequest = new StringRequest(
						Request.Method.GET, urlEncoded.toString(), new Response.Listener<String>() {
	
							@Override
							public void onResponse(String response) {
								requestSucceeded(appContext, phase);
							}
						}, new Response.ErrorListener() {
	
							@Override
							public void onErrorResponse(VolleyError error) {
								requestFailed(appContext, requestUrl, phase);
							}
						});
				
				mRequestQueue.add(jsonObjectRequest);
								
			}


			} catch (Exception e) {
				if (e.getMessage() != null)
					log(isDebugMode,""+e.getMessage());
			
			
		}

	}

	/**
	 * Only Install and Update keep their URL for a later retry. Every other phase is only logged.
	 */
	private static void requestFailed(Context appContext, String finalUrl,
			AppPhase phase) {
		
		{
		    switch (phase) {
					case Install:{
						Pref.setInstallRequest(appContext, finalUrl);
						log(isDebugMode,"install requestFailed");
						break;
									}
					case Start:{
							log(isDebugMode,"AppStart requestFailed");
							break;
						}
					case Update:{
						Pref.setUpdateRequest(appContext, finalUrl);
						log(isDebugMode,"update requestFailed");
						break;
								}
					case Register:
						log(isDebugMode,"Register requestFailed");
						break;
	
					case Deposit:
						log(isDebugMode,"Deposit requestFailed");
						break;
	
					case Dynamic_Event:
						log(isDebugMode,"Event requestFailed");
						break;
	
					default:
						break;
		    }
		}		

	}

	private static void requestSucceeded(Context ctx, AppPhase phase) {
		
		{
		    switch (phase) {
					// Marking install sent and saving the current version lets trackUpgrade
					// compare against it, and it stops trackInstall from resending.
					case Install:{
						Pref.removeInstallTime(ctx);
						Pref.setInstallSent(ctx, true);

						Pref.setAppVersion(ctx, CylevikTrackerUtils.getAppVersion(ctx));
						log(isDebugMode,"install requestSucceeded");
						// Clears the cached URL, since this success may have been a retry.
						Pref.removeInstallRequest(ctx);//in case we just re-send
						break;
									}
					case Start:{
							log(isDebugMode,"AppStart requestSucceeded");
							break;
						}
					case Update:{
						//set the new version to pref
						Pref.setAppVersion(ctx, CylevikTrackerUtils.getAppVersion(ctx));
						Pref.removeUpdateRequest(ctx);
						log(isDebugMode,"update requestSucceeded");
						break;
								}
					case Register:
						log(isDebugMode,"Register requestSucceeded");
						break;
	
					case Deposit:
						log(isDebugMode,"Deposit requestSucceeded");
						break;
	
					case Dynamic_Event:
						log(isDebugMode,"Event requestSucceeded");
						break;
	
					default:
						break;
		    }
		}		

	}
	

	
	/**
	 * Runs before each new event. The retries are asynchronous and are not awaited.
	 */
	static void sendCachedRequests(Context ctx){
		
		//FLUSH install
		String installRequest = Pref.getInstallRequest(ctx);
		if (installRequest != null && !installRequest.equals("")) {
			sendRequest(ctx,installRequest, AppPhase.Install);
			log(isDebugMode,"had saved install request");
		}
		
		//flush update
		String updateRequest = Pref.getUpdateRequest(ctx);
		if (updateRequest != null && !updateRequest.equals("")) {
			sendRequest(ctx,updateRequest, AppPhase.Update);
			log(isDebugMode,"had saved udpate request");
		}
	}
	

}
