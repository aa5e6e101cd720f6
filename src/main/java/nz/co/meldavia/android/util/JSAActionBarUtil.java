package nz.co.meldavia.android.util;

import java.lang.reflect.Field;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Action bar helpers.
 */
public class JSAActionBarUtil {

	/**
	 * Makes the action bar show its overflow menu even on devices with a hardware menu key.
	 */
	public static void forceActionBarOverflow(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			// Reflection on a private platform field. Any failure, such as the field not existing,
			// is logged and leaves the menu as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			// The field is static, so config only serves as the receiver argument.
			menuKeyField.setBoolean(config, false);
		}
		catch (Exception e) {
			JSALogUtil.e("JSAActionBarUtil.forceActionBarOverflow | " + e);
		}
	}
}
