/*
 * Base for jobs that fetch a file from the server over Apache HttpClient and store it in
 * app-private storage. A subclass first sets its own fields, then calls createClient and
 * createHttpGetRequest or createHttpPostRequest. The URL is the base URL, then the subclass's
 * getEndpoint, then a query string from getParameters, so those fields must be set before the
 * request is built. After wasRequestSuccessful passes, the subclass unwraps the body with
 * getInputStream and hands it to saveToFile, which names the file through getFileName.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.provider.Settings;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public abstract class MYTBaseServerJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

    private static final String BASE_URL = "https://server.example"; // plus /api/v2 etc
    /** System property that, when set, replaces every server base URL (e.g. a local stand-in). */
    public static final String BASE_URL_PROPERTY = "myt.server.url";
    private static final String API_CLIENT_VERSION = "1.0";

    /** The base URL setting, or the given default when it is not set. */
    public static String getBaseUrl(String defaultUrl) {
        return System.getProperty(BASE_URL_PROPERTY, defaultUrl);
    }

    /**
     * Plain client forced to HTTP/1.1; no timeouts are set here, so the library defaults apply.
     */
    protected DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams httpParams = client.getParams();

        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        return client;
    }


    protected HttpGet createHttpGetRequest() {

        String url = createQueryParams();
        HttpGet httpGet = new HttpGet(getBaseUrl(BASE_URL) + getEndpoint() + url);
        // The User-Agent carries only the API client version, not the string from
        // MYTServerRequestUtil.buildUserAgentString.
        httpGet.addHeader("User-Agent", API_CLIENT_VERSION);
        // Because gzip is advertised, callers must check Content-Encoding before reading the body.
        httpGet.addHeader(MYTServerRequestUtil.ACCEPT_ENCODING_HEADER, MYTServerRequestUtil.GZIP);
        httpGet.addHeader(MYTServerRequestUtil.constructBasicAuthHeader());

        return httpGet;
    }

    protected HttpPost createHttpPostRequest() {

        String url = createQueryParams();
        HttpPost httpPost = new HttpPost(getBaseUrl(BASE_URL) + getEndpoint() + url);
        httpPost.addHeader("User-Agent", API_CLIENT_VERSION);
        httpPost.addHeader(MYTServerRequestUtil.ACCEPT_ENCODING_HEADER, MYTServerRequestUtil.GZIP);
        httpPost.addHeader(MYTServerRequestUtil.constructBasicAuthHeader());

        return httpPost;
    }

    /*
        Creates the query string for the url in ?key=value form
    */
    private String createQueryParams() {

        StringBuilder sb = new StringBuilder();
        // The question mark is written even when no pairs follow. Names go in as given and only
        // values are URL-encoded, so a space in a value becomes +.
        sb.append("?");

        List<NameValuePair> params = getParameters();

        for (int i = 0; i < params.size(); i++) {

            if (i != 0) {
                sb.append("&");
            }

            NameValuePair nameValuePair = params.get(i);

            try {
                sb.append(nameValuePair.getName())
                        .append("=")
                        .append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }

        }

        return sb.toString();

    }

    protected boolean wasRequestSuccessful(HttpResponse response) {
        // Only status 200 counts; any other code, including other 2xx codes such as 204, is a
        // failure.
        return response.getStatusLine().getStatusCode() == 200;
    }

    protected InputStream getInputStream(InputStream inputStream, boolean isCompressed) throws IOException {

        // Gzip bodies are inflated as they are read, and both branches add buffering over the raw
        // entity stream.
        if (isCompressed)
            return new BufferedInputStream(new GZIPInputStream(inputStream));
        else
            return new BufferedInputStream(inputStream);

    }

    protected List<NameValuePair> getParameters() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("device_platform", "android"));
        String mUdid = Settings.Secure.getString(MYTApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, in which case the device_udid pair is left out rather than
        // handing a null value to URLEncoder.
        if (mUdid != null) {
            params.add(new BasicNameValuePair("device_udid", mUdid));
        }

        return params;
    }

    protected void saveToFile(InputStream inputStream, Context context) throws IOException {

        // Writes into name.tmp and renames it over the final name only after the whole stream is
        // copied, so the final file is never half written. A failed rename throws IOException and
        // leaves the temp file behind. This method closes the given input stream.
        String filename = getFileName();
        File outputFile = new File(context.getFilesDir(), filename);
        File tempFile = new File(context.getFilesDir(), filename + ".tmp");
        OutputStream outputStream = new FileOutputStream(tempFile);
        int data;
        byte[] buffer = new byte[1024];

        while ((data = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, data);
        }

        inputStream.close();
        outputStream.flush();
        outputStream.close();

        if (!tempFile.renameTo(outputFile)) {
            throw new IOException("Could not replace " + outputFile.getName());
        }

    }

    /**
     * Path that follows the base URL, starting with a slash, for example /api/v2/app.
     */
    abstract String getEndpoint();

    /**
     * Name of the file inside getFilesDir that saveToFile writes; it may depend on fields set for
     * the current request.
     */
    abstract String getFileName();

}
