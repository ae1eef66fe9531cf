// Stand-in for Architectury's dev.architectury.platform.Mod: a loaded mod's id, version, name and files.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.List;

public interface Mod {
    String getModId();

    String getVersion();

    String getName();

    List<Path> getFilePaths();
}
