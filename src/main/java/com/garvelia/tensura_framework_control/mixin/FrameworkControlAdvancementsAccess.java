/*
 * Opens a player's advancement tracker to outside code. It exposes the per-advancement progress,
 * the sets that decide which advancements and roots are shown and resent, the selected tab and the
 * first-packet flag. It also gives a way to re-run listener registration against a server
 * advancement tree.
 */
package com.garvelia.tensura_framework_control.mixin;

import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerAdvancements.class)
public interface FrameworkControlAdvancementsAccess {
    /**
     * Mixin accessors return the field itself, so edits to this map change the player's live
     * progress.
     */
    @Accessor("progress") Map<AdvancementHolder, AdvancementProgress> frameworkControl$progress();
    @Accessor("visible") Set<AdvancementHolder> frameworkControl$visible();
    @Accessor("progressChanged") Set<AdvancementHolder> frameworkControl$changed();
    @Accessor("rootsToUpdate") Set<AdvancementNode> frameworkControl$roots();
    @Accessor("lastSelectedTab") AdvancementHolder frameworkControl$selected();
    /**
     * The setter pairs with the getter above on the same field.
     */
    @Accessor("lastSelectedTab") void frameworkControl$selected(AdvancementHolder tab);
    @Accessor("isFirstPacket") boolean frameworkControl$firstPacket();
    @Accessor("isFirstPacket") void frameworkControl$firstPacket(boolean value);
    /**
     * This calls the private registerListeners directly with the tree passed in.
     */
    @Invoker("registerListeners") void frameworkControl$registerListeners(ServerAdvancementManager tree);
}
