/*
 * Starts a dedicated server with the neoforge loader on a temporary game directory, feeds it two
 * console commands, and then checks the mod listing, the payload registrations, the command
 * output, the exported catalog file, and that the server has stopped.
 */
package com.garvelia.tensura_framework_control.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;
import dev.architectury.platform.Platform;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.Main;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server launcher with `--loader neoforge`: neoforge.mods.toml, the @Mod constructor with its mod bus, console commands. */
class NeoForgeServerStartTest {
    @TempDir Path game;

    @Test
    void modStartsThroughItsModConstructorAndRunsConsoleCommands() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bare command and the export subcommand; the console input ends after these two
        // lines.
        String console = "tensuracontrol\ntensuracontrol export\n";
        // run returns only once the server has finished, and 0 is the expected exit status.
        assertEquals(0, Main.run(game, new BufferedReader(new StringReader(console)), new PrintStream(output, true), "neoforge"));

        assertTrue(ModList.get().getModContainerById("tensura_framework_control").isPresent(), "listed from neoforge.mods.toml");
        assertEquals("Tensura Framework Control", Platform.getMod("tensura_framework_control").getName());
        // registerPayloads, added to the mod bus by the constructor, ran on the payload registration event
        PayloadRegistrar.Registration panel = PayloadRegistrar.REGISTERED.get(FrameworkControlPayload.TYPE);
        // The panel payload is registered with version "6" and marked optional.
        assertEquals("6", panel.version());
        assertTrue(panel.optional());
        // The worldgen payload is registered separately with its own version string.
        assertEquals("worldgen1", PayloadRegistrar.REGISTERED.get(WorldgenPayload.TYPE).version());

        String text = output.toString();
        // The bare command sent from the console, which has no player, answers with this message.
        assertTrue(text.contains("A player is required"), text);
        // The export lands under the server's world folder, inside serverconfig.
        Path catalog = game.resolve("world/serverconfig/tensura_framework_control/catalog.json");
        assertTrue(Files.readString(catalog).contains("\"skill:tensura:black_flame\""), "export writes the catalog");
        assertTrue(text.contains("Stopping the server"));
        // server() is back to null once the server has stopped.
        assertNull(FrameworkControl.server(), "stopped");
    }
}
