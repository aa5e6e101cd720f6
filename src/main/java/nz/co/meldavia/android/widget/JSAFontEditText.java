/*
 * An EditText that loads the typeface named by the jsaTypeface attribute. The constructors that
 * take an AttributeSet read the name and hand it to initialiseTypeface, which prefers the
 * Application's JSAFontCache and otherwise creates the font from assets. Without attributes the
 * default font stays.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontEditText extends EditText {

	public JSAFontEditText(Context context) {
		super(context);
	}

	public JSAFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialiseAttributes(context, attrs);
	}

	public JSAFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialiseAttributes(context, attrs);
	}

	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

		final String typeFaceAssetName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);

		// Recycling before the load is safe because only the string is used afterwards.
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
		// A missing attribute or the layout editor leaves the default typeface.
		if (context != null && typeFaceAssetName != null && !isInEditMode()) {
			Context appContext = context.getApplicationContext();
			try {
				Typeface typeface = null;
				// Fonts come from the Application cache when one is provided; otherwise they are
				// created fresh from assets.
				if (appContext instanceof JSAFontCache) {
					typeface = ((JSAFontCache) appContext).getTypeFace(context, typeFaceAssetName);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), typeFaceAssetName);
				}

				if (typeface != null) {
					this.setTypeface(typeface);
				}
			} catch (Exception e) {
				// The failure is logged with the class and asset name, and the view keeps its
				// current font.
				JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typeFaceAssetName, e);
			}
		}
	}
}
