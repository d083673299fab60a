package com.dormerix.timer.objects;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mutable holder of a server id, shared between the objects that refer to the same thing. A null
 * id means the object is not on the server yet; the upload writes the server id into the holder in
 * place, so every object holding this instance sees it.
 *
 * An id made with createLocal() also carries a local key. Two holders are equal when both have a
 * server id and the ids match, or else when both carry the same local key. The hash is taken from
 * the server id when there is one, otherwise from the local key, and is kept once computed, so a
 * local id stays findable as a map key after its server id is filled in. A holder that received
 * its server id after it was hashed and a fresh holder of that server id are equal but hash apart
 * until the state is loaded again.
 */
public class ID {
    public Long id;

    /** Negative and unique per local object, 0 for ids that came from the server. */
    private long localKey;

    private transient Integer hash;

    private ID() {
        this.id = null;
        this.localKey = 0;
    }

    public ID(Long id) {
        this.id = id;
        this.localKey = 0;
    }

    /**
     * A new id for an object that only exists on this device so far. The local key is random and
     * saved with the holder, so it stays distinct from other local ids across restarts. It stays
     * below -2^32 so it never meets a server id or a small sentinel such as -1.
     */
    public static ID createLocal() {
        var out = new ID(null);
        out.localKey = -ThreadLocalRandom.current().nextLong(1L << 32, Long.MAX_VALUE);
        return out;
    }

    /**
     * A holder for a reference read from a schema: null when there is no id, the given holder
     * when it already has this id, otherwise a new one. Holders are replaced rather than written
     * in place, because they may be another object's own ID.
     */
    static ID holderFor(ID holder, Long serverId) {
        if (serverId == null) {
            return null;
        }

        if (holder != null && serverId.equals(holder.id)) {
            return holder;
        }

        return new ID(serverId);
    }

    /**
     * The scoring id: the server id when known, otherwise the local key, so unsaved runs and
     * entries are scored apart from each other. An empty holder gives null.
     */
    public com.dormerix.timing_core.dto.ID toTimingID() {
        if (id != null) {
            return new com.dormerix.timing_core.dto.ID(id);
        }

        if (localKey != 0) {
            return new com.dormerix.timing_core.dto.ID(localKey);
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ID other)) {
            return false;
        }

        if (id != null && other.id != null) {
            return id.equals(other.id);
        }

        if (localKey != 0 || other.localKey != 0) {
            return localKey == other.localKey;
        }

        // Two empty holders both mean "none".
        return id == null && other.id == null;
    }

    @Override
    public int hashCode() {
        if (hash == null) {
            hash = id != null ? id.hashCode() : Long.hashCode(localKey);
        }

        return hash;
    }

    @Override
    public String toString() {
        return id != null ? id.toString() : "local" + localKey;
    }
}
