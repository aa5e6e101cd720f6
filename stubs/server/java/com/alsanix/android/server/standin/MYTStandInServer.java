package com.alsanix.android.server.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's servers (API, tour packages, tracker events): a small HTTP server on the
 * loopback address and a free port, serving the files of its data folder (stubs/server/data, on the
 * test classpath under "server/"). "{{base}}" in served JSON becomes {@link #getBaseUrl()}.
 */
public class MYTStandInServer {

    public static final String COUPON_USED = "used";
    public static final String COUPON_CANCELLED = "cancelled";

    private static final String BASE_PLACEHOLDER = "{{base}}";
    private static final int DEFAULT_PER_PAGE = 2;
    private static final int CHUNK_SIZE = 1024;
    private static final long ZIP_ENTRY_TIME = 1764547200000L;
    private static final Pattern COLLECTION_ITEMS = Pattern.compile("/api/v2/collections/(\\d+)/items");
    private static final Pattern COUPON_REDEEM = Pattern.compile("/api/v2/tours/(\\d+)/coupons/([^/]+)/redeem");
    private static final Pattern TOUR_PACKAGE = Pattern.compile("/api/v2/tours/(\\d+)/v1_package");

    private final File mDataFolder;
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, String> mCoupons = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<String> mTrackerHits = new CopyOnWriteArrayList<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private String mPrimaryLanguage;
    private String mAuthorization;
    private volatile int mFailureStatus;
    private volatile long mPackageChunkDelay;

    /** Serves the data folder found on the classpath under "server/". */
    public MYTStandInServer() {
        this(findClasspathDataFolder());
    }

    public MYTStandInServer(File dataFolder) {
        mDataFolder = dataFolder;
    }

    /**
     * Loads the coupon list and the credentials every /api/ request must carry (credentials.txt:
     * app id and token), then listens on a free loopback port.
     */
    public void start() throws IOException {
        mPrimaryLanguage = new JsonParser().parse(read("app.json")).getAsJsonObject().get("language").getAsString();
        for (String[] credentials : readLines("credentials.txt")) {
            byte[] idAndToken = (credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8);
            mAuthorization = "Basic " + Base64.getEncoder().encodeToString(idAndToken);
        }
        for (String[] coupon : readLines("coupons.txt")) {
            mCoupons.put(coupon[0] + "/" + coupon[1], coupon[2]);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        mBaseUrl = "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** E.g. "http://127.0.0.1:41234": the value for the app's base-URL setting. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Every request seen, as "METHOD /path?query", plus " [bytes=N-]" when a range was asked for. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** Tracker requests (/cn/ install, /ae/ events), as "/path?query". */
    public List<String> getTrackerHits() {
        return new ArrayList<>(mTrackerHits);
    }

    /** "valid", "used", "cancelled", or null for an unknown coupon. */
    public String getCouponState(int tourVersionGroupId, String code) {
        return mCoupons.get(tourVersionGroupId + "/" + code);
    }

    /** A non-zero status makes every /api/ request fail with it; 0 serves normally again. */
    public void setFailureStatus(int status) {
        mFailureStatus = status;
    }

    /** Pause after each 1 KB of a tour package, so a test can watch progress or cancel. */
    public void setPackageChunkDelay(long millis) {
        mPackageChunkDelay = millis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range != null ? " [" + range + "]" : ""));
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher matcher;
            if (path.equals("/cn/") || path.equals("/ae/")) {
                mTrackerHits.add(exchange.getRequestURI().toString());
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (path.startsWith("/images/") && !path.contains("..") && file(path).isFile()) {
                send(exchange, 200, Files.readAllBytes(file(path).toPath()), "image/png");
            } else if (!path.startsWith("/api/")) {
                send(exchange, 404, null, null);
            } else if (mFailureStatus != 0) {
                send(exchange, mFailureStatus, null, null);
            } else if (!mAuthorization.equals(auth)) {
                send(exchange, 401, null, null);
            } else if ((matcher = TOUR_PACKAGE.matcher(path)).matches()) {
                sendPackage(exchange, file("tours/" + matcher.group(1)), range);
            } else if (path.equals("/api/v2/app")) {
                String language = query.get("language");
                String name = language == null || language.equals(mPrimaryLanguage) ? "app.json" : "app-" + language + ".json";
                if (file(name).isFile()) {
                    sendJson(exchange, read(name));
                } else {
                    send(exchange, 404, null, null);
                }
            } else if ((matcher = COLLECTION_ITEMS.matcher(path)).matches()) {
                String name = "collections/" + matcher.group(1) + ".json";
                String page = file(name).isFile() ? buildCollectionPage(read(name), query) : null;
                if (page == null) {
                    send(exchange, file(name).isFile() ? 400 : 404, null, null);
                } else {
                    sendJson(exchange, page);
                }
            } else if ((matcher = COUPON_REDEEM.matcher(path)).matches() && exchange.getRequestMethod().equals("POST")) {
                send(exchange, redeemCoupon(matcher.group(1) + "/" + matcher.group(2)), null, null);
            } else {
                send(exchange, 404, null, null);
            }
        } catch (IOException e) {
            // the client went away, e.g. a cancelled download
        } finally {
            exchange.close();
        }
    }

    /** Unknown 404, used 403, cancelled 410; a valid coupon is marked used and answers 200. */
    private synchronized int redeemCoupon(String key) {
        String state = mCoupons.get(key);
        if (state == null) {
            return 404;
        } else if (state.equals(COUPON_USED)) {
            return 403;
        } else if (state.equals(COUPON_CANCELLED)) {
            return 410;
        }
        mCoupons.put(key, COUPON_USED);
        return 200;
    }

    /**
     * One page of the collection's items changed after "since" (all when absent), with "meta" built
     * from "page" (default 1) and "per_page" (default 2). Null when "since" does not parse.
     */
    private String buildCollectionPage(String json, Map<String, String> query) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        JsonObject collection = new JsonParser().parse(json).getAsJsonObject();
        JsonArray items = new JsonArray();
        try {
            long since = query.containsKey("since") ? format.parse(query.get("since")).getTime() : Long.MIN_VALUE;
            for (JsonElement item : collection.getAsJsonArray("items")) {
                if (format.parse(item.getAsJsonObject().get("updated_at").getAsString()).getTime() > since) {
                    items.add(item);
                }
            }
        } catch (ParseException e) {
            return null;
        }
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : DEFAULT_PER_PAGE;
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < items.size() && i < page * perPage; i++) {
            pageItems.add(items.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total", items.size());
        meta.addProperty("per_page", perPage);
        meta.addProperty("page", page);
        meta.addProperty("total_pages", Math.max(1, (items.size() + perPage - 1) / perPage));
        JsonObject result = new JsonObject();
        result.add("collection", collection.get("collection"));
        result.add("meta", meta);
        result.add("items", pageItems);
        return mGson.toJson(result);
    }

    /** The tour folder zipped (same bytes every time), from the asked range start when given. */
    private void sendPackage(HttpExchange exchange, File folder, String range) throws IOException {
        if (!folder.isDirectory()) {
            send(exchange, 404, null, null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        byte[] body = bytes.toByteArray();
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, null, null);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int i = from; i < body.length; i += CHUNK_SIZE) {
            out.write(body, i, Math.min(CHUNK_SIZE, body.length - i));
            out.flush();
            if (mPackageChunkDelay > 0) {
                try {
                    Thread.sleep(mPackageChunkDelay);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** JSON with the base URL filled in, gzipped when the client accepts it. */
    private void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.replace(BASE_PLACEHOLDER, mBaseUrl).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(body);
            }
            body = bytes.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, body, "application/json; charset=utf-8");
    }

    private void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private File file(String relativePath) {
        return new File(mDataFolder, relativePath);
    }

    private String read(String relativePath) throws IOException {
        return new String(Files.readAllBytes(file(relativePath).toPath()), StandardCharsets.UTF_8);
    }

    /** The whitespace-separated fields of each line, "#" lines left out. */
    private List<String[]> readLines(String relativePath) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : read(relativePath).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    private static File findClasspathDataFolder() {
        try {
            return new File(MYTStandInServer.class.getResource("/server/app.json").toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException("server data not on the classpath", e);
        }
    }
}
