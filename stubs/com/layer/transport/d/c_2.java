/*
 * Stand-in for the chat SDK's UUID codec (the SDK is not served): a UUID as 16 big-endian bytes,
 * most significant half first, and back.
 */
package com.layer.transport.d;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class c_2 {
    private c_2() {
    }

    public static UUID a(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] a(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }
}
