package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a PostCommentCallback as a CallCallback, so each done result is passed with the callback
 * to Backend.onPostCommentReply unchanged.
 */
final class PostCommentCallAdapter implements Backend.CallCallback {
  private final Backend.PostCommentCallback callback;

  private PostCommentCallAdapter(final Backend.PostCommentCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.PostCommentCallback callback) {
    return new PostCommentCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onPostCommentReply(callback, success, payload, error);
  }
}
