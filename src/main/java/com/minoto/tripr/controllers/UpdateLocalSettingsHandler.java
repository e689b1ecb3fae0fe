package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Needs the Backend as well as the callback, because done calls the instance method
 * onUpdateLocalSettingsReply on that Backend with unchanged arguments.
 */
final class UpdateLocalSettingsHandler implements Backend.CallCallback {
    private final Backend backend;
    private final Backend.UpdateLocalSettingsCallback callback;

    private UpdateLocalSettingsHandler(Backend backend, Backend.UpdateLocalSettingsCallback callback) {
        this.backend = backend;
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend backend, Backend.UpdateLocalSettingsCallback callback) {
        return new UpdateLocalSettingsHandler(backend, callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        backend.onUpdateLocalSettingsReply(callback, success, json, error);
    }
}
