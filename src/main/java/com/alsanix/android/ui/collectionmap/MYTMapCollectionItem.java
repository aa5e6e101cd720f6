package com.alsanix.android.ui.collectionmap;

import com.alsanix.android.eo.database.model.MYTDbCollectionItem;

/**
 * A collection item on the map: only what the map shows of it.
 */
public class MYTMapCollectionItem
{
    public int id;
    public String name;
    public double latitude;
    public double longitude;
    public String imageUrl;

    /**
     * The item as the details screens take it; they load the rest by its id.
     */
    public MYTDbCollectionItem convert()
    {
        // The image URL isn't carried over; the id, name and location are.
        MYTDbCollectionItem item = new MYTDbCollectionItem();
        item.setId(id);
        item.setName(name);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        return item;
    }
}
