/*
 * Application-level source of typefaces keyed by asset name, consulted before asset loading.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Typeface;

public interface JSAFontCache {

	public Typeface getTypeFace(Context context, String key);
}
