// Stand-in for the offer server, an ad service that can't be had here. It serves the wall page
// with its offers, the offers' APK files (made with aapt at start, served with Range requests),
// and takes the SDK's reports, printing each one and answering with figures it works out.
// Start: java stubs/com/solsatia/stub/OfferServer.java [port]   (127.0.0.1, port 8808 by default;
// needs Debian's aapt and android-framework-res)
package com.solsatia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferServer {

    public static class Offer {
        public final int adId, points, useTime;
        public final String name, pkg;
        public byte[] apk;

        public Offer(int adId, String name, String pkg, String version, int points, int useTime) throws Exception {
            this.adId = adId;
            this.name = name;
            this.pkg = pkg;
            this.points = points;
            this.useTime = useTime;
            this.apk = apk(pkg, version);
        }
    }

    public final HttpServer http;
    public final Map<Integer, Offer> offers = Collections.synchronizedMap(new TreeMap<>());
    /** Each request taken, as printed: path, query and Range. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> totals = new HashMap<>();
    private final Map<String, Integer> steps = new HashMap<>();

    public static void main(String[] args) throws Exception {
        OfferServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
        server.add(new Offer(1, "Notes", "com.example.notes", "1.2", 30, 60));
        server.add(new Offer(2, "Weather", "com.example.weather", "3.0", 50, 120));
        System.out.println("offer server at " + server.base() + ", wall page: " + server.base() + "/wall?appKey=demo&userId=1");
    }

    public static OfferServer start(int port) throws IOException {
        return new OfferServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    private OfferServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void add(Offer offer) {
        offers.put(offer.adId, offer);
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Builds a real APK holding only a manifest with that package and versionName. */
    static byte[] apk(String pkg, String version) throws Exception {
        Path dir = Files.createTempDirectory("offer");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionName=\"" + version + "\" />");
        Path out = dir.resolve("app.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.toString()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + pkg);
        }
        return Files.readAllBytes(out);
    }

    /** The Base64 JSON that the bridge's startTask reads, with this user's progress as status. */
    public String payload(String user, Offer offer) throws Exception {
        String json = "{\"ad_id\":" + offer.adId + ",\"ad_name\":\"" + offer.name + "\",\"package_name\":\"" + offer.pkg
                + "\",\"url\":\"" + base() + "/apk/" + offer.pkg + ".apk\",\"setp\":1,\"use_time\":" + offer.useTime
                + ",\"status\":" + step(user, offer.adId) + ",\"md5\":\"" + md5(offer.apk) + "\",\"is_free\":0}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized int step(String user, int adId) {
        return steps.getOrDefault(user + "/" + adId, 0);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            String line = path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())
                    + (range == null ? "" : " Range " + range);
            System.out.println(line);
            log.add(line);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String user = q.get("appKey") + "/" + q.get("userId");
            if (path.startsWith("/apk/")) {
                file(ex, path.substring(5), range);
            } else if (path.equals("/wall")) {
                StringBuilder html = new StringBuilder("<html><body><h3>Offers</h3>");
                synchronized (offers) {
                    for (Offer offer : offers.values()) {
                        html.append("<p><button onclick=\"offerwall.startTask('").append(payload(user, offer)).append("')\">")
                                .append(offer.name).append(", ").append(offer.points).append(" points</button></p>");
                    }
                }
                send(ex, 200, "text/html", html.append("<button onclick=\"offerwall.goBack()\">Back</button></body></html>").toString());
            } else if (q.getOrDefault("appKey", "").isEmpty() || q.getOrDefault("userId", "").isEmpty()) {
                send(ex, 200, "application/json", "{\"code\":2}");
            } else if (path.equals("/ad/progress")) {
                send(ex, 200, "application/json", progress(user, q));
            } else if (path.equals("/ad/status") || path.equals("/app/installed")) {
                boolean known = path.equals("/app/installed") || offers.containsKey(Integer.parseInt(q.get("adId")));
                send(ex, 200, "application/json", "{\"code\":" + (known ? 0 : 1) + "}");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** A finished step (status 2) earns the offer's points once; the total is the user's sum. */
    private synchronized String progress(String user, Map<String, String> q) {
        Offer offer = offers.get(Integer.parseInt(q.get("adId")));
        if (offer == null) {
            return "{\"code\":1}";
        }
        int status = Integer.parseInt(q.get("status"));
        int before = step(user, offer.adId);
        int points = status == 2 && before < 2 ? offer.points : 0;
        steps.put(user + "/" + offer.adId, Math.max(before, status));
        int total = totals.merge(user, points, Integer::sum);
        return "{\"code\":0,\"points\":" + points + ",\"total\":" + total + "}";
    }

    private void file(HttpExchange ex, String name, String range) throws IOException {
        byte[] data = null;
        synchronized (offers) {
            for (Offer offer : offers.values()) {
                if (name.equals(offer.pkg + ".apk")) {
                    data = offer.apk;
                }
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        int start = 0, end = data.length - 1, status = 200;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!m.matches() || Integer.parseInt(m.group(1)) >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, start, end - start + 1);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
