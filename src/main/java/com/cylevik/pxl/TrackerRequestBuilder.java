package com.cylevik.pxl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.cylevik.pxl.listeners.GetAdvertizeIdListener;
import com.cylevik.pxl.utils.CylevikTrackerUtils;
import com.cylevik.pxl.utils.DataObject;

/**
 * Builds a tracker request URL from the device, the app and the event's data. The advertising id
 * can't be read on the main thread, so the URL is built in the background and handed to the
 * listener on the main thread.
 */
final class TrackerRequestBuilder {

	private TrackerRequestBuilder() {
	}

	static void buildTrackerStringTask(final Context ctx, final String packageName, final String baseUrl,
			final CylevikTracker.AppPhase phase, final DataObject data, final GetAdvertizeIdListener listener) {
		// Only the application context is kept, so the background work holds no activity.
		final Context appContext = ctx.getApplicationContext();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return buildTrackerString(appContext, packageName, baseUrl, phase, data);
			}

			@Override
			protected void onPostExecute(String url) {
				// Runs on the main thread. The url is passed with the same phase the request was
				// built for.
				listener.onFinish(appContext, url, phase);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The base URL ends in "?", so the parameters follow it directly. Values go in as they are:
	 * CylevikTracker.sendRequest quotes the whole URL before sending it.
	 */
	static String buildTrackerString(Context ctx, String packageName, String baseUrl,
			CylevikTracker.AppPhase phase, DataObject data) {
		StringBuilder sb = new StringBuilder(baseUrl);
		// Only the first parameter goes without a leading "&", since the base URL already ends in
		// "?".
		append(sb, "package", packageName, true);
		append(sb, "phase", String.valueOf(phase.value), false);
		append(sb, "sdk_version", CylevikTracker.SDK_VERSION, false);
		append(sb, "app_version", CylevikTrackerUtils.getVersionName(ctx), false);
		append(sb, "os_version", Build.VERSION.RELEASE, false);
		append(sb, "device", CylevikTrackerUtils.getDeviceName(ctx), false);
		append(sb, "locale", CylevikTrackerUtils.getLocaleProper(), false);
		append(sb, "connection", CylevikTrackerUtils.getConnectionType(ctx), false);
		append(sb, "ads_id", CylevikTrackerUtils.getDeviceAds(ctx), false);
		append(sb, "install_time", String.valueOf(CylevikTrackerUtils.getInstallTimeMilis(ctx, Build.VERSION.SDK_INT)), false);
		if (data != null) {
			append(sb, "user_id", data.getUserId(), false);
			append(sb, "item_id", data.getItemId(), false);
			append(sb, "currency", data.getCurrency(), false);
			// Amount and units are sent only when positive. Zero, the unset default, and negatives
			// are left out.
			if (data.getAmount() > 0) {
				append(sb, "amount", String.valueOf(data.getAmount()), false);
			}
			if (data.getUnits() > 0) {
				append(sb, "units", String.valueOf(data.getUnits()), false);
			}
			append(sb, "event_name", data.getEventName(), false);
			append(sb, "free_text", data.getFreeText(), false);
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value, boolean first) {
		// A null or empty value leaves out the parameter entirely, name included.
		if (value == null || value.length() == 0) {
			return;
		}
		sb.append(first ? "" : "&").append(name).append("=").append(value);
	}
}
