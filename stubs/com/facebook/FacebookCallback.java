// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (the sign-in service is not served here).
package com.facebook;

/**
 * Receives the outcome of a Facebook operation such as a login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
