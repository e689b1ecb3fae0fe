package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetEventPhotoCallback as a CallCallback, so each done result is passed with the callback
 * to Backend.onGetEventPhotoReply unchanged.
 */
final class GetEventPhotoCallAdapter implements Backend.CallCallback {
  private final Backend.GetEventPhotoCallback callback;

  private GetEventPhotoCallAdapter(final Backend.GetEventPhotoCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetEventPhotoCallback callback) {
    return new GetEventPhotoCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetEventPhotoReply(callback, success, payload, error);
  }
}
