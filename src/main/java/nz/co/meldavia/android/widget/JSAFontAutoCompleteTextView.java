/*
 * An AutoCompleteTextView that applies a typeface from an asset named by the jsaTypeface
 * attribute. The constructors that take attributes read the name, then initialiseTypeface loads it
 * through the Application when it implements JSAFontCache, or straight from assets otherwise. The
 * one-argument constructor leaves the default font.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontAutoCompleteTextView extends AutoCompleteTextView {

	public JSAFontAutoCompleteTextView(Context context) {
		super(context);
	}

	public JSAFontAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialiseAttributes(context, attrs);
	}

	public JSAFontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialiseAttributes(context, attrs);
	}

	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

		final String typeFaceAssetName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);

		// The name is read out before recycle, since the array must not be used afterwards.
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
		// Skipped in the layout editor and when no name was given, which keeps the default
		// typeface.
		if (context != null && typeFaceAssetName != null && !isInEditMode()) {
			Context appContext = context.getApplicationContext();
			try {
				Typeface typeface = null;
				// An Application implementing JSAFontCache supplies the typeface; otherwise every
				// view loads its own copy from assets.
				if (appContext instanceof JSAFontCache) {
					typeface = ((JSAFontCache)appContext).getTypeFace(context, typeFaceAssetName);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), typeFaceAssetName);
				}
				
				if (typeface != null) {
					this.setTypeface(typeface);
				}
			} catch (Exception e) {
				// Any failure, such as a missing asset, is logged and the view keeps its default
				// typeface.
				JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typeFaceAssetName, e);
			}
		}
	}
}
