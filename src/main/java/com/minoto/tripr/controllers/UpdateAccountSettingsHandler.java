package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Keeps both the Backend and the callback. done passes success, json and error unchanged to that
 * Backend's onUpdateAccountSettingsReply instance method.
 */
final class UpdateAccountSettingsHandler implements Backend.CallCallback {
    private final Backend backend;
    private final Backend.UpdateAccountSettingsCallback callback;

    private UpdateAccountSettingsHandler(Backend backend, Backend.UpdateAccountSettingsCallback callback) {
        this.backend = backend;
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend backend, Backend.UpdateAccountSettingsCallback callback) {
        return new UpdateAccountSettingsHandler(backend, callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        backend.onUpdateAccountSettingsReply(callback, success, json, error);
    }
}
