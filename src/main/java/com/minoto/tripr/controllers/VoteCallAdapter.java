package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a VoteCallback as a CallCallback, so each done result is passed with the callback to
 * Backend.onVoteReply unchanged.
 */
final class VoteCallAdapter implements Backend.CallCallback {
  private final Backend.VoteCallback callback;

  private VoteCallAdapter(final Backend.VoteCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.VoteCallback callback) {
    return new VoteCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onVoteReply(callback, success, payload, error);
  }
}
