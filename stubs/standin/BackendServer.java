// Stand-in for the app's backend server (https://api.travelapp.example/api/1.0/), the Facebook
// graph and place-search services it relies on, and the image host: one JDK HttpServer on
// 127.0.0.1, in-memory, seeded from a JSON data file. The chat service is ChatService.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend stand-in. Backend's calls arrive at /api/1.0/METHOD and are answered in its
 * envelope ({status, extras, content, token?, errorMessage?}); /places answers place searches,
 * /graph the Facebook graph requests, /images the data's images (generated solid-colour PNGs)
 * and /pictures the uploaded ones. Every answer is computed from the data and earlier calls.
 */
public class BackendServer {
    private static final String TAG = "BackendServer";
    /** The keys Backend signs its Authorisation header with (Backend.privateKey, publicKey, salt). */
    private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    private static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
    private static final String SALT = "YOUR_SALT";
    private static final Pattern AUTH = Pattern.compile("KeyAuth publicKey=(\\S*) hash=([0-9a-f]{64}) ts=(\\d+)");

    /** One backend method: answers a request from the user its Token names. */
    interface Method {
        Reply call(Request request) throws Exception;
    }

    /** What a method gets: the signed-in user (null before login) and the parameters. */
    static class Request {
        Store.User user;
        Map<String, String> params;
        byte[] file;

        /** The parameter's value, or "" when it was not sent. */
        String p(String key) {
            return Store.nz(params.get(key));
        }
    }

    /** What a method answers: a status (1 ok, 2 empty, 3 error), content, and a login token. */
    static class Reply {
        int status;
        JsonElement content;
        String token;
        String error;

        static Reply ok(JsonElement content) {
            Reply r = new Reply();
            r.status = 1;
            r.content = content;
            return r;
        }

        static Reply empty() {
            Reply r = new Reply();
            r.status = 2;
            return r;
        }

        static Reply error(String message) {
            Reply r = new Reply();
            r.status = 3;
            r.error = message;
            return r;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    final Store store;
    final ChatService chat;
    private final Map<String, Method> methods = new HashMap<>();
    /** The deviceToken each user's latest request carried (where pushes would be sent). */
    private final Map<String, String> deviceTokens = new HashMap<>();

    private BackendServer(int port, String json) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(json, "http://127.0.0.1:" + server.getAddress().getPort());
        chat = new ChatService();
        chat.register(server);
        MatchMethods matching = new MatchMethods(store, chat);
        new AccountMethods(store, matching).register(methods);
        matching.register(methods);
        // connections in the data get their conversation in the chat service now
        for (Store.Connection c : store.data.connections) {
            if (c.conversationId == null) c.conversationId = chat.createConversation(List.of(c.userA, c.userB));
        }
        server.createContext("/api/1.0/", this::handleApi);
        server.createContext("/places", this::handlePlaces);
        server.createContext("/graph/", this::handleGraph);
        server.createContext("/images/", this::handleImage);
        server.createContext("/pictures/", this::handleImage);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1. Port 0 takes any free port. A null dataFile loads the bundled
     * data ("/standin/data.json" on the class path); otherwise that file.
     */
    public static BackendServer start(int port, String dataFile) throws IOException {
        String json;
        if (dataFile == null) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/standin/data.json")) {
                if (in == null) throw new IOException("/standin/data.json is not on the class path");
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        }
        return new BackendServer(port, json);
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return store.baseUrl;
    }

    /** The deviceToken the user's latest request carried, or null. */
    public String deviceToken(String userId) {
        synchronized (store) {
            return deviceTokens.get(userId);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the app's settings (system properties) at this server, signing in as that Facebook token. */
    public void pointAppHere(String facebookToken) {
        for (Map.Entry<String, String> e : settings(facebookToken).entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    private Map<String, String> settings(String facebookToken) {
        Map<String, String> s = new java.util.LinkedHashMap<>();
        s.put("tripr.backend.url", url() + "/api/1.0/");
        s.put("tripr.graph.url", url() + "/graph");
        s.put("tripr.places.url", url() + "/places");
        s.put("tripr.chat.auth.url", url() + "/identity");
        s.put("tripr.chat.url", url() + "/chat");
        s.put("tripr.facebook.token", facebookToken);
        return s;
    }

    /** Args: port [data file]. Prints the system properties that point the app here. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println("backend stand-in at " + s.url() + "; system properties:");
        for (Map.Entry<String, String> e : s.settings(s.store.data.users.get(0).facebookToken).entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
        System.out.println("facebook tokens in the data (for tripr.facebook.token):");
        for (Store.User u : s.store.data.users) {
            System.out.println("  " + u.facebookToken + "  " + Store.fullName(u));
        }
    }

    // ---- the backend API ----

    private void handleApi(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/1.0/".length());
        Request request = new Request();
        request.params = parseQuery(ex.getRequestURI().getRawQuery());
        String contentType = Store.nz(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (contentType.startsWith("multipart/form-data")) {
            request.file = multipartPart(body, contentType, "profile-picture");
        }
        JsonObject answer = new JsonObject();
        synchronized (store) {
            Reply reply;
            String token = Store.nz(ex.getRequestHeaders().getFirst("Token"));
            String userId = store.tokens.get(token);
            request.user = userId == null ? null : store.user(userId);
            if (request.user != null && !request.p("deviceToken").isEmpty()) {
                deviceTokens.put(request.user.id, request.p("deviceToken"));
            }
            Method m = methods.get(method);
            try {
                if (m == null) {
                    reply = Reply.error("unknown method " + method);
                } else if (!authorised(ex.getRequestHeaders().getFirst("Authorisation"))) {
                    reply = Reply.error("invalid Authorisation header");
                } else if (request.user == null && method.equals("userLogout")) {
                    // no session left (e.g. the account was just deleted): nothing to end
                    reply = Reply.empty();
                } else if (request.user == null && !method.equals("userLogin")) {
                    reply = Reply.error("invalid user token");
                } else {
                    if (request.user != null) {
                        store.lastActive.put(request.user.id, System.currentTimeMillis() / 1000);
                    }
                    reply = m.call(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(method + " failed: " + e);
            }
            answer.addProperty("status", reply.status);
            Store.User extrasUser = reply.token != null ? store.user(store.tokens.get(reply.token)) : request.user;
            answer.add("extras", extras(extrasUser));
            if (reply.content != null) answer.add("content", reply.content);
            if (reply.token != null) answer.addProperty("token", reply.token);
            if (reply.error != null) answer.addProperty("errorMessage", reply.error);
        }
        System.out.println(TAG + ": " + method + " " + request.params + " -> " + answer.get("status"));
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The header must be "KeyAuth publicKey=P hash=H ts=T" with H = HMAC-SHA256(T + P + salt). */
    private static boolean authorised(String header) {
        if (header == null) return false;
        Matcher m = AUTH.matcher(header.trim());
        if (!m.matches() || !m.group(1).equals(PUBLIC_KEY)) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PRIVATE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hmac = mac.doFinal((m.group(3) + PUBLIC_KEY + SALT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hmac) hex.append(String.format("%02x", b));
            return hex.toString().equals(m.group(2));
        } catch (Exception e) {
            return false;
        }
    }

    /** Extras: the user's popup, forced logout and login block from the data ("1" when set). */
    private static JsonObject extras(Store.User u) {
        JsonObject o = new JsonObject();
        if (u == null) return o;
        o.addProperty("hasPopup", u.hasPopup ? "1" : "0");
        if (u.popupText != null) o.addProperty("popupText", u.popupText);
        if (u.popupUrl != null) o.addProperty("popupUrl", u.popupUrl);
        o.addProperty("forceLogout", u.forceLogout ? "1" : "0");
        if (u.forceLogoutText != null) o.addProperty("forceLogoutText", u.forceLogoutText);
        if (u.forceLogoutUrl != null) o.addProperty("forceLogoutUrl", u.forceLogoutUrl);
        o.addProperty("blockLogin", u.blockLogin ? "1" : "0");
        if (u.blockLoginText != null) o.addProperty("blockLoginText", u.blockLoginText);
        if (u.blockLoginUrl != null) o.addProperty("blockLoginUrl", u.blockLoginUrl);
        return o;
    }

    /**
     * Query parameters, url-decoded; a key sent twice keeps its last value.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The bytes of the named part of a multipart/form-data body, or null when absent. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return null;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                return java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- place search, graph, images ----

    /** GET /places?input=TEXT: the data's places whose name or address contains the text. */
    private void handlePlaces(HttpExchange ex) throws IOException {
        String input = Store.nz(parseQuery(ex.getRequestURI().getRawQuery()).get("input")).trim().toLowerCase();
        JsonArray predictions = new JsonArray();
        synchronized (store) {
            for (Store.Place p : store.data.places) {
                if (!input.isEmpty() && (p.name.toLowerCase().contains(input) || p.address.toLowerCase().contains(input))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("place_id", p.id);
                    o.addProperty("description", p.address.isEmpty() ? p.name
                            : p.address.startsWith(p.name) ? p.address : p.name + ", " + p.address);
                    predictions.add(o);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("predictions", predictions);
        answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET /graph/me/albums, /graph/me/photos (photos the user is tagged in) and
     * /graph/ALBUM/photos, for the user whose access_token is given; pages of "limit" (albums)
     * or the data's graphPageSize (photos), with paging.next as a full URL while more remain.
     */
    private void handleGraph(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath().substring("/graph".length());
        JsonObject answer = new JsonObject();
        int code = 200;
        synchronized (store) {
            Store.User u = store.userByFacebookToken(Store.nz(q.get("access_token")));
            JsonArray items = new JsonArray();
            if (u == null) {
                code = 400;
                answer.add("error", graphError("Invalid OAuth access token.", 190));
            } else if (path.equals("/me/albums")) {
                // Any "fields" parameter is ignored in this stub, so albums always carry id, name
                // and count; the real Graph shapes its answer by the fields a request names.
                for (Store.Album a : u.albums) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", a.id);
                    o.addProperty("name", a.name);
                    o.addProperty("count", a.photos.size());
                    items.add(o);
                }
            } else if (path.equals("/me/photos")) {
                items = graphPhotos(u.taggedPhotos);
            } else if (path.matches("/[^/]+/photos")) {
                String albumId = path.substring(1, path.length() - "/photos".length());
                Store.Album album = null;
                for (Store.Album a : u.albums) if (a.id.equals(albumId)) album = a;
                if (album == null) {
                    code = 404;
                    answer.add("error", graphError("Unsupported get request: " + albumId, 100));
                } else {
                    items = graphPhotos(album.photos);
                }
            } else {
                code = 404;
                answer.add("error", graphError("Unknown path " + path, 2500));
            }
            if (code == 200) {
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit"))
                        : path.endsWith("/albums") ? 25 : store.data.graphPageSize;
                int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
                JsonArray page = new JsonArray();
                for (int i = offset; i < Math.min(items.size(), offset + limit); i++) page.add(items.get(i));
                answer.add("data", page);
                if (offset + limit < items.size()) {
                    JsonObject paging = new JsonObject();
                    paging.addProperty("next", url() + "/graph" + path + "?access_token="
                            + URLEncoder.encode(u.facebookToken, StandardCharsets.UTF_8)
                            + "&limit=" + limit + "&offset=" + (offset + limit));
                    answer.add("paging", paging);
                }
            }
        }
        send(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonArray graphPhotos(List<String> names) {
        JsonArray a = new JsonArray();
        for (String name : names) {
            JsonObject o = new JsonObject();
            o.addProperty("id", name.replaceAll("\\.[a-z]+$", ""));
            o.addProperty("source", store.imageUrl(name));
            // In this stub "picture" and "source" are the same full-size image URL, while the real
            // Graph gives a small version of the photo in "picture" and a larger one in "source".
            o.addProperty("picture", store.imageUrl(name));
            a.add(o);
        }
        return a;
    }

    private static JsonObject graphError(String message, int code) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", code);
        return e;
    }

    /** GET /images/NAME (the data's images) and /pictures/NAME (uploads). */
    private void handleImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] bytes = store.image(path);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no image " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            boolean png = bytes.length > 1 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P';
            send(ex, 200, png ? "image/png" : "image/jpeg", bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
