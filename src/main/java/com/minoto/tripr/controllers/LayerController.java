/*
 * Wraps one LayerClient and runs login as a small state machine: login queues callbacks, then
 * connects, authenticates or deauthenticates depending on the client's state, and the connection
 * and authentication listener methods call login again until the client is connected and
 * authenticated as the backend's participant id, when all queued callbacks get success. An
 * authentication challenge is answered by posting its nonce to an HTTP endpoint on a background
 * thread and handing the returned identity token back to the client. The remaining methods read
 * the client's conversations and messages for unread counts, participant ids and conversation
 * lookup or creation, reporting through callback interfaces.
 */
package com.minoto.tripr.controllers;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerConnectionListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.minoto.tripr.layer.TriprUser;
import com.minoto.tripr.layer.TriprUserProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LayerController implements LayerAuthenticationListener, LayerConnectionListener {

    // constants
    private static String appIdString = "YOUR_LAYER_APP_ID";
    /**
     * Set as the client's Google Cloud Messaging sender id in the constructor; appIdString above
     * is the app id passed to LayerClient.newInstance.
     */
    private static String layerGCMIDString = "YOUR_GCM_SENDER_ID";

    // storage
    private LayerClient layerClient;
    /**
     * Callbacks waiting on the current login attempt; each is called once by fireLoginCallbacks,
     * and one added twice is called twice.
     */
    private List<LoginCallback> loginCallbacks;

    // references
    private TriprApplication application;

    // providers
    private TriprUserProvider provider;

    /**
     * Registers this object for both connection and authentication events, so every later step of
     * login is driven by the listener methods below rather than by the caller.
     */
    public LayerController(TriprApplication application) {
        this.application = application;
        LayerClient.Options options = new LayerClient.Options();
        options.googleCloudMessagingSenderId(layerGCMIDString);
        layerClient = LayerClient.newInstance(application.getApplicationContext(), appIdString, options);
        layerClient.registerConnectionListener(this);
        layerClient.registerAuthenticationListener(this);
        provider = new TriprUserProvider(application);
        loginCallbacks = new ArrayList<>();
    }

    public LayerClient getLayerClient() {
        return layerClient;
    }

    /**
     * Read from the backend on every call rather than cached, so whichever id the backend holds
     * now decides which authenticated user counts as correct.
     */
    public String getLayerParticipantId() {
        return TriprApplication.getBackend().getLayerParticipantId();
    }

    /**
     * Short-circuit order matters: the authenticated user id is only read once the client reports
     * it is authenticated.
     */
    public boolean isLoggedIn() {
        return layerClient.isConnected() &&
                layerClient.isAuthenticated() &&
                layerClient.getAuthenticatedUserId().equals(getLayerParticipantId());
    }

    /**
     * Every waiting callback receives the same outcome, then the list is replaced with an empty
     * one so a later login starts a fresh queue.
     */
    public void fireLoginCallbacks(boolean success, String error) {
        for (LoginCallback callback : loginCallbacks) {
            callback.done(success, error);
        }
        loginCallbacks = new ArrayList<>();
    }

    public interface LoginCallback {
        void done(boolean success, String error);
    }

    /**
     * A null callback is allowed and only advances the state machine; the listeners call it that
     * way. While the client is connecting, the callback is just queued and onConnectionConnected
     * resumes the flow.
     */
    public void login(LoginCallback callback) {
        if (callback != null) {
            loginCallbacks.add(callback);
        }
        if (!layerClient.isConnecting()) {
            if (!layerClient.isConnected()) {
                layerClient.connect();
                // When the job scheduled through Helper.delay with 5000 runs and the client is
                // still not connected, all queued callbacks fail with a timeout message; if it
                // connected in time nothing happens here.
                Helper.delay(5000, new Helper.DelayCallback() {
                    @Override
                    public void job() {
                        if (!layerClient.isConnected()) {
                            fireLoginCallbacks(false, "connecting timed out");
                        }
                    }
                });
            } else {
                if (layerClient.isAuthenticated()) {
                    String authenticatedUserId = layerClient.getAuthenticatedUserId();
                    if (authenticatedUserId.equals(getLayerParticipantId())) { // already logged in as correct user
                        // This branch is the only place fireLoginCallbacks is called with success
                        // true.
                        didFinishLayerLogin();
                        fireLoginCallbacks(true, null);
                    } else { // invalidly logged-in, clear credentials
                        // Leads to onDeauthenticated, which calls login again while callbacks are
                        // waiting; the client is then connected but unauthenticated, so the next
                        // pass reaches authenticate.
                        layerClient.deauthenticate();
                    }
                } else { // connected but not logged in; authenticate
                    // The client answers with onAuthenticationChallenge carrying a nonce, which
                    // must be exchanged for an identity token.
                    layerClient.authenticate();
                }
            }
        }
    }

    @Override
    public void onConnectionConnected(LayerClient layerClient) {
        Log.d("layer", "connected to layer successfully");
        // Re-enters login now that the client is connected, so the authentication check in the
        // else branch runs.
        login(null);
    }

    @Override
    public void onConnectionDisconnected(LayerClient layerClient) {
        Log.d("layer", "disconnected from layer");
    }

    @Override
    public void onConnectionError(LayerClient layerClient, LayerException e) {
        Log.d("layer", "error connecting: " + e.getMessage());
        // All waiting callbacks fail; nothing here retries the connection.
        fireLoginCallbacks(false, "error connecting to layer: " + e.getMessage());
    }

    @Override
    public void onAuthenticationChallenge(final LayerClient client, final String nonce) {
        Log.d("layer", "got nonce, continuing authentication");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The endpoint comes from the tripr.chat.auth.url system property, falling
                    // back to the built-in default when unset.
                    HttpPost post = new HttpPost(System.getProperty("tripr.chat.auth.url", "http://chat-auth.example/layer/index.php"));
                    post.setHeader("Content-Type", "application/json");
                    post.setHeader("Accept", "application/json");
                    // The body ties the nonce to this app and to the backend's participant id, the
                    // same id isLoggedIn later compares against.
                    JSONObject json = new JSONObject()
                            .put("app_id", client.getAppId())
                            .put("user_id", getLayerParticipantId())
                            .put("nonce", nonce);
                    StringEntity input = new StringEntity(json.toString());
                    post.setEntity(input);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(post);

                    JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
                    // A missing field is not treated as an error here; whatever optString yields
                    // is passed straight to answerAuthenticationChallenge.
                    String eit = jsonResponse.optString("identity_token");
                    client.answerAuthenticationChallenge(eit);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure (network, response parsing or JSON building) is posted to the
                    // main looper, so the callback list is touched and callbacks run on the main
                    // thread rather than on the background thread.
                    new Handler(TriprApplication.getMainLooperStatic()).post(() -> fireLoginCallbacks(false, "error getting identity token: " + ex.getMessage()));
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onAuthenticated(LayerClient client, String userId) {
        Log.d("layer", "authenticated successfully with id: " + layerClient.getAuthenticatedUserId());
        // Calling login again checks that the authenticated id matches the participant id and, if
        // so, fires success.
        login(null);
    }

    @Override
    public void onAuthenticationError(LayerClient layerClient, LayerException e) {
        // Fails all waiting callbacks; no retry is attempted.
        fireLoginCallbacks(false, "error authenticating layer: " + e.getMessage());
    }

    @Override
    public void onDeauthenticated(LayerClient client) {
        Log.d("layer", "deauthenticated successfully");
        // Login resumes only when someone is waiting: after the deauthenticate in login with one
        // queued callback, size is 1 so login runs and authenticates, while a deauthentication
        // with an empty queue stays final.
        if (loginCallbacks.size() > 0) {
            login(null);
        }
    }

    private void didFinishLayerLogin() {

    }

    public TriprUserProvider getProvider() {
        return provider;
    }

    /**
     * Runs a COUNT query for unread messages and returns its first element as the total; a null
     * result yields 0.
     */
    public Long numberOfUnreadMessages() {
        Query query = Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.IS_UNREAD, Predicate.Operator.EQUAL_TO, true))
                .limit(1)
                .build();
        List<Long> resultArray = layerClient.executeQuery(query, Query.ResultType.COUNT);
        if (resultArray != null) {
            return resultArray.get(0);
        }
        return new Long(0);
    }

    /**
     * Returns 0 when not authenticated. Otherwise counts conversations whose last message came
     * from someone else and is not READ for this user; for example, last messages from self, from
     * another user and READ, and from another user and DELIVERED give 1. Conversations without a
     * last message or with a null sender id are skipped.
     */
    public Integer numberOfUnreadConversations() {
        int numberOfUnreadConversations = 0;
        if (!layerClient.isAuthenticated()) {
            return numberOfUnreadConversations;
        }
        List<Conversation> conversations = layerClient.getConversations();
        String myId = layerClient.getAuthenticatedUserId();
        for (Conversation conversation: conversations) {
            Message lastMessage = conversation.getLastMessage();
            if (lastMessage != null) {
                String userId = lastMessage.getSender().getUserId();
                if (userId != null &&
                        !userId.equals(myId)) {
                    Message.RecipientStatus readReceipt = lastMessage.getRecipientStatus(myId);
                    if (readReceipt != Message.RecipientStatus.READ) {
                        numberOfUnreadConversations += 1;
                    }
                }
            }
        }
        return numberOfUnreadConversations;
    }

    public boolean hasUnreadConversations() {
        return numberOfUnreadConversations() > 0;
    }

    // get the layer participant ids of the other participants in this user's conversations
    public List<String> getAllParticipantIds() {
        List<String> participantIds = new ArrayList<>();

        List<Conversation> conversations = layerClient.getConversations();
        Log.d("getAllParticipantIds", "getting participants from " + conversations.size() + " conversations");
        for (Conversation conversation : conversations) {
            // One entry per conversation, so the same person appears once per shared conversation,
            // and an entry is null when the conversation has no other participant.
            participantIds.add(getOtherParticipantIdInConversation(conversation));
        }

        return participantIds;
    }

    public interface GetAllParticipantIdsCallback {
        void done(boolean success, List<String> participantIds, String error);
    }

    /**
     * Does the same work as getAllParticipantIds on a new thread and posts the result to the main
     * looper; the callback always reports success with no error.
     */
    public void getAllParticipantIdsAsync(final GetAllParticipantIdsCallback callback) {
        final Handler mHandler = new Handler(TriprApplication.getMainLooperStatic());
        Runnable runnable = new Runnable() {
            public void run() {
                final List<String> participantIds = new ArrayList<>();
                List<Conversation> conversations = layerClient.getConversations();
                Log.d("getAllParticipantIds", "getting participants from " + conversations.size() + " conversations");
                for (Conversation conversation : conversations) {
                    participantIds.add(getOtherParticipantIdInConversation(conversation));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(true, participantIds, null);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Returns the last participant, in the order getParticipants yields them, that differs from
     * the own id; in a three-person conversation that is whichever other id comes last, and it is
     * null when only the own id is present.
     */
    public String getOtherParticipantIdInConversation(Conversation conversation) {
        String otherParticipantId = null;
        for (String participantId : conversation.getParticipants()) {
            if (!participantId.equals(getLayerParticipantId())) {
                otherParticipantId = participantId;
            }
        }
        return otherParticipantId;
    }

    /**
     * Logs an error and returns null when no other participant exists; otherwise the provider's
     * participant is cast to TriprUser.
     */
    public TriprUser getOtherParticipantInConversation(Conversation conversation) {
        String otherParticipantId = getOtherParticipantIdInConversation(conversation);
        TriprUser otherParticipant;
        if (otherParticipantId == null) {
            otherParticipant = null;
            Log.e("layer", "no other participant found in conversation with id: " + conversation.getId());
        } else {
            otherParticipant = (TriprUser) getProvider().getParticipant(otherParticipantId);
        }
        return otherParticipant;
    }

    public void deleteAllConversations() {
        List<Conversation> conversations = layerClient.getConversations();
        for (Conversation conversation : conversations) {
            // ALL_PARTICIPANTS removes each conversation for everyone in it, not just for this
            // user.
            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
        }
    }

    public static Uri getConversationUri(String conversationId) {
        return Uri.parse("layer:///conversations/" + conversationId);
    }

    public interface GetConversationForParticipantIdCallback {
        void done(boolean success, Conversation conversation, String error);
    }

    /**
     * Runs synchronously and calls the callback before returning, always with success true: the
     * newest conversation by last message received that includes the participant, or null when
     * there is none.
     */
    public void getConversationForParticipantId(String participantId, final GetConversationForParticipantIdCallback callback) {
        Query query = Query.builder(Conversation.class)
                .predicate(new Predicate(Conversation.Property.PARTICIPANTS, Predicate.Operator.IN, participantId))
                .sortDescriptor(new SortDescriptor(
                        Conversation.Property.LAST_MESSAGE_RECEIVED_AT, SortDescriptor.Order.DESCENDING))
                .limit(1)
                .build();

        List<Conversation> conversations = layerClient.executeQuery(query, Query.ResultType.OBJECTS);

        if (conversations.size() < 1) {
            callback.done(true, null, null);
        } else {
            Conversation conversation = conversations.get(0);
            callback.done(true, conversation, null);
        }
    }

    public interface CreateConversationForParticipantIdCallback {
        void done(boolean success, Conversation conversation, String error);
    }

    /**
     * The new conversation holds the own participant id and the given one; success is reported
     * right after send is called, without waiting for delivery.
     */
    public void createConversationForParticipantId(String participantId, String messageText, CreateConversationForParticipantIdCallback callback) {
        // Creates a conversation
        Conversation conversation = layerClient.newConversation(getLayerParticipantId(), participantId);

        // Sends a message on that conversation
        MessagePart messagePart = layerClient.newMessagePart(messageText);
        Message message = layerClient.newMessage(messagePart);
        conversation.send(message);

        callback.done(true, conversation, null);
    }

    public interface GetOrCreateConversationForParticipantIdCallback {
        void done(boolean success, Conversation conversation, String error);
    }

    /**
     * Never creates a conversation: when none exists it reports failure with the error text add
     * message, leaving creation to createConversationForParticipantId, which takes the first
     * message text.
     */
    public void getOrCreateConversationForParticipantId(final String participantId, final GetOrCreateConversationForParticipantIdCallback callback) {
        getConversationForParticipantId(participantId, new GetConversationForParticipantIdCallback() {
            @Override
            public void done(boolean success, Conversation conversation, String error) {
                if (!success) {
                    callback.done(false, null, "getConversationForParticipantError: " + error);
                } else {
                    if (conversation == null) {
                        callback.done(false, null, "add message");
                    } else {
                        callback.done(true, conversation, null);
                    }
                }
            }
        });
    }

    public interface GetConversationCallback {
        void done(boolean success, Conversation conversation, String error);
    }

    /**
     * Matches on the conversation id using the URI; reports success with null when nothing
     * matches, and calls the callback before returning.
     */
    public void getConversation(Uri conversationUri, final GetConversationCallback callback) {
        Query query = Query.builder(Conversation.class)
                .predicate(new Predicate(Conversation.Property.ID, Predicate.Operator.EQUAL_TO, conversationUri))
                .limit(1)
                .build();

        List<Conversation> conversations = layerClient.executeQuery(query, Query.ResultType.OBJECTS);

        if (conversations.size() < 1) {
            callback.done(true, null, null);
        } else {
            Conversation conversation = conversations.get(0);
            callback.done(true, conversation, null);
        }
    }
}
