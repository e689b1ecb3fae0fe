package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetPostsCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onGetPostsReply unchanged.
 */
final class GetPostsCallAdapter implements Backend.CallCallback {
  private final Backend.GetPostsCallback callback;

  private GetPostsCallAdapter(final Backend.GetPostsCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetPostsCallback callback) {
    return new GetPostsCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetPostsReply(callback, success, payload, error);
  }
}
