package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps an EditTripCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onEditTripReply unchanged.
 */
final class EditTripCallAdapter implements Backend.CallCallback {
  private final Backend.EditTripCallback callback;

  private EditTripCallAdapter(final Backend.EditTripCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.EditTripCallback callback) {
    return new EditTripCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onEditTripReply(callback, success, payload, error);
  }
}
