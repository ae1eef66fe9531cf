// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the loaded advancements (none are loaded by the stand-in).
package net.minecraft.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new ConcurrentHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
