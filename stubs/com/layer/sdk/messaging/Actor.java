/*
 * Stand-in for the chat SDK's message sender type (the SDK is not served): who sent a message.
 */
package com.layer.sdk.messaging;

public class Actor {
    private final String userId;

    public Actor(String userId) {
        this.userId = userId;
    }

    /** The sender's participant id. */
    public String getUserId() {
        return userId;
    }
}
