/*
 * Builds tile URLs in zoom/x/y order, so zoom 3, x 5 and y 2 give the path /3/5/2.png; a malformed
 * URL is reported and null is returned.
 */
package com.alsanix.android.map.tileprovider;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.alsanix.android.util.MYTRaygunUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Serves the online map tiles from the OpenStreetMap tile server.
 */
public class MYTUrlTileProvider extends UrlTileProvider
{
    private static final String TILE_URL_FORMAT = "https://tile.openstreetmap.org/%d/%d/%d.png";

    public MYTUrlTileProvider(int width, int height)
    {
        super(width, height);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom)
    {
        try
        {
            // Locale.US keeps the numbers in ASCII digits whatever the device locale.
            return new URL(String.format(Locale.US, TILE_URL_FORMAT, zoom, x, y));
        }
        catch (MalformedURLException e)
        {
            MYTRaygunUtil.sendException(e);
            return null;
        }
    }
}
