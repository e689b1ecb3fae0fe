package com.minoto.tripr.controllers;

import com.minoto.tripr.interfaces.AppCompatActivityWithProgressDialog;

/**
 * Acts as the UserLogoutCallback for one logout, holding the Backend, the dialog activity and two
 * strings until done fires. All four then go, ahead of the success flag and message, to
 * backend.onLogoutDone.
 */
final class UserLogoutCallbackAdapter implements Backend.UserLogoutCallback {
  private final Backend backend;

  private final AppCompatActivityWithProgressDialog dialog;

  private final String first;

  private final String second;

  private UserLogoutCallbackAdapter(final Backend backend,
      final AppCompatActivityWithProgressDialog dialog, final String first, final String second) {
    this.backend = backend;
    this.dialog = dialog;
    this.first = first;
    this.second = second;
  }

  public static Backend.UserLogoutCallback create(final Backend backend,
      final AppCompatActivityWithProgressDialog dialog, final String first, final String second) {
    return new UserLogoutCallbackAdapter(backend, dialog, first, second);
  }

  @Override
  public void done(boolean success, final String message) {
    backend.onLogoutDone(dialog, first, second, success, message);
  }
}
