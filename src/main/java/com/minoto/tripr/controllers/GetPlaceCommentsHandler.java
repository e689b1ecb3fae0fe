package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetPlaceCommentsCallback as a CallCallback. success, json and error go unchanged to
 * static Backend.onGetPlaceCommentsReply.
 */
final class GetPlaceCommentsHandler implements Backend.CallCallback {
    private final Backend.GetPlaceCommentsCallback callback;

    private GetPlaceCommentsHandler(Backend.GetPlaceCommentsCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetPlaceCommentsCallback callback) {
        return new GetPlaceCommentsHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetPlaceCommentsReply(callback, success, json, error);
    }
}
