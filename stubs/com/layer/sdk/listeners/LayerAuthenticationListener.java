/*
 * Stand-in for the chat SDK's authentication listener (the SDK is not served). LayerClient calls
 * it on the main thread.
 */
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

public interface LayerAuthenticationListener {
    /** The chat service asks for an identity token made for this nonce. */
    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticated(LayerClient client, String userId);

    void onAuthenticationError(LayerClient client, LayerException e);

    void onDeauthenticated(LayerClient client);
}
