package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the stop audio view; keeps the thumb it was given so it can be recoloured.
 */
public class MYTSeekBar extends SeekBar
{
	/**
	 * No initializer here, so a thumb set while the super constructor runs is not overwritten
	 * afterwards.
	 */
	private Drawable mThumb;

	public MYTSeekBar(Context context)
	{
		super(context);
	}

	public MYTSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MYTSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb)
	{
		super.setThumb(thumb);
		mThumb = thumb;
	}

	/**
	 * Null when no thumb was ever set.
	 */
	public Drawable getSeekBarThumb()
	{
		return mThumb;
	}
}
