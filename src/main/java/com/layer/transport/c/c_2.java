package com.layer.transport.c;

import com.layer.transport.thrift.sync.Event;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * {@link Event} with added fields for local persistence.
 *
 */
public final class c_2 extends Event {

    /**
     * Stays null until set; neither public constructor supplies an id.
     */
    private Long mDatabaseId = null;
    private Long mStreamDatabaseId;
    private UUID mStreamId;

    private c_2(Long databaseId) {
        super();
        mDatabaseId = databaseId;
    }

    public c_2() {
        this((Long) null);
    }

    /**
     * Event fields come from the given event; the stream id and stream database id start as null.
     */
    private c_2(Long databaseId, Event event) {
        super(event);
        mDatabaseId = databaseId;
    }

    public c_2(Event event) {
        this((Long) null, event);
    }

    public final Long a() {
        return mDatabaseId;
    }

    public final void a(Long databaseId) {
        mDatabaseId = databaseId;
    }

    public final Long b() {
        return mStreamDatabaseId;
    }

    public final void b(Long streamDatabaseId) {
        mStreamDatabaseId = streamDatabaseId;
    }

    public final UUID c() {
        return mStreamId;
    }

    public final void a(UUID streamId) {
        mStreamId = streamId;
    }


    /**
     * Returns null when r() is false instead of converting q().
     */
    public final UUID d() {
        return r() ? com.layer.transport.d.c_2.a(super.q()) : null;
    }

    /**
     * A null clientId clears m to null instead of wrapping bytes.
     */
    public final void b(UUID clientId) {
        byte[] clientIdBytes = clientId == null ? null : com.layer.transport.d.c_2.a(clientId);
        m = clientIdBytes != null ? ByteBuffer.wrap(clientIdBytes) : null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof c_2)) return false;
        // Equality needs Event equality plus the three local fields, so one event stored under two
        // database ids gives two unequal objects.
        if (!super.equals(o)) return false;

        c_2 event = (c_2) o;

        if (mDatabaseId != null ? !mDatabaseId.equals(event.mDatabaseId) : event.mDatabaseId != null)
            return false;
        if (mStreamDatabaseId != null ? !mStreamDatabaseId.equals(event.mStreamDatabaseId) : event.mStreamDatabaseId != null)
            return false;
        return !(mStreamId != null ? !mStreamId.equals(event.mStreamId) : event.mStreamId != null);

    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // Same fields as equals, so equal objects hash equally; a null field adds 0 before the
        // next multiply by 31.
        result = 31 * result + (mDatabaseId != null ? mDatabaseId.hashCode() : 0);
        result = 31 * result + (mStreamDatabaseId != null ? mStreamDatabaseId.hashCode() : 0);
        result = 31 * result + (mStreamId != null ? mStreamId.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Event{" +
                "mDatabaseId=" + mDatabaseId +
                ", mStreamDatabaseId=" + mStreamDatabaseId +
                ", mStreamId=" + mStreamId +
                "} extends " + super.toString();
    }
}
