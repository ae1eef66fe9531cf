// Stand-in for Minecraft's net.minecraft.client.Options: the client options the mod reads and sets, saved to options.txt.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private final File optionsFile;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();

    /**
     * This stub never reads options.txt, so each option starts at its default, unlike the game,
     * whose Options loads the file when it is built.
     */
    public Options(Minecraft minecraft, File gameDirectory) { optionsFile = new File(gameDirectory, "options.txt"); }

    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }

    public void save() {
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.writeString(optionsFile.toPath(), "lang:" + languageCode + "\nguiScale:" + guiScale.get() + "\nforceUnicodeFont:" + forceUnicodeFont.get()
                    + "\nfullscreen:" + fullscreen.get() + "\nresourcePacks:" + resourcePacks + "\nincompatibleResourcePacks:" + incompatibleResourcePacks + "\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }
}
