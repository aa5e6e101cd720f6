/*
 * A CheckBox that applies the asset typeface named by jsaTypeface. Only the constructor with
 * attributes reads it; initialiseTypeface takes the font from the Application's JSAFontCache when
 * available, or else creates it from assets. This class has no defStyle constructor.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontCheckBox extends CheckBox {

	public JSAFontCheckBox(Context context) {
		super(context);
	}

	public JSAFontCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialiseAttributes(context, attrs);
	}

	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

		final String typeFaceAssetName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);

		// The asset name is copied out first; the recycled array is not touched again.
		a.recycle();

		// initialise respective items
		initialiseTypeface(context, typeFaceAssetName);
	}

	/**
	 * Initialise and set the typeface of the textview based on the given asset name.
	 * 
	 * @param context
	 * @param typeFaceAssetName
	 */
	protected void initialiseTypeface(Context context, String typeFaceAssetName) {
		// Does nothing in edit mode or without a name, leaving the default typeface.
		if (context != null && typeFaceAssetName != null && !isInEditMode()) {
			Context appContext = context.getApplicationContext();
			try {
				Typeface typeface = null;
				// The Application is checked, not the given context, so an Activity context still
				// reaches the shared cache.
				if (appContext instanceof JSAFontCache) {
					typeface = ((JSAFontCache) appContext).getTypeFace(context, typeFaceAssetName);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), typeFaceAssetName);
				}

				if (typeface != null) {
					this.setTypeface(typeface);
				}
			} catch (Exception e) {
				// Load failures are logged rather than thrown.
				JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typeFaceAssetName, e);
			}
		}
	}
}
