/*
 * A View that draws a single line of text with its own TextPaint, rotated by an arbitrary angle,
 * and sizes itself to the rotated text's bounding box. Setters update the paint or fields and call
 * requestLayout when the size can change, or only invalidate when it cannot. onMeasure computes
 * the text bounds into mTextBounds, and measureWidth, measureHeight and onDraw all read them, so
 * drawing relies on a measure pass having run after the last change. When the view is larger than
 * the box, alignmentFraction chooses how much of the spare space goes before the text, depending
 * on alignment and angle.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSACustomTextView extends View {

    protected static final float DEFAULT_ROTATION = 0;
    /**
     * This value indexes Paint.Align.values(), which runs LEFT, CENTER, RIGHT, so 1 selects
     * CENTER.
     */
    protected static final int DEFAULT_ALIGN = 1;
    /**
     * This is raw pixels: it goes straight to TextPaint.setTextSize and serves as the pixel
     * default for the size attribute.
     */
    protected static final int DEFAULT_TEXT_SIZE = 16;
    protected static final int DEFAULT_TEXT_COLOR = 0xff000000;
    protected static final int DEFAULT_TEXT_STYLE = Typeface.NORMAL;
    /**
     * This is a pixel distance below the baseline that the measured bounds are stretched to reach
     * when underlining.
     */
    protected static final int DEFAULT_TEXT_UNDERLINE_OFFSET = 6;

    protected String mText;
    protected TextPaint mTextPaint = new TextPaint();
    protected Paint.Align mTextAlign = Paint.Align.CENTER;
    /**
     * These bounds are filled in onMeasure relative to the baseline at the origin, so top is
     * usually negative and bottom holds the descent.
     */
    protected Rect mTextBounds = new Rect();
    protected float mRotationDegrees = DEFAULT_ROTATION;

    private boolean mTextUnderline;
    private int mTextUnderlineOffset = DEFAULT_TEXT_UNDERLINE_OFFSET;

    public JSACustomTextView(Context context) {
        super(context);
        initialise();
    }

    public JSACustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paint defaults are set first, so each setter below compares the attribute against them
        // and skips work when they are equal.
        initialise();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.JSACustomTextView);
        // setText ignores null, so a missing text attribute leaves mText null and nothing is
        // drawn.
        setText(attributes.getString(R.styleable.JSACustomTextView_android_text));
        setTextColor(attributes.getColor(R.styleable.JSACustomTextView_android_textColor, DEFAULT_TEXT_COLOR));
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        setTextSize(attributes.getDimensionPixelOffset(R.styleable.JSACustomTextView_android_textSize, DEFAULT_TEXT_SIZE));
        setTextRotation(attributes.getFloat(R.styleable.JSACustomTextView_jsaTextRotation, DEFAULT_ROTATION));
        setTextUnderline(attributes.getBoolean(R.styleable.JSACustomTextView_jsaTextUnderline, false));
        setTextUnderlineOffset(attributes.getInt(R.styleable.JSACustomTextView_jsaTextUnderlineOffset, DEFAULT_TEXT_UNDERLINE_OFFSET));
        // Values outside 0..2 are ignored by setTextAlign(int), leaving CENTER.
        setTextAlign(attributes.getInt(R.styleable.JSACustomTextView_jsaTextAlign, DEFAULT_ALIGN));
        // The style is only applied to the default font, never to an asset typeface.
        int textStyle = attributes.getInt(R.styleable.JSACustomTextView_jsaTextStyle, DEFAULT_TEXT_STYLE);
        attributes.recycle();

        attributes = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String typefacePath = attributes.getString(R.styleable.JSAFontTextView_jsaTypeface);

        // Any exception from loading the asset is logged, and the paint keeps its current
        // typeface.
        try {
            if (typefacePath != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);

                if (typeface != null) {
                    setTextFont(typeface);
                }
                else {
                    setDefaultTextFont(textStyle);
                }
            }
            else {
                setDefaultTextFont(textStyle);
            }
        }
        catch (Exception e) {
            JSALogUtil.e("error assigning font", e, JSACustomTextView.class);
        }

        attributes.recycle();
    }

    protected void initialise() {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mTextPaint.setColor(DEFAULT_TEXT_COLOR);
    }

    public String getText() {
        return mText;
    }

    public void setText(String value) {
        // Null is ignored, so once set the text can only be replaced, for example with an empty
        // string.
        if (value != null && !JSAObjectUtil.equals(mText, value)) {
            this.mText = value;
            requestLayout();
            invalidate();
        }
    }

    public float getTextSize() {
        return mTextPaint.getTextSize();
    }

    public void setTextSize(float value) {
        if (mTextPaint.getTextSize() != value) {
            mTextPaint.setTextSize(value);
            requestLayout();
            invalidate();
        }
    }

    public int getTextColor() {
        return mTextPaint.getColor();
    }

    public void setTextColor(int value) {
        if (mTextPaint.getColor() != value) {
            mTextPaint.setColor(value);
            // Colour does not change size, so only a redraw is requested.
            invalidate();
        }
    }

    public Paint.Align getTextAlign() {
        return mTextAlign;
    }

    public void setTextAlign(int value) {
        if (value >= 0 && value <= 2) {
            setTextAlign(Paint.Align.values()[value]);
        }
    }

    public void setTextAlign(Paint.Align align) {
        // Null or an unchanged alignment does nothing; alignment affects only placement in onDraw,
        // not measurement.
        if (align != null && !mTextAlign.equals(align)) {
            this.mTextAlign = align;
            invalidate();
        }
    }

    public boolean getTextUnderline() {
        return mTextUnderline;
    }

    public void setTextUnderline(boolean value) {
        if (mTextUnderline != value) {
            // The paint draws the underline, while mTextUnderline separately tells onMeasure to
            // reserve room for it.
            mTextPaint.setUnderlineText(value);
            mTextUnderline = value;
            invalidate();
        }
    }

    public int getTextUnderlineOffset() {
        return mTextUnderlineOffset;
    }

    public void setTextUnderlineOffset(int value) {
        if (mTextUnderlineOffset != value) {
            mTextUnderlineOffset = value;
            invalidate();
        }
    }

    public Typeface getTextFont() {
        return mTextPaint.getTypeface();
    }

    public void setTextFont(Typeface font) {
        if (font != null) {
            mTextPaint.setTypeface(font);
            requestLayout();
            invalidate();
        }
    }

    public void setTextFont(String typefacePath, int textStyle) {
        if (typefacePath != null) {
            // The string is passed to Typeface.create as a family name.
            setTextFont(Typeface.create(typefacePath, textStyle));
        }
    }

    public void setTextFont(String typefacePath, boolean bold, boolean italic) {
        if (typefacePath != null) {
            // Typeface.BOLD is 1 and ITALIC is 2, so the sum gives NORMAL, BOLD, ITALIC or
            // BOLD_ITALIC.
            int textStyle = (bold ? Typeface.BOLD : 0) + (italic ? Typeface.ITALIC : 0);
            setTextFont(typefacePath, textStyle);
        }
    }

    public void setDefaultTextFont(int textStyle) {
        this.setTextFont(Typeface.defaultFromStyle(textStyle));
    }

    public void setDefaultTextFont(boolean bold, boolean italic) {
        int textStyle = (bold ? Typeface.BOLD : 0) + (italic ? Typeface.ITALIC : 0);
        this.setTextFont(Typeface.defaultFromStyle(textStyle));
    }

    public void setAntiAlias(boolean value) {
        mTextPaint.setAntiAlias(value);
        invalidate();
    }

    public float getTextRotation() {
        return mRotationDegrees;
    }

    public void setTextRotation(float degrees) {
        // The angle is normalised through boundCircularValue before comparing, so equivalent
        // inputs do not trigger a relayout.
        degrees = JSAMathUtil.boundCircularValue(degrees, 0, 360);

        if (mRotationDegrees != degrees) {
            mRotationDegrees = degrees;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Computes the text bounds for the current paint, then sizes each axis from the rotated box; a
     * null text measures as an empty box.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mText != null) {
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        }
        else {
            mTextBounds = new Rect();
        }

        if (mTextUnderline) {
            // This extends the box below the baseline so the underline fits: a bottom of 4 with
            // offset 6 becomes 6.
            mTextBounds.bottom = Math.max(mTextBounds.bottom, mTextUnderlineOffset);
        }

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpecification) {
        int widthMode = MeasureSpec.getMode(measureSpecification);
        int suggestedWidth = MeasureSpec.getSize(measureSpecification);

        // With an exact spec, the text size is ignored entirely.
        if (widthMode == MeasureSpec.EXACTLY) {
            // Use greatest width permitted
            return suggestedWidth;
        }

        double rotationRadians = JSAMathUtil.toRadians(mRotationDegrees);
        // This is the horizontal extent of the rotated box, w·|cos| + h·|sin|: text 100×20 at 30°
        // gives 86.6 + 10 = 96 after truncation, before padding.
        double rotationHeight = mTextBounds.width() * Math.abs(Math.cos(rotationRadians)) + mTextBounds.height() * Math.abs(Math.sin(rotationRadians));
        int calculatedWidth = (int)rotationHeight + getPaddingLeft() + getPaddingRight();

        // This is capped by the parent's limit, so the text may be clipped.
        if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            return Math.min(calculatedWidth, suggestedWidth);
        }

        // Be whatever you want
        return calculatedWidth;
    }

    private int measureHeight(int measureSpecification) {
        int heightMode = MeasureSpec.getMode(measureSpecification);
        int suggestedHeight = MeasureSpec.getSize(measureSpecification);

        if (heightMode == MeasureSpec.EXACTLY) {
            // Use greatest height permitted
            return suggestedHeight;
        }

        double rotationRadians = JSAMathUtil.toRadians(mRotationDegrees);
        // This is the vertical extent, w·|sin| + h·|cos|: the same 100×20 text at 30° gives 50 +
        // 17.3 = 67.
        double rotationWidth = mTextBounds.width() * Math.abs(Math.sin(rotationRadians)) + mTextBounds.height() * Math.abs(Math.cos(rotationRadians));
        int calculatedHeight = (int)rotationWidth + getPaddingTop() + getPaddingBottom();

        if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            return Math.min(calculatedHeight, suggestedHeight);
        }

        // Be whatever you want
        return calculatedHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first translate places the text's top at the top edge at 0°. The origin moves down
        // h, the baseline is then drawn at -bottom, and the glyphs fill 0..h. The next translates
        // apply padding and shift right or down when sin or cos is negative, keeping the rotated
        // box inside the padded area.
        if (mText != null && mTextBounds != null) {
            double rotationRadians = JSAMathUtil.toRadians(mRotationDegrees);
            float rotationMultiplierY = FloatMath.sin((float)rotationRadians);
            float rotationMultiplierX = FloatMath.cos((float)rotationRadians);

            canvas.translate(0, mTextBounds.height() * rotationMultiplierX);

            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (rotationMultiplierY < 0) {
                canvas.translate(-rotationMultiplierY * mTextBounds.height(), -rotationMultiplierY * mTextBounds.width());
            }
            if (rotationMultiplierX < 0) {
                canvas.translate(-rotationMultiplierX * mTextBounds.width(), -rotationMultiplierX * mTextBounds.height());
            }
            // The rotated box size is recomputed as in onMeasure, but from float multipliers.
            int width = (int)(mTextBounds.width() * Math.abs(rotationMultiplierX) + mTextBounds.height() * Math.abs(rotationMultiplierY)) + getPaddingLeft() + getPaddingRight();
            int height = (int)(mTextBounds.width() * Math.abs(rotationMultiplierY) + mTextBounds.height() * Math.abs(rotationMultiplierX)) + getPaddingTop() + getPaddingBottom();

            double heightAlignment = alignmentFraction(mTextAlign, rotationRadians, true);
            double widthAlignment = alignmentFraction(mTextAlign, rotationRadians, false);

            // Spare space is the actual view size minus the box. The horizontal amount goes into
            // heightDelta and the vertical into widthDelta. Each is scaled by its alignment
            // fraction, and the results are reused in width and height as the offsets. For
            // example, a view 300 wide with a box 200 wide at CENTER shifts 50 px right.
            int heightDelta = getWidth() - width;
            int widthDelta = getHeight() - height;

            width = (int)(heightDelta * heightAlignment);
            height = (int)(widthDelta * widthAlignment);
            canvas.translate(width, height);

            // Rotation happens about the translated origin, and drawing at -bottom puts the
            // bounds' bottom on that origin.
            canvas.rotate(mRotationDegrees);
            canvas.drawText(mText, 0, -mTextBounds.bottom, mTextPaint);
        }
    }

    /**
     * Returns the share, from 0 to 1, of the spare space to place before the text. CENTER always
     * gives 0.5. Otherwise the angle is shifted a quarter turn for the vertical axis and a half
     * turn for RIGHT. It then maps to 0 within 45° of zero, rises linearly to 1 between 45° and
     * 135°, stays 1 until 225°, and falls back to 0 by 315°. For example, LEFT horizontal at π/2
     * gives (π/2 − π/4)/(π/2) = 0.5.
     */
    protected static double alignmentFraction(Paint.Align alignment, double angleToPositiveX, boolean horizontal) {
        if (alignment == Paint.Align.CENTER) {
            return .5;
        }

        if (!horizontal) {
            angleToPositiveX = JSAMathUtil.boundCircularValue(angleToPositiveX - Math.PI / 2, 0, Math.PI * 2);
        }
        if (alignment == Paint.Align.RIGHT) {
            angleToPositiveX = JSAMathUtil.boundCircularValue(angleToPositiveX + Math.PI, 0, Math.PI * 2);
        }

        // -
        if (angleToPositiveX < Math.PI * .25) return 0;
        // 0..1
        else if (angleToPositiveX < Math.PI * .75) return (angleToPositiveX - Math.PI * .25) / (Math.PI * .5);
        // +
        else if (angleToPositiveX < Math.PI * 1.25) return 1;
        // 1..0
        else if (angleToPositiveX < Math.PI * 1.75) return 1 - (angleToPositiveX - Math.PI * 1.25) / (Math.PI * .5);
        // -
        else return 0;
    }
}
