package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Passes the raw call outcome unchanged to static Backend.onDeleteTripReply, together with the
 * DeleteTripCallback it wraps.
 */
final class DeleteTripHandler implements Backend.CallCallback {

    private final Backend.DeleteTripCallback callback;

    private DeleteTripHandler(Backend.DeleteTripCallback cb) {
        this.callback = cb;
    }

    public static Backend.CallCallback create(Backend.DeleteTripCallback cb) {
        return new DeleteTripHandler(cb);
    }

    @Override
	public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onDeleteTripReply(callback, success, json, error);
    }
}
