/*
 * Downloads an HTTP resource to a local file with Apache HttpClient, and can resume from the
 * existing file length with a Range request or write into a ".part" file that is renamed when the
 * download completes. Each download overload fills in defaults and reaches the five-argument
 * version. That version builds the client, sends the request through initialiseConnection, and
 * checks the status, content type and Content-Range. It then loops, reading chunks and handing
 * each to writeBytesToDisk at the running offset, and fires DownloadEvents through the shared
 * composite listener. stop() and getCurrentState() talk to a running download through the mStop
 * and mCurrentState fields.
 */
package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class JSAFileDownloader implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent> {

    /**
     * These values are what DownloadEvent.getType() returns. Start is fired with progress 0,
     * complete with 1, stopped with the fraction read so far, and error with no progress, so its
     * progress reads as 0.0.
     */
    public static final String EVENT_DOWNLOAD_START = "download_start";
    public static final String EVENT_DOWNLOAD_PROGRESS_UPDATE = "download_progress_update";
    public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
    public static final String EVENT_DOWNLOAD_STOPPED = "download_stopped";
    public static final String EVENT_DOWNLOAD_ERROR = "download_error";

    private static final String HTTP_REQUEST_HEADER_RANGE = "Range";
    private static final String HTTP_REQUEST_HEADER_CONNECTION = "Connection";
    private static final String HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";
    /**
     * A ranged request expects 206 with a Content-Range header. A plain 200 carries the whole body
     * from byte 0.
     */
    private static final int HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;
    private static final int HTTP_RESPONSE_CODE_OK = 200;

    /**
     * Matches values such as "bytes 100-199/1000", giving first byte, last byte and total length
     * as groups 1 to 3. parse uses matches(), so the whole header value must fit the pattern.
     */
    private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /**
     * Both timeouts are in milliseconds and are cast to int when copied into HttpParams, so values
     * above Integer.MAX_VALUE wrap.
     */
    private long mConnectionTimeout = 30 * 1000;
    private long mReadTimeout = 30 * 1000;
    /**
     * When true, bytes go to the path of the target plus ".part", and that file is renamed to the
     * target only after a complete download.
     */
    private boolean mUsePartFile;
    private double mEventProgressGranularity = 0.05;
    /**
     * Read by the download loop before each chunk and set only by stop().
     */
    private boolean mStop;
    private String[] mPermittedContentTypes;
    /**
     * Size of the byte array allocated once per download. A negative value makes that allocation
     * throw, and download reports it as an IOException.
     */
    private int mBufferSizeBytes = 1024;
    /**
     * Written by download at entry and at each exit, so a caller on another thread can poll it
     * through getCurrentState().
     */
    private State mCurrentState = State.NOT_STARTED;
    /**
     * Every DownloadEvent goes through this one composite, and the listener registration methods
     * below delegate to it.
     */
    private final JSACompositeEventListener<DownloadEvent> mEventListener = new JSACompositeEventListener<DownloadEvent>();

    public JSAFileDownloader() { /* empty */}

    /**
     * Only the read timeout changes here; the connection timeout keeps its 30 second default.
     */
    public JSAFileDownloader(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    public JSAFileDownloader(long connectionTimeout, long readTimeout) {
        mConnectionTimeout = connectionTimeout;
        mReadTimeout = readTimeout;
    }

    /**
     * @deprecated use {@link #setReadTimeout(long)} instead
     */
    @Deprecated
    public void setTimeoutDelay(long timeoutDelay) {
        mReadTimeout = timeoutDelay;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Sets the {@link #EVENT_DOWNLOAD_PROGRESS_UPDATE} event granularity. A progress event is
     * fired each time the download progress reaches the next multiple of the granularity.
     * The default is 0.05 or 5% increments.
     */
    public void setEventProgressGranularity(double eventProgressGranularity) {
        mEventProgressGranularity = eventProgressGranularity;
    }

    /**
     * Sets the allowed content types for the server download target. Server content types that
     * contain none of the elements within this array will cause invalid content type exceptions.
     * Set to {@code null} to disable this functionality (default).
     */
    public void setPermittedContentTypes(String[] permittedContentTypes) {
        // Matching is by substring, so "text/html" permits a server value of "text/html;
        // charset=utf-8". When a list is set, a response with no Content-Type header is rejected.
        mPermittedContentTypes = permittedContentTypes;
    }

    public void setUsePartFile(boolean usePartFile) {
        mUsePartFile = usePartFile;
    }

    /**
     * Sets the size of the buffer used to download a file in chunks. The default value is 1024
     * bytes.
     */
    public void setBufferSizeBytes(int bufferSizeBytes) {
        mBufferSizeBytes = bufferSizeBytes;
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * The running loop sees the flag only between reads, so a read in progress finishes first.
     * Nothing in this class clears the flag, so a later download on the same instance exits at the
     * loop check and returns false after the start event.
     */
    public void stop() {
        mStop = true;
    }

    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to) throws IOException, InvalidContentTypeException {
        return download(url, new File(to));
    }

    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to, @Nullable OutputStream outputStream) throws IOException, InvalidContentTypeException {
        return download(url, new File(to), outputStream);
    }

    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to, @Nullable OutputStream outputStream, @Nullable List<Header> requestHeaders) throws IOException, InvalidContentTypeException {
        return download(url, new File(to), outputStream, requestHeaders);
    }

    /**
     * The shorter overloads pass null for the stream and headers and false for resuming.
     */
    public boolean download(@NonNull String url, @NonNull File to) throws IOException, InvalidContentTypeException {
        return download(url, to, null);
    }

    public boolean download(@NonNull String url, @NonNull File to, @Nullable OutputStream outputStream) throws IOException, InvalidContentTypeException {
        return download(url, to, outputStream, null);
    }

    @SuppressLint("NewApi")
    public boolean download(@NonNull String url, @NonNull File to, @Nullable OutputStream outputStream,
                            @Nullable List<Header> requestHeaders) throws IOException, InvalidContentTypeException {
        return download(url, to, outputStream, requestHeaders, false);
    }

    /**
     * Downloads a file with a URL to a local disk location. After verifying the arguments the
     * method checks the http response header content-type against the permitted content types
     * and then copies the HTTP response body to local disk at the {@code to} location.
     * The supplied output stream is closed when the method returns.
     *
     * @param url                        A URL to download a file from
     * @param to                         Where to store the file
     * @param outputStream               Appended with the response that is fed to {@code to}
     *                                   prepended with the status line and headers (optional)
     * @param requestHeaders             Additional headers to send to the server (optional)
     * @param resumePartiallyDownloaded  Resumes downloads from the previously downloaded position.
     *                                   If the file does not exist the download starts from the
     *                                   beginning
     * @return true if the download completed, false if it was stopped or the part file could not
     *         be renamed
     * @throws nz.co.meldavia.android.download.JSAFileDownloader.InvalidContentTypeException
     *             If {@link #mPermittedContentTypes} is set and the response content type is
     *             missing or not in {@link #mPermittedContentTypes}
     * @throws IOException
     *             If there is a failure opening the url connection, a failure writing to disk or
     *             any other error during the download
     * @throws IllegalArgumentException
     *             If any of {@code url} or {@code to} are null
     */
    @SuppressLint("NewApi")
    public boolean download(@NonNull String url,
                            @NonNull File to,
                            @Nullable OutputStream outputStream,
                            @Nullable List<Header> requestHeaders,
                            boolean resumePartiallyDownloaded) throws IOException, InvalidContentTypeException {

        // Checked at runtime as well, because the NonNull annotations enforce nothing.
        if (url == null || to == null) {
            throw new IllegalArgumentException("url and to properties must be non-null: " + url + ", " + to);
        }

        HttpClient client;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        OutputStream fileOutputStream = null;
        boolean fosOpened = false;
        boolean fileOutputStreamOpened = false;
        // Set before the try block, so every failure below, however early, ends in
        // STOPPED_ON_EXCEPTION.
        mCurrentState = State.STARTED;
        HttpResponse response;
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, (int) mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(params, (int) mReadTimeout);
            client = new DefaultHttpClient(params);
            long fromBytes;

            final File destinationFile;
            if (mUsePartFile) {
                destinationFile = generateTempFile(to);
            } else {
                destinationFile = to;
            }

            // Without resuming, any old file is deleted so the first write starts an empty file at
            // offset 0. The result of delete is ignored.
            if (!resumePartiallyDownloaded) {
                fromBytes = 0;
                destinationFile.delete();
            } else {
                // When resuming, the existing file length is the start offset. A 4096-byte part
                // file, for example, produces the request header "Range: bytes=4096-".
                if (destinationFile.exists()) {
                    fromBytes = destinationFile.length();
                } else {
                    fromBytes = 0;
                }
            }

            // A fromBytes of 0 sends no Range header, so the server is expected to return the full
            // body with status 200.
            response = initialiseConnection(client, url, requestHeaders, fromBytes);

            int responseCode = response.getStatusLine().getStatusCode();
            boolean isResponseCodeOK = responseCode == HTTP_RESPONSE_CODE_OK;
            boolean isResponseCodePartial= responseCode == HTTP_RESPONSE_CODE_PARTIAL_CONTENT;

            // HttpResponseException is an IOException, so the catch block below rethrows it
            // unchanged after firing the error event.
            if (!(isResponseCodeOK || isResponseCodePartial)) {
                throw new HttpResponseException(responseCode, "invalid response");
            }

            //check if response content type is in the permitted list
            Header header = response.getEntity().getContentType();
            String contentType = header == null ? null : header.getValue();
            // The check runs only when a permitted list is set. A missing header and an unmatched
            // type both throw, carrying the content type, which may be null.
            if (mPermittedContentTypes != null) {
                if (!(contentType != null && contentTypePermitted(contentType))) {
                    throw new InvalidContentTypeException(contentType);
                }
            }

            //append the http response headers to the provided output stream
            if (outputStream != null) {
                // Written before any body bytes, so the stream receives the status line, the
                // headers and a blank line, then the same bytes as the file.
                appendResponseHeadersToOutputStream(response, outputStream);
            }

            // The header is parsed whenever it is present, even on a 200. A value the pattern
            // rejects throws IllegalArgumentException, which the catch block wraps in an
            // IOException.
            Header contentRangeHeader = response.getFirstHeader(HTTP_RESPONSE_HEADER_CONTENT_RANGE);
            ContentRangeResponse contentRange = null;
            if (contentRangeHeader != null) {
                contentRange = ContentRangeResponse.parse(contentRangeHeader.getValue());
            }
            if (isResponseCodePartial && contentRange == null) {
                throw new IllegalStateException("range invalid");
            }

            // With a range this is the total resource length, otherwise the entity length, which
            // is -1 when unknown. If a 2000-byte part file meets a 1000-byte resource, fromBytes
            // exceeds the length and the download fails.
            long dataLength = contentRange != null ? contentRange.mLengthBytes : response.getEntity().getContentLength();
            if (dataLength >= 0 && fromBytes > dataLength) {
                throw new IllegalStateException("destination file length: ");
            }

            // The write offset follows the server's range start, not fromBytes. If a server
            // answers a resumed request with a 200 and no Content-Range, writing restarts at
            // offset 0 over the old bytes.
            int currentlyReadBytes = contentRange != null ? contentRange.mFromBytes : 0;

            final int count = mBufferSizeBytes;
            final byte[] data;
            double nextProgressEvent = mEventProgressGranularity;
            inputStream = response.getEntity().getContent();

            //send the download start event
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_START, 0));

            //read the data and write it to disk
            data = new byte[count];
            while (!mStop) {
                // Blocks for up to the read timeout that was set on the client parameters.
                int bytesReadCount = inputStream.read(data);
                // A stream that ends before dataLength bytes is treated as a truncated transfer.
                // With an unknown length of -1 the end of the stream is taken as complete.
                if (bytesReadCount == -1 && dataLength >= 0 && currentlyReadBytes != dataLength) {
                    throw new FileNotFoundException("input stream incomplete");
                } else if (bytesReadCount == -1) {
                    break;
                }

                //write . flush
                if (!writeBytesToDisk(destinationFile, data, currentlyReadBytes, bytesReadCount)) {
                    throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
                }
                if (outputStream != null) {
                    outputStream.write(data, 0, bytesReadCount);
                    outputStream.flush();
                }

                //increment the progress
                currentlyReadBytes += bytesReadCount;
                // The fraction is measured against the total length. When the length is -1 the
                // fraction is negative and never reaches a threshold, so no progress events fire.
                double currentProgress = (double) currentlyReadBytes / (double) dataLength;

                //fire event
                if (!(currentProgress < nextProgressEvent)) {
                    mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_PROGRESS_UPDATE, currentProgress));
                    //test for granularity, jump to next available progress event % to report
                    //if divergence is significant (larger than granularity percent)
                    nextProgressEvent = mEventProgressGranularity * ((int) (currentProgress / mEventProgressGranularity) + 1);
                }
            }

            // A stop leaves the partly written file in place, so a later call with
            // resumePartiallyDownloaded can continue from its length.
            if (mStop) {
                mCurrentState = State.STOPPED_ON_REQUEST;
                double nextProgress = (double) currentlyReadBytes / (double) dataLength;
                mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_STOPPED, nextProgress));
                return false;
            }

            if (mUsePartFile && destinationFile != null) {
                // If the rename fails, an error event is fired and false is returned. The .part
                // file stays in place and mCurrentState is left unchanged.
                boolean success = destinationFile.renameTo(to);
                if (!success) {
                    mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
                    return false;
                }
            }

            mCurrentState = State.FINISHED;
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_COMPLETE, 1));
            return true;

        } catch (Exception e) {
            // Each failure fires an error event. InvalidContentTypeException is not an
            // IOException, so it needs its own branch to keep the declared throws clause. Other
            // exceptions, such as IllegalStateException, IllegalArgumentException or
            // NumberFormatException from range parsing, are wrapped in an IOException.
            mCurrentState = State.STOPPED_ON_EXCEPTION;
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));

            if (e instanceof InvalidContentTypeException) {
                throw (InvalidContentTypeException) e;
            } else if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                // The IOException constructor that takes a cause exists only from API level 9,
                // which is why the method carries SuppressLint NewApi. Older devices keep only the
                // message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    throw new IOException(e);
                } else {
                    throw new IOException(e.getMessage());
                }
            }

        } finally {

            //close the input streams
            if (inputStream != null) {
                // Runs on every exit: the response stream is closed, and the caller's outputStream
                // is flushed and closed even after a successful download.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }

            if (fileOutputStreamOpened) {
                try {
                    fileOutputStream.flush();
                } catch (Exception e) {
                    JSALogUtil.e("error flushing file output stream", e, JSAFileDownloader.class);
                }
            }
            if (fileOutputStreamOpened) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing file output stream", e, JSAFileDownloader.class);
                }
            }

            if (fosOpened) {
                try {
                    fos.flush();
                } catch (Exception e) {
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }

            if (fosOpened) {
                try {
                    fos.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (Exception e) {
                    JSALogUtil.e("error flushing output stream", e, JSAFileDownloader.class);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing output stream", e, JSAFileDownloader.class);
                }
            }
        }
    }

    /**
     * Opens a URLConnection for url and passes it through HttpInstrumentation.openConnection,
     * casting the result to HttpURLConnection. A malformed url throws MalformedURLException.
     */
    protected HttpURLConnection openConnection(String url) throws MalformedURLException, IOException {
        return (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
    }

    /**
     * Rebuilds the response head as text using "\n" line endings and a fixed "HTTP/1.1" prefix,
     * whatever the response's protocol version. An example is "HTTP/1.1 206 Partial
     * Content\nContent-Range: bytes 100-199/1000\n\n", encoded with the platform default charset.
     */
    private void appendResponseHeadersToOutputStream(HttpResponse response, OutputStream outputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        final int responseCode = response.getStatusLine().getStatusCode();
        final String responsePhrase = response.getStatusLine().getReasonPhrase();
        final String statusLine = "HTTP/1.1 " + Integer.toString(responseCode) + " " + responsePhrase + "\n";
        sb.append(statusLine);
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            sb.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }
        sb.append("\n");
        final byte[] responseBytes = sb.toString().getBytes();
        outputStream.write(responseBytes, 0, responseBytes.length);
    }

    /**
     * Uses the absolute path, so a relative target still gets its .part file beside it, for
     * example "/data/f.zip" becomes "/data/f.zip.part".
     */
    public File generateTempFile(File file) {
        return new File(generateTempFileName(file.getAbsolutePath()));
    }

    @Deprecated
    protected String generateTempFileName(String file) {
        return file + ".part";
    }

    /**
     * The first permitted entry that occurs anywhere inside contentType wins. With no list, every
     * type is permitted.
     */
    private boolean contentTypePermitted(String contentType) {
        boolean isTypePermitted = true;
        if (mPermittedContentTypes != null) {
            boolean containsTypeFlag = false;
            for (String type : mPermittedContentTypes) {
                if (contentType.contains(type)) {
                    containsTypeFlag = true;
                    break;
                }
            }
            isTypePermitted = containsTypeFlag;
        }
        return isTypePermitted;
    }

    /**
     * @see nz.co.meldavia.android.event.JSAICompositeEventListener#isListenerRegistered(nz.co.meldavia.android.event.JSAOnEventListener)
     */
    @Override
    public boolean isListenerRegistered(JSAOnEventListener<DownloadEvent> listener) {
        // The listener registration methods forward to mEventListener, so listeners added here
        // receive every DownloadEvent fired by download.
        return mEventListener.isListenerRegistered(listener);
    }

    /**
     * @see nz.co.meldavia.android.event.JSAICompositeEventListener#registerListener(nz.co.meldavia.android.event.JSAOnEventListener)
     */
    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener) {
        return mEventListener.registerListener(listener);
    }

    /**
     * @see nz.co.meldavia.android.event.JSAICompositeEventListener#registerListener(nz.co.meldavia.android.event.JSAOnEventListener, boolean)
     */
    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener, boolean weaklyReferenceListener) {
        return mEventListener.registerListener(listener, weaklyReferenceListener);
    }

    /**
     * @see nz.co.meldavia.android.event.JSAICompositeEventListener#unregisterListener(nz.co.meldavia.android.event.JSAOnEventListener)
     */
    @Override
    public boolean unregisterListener(JSAOnEventListener<DownloadEvent> listener) {
        return mEventListener.unregisterListener(listener);
    }

    /**
     * Caller headers are added first, then an open-ended Range header when resuming. addHeader
     * appends, so a caller-supplied Range would be sent alongside the one added here.
     */
    protected HttpResponse initialiseConnection(@NonNull HttpClient client, @NonNull String url,
                                                @Nullable List<Header> headers, long rangeFromBytes) throws ClientProtocolException, IOException {
        HttpGet downloadRequest = new HttpGet(url);
        if (headers != null) {
            for (Header header : headers) {
                downloadRequest.addHeader(header);
            }
        }
        if (rangeFromBytes != 0) {
            downloadRequest.addHeader(HTTP_REQUEST_HEADER_RANGE, "bytes=" + rangeFromBytes + "-");
        }
        // Asks the server to close the connection after this single response.
        downloadRequest.addHeader(HTTP_REQUEST_HEADER_CONNECTION, "close");

        final HttpResponse response;
        if(client instanceof HttpClient) {
            response = HttpInstrumentation.execute(client, downloadRequest);
        } else {
            response = client.execute(downloadRequest);
        }

        return response;
    }

    /**
     * Writes one chunk at a byte offset, opening and closing a RandomAccessFile in "rw" mode on
     * each call, so no file handle survives between chunks. Mode "rw" creates a missing file.
     */
    private static boolean writeBytesToDisk(File targetFile, byte[] bytes, int currentlyReadBytes, int bytesReadCount) throws IOException {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes invalid");
        }
        if (currentlyReadBytes < 0) {
            throw new IllegalArgumentException("invalid offset: " + currentlyReadBytes);
        }
        if (bytesReadCount < 0) {
            throw new IllegalArgumentException("invalid count: " + bytesReadCount);
        }
        // Reduces to "file exists or offset is 0": only the first chunk may create the file.
        if (!(targetFile.exists() || (!targetFile.exists() && currentlyReadBytes == 0))) {
            return false;
        }
        // An offset past the end would leave a hole. For example, offset 5000 on a 4096-byte file
        // returns false, while offset 4096 appends.
        if (!(currentlyReadBytes <= targetFile.length())) {
            return false;
        }
        RandomAccessFile targetRaf = new RandomAccessFile(targetFile, "rw");
        long seekPosition = currentlyReadBytes;
        try {
            targetRaf.seek(seekPosition);
            targetRaf.write(bytes, 0, bytesReadCount);
        } finally {
            targetRaf.close();
        }
        return true;
    }

    /**
     * Holds the three numbers of a Content-Range value as ints. Totals above Integer.MAX_VALUE
     * make parse throw NumberFormatException.
     */
    public static class ContentRangeResponse {
        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;

        public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
            mFromBytes = fromBytes;
            mToBytes = toBytes;
            mLengthBytes = lengthBytes;
        }

        public static ContentRangeResponse parse(String contentRange) {
            Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(contentRange);
            // A mismatch throws IllegalArgumentException with no message.
            if (!matcher.matches()) {
                throw new IllegalArgumentException();
            }
            int fromBytes = Integer.parseInt(matcher.group(1));
            int toBytes = Integer.parseInt(matcher.group(2));
            int lengthBytes = Integer.parseInt(matcher.group(3));
            return new ContentRangeResponse(fromBytes, toBytes, lengthBytes);
        }
    }

    /**
     * NOT_STARTED until the first download call, then STARTED at its entry, and FINISHED,
     * STOPPED_ON_REQUEST or STOPPED_ON_EXCEPTION at its exits.
     */
    public static enum State {
        NOT_STARTED,
        STARTED,
        FINISHED,
        STOPPED_ON_REQUEST,
        STOPPED_ON_EXCEPTION
    }

    /**
     * The constructors are private, so only the downloader creates events. The one-argument form,
     * used for errors, leaves progress at 0.0.
     */
    public static final class DownloadEvent extends JSAEvent {

        private String mType;
        private double mProgress;

        private DownloadEvent(String type, double progress) {
            mType = type;
            mProgress = progress;
        }

        private DownloadEvent(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        public double getProgress() {
            return mProgress;
        }
    }

    /**
     * A checked exception that keeps the rejected content type, which is null when the response
     * had no Content-Type header.
     */
    public static final class InvalidContentTypeException extends Exception {

        private static final long serialVersionUID = 696814324888478685L;

        private String mContentType;

        private InvalidContentTypeException(String contentType, String message) {
            super(message);
            mContentType = contentType;
        }

        private InvalidContentTypeException(String contentType) {
            super("invalid content type: " + contentType);
            mContentType = contentType;
        }

        public String getContentType() {
            return mContentType;
        }
    }

}
