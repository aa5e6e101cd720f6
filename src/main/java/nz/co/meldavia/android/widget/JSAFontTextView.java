package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A custom TextView that allows for fonts to be applied to this view. Also fits text into available space.
 */
public class JSAFontTextView extends TextView {
    // properties
    private static final boolean DEBUG = false;
    /**
     * Upper bound for measuring, in pixels: 1024 * 1024 = 1,048,576.
     */
    protected static final int MAX_MEASURE_SIZE = 1024 * 1024;
    /**
     * Each bisection halves the range, so after 10 steps the remaining range is about 1/1024 of
     * the starting one.
     */
    private static final int MAX_SEARCH_ITERATIONS = 10;

    // resources
    protected TextPaint mTextPaint = new TextPaint();
    protected Rect mTextBounds = new Rect();

    // fields
    protected float mTextSize;
    /**
     * Scale limits stay at least 0.1, and each minimum stays no larger than its maximum; the
     * setters and initialiseAttributes keep this rule.
     */
    protected float mTextScaleMin = 1.0f;
    protected float mTextScaleMax = 1.0f;
    protected float mTextSizeScaleMin = 1.0f;
    protected float mTextSizeScaleMax = 1.0f;
    /**
     * Set when the size changes and cleared by the next onLayout, so that layout rescales the text
     * even if the base reports no change.
     */
    protected boolean mResizeRequired;

    public JSAFontTextView(Context context)
    {
        // refer to base type's constructor
        super(context);

        // store the current text size so it can be used as a basis when scaling
        mTextSize = getTextSize();
    }

    /**
     * mTextSize is stored before the font is applied, so the scaling base comes from the style and
     * not from the font.
     */
    public JSAFontTextView(Context context, String fontPath)
    {
        // refer to base type's constructor
        super(context);

        // store the current text size so it can be used as a basis when scaling
        mTextSize = getTextSize();

        // update the font
        initialiseTypeface(context, fontPath);
    }

    /**
     * The attributes are read first and mTextSize afterwards, so the stored base size is the one
     * the style resolved.
     */
    public JSAFontTextView(Context context, AttributeSet attrs)
    {
        // refer to base type's constructor
        super(context, attrs);

        // extract the attributes
        initialiseAttributes(context, attrs);

        // store the current text size so it can be used as a basis when scaling
        mTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        // refer to base type's constructor
        super(context, attrs, defStyle);

        // extract the attributes
        initialiseAttributes(context, attrs);

        // store the current text size so it can be used as a basis when scaling
        mTextSize = getTextSize();
    }

    /**
     * Extracts the given attributes from the attribute set and sets up the supported custom
     * attribute values.
     *
     * @param context   context used to access resources
     * @param attrs     attributes to process
     */
    protected void initialiseAttributes(Context context, AttributeSet attrs) {
        // retrieve last custom styles 
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

        // font
        String fontPlugin = customAttributes.getString(R.styleable.JSAFontTextView_jsaTypeface);

        // text scale
        mTextScaleMin = Math.max(0.1f, customAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1.0f));
        // Read after the minimum so it can be clamped to it: min 1.2 and max 0.8 give max 1.2.
        mTextScaleMax = Math.max(mTextScaleMin, customAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1.0f));

        // text size scale
        mTextSizeScaleMin = Math.max(0.1f, customAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMin, 1.0f));
        // Same clamp as the text scale: max never drops below min.
        mTextSizeScaleMax = Math.max(mTextSizeScaleMin, customAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMax, 1.0f));

        // recycle any entries used
        customAttributes.recycle();

        // custom font
        initialiseTypeface(context, fontPlugin);
    }

    /**
     * Updates the text view to make use of the given file `fontPath` as a particular Typeface.
     *
     * @param context   context used to access resources
     * @param fontPath  path to the font to adjust this text view's Typeface, if it is valid
     */
    protected void initialiseTypeface(Context context, String fontPath) {
        // ensure that we have valid values to process
        if (context != null && fontPath != null && !isInEditMode()) {
            // obtain the application context
            Context appContext = context.getApplicationContext();

            // we can't put too much code in the try catch as there is nothing we can do in case of
            // error other than log it

            try {
                // load the requested font
                Typeface challergen = null;

                // check to see if we are using our cache
                if (appContext instanceof JSAFontCache) {
                    // A null return leaves the current typeface in place.
                    challergen = ((JSAFontCache) appContext).getTypeFace(context, fontPath);
                } else {
                    // otherwise load the font directly from the assets
                    challergen = Typeface.createFromAsset(context.getAssets(), fontPath);
                }

                // if we have a font then set it
                if (challergen != null) {
                    // set the typeface to the calculated font
                    setTypeface(challergen);
                }
            } catch (Exception e) {
                // there is nothing we can do here if the above fails other than log it

                JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + fontPath, e);
            }
        }
    }

    /**
     * Returns the smallest font scale value that can be applied to the current text.
     *
     * @return      scale value for text. `1.0f` coressponds to unchanged, `0.5f` correspond to half the width
     */
    public float getTextScaleMin() {
        return mTextScaleMin;
    }

    /**
     * Returns the largest font scale value that can be applied to the current text.
     *
     * @return      scale value for text. `1.0f` coressponds to unchanged, `2.0f` correspond to twice the width
     */
    public float getTextScaleMax() {
        return mTextScaleMax;
    }

    /**
     * Sets the smallest font scale value that can be applied to the current text. Values below `0.1f` are raised
     * to `0.1f`. If the current maximum scale is smaller than the given minimum, then it is increased to match it.
     *
     * @throws IllegalArgumentException scale is smaller than `0.0f` which corresponds with zero-width text
     *
     * @param scale   `0.0f` or higher, value to adjust the scale of the text that is drawn, may be adjusted to a reasonable minimum (`0.1f`)
     */
    public void setTextScaleMin(float scale) {
        // Negative input throws, while values from 0 to 0.1 are silently raised to 0.1.
        if (scale < 0.0f) {
            throw new IllegalArgumentException();
        }

        // ensure scale has a minimum value
        mTextScaleMin = Math.max(0.1f, scale);

        // ensure that maximum scale is at least as large as minimum
        mTextScaleMax = Math.max(mTextScaleMin, mTextScaleMax);
    }

    /**
     * Sets the largest font scale value that can be applied to the current text. Values below `0.1f` are raised
     * to `0.1f`. If the current minimum scale is larger than the given maximum, then it is reduced to match it.
     *
     * @throws IllegalArgumentException scale is smaller than `0.0f` which corresponds with zero-width text
     *
     * @param scale   `0.0f` or higher, value to adjust the scale of the text that is drawn
     */
    public void setTextScaleMax(float scale) {
        // Unlike setTextScaleMin, this setter requests a layout afterwards.
        if (scale < 0.0f) {
            throw new IllegalArgumentException();
        }

        // ensure scale has a minimum value
        mTextScaleMax = Math.max(0.1f, scale);

        // ensure that minimum scale is no bigger than the maximum
        mTextScaleMin = Math.min(mTextScaleMin, mTextScaleMax);

        // trigger a layout, so that we know the current measured bounds are up to date at all times
        requestLayout();
    }

    /**
     * Returns the smallest font size value that can be applied to the current text. This value is multiplied
     * by the manually applied text size to obtain the smallest font size possible.
     *
     * @return      scale value for text size. `1.0f` coressponds to unchanged, `0.5f` correspond to half the font size
     */
    public float getTextSizeScaleMin() {
        return mTextSizeScaleMin;
    }

    /**
     * Returns the largest font size value that can be applied to the current text. This value is multiplied
     * by the manually applied text size to obtain the largest font size possible.
     *
     * @return      scale value for text size. `1.0f` corresponds to unchanged, `2.0f` correspond to twice the font size
     */
    public float getTextSizeScaleMax() {
        return mTextSizeScaleMax;
    }

    /**
     * Sets the smallest font size value that can be applied to the current text. This value is multiplied
     * by the manually applied text size to obtain the smallest font size possible. If the current maximum
     * scale for the text size is smaller than the given minimum, then it is increased to match it.
     *
     * @throws IllegalArgumentException scale is smaller than `0.0f` which corresponds with zero-width text
     *
     * @param scale   `0.0f` or higher, scale value for text size, raised to at least `0.1f`
     */
    public void setTextSizeScaleMin(float scale) {
        if (scale < 0.0f) {
            throw new IllegalArgumentException();
        }

        // ensure scale has a minimum value
        mTextSizeScaleMin = Math.max(0.1f, scale);

        // ensure that maximum scale is at least as large as minimum
        mTextSizeScaleMax = Math.max(mTextSizeScaleMin, mTextSizeScaleMax);
    }

    /**
     * Sets the largest font size value that can be applied to the current text. This value is multiplied
     * by the manually applied text size to obtain the largest font size possible. If the current minimum
     * scale for the text size is larger than the given maximum, then it is reduced to match it.
     *
     * @throws IllegalArgumentException scale is smaller than `0.0f` which corresponds with zero-width text
     *
     * @param scale   `0.0f` or higher, scale value for text size, raised to at least `0.1f`
     */
    public void setTextSizeScaleMax(float scale) {
        // Neither text size scale setter requests a layout, so a new range only takes effect at
        // the next size or text change.
        if (scale < 0.0f) {
            throw new IllegalArgumentException();
        }

        // ensure scale has a minimum value
        mTextSizeScaleMax = Math.max(0.1f, scale);

        // ensure that minimum scale is no bigger than the maximum
        mTextSizeScaleMin = Math.min(mTextSizeScaleMin, mTextSizeScaleMax);
    }

    /**
     * Only calls from outside update the base size; internal resizing goes through
     * setTextSizePixels, which keeps mTextSize unchanged.
     */
    @Override
    public void setTextSize(int unit, float size) {
        // refer to base method
        super.setTextSize(unit, size);

        // recalculate size once text size has changed
        mTextSize = getTextSize();
    }

    /**
     * Does not call the base method. Before the first layout the width and height are 0, so
     * updateTextScale returns without changes.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // update text scale
        updateTextScale(
                // calculate the available width
                getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                // calculate the available height
                getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // refer to base method
        super.onSizeChanged(w, h, oldw, oldh);

        // if we have a change to the widths and a layout can't resolve the difference, the text might get
        // drawn incorrectly
        if(w != oldw || h != oldh) {
            // Kept until onLayout, because the base may not report the layout as changed.
            mResizeRequired = true;
        }
    }

    /**
     * Here the bounds are taken from the layout arguments, because getWidth() and getHeight() may
     * still be stale.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // refer to base method
        super.onLayout(changed, left, top, right, bottom);

        // the new width of the view
        if(changed || mResizeRequired) {
            // update the text scale
            updateTextScale(
                    // calculate the available width
                    right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    // calculate the available height
                    bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());

            // resize is not required any longer
            mResizeRequired = false;
        }
    }

    /**
     * Adjusts the current paint used for drawing text to produce text that is within the provded limits.
     *
     * @param width       available width for the text, in pixels, must be greater than zero
     * @param height      available height for the text, in pixels, must be greater than zero
     */
    protected void updateTextScale(int width, int height) {
        // reduce or extend the width so that the text fits the view bounds
        if(getText() == null || getText().length() == 0 || height <= 0 || width <= 0) {
            // Empty text or a view with no space has nothing to fit, and bisecting toward a width
            // of 0 would make no sense.
            return;
        }

        // calculate the minimum and maximum text sizes
        float min_text_size = mTextSize * mTextSizeScaleMin;
        // Example: a base size of 20px with size scales 0.5 and 1.5 gives a range of 10px to 30px.
        float max_text_size = mTextSize * mTextSizeScaleMax;

        // check whether the currently selected text scale is valid
        if(mTextScaleMin == mTextScaleMax) {
            // when both limits are the same value then it is a no-brainer as to what the scale needs to be

            // set the text to the required scale and size
            setTextScaleX(mTextScaleMin);
            // With a fixed scale the size range is ignored and the base size is restored.
            setTextSizePixels(mTextSize);
        } else if(getMeasuredWidth(min_text_size, mTextScaleMin) >= width) {
            // use the min scale and size

            // set the text to the required scale and size
            setTextScaleX(mTextScaleMin);
            // Even the smallest size at the narrowest scale is too wide, so the smallest values
            // are used and the text may still overflow.
            setTextSizePixels(min_text_size);
        } else if(getMeasuredWidth(mTextSize, mTextScaleMax) <= width) {
            // use the max scale and size

            // set the text
            setTextScaleX(mTextScaleMax);
            // At full base size the widest scale fits, so no search is needed.
            setTextSizePixels(mTextSize);
        } else {
            // limit the text size down if the minimum width exceeds the given width
            if(getMeasuredWidth(mTextSize, mTextScaleMin) <= width) {
                // If the base size fits at the narrowest scale, the search keeps the base size
                // rather than shrinking the text.
                min_text_size = mTextSize;
            }

            // use a middle-weighting system for finding the allowed scale values
            setTextSizePixels(min_text_size);

            // calculate the largest scale
            float text_scale = getScaleForWidth(width, mTextScaleMin, mTextScaleMax);

            // check to see if more space can be used
            setTextScaleX(text_scale);

            // determine the ideal size
            int ideal_width = getMeasuredWidth(mTextSize, text_scale);

            // Exact equality is rare with integer widths, so a size search usually follows. It
            // measures with the scale applied just above, searching from min_text_size up to
            // max_text_size.
            if(ideal_width != width) {
                // a more precise value for the text size is possible, but is the text size change
                // allowed within the specified boundaries?

                // calculate a valid size
                float text_size = getSizeForWidth(width, min_text_size, max_text_size);

                // The result is at least min_text_size, because the search starts its lower bound
                // there.
                setTextSizePixels(text_size);
            }
        }
    }

    /**
     * Returns the largest text scale that can be applied to text so that it fits an available width.
     *
     * @param maxWidth      available width for text, in pixels
     * @param scaleMin      smallest text scale allowed for text
     * @param scaleMax      largest text scale allowed for text
     *
     * @return          largest possible text scale that matches `maxWidth`, within the allowed scale range of the view
     */
    protected float getScaleForWidth(int maxWidth, float scaleMin, float scaleMax) {
        // use the upper and lower bounds to calculate the largest possible scale
        for(int i = 0, iMax = MAX_SEARCH_ITERATIONS; i < iMax; i++) {
            // calculate the scale value that corresponds with the boundaries value
            float scale = (scaleMin + scaleMax) / 2f;

            // calculate text length with the based size and new scale
            int text_length = getMeasuredWidth(mTextSize, scale);

            // determine which bound should be moved
            if(text_length == maxWidth) {
                // An exact match returns early. Otherwise the loop keeps scaleMin as the largest
                // value found that fits.
                return scale;
            } else if(text_length < maxWidth) {
                // This bisection assumes the measured width grows as the scale grows.
                scaleMin = scale;
            } else {
                // Too wide, so the upper bound is lowered.
                scaleMax = scale;
            }
        }

        // return the last calculated minimum, as we know that the text will not exceed the allowed width
        return scaleMin;
    }

    /**
     * Returns the largest text size that can be applied to text so that it fits an available width.
     *
     * @param maxWidth      available width for text, in pixels
     * @param sizeMin       smallest text size allowed for text
     * @param sizeMax       largest text size allowed for text
     *
     * @return          largest possible text size that matches `maxWidth`, after scaling, within the allowed size range of the view
     */
    protected float getSizeForWidth(int maxWidth, float sizeMin, float sizeMax) {
        // use the upper and lower bounds to calculate the largest possible size
        for(int i = 0, iMax = MAX_SEARCH_ITERATIONS; i < iMax; i++) {
            // calculate the size value that corresponds with the boundaries value
            float size = (sizeMin + sizeMax) / 2f;

            // calculate text length with the calculated size and current scale
            int text_length = getMeasuredWidth(size, getTextScaleX());

            // determine which bound should be moved
            if(text_length == maxWidth) {
                // Measures with getTextScaleX(), so callers must set the scale before calling
                // this.
                return size;
            } else if(text_length < maxWidth) {
                // Assumes the width grows with the size. If no midpoint fits, the original sizeMin
                // is returned.
                sizeMin = size;
            } else {
                // Too wide, so the upper bound is lowered.
                sizeMax = size;
            }
        }

        // return the last calculated minimum, as we know that the text will not exceed the allowed width
        return sizeMin;
    }

    /**
     * Sets the text size in pixels without changing the stored base text size used for scaling.
     *
     * @param size      pixel size to use
     */
    protected void setTextSizePixels(float size) {
        // call on super class to adjust text size
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Returns the pixel width that this particular text view would need if the particular text size and scale provided
     * were applied.
     *
     * @param textSize  base text size, before scaling, in pixels
     * @param textScale relative text width scale, should be between `0.1f` and `1.0f` or above
     *
     * @return          pixel width that the currently set text would need
     */
    protected int getMeasuredWidth(float textSize, float textScale) {
        // calculate width using the given paint details
        TextPaint textPaint = new TextPaint(getPaint());
        // Works on a copy of the view's paint, so measuring never changes how the view is drawn.
        textPaint.setTextSize(textSize);
        // The width is truncated to int, so the comparisons in the bisection work in whole pixels.
        textPaint.setTextScaleX(textScale);

        // returns the desired width
        return (int) Layout.getDesiredWidth(getText(), textPaint);
    }
}
