// Stand-in for the Facebook SDK's com.facebook.FacebookException (the sign-in service is not served here).
package com.facebook;

/**
 * An error reported by the Facebook stand-in, e.g. a login with no token configured.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
