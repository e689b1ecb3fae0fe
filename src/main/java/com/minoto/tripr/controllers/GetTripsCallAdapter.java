package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetTripsCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onGetTripsReply unchanged.
 */
final class GetTripsCallAdapter implements Backend.CallCallback {
  private final Backend.GetTripsCallback callback;

  private GetTripsCallAdapter(final Backend.GetTripsCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetTripsCallback callback) {
    return new GetTripsCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetTripsReply(callback, success, payload, error);
  }
}
