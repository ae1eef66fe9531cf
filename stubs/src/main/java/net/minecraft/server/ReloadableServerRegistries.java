// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: the data-pack registries (loot tables) of a running server.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ReloadableServerRegistries {
    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) { this.registries = registries; }

        /**
         * Minecraft's Holder has no empty constructor; this default holds just a loot table
         * registry.
         */
        public Holder() { this(new RegistryAccess.ImmutableRegistryAccess(List.of(new MappedRegistry<>(Registries.LOOT_TABLE)))); }

        public HolderLookup.Provider get() { return registries; }

        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> key) {
            return registries.registry(key).map(Registry::keySet).orElse(java.util.Set.of());
        }
    }
}
