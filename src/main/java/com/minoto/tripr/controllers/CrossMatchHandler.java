package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a CrossMatchCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onCrossMatchReply.
 */
final class CrossMatchHandler implements Backend.CallCallback {
    private final Backend.CrossMatchCallback callback;

    private CrossMatchHandler(Backend.CrossMatchCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.CrossMatchCallback callback) {
        return new CrossMatchHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onCrossMatchReply(callback, success, json, error);
    }
}
