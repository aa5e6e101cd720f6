/*
 * Static helpers for a tracker. They append token and conversion-time parameters to a URL using
 * values kept by Pref, and they read package, install, network, address, user-agent, locale and
 * device-identifier details. The class keeps no state of its own apart from the conversion_time
 * field name. DeviceADSFactory supplies the advertising id, and log writes only when the passed
 * debug flag is set.
 */
package com.cylevik.pxl.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class CylevikTrackerUtils {
	public static final String CONVERSION_TIME_FIELD = "conversion_time";
	/**
	 * Adds the stored token as an extra &token= parameter unless the URL already has one, so a URL
	 * ending in ?a=1 with token t becomes ...?a=1&token=t; a null token leaves it unchanged, and
	 * any exception, including a null url, yields an empty string.
	 */
	public static String appendToken(final Context context, String url) {
		try {
		    if (!url.contains("token=")) {
		    	String token = Pref.getToken(context);
		        if (token != null) {
		            url += "&token=" + token;
		        }
		    }
		} catch(Exception e) {
		    url = "";
		}
		return url;
	}
	public static String appendConversionTime(final Context context, String url) {
		try {
			if(!url.contains(CONVERSION_TIME_FIELD+"=")) {
				long currentTimeInMilis = System.currentTimeMillis();
				long prnTimeInMilis = Pref.getInstallTime(context);
				int conversionTime;
				// A stored install time of zero or less is sent as 0; otherwise the value is whole
				// seconds, truncated by the division, so an install at 1,000,000 ms and a current
				// time of 1,061,500 ms gives 61.
				if(prnTimeInMilis>0) {
					conversionTime = (int) ((currentTimeInMilis - prnTimeInMilis)/1000);	//In seconds.
				} else {
					conversionTime = 0;
				}
				url += "&"+CONVERSION_TIME_FIELD+"=" + String.valueOf(conversionTime);
			}
		} catch(Exception e) {
		    url = "";
		}
		return url;
	}
	/**
	 * Get the version code of the application
	 */
	public static int getAppVersion(Context ctx) {
		PackageInfo info;
		try {
			info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		// Returns 0 when the package is not found or the reported version code is -1.
		return (info!=null && info.versionCode!=-1) ? info.versionCode : 0;
	}
	/// Find when the application was firstly installed. Latest android API only.
	public static long getInstallTimeMilis(Context appContext, int trueApiLevel) {
		// Stays -1 on API levels below 9 and whenever the package info or the firstInstallTime
		// field cannot be read.
		long installTime = -1;
		if (trueApiLevel >= 9) {
			// thisPackage is application's package name
			String thisPackage = appContext.getPackageName();
			PackageInfo foundPackage = null;
			try {
				foundPackage = appContext.getPackageManager().getPackageInfo(thisPackage, 0);
			} catch (Exception e) {
				// intentionally default, insufficient access or package not found.
			}
			if (foundPackage != null) {
				Field firstInstallTimeField = null;
				try {
					// Unfortunately there is no nice API for finding the first install time
					// so use reflection
					firstInstallTimeField = foundPackage.getClass().getField("firstInstallTime");
				} catch (Exception e) {
					// intentionally default
					// Field is not there on Android versions older than Gingerbread.
				}
				if (firstInstallTimeField != null) {
					try {
						installTime = (Long) firstInstallTimeField.get(foundPackage);
					} catch (Exception e) {
						// intentionally default
					}
				}
			}
		}
		return installTime;
	}

	public static String getPackageName(Context appContext) {
    	PackageManager pm = appContext.getApplicationContext().getPackageManager();
    	ApplicationInfo ai;
    	try {
    	    ai = pm.getApplicationInfo( appContext.getPackageName(), 0);
    	} catch (final PackageManager.NameNotFoundException e) {
    	    ai = null;
    	}
    	// Despite the method name, the result is the application's label from the package manager,
    	// or (unknown) when the lookup fails.
    	final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    	if(applicationName!=null && applicationName.length()>0) {
    	}
    	return applicationName;
	}

	public static boolean isInternetAvailable(Context cont) {
		ConnectivityManager mCM = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports itself both available and connected.
		return mCM.getActiveNetworkInfo()!=null && mCM.getActiveNetworkInfo().isAvailable() && mCM.getActiveNetworkInfo().isConnected();
	}

	public static String getConnectionType(Context appContext) {
		ConnectivityManager mCM = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = mCM.getActiveNetworkInfo();
		// Gives null with no active network, wifi for Wi-Fi, and otherwise the network's subtype
		// name.
		if(activeNetwork == null) {
			return null;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else {
			return activeNetwork.getSubtypeName();
		}
	}

	public static String buildUserAgentManualy(Context context) {

		String myVersion = android.os.Build.VERSION.RELEASE;
		String deviceName = android.os.Build.MODEL;
		String ip = getIpAddr(context);
		// The Wi-Fi address is tried first; only an empty or null result falls back to the first
		// non-loopback IPv4 interface address.
		if(ip==null || ip.length()==0) {
			ip = getIpAddressMethodTwo(context);
		}
		String userAgent = "Mozilla/5.0 (Linux;" + myVersion + ";" + deviceName + " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/ "
				+ ip + " Mobile Safari/537.36";

		return userAgent;
	}
	public static String getIpAddr(Context context) {
		String ip = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// The int holds the first octet in its lowest byte, so 0x0101A8C0 prints as
			// 192.168.1.1.
			ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ip;
	}
	public static String getIpAddressMethodTwo(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address in interface order, or an empty
					// string if there is none or listing fails.
					if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {

						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getUserAgentStringKitkat(Context appContext) {
		String mUserAgent;
		//Cannot use WebKit with thread.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			WebView m_webview = new WebView(appContext);
			mUserAgent = m_webview.getSettings().getUserAgentString();
		}
		else{
			try{
				Looper.prepare(); 
				WebView m_webview = new WebView(appContext);
				mUserAgent = m_webview.getSettings().getUserAgentString();
			}catch (Exception e) {
				mUserAgent = System.getProperty("http.agent");
			}
		}
		return mUserAgent;
	}

	public static String getVersionName(Context context) {
		String version = "";
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}


		return version;
	}

	public static String getDeviceName(Context appContext) {

		String model = Build.MODEL;
		return model;
	}

	// Helper Functions

	private static String getMD5(final String md5){
		String sha1 = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits and substring(1,3) keeps the low two,
				// so byte 0x0A becomes 10a, then 0a.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			sha1 = sb.toString();
		} catch(Exception e) {
		}	
		return(sha1);
	}
	/**
	 * Uses the same hex encoding as getMD5, giving 40 characters of SHA-1, or null on failure.
	 */
	public static String getSHA1(final String md5){
		String sha1 = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
			byte[] array = md.digest(md5.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			sha1 = sb.toString();
		} catch(Exception e) {
		}	
		return(sha1);
	}

	/**
	 * Like getIpAddressMethodTwo, but it checks IPv4 by the address text and returns null rather
	 * than an empty string when nothing is found.
	 */
	public static  String getLocalIpAddress() {
		try {
			List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) 
			{
				List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist){
					if (!address.isLoopbackAddress())
					{
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4))
							return ipv4;
					}
				}
			}
		} catch (SocketException ex) {

		}
		return null;
	}

	public static String getLocalMacAddress(Context cont) {
		WifiManager wifiMan = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
	
	public static String getTJID(Context cont) {
	    TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
	    // Returns the telephony device id, which needs the READ_PHONE_STATE permission.
	    return tm.getDeviceId();
	}

	public static String getDeviceAds(Context cont) {
		// Blocks the calling thread while Google Play services is queried; DeviceADSFactory
		// decides when an empty string comes back.
		DeviceADSFactory fac = new DeviceADSFactory();
		String deviceads = fac.getIdThread(cont);
		return deviceads;
	}
	public static String  getUserAgentString(Context context) {
        String userAgent = "";
        try {
            // Builds a WebSettings through its declared (Context, WebView) constructor by
            // reflection, without creating a WebView; accessibility is reset in finally, and any
            // failure gives an empty string.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                userAgent = settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            userAgent = "";
        }
        return userAgent;
    }
	public static String getLocaleProper() {
		String locale = Locale.getDefault().toString();
		// Maps the legacy language codes iw, in and ji to he, id and yi, then swaps underscores
		// for hyphens, so iw_IL becomes he-IL.
		if (locale.startsWith("iw")) {
			locale = locale.replace("iw", "he");
		}
		if (locale.startsWith("in")) {
			locale = locale.replace("in", "id");
		}
		if (locale.startsWith("ji")) {
			locale = locale.replace("ji", "yi");
		}
		return locale.replace("_", "-");
	}
	public static void log(boolean debugMode, String msg) {
		if(debugMode) {
			// Concatenating with an empty string logs a null message as the text null.
			Log.d("CylevikTracker",""+msg);
		}
	}
}
