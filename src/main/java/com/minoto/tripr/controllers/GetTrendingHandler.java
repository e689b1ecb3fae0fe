/*
 * Adapts a GetTrendingCallback to the generic CallCallback; the wrapped callback is its only state
 * and is set once through create.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetTrendingCallback as a CallCallback. The result goes unchanged to static
 * Backend.onGetTrendingReply.
 */
final class GetTrendingHandler implements Backend.CallCallback {
    private final Backend.GetTrendingCallback callback;

    private GetTrendingHandler(Backend.GetTrendingCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetTrendingCallback callback) {
        return new GetTrendingHandler(callback);
    }

    /**
     * Makes no decision of its own; success, json and error all go unchanged to
     * Backend.onGetTrendingReply.
     */
    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetTrendingReply(callback, success, json, error);
    }
}
