package com.minoto.tripr.controllers;

import com.minoto.tripr.models.JavaJson;

/**
 * Wraps a GetPlacePhotoCallback as a CallCallback, so each done result is passed with the callback
 * to Backend.onGetPlacePhotoReply unchanged.
 */
final class GetPlacePhotoCallAdapter implements Backend.CallCallback {
  private final Backend.GetPlacePhotoCallback callback;

  private GetPlacePhotoCallAdapter(final Backend.GetPlacePhotoCallback callback) {
    this.callback = callback;
  }

  public static Backend.CallCallback create(final Backend.GetPlacePhotoCallback callback) {
    return new GetPlacePhotoCallAdapter(callback);
  }

  @Override
  public void done(boolean success, final JavaJson payload, final Backend.BackendError error) {
    Backend.onGetPlacePhotoReply(callback, success, payload, error);
  }
}
