// Stand-in for Minecraft's net.minecraft.server.players.ServerOpListEntry: an operator with a permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {
    private final GameProfile user;
    private final int level;
    /**
     * Stored but has no getter here; Minecraft exposes it through getBypassesPlayerLimit.
     */
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        this.user = user;
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public GameProfile getUser() { return user; }
    public int getLevel() { return level; }
}
