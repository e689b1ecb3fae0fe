/*
 * Adapts a GetHometownMatchCallback to the generic CallCallback; it has no logic of its own,
 * because any handling of success, json or error happens in Backend.onGetHometownMatchReply.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetHometownMatchCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onGetHometownMatchReply.
 */
final class GetHometownMatchHandler implements Backend.CallCallback {

    private final Backend.GetHometownMatchCallback callback;

    private GetHometownMatchHandler(Backend.GetHometownMatchCallback callback) {
        this.callback = callback;
    }

    /**
     * The factory returns the interface type, so callers never depend on this class; the
     * constructor is private, leaving create as the only way to build one.
     */
    public static Backend.CallCallback create(Backend.GetHometownMatchCallback callback) {
        return new GetHometownMatchHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetHometownMatchReply(callback, success, json, error);
    }
}
