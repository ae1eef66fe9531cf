// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server world that keeps its entities, forced chunks and spawn point.
package net.minecraft.server.level;

import dev.architectury.event.events.common.EntityEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    /**
     * The spawn is fixed at 0, 64, 0; Minecraft reads it from the level's saved data and lets it
     * change.
     */
    private final BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    /**
     * Game time follows the server's tick count, so it starts at zero with each server instead of
     * being read from saved data.
     */
    @Override public long getGameTime() { return server.getTickCount(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    /** Adds a new entity; Architectury's entity-added event may veto it, as its hook into ServerLevel does. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        if (EntityEvent.ADD.invoker().add(entity, this).isFalse()) return false;
        entity.setLevel(this);
        synchronized (entities) { entities.put(entity.getUUID(), entity); }
        return true;
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (entity.getSelfAndPassengers().anyMatch(part -> getEntity(part.getUUID()) != null)) return false;
        entity.getSelfAndPassengers().forEach(this::addFreshEntity);
        return true;
    }

    /** Entities read from chunk data join without the entity-added event. */
    public void addLegacyChunkEntities(Stream<Entity> loaded) { loaded.forEach(this::load); }

    public void addWorldGenChunkEntities(Stream<Entity> generated) { generated.forEach(this::load); }

    private void load(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return;
        entity.setLevel(this);
        synchronized (entities) { entities.put(entity.getUUID(), entity); }
    }

    public Entity getEntity(UUID id) {
        synchronized (entities) {
            Entity entity = entities.get(id);
            return entity == null || entity.isRemoved() ? null : entity;
        }
    }

    @Override public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        synchronized (entities) {
            entities.values().removeIf(Entity::isRemoved);
            return new ArrayList<>(entities.values());
        }
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        ChunkPos pos = new ChunkPos(x, z);
        return forced ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }

    /**
     * Each call builds a new chunk object, where Minecraft returns the loaded chunk.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
}
