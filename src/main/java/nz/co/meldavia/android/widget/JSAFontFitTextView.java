/*
 * A TextView that applies an asset typeface like the other font widgets and can also resize its
 * text to fit its width. The text size is chosen by binary search between jsaTextScaleMin and
 * jsaTextScaleMax, measuring with a scratch Paint copied from the view's paint. A refit runs on
 * each measure pass, on every text change and whenever the width changes.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontFitTextView extends TextView {

	// fitting variables
	private Paint mTestPaint;
	/**
	 * With both bounds at 1, the default, refitText never resizes.
	 */
	protected float mTextScaleMin = 1;
	protected float mTextScaleMax = 1;

	public JSAFontFitTextView(Context context) {
		super(context);
		initialise();
	}

	public JSAFontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();

		initialiseAttributes(context, attrs);
	}

	public JSAFontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();

		initialiseAttributes(context, attrs);
	}

	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

		final String typeFaceAssetName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
		// The minimum is clamped to at least 0.1 and the maximum to at least the minimum. Equal
		// values therefore turn fitting off.
		this.mTextScaleMin = Math.max(0.1f, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1));
		this.mTextScaleMax = Math.max(this.mTextScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1));

		// initialise respective items
		initialiseTypeface(context, typeFaceAssetName);

		a.recycle();
	}

	/**
	 * Initialise and set the typeface of the textview based on the given asset name.
	 * 
	 * @param context
	 * @param typeFaceAssetName
	 */
	protected void initialiseTypeface(Context context, String typeFaceAssetName) {
		if (context != null && typeFaceAssetName != null && !isInEditMode()) {
			Context appContext = context.getApplicationContext();
			try {
				Typeface typeface = null;
				if (appContext instanceof JSAFontCache) {
					typeface = ((JSAFontCache) appContext).getTypeFace(context, typeFaceAssetName);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), typeFaceAssetName);
				}

				if (typeface != null) {
					this.setTypeface(typeface);
				}
			} catch (Exception e) {
				JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typeFaceAssetName, e);
			}
		}
	}

	/*
	 * Fitting
	 */

	private void initialise() {
		this.mTestPaint = new Paint();
		// Scratch paint for measuring candidate sizes without changing the view's own paint.
		this.mTestPaint.set(this.getPaint());
	}

	/**
	 * Re-size the font so the specified text fits in the text box * assuming the text box is the specified width.
	 */
	private void refitText(String text, int textWidth) {
		// If this runs while the TextView constructor is still executing, the field initialisers
		// have not run, so both scales are 0 and the method returns before touching the still-null
		// mTestPaint. It also skips unknown widths and empty text.
		if (textWidth > 0 && !TextUtils.isEmpty(text) && this.mTextScaleMax > this.mTextScaleMin) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

			// baseline for text size
			this.mTestPaint.set(this.getPaint());

			// binary search between min and max until the range is at most 0.5
			float scaleMin = this.mTextScaleMin;
			float scaleMax = this.mTextScaleMax;
			// Each pass halves the range: for 10 to 20 the range goes 10, 5, 2.5, 1.25, 0.625,
			// 0.3125, so there are five measurements.
			while ((scaleMax - scaleMin) > 0.5f) {
				float scale = (scaleMax + scaleMin) / 2.0f;
				this.mTestPaint.setTextSize(scale);
				// Text reaching the available width counts as too large, so only the upper bound
				// moves down.
				if (this.mTestPaint.measureText(text) >= availableWidth) {
					scaleMax = scale;
				} else {
					scaleMin = scale;
				}
			}

			// set best min
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleMin);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width comes from the measure spec size, not from what super measured.
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = this.getMeasuredHeight();
		this.refitText(this.getText().toString(), width);
		// Reports the full spec width with super's height, after the text size may have changed.
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// Before layout getWidth is 0, so the guard in refitText skips fitting until the first
		// measure.
		this.refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width affects fitting, so a change in height alone triggers no refit.
		if (w != oldw) {
			this.refitText(this.getText().toString(), w);
		}
	}

}
