/*
 * Static helpers that report app activation and conversions to Facebook, Google AdWords and the
 * Cylevik tracker. Each report is skipped in debug builds or when its build attributes are
 * missing. getBuildAttributes parses the server's build-attributes JSON from the app data with
 * Gson and returns null when there is no app data.
 */
package com.alsanix.android.util;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylevik.pxl.CylevikTracker;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

import java.lang.reflect.Type;

public class MYTAdTrackingUtil
{
	public static void trackFacebookConversion(BuildAttributes buildAttributes)
	{
		// Requires a non-empty app id that differs from the placeholder below before activating.
		if (!MYTApplication.isDebugging() && buildAttributes != null && !TextUtils.isEmpty(buildAttributes.facebook_app_id))
		{
			if (!buildAttributes.facebook_app_id.equals("YOUR_FACEBOOK_APP_ID")) // default demo app id
			{
				AppEventsLogger.activateApp(MYTApplication.getContext(), buildAttributes.facebook_app_id);
			}
		}
	}

	public static void trackFacebookActivateApp(BuildAttributes buildAttributes)
	{
		if (!MYTApplication.isDebugging() && buildAttributes != null && !TextUtils.isEmpty(buildAttributes.facebook_app_id))
		{
			if (!buildAttributes.facebook_app_id.equals("YOUR_FACEBOOK_APP_ID"))
				MYTApplication.getApplication().activateFacebook(buildAttributes.facebook_app_id);
		}
	}

	/**
	 * Reports a conversion to Google AdWords when both the conversion id and label are set.
	 *
	 * @param buildAttributes MYTAppData.mBuildAttributes from Server
	 */
	public static void trackGoogleConversion(BuildAttributes buildAttributes)
	{
		if (!MYTApplication.isDebugging() && buildAttributes != null && !TextUtils.isEmpty(buildAttributes.google_conversion_id) && !TextUtils.isEmpty(buildAttributes.google_conversion_label))
		{
			AdWordsConversionReporter.reportWithConversionId(MYTApplication.getContext(), buildAttributes.google_conversion_id, buildAttributes.google_conversion_label, "1", false);
		}
	}

	/**
	 * Tracks the app start with the Cylevik SDK when it is enabled.
	 *
	 * @param buildAttributes MYTAppData.mBuildAttributes
	 */
	public static void trackCylevikConversion(BuildAttributes buildAttributes, Activity context)
	{
		// cylevik_sdk is a Boolean, so the null check is needed before unboxing.
		if (!MYTApplication.isDebugging() && buildAttributes != null && buildAttributes.cylevik_sdk != null && buildAttributes.cylevik_sdk)
		{
			CylevikTracker.trackAppStart(context, false, false);
		}
	}

	public static BuildAttributes getBuildAttributes()
	{
		MYTAppData appData = MYTApplication.getApplicationModel().getAppData();

		if (appData == null)
			return null;

		Gson gson = new Gson();
		Type type = new TypeToken<BuildAttributes>()
		{
		}.getType();
		// Gson fills fields by name, so the field names of BuildAttributes must match the JSON
		// keys; a null JSON string yields null.
		return gson.fromJson(appData.mBuildAttributes, type);
	}

	public class BuildAttributes
	{
		public String collections_title;
		public String google_conversion_id;
		public String google_conversion_label;
		public String facebook_app_id;
		public String disable_maps;
		public Boolean cylevik_sdk;
	}
}
