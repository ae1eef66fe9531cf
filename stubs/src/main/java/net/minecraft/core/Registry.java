// Stand-in for Minecraft's net.minecraft.core.Registry: a registry that holds what was registered and answers look-ups.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Holder<T> wrapAsHolder(T value);

    default Stream<T> stream() { return java.util.stream.StreamSupport.stream(spliterator(), false); }

    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, id, value).value();
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<? super T> registry, ResourceLocation id, T value) {
        // Any registry that is not a MappedRegistry fails this cast, where Minecraft registers
        // into any writable registry.
        MappedRegistry<T> target = (MappedRegistry<T>) registry;
        return target.register(ResourceKey.create(target.key(), id), value);
    }
}
