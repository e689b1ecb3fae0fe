/*
 * Stand-in for the chat SDK's sync Event record (the SDK is not served). It holds only what its
 * subclass com.layer.transport.c.c_2 uses: the client id bytes in field m, read by q() and r().
 */
package com.layer.transport.thrift.sync;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Event {
    /** The event's client id, 16 bytes, or null when unset. */
    public ByteBuffer m;

    public Event() {
    }

    /** Copies the other event's fields. */
    public Event(Event other) {
        this.m = other.m == null ? null : ByteBuffer.wrap(bytes(other.m));
    }

    /** The client id bytes, or null. */
    public byte[] q() {
        return m == null ? null : bytes(m);
    }

    /** Whether the client id is set. */
    public boolean r() {
        return m != null;
    }

    static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] result = new byte[copy.remaining()];
        copy.get(result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;
        return Arrays.equals(q(), ((Event) o).q());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(q());
    }

    @Override
    public String toString() {
        return "Event{m=" + (m == null ? "null" : Arrays.toString(q())) + "}";
    }
}
