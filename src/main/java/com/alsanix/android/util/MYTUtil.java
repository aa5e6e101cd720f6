package com.alsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * Collection of common app util
 */
public class MYTUtil {

    ///////////////////////////////////////////////////////
    ///  Fragment Specific Util  ///////////////////////////
    ///////////////////////////////////////////////////////

    public static final String DEFAULT_FRAGMENT_TAG = "dialog";

    /**
     * Helper method to get to the {@link FragmentManager} and {@link android.support.v4.app.FragmentTransaction}
     * to show a {@link DialogFragment}.
     *
     * @param activity used for {@link FragmentManager}
     * @param dialogFragment fragment to show
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialogFragment) {
        // All dialogs shown without a tag share one tag, so a lookup by this tag finds whichever
        // was added.
        showDialogFragment(activity, dialogFragment, DEFAULT_FRAGMENT_TAG);
    }

    /**
     * Helper method to get to the {@link FragmentManager} and {@link android.support.v4.app.FragmentTransaction}
     * to show a {@link DialogFragment}.
     *
     * @param activity used for {@link FragmentManager}
     * @param dialogFragment fragment to show
     * @param tag for the dialog
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialogFragment,
            String tag) {
        FragmentManager FM = activity.getSupportFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        FT.add(dialogFragment, tag);
        // Committing while allowing state loss avoids an exception after the activity has saved
        // its state, but the dialog may then be dropped on restore.
        FT.commitAllowingStateLoss();
    }

    ///////////////////////////////////////////////////////
    ///  Device Specific Util  /////////////////////////////
    ///////////////////////////////////////////////////////

    /**
     * Helper method to determine if the default locale is a RTL language or not
     *
     * @return true if RTL, false if LTR
     */
    @Deprecated
    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Helper method to determine if the given locale is a RTL language or not
     *
     * @param locale that is being checked for LTR or RTL directionality
     * @return true if RTL, false if LTR
     */
    @Deprecated
    public static boolean isRTL(Locale locale) {
        // Directionality is taken only from the first character of the locale's display name. An
        // empty display name would throw here.
        int direction = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Uses app data prefs for language code and then checks it against {@link MYTConstants#SUPPORTED_LANGUAGE_CODES}
     *
     * @return language code
     */
    public static String getPreferredMenuLanguage() {
        String langCodeOverride = MYTApplication.getApplicationModel().getPreferredLanguageCode();
        // "_" means no override, and then the device language is used. An override that is not in
        // the supported list also falls back to the device language, not to an error.
        if (!langCodeOverride.equals("_")) {
            for (String supportedLanguage : MYTConstants.SUPPORTED_LANGUAGE_CODES) {
                if (supportedLanguage.equals(langCodeOverride)) {
                    return langCodeOverride;
                }
            }
            return Locale.getDefault().getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    /**
     * When switching languages on the main menu, we may want to show a different language version
     * of the info pages
     *
     * @return language code for the preference language using the collections list of supported
     * languages.
     */
    public static String getPreferredInfoPageLanguage() {
        String preferredLanguage;
        String languageCodeKey = MYTApplication.getApplicationModel().getPreferredLanguageCode();

        // The comparison is against the supported languages of the loaded app data, not the
        // constant list used for the menu language. An unsupported override falls back to the app
        // data's primary language.
        if (languageCodeKey.equals("_")) {
            preferredLanguage = getDeviceLanguage();
        } else if (MYTApplication.getApplicationModel().getAppData() != null) {
            List<String> supportedLanguages = MYTApplication.getApplicationModel().getAppData()
                    .getSupportedLanguages();
            for (String language : supportedLanguages) {
                if (language.equals(languageCodeKey)) {
                    preferredLanguage = languageCodeKey;
                    return preferredLanguage;
                }
            }
            preferredLanguage = MYTApplication.getApplicationModel().getAppData().mPrimaryLanguage;
        } else {
            preferredLanguage = getDeviceLanguage();
        }
        return preferredLanguage;
    }

    /**
     * Applies the preferred menu language to the app resources and broadcasts the change.
     */
    public static void setAppLanguage() {
        String languageCode = MYTUtil.getPreferredMenuLanguage();
        String country = "";
        // Plain "zh" keeps the device country, while the script codes are pinned to a country the
        // Locale constructor accepts: "zh-Hans" becomes zh_CN and "zh-Hant" becomes zh_TW.
        if (languageCode.equals("zh")) {
            country = Locale.getDefault().getCountry();
        } else if (languageCode.equals("zh-Hans")) {
            languageCode = "zh";
            country = "CN";
        } else if (languageCode.equals("zh-Hant")) {
            languageCode = "zh";
            country = "TW";
        }

        // A non-Chinese code gets an empty country, so "fr" gives a locale with language only.
        Locale newLocale = new Locale(languageCode, country);
        Resources res = MYTApplication.getContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The shared application Resources configuration is changed in place, so later resource
        // lookups through this context use the new locale.
        conf.locale = newLocale;
        res.updateConfiguration(conf, dm);
        // Send broadcast
        JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "language_preference");
    }

    /**
     * Maps the device locale to the app's language code, collapsing the Chinese locales into
     * zh-Hans or zh-Hant.
     *
     * @return language code
     */
    private static String getDeviceLanguage() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Java reports Hebrew with the legacy code "iw", so it is mapped to "he" to match the
        // app's codes.
        if (deviceLanguage.equals("iw")) {
            deviceLanguage = "he";
        }

        Locale deviceLocale = Locale.getDefault();
        String languageWithCountry = deviceLocale.getLanguage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !deviceLocale.getScript().isEmpty()) {
            languageWithCountry += "_" + deviceLocale.getScript();
        }
        if (!deviceLocale.getCountry().isEmpty()) {
            languageWithCountry += "_" + deviceLocale.getCountry();
        }
        // The full locale string, such as "zh_Hant_TW", picks the script. Bare "zh" counts as
        // Simplified, and any Chinese variant not listed keeps the plain language "zh".
        switch (languageWithCountry) {
            // Simplified
            case "zh":
            case "zh_CN":
            case "zh_SG":
            case "zh_Hans":
            case "zh_Hans_CN":
            case "zh_Hans_HK":
            case "zh_Hans_MO":
            case "zh_Hans_SG":
                deviceLanguage = "zh-Hans";
                break;
            // Traditional
            case "zh_HK":
            case "zh_Hant":
            case "zh_Hant_HK":
            case "zh_Hant_MO":
            case "zh_Hant_TW":
            case "zh_MO":
            case "zh_TW":
                deviceLanguage = "zh-Hant";
                break;
        }
        return deviceLanguage;
    }

    /**
     * Open the user's default browser to view the specified url
     */
    public static void openUrlInBrowser(String urlString) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // Starting from the application context needs a new task, otherwise the system throws
            // an error.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Opens an email composer addressed to the given address, using the mailto scheme.
     */
    public static void startEmailIntent(String emailAddress) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", emailAddress, null));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * ACTION_DIAL fills in the dialer without placing the call.
     */
    public static void startPhoneIntent(String phoneNumber) {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phoneNumber, null));
            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(phoneIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * @return true if this device is considered a tablet, false otherwise. Please see
     * {@link MYTApplication#getIsTablet(Context)} for more details on how this is calculated.
     */
    public static boolean isTablet() {
        Context context = MYTApplication.getContext();
        return MYTApplication.getIsTablet(context);
    }

    ///////////////////////////////////////////////////////
    ///  Date Formatting Specific Util  ////////////////////
    ///////////////////////////////////////////////////////

    /**
     * ISO timestamp format with milliseconds, used for collection times.
     */
    public static final SimpleDateFormat COLLECTION_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * ISO timestamp format without milliseconds, used for app server times.
     */
    public static final SimpleDateFormat APP_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * @param time that the collection was modified in ms
     * @return iso formatted timestamp string
     */
    public static String formatCollectionTime(long time) {
        // With the Z pattern, format(long) gives "2000-01-01T00:00:00.000+0000" for time
        // 946684800000 in UTC.
        return COLLECTION_DATE_FORMATTER.format(time);
    }

    /**
     * @param time that the collection was modified in iso format
     * @return unix time in ms
     */
    public static long formatCollectionTime(@NonNull String time) {
        // A string that does not parse returns 0, which is the epoch. Callers cannot tell that
        // apart from a real time of 0.
        long unixTime = 0;
        try {
            Date date = COLLECTION_DATE_FORMATTER.parse(time);
            unixTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return unixTime;
    }

    /**
     * @param time that we get back from app-server api (short)
     * @return unix time in ms
     */
    public static long formatAppTime(@NonNull String time) {
        // This parser has no milliseconds, so an input with ".SSS" fails and returns 0.
        long unixTime = 0;
        try {
            Date date = APP_DATE_FORMATTER.parse(time);
            unixTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return unixTime;
    }

    ///////////////////////////////////////////////////////
    ///  Convert KM to MI /////////////////////////////////
    ///////////////////////////////////////////////////////

    public static final float MILES_TO_KM = 1.60934f;

    /**
     * Dividing by the kilometres in one mile gives miles, so 10 km gives about 6.21 mi.
     */
    public static float convertKMToMI(float distanceInKM) {
        return distanceInKM / MILES_TO_KM;
    }

    public static @NonNull DistanceUnits getDefaultDistanceUnits() {
        return getDistanceUnitsForLocale(Locale.getDefault());
    }

    public static @NonNull DistanceUnits getDistanceUnitsForLocale(@NonNull Locale locale) {
        String countryCode = locale.getCountry();
        // "UK" is not the ISO country code but is matched here too, alongside "GB". Any other or
        // empty country gives METRIC.
        if("US".equals(countryCode)) {
            return DistanceUnits.IMPERIAL;
        } else if ("LR".equals(countryCode)) {
            return DistanceUnits.IMPERIAL;
        } else if ("MM".equals(countryCode)) {
            return DistanceUnits.IMPERIAL;
        } else if ("UK".equals(countryCode)) {
            return DistanceUnits.IMPERIAL;
        } else if ("GB".equals(countryCode)) {
            return DistanceUnits.IMPERIAL;
        } else {
            return DistanceUnits.METRIC;
        }
    }

    public enum DistanceUnits {
        IMPERIAL,
        METRIC;
    }

    ///////////////////////////////////////////////////////
    ///  Enums ////////////////////////////////////////////
    ///////////////////////////////////////////////////////

    public enum TourType {
        CYCLING("cycling", R.string.cycling, R.drawable.ic_tour_type_bicycle),
        CANOEING("canoeing", R.string.canoeing, R.drawable.ic_tour_type_canoe),
        DRIVING("driving", R.string.driving, R.drawable.ic_tour_type_driving),
        FOUR_WHEEL_DRIVE("4wd", R.string.four_wheel_drive, R.drawable.ic_tour_type_4wd),
        HORSE_TRAIL("horse_trail", R.string.horse_trail, R.drawable.ic_tour_type_horse),
        HISTORIC_HOUSE("historic_house", R.string.historic_house, R.drawable.ic_tour_type_historic_house),
        ABORIGINAL_SITE("aboriginal_site", R.string.aboriginal_site, R.drawable.ic_tour_type_aboriginal),
        SCAVENGER_HUNT("scavenger_hunt", R.string.scavenger_hunt, R.drawable.ic_tour_type_find_me),
        MUSEUM("museum", R.string.museum, R.drawable.ic_tour_type_museum),
        GALLERY("gallery", R.string.gallery, R.drawable.ic_tour_type_gallery),
        WALKING("walking", R.string.walking, R.drawable.ic_tour_type_walking);

        @NonNull
        private final String mId;
        private final int mShortTitle;
        private final int mIcon;

        TourType(@NonNull String id, int displayTitle, int icon) {
            mId = id;
            mShortTitle = displayTitle;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        public int getShortTitle() {
            return mShortTitle;
        }

        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static TourType getById(@NonNull String id) {
            for (TourType type : TourType.values()) {
                if(type.mId.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown TourType for id: " + id);
        }
    }

    public enum WalkingTourSubType {
        GRADE_1("grade_1", R.string.grade_1, R.drawable.ic_grade_1),
        GRADE_2("grade_2", R.string.grade_2, R.drawable.ic_grade_2),
        GRADE_3("grade_3", R.string.grade_3, R.drawable.ic_grade_3),
        GRADE_4("grade_4", R.string.grade_4, R.drawable.ic_grade_4),
        GRADE_5("grade_5", R.string.grade_5, R.drawable.ic_grade_5);

        @NonNull
        private final String mId;
        /**
         * This holds a string resource id, not a numeric grade.
         */
        private final int mGradeValue;
        private final int mIcon;

        private WalkingTourSubType(@NonNull String id, int gradeValue, int icon) {
            mId = id;
            mGradeValue = gradeValue;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        public int getGradeValue() {
            return mGradeValue;
        }

        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static WalkingTourSubType getById(@NonNull String id) {
            for (WalkingTourSubType type : WalkingTourSubType.values()) {
                if(type.mId.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown WalkingTourSubType for id: " + id);
        }
    }
}
