package com.alsanix.android.data;

import com.alsanix.android.server.model.MYTJsonThumbnailEntry;

import java.util.List;

/**
 * An image or video of a collection item.
 */
public interface MYTMediaObject {

    /**
     * The "@type" values a media object has.
     */
    enum MediaObjectTypes {
        ImageObject,
        VideoObject
    }

    List<MYTJsonThumbnailEntry> getThumbnails();

    String getType();

    String getUrl();
}
