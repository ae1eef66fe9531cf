/*
 * Rate-limits worldgen queries per player UUID using a nanosecond time supplied by the caller.
 * Entries persist until forget or clear, so departed players count toward the 4096 cap.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class WorldgenQueryLimiter {
    private final Map<UUID, Long> last = new HashMap<>();

    // Allows one query per player every 250 ms (nanosecond clock), tracking at most 4096 players
    boolean acquire(UUID player, long now) {
        Long previous = last.get(player);
        if ((previous != null && now - previous < 250_000_000L)
                || (previous == null && last.size() >= 4096)) {
            return false;
        }
        last.put(player, now);
        return true;
    }

    void forget(UUID player) {
        last.remove(player);
    }

    void clear() {
        last.clear();
    }
}
