// Stand-in for Architectury's dev.architectury.registry.registries.RegistrarManager: creates working registrars.
package dev.architectury.registry.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistrarManager {
    private RegistrarManager() {}

    public static RegistrarManager get(String modId) { return new RegistrarManager(); }

    @SafeVarargs
    public final <T> RegistrarBuilder<T> builder(ResourceLocation registryId, T... typeGetter) {
        // The registry id is ignored, and each builder yields a new in-memory registrar, unlike
        // Architectury, which creates a game registry under that id.
        return new RegistrarBuilder<>();
    }

    // Entries are created at registration and kept in registration order.
    static final class Simple<T> implements Registrar<T> {
        private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
        private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

        @Override
        public synchronized <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
            E entry = supplier.get();
            entries.put(id, entry);
            ids.put(entry, id);
            return new RegistrySupplier<>() {
                @Override public ResourceLocation getId() { return id; }
                @Override public E get() { return entry; }
            };
        }

        @Override public synchronized T get(ResourceLocation id) { return entries.get(id); }

        @Override public synchronized ResourceLocation getId(T entry) { return ids.get(entry); }

        @Override public synchronized boolean contains(ResourceLocation id) { return entries.containsKey(id); }

        @Override public synchronized Set<ResourceLocation> getIds() { return Collections.unmodifiableSet(entries.keySet()); }

        @Override public synchronized Iterator<T> iterator() { return List.copyOf(entries.values()).iterator(); }
    }
}
