// Stand-in for Architectury's dev.architectury.networking.NetworkManager: only the packet context handed to packet handlers.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private NetworkManager() {}

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();

        RegistryAccess registryAccess();
    }
}
