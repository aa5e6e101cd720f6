/*
 * Extends the platform text appearance span so that a typeface path read from the JSAFontTextView
 * styleable can take the place of the family when text is measured. Each constructor first lets
 * the superclass parse its own arguments, then initSpan stores the context and reads the
 * jsaTypeface attribute. updateMeasureState then picks the custom typeface, the family or a
 * style-derived typeface, fakes any bold or italic the chosen face lacks, and applies the span's
 * text size.
 */
package nz.co.meldavia.android.text.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.JSAFontCache;

public class JSATypefaceTextAppearanceSpan extends TextAppearanceSpan {

	private Context mContext;
	private String mTypeface;
	
	public JSATypefaceTextAppearanceSpan(Context mContext, Parcel mParcel) {
		super(mParcel);
		initSpan(mContext, -1);
	}

	public JSATypefaceTextAppearanceSpan(Context mContext, int mAppearance) {
		super(mContext, mAppearance);
		initSpan(mContext, mAppearance);
	}

	public JSATypefaceTextAppearanceSpan(Context mContext, int mAppearance, int mColorList) {
		super(mContext, mAppearance, mColorList);
		initSpan(mContext, mAppearance);
	}

	public JSATypefaceTextAppearanceSpan(Context mContext, String mFamily, int mStyle,
			int mSize, ColorStateList mColor, ColorStateList mLinkColor) {
		super(mFamily, mStyle, mSize, mColor, mLinkColor);
		initSpan(mContext, -1);
	}

	private void initSpan(Context mContext, int mAppearance) {
		this.mContext = mContext;
		
		TypedArray a;
		// -1 marks constructors given no appearance resource, so the attribute is read from the
		// context theme instead of a style.
		if(mAppearance == -1) {
			a = mContext.obtainStyledAttributes(R.styleable.JSAFontTextView);
		} else {
			a = mContext.obtainStyledAttributes(mAppearance, R.styleable.JSAFontTextView);
		}
		
		mTypeface = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
		a.recycle();
	}
	
	@Override
	public void updateMeasureState(TextPaint mTextPaint) {
		int mStyle = getTextStyle();
		
		String mTypeface;
		if(this.mTypeface != null) {
			mTypeface = this.mTypeface;
		} else {
			mTypeface = getFamily();
		}
		
		if(mTypeface != null || mStyle != 0) {
			Typeface mOriginalTypeface;
			int mStyleOriginal = 0;
			
			mOriginalTypeface = mTextPaint.getTypeface();
			if(mOriginalTypeface != null) {
				mStyleOriginal = mOriginalTypeface.getStyle();
			}
			// The span's style bits are added to the paint's current ones, e.g. a BOLD (1) paint
			// with an ITALIC (2) span asks for BOLD_ITALIC (3).
			mStyleOriginal |= mStyle;
			
			Typeface mTypefaceFinal;
			if(mTypeface != null) {
				if(mContext.getApplicationContext() != null && mContext.getApplicationContext() instanceof JSAFontCache) {
					mTypefaceFinal = ((JSAFontCache) mContext.getApplicationContext()).getTypeFace(mContext, mTypeface);
				} else {
					mTypefaceFinal = Typeface.createFromAsset(mContext.getAssets(), mTypeface);
				}
			} else if(mOriginalTypeface == null) {
				mTypefaceFinal = Typeface.defaultFromStyle(mStyleOriginal);
			} else {
				mTypefaceFinal = Typeface.create(mOriginalTypeface, mStyleOriginal);
			}
			// Bits requested but missing from the chosen face are simulated, e.g. wanted 3 with
			// face style 1 gives 2, so only the italic skew is applied.
			int mFake = mStyleOriginal & ~mTypefaceFinal.getStyle();
			
			if((mFake & Typeface.BOLD) != 0) {
				mTextPaint.setFakeBoldText(true);
			}
			
			if((mFake & Typeface.ITALIC) != 0) {
				mTextPaint.setTextSkewX(-0.25F);
			}
			
			mTextPaint.setTypeface(mTypefaceFinal);
		}
		
		int mTextSize = getTextSize();
		// A size of zero or less leaves the paint's size unchanged.
		if(mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		}
	}
}
