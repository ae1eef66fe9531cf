/*
 * One page of directory results; the compact constructor stores unmodifiable copies of both lists,
 * and List.copyOf rejects null lists or elements.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.List;

public record WorldgenPage(
        long request,
        String revision,
        int cursor,
        int nextCursor,
        int total,
        List<WorldgenSummary> entries,
        boolean partial,
        List<String> diagnostics
) {
    public WorldgenPage {
        entries = List.copyOf(entries);
        diagnostics = List.copyOf(diagnostics);
    }
}
