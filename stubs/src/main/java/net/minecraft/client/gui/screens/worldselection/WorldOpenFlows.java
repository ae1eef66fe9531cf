// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: creates and opens singleplayer worlds through the host.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    /** Set by the launcher: starts the integrated server for a save folder (with creation settings, or null to load). */
    public static volatile BiConsumer<String, WorldCreationUiState> opener;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {}

    public void createFreshLevel(WorldCreationUiState settings) { open(settings.getTargetFolder(), settings, null); }

    public void openWorld(String folder, Runnable onCancel) { open(folder, null, onCancel); }

    private void open(String folder, WorldCreationUiState settings, Runnable onCancel) {
        BiConsumer<String, WorldCreationUiState> target = opener;
        if (target != null) target.accept(folder, settings);
        else if (onCancel != null) onCancel.run();
    }
}
