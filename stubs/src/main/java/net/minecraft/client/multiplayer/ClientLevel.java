// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a world (game time and registries; no entities).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension);
        this.registryAccess = registryAccess;
    }

    @Override public GameRules getGameRules() { return gameRules; }
    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    /**
     * Always null in this stub; Minecraft's ClientLevel looks the id up among its loaded entities.
     */
    @Override public Entity getEntity(int id) { return null; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    public void disconnect() {}
}
