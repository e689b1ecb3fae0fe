/*
 * Stand-in for the chat SDK's exception type (the SDK is not served): the error a connection or
 * authentication listener is given.
 */
package com.layer.sdk.exceptions;

public class LayerException extends Exception {
    public LayerException(String message) {
        super(message);
    }

    public LayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
