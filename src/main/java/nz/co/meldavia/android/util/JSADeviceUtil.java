package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Utility related to the device.
 *
 */
public final class JSADeviceUtil
{

    // constants

    /** the default height (in pixels) of the system bar in landscape */
    public static final int DEFAULT_SYSTEMBAR_HEIGHT_LANDSCAPE = 48;

    /** the default key in Android shared preferences for device-specific data */
    private static final String DEFAULT_SHARED_PREFERENCE_KEY_DEVICE = "_uniqueDeviceId";
    /** the default key in Android shared preferences for installation-specific data */
    private static final String DEFAULT_SHARED_PREFERENCE_KEY_INSTALL = "_uniqueInstallId";

    // install id

    /**
     * Returns a string that uniquely identifies this installation (on this device instance). Generated
     * from a random Universally Unique Identifier. Guaranteed to be unique for each installation.
     * 
     * @param context
     *            the application context
     * @return a string that uniquely identifies this installation on this device
     */
    public static String getInstallId(Context context)
    {
        return getInstallId(context, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
    }

    /**
     * Returns a string that uniquely identifies this installation (on this device instance). Generated
     * from a random Universally Unique Identifier. Guaranteed to be unique for each installation.
     * 
     * @param context
     *            the application context
     * @param sharedPreferenceKey
     *            the key to use in Shared Preferences to cache non-volatile data
     * @return a string that uniquely identifies this installation on this device
     */
    public static String getInstallId(Context context, String sharedPreferenceKey)
    {
        // All three hardware sources are disabled, so the id always comes from the random UUID
        // stored under the given key, and the key must not be null or an IllegalArgumentException
        // is thrown.
        return getDeviceId(context, false, false, false, sharedPreferenceKey);
    }

    // device-specific id

    /**
     * Returns a string that uniquely identifies this device instance. It is derived from the Android Id, the serial number and the
     * telephony deviceId (e.g. IMEI) where these are available. If none of them is found, a random
     * Universally Unique Identifier is used and persisted (may be reset across application uninstalls).
     *
     * <p>Requires <code><uses-permission android:name="android.permission.READ_PHONE_STATE" /></code> in order to collect the
     * device's
     * <i>International Mobile Equipment Identity</i> code (<code>deviceId</code>) property, as provided by the Telephony Manager. Without this
     * permission,
     * the telephony deviceId is not used.</p>
     *
     * @param context
     *            the application context
     * @return a string that uniquely identifies this device instance
     */
    public static String getDeviceId(Context context)
    {
        // determine if we have permission to read the telephony deviceId
        String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
        boolean hasReadPhonePermission = context.checkCallingOrSelfPermission(PERMISSION_READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // Android id and serial are always considered; the telephony id is only read when the
        // permission check passed, since getTelephonyDeviceId assumes it.
        return getDeviceId(context, true, true, hasReadPhonePermission, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE);
    }

    /**
     * Returns a string that uniquely identifies this device instance. Returns a device Id subject to having permissions.
     *
     * <p>Requires <code><uses-permission android:name="android.permission.READ_PHONE_STATE" /></code> in order to collect the
     * device's
     * <i>International Mobile Equipment Identity</i> code (<code>deviceId</code>) property, as provided by the Telephony Manager.</p>
     *
     * @param context
     *            the application context
     * @param includeAndroidId
     *            if the id should consider android.id
     * @param includeSerial
     *            if the id should consider serial number
     * @param usePhoneDeviceId
     *            true to use deviceId from the Telephony Manager
     * @param backupAppPrefsKey
     *            the non-volatile backup App Shared Preference key to use if the device identifier can't be determined by other means
     * @return a string that uniquely identifies this device instance
     */
    public static String getDeviceId(Context context, boolean includeAndroidId, boolean includeSerial, boolean usePhoneDeviceId,
                                     String backupAppPrefsKey)
    {
        if (context == null) { throw new IllegalArgumentException(); }
        // With every source disabled and no backup key there is no way to produce an id, so this
        // is rejected up front rather than failing later.
        if (!includeAndroidId && !includeSerial && !usePhoneDeviceId && (backupAppPrefsKey == null)) { throw new IllegalArgumentException(); }

        String key = null;

        // Try to get the Android id
        String androidId = includeAndroidId ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;

        // Try to get a serial number
        String serial = includeSerial ? getDeviceSerial() : null;

        // Try to get the phone's deviceId
        String deviceId = usePhoneDeviceId ? getTelephonyDeviceId(context) : null;

        // Finalize the deviceId number from available data
        if ((androidId != null) || (serial != null) || (deviceId != null))
        {
            // String.hashCode is an int, so each hash is sign-extended when widened to long; a
            // negative android id hash gives an upper half of all ones in the most significant
            // bits of the UUID.
            long androidIdLong = (androidId != null) ? androidId.hashCode() : 0L;
            long serialLong = (serial != null) ? serial.hashCode() : 0L;
            long deviceIdLong = (deviceId != null) ? deviceId.hashCode() : 0L;

            // serial hash in the upper half, telephony deviceId hash in the lower half
            long leastSigBits = serialLong << 32;
            // A negative telephony hash is sign-extended too, so OR-ing it sets every bit of the
            // upper half and wipes out the serial hash; only a non-negative deviceId hash keeps
            // the two halves separate.
            leastSigBits |= deviceIdLong;
            // The result is deterministic for the same three inputs, so the same device yields the
            // same id across reinstalls, unlike the shared preference fallback. Example: all three
            // null never reaches here, but serial alone gives UUID(0, serialHash << 32).
            UUID deviceUuid = new UUID(androidIdLong, leastSigBits);
            key = deviceUuid.toString();
        }
        else
        {
            // Use App Shared Preferences (if caller has manually passed an non-null backupAppPrefsKey)
            if (backupAppPrefsKey != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A previously stored id is reused, so the fallback stays stable until the app's
                // preferences are cleared or it is uninstalled.
                key = prefs.getString(backupAppPrefsKey, null);
                if (key == null)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    key = UUID.randomUUID().toString();
                    editor.putString(backupAppPrefsKey, key);
                    // commit writes synchronously, so the id is persisted before it is returned
                    // and a second call sees the same value.
                    editor.commit();
                }
            } else {
                // no id could be determined and there is no shared preference key to fall back on
                String msg = "null ids with no shared preference key: " + includeAndroidId + " " + includeSerial + " " + usePhoneDeviceId;
                // Reached when the enabled sources all returned null and no backup key was given.
                throw new IllegalStateException(msg);
            }
        }
        return key;
    }

    /**
     * Returns a unique serial number of the device if it exists or null if not.
     * 
     * @return a unique serial number of the device if it exists or null if not
     */
    private static String getDeviceSerial()
    {
        String serialKey = null;
        try
        {
            // Read reflectively so a device whose Build class lacks SERIAL yields null instead of
            // failing; any exception is swallowed for the same reason.
            serialKey = (String) Build.class.getField("SERIAL").get(null);
        }
        catch (Exception e)
        {
        } // some phones may not have this field
        return serialKey;
    }

    /**
     * Returns the device Id for GSM phones and the MEID/ESN for CDMA phones. Assumes READ_PHONE_STATE permission.
     * 
     * @param context
     *            the application Context
     * @return the device id for GSM phones and the MEID/ESN for CDMA phones, or null if there is no data corresponding to the request
     */
    private static String getTelephonyDeviceId(Context context)
    {
        // Assumes READ_PHONE_STATE permission
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Throws a NullPointerException if the device has no telephony service, since the cast
        // result is used without a check.
        return tm.getDeviceId();
    }

    // device configuration

    /**
     * Returns if the device considers itself to be a large (or larger) device type.
     *
     * @param context
     *            the application Context
     * @return true if it is a large device
     */
    public static boolean isLarge(Context context)
    {
        // Screen size classes are ordered small to xlarge, so a masked value at or above LARGE
        // also covers xlarge.
        int sizeValue = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return sizeValue >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns if the device considers itself to be an xlarge device type.
     *
     * @param context
     *            the application Context
     * @return true if it is an xlarge device
     */
    @SuppressLint("InlinedApi")
    public static boolean isXlarge(Context context)
    {
        int sizeValue = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return sizeValue >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    // system version

    /**
     * FROYO and up Version 2.2.x, API 8
     *
     * @return true If the current device is running a version (or above) of Android with the Froyo API
     */
    public static boolean isFroyo()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * GINGERBREAD and up Version 2.3.x, API 9
     *
     * @return true If the current device is running a version (or above) of Android with the Gingerbread API
     */
    public static boolean isGingerbread()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * GINGERBREAD_MR1 and up Version 2.3.3, API 10
     *
     * @return true If the current device is running a version (or above) of Android with the Gingerbread Maintenance Release 1 API
     */
    public static boolean isGingerbreadMr1()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * HONEYCOMB and up Version 3.0.x, API 11
     *
     * @return true If the current device is running a version (or above) of Android with the API
     */
    public static boolean isHoneycomb()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * HONEYCOMB_MR1 and up Version 3.1.x, API 12
     *
     * @return true If the current device is running a version (or above) of Android
     */
    public static boolean isHoneycombMr1()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * HONEYCOMB_MR2 and up Version 3.2.x, API 13
     *
     * @return true If the current device is running a version (or above) of Android with the API
     */
    public static boolean isHoneycombMr2()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * ICE_CREAM_SANDWICH and up Version 4.0.x, API 14
     *
     * @return true If the current device is running a version (or above) of Android with the API
     */
    public static boolean isIceCreamSandwich()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * JELLY_BEAN and up Version 4.1.x, API 16
     *
     * @return true If the current device is running a version (or above) of Android with the API
     */
    public static boolean isJellyBean()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * JELLY_BEAN_MR2 and up Version 4.3.x, API 18
     *
     * @return true If the current device is running a version (or above) of Android
     */
    public static boolean isJellyBeanMr2()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * KITKAT and up Version 4.4, API 19
     *
     * @return true If the current device is running a version (or above) of Android with the API
     */
    public static boolean isKitKat()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Lollipop   Version 5.0, API 21-22.
     *
     * @return true If the current device is running a version (or above) of Android with the API.
     */
    public static boolean isLollipop()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    // device orientation

    /**
     * Is the current device orientation landscape?
     * 
     * @param context
     *            the application Context
     * @return true if the current device orientation is landscape, false otherwise
     */
    public static boolean isOrientationLandscape(Context context)
    {
        return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Is the current device orientation portrait?
     * 
     * @param context
     *            the application Context
     * @return true if the current device orientation is portrait, false otherwise
     */
    public static boolean isOrientationPortrait(Context context)
    {
        return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Is the current device orientation square?
     *
     * @param context
     *            the application Context
     * @return true if the current device orientation is square, false otherwise
     */
    public static boolean isOrientationSquare(Context context)
    {
        return getOrientation(context) == Configuration.ORIENTATION_SQUARE;
    }

    /**
     * Returns the orientation of the device (square, landscape or portrait) based on the default display dimensions.
     * 
     * @param context
     *            the application Context
     * @return the orientation of the device
     */
    public static int getOrientation(Context context)
    {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        // The decision uses the default display's pixel dimensions, not the configuration's
        // orientation field, so equal width and height is reported as square.
        JSATuple<Integer, Integer> sDimensions = JSADimensionUtil.getDefaultDisplayDimensions(context);
        int widthInPixels = sDimensions.getA();
        int heightInPixels = sDimensions.getB();
        if (widthInPixels == heightInPixels)
        {
            orientation = Configuration.ORIENTATION_SQUARE;
        }
        else
        {
            if (widthInPixels > heightInPixels)
            {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
            else
            {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }
        return orientation;
    }

    // application sandbox

    /**
     * <p>Logs information pertaining to the current Android (device) so it can be developed for on a variety of devices.</p>
     *
     * <p>Steps for obtaining a correct log (from an APK build) for an Android device.</p>
     *
     * <ol>
     *     <li>If the device is not connected to your computer, connect it to your computer.</li>
     *     <li>Using Terminal: type <code>$ adb shell</code></li>
     *     <li>Use the method writeDeviceInfoLogToFile() to write the device information to a text file.
     *     <code>JSADeviceUtil.writeDeviceInfoLogToFile(context, new File("/mnt/sdcard/Download/deviceinfo.txt"))</code>. If device DOES NOT have an
     *     SD card then use the "/data/data/[APP_PACKAGE_NAME]/files/deviceinfo.txt" directory path instead.</li>
     *     <li>Using Terminal: type in the path of the file the text file was saved to in step 3.
     *     Example: <code>$ cat /mnt/sdcard/Download/deviceinfo.txt</code> can now be seen in Terminal</li>
     * </ol>
     */
    public static void writeDeviceInfoLogToFile(Context context, File deviceInfoFile) throws IOException
    {
        String deviceInfoText = getDeviceInfoLog(context);
        JSAFileUtil.writeFile(deviceInfoFile, deviceInfoText);
    }

    /**
     * See comment block for JSADeviceUtil.writeDeviceInfoLogToFile(<parameters>);
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    public static String getDeviceInfoLog(Context context)
    {
        if (context == null) { throw new IllegalArgumentException(); }

        List<JSATuple<String, Object>> deviceInfoList = new ArrayList<JSATuple<String, Object>>();

        deviceInfoList.add(new JSATuple<String, Object>("Build.VERSION.RELEASE", Build.VERSION.RELEASE)); // Android version of this system build.
        deviceInfoList.add(new JSATuple<String, Object>("Build.VERSION.CODENAME", Build.VERSION.CODENAME));
        deviceInfoList.add(new JSATuple<String, Object>("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT));

        // A null entry is a marker for a blank line; the output loop below depends on checking for
        // it before reading the tuple.
        deviceInfoList.add(null); // this is in order to provide empty lines in the log file for formatting

        deviceInfoList.add(new JSATuple<String, Object>("Build.DEVICE", Build.DEVICE)); // Name of the industrial design of the device.
        deviceInfoList.add(new JSATuple<String, Object>("Build.MODEL", Build.MODEL)); // End-user-visible name for this device product
        deviceInfoList.add(new JSATuple<String, Object>("Build.PRODUCT", Build.PRODUCT)); // Name of the overall industrial design of the device.
        deviceInfoList.add(new JSATuple<String, Object>("Build.BRAND", Build.BRAND)); // commercial brand (ie. carrier) of the product/hardware.
        deviceInfoList.add(new JSATuple<String, Object>("Build.DISPLAY", Build.DISPLAY)); // Build ID string
        deviceInfoList.add(new JSATuple<String, Object>("Build.CPU_ABI", Build.CPU_ABI)); // name of the instruction set (CPU type+ABI convention)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            deviceInfoList.add(new JSATuple<String, Object>("Build.CPU_ABI2", Build.CPU_ABI2)); // name of the alternate instruction set (CPU type+ABI convention)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            deviceInfoList.add(new JSATuple<String, Object>("Build.HARDWARE", Build.HARDWARE)); // name of the hardware (from the kernel command line)
        }

        deviceInfoList.add(new JSATuple<String, Object>("Build.ID", Build.ID)); // Either a changelist number, or a label like "M4-rc20"
        deviceInfoList.add(new JSATuple<String, Object>("Build.MANUFACTURER", Build.MANUFACTURER)); // the manufacturer of the product/hardware.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            deviceInfoList.add(new JSATuple<String, Object>("Build.SERIAL", Build.SERIAL)); // hardware serial number
        }

        deviceInfoList.add(new JSATuple<String, Object>("Build.USER", Build.USER)); // User name for the build
        deviceInfoList.add(new JSATuple<String, Object>("Build.HOST", Build.HOST)); // host the build was made on

        deviceInfoList.add(null); // this is in order to provide empty lines in the log file for formatting

        // write tuple for the unique device Id
        deviceInfoList.add(new JSATuple<String, Object>("deviceId", JSADeviceUtil.getDeviceId(context)));

        deviceInfoList.add(null); // this is in order to provide empty lines in the log file for formatting

        StringBuilder deviceInfoBuilder = new StringBuilder();
        for (JSATuple<String, Object> t : deviceInfoList)
        {
            if (t == null)
            {
                deviceInfoBuilder.append("\n"); // separate some of the groups of device information
            }
            else
            {
                // Null values print as the word null so every line keeps its label.
                String resourceValue = (t.getB() != null) ? t.getB().toString() : "null"; // convert resource value to a String for printing
                // Labels are right-aligned in a 20-character column; longer labels simply widen
                // their line.
                deviceInfoBuilder.append(String.format("%20s: %s", t.getA(), resourceValue) + "\n");
            }
        }

        String deviceInfoText = deviceInfoBuilder.toString();

        return deviceInfoText;

    }

    // application-specific capabilities

    /** has camera? Determines if the device has a camera available to the application for capturing images, as a feature of the device */
    public static boolean hasCamera(Context context)
    {
        // True when either camera feature is reported; front facing is only considered on
        // Gingerbread and later.
        return hasBackFacingCamera(context) || hasFrontFacingCamera(context);
    }
    
    /**
     * Determines if the device has at least one back facing camera available to the application for capturing images, as a feature of the device
     * 
     * @param context
     *            the application Context
     * @return true if there is at least one camera facing the back of the phone, false otherwise
     */
    public static boolean hasBackFacingCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Determines if the device has at least one front facing camera available to the application for capturing images, as a feature of the device
     * 
     * @param context
     *            the application Context
     * @return true if there is at least one camera facing the front of the phone, false otherwise
     */
    @SuppressLint("InlinedApi")
    public static boolean hasFrontFacingCamera(Context context)
    {
        // Checked by version first so the front camera feature is only queried from Gingerbread
        // on; earlier versions always report false.
        return isGingerbread() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
    
    /** 
     * System properties can be read by executing a command to get the System Property, or null if it is empty.
     * <code>getSystemProperty("net.qtaguid_enabled");</code> // "1" means it is enabled
     */
    public static String getSystemProperty(String propName) throws IOException {
        // Runs the getprop binary as a child process and reads only its first output line.
        java.lang.Process p = Runtime.getRuntime().exec(new String[] { "/system/bin/getprop", propName });
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = input.readLine();
        // An empty or missing first line is reported as null, so callers never see an empty
        // string.
        if (TextUtils.isEmpty(line)) {
            line = null;
        }
        return line;
    }

}
