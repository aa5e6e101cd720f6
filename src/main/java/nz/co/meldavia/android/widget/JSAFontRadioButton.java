package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A custom radio button that allows for fonts to be applied to this view.
 */
public class JSAFontRadioButton extends RadioButton {

    /**
     * This constructor never reads attributes, so no custom typeface is applied and the platform
     * default font is kept.
     */
    public JSAFontRadioButton(Context context)
    {
        // refer to base type's constructor
        super(context);
    }

    public JSAFontRadioButton(Context context, AttributeSet attrs)
    {
        // refer to base type's constructor
        super(context, attrs);

        // Runs after the base constructor, so the font set here overrides any typeface the base
        // style applied.
        initialiseAttributes(context, attrs);
    }

    public JSAFontRadioButton(Context context, AttributeSet attrs, int defStyle)
    {
        // refer to base type's constructor
        super(context, attrs, defStyle);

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
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

        // font
        String fontPlugin = customAttributes.getString(R.styleable.JSAFontTextView_jsaTypeface);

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
                    // The application object acts as a shared font cache only when it implements
                    // JSAFontCache; otherwise every view loads its own Typeface from assets.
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
}
