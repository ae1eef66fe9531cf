// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: a player's advancement progress (kept in memory).
package net.minecraft.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private final Set<AdvancementHolder> progressChanged = new HashSet<>();
    private final Set<AdvancementNode> rootsToUpdate = new HashSet<>();
    private final ServerPlayer player;
    private AdvancementHolder lastSelectedTab;
    private boolean isFirstPacket = true;
    private boolean listening;

    public PlayerAdvancements(ServerPlayer player, ServerAdvancementManager manager) {
        this.player = player;
        registerListeners(manager);
    }


    public void stopListening() { listening = false; }

    private void registerListeners(ServerAdvancementManager manager) {
        // Unlike Minecraft, no criterion triggers are registered; each known advancement only gets
        // fresh progress.
        for (AdvancementHolder advancement : manager.getAllAdvancements()) progress.putIfAbsent(advancement, new AdvancementProgress());
        listening = true;
    }
}
