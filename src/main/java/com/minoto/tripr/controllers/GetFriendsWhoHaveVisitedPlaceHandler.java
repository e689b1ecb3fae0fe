package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * The constructor is private, so create is the only way to build one. done passes the outcome to
 * static Backend.onGetFriendsWhoHaveVisitedPlaceReply.
 */
final class GetFriendsWhoHaveVisitedPlaceHandler implements Backend.CallCallback {
    private final Backend.GetFriendsWhoHaveVisitedPlaceCallback callback;

    private GetFriendsWhoHaveVisitedPlaceHandler(Backend.GetFriendsWhoHaveVisitedPlaceCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetFriendsWhoHaveVisitedPlaceCallback callback) {
        return new GetFriendsWhoHaveVisitedPlaceHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetFriendsWhoHaveVisitedPlaceReply(callback, success, json, error);
    }
}
