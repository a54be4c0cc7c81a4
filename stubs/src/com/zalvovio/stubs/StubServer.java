/*
 * Stand-in for the servers that the app reaches and that cannot be had here: the Firebase Realtime
 * Database config endpoint (under both of its host names), the file host of the SNTT list and
 * pages, and the page, video, thumbnail and APK hosts that the config names. stubs/hosts points
 * those names at 127.0.0.1, where this one HTTPS file server serves the files of a folder
 * (stubs/www) for GET, whatever the host: Content-Length, 404 for a missing file, 206 for a Range
 * request so resumed downloads work, and a 302 to the URL written in "<name>.redirect" when only
 * that file exists. Its key comes from stubs/keystore.sh. The TLS side is Conscrypt's, which
 * accepts the underscore host name that the app's client sends as SNI.
 */
package com.zalvovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class StubServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final HttpsServer server;

    /** Serves root on 127.0.0.1 at the port given by stub.port (443 unless set). */
    public StubServer(File root) throws Exception {
        this.root = root.getCanonicalFile();
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("stub.port", 443);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stubs/www folder that the build names. */
    public static StubServer startDefault() throws Exception {
        return new StubServer(new File(System.getProperty("stub.root")));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"),
                    StandardCharsets.UTF_8);
            File file = new File(root, path).getCanonicalFile();
            File redirect = new File(file.getPath() + ".redirect");
            if (!file.toPath().startsWith(root.toPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!file.isFile() && redirect.isFile()) {
                exchange.getResponseHeaders().set("Location",
                        new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim());
                exchange.sendResponseHeaders(302, -1);
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                sendFile(exchange, file);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        long count = end - start + 1;
        // The JDK server sends a body of -1 as none and 0 as chunked, so an empty file sends none.
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
