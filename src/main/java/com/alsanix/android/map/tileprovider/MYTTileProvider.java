/*
 * Supplies map tiles for one tour through the Google Maps TileProvider interface. For each request
 * it chooses between tile image files stored in the tour's "tiles" folder and an
 * MYTUrlTileProvider that fetches tiles online. Offline mode applies only when the application
 * model says maps are not used online and a tour was given; otherwise requests go to a lazily
 * created URL provider. After mapWasDestroyed(true), getTile returns null without any lookup.
 * Helper methods convert between latitude/longitude and slippy-map tile indices.
 */
package com.alsanix.android.map.tileprovider;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTMapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nz.co.meldavia.android.util.JSALogUtil;

import org.osmdroid.ResourceProxy;

public class MYTTileProvider implements TileProvider
{
    /**
     * May be null. In that case offline mode is turned off and no stored tile is read.
     */
    private MYTTour mTour;
    private MYTUrlTileProvider mUrlTileProvider;
    private boolean mMapWasDestroyed = false;

    /**
     * Tiles are 256 pixels square; this size is passed to Tile, the URL provider and the stored
     * tile source.
     */
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private static final int BUFFER_SIZE = 16 * 1024;

    public MYTTileProvider(MYTTour tour)
    {
        mTour = tour;
    }

    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        Tile tile = null;

        boolean offlineMode = !MYTApplication.getApplicationModel().useMapsOnline();

        // This check comes before any file or network access, so requests that arrive after
        // teardown do no work.
        if (mMapWasDestroyed)
        {
            if (MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("mMapWasDestroyed, not fetching tile");
            }
            return tile;
        }

        // without a tour there are no stored tiles, so always go online
        offlineMode = offlineMode && mTour != null;

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("offlineMode: " + offlineMode);
        }

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("x: " + x + " y: " + y);
        }

        byte[] image = null;

        if (mTour != null)
        {
            image = readTileImageFromStorage(x, y, zoom);
        }

        if (offlineMode)
        {
            // In offline mode, a position with no readable stored file gets a null tile.
            if (image != null)
            {
                tile = new Tile(TILE_WIDTH, TILE_HEIGHT, image);
            }
        }
        else
        {
            // The URL provider is created on the first online request and reused for later ones.
            if (mUrlTileProvider == null)
            {
                mUrlTileProvider = new MYTUrlTileProvider(TILE_WIDTH, TILE_HEIGHT);
            }
            tile = mUrlTileProvider.getTile(x, y, zoom);
        }

        return tile;
    }

    private byte[] readTileImageFromStorage(int x, int y, int zoom)
    {
        // Reads the whole tile file into memory. An IOException, such as a missing file for an
        // uncovered position, or an OutOfMemoryError yields null instead.
        byte[] columnTileImage = null;

        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        String tileFilename = getTileFilename(x, y, zoom);
        if (tileFilename == null)
        {
            return null;
        }

        try
        {
            inputStream = new FileInputStream(new File(tileFilename));

            byteArrayOutputStream = new ByteArrayOutputStream();

            int count;
            byte[] bytes = new byte[BUFFER_SIZE];

            // Copies until read returns -1. Only count bytes are written, because the last read
            // can fill less than BUFFER_SIZE.
            while ((count = inputStream.read(bytes, 0, BUFFER_SIZE)) != -1)
            {
                byteArrayOutputStream.write(bytes, 0, count);
            }
            byteArrayOutputStream.flush();
            columnTileImage = byteArrayOutputStream.toByteArray();
        }
        catch(IOException e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
        }
        catch(OutOfMemoryError e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
        }
        finally
        {
            // Both streams are closed even after a failure, and errors from close are ignored.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ignored){}
            }
            if (byteArrayOutputStream != null)
            {
                try
                {
                    byteArrayOutputStream.close();
                }
                catch (Exception ignored){}
            }
        }

        return columnTileImage;
    }

    private String getTileFilename(int x, int y, int zoom)
    {
        // .png is the default when the tour's mTileFileExtension is null or empty, since
        // TextUtils.isEmpty covers both cases.
        String fileExtension = ".png";

        try
        {
            if (!TextUtils.isEmpty(mTour.mTileFileExtension))
            {
                fileExtension = mTour.mTileFileExtension;
            }

            // The tile source is rooted at the tour's storage folder plus "tiles". It takes the
            // tour's zoom range, the tile width and the chosen extension, and it produces the path
            // for each (zoom, x, y).
            MYTMapUtil.MyTileSource myTilesSource = new MYTMapUtil.MyTileSource(MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID) + File.separator + "tiles", ResourceProxy.string.offline_mode, mTour.mZoomMin, mTour.mZoomMax, TILE_WIDTH, fileExtension);

            return myTilesSource.getTileRelativeFilenameString(zoom, x, y);
        }
        catch(IOException e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
        }

        // A null result means no stored tile; readTileImageFromStorage then returns null.
        return null;
    }

    /**
     * Get the tile number given a latitude, longitude and zoom level.
     * Useful for debugging TileProviders
     * @param latitude
     * @param longitude
     * @param zoom
     * @return the tile number
     */
    public String getTileNumber(double latitude, double longitude, int zoom)
    {
        // Web Mercator tile math that maps longitude -180..180 onto 2^zoom columns. For latitude
        // 0, longitude 0 and zoom 1: xtile = floor(180/360*2) = 1 and ytile = floor((1 - ln(0 +
        // 1)/π)/2*2) = 1, giving "1/1/1".
        int xtile = (int)Math.floor( (longitude + 180) / 360 * (1<<zoom) ) ;
        int ytile = (int)Math.floor((1 - (Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI)) / 2 * (1<<zoom));

        // Clamps both indices into 0..2^zoom-1. For example, longitude 180 at zoom 1 gives
        // floor(2) = 2, which is clamped to 1.
        if (xtile < 0)
        {
            xtile = 0;
        }
        if (xtile >= (1 << zoom))
        {
            xtile = ((1 << zoom) - 1);
        }
        if (ytile < 0)
        {
            ytile = 0;
        }
        if (ytile >= (1 << zoom))
        {
            ytile = ((1 << zoom) - 1);
        }

        return ("" + zoom + "/" + xtile + "/" + ytile);
    }

    public void saveTitlesForZoomLevel(LatLngBounds box, int zoom)
    {

    }

    /**
     * Only logs the names of the files in the tour's tiles folder; nothing is written.
     */
    public void saveTitlesForZoomLevel()
    {
        try
        {
            String tilesFolderString = MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID) + File.separator + "tiles";

            File folder = new File(tilesFolderString);

            if (folder.exists())
            {
                for (File file : folder.listFiles())
                {
                    JSALogUtil.i("file: " + file.getName());
                }
            }
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Inverse of the x formula above. An integer x gives the west edge of that column; for
     * example, x = 1 and z = 1 give 1/2*360 - 180 = 0.
     */
    public static double tile2lon(double x, int z)
    {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    /**
     * Inverse Mercator for the y index. An integer y gives the north edge of that row; for
     * example, y = 1 and z = 1 give n = π - π = 0 and latitude 0.
     */
    public static double tile2lat(double y, int z)
    {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public void mapWasDestroyed(boolean mMapWasDestroyed)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("mMapWasDestroyed = true");
        }

        // Passing true makes every later getTile call return null.
        this.mMapWasDestroyed = mMapWasDestroyed;
    }
}
