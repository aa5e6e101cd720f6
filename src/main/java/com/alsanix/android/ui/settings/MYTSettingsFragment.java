/*
 * Builds the settings screen from R.xml.settings, filling the language choices from the app data's
 * supported languages and the text-size values from integer resources. While resumed it listens
 * for stored preference changes: a language change applies the new language and reports it, a
 * text-size change is reported, and the tour geofence switch is passed to the application model.
 * Clicks on the two action entries either start the config load job in the background or refresh
 * purchases, each reported to analytics first.
 */
package com.alsanix.android.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

/**
 * The settings the app reads: language, text size, tour geofence alerts and their audio; and the
 * actions check for updates and restore purchases.
 */
public class MYTSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * These keys must match the preference keys in R.xml.settings, or findPreference returns null
     * and onCreate fails.
     */
    private static final String TEXT_SIZE_PREF = "text_size_preference";
    private static final String TOUR_GEOFENCES_PREF = "pref_tour_geofences";
    private static final String CHECK_FOR_UPDATES_PREF = "check_for_updates";
    private static final String RESTORE_PURCHASES_PREF = "restore_purchases";

    public static MYTSettingsFragment newInstance()
    {
        return new MYTSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The languages the app's content comes in, once it has loaded.
        ListPreference languagePreference = (ListPreference) findPreference(MYTApplicationModel.LANGUAGE_PREF);
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        // Before the app data has loaded the language list is empty, so the preference has nothing
        // to choose from.
        List<String> languages = appData != null ? appData.getSupportedLanguages() : new ArrayList<String>();
        String[] languageNames = new String[languages.size()];
        for (int i = 0; i < languages.size(); i++)
        {
            // Each language tag is shown in its own language, so for example "de" is listed as
            // "Deutsch".
            Locale locale = Locale.forLanguageTag(languages.get(i));
            languageNames[i] = locale.getDisplayName(locale);
        }
        languagePreference.setEntries(languageNames);
        // Names and values share one order, so the i-th name stores the i-th language tag.
        languagePreference.setEntryValues(languages.toArray(new String[languages.size()]));

        // The text sizes are stored as the values of R.integer.small_text, normal_text and large_text.
        ListPreference textSizePreference = (ListPreference) findPreference(TEXT_SIZE_PREF);
        // The three values match the preference's entries by position, so their order must stay
        // small, normal, large.
        textSizePreference.setEntryValues(new String[]{
                String.valueOf(getResources().getInteger(R.integer.small_text)),
                String.valueOf(getResources().getInteger(R.integer.normal_text)),
                String.valueOf(getResources().getInteger(R.integer.large_text))});

        findPreference(CHECK_FOR_UPDATES_PREF).setOnPreferenceClickListener(this);
        findPreference(RESTORE_PURCHASES_PREF).setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed and removed in onPause, so changes made elsewhere while
        // this screen is hidden are not handled here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The app id is formatted into each analytics label below.
        String appId = getString(R.string.app_id);
        if (MYTApplicationModel.LANGUAGE_PREF.equals(key))
        {
            // This callback runs after the new value has been stored, so the language is applied
            // from the new setting.
            MYTUtil.setAppLanguage();
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.SETTINGS_CATEGORY, MYTGoogleAnalyticsUtil.SETTINGS_LANGUAGE_ACTION,
                    String.format(MYTGoogleAnalyticsUtil.SETTINGS_LANGUAGE_LABEL, appId), 0L);
        }
        else if (TEXT_SIZE_PREF.equals(key))
        {
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.SETTINGS_CATEGORY, MYTGoogleAnalyticsUtil.SETTINGS_TEXTSIZE_ACTION,
                    String.format(MYTGoogleAnalyticsUtil.SETTINGS_TEXTSIZE_LABEL, appId), 0L);
        }
        else if (TOUR_GEOFENCES_PREF.equals(key))
        {
            // Adds or removes the tour stop geofences being monitored.
            MYTApplication.getApplicationModel().setGlobalTourGeofencesEnabled(sharedPreferences.getBoolean(key, false));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String appId = getString(R.string.app_id);
        if (CHECK_FOR_UPDATES_PREF.equals(preference.getKey()))
        {
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.SETTINGS_CATEGORY, MYTGoogleAnalyticsUtil.SETTINGS_CHECK_UPDATES_ACTION,
                    String.format(MYTGoogleAnalyticsUtil.SETTINGS_CHECK_UPDATES_LABEL, appId), 0L);
            // The job runs on a background task with the application context rather than this
            // fragment's activity.
            new JSABackgroundJobAsyncTask<List<MYTTour>>(new MYTLoadConfigJob(), MYTApplication.getContext(), MYTLoadConfigJob.buildBundle(true)).execute();
        }
        else
        {
            // Any clicked preference that is not check for updates is handled as restore
            // purchases; only those two have this listener.
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.SETTINGS_CATEGORY, MYTGoogleAnalyticsUtil.SETTINGS_RESTORE_PURCHASES_ACTION,
                    String.format(MYTGoogleAnalyticsUtil.SETTINGS_RESTORE_PURCHASES_LABEL, appId), 0L);
            MYTApplication.refreshPurchases();
        }
        // Returning true marks the click as handled.
        return true;
    }
}
