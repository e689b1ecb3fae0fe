package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetTripCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onGetTripReply unchanged.
 */
final class GetTripCallAdapter implements Backend.CallCallback {
  private final Backend.GetTripCallback callback;

  private GetTripCallAdapter(final Backend.GetTripCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetTripCallback callback) {
    return new GetTripCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetTripReply(callback, success, payload, error);
  }
}
