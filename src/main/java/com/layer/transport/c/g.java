/*
 * Extends Stream with a local database id and min/max synced sequence numbers. Getters b, c and f
 * turn parent byte fields into UUIDs through com.layer.transport.d.c_2, but only when the matching
 * presence check (h, m or r) is true; otherwise they return null. a(UUID) writes the parent's
 * field e directly as a wrapped byte array. Equality and hash combine the parent's with the
 * database id only, ignoring the sequence bounds.
 */
package com.layer.transport.c;

import com.layer.transport.thrift.sync.Stream;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * {@link Stream} with added fields for local persistence.
 *
 */
public final class g extends Stream {

    private Long mDatabaseId = null;
    private Integer mMinSyncedSeq;
    private Integer mMaxSyncedSeq;

    public g() {
        // Delegates to the private constructor with a null database id.
        this((Long) null);
    }

    private g(Long databaseId) {
        super();
        mDatabaseId = databaseId;
    }

    public g(Stream stream) {
        // Copies a plain Stream. The database id stays null and both sequence bounds stay unset.
        super(stream);
    }

    public final Long a() {
        return mDatabaseId;
    }

    public final void a(Long databaseID) {
        mDatabaseId = databaseID;
    }

    public final UUID b() {
        // Returns null when h() is false, rather than converting absent bytes.
        return h() ? com.layer.transport.d.c_2.a(super.g()) : null;
    }

    public final UUID c() {
        return m() ? com.layer.transport.d.c_2.a(super.l()) : null;
    }

    public final void a(UUID clientId) {
        // A null UUID clears e to null instead of wrapping an empty array.
        byte[] clientIdBytes = clientId == null ? null : com.layer.transport.d.c_2.a(clientId);
        e = clientIdBytes != null ? ByteBuffer.wrap(clientIdBytes) : null;
    }

    public final Integer d() {
        return mMinSyncedSeq;
    }

    public final void a(Integer minSyncedSeq) {
        this.mMinSyncedSeq = minSyncedSeq;
    }

    public final Integer e() {
        return mMaxSyncedSeq;
    }

    public final void b(Integer maxSyncedSeq) {
        this.mMaxSyncedSeq = maxSyncedSeq;
    }

    public final UUID f() {
        return r() ? com.layer.transport.d.c_2.a(super.q()) : null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof g)) return false;
        if (!super.equals(o)) return false;

        g stream = (g) o;

        // True when both database ids are null or both are equal. mMinSyncedSeq and mMaxSyncedSeq
        // take no part in this comparison.
        return !(mDatabaseId != null ? !mDatabaseId.equals(stream.mDatabaseId) : stream.mDatabaseId != null);

    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // A null database id contributes 0, which agrees with equals treating two null ids as
        // equal.
        result = 31 * result + (mDatabaseId != null ? mDatabaseId.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Stream{" +
                "mDatabaseId=" + mDatabaseId +
                "} extends " + super.toString();
    }
}
