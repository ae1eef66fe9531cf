// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState: the settings of a world being created.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.Difficulty;

public class WorldCreationUiState {
    private final Path savesDirectory;
    private String name = "New World", seed = "", targetFolder;
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowCommands;

    public WorldCreationUiState(Path savesDirectory) {
        this.savesDirectory = savesDirectory;
        setName(name);
    }

    /** The folder is the name with unsafe characters replaced, made unique among existing saves. */
    public void setName(String name) {
        this.name = name;
        String base = name.replaceAll("[^A-Za-z0-9 _.-]", "_").trim();
        if (base.isEmpty()) base = "World";
        String folder = base;
        for (int i = 1; Files.exists(savesDirectory.resolve(folder)); i++) folder = base + " (" + i + ")";
        targetFolder = folder;
    }

    public String getName() { return name; }
    public String getTargetFolder() { return targetFolder; }
    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }
    public SelectedGameMode getGameMode() { return gameMode; }
    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }
    public boolean isAllowCommands() { return allowCommands; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setSeed(String seed) { this.seed = seed; }
    public String getSeed() { return seed; }

    public enum SelectedGameMode { SURVIVAL, HARDCORE, CREATIVE, DEBUG }
}
