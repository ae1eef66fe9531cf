// Stand-in for Tensura's io.github.manasmods.tensura.event.TensuraEntityEvents: the event for freshly generated living entities.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraEntityEvents {
    public static final Event<AddFresh> ADD_FRESH = EventFactory.createEventResult();

    private TensuraEntityEvents() {}

    @FunctionalInterface
    public interface AddFresh {
        EventResult add(LivingEntity entity, ServerLevel level);
    }
}
