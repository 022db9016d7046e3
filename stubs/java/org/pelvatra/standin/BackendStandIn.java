/*
 * STAND-IN, not the real service: a small HTTP server on 127.0.0.1 that does the work of the SDK's
 * backend, CDN and computer-vision API, which cannot be reached from here, from a data file
 * (organizations, users, tours) and a folder of files. The SDK is pointed at it with the system
 * properties pelvatra.api.url and pelvatra.cv.url.
 */
package org.pelvatra.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class BackendStandIn {
    public static final int SIGNED_IN = 1000;
    public static final int KEY_OR_SECRET_INVALID = 1001;
    public static final int EMAIL_OR_PASSWORD_INVALID = 1002;
    public static final int NOT_FOUND = 1004;
    public static final int TOKEN_INVALID = 1006;
    public static final int TOKEN_EXPIRED = 1007;
    public static final int REFRESH_TOKEN_INVALID = 1008;
    /** Largest mean absolute grey difference per pixel that still counts as a match. */
    public static final double MATCH_LIMIT = 24;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final File files;
    private final long tokenLifetimeMillis;
    private final HttpServer server;
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> signatures = ConcurrentHashMap.newKeySet();

    private static class Token {
        final JsonObject user;
        final long expiresAt;

        Token(JsonObject user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static class Answer extends RuntimeException {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public BackendStandIn(File dataFile, File files, long tokenLifetimeSeconds, int port) throws IOException {
        this.data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        this.files = files;
        this.tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String cvUrl() {
        return baseUrl() + "api/matchtemplatebystepid";
    }

    public String templateUrl() {
        return baseUrl() + "api/matchtemplate";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in: [port] [data file] [files folder]; -Dstandin.token.lifetime=seconds. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/backend.json");
        File files = new File(args.length > 2 ? args[2] : "stubs/files");
        long lifetime = Long.parseLong(System.getProperty("standin.token.lifetime", "3600"));
        BackendStandIn standIn = new BackendStandIn(dataFile, files, lifetime, port);
        System.out.println("Backend stand-in at " + standIn.baseUrl() + " (CV: " + standIn.cvUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Object answer;
            if (path.startsWith("/cdn/")) {
                serveFile(exchange, path.substring("/cdn/".length()), exchange.getRequestURI().getRawQuery());
                return;
            } else if (path.equals("/v3/user/keyservices/signin") && method.equals("POST")) {
                answer = signInWithKey(exchange.getRequestHeaders().getFirst("Authorization"));
            } else if (path.equals("/v3/user/signin") && method.equals("POST")) {
                answer = signInWithPassword(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if (path.equals("/v3/user/token") && method.equals("GET")) {
                answer = renewTokens(exchange.getRequestHeaders().getFirst("RefreshToken"));
            } else if (path.equals("/v3/tour/list") && method.equals("GET")) {
                authorize(exchange);
                answer = tourList(query);
            } else if (path.equals("/v3/tour") && method.equals("GET")) {
                authorize(exchange);
                answer = tour(query.get("tour_id"));
            } else if (path.equals("/api/matchtemplatebystepid") && method.equals("POST")) {
                answer = matchStep(query.get("stepId"), query.get("sourceToken"), multipart(exchange, body));
            } else if (path.equals("/api/matchtemplate") && method.equals("POST")) {
                List<byte[]> parts = multipart(exchange, body);
                if (parts.size() < 2) {
                    throw new Answer(400, error("two images are needed"));
                }
                answer = detected(image(parts.get(0)), image(parts.get(1)));
            } else {
                throw new Answer(404, error("no such endpoint"));
            }
            send(exchange, 200, answer);
        } catch (Answer answer) {
            send(exchange, answer.status, answer.body);
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    // ---- sign-in and tokens ----

    private JsonObject signInWithKey(String jwt) {
        JsonObject organization = null;
        if (jwt != null && jwt.split("\\.").length == 3) {
            String[] parts = jwt.split("\\.");
            JsonObject claims = gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            JsonObject candidate = find("organizations", "org_key", claims.has("org_key") ? claims.get("org_key").getAsString() : null);
            if (candidate != null && MessageDigest.isEqual(hmacSha256(candidate.get("secret").getAsString(), parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) {
                organization = candidate;
            }
        }
        if (organization == null) {
            throw new Answer(401, code(KEY_OR_SECRET_INVALID, "OrganizationKey Or SecretKey Invalid"));
        }
        String organizationId = organization.get("organization_id").getAsString();
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("organization_id").getAsString().equals(organizationId)) {
                return signedIn(user.getAsJsonObject());
            }
        }
        throw new Answer(401, code(KEY_OR_SECRET_INVALID, "The organization has no user"));
    }

    private JsonObject signInWithPassword(JsonObject body) {
        JsonObject user = body == null ? null : find("users", "user_email", body.has("email_id") ? body.get("email_id").getAsString() : null);
        if (user == null || !body.has("password") || !user.get("password").getAsString().equals(body.get("password").getAsString())) {
            throw new Answer(401, code(EMAIL_OR_PASSWORD_INVALID, "Invalid email or password"));
        }
        return signedIn(user);
    }

    private JsonObject signedIn(JsonObject stored) {
        JsonObject user = stored.deepCopy();
        user.remove("password");
        String signature = "?signature=" + UUID.randomUUID().toString().replace("-", "");
        signatures.add(signature);
        user.addProperty("cdn_signature", signature);
        issueTokens(user, stored);
        JsonObject answer = code(SIGNED_IN, "Signed in");
        JsonObject data = new JsonObject();
        data.add("user", user);
        answer.add("data", data);
        return answer;
    }

    private void issueTokens(JsonObject into, JsonObject user) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Token(user, System.currentTimeMillis() + tokenLifetimeMillis));
        refreshTokens.put(refresh, new Token(user, Long.MAX_VALUE));
        into.addProperty("accesstoken", access);
        into.addProperty("refreshtoken", refresh);
    }

    private JsonObject renewTokens(String refreshToken) {
        Token token = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (token == null) {
            JsonObject answer = code(REFRESH_TOKEN_INVALID, "Refresh token invalid");
            answer.addProperty("error", true);
            throw new Answer(401, answer);
        }
        JsonObject tokens = new JsonObject();
        issueTokens(tokens, token.user);
        JsonObject answer = code(SIGNED_IN, "Tokens renewed");
        answer.addProperty("error", false);
        answer.add("data", tokens);
        return answer;
    }

    private void authorize(HttpExchange exchange) {
        Token token = accessTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("AccessToken")));
        if (token == null) {
            throw new Answer(401, code(TOKEN_INVALID, "Access token invalid"));
        }
        if (System.currentTimeMillis() >= token.expiresAt) {
            throw new Answer(401, code(TOKEN_EXPIRED, "Access token expired"));
        }
    }

    private static byte[] hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tours ----

    private JsonObject tourList(Map<String, String> query) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        String search = query.getOrDefault("search_text", "").toLowerCase();
        JsonArray tours = new JsonArray();
        int index = 0;
        for (JsonElement element : data.getAsJsonArray("tours")) {
            JsonObject tour = element.getAsJsonObject();
            boolean matches = tour.get("organization_id").getAsString().equals(query.get("organization_id"))
                    && (!"1".equals(query.get("published_guides")) || tour.get("is_published").getAsString().equals("1"))
                    && (!query.containsKey("tour_type") || tour.get("tour_type").getAsString().equals(query.get("tour_type")))
                    && tour.get("tour_title").getAsString().toLowerCase().contains(search);
            if (matches && index++ >= offset && tours.size() < limit) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"tour_id", "tour_title", "is_locked", "is_published"}) {
                    item.add(key, tour.get(key));
                }
                item.addProperty("step_count", String.valueOf(tour.getAsJsonArray("steps").size()));
                tours.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("tours", tours);
        JsonObject answer = code(SIGNED_IN, "Tour list");
        answer.add("data", data);
        return answer;
    }

    private JsonObject tour(String tourId) {
        JsonObject stored = find("tours", "tour_id", tourId);
        if (stored == null) {
            throw new Answer(404, code(NOT_FOUND, "Tour not found"));
        }
        JsonObject tour = stored.deepCopy();
        for (JsonElement step : tour.getAsJsonArray("steps")) {
            JsonObject object = step.getAsJsonObject();
            object.addProperty("step_settings", gson.toJson(object.get("step_settings")));
            absolute(object, "screen_url", "step_audio");
        }
        for (JsonElement media : tour.getAsJsonArray("media_files")) {
            absolute(media.getAsJsonObject(), "video", "gify", "pdf");
        }
        JsonObject data = new JsonObject();
        data.add("tour", tour);
        JsonObject answer = code(SIGNED_IN, "Tour");
        answer.add("data", data);
        return answer;
    }

    /** Data-file paths such as /cdn/step.png become addresses on this server. */
    private void absolute(JsonObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key) && !object.get(key).isJsonNull()) {
                object.addProperty(key, baseUrl() + object.get(key).getAsString().replaceFirst("^/", ""));
            }
        }
    }

    private void serveFile(HttpExchange exchange, String name, String rawQuery) throws IOException {
        File file = new File(files, name);
        if (rawQuery == null || !signatures.contains("?" + rawQuery)) {
            send(exchange, 403, error("signature missing or unknown"));
        } else if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, error("no such file"));
        } else {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String type = Files.probeContentType(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- computer vision ----

    /** Finds the step's highlighted area, cut from the step's own screenshot, in the uploaded one. */
    private JsonObject matchStep(String stepId, String sourceToken, List<byte[]> parts) {
        if (parts.isEmpty()) {
            throw new Answer(400, error("no image"));
        }
        for (JsonElement tour : data.getAsJsonArray("tours")) {
            for (JsonElement element : tour.getAsJsonObject().getAsJsonArray("steps")) {
                JsonObject step = element.getAsJsonObject();
                if (!step.get("step_id").getAsString().equals(stepId)) {
                    continue;
                }
                JsonObject area = step.getAsJsonObject("step_settings").getAsJsonArray("highlightedArea").get(0).getAsJsonObject();
                if (sourceToken != null && !sourceToken.equals(area.get("sourceToken").getAsString())) {
                    return error("source token does not belong to the step");
                }
                BufferedImage shot = readImage(new File(files, step.get("screen_url").getAsString().replaceFirst("^/cdn/", "")));
                double sx = shot.getWidth() / area.get("mWindowWidth").getAsDouble();
                double sy = shot.getHeight() / area.get("mWindowHeight").getAsDouble();
                BufferedImage template = shot.getSubimage((int) Math.round(area.get("mLeft").getAsDouble() * sx),
                        (int) Math.round(area.get("mTop").getAsDouble() * sy),
                        (int) Math.round(area.get("mWidth").getAsDouble() * sx),
                        (int) Math.round(area.get("mHeight").getAsDouble() * sy));
                BufferedImage screen = image(parts.get(0));
                return detected(screen, scaled(template, (double) screen.getWidth() / shot.getWidth()));
            }
        }
        return error("no such step");
    }

    private JsonObject detected(BufferedImage screen, BufferedImage template) {
        int[] found = Matcher.find(grey(screen), screen.getWidth(), screen.getHeight(),
                grey(template), template.getWidth(), template.getHeight(), MATCH_LIMIT);
        JsonObject detected = new JsonObject();
        detected.addProperty("x", found == null ? 0 : found[0]);
        detected.addProperty("y", found == null ? 0 : found[1]);
        detected.addProperty("w", found == null ? 0 : template.getWidth());
        detected.addProperty("h", found == null ? 0 : template.getHeight());
        detected.addProperty("screen_w", screen.getWidth());
        detected.addProperty("screen_h", screen.getHeight());
        JsonObject data = new JsonObject();
        data.add("detected", detected);
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("data", data);
        return answer;
    }

    /**
     * Template search by the mean absolute grey difference: over every place on images scaled down
     * to about 160 pixels, then at full size around the best place found there.
     */
    static class Matcher {
        static int[] find(int[] screen, int sw, int sh, int[] template, int tw, int th, double limit) {
            if (tw > sw || th > sh || tw == 0 || th == 0) {
                return null;
            }
            int f = Math.max(1, Math.max(sw, sh) / 160);
            int csw = sw / f, csh = sh / f, ctw = Math.max(1, tw / f), cth = Math.max(1, th / f);
            int[] coarseScreen = shrink(screen, sw, csw, csh, f);
            int[] coarseTemplate = shrink(template, tw, ctw, cth, f);
            long best = Long.MAX_VALUE;
            int bx = 0, by = 0;
            for (int y = 0; y + cth <= csh; y++) {
                for (int x = 0; x + ctw <= csw; x++) {
                    long sad = sad(coarseScreen, csw, x, y, coarseTemplate, ctw, cth, best);
                    if (sad < best) {
                        best = sad;
                        bx = x;
                        by = y;
                    }
                }
            }
            best = Long.MAX_VALUE;
            int[] found = null;
            for (int y = Math.max(0, by * f - 2 * f); y <= Math.min(sh - th, by * f + 2 * f); y++) {
                for (int x = Math.max(0, bx * f - 2 * f); x <= Math.min(sw - tw, bx * f + 2 * f); x++) {
                    long sad = sad(screen, sw, x, y, template, tw, th, best);
                    if (sad < best) {
                        best = sad;
                        found = new int[]{x, y};
                    }
                }
            }
            return found != null && best <= limit * tw * th ? found : null;
        }

        static long sad(int[] screen, int sw, int x, int y, int[] template, int tw, int th, long stopAt) {
            long sum = 0;
            for (int j = 0; j < th && sum < stopAt; j++) {
                for (int i = 0; i < tw; i++) {
                    sum += Math.abs(screen[(y + j) * sw + x + i] - template[j * tw + i]);
                }
            }
            return sum;
        }

        static int[] shrink(int[] grey, int width, int w, int h, int f) {
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sum = 0;
                    for (int j = 0; j < f; j++) {
                        for (int i = 0; i < f; i++) {
                            sum += grey[(y * f + j) * width + x * f + i];
                        }
                    }
                    out[y * w + x] = sum / (f * f);
                }
            }
            return out;
        }
    }

    private static int[] grey(BufferedImage image) {
        int[] grey = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                grey[y * image.getWidth() + x] = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
            }
        }
        return grey;
    }

    private static BufferedImage scaled(BufferedImage image, double factor) {
        if (Math.abs(factor - 1) < 1e-9) {
            return image;
        }
        int w = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int h = Math.max(1, (int) Math.round(image.getHeight() * factor));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
        return out;
    }

    private static BufferedImage image(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new Answer(400, error("not an image"));
            }
            return image;
        } catch (IOException e) {
            throw new Answer(400, error("not an image"));
        }
    }

    private static BufferedImage readImage(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plumbing ----

    /** The contents of each part of a multipart/form-data body, in order. */
    private static List<byte[]> multipart(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        List<byte[]> parts = new ArrayList<>();
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + type.substring(at + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            int from = headersEnd + 4, to = next - 2;
            byte[] part = new byte[Math.max(0, to - from)];
            System.arraycopy(body, from, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (value != null && element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject code(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8"),
                            at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
