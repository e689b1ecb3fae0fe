package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * The constructor is private, so create is the only way to build one. done passes the outcome to
 * static Backend.onGetFriendsWhoAreLocalsInPlaceReply.
 */
final class GetFriendsWhoAreLocalsInPlaceHandler implements Backend.CallCallback {
    private final Backend.GetFriendsWhoAreLocalsInPlaceCallback callback;

    private GetFriendsWhoAreLocalsInPlaceHandler(Backend.GetFriendsWhoAreLocalsInPlaceCallback callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.GetFriendsWhoAreLocalsInPlaceCallback callback) {
        return new GetFriendsWhoAreLocalsInPlaceHandler(callback);
    }

    @Override
    public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onGetFriendsWhoAreLocalsInPlaceReply(callback, success, json, error);
    }
}
