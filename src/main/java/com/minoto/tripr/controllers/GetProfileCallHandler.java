package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Same callback type as GetProfileHandler, but it needs no Backend because the result goes to
 * static Backend.onOtherProfileReply.
 */
final class GetProfileCallHandler implements Backend.CallCallback {
    private final Backend.GetProfileCallback callback;

    private GetProfileCallHandler(Backend.GetProfileCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetProfileCallback callback) {
        return new GetProfileCallHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onOtherProfileReply(callback, success, json, error);
    }
}
