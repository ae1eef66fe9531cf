// Stand-in for Minecraft's net.minecraft.server.players.ServerOpList: the operators, by profile id (kept in memory).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServerOpList {
    private final Map<UUID, ServerOpListEntry> entries = new ConcurrentHashMap<>();

    /**
     * add and remove write nothing to disk in this stub, unlike Minecraft, which saves the
     * operator list after each change.
     */
    public void add(ServerOpListEntry entry) { entries.put(entry.getUser().getId(), entry); }
    public ServerOpListEntry get(GameProfile profile) { return entries.get(profile.getId()); }
    public void remove(GameProfile profile) { entries.remove(profile.getId()); }
}
