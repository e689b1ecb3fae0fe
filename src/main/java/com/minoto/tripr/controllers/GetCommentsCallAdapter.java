package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetCommentsCallback as a CallCallback, so each done result is passed with the callback
 * to Backend.onGetCommentsReply unchanged.
 */
final class GetCommentsCallAdapter implements Backend.CallCallback {
  private final Backend.GetCommentsCallback callback;

  private GetCommentsCallAdapter(final Backend.GetCommentsCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetCommentsCallback callback) {
    return new GetCommentsCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetCommentsReply(callback, success, payload, error);
  }
}
