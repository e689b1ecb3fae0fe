/*
 * Wraps a UserLoginCallback for the generic CallCallback; it needs the Backend instance because
 * done calls its instance method onUserLoginReply with the unchanged reply.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

final class UserLoginHandler implements Backend.CallCallback {

	private final Backend backend;
    private final Backend.UserLoginCallback callback;

    private UserLoginHandler(Backend backend, Backend.UserLoginCallback callback) {
		this.backend = backend;
        this.callback = callback;
    }

    /**
     * The only way to build one, since the constructor is private; both arguments are stored as
     * given.
     */
    public static Backend.CallCallback create(Backend backend, Backend.UserLoginCallback callback) {
        return new UserLoginHandler(backend, callback);
    }

    @Override
	public void done(boolean success, JavaJson json, Backend.BackendError error) {
		backend.onUserLoginReply(callback, success, json, error);
    }
}
