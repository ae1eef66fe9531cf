// Stand-in for Architectury's dev.architectury.registry.registries.Registrar: a working id-to-entry registry.
package dev.architectury.registry.registries;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public interface Registrar<T> extends Iterable<T> {
    <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier);

    T get(ResourceLocation id);

    ResourceLocation getId(T entry);

    boolean contains(ResourceLocation id);

    Set<ResourceLocation> getIds();
}
