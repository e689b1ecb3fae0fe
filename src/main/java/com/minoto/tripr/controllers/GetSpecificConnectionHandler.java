/*
 * Adapts a GetSpecificConnectionCallback to the generic CallCallback; the wrapped callback, set
 * once by create through the private constructor, is its only state, so one handler belongs to one
 * request.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetSpecificConnectionCallback as a CallCallback. success, json and error go unchanged to
 * static Backend.onGetSpecificConnectionReply.
 */
final class GetSpecificConnectionHandler implements Backend.CallCallback {

    private final Backend.GetSpecificConnectionCallback callback;

    private GetSpecificConnectionHandler(Backend.GetSpecificConnectionCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetSpecificConnectionCallback callback) {
        return new GetSpecificConnectionHandler(callback);
    }

    /**
     * Does no checking of its own; failure, a null json and success all go to
     * Backend.onGetSpecificConnectionReply, which decides what reaches the callback.
     */
    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetSpecificConnectionReply(callback, success, json, error);
    }
}
