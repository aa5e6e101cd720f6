package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAImageUtil;

/**
 * An image view that alters alpha and color filter based on the currently active button state.
 */
public class JSALazyStateImageView extends ImageView {

    // store the state colour filters and alpha
    private int mPressedFilterColor;
    /**
     * The checked colour is read, but refreshDrawableState never applies it.
     */
    private int mSelectedFilterColor;
    private int mCheckedFilterColor;
    private int mDisabledAlpha;
    private int mNoFilterColor;

    /**
     * Without attributes all filters and the disabled alpha stay 0, so a disabled view draws fully
     * transparent.
     */
    public JSALazyStateImageView(Context context) {
        super(context);
    }

    public JSALazyStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // XML attributes
        initialiseAttributes(context, attrs);
    }

    public JSALazyStateImageView(Context context, AttributeSet attrs, int defStyle) {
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
     * NewApi is suppressed because the colour filter call is guarded below by an SDK check.
     */
    @SuppressLint("NewApi")
	@Override
    public void refreshDrawableState() {
        // refer to base class
        super.refreshDrawableState();

        // apply the correct colour filter alpha value based on the current state
        JSAImageUtil.setImageAlpha(this, isEnabled() ? 255 : mDisabledAlpha);

        // apply the correct colour filter based on the current state
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Selected takes priority over pressed, and the checked colour is never applied.
            setColorFilter(isSelected() ? mSelectedFilterColor : (isPressed() ? mPressedFilterColor : mNoFilterColor));
        }
    }
}
