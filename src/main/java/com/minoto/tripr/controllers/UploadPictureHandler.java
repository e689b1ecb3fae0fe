package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Adapts the generic CallCallback to an UploadPictureCallBack by passing all three result
 * arguments unchanged to Backend.onUploadPictureReply.
 */
final class UploadPictureHandler implements Backend.CallCallback {

    private final Backend.UploadPictureCallBack callback;

    private UploadPictureHandler(Backend.UploadPictureCallBack callback) {
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend.UploadPictureCallBack callback) {
        return new UploadPictureHandler(callback);
    }

    @Override
	public void done(boolean success, JavaJson json, Backend.BackendError error) {
        Backend.onUploadPictureReply(callback, success, json, error);
    }
}
