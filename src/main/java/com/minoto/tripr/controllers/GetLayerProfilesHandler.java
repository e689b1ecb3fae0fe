package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetLayerProfilesCallback as a CallCallback. The call outcome goes unchanged to static
 * Backend._lambda$getLayerProfiles$54.
 */
final class GetLayerProfilesHandler implements Backend.CallCallback {
    private final Backend.GetLayerProfilesCallback callback;

    private GetLayerProfilesHandler(Backend.GetLayerProfilesCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetLayerProfilesCallback callback) {
        return new GetLayerProfilesHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend._lambda$getLayerProfiles$54(callback, success, json, error);
    }
}
