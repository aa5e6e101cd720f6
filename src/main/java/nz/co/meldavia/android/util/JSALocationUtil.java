package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.location.JSAGeoBounds;

/**
 * GeoPoint values are passed as Object and handled by reflection, so this class compiles without
 * the maps library; every reflective failure is swallowed and yields null or 0.
 */
public class JSALocationUtil {
    public static final double EARTH_RADIUS_KM = 6371.0d;
    /**
     * Kilometres distance for each degree of latitude
     */
    public static final double LATITUDE_DISTANCE_KM = 111.132d;

    /**
     * Converts degrees to an E6 integer
     *
     * @param value degrees value
     * @return E6 integer value
     */
    public static int toE6(double value) {
        // Truncates toward zero, so 1.2345678 becomes 1234567 and precision beyond six decimals is
        // lost.
        return (int) (value * 1E6);
    }

    /**
     * Converts an E6 integer to degrees
     *
     * @param value E6 integer value
     * @return degrees value (only precise to 6 decimal places)
     */
    public static double toDegrees(int value) {
        return (double) value / 1E6;
    }

    /**
     * Creates a new location object
     *
     * @param latitude  latitude coordinate
     * @param longitude longitude coordinate
     * @return new location
     */
    public static Location newLocation(double latitude, double longitude) {
        // The empty provider name marks the location as not coming from a real provider.
        Location newLocation = new Location("");
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        return newLocation;
    }

    /**
     * Creates a new location object from an object with "latitude" and "longitude" double fields
     *
     * @param latLng object holding the coordinates
     * @return new location, or null if the fields could not be read
     */
    public static Location newLocation(Object latLng) {
        Location location = null;
        try {
            double latitude = latLng.getClass().getDeclaredField("latitude").getDouble(latLng);
            double longitude = latLng.getClass().getDeclaredField("longitude").getDouble(latLng);
            location = newLocation(latitude, longitude);
        } catch (Exception e) {

        }
        return location;
    }

    /**
     * Creates a new GeoPoint object
     * Note: Only works if the project has Google Maps for Android API
     *
     * @param location Location object
     * @return new GeoPoint
     */
    public static Object newGeoPoint(Location location) {
        return newGeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Creates a new GeoPoint object
     * Note: Only works if the project has Google Maps for Android API
     *
     * @param latitude  latitude coordinate
     * @param longitude longitude coordinate
     * @return new GeoPoint
     */
    public static Object newGeoPoint(double latitude, double longitude) {
        // Returns null when the maps GeoPoint class is absent or construction fails.
        Object result = null;
        try {
            Class<?> clazz = Class.forName("com.google.android.maps.GeoPoint");
            Constructor<?> constructor = clazz.getConstructor(int.class, int.class);
            result = constructor.newInstance(toE6(latitude), toE6(longitude));
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Gets the latitude coordinate from a GeoPoint object
     *
     * @param geoPoint GeoPoint object
     * @return latitude coordinate
     */
    public static double getGeoPointLatitude(Object geoPoint) {
        double latitude = 0;
        try {
            latitude = toDegrees((Integer) geoPoint.getClass().getDeclaredMethod("getLatitudeE6").invoke(geoPoint));
        } catch (Exception e) {

        }
        return latitude;
    }

    /**
     * Gets the longitude coordinate from a GeoPoint object
     *
     * @param geoPoint GeoPoint object
     * @return longitude coordinate
     */
    public static double getGeoPointLongitude(Object geoPoint) {
        double longitude = 0;
        try {
            longitude = toDegrees((Integer) geoPoint.getClass().getDeclaredMethod("getLongitudeE6").invoke(geoPoint));
        } catch (Exception e) {

        }
        return longitude;
    }

    /**
     * Converts a value in degrees latitude to its equivalent distance (KM)
     *
     * @param latitude the latitude coordinate component of a geopoint
     * @return distance (KM)
     */
    public static double degreeToDistanceLatitude(double latitude) {
        return latitude * LATITUDE_DISTANCE_KM;
    }

    /**
     * Converts a value in degrees longitude to its equivalent distance (KM)
     *
     * @param longitude the longitude coordinate component of a GeoPoint
     * @param latitude  the latitude coordinate component of the same GeoPoint
     * @return distance (KM)
     */
    public static double degreeToDistanceLongitude(double longitude, double latitude) {
        // Scales by the cosine of latitude, so one degree of longitude is about 111.19 km at the
        // equator and about 55.6 km at 60 degrees.
        return EARTH_RADIUS_KM * longitude * Math.cos((latitude * Math.PI) / 180.0d) * Math.PI / 180.0d;
    }

    /**
     * Destination point on a sphere from a start point, a distance in km and a bearing in radians;
     * longitude is not normalised afterwards and may leave the ±180 range.
     */
    public static Object distanceBearingOffsetPoint(Object point, double distanceKm, double bearingRadians) {
        double lat1 = JSAMathUtil.toRadians(getGeoPointLatitude(point));
        double lng1 = JSAMathUtil.toRadians(getGeoPointLongitude(point));
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distanceKm / EARTH_RADIUS_KM) + Math.cos(lat1) * Math.sin(distanceKm / EARTH_RADIUS_KM) * Math.cos(bearingRadians));
        double lng2 = lng1 + Math.atan2(Math.sin(bearingRadians) * Math.sin(distanceKm / EARTH_RADIUS_KM) * Math.cos(lat1), Math.cos(distanceKm / EARTH_RADIUS_KM) - Math.sin(lat1) * Math.sin(lat2));
        return newGeoPoint(JSAMathUtil.toDegrees(lat2), JSAMathUtil.toDegrees(lng2));
    }

    /**
     * Get the initial bearing (in degrees) from the starting point a to the ending point b
     *
     * @param a starting point
     * @param b ending point
     * @return the initial bearing
     */
    public static double bearing(Object a, Object b) {
        double latStart = getGeoPointLatitude(a);
        double lngStart = getGeoPointLongitude(a);
        double latEnd = getGeoPointLatitude(b);
        double lngEnd = getGeoPointLongitude(b);
        return bearing(latStart, lngStart, latEnd, lngEnd);
    }

    /**
     * Get the initial bearing (in degrees) from the starting point a to the ending point b
     *
     * @param latStart starting point latitude
     * @param lngStart starting point longitude
     * @param latEnd   ending point latitude
     * @param lngEnd   ending point logitude
     * @return the initial bearing
     */
    public static double bearing(double latStart, double lngStart, double latEnd, double lngEnd) {
        double deltaLongitude = JSAMathUtil.toRadians(lngEnd - lngStart);
        double y = Math.sin(deltaLongitude) * Math.cos(JSAMathUtil.toRadians(latEnd));
        double x = Math.cos(JSAMathUtil.toRadians(latStart)) * Math.sin(JSAMathUtil.toRadians(latEnd)) - Math.sin(JSAMathUtil.toRadians(latStart)) * Math.cos(JSAMathUtil.toRadians(latEnd)) * Math.cos(deltaLongitude);
        return JSAMathUtil.toDegrees(Math.atan2(y, x));
    }

    /**
     * Get the distance (in metres) between two GeoPoints
     *
     * @param p1 GeoPoint object
     * @param p2 GeoPoint object
     * @return distance (in metres) between two points
     */
    public static double distance(Object p1, Object p2) {
        // Location.distanceBetween writes the distance in metres into the first array slot.
        float result[] = new float[1];
        Location.distanceBetween(getGeoPointLatitude(p1), getGeoPointLongitude(p1), getGeoPointLatitude(p2), getGeoPointLongitude(p2), result);
        return result[0];
    }

    /**
     * Bounds a latitude value to within ±90 degrees
     *
     * @param latitude latitude value
     * @return latitude
     */
    public static double boundLatitude(double latitude) {
        if (latitude < -90.0d) latitude = -90.0d;
        else if (latitude > 90.0d) latitude = 90.0d;
        return latitude;
    }

    /**
     * Bounds a longitude value to within ±180 degrees (note, some maps libraries will use the
     * -180 to 180 longitude range, some will use 0 to 360)
     *
     * @param longitude longitude value
     * @return longitude (within -180 degrees to 180 degrees range)
     */
    public static double boundLongitude(double longitude) {
        // Values already in (-180, 180] are returned unchanged; others are first reduced modulo
        // 360 and then shifted by one turn. For example, 370 becomes 10, and 190 becomes -170.
        if (longitude > -180.0d && longitude <= 180.0d) return longitude;
        if (longitude > 360.0d) longitude = longitude % 360.0d;
        if (longitude < -360.0d) longitude = -(-longitude % 360.0d);
        if (longitude > -180.0d && longitude <= 180.0d) return longitude;
        return (longitude > 180.0d) ? longitude - 360.0d : longitude + 360.0d;
    }

    /**
     * Gets the {@link JSAGeoBounds} instance corresponding to the bounds of a list of GeoPoints.
     *
     * @param geoPoints List of GeoPoints
     */
    public static JSAGeoBounds getGeoPointBounds(List<? extends Object> geoPoints) {
        JSAGeoBounds result = null;
        if (geoPoints != null && geoPoints.size() >= 2) {
            double minLatitude = 90.0d;
            double maxLatitude = -90.0d;
            double minLongitude = 180.0d;
            double maxLongitude = -180.0d;
            for (Object geoPoint : geoPoints) {
                double latitude = getGeoPointLatitude(geoPoint);
                double longitude = getGeoPointLongitude(geoPoint);
                if (latitude < minLatitude) minLatitude = latitude;
                if (latitude > maxLatitude) maxLatitude = latitude;
                if (longitude < minLongitude) minLongitude = longitude;
                if (longitude > maxLongitude) maxLongitude = longitude;
            }
            // A longitude span of 180 degrees or more is treated as crossing the antimeridian, so
            // the east and west edges are swapped.
            if (Math.abs(maxLongitude - minLongitude) < 180.0d) result = new JSAGeoBounds(minLongitude, maxLatitude, maxLongitude, minLatitude);
            else result = new JSAGeoBounds(maxLongitude, maxLatitude, minLongitude, minLatitude);
        }
        return result;
    }

    /*
     * Picks the better of two location fixes by age (two minute window), accuracy and provider
     */
    public static Location betterLocation(Location currentBestLocation, Location location) {
        Location betterLocation = location;
        if (currentBestLocation != null) {
            if (location == null) betterLocation = currentBestLocation;
            else {
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > 120000L;
                boolean isSignificantlyOlder = timeDelta < -120000L;
                boolean isNewer = timeDelta > 0;
                if (isSignificantlyNewer) betterLocation = location;
                else if (isSignificantlyOlder) betterLocation = currentBestLocation;
                else {
                    // The accuracy difference is truncated to whole metres, so differences under
                    // one metre count as equal.
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    boolean isFromSameProvider = JSAObjectUtil.equals(location.getProvider(), currentBestLocation.getProvider());
                    // A newer fix wins if it is no less accurate, or if it comes from the same
                    // provider and is at most 200 m less accurate.
                    if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) betterLocation = location;
                    else betterLocation = currentBestLocation;
                }
            }
        }
        return betterLocation;
    }

    /*
     * Javascript based geo helpers
     */

    public static void hasStreetViewPanorama(Context context, final double latitude, final double longitude, final OnStreetViewPanoramaListener listener) {
        if (context == null || listener == null) throw new IllegalArgumentException();
        // The application context is used so that the temporary WebView does not hold on to an
        // Activity.
        hasStreetViewPanorama(new WebView(context.getApplicationContext()), latitude, longitude, listener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void hasStreetViewPanorama(WebView webView, final double latitude, final double longitude, final OnStreetViewPanoramaListener listener) {
        if (webView == null || listener == null) throw new IllegalArgumentException();
        // The Handler binds to the calling thread's looper, so this must be called on a looper
        // thread, normally the main thread; all listener callbacks are posted there.
        final Handler handler = new Handler();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        StreetViewPanoramaJavascriptInterface interf = new StreetViewPanoramaJavascriptInterface(latitude, longitude, handler, listener);
        // The page script calls back through the name "Android", so this name must match the HTML
        // templates.
        webView.addJavascriptInterface(interf, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStreetViewPanoramaError(latitude, longitude, errorCode);
                    }
                });
            }
        });
        // Locale.US keeps the decimal point as '.', so the coordinates stay valid JavaScript in
        // locales that use a comma.
        final String html = String.format(Locale.US, STREETVIEW_PANARAMA_HTML, latitude, longitude);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public static void getStreetViewCameraAngle(Context context, final double latitude, final double longitude, final OnStreetViewCameraAngleListener listener) {
        if (context == null || listener == null) throw new IllegalArgumentException();
        getStreetViewCameraAngle(new WebView(context.getApplicationContext()), latitude, longitude, listener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void getStreetViewCameraAngle(WebView webView, final double latitude, final double longitude, final OnStreetViewCameraAngleListener listener) {
        if (webView == null || listener == null) throw new IllegalArgumentException();
        final Handler handler = new Handler();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        StreetViewCameraAngleJavascriptInterface interf = new StreetViewCameraAngleJavascriptInterface(latitude, longitude, handler, listener);
        webView.addJavascriptInterface(interf, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStreetViewCameraAngleError(latitude, longitude, errorCode);
                    }
                });
            }
        });
        // Locale.US keeps the decimal point as '.', so the coordinates stay valid JavaScript in
        // locales that use a comma.
        final String html = String.format(Locale.US, STREETVIEW_ANGLE_HTML, latitude, longitude);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Gets the quadrant name by a simple bearing value
     *
     * @param bearing simple (eg in degrees) bearing value
     */
    public static String getQuadrant(float bearing) {
        // Accepts both 0..360 and -360..0 style bearings; values outside those ranges give null.
        if ((bearing >= 0f && bearing <= 45f) || (bearing >= -45f && bearing <= 0f)) return "North";
        else if (bearing > 45f && bearing <= 135f) return "East";
        else if ((bearing > 135f && bearing <= 225f) || (bearing > -225f && bearing <= -135f)) return "South";
        else if ((bearing > 225f && bearing <= 315f) || (bearing > -135f && bearing <= -45f)) return "West";
        else if (bearing > 315f && bearing <= 360f) return "North";
        else return null;
    }

    private static final String STREETVIEW_PANARAMA_HTML = "<html><head><script src=\"https://maps.google.com/maps/api/js?v=3&amp;sensor=false\" type=\"text/javascript\"></script></head><body>"
            + "<script type=\"text/javascript\">var testPoint = new google.maps.LatLng(%1$f, %2$f, true);"
            + "var svClient = new google.maps.StreetViewService();"
            + "svClient.getPanoramaByLocation(testPoint, 50, function (panoramaData, status) {"
            + "if (status == google.maps.StreetViewStatus.OK) Android.setHasPanorama(true);"
            + "else Android.setHasPanorama(false); });</script></body></html>";

    private static final String STREETVIEW_ANGLE_HTML = "<html><head><script src=\"https://maps.google.com/maps?file=api&amp;amp;v=2&amp;amp;sensor=false\" type=\"text/javascript\"></script></head><body>"
            + "<script type=\"text/javascript\">var testPoint = new GLatLng(%1$f, %2$f);"
            + "var svClient = new GStreetviewClient();"
            + "svClient.getNearestPanoramaLatLng(testPoint,function(camera) {"
            + "if (camera == null) Android.setStreetViewCameraAngle(0);"
            + "else Android.setStreetViewCamera(camera.lat(), camera.lng());});</script></body></html>";

    public interface OnStreetViewPanoramaListener {
        void onStreetViewPanoramaComplete(double latitude, double longitude, boolean hasPanorama);

        void onStreetViewPanoramaError(double latitude, double longitude, int errorCode);
    }

    private static final class StreetViewPanoramaJavascriptInterface {
        private final double mLatitude;
        private final double mLongitude;
        private final JSALocationUtil.OnStreetViewPanoramaListener mListener;
        private final Handler mHandler;

        public StreetViewPanoramaJavascriptInterface(double latitude, double longitude, Handler handler, final JSALocationUtil.OnStreetViewPanoramaListener listener) {
            mLatitude = latitude;
            mLongitude = longitude;
            mListener = listener;
            mHandler = handler;
        }

        /**
         * Called from the page script on a WebView thread, so the result is posted to the
         * handler's thread before reaching the listener.
         */
        @JavascriptInterface
        public void setHasPanorama(boolean value) {
            final boolean result = value;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStreetViewPanoramaComplete(mLatitude, mLongitude, result);
                }
            });
        }
    }

    public interface OnStreetViewCameraAngleListener {
        void onStreetViewCameraAngleComplete(double latitude, double longitude, double result);

        void onStreetViewCameraAngleError(double latitude, double longitude, int errorCode);
    }

    private static final class StreetViewCameraAngleJavascriptInterface {
        private final double mLatitude;
        private final double mLongitude;
        private final OnStreetViewCameraAngleListener mListener;
        private final Handler mHandler;

        public StreetViewCameraAngleJavascriptInterface(double latitude, double longitude, Handler handler, final OnStreetViewCameraAngleListener listener) {
            mLatitude = latitude;
            mLongitude = longitude;
            mListener = listener;
            mHandler = handler;
        }

        @JavascriptInterface
        public void setStreetViewCameraAngle(double value) {
            final double result = value;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, result);
                }
            });
        }

        @JavascriptInterface
        public void setStreetViewCamera(double latitude, double longitude) {
            // This is the bearing from the nearest panorama camera toward the requested point,
            // wrapped into 0..360 degrees.
            final double result = JSAMathUtil.boundCircularValue(JSALocationUtil.bearing(latitude, longitude, mLatitude, mLongitude), 0d, 360d);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, result);
                }
            });
        }
    }
}
