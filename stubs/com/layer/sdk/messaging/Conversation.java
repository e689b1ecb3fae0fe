/*
 * Stand-in for the chat SDK's conversation (the SDK is not served): its id
 * (layer:///conversations/<id>), participants and messages. Its ids are kept in a transport
 * stream record (com.layer.transport.c.g): the conversation id as the stream id, and as the
 * client id too when this client made it. LayerClient keeps conversations in step with the chat
 * service.
 */
package com.layer.sdk.messaging;

import android.net.Uri;

import com.layer.sdk.LayerClient;
import com.layer.transport.c.g;
import com.layer.transport.d.c_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Conversation {
    /**
     * ID: the conversation Uri. PARTICIPANTS: the participant ids. LAST_MESSAGE_RECEIVED_AT: when
     * its last message was sent (when it was made, without messages).
     */
    public enum Property implements com.layer.sdk.query.Property {
        ID, PARTICIPANTS, LAST_MESSAGE_RECEIVED_AT
    }

    private static final Comparator<Message> BY_SENT_AT = new Comparator<Message>() {
        @Override
        public int compare(Message a, Message b) {
            return a.getSentAt().compareTo(b.getSentAt());
        }
    };

    private final LayerClient client;
    private final g stream = new g();
    private final List<String> participants;
    private final long createdAt;
    private final List<Message> messages = new ArrayList<>();
    private boolean onServer;

    /**
     * Used by LayerClient: conversation id with its participants, made at createdAt; madeHere
     * when this client made it (its id is then also the stream's client id).
     */
    public Conversation(LayerClient client, UUID id, List<String> participants, long createdAt, boolean madeHere) {
        this.client = client;
        this.stream.a = ByteBuffer.wrap(c_2.a(id));
        if (madeHere) {
            this.stream.a(id);
        }
        this.participants = Collections.unmodifiableList(new ArrayList<>(participants));
        this.createdAt = createdAt;
    }

    /** The conversation id (the stream record's stream id). */
    public UUID getUuid() {
        return stream.b();
    }

    public Uri getId() {
        return Uri.parse("layer:///conversations/" + getUuid());
    }

    public List<String> getParticipants() {
        return participants;
    }

    /** The latest message, or null without messages. */
    public synchronized Message getLastMessage() {
        List<Message> sorted = getMessages();
        return sorted.isEmpty() ? null : sorted.get(sorted.size() - 1);
    }

    /** Sends the message in this conversation as the authenticated user. */
    public void send(Message message) {
        client.send(this, message);
    }

    public void delete(LayerClient.DeletionMode mode) {
        client.delete(this, mode);
    }

    /** Used by LayerClient: the messages, oldest first. */
    public synchronized List<Message> getMessages() {
        List<Message> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, BY_SENT_AT);
        return sorted;
    }

    /** Used by LayerClient: the message with this id, or null. */
    public synchronized Message findMessage(UUID id) {
        for (Message message : messages) {
            if (id.equals(message.getUuid())) {
                return message;
            }
        }
        return null;
    }

    /** Used by LayerClient. */
    public synchronized void addMessage(Message message) {
        messages.add(message);
    }

    /** Used by LayerClient: when it was made. */
    public long getCreatedAt() {
        return createdAt;
    }

    /** Used by LayerClient: the chat service holds the conversation. */
    public synchronized void markOnServer() {
        onServer = true;
    }

    public synchronized boolean isOnServer() {
        return onServer;
    }
}
