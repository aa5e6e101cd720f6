/*
 * Wraps one private SharedPreferences file with typed getters and setters per key. Every accessor
 * goes through prefs, which opens the file lazily on first use, so callers need not call init
 * first. Writes use apply: they reach memory at once and disk asynchronously, and a failed disk
 * write is not reported to the caller. Absent keys give fixed defaults: false, -1, null or 0.
 */
package com.cylevik.pxl.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's stored state: install token, whether the install was sent, app version, install
 * time, advertising id and the requests to send again.
 */
public class Pref {

	private static final String PREFS_NAME = "cylevik_pxl_prefs";

	private static final String INSTALL_SENT = "install_sent";
	private static final String APP_VERSION = "app_version";
	private static final String TOKEN = "token";
	private static final String INSTALL_TIME = "install_time";
	private static final String USER_ID = "user_id";
	private static final String INSTALL_REQUEST = "install_request";
	private static final String UPDATE_REQUEST = "update_request";
	private static final String INSTALL_RECEIVER_CALLED = "install_receiver_called";
	private static final String ADS_SET = "ads_set";

	/**
	 * Set once and then shared by every call; it comes from the application context, so no
	 * activity is held by this static.
	 */
	private static SharedPreferences sPrefs;

	public static synchronized void init(Context ctx) {
		// synchronized together with this null check makes sure only the first call opens the
		// file, even if first calls race; contexts passed later are ignored.
		if (sPrefs == null) {
			sPrefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
	}

	private static SharedPreferences prefs(Context ctx) {
		init(ctx);
		return sPrefs;
	}

	public static boolean wasInstallSent(Context ctx) {
		return prefs(ctx).getBoolean(INSTALL_SENT, false);
	}

	public static void setInstallSent(Context ctx, boolean sent) {
		prefs(ctx).edit().putBoolean(INSTALL_SENT, sent).apply();
	}

	/** -1 when no version was stored. */
	public static int getAppVersion(Context ctx) {
		return prefs(ctx).getInt(APP_VERSION, -1);
	}

	public static void setAppVersion(Context ctx, int version) {
		prefs(ctx).edit().putInt(APP_VERSION, version).apply();
	}

	public static boolean isTokenAvailable(Context ctx) {
		String token = getToken(ctx);
		// A stored empty string counts the same as no token.
		return token != null && token.length() > 0;
	}

	public static String getToken(Context ctx) {
		return prefs(ctx).getString(TOKEN, null);
	}

	public static void setToken(Context ctx, String token) {
		prefs(ctx).edit().putString(TOKEN, token).apply();
	}

	/** Stores the current time as the install time. */
	public static void setInstallTime(Context ctx) {
		// Uses wall-clock time, so the stored value follows any change to the device clock made
		// before this call.
		prefs(ctx).edit().putLong(INSTALL_TIME, System.currentTimeMillis()).apply();
	}

	/** 0 when no install time is stored. */
	public static long getInstallTime(Context ctx) {
		return prefs(ctx).getLong(INSTALL_TIME, 0);
	}

	public static void removeInstallTime(Context ctx) {
		prefs(ctx).edit().remove(INSTALL_TIME).apply();
	}

	/** The advertising id, or null. */
	public static String getUserId(Context ctx) {
		return prefs(ctx).getString(USER_ID, null);
	}

	public static void setUserId(Context ctx, String userId) {
		prefs(ctx).edit().putString(USER_ID, userId).apply();
	}

	public static String getInstallRequest(Context ctx) {
		// Null until setInstallRequest has stored a URL, and again after removeInstallRequest.
		return prefs(ctx).getString(INSTALL_REQUEST, null);
	}

	public static void setInstallRequest(Context ctx, String url) {
		prefs(ctx).edit().putString(INSTALL_REQUEST, url).apply();
	}

	public static void removeInstallRequest(Context ctx) {
		prefs(ctx).edit().remove(INSTALL_REQUEST).apply();
	}

	public static String getUpdateRequest(Context ctx) {
		return prefs(ctx).getString(UPDATE_REQUEST, null);
	}

	public static void setUpdateRequest(Context ctx, String url) {
		prefs(ctx).edit().putString(UPDATE_REQUEST, url).apply();
	}

	public static void removeUpdateRequest(Context ctx) {
		prefs(ctx).edit().remove(UPDATE_REQUEST).apply();
	}

	public static void setInstallReceiverCalled(Context ctx) {
		// Only true is ever written to this key and to ADS_SET. This class offers no getter or
		// removal for either.
		prefs(ctx).edit().putBoolean(INSTALL_RECEIVER_CALLED, true).apply();
	}

	public static void setAdsSet(Context ctx) {
		prefs(ctx).edit().putBoolean(ADS_SET, true).apply();
	}
}
