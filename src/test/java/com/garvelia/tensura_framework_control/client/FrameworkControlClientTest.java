/*
 * Joins a fixture server and a headless Minecraft client in one process, with their network
 * senders replaced by direct calls, then drives the panel. Opening shows the local catalogue until
 * the server's snapshot arrives on the next client tick. A save of a zombie's ep_bonus is refused
 * after the player is deopped and accepted once the player is opped again, and the status line
 * shows each translated reply.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.GameFixture;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkControlClientTest {
    @TempDir Path game;

    @Test
    void panelShowsSnapshotErrorAndSavedReply() throws Exception {
        var server = GameFixture.server();
        var profile = new GameProfile(UUID.randomUUID(), "Operator");
        // Operator level 2 is the level that ServerRulesTest's edits use.
        server.getPlayerList().getOps().add(new ServerOpListEntry(profile, 2, false));
        var remote = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        // The player is added to the server's player list so the server can find it when the
        // client's payloads are handled as `remote`.
        server.getPlayerList().getPlayers().add(remote);
        var client = new Minecraft(game.toFile(), "Operator", 854, 480,
                new ReloadableResourceManager(new MultiPackResourceManager(Map.of())), new PackRepository(game.resolve("resourcepacks")));
        var level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        client.setLevel(level, new LocalPlayer(level, profile), null, null, null);
        FrameworkControlClient.init();
        // server handles payloads at once; replies wait on the client's task queue
        FrameworkControlNetwork.clientSender(payload -> FrameworkControlNetwork.receiveServer(remote, payload));
        FrameworkControlNetwork.serverSender((player, payload) -> client.execute(() -> FrameworkControlNetwork.receiveClient(payload)));
        // Reporting the channel as available makes open send a request to the server rather than
        // stay in local browsing.
        FrameworkControlNetwork.clientAvailability(() -> true);

        FrameworkControlClient.open();
        var panel = assertInstanceOf(FrameworkControlScreen.class, client.screen);
        assertTrue(FrameworkControlClient.isLocalBrowse(), "local catalogue until the reply");
        // The tick runs the queued reply, which updates the same panel instance and does not
        // replace it.
        client.tick();
        assertSame(panel, client.screen);
        assertFalse(FrameworkControlClient.isLocalBrowse());
        assertTrue(FrameworkControlClient.snapshot().canEdit());
        // Kept so the accepted save can be checked as exactly one revision higher.
        long revision = FrameworkControlClient.snapshot().rules().revision();

        assertTrue(UiSmokeClicks.tab(panel, "mob"));
        ((EditBox) UiSmokeClicks.member(panel, "search")).setValue("minecraft:zombie");
        var zombie = FrameworkControlClient.snapshot().catalog().stream().filter(row -> row.id().equals("minecraft:zombie")).findFirst().orElseThrow();
        assertTrue(UiSmokeClicks.catalogRow(panel, 0) && UiSmokeClicks.field(panel, zombie, "ep_bonus"));
        ((EditBox) UiSmokeClicks.member(panel, "value")).setValue("200");
        var save = (Button) UiSmokeClicks.member(panel, "save");
        server.getPlayerList().deop(profile);
        FrameworkControlNetwork.clear();
        save.onPress();
        client.tick();
        // The refusal leaves the field unset in the client's copy of the rules.
        assertStatus("tensura_framework_control.error.permission", panel);
        assertNull(FrameworkControlClient.snapshot().rules().get(zombie.key(), "ep_bonus"));

        server.getPlayerList().getOps().add(new ServerOpListEntry(profile, 2, false));
        FrameworkControlNetwork.clear();
        save.onPress();
        client.tick();
        assertStatus("tensura_framework_control.saved", panel);
        // The accepted save raises the revision by one, and the snapshot returned with the reply
        // already holds 200.
        assertEquals(revision + 1, FrameworkControlClient.snapshot().rules().revision());
        assertEquals(200.0, FrameworkControlClient.snapshot().rules().get(zombie.key(), "ep_bonus"));
    }

    private static void assertStatus(String key, FrameworkControlScreen panel) throws ReflectiveOperationException {
        // The status is compared as translated text, because the panel shows a translatable
        // component built from the reply key.
        assertEquals(Component.translatable(key).getString(), ((Component) UiSmokeClicks.member(panel, "status")).getString());
    }
}
