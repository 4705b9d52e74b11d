// Stand-in for the cloud recording service that the tray downloader talks to: the API under /v3/,
// the web pages (pairing confirm, recordings list) and the signed media files, serving the
// recordings of one folder on a port of this machine. Usage: CloudService PORT FOLDER
package clouddvr;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CloudService {

    private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File folder;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    // pairing code -> auth token, "" until the web side confirms it
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> authTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    // file name -> library ID, given on first sight
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();

    public CloudService(int port, File folder) throws IOException {
        this.folder = folder;
        random.nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange, exchange.getRequestURI().getRawPath());
                } catch (Exception e) {
                    send(exchange, 500, "{\"success\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}");
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudService service = new CloudService(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at http://localhost:" + service.getPort() + "/ (API under /v3/)");
    }

    private void route(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/v3/desktop/code/create/")) {
            String code = newToken().substring(0, 8);
            codes.put(code, "");
            send(exchange, 200, "{\"success\":true,\"data\":{\"code\":\"" + code + "\"}}");
        } else if (path.startsWith("/v3/desktop/code/validate/")) {
            String authToken = codes.get(path.substring("/v3/desktop/code/validate/".length()));
            if (authToken == null) {
                send(exchange, 404, "{\"success\":false,\"error\":\"Code Not Found\"}");
            } else if (authToken.isEmpty()) {
                send(exchange, 200, "{\"success\":false,\"error\":\"Not Paired Yet\"}");
            } else {
                send(exchange, 200, "{\"success\":true,\"data\":\"" + authToken + "\"}");
            }
        } else if (path.startsWith("/downloader/confirm/")) {
            String code = path.substring("/downloader/confirm/".length());
            if (!codes.containsKey(code)) {
                sendPage(exchange, 404, "Code " + code + " was not found.");
                return;
            }
            String authToken = newToken();
            authTokens.add(authToken);
            codes.put(code, authToken);
            sendPage(exchange, 200, "Code " + code + " is confirmed: return to the downloader.");
        } else if (path.equals("/v3/login/at") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authToken = body.startsWith("auth_token=") ? URLDecoder.decode(body.substring(11), StandardCharsets.UTF_8) : "";
            if (!authTokens.contains(authToken)) {
                send(exchange, 401, "{\"success\":false,\"error\":\"Invalid auth token\"}");
                return;
            }
            String token = newToken();
            sessionTokens.add(token);
            send(exchange, 200, "{\"success\":true,\"data\":{\"token\":\"" + token + "\"}}");
        } else if (path.startsWith("/v3/library")) {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            File download = path.endsWith("/download") ? recording(path.split("/")[3]) : null;
            if (token == null || !sessionTokens.contains(URLDecoder.decode(token, StandardCharsets.UTF_8))) {
                send(exchange, 401, "{\"success\":false,\"error\":\"Invalid token\"}");
            } else if (path.equals("/v3/library")) {
                StringBuilder entries = new StringBuilder();
                for (File f : recordings()) {
                    entries.append(entries.length() == 0 ? "" : ",").append("{\"ID\":").append(ids.get(f.getName()))
                            .append(",\"Updated\":\"").append(UPDATED.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC)))
                            .append("\",\"Size\":").append(f.length()).append("}");
                }
                send(exchange, 200, "{\"success\":true,\"data\":{\"entries\":[" + entries + "]}}");
            } else if (download != null) {
                String mediaPath = "/media/" + ids.get(download.getName()) + "_" + URLEncoder.encode(download.getName(), StandardCharsets.UTF_8);
                long expires = Instant.now().getEpochSecond() + 3600;
                // The Key-Pair-Id sent here is a fixed value, and the signature comes from sign()
                // below rather than from a CloudFront key pair. The client gets the same three
                // cookie values that CloudFront signed cookies use.
                send(exchange, 200, "{\"success\":true,\"data\":{\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + mediaPath
                        + "\",\"data\":{\"CloudFront-Expires\":" + expires + ",\"CloudFront-Key-Pair-Id\":\"STANDIN\",\"CloudFront-Signature\":\""
                        + sign(mediaPath, expires) + "\"}}}");
            } else {
                send(exchange, 404, "{\"success\":false,\"error\":\"Not Found\"}");
            }
        } else if (path.startsWith("/media/")) {
            Map<String, String> cookies = new HashMap<>();
            String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            for (String cookie : (cookieHeader == null ? "" : cookieHeader).split(";\\s*")) {
                String[] pair = cookie.split("=", 2);
                if (pair.length == 2) {
                    cookies.put(pair[0], pair[1]);
                }
            }
            File f = recording(path.substring("/media/".length()).split("_")[0]);
            String expires = cookies.getOrDefault("CloudFront-Expires", "0");
            // Only CloudFront-Expires and CloudFront-Signature are checked here, and
            // CloudFront-Key-Pair-Id is ignored. CloudFront, unlike this stub, uses the
            // Key-Pair-Id to pick the public key that verifies the signature.
            if (f == null || !expires.matches("[0-9]{1,18}") || Long.parseLong(expires) < Instant.now().getEpochSecond()
                    || !MessageDigest.isEqual(sign(path, Long.parseLong(expires)).getBytes(StandardCharsets.UTF_8),
                            cookies.getOrDefault("CloudFront-Signature", "").getBytes(StandardCharsets.UTF_8))) {
                send(exchange, 403, "{\"success\":false,\"error\":\"Forbidden\"}");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, f.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        } else if (path.equals("/list/") || path.startsWith("/list/at/")) {
            if (path.startsWith("/list/at/") && !authTokens.contains(URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8))) {
                sendPage(exchange, 403, "Sign in to see your recordings.");
                return;
            }
            StringBuilder list = new StringBuilder("Your cloud recordings:<ul>");
            for (File f : recordings()) {
                list.append("<li>").append(f.getName().replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
            }
            sendPage(exchange, 200, list + "</ul>");
        } else {
            send(exchange, 404, "{\"success\":false,\"error\":\"Not Found\"}");
        }
    }

    // The folder's files by name, each with its library ID.
    private synchronized File[] recordings() {
        File[] files = folder.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        for (File f : files) {
            ids.computeIfAbsent(f.getName(), name -> ids.size() + 1);
        }
        return files;
    }

    private File recording(String id) {
        for (File f : recordings()) {
            if (String.valueOf(ids.get(f.getName())).equals(id)) {
                return f;
            }
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String sign(String mediaPath, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        // The signature is an HMAC-SHA256 of the path and expiry under a secret drawn at
        // construction, so signed links stop working when the process restarts. CloudFront instead
        // checks an RSA signature over a policy statement.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((mediaPath + "|" + expires).getBytes(StandardCharsets.UTF_8)));
    }

    private static void sendPage(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(exchange, status, "<!DOCTYPE html><html><body><p>" + text + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, json);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
