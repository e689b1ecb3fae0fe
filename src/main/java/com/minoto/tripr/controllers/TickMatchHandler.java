package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a TickMatchCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onTickMatchReply.
 */
final class TickMatchHandler implements Backend.CallCallback {
    private final Backend.TickMatchCallback callback;

    private TickMatchHandler(Backend.TickMatchCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.TickMatchCallback callback) {
        return new TickMatchHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onTickMatchReply(callback, success, json, error);
    }
}
