package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Keeps the Backend alongside the callback, because done calls the instance method
 * onSetDateOfBirthReply on it with the unchanged result.
 */
final class SetDateOfBirthHandler implements Backend.CallCallback {
    private final Backend backend;
    private final Backend.SetDateOfBirthCallback callback;

    private SetDateOfBirthHandler(Backend backend, Backend.SetDateOfBirthCallback callback) {
        this.backend = backend;
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend backend, Backend.SetDateOfBirthCallback callback) {
        return new SetDateOfBirthHandler(backend, callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        backend.onSetDateOfBirthReply(callback, success, json, error);
    }
}
