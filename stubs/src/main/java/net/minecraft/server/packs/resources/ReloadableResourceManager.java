// Stand-in for Minecraft's net.minecraft.server.packs.resources.ReloadableResourceManager: the client's resources plus the listeners run on each reload.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps one fixed manager: reload runs the listeners on the calling thread and passes this
 * manager, while Minecraft's reload is asynchronous and rebuilds from packs.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new CopyOnWriteArrayList<>();
    private final ResourceManager resources;

    public ReloadableResourceManager(ResourceManager resources) { this.resources = resources; }

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** Host: runs every listener, in registration order. */
    public void reload() {
        for (PreparableReloadListener listener : listeners) listener.reload(this);
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) { return resources.getResource(id); }
    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return resources.listResources(path, filter); }
}
