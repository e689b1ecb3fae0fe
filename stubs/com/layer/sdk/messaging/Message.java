/*
 * Stand-in for the chat SDK's message (the SDK is not served): its parts, its sender, when it was
 * sent and who has read it. Its ids are kept in a transport event record (com.layer.transport.c.c_2):
 * the message id as the record's client id and the conversation id as its stream id.
 * LayerClient makes messages (newMessage, or from what it syncs) and keeps them in step with the
 * chat service.
 */
package com.layer.sdk.messaging;

import com.layer.sdk.LayerClient;
import com.layer.transport.c.c_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Message {
    /**
     * PENDING: not yet at the chat service; SENT: at the service, not read by that user;
     * READ: read by that user (a sender has always read their own message).
     */
    public enum RecipientStatus {
        PENDING, SENT, READ
    }

    /**
     * IS_UNREAD: sent by someone else and not read by the authenticated user. CONVERSATION: the
     * conversation holding it. POSITION: its place in the conversation (when it was sent).
     */
    public enum Property implements com.layer.sdk.query.Property {
        IS_UNREAD, CONVERSATION, POSITION
    }

    private final LayerClient client;
    private final c_2 event = new c_2();
    private final List<MessagePart> parts;
    private final Set<String> readers = new HashSet<>();
    private Conversation conversation;
    private String senderId;
    private long sentAt;
    private boolean onServer;

    /** Used by LayerClient: a message with this id and these parts, in no conversation yet. */
    public Message(LayerClient client, UUID id, List<MessagePart> parts) {
        this.client = client;
        this.event.b(id);
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    /** Used by LayerClient: puts the message in its conversation, sent by senderId at sentAt. */
    public synchronized void attach(Conversation conversation, String senderId, long sentAt) {
        this.conversation = conversation;
        this.senderId = senderId;
        this.sentAt = sentAt;
        this.event.a(conversation.getUuid());
        if (senderId != null) {
            readers.add(senderId);
        }
    }

    /** The message id (the event record's client id). */
    public UUID getUuid() {
        return event.d();
    }

    public List<MessagePart> getParts() {
        return parts;
    }

    public synchronized Conversation getConversation() {
        return conversation;
    }

    public synchronized Actor getSender() {
        return new Actor(senderId);
    }

    public synchronized Date getSentAt() {
        return new Date(sentAt);
    }

    public RecipientStatus getRecipientStatus(String userId) {
        synchronized (this) {
            if (readers.contains(userId)) {
                return RecipientStatus.READ;
            }
            return onServer ? RecipientStatus.SENT : RecipientStatus.PENDING;
        }
    }

    /** Marks the message read by the authenticated user, here and at the chat service. */
    public void markAsRead() {
        client.markAsRead(this);
    }

    /** Used by LayerClient: whether someone else sent it and userId has not read it. */
    public synchronized boolean isUnreadBy(String userId) {
        return senderId != null && !senderId.equals(userId) && !readers.contains(userId);
    }

    /** Used by LayerClient: adds readers; returns whether any was new. Reads are never undone. */
    public synchronized boolean addReaders(Collection<String> userIds) {
        return readers.addAll(userIds);
    }

    /** Used by LayerClient: the chat service holds the message, sent at its time sentAt. */
    public synchronized void markOnServer(long sentAt) {
        this.onServer = true;
        this.sentAt = sentAt;
    }

    public synchronized boolean isOnServer() {
        return onServer;
    }
}
