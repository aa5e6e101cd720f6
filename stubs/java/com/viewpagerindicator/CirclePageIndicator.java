// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator): one circle per
// page of a support-v4 ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the pager's pages as a centred row of circles. It listens to the pager itself and passes
 * every page change on to the listener set with {@link #setOnPageChangeListener}.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public CirclePageIndicator(Context context)
	{
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are ignored and the radius and colours are fixed, whereas the library reads
		// them from attributes and theme defaults.
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mPagePaint.setColor(0x66FFFFFF);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(density);
		mStrokePaint.setColor(0xFF808080);
		mCurrentPaint.setColor(0xFF2196F3);
	}

	public void setViewPager(ViewPager viewPager)
	{
		mViewPager = viewPager;
		// A pager without an adapter is accepted here and draws nothing, whereas the library
		// throws IllegalStateException.
		mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		mListener = listener;
	}

	public void notifyDataSetChanged()
	{
		requestLayout();
		invalidate();
	}

	private int getPageCount()
	{
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getPageCount();
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mRadius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float spacing = 3 * mRadius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * 2 * mRadius + (count - 1) * mRadius)) / 2f;
		float cy = getPaddingTop() + mRadius;
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < count; i++)
		{
			float cx = left + mRadius + i * spacing;
			canvas.drawCircle(cx, cy, mRadius, i == current ? mCurrentPaint : mPagePaint);
			canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Nothing is redrawn on scroll, so the filled circle jumps on selection instead of sliding
		// as it does in the library.
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
