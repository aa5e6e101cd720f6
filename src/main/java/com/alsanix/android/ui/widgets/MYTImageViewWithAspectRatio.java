package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTConstants;

/**
 * An ImageView whose height is derived from its width by a fixed ratio
 */
public class MYTImageViewWithAspectRatio extends ImageView{

    private float mRatio;

    public MYTImageViewWithAspectRatio(Context context)
    {
        super(context);
    }

    public MYTImageViewWithAspectRatio(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attribute index 0 is the width weight and 1 the height weight; each defaults to 1,
        // giving a square.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ImageViewWithAspectRatioOptions, 0, 0);
        int heightWeight = values.getInteger(1, 1);
        int widthWeight = values.getInteger(0, 1);

        // Height over width, e.g. height 9 and width 16 gives 0.5625, so a 320 px width measures
        // 180 px tall. A width weight of 0 gives an infinite ratio.
        mRatio = ((float) heightWeight) / ((float) widthWeight);
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        getDrawable();
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored; the height always follows the width.
        int height = (int)(width * mRatio);
        setMeasuredDimension(width, height);
    }

    /**
     * Sets the ratio from the given height and width
     */
    public void setRatio(Float height, Float width) {
        // This ratio is height over width, the same as the one built from attributes.
        mRatio = height / width;
    }

    /**
     * Set the ratio for large thumbnail imagery
     */
    public void setThumbLargeRatio(){
        // Each constant pair holds the width first and the height second.
        mRatio = MYTConstants.IMAGE_THUMB_LARGE.second.floatValue() / MYTConstants.IMAGE_THUMB_LARGE.first.floatValue();
    }

    /**
     * Set the ratio for a tour header on a phone in portrait orientation
     */
    public void setTourHeaderPhoneRatio(){
        mRatio = MYTConstants.IMAGE_TOUR_PORTRAIT.second.floatValue() / MYTConstants.IMAGE_TOUR_PORTRAIT.first.floatValue();
    }

    /**
     * Set the ratio for a tour header on a tab in portrait orientation
     */
    public void setTourHeaderTabPortRatio(){
        mRatio = MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT.second.floatValue() / MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT.first.floatValue();
    }

    /**
     * Set the ratio for a tour header on a tab in landscape orientation
     */
    public void setTourHeaderTabLandRatio(){
        mRatio = MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE.second.floatValue() / MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE.first.floatValue();
    }


}
