package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps an AddPlaceCommentCallback as a CallCallback. success, json and error go unchanged to
 * static Backend.onAddPlaceCommentReply.
 */
final class AddPlaceCommentHandler implements Backend.CallCallback {
    private final Backend.AddPlaceCommentCallback callback;

    private AddPlaceCommentHandler(Backend.AddPlaceCommentCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.AddPlaceCommentCallback callback) {
        return new AddPlaceCommentHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onAddPlaceCommentReply(callback, success, json, error);
    }
}
