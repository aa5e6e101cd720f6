/*
 * Downloads the app data JSON, optionally for one language, and stores it under a name from
 * MYTParseAppDataJob. execute reads the language from the bundle, sends a GET to /api/v2/app with
 * the language added to the query, and on status 200 saves the body, gzip or not, under the
 * language-based file name. It returns false for no network, a failed request or a non-200 status,
 * and true once the file is written. Exceptions while reading or saving the body are not caught in
 * execute.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseAppDataJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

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

public class MYTDownloadAppDataFileJob extends MYTBaseServerJob<Boolean> {

    private static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA"; // language code String

    private String mLanguageCode;

    public static Bundle buildBundle(String languageCode) {
        Bundle bundle = new Bundle();
        bundle.putString(LANGUAGE_EXTRA, languageCode);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        if (MYTApplication.isDebugging())
            Log.e("MYT", getClass().getSimpleName() + " execute");

        if (!JSANetworkUtil.isNetworkConnected(context))
            return false;

        // Stored on the instance before the request is built, because getParameters and
        // getFileName read it. A null bundle or missing entry means no language parameter is sent.
        this.mLanguageCode = params == null ? null : params.getString(LANGUAGE_EXTRA); // may be null

        final DefaultHttpClient client = createClient();
        final HttpGet httpGet = createHttpGetRequest();

        HttpResponse response;
        try {
            // DefaultHttpClient always implements HttpClient, so the New Relic instrumented call
            // is the path taken.
            if (!(client instanceof HttpClient)) {
                response = client.execute(httpGet);
            } else {
                response = HttpInstrumentation.execute((HttpClient) client, httpGet);
            }
        } catch (Exception e) {
            // Aborting releases the connection held by the failed request before returning false.
            httpGet.abort();
            Log.e("MYT", "Exception performing config request: ", e);
            return false;
        }

        if (!wasRequestSuccessful(response)) {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            return false;
        }

        Header contentEncoding = response.getFirstHeader(MYTServerRequestUtil.CONTENT_ENCODING_HEADER);
        // Only a Content-Encoding value equal to gzip, in any letter case, turns on decompression;
        // a missing header means the body is read as is.
        boolean isGzipEncoded = contentEncoding != null && MYTServerRequestUtil.GZIP.equalsIgnoreCase(contentEncoding.getValue());
        InputStream is = getInputStream(response.getEntity().getContent(), isGzipEncoded);

        // An IOException here, including a failed rename, is not caught and leaves execute.
        saveToFile(is, context);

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
        return "/api/v2/app";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = super.getParameters();
        if (this.mLanguageCode != null)
            params.add(new BasicNameValuePair("language", mLanguageCode));
        return params;
    }

    @Override
    String getFileName() {
        // The name comes from MYTParseAppDataJob, so for the same language code (null included)
        // the download and the parser use the same file name.
        return MYTParseAppDataJob.getLanguageAppJsonFilename(this.mLanguageCode);
    }

}
