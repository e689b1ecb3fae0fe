/*
 * Adapts a GetLayerProfilesCallback to the generic CallCallback; the wrapped callback is its only
 * state, so one instance serves exactly one request.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetLayerProfilesCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend.onGetLayerProfilesReply.
 */
final class GetLayerProfilesHandler implements Backend.CallCallback {
    private final Backend.GetLayerProfilesCallback callback;

    private GetLayerProfilesHandler(Backend.GetLayerProfilesCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetLayerProfilesCallback callback) {
        return new GetLayerProfilesHandler(callback);
    }

    /**
     * Nothing here checks success or a null json; every case, failure included, goes through
     * Backend.onGetLayerProfilesReply.
     */
    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetLayerProfilesReply(callback, success, json, error);
    }
}
