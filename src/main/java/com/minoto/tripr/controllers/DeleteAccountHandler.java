package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Holds nothing but the callback. done hands the call outcome straight to static
 * Backend.onDeleteAccountReply.
 */
final class DeleteAccountHandler implements Backend.CallCallback {

    private final Backend.DeleteAccountCallback callback;

    private DeleteAccountHandler(Backend.DeleteAccountCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.DeleteAccountCallback callback) {
        return new DeleteAccountHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onDeleteAccountReply(callback, success, json, error);
    }
}
