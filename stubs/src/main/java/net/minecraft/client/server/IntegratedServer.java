// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the singleplayer server running in the client's process.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, ResourceManager resourceManager) { super(worldFolder, resourceManager); }

    @Override public boolean isDedicatedServer() { return false; }
}
