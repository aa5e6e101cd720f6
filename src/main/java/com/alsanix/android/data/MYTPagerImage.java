package com.alsanix.android.data;

/**
 * An image or video shown in the full screen image pager.
 */
public interface MYTPagerImage {

    /**
     * True when the entry is a video rather than an image.
     */
    boolean isVideo();
}
