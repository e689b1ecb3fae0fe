/*
 * Wraps an UpdateProfileCallback for the generic CallCallback; it keeps the Backend as well
 * because done calls the instance method onUpdateProfileReply on it, passing success, json and
 * error unchanged.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

final class UpdateProfileHandler implements Backend.CallCallback {

    /**
     * Fixed at construction; the reply is routed to this particular Backend instance.
     */
    private final Backend backend;
    private final Backend.UpdateProfileCallback callback;

    private UpdateProfileHandler(Backend backend, Backend.UpdateProfileCallback callback) {
        this.backend = backend;
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend backend, Backend.UpdateProfileCallback callback) {
        return new UpdateProfileHandler(backend, callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        backend.onUpdateProfileReply(callback, success, json, error);
    }
}
