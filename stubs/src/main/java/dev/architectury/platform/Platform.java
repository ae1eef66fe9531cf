// Stand-in for Architectury's dev.architectury.platform.Platform: game/config folders and the loaded-mod list the launcher fills.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Platform {
    /**
     * Empty until addMod is called, unlike Architectury, which lists the mods the mod loader has
     * loaded.
     */
    private static final List<Mod> MODS = new CopyOnWriteArrayList<>();
    /**
     * Starts as the working directory unless setGameFolder is called, unlike Architectury, which
     * takes the game folder from the mod loader.
     */
    private static volatile Path gameFolder = Path.of("").toAbsolutePath();

    private Platform() {}

    public static Path getGameFolder() { return gameFolder; }

    public static Path getConfigFolder() { return gameFolder.resolve("config"); }

    public static boolean isModLoaded(String id) { return getOptionalMod(id).isPresent(); }

    public static Optional<Mod> getOptionalMod(String id) {
        return MODS.stream().filter(mod -> mod.getModId().equals(id)).findFirst();
    }

    public static Mod getMod(String id) {
        return getOptionalMod(id).orElseThrow(() -> new NoSuchElementException("No mod with id " + id));
    }

    public static Collection<Mod> getMods() { return List.copyOf(MODS); }

    // Launcher side: sets the game directory (--gameDir) and adds each mod it loads.
    public static void setGameFolder(Path folder) { gameFolder = folder.toAbsolutePath().normalize(); }

    public static Mod addMod(String id, String version, String name, List<Path> paths) {
        Mod mod = new Loaded(id, version, name, List.copyOf(paths));
        MODS.removeIf(existing -> existing.getModId().equals(id));
        MODS.add(mod);
        return mod;
    }

    private record Loaded(String getModId, String getVersion, String getName, List<Path> getFilePaths) implements Mod {}
}
