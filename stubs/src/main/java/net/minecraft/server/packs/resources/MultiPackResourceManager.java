// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: answers from a map of resources given by the host.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/**
 * Serves a sorted copy of the map it is given instead of stacking packs, so later changes to that
 * map are not seen.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final Map<ResourceLocation, Resource> resources;

    public MultiPackResourceManager(Map<ResourceLocation, Resource> resources) { this.resources = new TreeMap<>(resources); }

    @Override public Optional<Resource> getResource(ResourceLocation id) { return Optional.ofNullable(resources.get(id)); }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        resources.forEach((id, resource) -> { if (id.getPath().startsWith(prefix) && filter.test(id)) found.put(id, resource); });
        return found;
    }
}
