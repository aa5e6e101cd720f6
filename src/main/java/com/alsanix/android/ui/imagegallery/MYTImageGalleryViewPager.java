package com.alsanix.android.ui.imagegallery;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;

/**
 * The pager of the full screen image gallery; paging is turned off while a photo is zoomed.
 */
public class MYTImageGalleryViewPager extends JSAPageEnabledViewPager
{
	/**
	 * Layout inflation uses the constructor with an AttributeSet; the other serves code.
	 */
	public MYTImageGalleryViewPager(Context context)
	{
		super(context);
	}

	public MYTImageGalleryViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
