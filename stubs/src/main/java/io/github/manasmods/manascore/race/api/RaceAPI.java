// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.RaceAPI: the race registry and each entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.RegistrarManager;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final Registrar<ManasRace> RACES = RegistrarManager.get("manascore")
            .<ManasRace>builder(ResourceLocation.fromNamespaceAndPath("manascore", "races")).syncToClients().build();
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();

    static {
        // The game content registers its races when its holder class loads.
        try { Class.forName("io.github.manasmods.tensura.registry.race.TensuraRaces"); }
        catch (ClassNotFoundException absent) { /* no content */ }
    }

    private RaceAPI() {}

    public static Registrar<ManasRace> getRaceRegistry() { return RACES; }

    public static RaceStorage getRaceFrom(LivingEntity entity) {
        synchronized (STORAGES) { return STORAGES.computeIfAbsent(entity, RaceStorage::new); }
    }
}
