package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the web game's update server, which is not part of this app.
 * Serves one folder on 127.0.0.1 with the JDK alone:
 *
 *   GET /__hot_ota__/hot-manifest.json  the folder's own hot-manifest.json, or one
 *                                       computed from its files (sha256 and size)
 *   GET /__hot_ota__/<path>, GET /<path> the file's bytes; "/" is index.html
 *
 * Anything else gets 404.
 *
 *   java stubs/HotOtaServer.java <port, 0 for any> <folder> <buildId>
 */
public final class HotOtaServer {

    private static final String OTA_PREFIX = "/__hot_ota__/";
    private static final String MANIFEST_NAME = "hot-manifest.json";

    private HotOtaServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Serving " + args[1] + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/ (buildId " + args[2] + ")");
    }

    /** Binds 127.0.0.1:port and serves folder; the caller stops the server. */
    public static HttpServer start(int port, Path folder, String buildId) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root, buildId);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path root, String buildId) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith(OTA_PREFIX)) {
            path = path.substring(OTA_PREFIX.length() - 1);
        }
        String rel = "/".equals(path) ? "index.html" : path.substring(1);
        Path file = root.resolve(rel).normalize();
        if (MANIFEST_NAME.equals(rel) && !Files.isRegularFile(file)) {
            send(exchange, 200, manifest(root, buildId).getBytes(StandardCharsets.UTF_8));
        } else if (file.startsWith(root) && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"buildId", "builtAt", "files": {"<path>": {"sha256", "size"}}} of every file under root. */
    private static String manifest(Path root, String buildId) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder out = new StringBuilder();
        out.append("{\"buildId\":").append(quote(buildId))
                .append(",\"builtAt\":").append(quote(Instant.now().toString()))
                .append(",\"files\":{");
        for (int i = 0; i < files.size(); i++) {
            byte[] data = Files.readAllBytes(files.get(i));
            String rel = root.relativize(files.get(i)).toString().replace('\\', '/');
            out.append(i > 0 ? "," : "").append(quote(rel))
                    .append(":{\"sha256\":").append(quote(sha256(data)))
                    .append(",\"size\":").append(data.length).append('}');
        }
        return out.append("}}").toString();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
