/*
 * Exports an app's SharedPreferences as text and writes typed values back into them. Both export
 * paths use buildPreferencesString, which turns every entry into one line in sorted key order.
 * That text becomes the body of an ACTION_SEND chooser or is passed to JSAFileUtil.writeFile.
 * writePreferences copies a map of values in one commit. The nested Thread and Runnable classes
 * each carry one key with one value, or a removal, so that commit runs on whichever thread starts
 * them.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JSAPreferenceUtil {

	/**
	 * Uses the default shared preferences and no recipient, so the address is left to the mail
	 * app.
	 */
	public static boolean emailPreferences(Context theContext) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(theContext);
		return emailPreferences(theContext, prefs, null);
	}

	public static boolean emailPreferences(Context theContext, String emailAddress) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(theContext);
		return emailPreferences(theContext, prefs, emailAddress);
	}

	/**
	 * Returns true once the chooser has been started, not once mail is sent. Any exception along
	 * the way, including the IllegalArgumentException thrown for null prefs, is logged and turned
	 * into false.
	 */
	public static boolean emailPreferences(final Context theContext, final SharedPreferences prefs, final String emailAddress) {
		boolean result = true;
		try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String subject = theContext.getPackageName() + " preferences" ;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // EXTRA_EMAIL takes an array of addresses; with a null address the recipient field
            // stays empty.
            if (emailAddress != null)
            	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildPreferencesString(prefs));
            
            // NEW_TASK is set on both intents because theContext may be a non-Activity context
            // such as an Application, and startActivity from such a context needs that flag.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            Intent chooserIntent = Intent.createChooser(emailIntent, "send email");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            theContext.startActivity(chooserIntent);

		} catch (Exception e) {
			JSALogUtil.e("error emailing databases", e, JSAPreferenceUtil.class);
			result = false;
		}

		return result;
	}

	/**
	 * Only FileNotFoundException is swallowed and reported as false. The IllegalArgumentException
	 * for null arguments and any unchecked error from writing still propagate.
	 */
	public static boolean writePreferencesToFileNoException(SharedPreferences prefs, File file) {
		boolean result = false;
		try {
			writePreferencesToFile(prefs, file);
			result = true;
		} catch (FileNotFoundException e) {
			// ignore
		}

		return result;
	}

	public static void writePreferencesToFile(SharedPreferences prefs, File file) throws FileNotFoundException {
		if (prefs == null || file == null)
			throw new IllegalArgumentException();

		JSAFileUtil.writeFile(file, buildPreferencesString(prefs));
	}

	/**
	 * Keys are sorted in natural String order so the output is stable. Each line joins the key,
	 * the value's simple class name in brackets, a colon and the value's toString with spaces: an
	 * Integer 5 under volume gives the parts volume, [Integer], :, 5. A null value drops both the
	 * type and value parts, leaving only the key and colon.
	 */
	private static String buildPreferencesString(SharedPreferences prefs) {
		if (prefs == null)
			throw new IllegalArgumentException();

		final Map<String, ?> map = prefs.getAll();
		final List<String> keyList = new ArrayList<String>(map.keySet());
		final StringBuilder builder = new StringBuilder();

		Collections.sort(keyList);

		for (final String key : keyList) {
			Object value = map.get(key);
			List<String> componentList = new ArrayList<String>();
			componentList.add(key);
			if (value != null)
				componentList.add("[" + value.getClass().getSimpleName() + "]");
			componentList.add(":");
			if (value != null)
				componentList.add(value.toString());
			
			builder.append(JSAArrayUtil.join(componentList, " ") + "\n");
		}

		return builder.toString();
	}

	/**
	 * With overWriteExisting false, keys already present keep their stored value and only absent
	 * keys are added. Values that are not Boolean, Float, Integer, Long or String, null included,
	 * are skipped without error. All changes go into one editor and one commit.
	 */
	public static void writePreferences(SharedPreferences prefs, Map<String, Object> data, boolean overWriteExisting) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		for (String key : data.keySet()) {
			Object value = data.get(key);

			if (overWriteExisting || !prefs.contains(key)) {
				if (value instanceof Boolean)
					editor.putBoolean(key, (Boolean) value);
				else if (value instanceof Float)
					editor.putFloat(key, (Float) value);
				else if (value instanceof Integer)
					editor.putInt(key, (Integer) value);
				else if (value instanceof Long)
					editor.putLong(key, (Long) value);
				else if (value instanceof String)
					editor.putString(key, (String) value);
			}
		}
			
		editor.commit();
	}

	public static Collection<String> getPreferenceKeys(Context theContext) {
		return getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(theContext));
	}

	public static Collection<String> getPreferenceKeys(SharedPreferences prefs) {
		return prefs.getAll().keySet();
	}

	/**
	 * Runs the matching WriteSharedPreferenceRunable when start is called; the null checks happen
	 * in the constructor, on the caller's thread.
	 */
	public static class WriteSharedPreferenceThread extends Thread {

		private final WriteSharedPreferenceRunable mRunnable;

		public WriteSharedPreferenceThread(SharedPreferences prefs,
										   String key, boolean value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}

		public WriteSharedPreferenceThread(SharedPreferences prefs,
										   String key, float value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}

		public WriteSharedPreferenceThread(SharedPreferences prefs,
										   String key, int value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}

		public WriteSharedPreferenceThread(SharedPreferences prefs,
										   String key, long value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}

		public WriteSharedPreferenceThread(SharedPreferences prefs,
										   String key, String value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}

		@Override
		public void run() {
			mRunnable.run();
		}

	}

	/**
	 * Each constructor sets exactly one of the five boxed fields and leaves the others null, which
	 * is how run picks the editor method.
	 */
	public static class WriteSharedPreferenceRunable implements Runnable {

		private Boolean mBooleanValue;
		private Float mFloatValue;
		private Integer mIntValue;
		private Long mLongValue;
		private String mStringValue;

		private final SharedPreferences mPrefs;
		private final String mKey;

		public WriteSharedPreferenceRunable(SharedPreferences prefs,
											String key, boolean value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
			mBooleanValue = value;
		}

		public WriteSharedPreferenceRunable(SharedPreferences prefs,
											String key, float value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
			mFloatValue = value;
		}

		public WriteSharedPreferenceRunable(SharedPreferences prefs,
											String key, int value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
			mIntValue = value;
		}

		public WriteSharedPreferenceRunable(SharedPreferences prefs,
											String key, long value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
			mLongValue = value;
		}

		public WriteSharedPreferenceRunable(SharedPreferences prefs,
											String key, String value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
			mStringValue = value;
		}

		@Override
		public void run() {
			SharedPreferences.Editor editor = mPrefs.edit();

			// Fields are tested in this order, with String as the fallback. A null String value
			// reaches putString as null, which the Android API treats as removing the key.
			if (mBooleanValue != null) {
				editor.putBoolean(mKey, mBooleanValue);
			} else if (mFloatValue != null) {
				editor.putFloat(mKey, mFloatValue);
			} else if (mIntValue != null) {
				editor.putInt(mKey, mIntValue);
			} else if (mLongValue != null) {
				editor.putLong(mKey, mLongValue);
			} else {
				editor.putString(mKey, mStringValue);
			}

			editor.commit();
		}

	}

	/**
	 * Same pattern as the write thread, but its runnable removes the key.
	 */
	public static class RemoveSharedPreferenceThread extends Thread {

		private final RemoveSharedPreferenceRunnable mRunnable;

		public RemoveSharedPreferenceThread(SharedPreferences prefs, String key) {
			mRunnable = new RemoveSharedPreferenceRunnable(prefs, key);
		}

		@Override
		public void run() {
			mRunnable.run();
		}

	}

	public static class RemoveSharedPreferenceRunnable implements Runnable {

		private final SharedPreferences mPrefs;
		private final String mKey;

		public RemoveSharedPreferenceRunnable(SharedPreferences prefs,
				String key) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			mPrefs = prefs;
			mKey = key;
		}

		@Override
		public void run() {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(mKey);
			editor.commit();
		}

	}

}
