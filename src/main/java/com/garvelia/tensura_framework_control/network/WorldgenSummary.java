/*
 * An immutable page row built by WorldgenProtocol's page decoder; key() gives the kind:id form
 * that decoder deduplicates on.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.List;

public record WorldgenSummary(String kind, String id, String source, String authority,
                              List<String> relatedEntityIds, String summary) {
    public WorldgenSummary {
        relatedEntityIds = List.copyOf(relatedEntityIds);
    }

    public String key() {
        return kind + ":" + id;
    }
}
