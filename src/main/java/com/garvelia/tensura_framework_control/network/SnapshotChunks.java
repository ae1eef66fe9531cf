/*
 * Splits a snapshot string into ordered substrings of at most SnapshotAssembler.CHUNK_SIZE
 * characters for transport. It rejects input that is empty, too long, or would need more than
 * SnapshotAssembler.MAX_CHUNKS pieces.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.ArrayList;
import java.util.List;

public final class SnapshotChunks {
    /** Maximum size of a snapshot document in characters. */
    public static final int MAX_DOCUMENT_SIZE = 8 * 1024 * 1000;

    private SnapshotChunks() {
    }

    public static List<String> split(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Empty snapshot");
        }
        if (value.length() > MAX_DOCUMENT_SIZE) {
            throw new IllegalArgumentException("Catalog snapshot exceeds transport limit");
        }
        List<String> parts = new ArrayList<>();
        for (int start = 0; start < value.length(); ) {
            int end = Math.min(value.length(), start + SnapshotAssembler.CHUNK_SIZE);
            // Moving end back one character sends the high surrogate to the next piece, so that
            // piece may be one character short.
            if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))
                    && Character.isLowSurrogate(value.charAt(end))) {
                // Do not orphan a surrogate pair at a chunk boundary.
                end--;
            }
            parts.add(value.substring(start, end));
            start = end;
            // The count is checked after each add, so exactly MAX_CHUNKS pieces still pass.
            if (parts.size() > SnapshotAssembler.MAX_CHUNKS) {
                throw new IllegalArgumentException("Catalog snapshot exceeds transport limit");
            }
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(parts);
    }
}
