/*
 * Adapts a DisconnectUserCallback to the generic CallCallback so the disconnect reply finds its
 * way back through Backend; create builds it and done forwards the reply.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a DisconnectUserCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onDisconnectUserReply.
 */
final class DisconnectUserHandler implements Backend.CallCallback {

    /**
     * Set once at construction and passed to Backend on every done call, so each handler serves
     * exactly one callback.
     */
    private final Backend.DisconnectUserCallback callback;

    private DisconnectUserHandler(Backend.DisconnectUserCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.DisconnectUserCallback callback) {
        return new DisconnectUserHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onDisconnectUserReply(callback, success, json, error);
    }
}
