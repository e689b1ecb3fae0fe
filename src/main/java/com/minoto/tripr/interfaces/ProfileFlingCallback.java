/*
 * Reports a finished operation: onSuccess with no data, or onError with a message.
 */
package com.minoto.tripr.interfaces;

public interface ProfileFlingCallback {
    void onSuccess();
    void onError(String errorMsg);
}
