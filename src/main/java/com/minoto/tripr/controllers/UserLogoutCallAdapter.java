/*
 * Adapts a UserLogoutCallback to CallCallback for one logout call; unlike the static adapters it
 * holds a Backend instance, and done forwards the callback with the unchanged flag, payload and
 * error to that instance's onUserLogoutReply.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

final class UserLogoutCallAdapter implements Backend.CallCallback {
  private final Backend backend;

  private final Backend.UserLogoutCallback callback;

  private UserLogoutCallAdapter(final Backend backend, final Backend.UserLogoutCallback callback) {
    this.backend = backend;
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend backend,
      final Backend.UserLogoutCallback callback) {
    return new UserLogoutCallAdapter(backend, callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    backend.onUserLogoutReply(callback, success, payload, error);
  }
}
