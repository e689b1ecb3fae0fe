package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetMapDataCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onGetMapDataReply unchanged.
 */
final class GetMapDataCallAdapter implements Backend.CallCallback {
  private final Backend.GetMapDataCallback callback;

  private GetMapDataCallAdapter(final Backend.GetMapDataCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetMapDataCallback callback) {
    return new GetMapDataCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetMapDataReply(callback, success, payload, error);
  }
}
