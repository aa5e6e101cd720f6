package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * A utility that deals with Intent's
 */
public class JSAIntentUtil {

    /**
     * Creates an intent that will open Google Play e.g. your applications listing page
     *
     * @param context The context that is originating this intent
     */
    public static Intent getPlayStoreListingIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
    }

    /**
     * Returns an intent to open a specified url
     *
     * @param context The Context that is originating this intent
     * @param url     The url to open
     */
    public static Intent getBrowserIntent(Context context, String url) {
        // The context argument is not used here; only the URL is validated.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty or null");
        }

        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    }

    /**
     * Returns a dial intent
     *
     * @param context The Context that is originating this intent
     * @param number  The number to dial
     */
    public static Intent getDialIntent(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            throw new IllegalArgumentException("number cannot be empty or null");
        }

        // The number is inserted into the URI as given, without any encoding.
        return new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", number)));
    }

    /**
     * Returns an email intent
     *
     * @param context      The context that is originating this intent
     * @param emailAddress The address to email
     */
    public static Intent getEmailIntent(Context context, String emailAddress) {
        return getEmailIntent(context, emailAddress, null);
    }

    /**
     * Returns an email intent
     *
     * @param context      The context that is originating this intent
     * @param emailAddress The address to email
     * @param subject      (optional) The subject of the email
     */
    public static Intent getEmailIntent(Context context, String emailAddress, String subject) {
        return getEmailIntent(context, emailAddress, subject, null);
    }

    /**
     * Returns an email intent
     *
     * @param context      The Context originating this intent
     * @param emailAddress The address to email
     * @param subject      (optional) The subject of the email
     * @param body         (optional) The text body to email
     */
    public static Intent getEmailIntent(Context context, String emailAddress, String subject, String body) {
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("email cannot be empty or null");
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array even for a single recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        // This MIME type determines which apps resolve the send intent, so it decides the chooser
        // contents.
        emailIntent.setType("plain/text");

        return emailIntent;
    }

    /**
     * Returns a geo maps intent
     *
     * @param context   - The Context that is originating this intent
     * @param latitude  The latitude value of where to center the map on
     * @param longitude The longitude value of where to center the map on
     */
    public static Intent getMapsIntent(Context context, Double latitude, Double longitude) {
        return getMapsIntent(context, latitude, longitude, null, null, null);
    }

    /**
     * Returns a geo maps intent
     *
     * @param context     - The Context that is originating this intent
     * @param latitude    The latitude value of where the maps should default to
     * @param longitude   The longitude value of where the map should default to
     * @param markerLat   (optional) The latitude value of the marker you would like to drop
     * @param markerLong  (optional) The longitude value of the marker you would like to drop
     * @param markerTitle (optional) The title of the marker
     */
    public static Intent getMapsIntent(Context context, Double latitude, Double longitude, Double markerLat, Double markerLong, String markerTitle) {
        // Validate the parameters
        if (latitude == null || longitude == null) {
            throw new IllegalArgumentException("latitude and/or longitude cannot be null");
        }

        // Locale.ENGLISH keeps the decimal separator a dot; with a comma locale the coordinates
        // would read "1,5,2,5" and break the geo URI. Note that %f keeps six decimal places, e.g.
        // -36.8485 becomes -36.848500.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);

        // The marker query is added only when all three marker values are present; if any is
        // missing, the plain centre point is used.
        if (markerLat != null && markerLong != null && markerTitle != null) {
            // The title goes into the URI unescaped, e.g.
            // "geo:1.000000,2.000000?q=1.000000,2.000000(Home)".
            uri = String.format(Locale.ENGLISH, "%s?q=%f,%f(%s)", uri, markerLat, markerLong, markerTitle);
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        return i;
    }

    /**
     * Iterates through the applications installed and determines if the specified intent can be resolved
     *
     * @param context The Context that is originating this intent
     * @param intent  The intent that needs to be checked if available
     * @return whether an intent can be resolved or not
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // List all the apps on the device that accept the intent
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, which is
        // what startActivity needs to resolve an implicit intent.
        List<ResolveInfo> listActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return listActivities.size() > 0;
    }

}
