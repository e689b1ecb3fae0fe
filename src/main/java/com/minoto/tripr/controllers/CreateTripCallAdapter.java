package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a CreateTripCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onCreateTripReply unchanged.
 */
final class CreateTripCallAdapter implements Backend.CallCallback {
  private final Backend.CreateTripCallback callback;

  private CreateTripCallAdapter(final Backend.CreateTripCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.CreateTripCallback callback) {
    return new CreateTripCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onCreateTripReply(callback, success, payload, error);
  }
}
