/*
 * Stand-in for the chat SDK's client (the SDK is not served). A small working client of the chat
 * service that the backend stand-in runs (standin.ChatService) at the setting tripr.chat.url:
 * connect, authenticate with a nonce challenge answered by an identity token, then keep the
 * user's conversations and messages in step with the service over HTTP (sync before queries and
 * a light poll while authenticated). Each request carries the transport identity headers
 * (com.layer.transport.c.a_2) on a com.a.a.s request. A message from another user that arrives
 * is broadcast as the push action "com.layer.sdk.PUSH". Listener calls come on the main thread.
 */
package com.layer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.a.a.s;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerConnectionListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Property;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.layer.transport.c.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LayerClient {
    private static final String TAG = "LayerClient";
    private static final String PUSH_ACTION = "com.layer.sdk.PUSH";
    private static final String DEFAULT_CHAT_URL = "http://chat.example/chat";
    private static final String SDK_VERSION = "standin-1";
    private static final long POLL_MILLIS = 1500;
    private static final long SYNC_WAIT_MILLIS = 3000;
    private static final int TIMEOUT_MILLIS = 5000;

    /** ALL_PARTICIPANTS: the conversation is deleted at the chat service for everyone. */
    public enum DeletionMode {
        ALL_PARTICIPANTS
    }

    public static class Options {
        private String gcmSenderId;

        public Options() {
        }

        /** Kept only: pushes here come from the client's own sync, not from GCM. */
        public Options googleCloudMessagingSenderId(String senderId) {
            this.gcmSenderId = senderId;
            return this;
        }
    }

    private final Context context;
    private final String appId;
    private final a_2 identity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LayerConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<LayerAuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<>();
    // one worker thread runs every request in order, so a send always reaches the service before
    // a later sync reads it back
    private final ScheduledExecutorService worker;
    private volatile Thread workerThread;

    // session state, guarded by this
    private boolean connected;
    private boolean connecting;
    private String sessionToken;
    private String userId;
    private boolean syncedOnce;
    private ScheduledFuture<?> polling;

    // the authenticated user's conversations by id, guarded by itself
    private final Map<UUID, Conversation> store = new LinkedHashMap<>();

    private LayerClient(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.identity = new a_2(appUuid(appId), UUID.randomUUID().toString(), SDK_VERSION,
                "tripr-chat/" + SDK_VERSION);
        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "chat-client");
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    public static LayerClient newInstance(Context context, String appId, Options options) {
        return new LayerClient(context, appId);
    }

    /** The transport headers carry the app id as a UUID: the id itself, or one derived from it. */
    private static UUID appUuid(String appId) {
        try {
            return UUID.fromString(appId);
        } catch (IllegalArgumentException e) {
            return UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String chatUrl() {
        return System.getProperty("tripr.chat.url", DEFAULT_CHAT_URL);
    }

    public LayerClient registerConnectionListener(LayerConnectionListener listener) {
        connectionListeners.add(listener);
        return this;
    }

    public LayerClient registerAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.add(listener);
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isAuthenticated() {
        return sessionToken != null;
    }

    /** The participant id the identity token was issued for, or null when not authenticated. */
    public synchronized String getAuthenticatedUserId() {
        return userId;
    }

    private synchronized String session() {
        return sessionToken;
    }

    /** Reaches the chat service; then onConnectionConnected (or onConnectionError). */
    public LayerClient connect() {
        synchronized (this) {
            if (connected || connecting) {
                return this;
            }
            connecting = true;
        }
        worker.execute(() -> {
            try {
                call("GET", "/status", null, null);
                synchronized (this) {
                    connected = true;
                    connecting = false;
                }
                mainHandler.post(() -> {
                    for (LayerConnectionListener listener : connectionListeners) {
                        listener.onConnectionConnected(this);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                synchronized (this) {
                    connecting = false;
                }
                final LayerException error = new LayerException("could not reach the chat service: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    for (LayerConnectionListener listener : connectionListeners) {
                        listener.onConnectionError(this, error);
                    }
                });
            }
        });
        return this;
    }

    /** Asks the chat service for a nonce; then onAuthenticationChallenge with it. */
    public LayerClient authenticate() {
        worker.execute(() -> {
            try {
                if (!isConnected()) {
                    throw new LayerException("not connected");
                }
                final String nonce = call("POST", "/nonces", new JSONObject(), null).getString("nonce");
                mainHandler.post(() -> {
                    for (LayerAuthenticationListener listener : authenticationListeners) {
                        listener.onAuthenticationChallenge(this, nonce);
                    }
                });
            } catch (Exception e) {
                postAuthenticationError(e);
            }
        });
        return this;
    }

    /**
     * Hands the identity token to the chat service, which checks it and its nonce; authenticated as
     * the token's user, the client syncs, starts polling, and calls onAuthenticated.
     */
    public LayerClient answerAuthenticationChallenge(final String identityToken) {
        worker.execute(() -> {
            try {
                JSONObject answer = call("POST", "/sessions",
                        new JSONObject().put("identity_token", identityToken), null);
                final String authenticatedUserId = answer.getString("user_id");
                synchronized (this) {
                    sessionToken = answer.getString("session_token");
                    userId = authenticatedUserId;
                    syncedOnce = false;
                    if (polling != null) {
                        polling.cancel(false);
                    }
                    polling = worker.scheduleWithFixedDelay(this::trySync, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
                }
                trySync();
                mainHandler.post(() -> {
                    for (LayerAuthenticationListener listener : authenticationListeners) {
                        listener.onAuthenticated(this, authenticatedUserId);
                    }
                });
            } catch (Exception e) {
                postAuthenticationError(e);
            }
        });
        return this;
    }

    private void postAuthenticationError(Exception e) {
        Log.e(TAG, "authentication failed: " + e.getMessage());
        final LayerException error = e instanceof LayerException ? (LayerException) e
                : new LayerException(String.valueOf(e.getMessage()), e);
        mainHandler.post(() -> {
            for (LayerAuthenticationListener listener : authenticationListeners) {
                listener.onAuthenticationError(this, error);
            }
        });
    }

    /** Ends the session here and at the chat service, forgets the synced data; then onDeauthenticated. */
    public LayerClient deauthenticate() {
        final String endedSession;
        synchronized (this) {
            endedSession = sessionToken;
            sessionToken = null;
            userId = null;
            if (polling != null) {
                polling.cancel(false);
                polling = null;
            }
        }
        synchronized (store) {
            store.clear();
        }
        worker.execute(() -> {
            if (endedSession != null) {
                try {
                    call("DELETE", "/sessions", null, endedSession);
                } catch (Exception e) {
                    Log.e(TAG, "ending the session failed: " + e.getMessage());
                }
            }
            mainHandler.post(() -> {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onDeauthenticated(this);
                }
            });
        });
        return this;
    }

    /** The authenticated user's conversations, synced first. Safe on any thread. */
    public List<Conversation> getConversations() {
        syncNow();
        synchronized (store) {
            return new ArrayList<>(store.values());
        }
    }

    /**
     * Runs the query on freshly synced data. OBJECTS gives the matching Conversations or Messages
     * (sorted, then limited); COUNT gives a single Long, the number of matches (a count is one
     * row, so the limit does not cut it).
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> executeQuery(Query query, Query.ResultType resultType) {
        syncNow();
        List<Object> items = new ArrayList<>();
        synchronized (store) {
            if (query.getQueryClass() == Conversation.class) {
                items.addAll(store.values());
            } else if (query.getQueryClass() == Message.class) {
                for (Conversation conversation : store.values()) {
                    items.addAll(conversation.getMessages());
                }
            }
        }
        String me = getAuthenticatedUserId();
        Predicate predicate = query.getPredicate();
        if (predicate != null) {
            Iterator<Object> it = items.iterator();
            while (it.hasNext()) {
                if (!matches(predicate, valueOf(it.next(), predicate.getProperty(), me))) {
                    it.remove();
                }
            }
        }
        if (resultType == Query.ResultType.COUNT) {
            return (List<T>) Collections.singletonList(Long.valueOf(items.size()));
        }
        final SortDescriptor sort = query.getSortDescriptor();
        if (sort != null) {
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    int order = compareValues(valueOf(a, sort.getProperty(), me), valueOf(b, sort.getProperty(), me));
                    return sort.getOrder() == SortDescriptor.Order.DESCENDING ? -order : order;
                }
            });
        }
        if (query.getLimit() != null && items.size() > query.getLimit()) {
            items = new ArrayList<>(items.subList(0, query.getLimit().intValue()));
        }
        return (List<T>) items;
    }

    /** The value a predicate or sort descriptor reads from a conversation or a message. */
    private static Object valueOf(Object item, Property property, String me) {
        if (property == Conversation.Property.ID) {
            return ((Conversation) item).getId();
        } else if (property == Conversation.Property.PARTICIPANTS) {
            return ((Conversation) item).getParticipants();
        } else if (property == Conversation.Property.LAST_MESSAGE_RECEIVED_AT) {
            Conversation conversation = (Conversation) item;
            Message last = conversation.getLastMessage();
            return last != null ? last.getSentAt().getTime() : conversation.getCreatedAt();
        } else if (property == Message.Property.IS_UNREAD) {
            return ((Message) item).isUnreadBy(me);
        } else if (property == Message.Property.CONVERSATION) {
            return ((Message) item).getConversation();
        } else if (property == Message.Property.POSITION) {
            return ((Message) item).getSentAt().getTime();
        }
        throw new IllegalArgumentException("property " + property + " does not apply to " + item.getClass().getSimpleName());
    }

    private static boolean matches(Predicate predicate, Object value) {
        Object wanted = predicate.getValue();
        switch (predicate.getOperator()) {
            case EQUAL_TO:
                return wanted == null ? value == null : wanted.equals(value);
            case IN:
                if (value instanceof Collection) {
                    return ((Collection<?>) value).contains(wanted);
                }
                return wanted instanceof Collection && ((Collection<?>) wanted).contains(value);
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * The conversation among these participants and the authenticated user (duplicates dropped):
     * the known one with exactly these participants, else a new one that reaches the chat
     * service with its first message.
     */
    public Conversation newConversation(String... participantIds) {
        Set<String> participants = new LinkedHashSet<>(Arrays.asList(participantIds));
        String me = getAuthenticatedUserId();
        if (me != null) {
            participants.add(me);
        }
        synchronized (store) {
            for (Conversation conversation : store.values()) {
                if (new HashSet<>(conversation.getParticipants()).equals(participants)) {
                    return conversation;
                }
            }
            UUID id = UUID.randomUUID();
            Conversation conversation = new Conversation(this, id, new ArrayList<>(participants),
                    System.currentTimeMillis(), true);
            store.put(id, conversation);
            return conversation;
        }
    }

    public MessagePart newMessagePart(String text) {
        return new MessagePart(MessagePart.MIME_TYPE_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public Message newMessage(MessagePart... parts) {
        return new Message(this, UUID.randomUUID(), Arrays.asList(parts));
    }

    /**
     * Used by Conversation.send: shows the message in the conversation at once and posts it (and
     * the conversation, if the service lacks it) to the chat service.
     */
    public void send(final Conversation conversation, final Message message) {
        String me = getAuthenticatedUserId();
        if (me == null) {
            throw new IllegalStateException("not authenticated");
        }
        message.attach(conversation, me, System.currentTimeMillis());
        conversation.addMessage(message);
        final String sendSession = session();
        worker.execute(() -> {
            try {
                if (!conversation.isOnServer()) {
                    call("POST", "/conversations", new JSONObject()
                            .put("id", conversation.getUuid().toString())
                            .put("participants", new JSONArray(conversation.getParticipants())), sendSession);
                    conversation.markOnServer();
                }
                JSONArray parts = new JSONArray();
                for (MessagePart part : message.getParts()) {
                    parts.put(new JSONObject()
                            .put("mime_type", part.getMimeType())
                            .put("body", new String(part.getData(), StandardCharsets.UTF_8)));
                }
                JSONObject sent = call("POST", "/conversations/" + conversation.getUuid() + "/messages",
                        new JSONObject().put("id", message.getUuid().toString()).put("parts", parts), sendSession);
                message.markOnServer(sent.getLong("sent_at"));
            } catch (Exception e) {
                Log.e(TAG, "sending a message failed: " + e.getMessage());
            }
        });
    }

    /** Used by Message.markAsRead: marks it read by the authenticated user, here and at the service. */
    public void markAsRead(final Message message) {
        String me = getAuthenticatedUserId();
        if (me == null || !message.addReaders(Collections.singletonList(me))) {
            return;
        }
        final String readSession = session();
        worker.execute(() -> {
            try {
                call("POST", "/conversations/" + message.getConversation().getUuid() + "/read",
                        new JSONObject().put("message_ids", new JSONArray().put(message.getUuid().toString())), readSession);
            } catch (Exception e) {
                Log.e(TAG, "marking a message read failed: " + e.getMessage());
            }
        });
    }

    /** Used by Conversation.delete: removes it here and, for all participants, at the service. */
    public void delete(final Conversation conversation, DeletionMode mode) {
        synchronized (store) {
            store.remove(conversation.getUuid());
        }
        if (!conversation.isOnServer()) {
            return;
        }
        final String deleteSession = session();
        worker.execute(() -> {
            try {
                call("DELETE", "/conversations/" + conversation.getUuid(), null, deleteSession);
            } catch (Exception e) {
                Log.e(TAG, "deleting a conversation failed: " + e.getMessage());
            }
        });
    }

    /** Syncs on the worker and waits for it (bounded), so queries see the chat service's data. */
    private void syncNow() {
        if (!isAuthenticated()) {
            return;
        }
        if (Thread.currentThread() == workerThread) {
            trySync();
            return;
        }
        try {
            worker.submit(this::trySync).get(SYNC_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "sync did not finish: " + e);
        }
    }

    private void trySync() {
        try {
            sync();
        } catch (Exception e) {
            Log.e(TAG, "sync failed: " + e.getMessage());
        }
    }

    /**
     * Fetches the user's conversations with their messages and merges them into the store:
     * new ones are added, read marks joined, conversations gone from the service removed (ones
     * not yet posted are kept). Messages from others that arrive after the first sync of a
     * session are broadcast as pushes. Runs on the worker.
     */
    private void sync() throws IOException, JSONException, LayerException {
        final String syncSession = session();
        if (syncSession == null) {
            return;
        }
        JSONArray conversations = call("GET", "/conversations", null, syncSession).getJSONArray("conversations");
        final String me;
        final boolean firstSync;
        synchronized (this) {
            if (!syncSession.equals(sessionToken)) {
                return;
            }
            me = userId;
            firstSync = !syncedOnce;
            syncedOnce = true;
        }
        List<Message> arrived = new ArrayList<>();
        synchronized (store) {
            Set<UUID> seen = new HashSet<>();
            for (int i = 0; i < conversations.length(); i++) {
                JSONObject json = conversations.getJSONObject(i);
                UUID id = UUID.fromString(json.getString("id"));
                seen.add(id);
                Conversation conversation = store.get(id);
                if (conversation == null) {
                    conversation = new Conversation(this, id, strings(json.getJSONArray("participants")),
                            json.getLong("created_at"), false);
                    store.put(id, conversation);
                }
                conversation.markOnServer();
                JSONArray messages = json.getJSONArray("messages");
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject messageJson = messages.getJSONObject(j);
                    UUID messageId = UUID.fromString(messageJson.getString("id"));
                    Message message = conversation.findMessage(messageId);
                    if (message == null) {
                        List<MessagePart> parts = new ArrayList<>();
                        JSONArray partsJson = messageJson.getJSONArray("parts");
                        for (int k = 0; k < partsJson.length(); k++) {
                            JSONObject part = partsJson.getJSONObject(k);
                            parts.add(new MessagePart(part.getString("mime_type"),
                                    part.getString("body").getBytes(StandardCharsets.UTF_8)));
                        }
                        message = new Message(this, messageId, parts);
                        message.attach(conversation, messageJson.getString("sender"), messageJson.getLong("sent_at"));
                        message.addReaders(strings(messageJson.getJSONArray("read_by")));
                        conversation.addMessage(message);
                        if (!firstSync && message.isUnreadBy(me)) {
                            arrived.add(message);
                        }
                    }
                    message.markOnServer(messageJson.getLong("sent_at"));
                    message.addReaders(strings(messageJson.getJSONArray("read_by")));
                }
            }
            Iterator<Conversation> it = store.values().iterator();
            while (it.hasNext()) {
                Conversation conversation = it.next();
                if (conversation.isOnServer() && !seen.contains(conversation.getUuid())) {
                    it.remove();
                }
            }
        }
        for (Message message : arrived) {
            broadcastPush(message);
        }
    }

    /** Broadcasts the push action for a message another user sent (LayerPushReceiver shows it). */
    private void broadcastPush(Message message) {
        StringBuilder text = new StringBuilder();
        for (MessagePart part : message.getParts()) {
            if (MessagePart.MIME_TYPE_TEXT.equals(part.getMimeType())) {
                text.append(new String(part.getData(), StandardCharsets.UTF_8));
            }
        }
        final Intent intent = new Intent(PUSH_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("layer-push-message", text.toString());
        intent.putExtra("layer-conversation-id", message.getConversation().getId());
        mainHandler.post(() -> context.sendBroadcast(intent));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * One request to the chat service: a com.a.a.s built with the transport identity headers and
     * the session (when given), sent with HttpURLConnection. Answers are JSON objects; an error
     * status becomes a LayerException with the service's "error" text.
     */
    private JSONObject call(String method, String path, JSONObject body, String session)
            throws IOException, JSONException, LayerException {
        s.a_2 builder = new s.a_2()
                .url(chatUrl() + path)
                .method(method, body == null ? null : body.toString())
                .b("Accept", "application/json");
        identity.a(builder);
        if (body != null) {
            builder.b("Content-Type", "application/json");
        }
        if (session != null) {
            builder.b("Authorization", "Bearer " + session);
        }
        s request = builder.build();

        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.method());
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                throw new LayerException(answer.optString("error", "chat service answered " + status));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
