/*
 * Stand-in for the chat SDK's message part (the SDK is not served): a MIME type and its bytes.
 * LayerClient.newMessagePart(text) makes a "text/plain" part in UTF-8.
 */
package com.layer.sdk.messaging;

public class MessagePart {
    public static final String MIME_TYPE_TEXT = "text/plain";

    private final String mimeType;
    private final byte[] data;

    public MessagePart(String mimeType, byte[] data) {
        this.mimeType = mimeType;
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }
}
