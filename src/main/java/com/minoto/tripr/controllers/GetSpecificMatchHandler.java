/*
 * Adapts a GetSpecificMatchCallback to the generic CallCallback; it keeps only the wrapped
 * callback and hands every reply, with that callback, to static Backend.onGetSpecificMatchReply.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetSpecificMatchCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onGetSpecificMatchReply.
 */
final class GetSpecificMatchHandler implements Backend.CallCallback {
    private final Backend.GetSpecificMatchCallback callback;

    private GetSpecificMatchHandler(Backend.GetSpecificMatchCallback callback) {
        this.callback = callback;
    }

    /**
     * The private constructor leaves this as the only way to build one; it returns the interface
     * type, so callers need not know this class.
     */
    public static Backend.CallCallback create(Backend.GetSpecificMatchCallback callback) {
        return new GetSpecificMatchHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetSpecificMatchReply(callback, success, json, error);
    }
}
