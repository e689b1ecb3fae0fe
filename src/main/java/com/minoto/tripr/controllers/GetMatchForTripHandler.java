/*
 * Adapts a GetMatchForTripCallback to the generic CallCallback so a single entry point, the static
 * Backend.onGetMatchForTripReply, turns the raw reply into that callback's result.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetMatchForTripCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onGetMatchForTripReply.
 */
final class GetMatchForTripHandler implements Backend.CallCallback {

    private final Backend.GetMatchForTripCallback callback;

    private GetMatchForTripHandler(Backend.GetMatchForTripCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetMatchForTripCallback callback) {
        return new GetMatchForTripHandler(callback);
    }

    /**
     * Forwards all three arguments unchanged and adds nothing, so the same error object the caller
     * received reaches Backend.
     */
    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetMatchForTripReply(callback, success, json, error);
    }
}
