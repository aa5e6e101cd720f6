package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class JSANetworkUtil {

    /**
     * Requires ACCESS_WIFI_STATE and ACCESS_NETWORK_STATE permissions
     * @param context - Context in which the app resides
     * @return True if wifi is available and connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or a null wifi NetworkInfo means wifi is not connected.
        NetworkInfo wifiInfo = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return wifiInfo != null && wifiInfo.isConnected();
    }

    /**
     * Requires ACCESS_NETWORK_STATE permission
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connManager != null) {
            NetworkInfo[] info = connManager.getAllNetworkInfo();
            if(info != null) {
                for(int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Find the device's mac address
     * @param networkInterfaceName - name of the network interface (eg "wlan0", "eth0"), or null for the first interface found
     * @return A string containing the MAC address in hex with : separating the bytes, or null if the interface couldn't be found or has no hardware address
     * @throws SocketException
     */
    @SuppressLint("NewApi")
    public static String getMacAddress(String networkInterfaceName) throws SocketException {
        if(JSADeviceUtil.isGingerbread()) {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (networkInterfaceName == null || intf.getName().equalsIgnoreCase(networkInterfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    // The first matching interface decides the result. A matching interface with
                    // no hardware address ends the search with null rather than trying later ones.
                    if (mac == null) {
                        return null;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (int idx = 0; idx < mac.length; idx++) {
                        // Each byte is written as two upper-case hex digits followed by a colon.
                        // The trailing colon is then removed.
                        buf.append(String.format("%02X:", mac[idx]));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        }
        return null;
    }

    /**
     * @return IP address of this device if available, else null
     */
    public static String getIpAddress() throws SocketException {
        return getIpAddress(null);
    }

    public enum IpAddressType {
        IPV4,
        IPV6
    }

    /**
     * @return IP address of this device if available, else null
     * @param ipAddressType - optionally specify the type of the IP address to get
     */
    public static String getIpAddress(@Nullable IpAddressType ipAddressType) throws SocketException {
        // A null here means either address family is accepted, so the first non-loopback address
        // found is returned.
        Boolean isRequestIPv4 = (ipAddressType != null ? ipAddressType.equals(IpAddressType.IPV4) : null);
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    // Upper-casing only changes the hex digits of IPv6 addresses; dotted IPv4 text
                    // is unaffected.
                    String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                    if (isRequestIPv4 == null || isIPv4 == isRequestIPv4) {
                        if (isIPv4) {
                            return sAddr;
                        } else {
                            // A link-local IPv6 text such as "FE80::1%WLAN0" becomes "FE80::1".
                            int delim = sAddr.indexOf('%'); // drop ip6 zone index suffix
                            return delim < 0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * @return true if a network proxy has been set in the system props
     */
    public static boolean isProxySet() {
        Object proxySet = System.getProperties().get("proxySet");
        // Only the exact string "true" counts. Other values or a missing property mean no proxy is
        // set.
        return JSAObjectUtil.equals(proxySet, "true");
    }

    /**
     * @return The host of the network proxy is one has been set in system props, or null if not present
     */
    public static String getProxyHost() {
        return getProxyHost(null);
    }

    /**
     * @return The host of the network proxy is one has been set in system props, or defaultHost if not present
     */
    public static String getProxyHost(String defaultHost) {
        Object proxyHost = System.getProperties().get("proxyHost");
        return proxyHost != null ? proxyHost.toString() : defaultHost;
    }

    /**
     * @return The port of the network proxy is one has been set in system props, or -1 if not present
     */
    public static int getProxyPort() {
        return getProxyPort(-1);
    }

    /**
     * @return The port of the network proxy is one has been set in system props, or defaultPort if not present
     */
    public static int getProxyPort(int defaultPort) {
        try {
            Object proxyPort = System.getProperties().get("proxyPort");
            // A port property that is not a number is treated the same as a missing one and yields
            // the default.
            return proxyPort != null ? Integer.parseInt(proxyPort.toString()) : defaultPort;
        } catch(NumberFormatException e) {}
        return defaultPort;
    }

    /**
     * Encode http request parameters into the format Authorization=xxxxxx&Signature="foo" etc
     * @param nameValuePairs - the parameters
     * @return String containing the parameters encoded for an http request
     */
    public static String encodeParameters(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {
        return encodeParameters(nameValuePairs, "UTF-8", '&');
    }

    /**
     * Encode http request parameters into the format AWSAccessKeyId=xxxxxx&Action=GetResult&SortKey_=
     * @param nameValuePairs - the parameters
     * @param charset        - charset to use when encoding the data
     * @param delim          - character to use as a delimeter between each param
     * @return String containing the parameters encoded for an http request
     */
    public static String encodeParameters(List<NameValuePair> nameValuePairs, String charset, char delim) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        // Pairs are kept in list order, with the delimiter only between pairs, so an empty list
        // gives an empty string.
        for(int i = 0; i < nameValuePairs.size(); i++) {
            NameValuePair entry = nameValuePairs.get(i);
            String key = URLEncoder.encode(entry.getName(), charset);
            // URLEncoder turns spaces into '+' rather than "%20".
            String value = URLEncoder.encode(entry.getValue(), charset);
            out.append(key + "=" + value);
            if(i != nameValuePairs.size() - 1) {
                out.append(delim);
            }
        }
        return out.toString();
    }

    public static HttpResponse get(HttpClient client, String baseUrl) throws ClientProtocolException, IOException {
        return get(client, baseUrl, false);
    }

    public static HttpResponse get(HttpClient client, String baseUrl, boolean hintAcceptCompressed) throws ClientProtocolException, IOException {
        return get(client, baseUrl, hintAcceptCompressed, (List<Header>) null);
    }

    public static HttpResponse get(HttpClient client, String baseUrl, Header ... extraHeaders) throws ClientProtocolException, IOException {
        return get(client, baseUrl, false, extraHeaders);
    }

    public static HttpResponse get(HttpClient client, String baseUrl, boolean hintAcceptCompressed, Header ... extraHeaders) throws ClientProtocolException, IOException {
        // A null varargs array is passed on as a null list, which means no extra headers are
        // added.
        return get(client, baseUrl, hintAcceptCompressed, extraHeaders != null ? JSAArrayUtil.toArrayList(extraHeaders) : null);
    }

    public static HttpResponse get(HttpClient client, String baseUrl, List<? extends Header> extraHeaders) throws ClientProtocolException, IOException {
        return get(client, baseUrl, false, extraHeaders);
    }

    public static HttpResponse get(HttpClient client, String baseUrl, boolean hintAcceptCompressed, List<? extends Header> extraHeaders) throws ClientProtocolException, IOException {
        HttpGet getRequest = new HttpGet(baseUrl);

        // This only asks for gzip. The response may still be plain, and unzip checks the header
        // before decompressing.
        if(hintAcceptCompressed) {
            getRequest.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
        }

        if (extraHeaders != null) {
            for (Header header : extraHeaders) {
                getRequest.addHeader(header);
            }
        }

        HttpResponse response;
        // For any non-null client this test is always true, so every request goes through
        // HttpInstrumentation.execute.
        if(client instanceof HttpClient) {
            response = HttpInstrumentation.execute(client, getRequest);
        } else {
            response = client.execute(getRequest);
        }
        return response;
    }

    public static HttpResponse postUrlEncodedForm(HttpClient client, String baseUrl, List<? extends NameValuePair> parameters, List<? extends Header> extraHeaders) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        return postUrlEncodedForm(client, baseUrl, parameters, "UTF-8", extraHeaders);
    }

    public static HttpResponse postUrlEncodedForm(HttpClient client, String baseUrl, List<? extends NameValuePair> parameters, String charset, List<? extends Header> extraHeaders) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        HttpPost request = new HttpPost(baseUrl);
        // Extra headers are added after this one, so a caller's Content-Type header is added
        // alongside it rather than replacing it.
        request.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

        if (extraHeaders != null) {
            for (Header header : extraHeaders) {
                request.addHeader(header);
            }
        }

        if (parameters != null) {
            // With no parameters the POST is sent with no body but still carries the form
            // Content-Type.
            request.setEntity(new UrlEncodedFormEntity(parameters, charset));
        }

        HttpResponse response;
        if(client instanceof HttpClient) {
            response = HttpInstrumentation.execute(client, request);
        } else {
            response = client.execute(request);
        }
        return response;
    }

    public static HttpResponse postJsonEncodedString(HttpClient client, String baseUrl, String json, List<? extends Header> extraHeaders) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        return postJsonEncodedString(client, baseUrl, json, "UTF-8", extraHeaders);
    }

    public static HttpResponse postJsonEncodedString(HttpClient client, String baseUrl, String json, String charset, List<? extends Header> extraHeaders) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        HttpPost request = new HttpPost(baseUrl);
        request.addHeader(new BasicHeader("Content-Type", "application/json"));

        if (extraHeaders != null) {
            for (Header header : extraHeaders) {
                request.addHeader(header);
            }
        }

        if(json != null) {
            // With no json the POST is sent with no body but still carries the JSON Content-Type.
            request.setEntity(new StringEntity(json, charset));
        }

        HttpResponse response;
        if(client instanceof HttpClient) {
            response = HttpInstrumentation.execute(client, request);
        } else {
            response = client.execute(request);
        }
        return response;
    }

    public static HttpResponse delete(HttpClient client, String baseUrl) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        return delete(client, baseUrl, null);
    }

    public static HttpResponse delete(HttpClient client, String baseUrl, List<? extends Header> extraHeaders) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        HttpDelete request = new HttpDelete(baseUrl);

        if (extraHeaders != null) {
            for (Header header : extraHeaders) {
                request.addHeader(header);
            }
        }

        HttpResponse response;
        if(client instanceof HttpClient) {
            response = HttpInstrumentation.execute(client, request);
        } else {
            response = client.execute(request);
        }
        return response;
    }


    public static String getResponseString(HttpResponse response) throws ParseException, IOException {
        // UTF-8 is passed as the fallback charset for when the entity declares none.
        return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    }

    /**
     * Generate a string from the response after decoding the compressed data
     * @param response containing gzipped data
     * @return decoded string
     */
    public static String unzip(HttpResponse response) throws IllegalStateException, IOException {
        Header[] encoding = response.getHeaders("Content-Encoding");
        // Ensure content has been zipped (in case the server ignores our accept-encoding request)
        if(encoding.length == 0 || !encoding[0].getValue().equalsIgnoreCase("gzip")) {
            return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        }

        GZIPInputStream decompressor = new GZIPInputStream(response.getEntity().getContent());
        BufferedReader rd = new BufferedReader(new InputStreamReader(decompressor, "UTF-8"));

        StringBuffer buffer = new StringBuffer();
        String line;
        // readLine drops line terminators, so the lines of a multi-line body are joined with no
        // separators.
        while( (line = rd.readLine()) != null )
            buffer.append(line);

        return buffer.toString();
    }


    public static HttpClient constructClient() {
        return constructClient(HttpVersion.HTTP_1_1);
    }

    public static HttpClient constructClient(HttpVersion version) {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, version);
        return client;
    }

    public static Map<String, String> mapHeaders(Header[] headers) {
        if(headers == null) {
            throw new IllegalArgumentException("headers cannot be null");
        }
        Map<String, String> mapping = new HashMap<String, String>();
        for(Header header : headers) {
            mapping.put(header.getName(), header.getValue());
        }
        return mapping;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static class BasicAuthHeader extends BasicHeader {
        public BasicAuthHeader(String username, String password) {
            // The header value is built before the null check. A null username or password is
            // concatenated as the text "null" before the exception is thrown.
            super("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            if (username == null || password == null) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * SSL socket factory backed by a TLS context using the platform's default trust managers.
     */
    private static class TrustingSSLSocketFactory extends SSLSocketFactory {
        /**
         * The TLS context is built with null managers, so init uses the platform default key and
         * trust managers. Sockets therefore come from it rather than from the truststore given to
         * the superclass.
         */
        SSLContext mContext = SSLContext.getInstance("TLS");

        public TrustingSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            mContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(
                Socket socket,
                String host,
                int port,
                boolean autoClose) throws IOException,
                UnknownHostException {
            // This layered socket, used when tunnelling through a proxy, also comes from the
            // default-context factory.
            SSLSocket sslSocket = (SSLSocket) mContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return mContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Build a client using default http params, with the platform's
     * certificate and host name verification
     * @return HttpClient for http and https connections
     */
    public static HttpClient constructTrustingClient() throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        return constructTrustingClient(new BasicHttpParams());
    }

    /**
     * Build a client using the supplied http params, with the platform's
     * certificate and host name verification
     * @return HttpClient for http and https connections
     */
    public static HttpClient constructTrustingClient(HttpParams params) throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore. It only satisfies the superclass
        // constructor, because the sockets use mContext.
        trustStore.load(null, null);

        SSLSocketFactory sf = new TrustingSSLSocketFactory(trustStore);
        // This verifier allows wildcard host matches across subdomain levels.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // This changes the params object passed in by the caller.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        // A thread-safe connection manager lets one client be shared across threads.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    }

    /**
     * Given a URL, opens a connection to that URL. Protocol agnostic, ie will
     * open both http and https connections.
     * For https the connection uses the platform's default certificate and host name verification.
     * @param url - the URL to connect to
     * @return Connection to the given URL for either protocol
     */
    public static HttpURLConnection openTrustingConnection(URL url) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        HttpURLConnection urlConnection = null;
        // Any protocol other than https, compared case-insensitively, goes down the plain path.
        // The cast then fails for URLs that are not HTTP.
        if(!url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
            urlConnection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
        } else {
            HttpsURLConnection conn = (HttpsURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            TrustingSSLSocketFactory sf = new TrustingSSLSocketFactory(trustStore);
            // Only the context's socket factory is installed. The connection's own host name
            // verifier is left unchanged.
            conn.setSSLSocketFactory(sf.mContext.getSocketFactory());
            urlConnection = conn;
        }
        return urlConnection;
    }

}
