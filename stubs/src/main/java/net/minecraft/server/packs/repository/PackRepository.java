// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: pack ids ("vanilla" and file/<folder> from the resource-pack folder) and the selection.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Looks only at one folder on disk instead of Minecraft's repository sources, and reloads as soon
 * as it is built.
 */
public class PackRepository {
    private final Path packDirectory;
    private final Set<String> available = new LinkedHashSet<>();
    private List<String> selected = new ArrayList<>(List.of("vanilla"));

    public PackRepository(Path packDirectory) {
        this.packDirectory = packDirectory;
        reload();
    }

    /** Lists "vanilla" and every folder or zip in the pack directory that has a pack.mcmeta. */
    public void reload() {
        available.clear();
        available.add("vanilla");
        if (Files.isDirectory(packDirectory)) {
            try (Stream<Path> packs = Files.list(packDirectory)) {
                // A name ending in .zip is listed without its contents being checked, while a
                // folder is listed only if it holds a pack.mcmeta.
                packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta")) || pack.toString().endsWith(".zip"))
                        .sorted().forEach(pack -> available.add("file/" + pack.getFileName()));
            } catch (IOException ignored) {
            }
        }
        selected.retainAll(available);
    }

    public boolean isAvailable(String id) { return available.contains(id); }
    public Collection<String> getSelectedIds() { return List.copyOf(selected); }
    public void setSelected(Collection<String> ids) { selected = new ArrayList<>(ids.stream().filter(available::contains).distinct().toList()); }
}
