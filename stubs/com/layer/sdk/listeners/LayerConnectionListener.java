/*
 * Stand-in for the chat SDK's connection listener (the SDK is not served). LayerClient calls it on
 * the main thread.
 */
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

public interface LayerConnectionListener {
    void onConnectionConnected(LayerClient client);

    void onConnectionDisconnected(LayerClient client);

    void onConnectionError(LayerClient client, LayerException e);
}
