package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a DeletePostCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onDeletePostReply unchanged.
 */
final class DeletePostCallAdapter implements Backend.CallCallback {
  private final Backend.DeletePostCallback callback;

  private DeletePostCallAdapter(final Backend.DeletePostCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.DeletePostCallback callback) {
    return new DeletePostCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onDeletePostReply(callback, success, payload, error);
  }
}
