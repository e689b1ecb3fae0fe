/*
 * Wraps a GetProfileCallback for the generic CallCallback; unlike GetProfileCallHandler, it keeps
 * a Backend because done calls the instance method onOwnProfileReply rather than a static one.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

final class GetProfileHandler implements Backend.CallCallback {

	/**
	 * The Backend whose onOwnProfileReply receives the reply; it is fixed at construction.
	 */
	private final Backend backend;
	private final Backend.GetProfileCallback callback;

    private GetProfileHandler(Backend backend, Backend.GetProfileCallback callback) {
		this.backend = backend;
        this.callback = callback;
    }

    public static Backend.CallCallback create(Backend backend, Backend.GetProfileCallback callback) {
        return new GetProfileHandler(backend, callback);
    }

    @Override
	public void done(boolean success, JavaJson json, Backend.BackendError error) {
		backend.onOwnProfileReply(callback, success, json, error);
    }
}
