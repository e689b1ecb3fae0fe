package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a PostpostCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onPostPostReply unchanged.
 */
final class PostPostCallAdapter implements Backend.CallCallback {
  private final Backend.PostpostCallback callback;

  private PostPostCallAdapter(final Backend.PostpostCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.PostpostCallback callback) {
    return new PostPostCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onPostPostReply(callback, success, payload, error);
  }
}
