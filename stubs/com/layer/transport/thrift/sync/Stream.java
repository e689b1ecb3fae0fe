/*
 * Stand-in for the chat SDK's sync Stream record (the SDK is not served). It holds only what its
 * subclass com.layer.transport.c.g uses: two id fields read by g()/h() and l()/m(), and the
 * client id in field e, read by q() and r().
 */
package com.layer.transport.thrift.sync;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class Stream {
    /** The stream id, 16 bytes, or null. */
    public ByteBuffer a;
    /** The id of the stream's first event, 16 bytes, or null. */
    public ByteBuffer b;
    /** The stream's client id, 16 bytes, or null. */
    public ByteBuffer e;

    public Stream() {
    }

    /** Copies the other stream's fields. */
    public Stream(Stream other) {
        this.a = copy(other.a);
        this.b = copy(other.b);
        this.e = copy(other.e);
    }

    private static ByteBuffer copy(ByteBuffer buffer) {
        return buffer == null ? null : ByteBuffer.wrap(Event.bytes(buffer));
    }

    public byte[] g() {
        return a == null ? null : Event.bytes(a);
    }

    public boolean h() {
        return a != null;
    }

    public byte[] l() {
        return b == null ? null : Event.bytes(b);
    }

    public boolean m() {
        return b != null;
    }

    public byte[] q() {
        return e == null ? null : Event.bytes(e);
    }

    public boolean r() {
        return e != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stream)) return false;
        Stream other = (Stream) o;
        return Arrays.equals(g(), other.g()) && Arrays.equals(l(), other.l()) && Arrays.equals(q(), other.q());
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(g()), Arrays.hashCode(l()), Arrays.hashCode(q()));
    }

    @Override
    public String toString() {
        return "Stream{a=" + Arrays.toString(g()) + ", b=" + Arrays.toString(l()) + ", e=" + Arrays.toString(q()) + "}";
    }
}
