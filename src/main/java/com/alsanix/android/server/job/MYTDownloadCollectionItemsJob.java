/*
 * Downloads one page of a collection's items as a file named by MYTParseCollectionItemsJob, and
 * deletes those files for a collection. execute copies the collection id, since, page and per-page
 * values into fields, builds a GET to /api/v2/collections/<id>/items, and on status 200 saves the
 * body under a name made from the collection id and page. The fields must be set before the
 * request and the file name are built, since getEndpoint, getParameters and getFileName all read
 * them. deleteFiles removes every file whose name starts with the collection's prefix.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseCollectionItemsJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MYTDownloadCollectionItemsJob extends MYTBaseServerJob<Boolean> {

    private static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA"; // String
    private static final String SINCE_EXTRA = "SINCE_EXTRA"; // String or null
    private static final String PAGE_EXTRA = "PAGE_EXTRA"; // String or null
    private static final String PER_PAGE_EXTRA = "PER_PAGE_EXTRA"; // String or null

    // User required parameters
    private String mCollectionId;
    // Optional parameters
    private String mSince;
    private String mPage;
    private String mPerPage;

    /**
     * Only the collection id and since are packed, so jobs started from this bundle never send
     * page or per_page and save their result as page 1. Page and per-page can only be set through
     * the five-argument execute.
     */
    public static Bundle buildBundle(@NonNull String collectionId, @Nullable String since) {
        Bundle bundle = new Bundle();
        bundle.putString(COLLECTION_ID_EXTRA, collectionId);
        bundle.putString(SINCE_EXTRA, since);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // A null bundle yields all nulls, which the empty-id check then rejects.
        return this.execute(context,
                params == null ? null : params.getString(COLLECTION_ID_EXTRA),
                params == null ? null : params.getString(SINCE_EXTRA),
                params == null ? null : params.getString(PAGE_EXTRA),
                params == null ? null : params.getString(PER_PAGE_EXTRA));
    }

    /**
     * Entry point for direct calls. page and perPage are strings because they go into the query
     * unchanged, but page must also parse as an int for the file name.
     */
    public Boolean execute(Context context, String collectionId, String since, String page, String perPage) {

        if (MYTApplication.isDebugging())
            Log.e("MYT", getClass().getSimpleName() + " execute");

        if (!JSANetworkUtil.isNetworkConnected(context))
            return false;

        // Parameters
        this.mCollectionId = collectionId;
        this.mSince = since;
        this.mPage = page;
        this.mPerPage = perPage;

        // Checked after the network test, so an offline call without an id also returns false,
        // just without this log line.
        if (TextUtils.isEmpty(this.mCollectionId)) {
            Log.e("MYT", getClass().getSimpleName() + " requires collection id");
            return false;
        }

        final DefaultHttpClient client = createClient();
        final HttpGet httpGet = createHttpGetRequest();

        HttpResponse response;
        try {
            if (MYTApplication.isDebugging()) {
                Log.i("tag", getClass().getSimpleName() + " url: " + httpGet.getURI());
            }
            if (!(client instanceof HttpClient)) {
                response = client.execute(httpGet);
            } else {
                // DefaultHttpClient always implements HttpClient, so this New Relic instrumented
                // call is the one made.
                response = HttpInstrumentation.execute((HttpClient) client, httpGet);
            }
        } catch (Exception e) {
            httpGet.abort();
            Log.e("MYT", "Exception performing config request: ", e);
            return false;
        }

        if (!wasRequestSuccessful(response)) {
            Log.e("MYT", getClass().getSimpleName() + " REQUEST UNSUCCESSFUL " + response.getStatusLine().getStatusCode());
            return false;
        }

        Header contentEncoding = response.getFirstHeader(MYTServerRequestUtil.CONTENT_ENCODING_HEADER);
        boolean isGzipEncoded = contentEncoding != null && MYTServerRequestUtil.GZIP.equalsIgnoreCase(contentEncoding.getValue());
        InputStream is = null;
        // Unlike the app data job, stream and save failures are caught here, reported and turned
        // into false.
        try {
            is = getInputStream(response.getEntity().getContent(), isGzipEncoded);
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;

        }

        try {
            // Only IOException is caught. A NumberFormatException from getFileName, for a
            // non-numeric id or page, leaves execute.
            saveToFile(is, context);
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }

        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle params, Exception exception, Handler resultHandler, JSAStoppableProcess stoppableProcess) {

        Log.e("MYT", "Exception in " + getClass().getSimpleName(), exception);
        MYTRaygunUtil.sendException(exception);
        return false;

    }

    @Override
    String getEndpoint() {
        // Collection id 15 gives /api/v2/collections/15/items; the id is inserted without
        // encoding.
        return "/api/v2/collections/" + mCollectionId + "/items";
    }

    @Override
    protected List<NameValuePair> getParameters() {

        List<NameValuePair> params = super.getParameters();
        // Query order is the device pairs, then page, per_page and since. For page 2 with per-page
        // and since null, the query is ?device_platform=android&device_udid=<id>&page=2.
        if (this.mPage != null)
            params.add(new BasicNameValuePair("page", mPage));
        if (this.mPerPage != null)
            params.add(new BasicNameValuePair("per_page", mPerPage));
        if (this.mSince != null)
            params.add(new BasicNameValuePair("since", mSince));

        return params;
    }

    @Override
    String getFileName() {
        int collectionId = Integer.parseInt(mCollectionId);
        // A missing page is saved as page 1, so collection 15 with no page uses
        // constructFileName(15, 1).
        int page = mPage == null ? 1 : Integer.parseInt(mPage);
        return MYTParseCollectionItemsJob.constructFileName(collectionId, page);
    }

    public static void deleteFiles(Context context, final Integer collectionId) {
        try {
            File fileDir = new File(context.getFilesDir().getPath());
            // Matching is by name prefix from constructFileNameMatcher, so every saved page of the
            // collection matches.
            final String matcher = MYTParseCollectionItemsJob.constructFileNameMatcher(collectionId);
            File[] files = fileDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(matcher);
                }
            });
            if (MYTApplication.isDebugging()) {
                Log.d("tag", "Deleting " + files.length + " for collection " + collectionId);
            }
            int filesDeleted = 0;
            // Files that fail to delete are only left out of the count. Any exception, such as a
            // null listing when the directory cannot be read, is reported and not thrown.
            for (File file : files) {
                if (file.delete())
                    filesDeleted++;
            }
            if (MYTApplication.isDebugging()) {
                Log.d("tag", "Deleted " + filesDeleted + " files");
            }
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

}
