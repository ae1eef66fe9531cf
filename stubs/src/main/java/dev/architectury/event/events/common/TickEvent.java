// Stand-in for Architectury's dev.architectury.event.events.common.TickEvent: server tick events.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_PRE = EventFactory.createLoop();
    Event<Server> SERVER_POST = EventFactory.createLoop();

    interface Server {
        void tick(MinecraftServer instance);
    }
}
