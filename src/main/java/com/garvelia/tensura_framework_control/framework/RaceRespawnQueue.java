package com.garvelia.tensura_framework_control.framework;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

public final class RaceRespawnQueue {
    private static final Set<UUID> PENDING = new HashSet<>();

    private RaceRespawnQueue() {
    }

    public static void init() {
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd, reason) -> {
            if (!conqueredEnd)
                PENDING.add(player.method_5667());
        });
        TickEvent.SERVER_POST.register(server -> {
            for (UUID id : Set.copyOf(PENDING)) {
                PENDING.remove(id);
                class_3222 player = server.method_3760().method_14602(id);
                if (player != null)
                    RaceSkillHooks.respawn(player, false);
            }
        });
        LifecycleEvent.SERVER_STOPPED.register(server -> PENDING.clear());
    }
}
