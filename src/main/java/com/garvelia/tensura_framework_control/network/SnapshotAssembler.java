/*
 * Rebuilds one snapshot from numbered string chunks. Only one serial is buffered at a time: a
 * higher serial, or a chunk after a timeout, starts a fresh buffer, and serials at or below the
 * last completed or discarded one return null. accept returns null until every index has arrived,
 * then joins the parts in index order into a Document.
 */
package com.garvelia.tensura_framework_control.network;

public final class SnapshotAssembler {
    public static final int CHUNK_SIZE = 4_000;
    /**
     * Together with CHUNK_SIZE this caps a snapshot at 2048 × 4000 = 8,192,000 chars.
     */
    public static final int MAX_CHUNKS = 2048;
    // A transfer is restarted when no chunk arrives within the idle timeout or the whole
    // transfer exceeds the transfer timeout.
    public static final long IDLE_TIMEOUT_NANOS = 30_000_000_000L;
    public static final long TRANSFER_TIMEOUT_NANOS = 120_000_000_000L;
    /**
     * Both start at -1 so that serial 0 is accepted first.
     */
    private long serial = -1;
    private long completed = -1;
    private long started;
    private long progress;
    private long request;
    private String[] parts;
    private int received;
    private boolean open;

    public void reset() {
        completed = -1;
        serial = -1;
        parts = null;
        received = 0;
    }

    public void discardPending() {
        // Chunks of the abandoned snapshot and older ones are ignored from now on.
        completed = Math.max(completed, serial);
        parts = null;
        received = 0;
    }

    /**
     * Chunks sent without a request id are treated as request 0.
     */
    public Document accept(long serial, int total, int index, String part, boolean open, long now) {
        return accept(serial, total, index, part, open, 0, now);
    }

    public Document accept(
        long serial,
        int total,
        int index,
        String part,
        boolean open,
        long request,
        long now
    ) {
        if (serial < 0
            || request < 0
            || total < 1
            || total > MAX_CHUNKS
            || index < 0
            || index >= total
            || part == null
            || part.length() > CHUNK_SIZE) {
            throw new IllegalArgumentException("Invalid snapshot chunk");
        }
        // Chunks of a completed or discarded serial, or of a serial older than the current one,
        // are ignored rather than rejected.
        if (serial <= completed || serial < this.serial) {
            return null;
        }
        // For example, a chunk at 0 s followed by one at 31 s exceeds the 30 s idle timeout, so
        // the earlier parts are dropped and the new chunk becomes the first of a fresh buffer.
        if (serial != this.serial || parts == null || now - progress > IDLE_TIMEOUT_NANOS || now - started > TRANSFER_TIMEOUT_NANOS) {
            this.serial = serial;
            parts = new String[total];
            received = 0;
            this.open = open;
            this.request = request;
            progress = now;
            started = now;
        }
        // All chunks of one transfer must agree on total, open and request; a mismatch throws and
        // leaves the buffer as it was.
        if (parts.length != total || this.open != open || this.request != request) {
            throw new IllegalArgumentException("Inconsistent snapshot chunks");
        }
        // A resent identical chunk is ignored, while different content at the same index throws.
        if (parts[index] != null) {
            if (parts[index].equals(part)) {
                return null;
            }
            throw new IllegalArgumentException("Conflicting snapshot chunk");
        }
        parts[index] = part;
        received++;
        progress = now;
        if (received != total) {
            return null;
        }
        String json = String.join("", parts);
        parts = null;
        // Marking the serial completed makes late duplicates of it return null at the stale check.
        completed = serial;
        return new Document(json, this.open, this.request);
    }

    public record Document(String json, boolean open, long request) {
    }
}
