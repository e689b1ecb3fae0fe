package com.minoto.tripr.controllers;

/**
 * Presents a GetDestinationPhotoCallback as a GetEventPhotoCallback, so both image strings and the
 * flag go with it to Backend.onDestinationEventPhoto.
 */
final class GetEventPhotoCallbackAdapter implements Backend.GetEventPhotoCallback {
  private final Backend.GetDestinationPhotoCallback callback;

  private GetEventPhotoCallbackAdapter(final Backend.GetDestinationPhotoCallback callback) {
    this.callback = callback;
  }

  public static Backend.GetEventPhotoCallback create(
      final Backend.GetDestinationPhotoCallback callback) {
    return new GetEventPhotoCallbackAdapter(callback);
  }

  @Override
  public void done(boolean success, final String smallImage, final String largeImage) {
    Backend.onDestinationEventPhoto(callback, success, smallImage, largeImage);
  }
}
