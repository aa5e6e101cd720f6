package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import nz.co.meldavia.android.R;

/**
 * A button that alters the alpha and color filter of its background based on the currently active state.
 */
public class JSALazyStateButton extends JSAFontButton {

    // store the state colour filters and alpha
    private int mPressedFilterColor;
    /**
     * The checked colour is read, but refreshDrawableState never applies it.
     */
    private int mSelectedFilterColor;
    private int mCheckedFilterColor;
    /**
     * Alpha is 0 to 255, and it is applied only when the view is disabled.
     */
    private int mDisabledAlpha;
    /**
     * Comes only from the resource and cannot be set by an attribute.
     */
    private int mNoFilterColor;

    /**
     * Without attributes every field stays 0. The background then becomes fully transparent when
     * disabled, and a colour of 0 is used as the filter.
     */
    public JSALazyStateButton(Context context) {
        super(context);
    }

    /**
     * The base constructor has already run the overridden initialiseAttributes, so this call reads
     * the same attributes a second time.
     */
    public JSALazyStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // XML attributes
        initialiseAttributes(context, attrs);
    }

    public JSALazyStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // XML attributes
        initialiseAttributes(context, attrs);
    }

    /**
     * Extracts the given attributes from the attribute set and sets up the supported custom
     * attribute values.
     *
     * @param context   context used to access resources
     * @param attrs     attributes to process
     */
    @Override
    protected void initialiseAttributes(Context context, AttributeSet attrs) {
        // retrieve last custom styles
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSALazyStateImageView);

        // colours
        Resources res = getResources();
        // The attribute is read as an integer, so it must be a literal colour value; resource
        // defaults apply only when it is absent.
        mPressedFilterColor = customAttributes.getInteger(R.styleable.JSALazyStateImageView_jsaPressedFilterColor, res.getColor(R.color.JSALazyStateImageView_pressed_filter));
        mSelectedFilterColor = customAttributes.getInteger(R.styleable.JSALazyStateImageView_jsaSelectedFilterColor, res.getColor(R.color.JSALazyStateImageView_selected_filter));
        mCheckedFilterColor = customAttributes.getInteger(R.styleable.JSALazyStateImageView_jsaCheckedFilterColor, res.getColor(R.color.JSALazyStateImageView_checked_filter));
        mDisabledAlpha = customAttributes.getInteger(R.styleable.JSALazyStateImageView_jsaDisabledAlpha, res.getInteger(R.integer.JSALazyStateImageView_disabled_alpha));
        mNoFilterColor = res.getColor(R.color.JSALazyStateImageView_no_filter);

        // recycle any entries used
        customAttributes.recycle();
    }

    /**
     * Selected takes priority over pressed; the checked state is never used.
     */
    @Override
    public void refreshDrawableState() {
        // refer to base class
        super.refreshDrawableState();

        // retrieve the background to adjust
        Drawable drawable = getBackground();

        // make sure the background is set before adjusting it
        if(drawable != null) {
            // use a private copy of the state so other views sharing the resource are unaffected
            drawable = drawable.mutate();

            // apply the correct colour filter alpha value based on the current state
            drawable.setAlpha(isEnabled() ? 255 : mDisabledAlpha);

            // apply the correct colour filter based on the current state
            drawable.setColorFilter(isSelected() ? mSelectedFilterColor : (isPressed() ? mPressedFilterColor : mNoFilterColor), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
