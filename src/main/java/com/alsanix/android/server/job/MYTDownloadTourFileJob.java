/*
 * Moves one tour through states held on the MYTTour and announced with tourUpdated: downloading,
 * then installing, then back to idle in a finally block whatever happens. The static execute can
 * be called directly with a tour, or through the job entry, which looks the tour up by version
 * group id. download streams the zip into the tour's normative file and reports percentages.
 * install parses the unzipped XML with Simple XML, writes it with ORMLite inside one SQLite
 * transaction, then reloads the top-level tours into the model. Analytics events mark start or
 * resume, pause and install.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTourUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Downloads a tour package (a zip of XML, media and map tiles), resuming a partial download, then
 * unzips it into the tour's folder and stores its stops, attachments and polylines in the
 * database. Returns false when the download fails or is stopped; the partial zip is kept until it
 * is whole and has been installed, or has failed to install.
 */
public class MYTDownloadTourFileJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public static final String EXTRA_TOUR_VERSION_GROUP_ID = "EXTRA_TOUR_VERSION_GROUP_ID";

    public MYTDownloadTourFileJob() {
        super();
    }

    public static Bundle buildBundle(int tourVersionGroupId) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupId);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
        // params must not be null; a missing id reads as 0, and an unknown tour ends the job with
        // false.
        MYTTour tour = MYTApplication.getApplicationModel().getTour(params.getInt(EXTRA_TOUR_VERSION_GROUP_ID));
        return tour != null && execute(tour, stoppable);
    }

    @Override
    public Boolean handleException(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable) {
        MYTRaygunUtil.sendException(e);
        return false;
    }

    public static Boolean execute(MYTTour tour, JSAStoppableProcess stoppable) {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        String label = String.format(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_LABEL,
                MYTApplication.getContext().getString(R.string.app_id), tour.mVersionGroupID);
        long sizeInMB = MYTFileUtil.getFileSizeInMB(tour.mSize);
        boolean success = false;
        try {
            File zipFile = MYTTourUtil.latestNormativeTourFile(tour);
            // An existing zip means an earlier attempt left a partial file, so the event is a
            // resume rather than a start.
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_CATEGORY, zipFile.exists()
                    ? MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_ACTION_RESUME : MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_ACTION_START, label, sizeInMB);
            tour.setInitialisingDownload(false);
            tour.setDownloading(true);
            model.tourUpdated(tour);

            // On failure the zip stays in place for a later resume. The pause event is sent only
            // when a stop was requested, not for an HTTP error, and the outer finally still resets
            // the flags after this return.
            if (!download(tour, zipFile, stoppable)) {
                if (stoppable != null && stoppable.isStopped()) {
                    MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_CATEGORY,
                            MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_ACTION_PAUSE, label, sizeInMB);
                }
                return false;
            }

            tour.setDownloading(false);
            tour.setInstalling(true);
            model.tourUpdated(tour);
            File tourFolder = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID);
            try {
                MYTFileUtil.unzip(zipFile.getPath(), tourFolder);
                install(tour, tourFolder);
            } finally {
                // a zip that fails to install would only be resumed past its end on the next try
                zipFile.delete();
            }
            MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_CATEGORY,
                    MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_ACTION_INSTALL, label, sizeInMB);
            success = true;
        } catch (Exception e) {
            // Any exception from download, unzip or install ends up here, is logged and reported,
            // and the method returns false.
            JSALogUtil.e("Error downloading tour " + tour.mVersionGroupID, e);
            MYTRaygunUtil.sendException(e);
        } finally {
            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            tour.setInstalling(false);
            // Resets the percentage to -1, outside the 0 to 100 range that download reports.
            model.setDownloadPercentage(-1, tour);
            model.tourUpdated(tour);
        }
        return success;
    }

    /**
     * Appends to a partial zip when the server answers a range request with 206, otherwise writes
     * the zip from the start. Reports the progress on the model.
     */
    private static boolean download(MYTTour tour, File zipFile, JSAStoppableProcess stoppable) throws Exception {
        // Example: a 40 MB partial zip sends Range bytes=41943040-, asking only for the rest.
        long existing = zipFile.exists() ? zipFile.length() : 0;
        HttpGet httpGet = new HttpGet(MYTTourUtil.getDownloadUrl(tour));
        httpGet.addHeader(MYTServerRequestUtil.USER_AGENT_HEADER, MYTServerRequestUtil.buildUserAgentString(tour));
        httpGet.addHeader(MYTServerRequestUtil.constructBasicAuthHeader());
        if (existing > 0) {
            httpGet.addHeader("Range", "bytes=" + existing + "-");
        }
        HttpResponse response = new DefaultHttpClient().execute(httpGet);
        int status = response.getStatusLine().getStatusCode();
        // A 416 counts as done only when a partial file was being resumed; without one it falls to
        // the failure branch below.
        if (status == 416 && existing > 0) {
            // nothing left to send: the kept zip is already whole
            httpGet.abort();
            return true;
        }
        if (status != 200 && status != 206) {
            JSALogUtil.e("Tour download failed with status " + status);
            httpGet.abort();
            return false;
        }
        // A 200 means the server ignored the range, so the file is rewritten from byte 0 and
        // counting restarts.
        boolean append = status == 206;
        long written = append ? existing : 0;
        long length = response.getEntity().getContentLength();
        // With 206 the content length is only the remainder. Example: 40 MB kept plus 60 MB sent
        // gives a 100 MB total, and 10 MB into the body reports 50 percent. An unknown length
        // falls back to tour.mSize.
        long total = length > 0 ? written + length : tour.mSize;

        InputStream in = response.getEntity().getContent();
        OutputStream out = new FileOutputStream(zipFile, append);
        try {
            byte[] buffer = new byte[16384];
            int read;
            int percentage = -1;
            while ((read = in.read(buffer)) != -1) {
                // Checked before each write; on a stop, the bytes already written stay in the file
                // and the finally closes both streams, so the next attempt can resume from them.
                if (stoppable != null && stoppable.isStopped()) {
                    httpGet.abort();
                    return false;
                }
                out.write(buffer, 0, read);
                written += read;
                // Capped at 100 in case the total is smaller than the body, and 0 when no total is
                // known; the model is told only when the whole percentage changes, at most 101
                // times.
                int newPercentage = total > 0 ? (int) Math.min(100, written * 100 / total) : 0;
                if (newPercentage != percentage) {
                    percentage = newPercentage;
                    MYTApplication.getApplicationModel().setDownloadPercentage(percentage, tour);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    /**
     * Reads the package's XML and stores it with the tour, in one transaction.
     */
    @SuppressWarnings("unchecked")
    private static void install(MYTTour tour, File tourFolder) throws Exception {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new DateTransform());
        Persister persister = new Persister(matcher);

        // Each filter picks one kind of XML file in the unzipped folder; a folder that cannot be
        // listed gives empty lists.
        List<MYTTourStop> stops = read(persister, MYTTourStop.class, tourFolder, new MYTFileUtil.PointFilenameFilter());
        List<MYTTourStopAttachment> attachments = read(persister, MYTTourStopAttachment.class, tourFolder, new MYTFileUtil.AttachmentFilenameFilter());
        List<MYTPolyline> polylines = read(persister, MYTPolyline.class, tourFolder, new MYTFileUtil.PolylineFilenameFilter());
        // Only the zoom range and map type are taken from the package's tour XML; with several
        // matching files the last one read wins.
        for (MYTTour tourXml : read(persister, MYTTour.class, tourFolder, new MYTFileUtil.TourFilenameFilter())) {
            tour.mZoomMin = tourXml.mZoomMin;
            tour.mZoomMax = tourXml.mZoomMax;
            tour.mMapType = tourXml.mMapType;
        }

        Dao<MYTTour, Integer> tourDao = MYTApplication.getDbHelper().getTable(MYTTour.class);
        Dao<MYTTourStop, Integer> stopDao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        Dao<MYTTourStopAttachment, Integer> attachmentDao = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class);
        Dao<MYTPolyline, Integer> polylineDao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
        SQLiteDatabase db = MYTApplication.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Stops first, so parents and attachments can point at their stored rows.
            Map<Long, MYTTourStop> stopsById = new HashMap<>();
            // Stops are keyed by getId(), the same value that attachments compare with their point
            // id.
            for (MYTTourStop stop : stops) {
                stop.setTour(tour);
                stop.setTourId(tour.mID);
                stop.setTourVersionGroupId(tour.mVersionGroupID);
                stopDao.create(stop);
                stopsById.put(stop.getId(), stop);
            }
            // Parents are linked in a second pass because a child may come before its parent in
            // the list; a parent id with no stop in the package sets a null parent.
            for (MYTTourStop stop : stops) {
                if (stop.hasParentStop()) {
                    stop.setParentStop(stopsById.get((long) stop.getParentStopId()));
                    stopDao.update(stop);
                }
            }
            for (MYTTourStopAttachment attachment : attachments) {
                // Attachments whose point id matches no stop in this package are not stored.
                MYTTourStop stop = stopsById.get(attachment.getPointId());
                if (stop != null) {
                    attachment.setTourStop(stop);
                    attachmentDao.create(attachment);
                }
            }
            for (MYTPolyline polyline : polylines) {
                polyline.setTour(tour);
                polyline.setTourID(tour.mID);
                polylineDao.create(polyline);
            }

            // The tour is marked downloaded, and its latest version and size are copied into the
            // current fields, in the same transaction as the rows, so all of it is saved or none.
            tour.mDownloaded = true;
            tour.mCurrentVersion = tour.mLatestVersion;
            tour.mCurrentSize = tour.mSize;
            tour.mTileFileExtension = getTileFileExtension(tourFolder);
            tourDao.update(tour);
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back every stop, attachment
            // and polyline and the tour update.
            db.endTransaction();
        }

        // Reloads the top-level tours (no parent_tour) ordered by position, so the model sees the
        // updated tour.
        List<MYTTour> tours = tourDao.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        MYTApplication.getApplicationModel().setTours(tours, true);
    }

    private static <T> List<T> read(Persister persister, Class<T> type, File folder, FilenameFilter filter) throws Exception {
        List<T> result = new ArrayList<>();
        File[] files = folder.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // The false argument makes the read non-strict, so XML elements the classes do not
                // map are ignored.
                result.add(persister.read(type, file, false));
            }
        }
        return result;
    }

    /**
     * The extension of the map tiles in the package, ".png" when it has none.
     */
    private static String getTileFileExtension(File tourFolder) {
        // Only the first listed tile is checked, and the listing order is unspecified, so every
        // tile is taken to share one extension. Example: 12.jpg gives .jpg, and a.b.png gives
        // .png.
        File[] tiles = new File(tourFolder, "tiles").listFiles();
        if (tiles != null && tiles.length > 0 && tiles[0].getName().contains(".")) {
            String name = tiles[0].getName();
            return name.substring(name.lastIndexOf('.'));
        }
        return ".png";
    }

    /**
     * Reads and writes the package's dates in {@link MYTTourStop#DATE_FORMAT}.
     */
    private static class DateTransform implements Transform<Date> {

        @Override
        public Date read(String value) throws Exception {
            // MYTTourStop.DATE_FORMAT is one shared instance, so each parse and format holds its
            // lock.
            synchronized (MYTTourStop.DATE_FORMAT) {
                return MYTTourStop.DATE_FORMAT.parse(value);
            }
        }

        @Override
        public String write(Date value) throws Exception {
            synchronized (MYTTourStop.DATE_FORMAT) {
                return MYTTourStop.DATE_FORMAT.format(value);
            }
        }
    }
}
