/*
 * Delays race skill handling for respawning players until the end of the next server tick. A
 * respawn that is not an End exit queues the player's UUID, and the post-tick handler drains the
 * queue and calls RaceSkillHooks.respawn for each player who is still online. Server stop clears
 * the queue, and each call to init registers all three listeners again.
 */
package com.garvelia.tensura_framework_control.framework;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RaceRespawnQueue {
    private static final Set<UUID> PENDING = new HashSet<>();

    private RaceRespawnQueue() {
    }

    public static void init() {
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd, reason) -> {
            if (!conqueredEnd)
                PENDING.add(player.getUUID());
        });
        TickEvent.SERVER_POST.register(server -> {
            // Iterates over a copy because entries are removed from the set inside the loop.
            for (UUID id : Set.copyOf(PENDING)) {
                PENDING.remove(id);
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null)
                    RaceSkillHooks.respawn(player, false);
            }
        });
        LifecycleEvent.SERVER_STOPPED.register(server -> PENDING.clear());
    }
}
