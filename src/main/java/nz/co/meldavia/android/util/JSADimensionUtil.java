/*
 * Static helpers that read the context's display metrics and theme attributes to express sizes in
 * pixels.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Converts density-independent sizes to pixels and reads the display size.
 */
public class JSADimensionUtil {

	public static int getPixelsForDips(float dips, Context context) {
		// applyDimension scales by the display density and Math.round rounds to the nearest pixel:
		// 10 dips at density 1.5 give 15.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
	}

	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// The tuple holds width first and height second; getDefaultDisplayWidth relies on this
		// order by reading getA.
		return new JSATuple<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getDefaultDisplayWidth(Context context) {
		return getDefaultDisplayDimensions(context).getA();
	}

	public static int getListPreferredItemHeight(Context context) {
		TypedValue value = JSAResourceUtil.resolveThemeAttribute(context, android.R.attr.listPreferredItemHeight);
		// getDimension converts the resolved theme dimension with these metrics, and the int cast
		// drops any fraction.
		return (int) value.getDimension(context.getResources().getDisplayMetrics());
	}
}
