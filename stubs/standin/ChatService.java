/*
 * Stand-in for the chat service and its identity-token endpoint (outside servers that can't be
 * had). An in-memory chat service that the backend stand-in server runs: "/identity" signs
 * identity tokens for (app_id, user_id, nonce); "/chat" hands out nonces, turns a token whose
 * nonce it issued into a session, and keeps conversations, messages and read marks for the chat
 * SDK stand-in (com.layer.sdk.LayerClient). The backend makes a conversation for each new
 * connection with createConversation.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every conversation, nonce and session only in this object, so all of them are lost with
 * it, and the HMAC-SHA256 signing key is drawn fresh for each instance, so a token signed by one
 * instance fails in another. A nonce is spent by the first validly signed token that carries it.
 * The session token that newSession returns then goes in an "Authorization: Bearer" header, and
 * user maps it back to a user id for each conversation or message request under "/chat". Only
 * conversations naming that user are listed, deleted or posted to.
 */
public class ChatService {

    /** A request the service refuses, with its HTTP status. */
    private static class ChatError extends Exception {
        final int status;

        ChatError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Conv {
        final String id;
        final List<String> participants;
        final long createdAt = System.currentTimeMillis();
        final List<Msg> messages = new ArrayList<>();

        Conv(String id, List<String> participants) {
            this.id = id;
            this.participants = participants;
        }
    }

    private static class Msg {
        final String id;
        final String sender;
        final JsonArray parts;
        final long sentAt;
        final Set<String> readBy = new LinkedHashSet<>();

        Msg(String id, String sender, JsonArray parts, long sentAt) {
            this.id = id;
            this.sender = sender;
            this.parts = parts;
            this.sentAt = sentAt;
            readBy.add(sender);
        }
    }

    // the key that signs identity tokens, made at start
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    // all state below is guarded by this
    private final Map<String, Conv> conversations = new LinkedHashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();

    public ChatService() {
        random.nextBytes(key);
    }

    /** Serves the identity endpoint at "/identity" and the chat service under "/chat". */
    public void register(HttpServer server) {
        server.createContext("/identity", this::handleIdentity);
        server.createContext("/chat", this::handleChat);
    }

    /**
     * The conversation among these participants (duplicates dropped): the existing one with
     * exactly them, else a new one. Returns its bare id (a UUID string).
     */
    public synchronized String createConversation(List<String> participantIds) {
        List<String> participants = new ArrayList<>(new LinkedHashSet<>(participantIds));
        Conv existing = findByParticipants(participants);
        if (existing != null) {
            return existing.id;
        }
        Conv conv = new Conv(UUID.randomUUID().toString(), participants);
        conversations.put(conv.id, conv);
        return conv.id;
    }

    private Conv findByParticipants(List<String> participants) {
        Set<String> wanted = new HashSet<>(participants);
        for (Conv conv : conversations.values()) {
            if (new HashSet<>(conv.participants).equals(wanted)) {
                return conv;
            }
        }
        return null;
    }

    /** POST {app_id, user_id, nonce} → {"identity_token": token signed over the three}. */
    private void handleIdentity(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new ChatError(405, "POST only");
            }
            JsonObject body = readJson(exchange);
            String appId = string(body, "app_id");
            String userId = string(body, "user_id");
            String nonce = string(body, "nonce");
            if (userId.isEmpty() || nonce.isEmpty()) {
                throw new ChatError(400, "user_id and nonce are required");
            }
            JsonObject claims = new JsonObject();
            claims.addProperty("app_id", appId);
            claims.addProperty("user_id", userId);
            claims.addProperty("nonce", nonce);
            String payload = base64(claims.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject answer = new JsonObject();
            answer.addProperty("identity_token", payload + "." + base64(sign(payload)));
            respond(exchange, 200, answer);
        } catch (ChatError e) {
            respondError(exchange, e.status, e.getMessage());
        } catch (RuntimeException e) {
            respondError(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void handleChat(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/chat".length());
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            JsonObject answer;
            if (path.equals("/status") && method.equals("GET")) {
                answer = new JsonObject();
                answer.addProperty("ok", true);
            } else if (path.equals("/nonces") && method.equals("POST")) {
                answer = newNonce();
            } else if (path.equals("/sessions") && method.equals("POST")) {
                answer = newSession(string(readJson(exchange), "identity_token"));
            } else if (path.equals("/sessions") && method.equals("DELETE")) {
                answer = endSession(exchange);
            } else if (path.equals("/conversations") && method.equals("GET")) {
                answer = listConversations(user(exchange));
            } else if (path.equals("/conversations") && method.equals("POST")) {
                answer = postConversation(user(exchange), readJson(exchange));
            } else if (parts.length == 2 && parts[0].equals("conversations") && method.equals("DELETE")) {
                answer = deleteConversation(user(exchange), parts[1]);
            } else if (parts.length == 3 && parts[2].equals("messages") && method.equals("POST")) {
                answer = postMessage(user(exchange), parts[1], readJson(exchange));
            } else if (parts.length == 3 && parts[2].equals("read") && method.equals("POST")) {
                answer = markRead(user(exchange), parts[1], readJson(exchange));
            } else {
                throw new ChatError(404, "no such chat endpoint: " + method + " " + path);
            }
            respond(exchange, 200, answer);
        } catch (ChatError e) {
            respondError(exchange, e.status, e.getMessage());
        } catch (RuntimeException e) {
            respondError(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private synchronized JsonObject newNonce() {
        String nonce = base64(randomBytes(24));
        nonces.add(nonce);
        JsonObject answer = new JsonObject();
        answer.addProperty("nonce", nonce);
        return answer;
    }

    /**
     * Checks the token's signature and that its nonce is one this service issued and not yet
     * used; the session is then the token's user's.
     */
    private synchronized JsonObject newSession(String identityToken) throws ChatError {
        int dot = identityToken.indexOf('.');
        if (dot < 0) {
            throw new ChatError(401, "malformed identity token");
        }
        String payload = identityToken.substring(0, dot);
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(identityToken.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            throw new ChatError(401, "malformed identity token");
        }
        if (!MessageDigest.isEqual(signature, sign(payload))) {
            throw new ChatError(401, "identity token signature does not match");
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
        String nonce = string(claims, "nonce");
        if (!nonces.remove(nonce)) {
            throw new ChatError(401, "identity token nonce was not issued or was already used");
        }
        String session = base64(randomBytes(24));
        String userId = string(claims, "user_id");
        sessions.put(session, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_token", session);
        answer.addProperty("user_id", userId);
        return answer;
    }

    private synchronized JsonObject endSession(HttpExchange exchange) throws ChatError {
        user(exchange);
        sessions.remove(sessionToken(exchange));
        return new JsonObject();
    }

    private synchronized JsonObject listConversations(String user) {
        JsonArray list = new JsonArray();
        for (Conv conv : conversations.values()) {
            if (conv.participants.contains(user)) {
                list.add(toJson(conv));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("conversations", list);
        return answer;
    }

    /** A conversation a client made: kept under the client's id, with the poster among its participants. */
    private synchronized JsonObject postConversation(String user, JsonObject body) throws ChatError {
        String id = UUID.fromString(string(body, "id")).toString();
        Conv conv = conversations.get(id);
        if (conv == null) {
            Set<String> participants = new LinkedHashSet<>();
            for (JsonElement participant : body.getAsJsonArray("participants")) {
                participants.add(participant.getAsString());
            }
            participants.add(user);
            conv = new Conv(id, new ArrayList<>(participants));
            conversations.put(id, conv);
        } else if (!conv.participants.contains(user)) {
            throw new ChatError(403, "not a participant");
        }
        return toJson(conv);
    }

    private synchronized JsonObject deleteConversation(String user, String id) throws ChatError {
        conversation(user, id);
        conversations.remove(id);
        return new JsonObject();
    }

    /** Appends the message, sent by the session's user now; a repeated id gives the stored one. */
    private synchronized JsonObject postMessage(String user, String conversationId, JsonObject body) throws ChatError {
        Conv conv = conversation(user, conversationId);
        String id = UUID.fromString(string(body, "id")).toString();
        for (Msg msg : conv.messages) {
            if (msg.id.equals(id)) {
                return toJson(msg);
            }
        }
        JsonArray parts = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("parts")) {
            JsonObject part = element.getAsJsonObject();
            JsonObject stored = new JsonObject();
            stored.addProperty("mime_type", string(part, "mime_type"));
            stored.addProperty("body", string(part, "body"));
            parts.add(stored);
        }
        Msg msg = new Msg(id, user, parts, System.currentTimeMillis());
        conv.messages.add(msg);
        return toJson(msg);
    }

    private synchronized JsonObject markRead(String user, String conversationId, JsonObject body) throws ChatError {
        Conv conv = conversation(user, conversationId);
        Set<String> ids = new HashSet<>();
        for (JsonElement id : body.getAsJsonArray("message_ids")) {
            ids.add(id.getAsString());
        }
        for (Msg msg : conv.messages) {
            if (ids.contains(msg.id)) {
                msg.readBy.add(user);
            }
        }
        return new JsonObject();
    }

    private Conv conversation(String user, String id) throws ChatError {
        Conv conv = conversations.get(id);
        if (conv == null || !conv.participants.contains(user)) {
            throw new ChatError(404, "no such conversation: " + id);
        }
        return conv;
    }

    private static JsonObject toJson(Conv conv) {
        JsonObject json = new JsonObject();
        json.addProperty("id", conv.id);
        JsonArray participants = new JsonArray();
        for (String participant : conv.participants) {
            participants.add(participant);
        }
        json.add("participants", participants);
        json.addProperty("created_at", conv.createdAt);
        JsonArray messages = new JsonArray();
        for (Msg msg : conv.messages) {
            messages.add(toJson(msg));
        }
        json.add("messages", messages);
        return json;
    }

    private static JsonObject toJson(Msg msg) {
        JsonObject json = new JsonObject();
        json.addProperty("id", msg.id);
        json.addProperty("sender", msg.sender);
        json.addProperty("sent_at", msg.sentAt);
        json.add("parts", msg.parts.deepCopy());
        JsonArray readBy = new JsonArray();
        for (String reader : msg.readBy) {
            readBy.add(reader);
        }
        json.add("read_by", readBy);
        return json;
    }

    /** The user of the request's session ("Authorization: Bearer <session>"). */
    private synchronized String user(HttpExchange exchange) throws ChatError {
        String user = sessions.get(sessionToken(exchange));
        if (user == null) {
            throw new ChatError(401, "no valid session");
        }
        return user;
    }

    private static String sessionToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : "";
    }

    private byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A string member, "" when missing or null. */
    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void respondError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        respond(exchange, status, answer);
    }

    private static void respond(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
