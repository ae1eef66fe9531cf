/*
 * Reply payload that pairs one worldgen entry with its request id and revision.
 */
package com.garvelia.tensura_framework_control.network;

import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

public record WorldgenDetail(
    long request,
    String revision,
    WorldgenEntry entry,
    boolean truncated
) {
}
