// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: the saves folder.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    /**
     * Keeps only this path; Minecraft's also sets a backups folder.
     */
    public static LevelStorageSource createDefault(Path savesDirectory) { return new LevelStorageSource(savesDirectory); }

    public Path getBaseDir() { return baseDir; }
}
