package com.minoto.tripr.controllers;

/**
 * Presents a GetDestinationPhotoCallback as a GetPlacePhotoCallback, so both image strings and the
 * flag go with it to Backend.onDestinationPlacePhoto.
 */
final class GetPlacePhotoCallbackAdapter implements Backend.GetPlacePhotoCallback {
  private final Backend.GetDestinationPhotoCallback callback;

  private GetPlacePhotoCallbackAdapter(final Backend.GetDestinationPhotoCallback callback) {
    this.callback = callback;
  }

  public static Backend.GetPlacePhotoCallback create(
      final Backend.GetDestinationPhotoCallback callback) {
    return new GetPlacePhotoCallbackAdapter(callback);
  }

  @Override
  public void done(boolean success, final String smallImage, final String largeImage) {
    Backend.onDestinationPlacePhoto(callback, success, smallImage, largeImage);
  }
}
