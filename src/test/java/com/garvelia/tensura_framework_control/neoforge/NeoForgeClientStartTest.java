/*
 * Drives a headless client started with the neoforge loader through scripted key presses, clicks
 * and typing, then checks the open screen, button labels and files on disk. The tests run in their
 * @Order sequence and share one static game directory and a world counter. The first test
 * therefore edits "world1", whose rules.json it reads. The second test deletes the ui.json that
 * already exists from the earlier start. Each test joins a new world, and the client is quit after
 * each test.
 */
package com.garvelia.tensura_framework_control.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.client.ClientUiConfigScreen;
import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.client.FrameworkControlScreen;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenScreen;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The client launcher with `--loader neoforge`: client subscribers on the mod and game buses, the registered config screen (GUI 427x240). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NeoForgeClientStartTest {
    /**
     * Static, so both tests share one directory even though JUnit creates a new instance for each
     * test.
     */
    @TempDir static Path game;
    /**
     * Pre-incremented on each join, so the first test plays world1 and the second world2.
     */
    private static int worlds;
    private Main client;

    /**
     * The null check keeps a test that failed before joining from adding an exception on teardown.
     */
    @AfterEach
    void quit() { if (client != null) client.quit(); }

    private void join() throws Exception {
        // Launcher output goes to a buffer that is thrown away, and two ticks let the world finish
        // loading before any action.
        client = Main.start(game, "Dev", 854, 480, 4, "world" + ++worlds, new PrintStream(new ByteArrayOutputStream(), true), "neoforge");
        client.tick(2);
    }

    /**
     * Each line is followed by three ticks, so the client reacts to one input before the next one
     * arrives.
     */
    private void act(String... lines) {
        for (String line : lines) {
            client.action(line);
            client.tick(3);
        }
    }

    private Object screen() { return client.minecraft.screen; }

    /**
     * Only Button children are kept, reduced to their label text.
     */
    private List<String> buttons() {
        return client.minecraft.screen.children().stream().filter(Button.class::isInstance).map(b -> ((Button) b).getMessage().getString()).toList();
    }

    @Test @Order(1)
    void rightShiftOpensThePanelAndAnEditIsSavedToTheWorldRules() throws Exception {
        join();
        // 344 is the GLFW key code for right shift, the key that opens the panel.
        act("key 344");
        assertInstanceOf(FrameworkControlScreen.class, screen());
        assertFalse(FrameworkControlClient.isLocalBrowse(), "the server answered through the registrar's codec");
        assertTrue(FrameworkControlClient.snapshot().canEdit());
        // 269 and 259 are the GLFW codes for End and Backspace, so three characters are erased
        // before 250 is typed; the whole sequence sets black_flame's mastery_required.
        act("click 60 65", "type flame", "click 75 89", "click 275 94", "click 200 194", "key 269", "key 259", "key 259", "key 259", "type 250", "click 207 214");
        // Whitespace is stripped so the check below does not depend on how the file is indented.
        String rules = Files.readString(game.resolve("saves/world1/serverconfig/tensura_framework_control/rules.json")).replaceAll("\\s", "");
        // A single edit on a new world is expected to leave the rules at revision 1.
        assertTrue(rules.contains("\"revision\":1,\"entries\":{\"skill:tensura:black_flame\":{\"mastery_required\":250.0}}"), rules);
    }

    @Test @Order(2)
    void configScreenTogglesTheKeySavesUiJsonCancelsAndOpensTheWorldgenBrowser() throws Exception {
        join();
        Path ui = game.resolve("config/tensura_framework_control/ui.json");
        // Files.delete throws when the file is absent, so the client start must already have
        // written ui.json.
        Files.delete(ui);
        act("config");
        assertInstanceOf(ClientUiConfigScreen.class, screen());
        assertTrue(buttons().contains("Open key: Enabled"), buttons().toString());
        act("click 213 124", "click 305 212"); // toggle, Cancel
        assertNull(screen(), "back to the game");
        // Toggling and then cancelling must leave no file behind.
        assertFalse(Files.exists(ui), "Cancel writes nothing");
        act("config", "click 213 124");
        assertTrue(buttons().contains("Open key: Disabled"), buttons().toString());
        act("click 121 212"); // Save
        assertNull(screen());
        // Save writes only the changed flag.
        assertEquals("{\"keybindEnabled\":false}", Files.readString(ui));
        act("key 344");
        // With the key disabled, right shift must leave no screen open.
        assertNull(screen(), "the key opens nothing");
        // The button below the key toggle opens the worldgen browser.
        act("config", "click 213 149");
        assertInstanceOf(WorldgenScreen.class, screen());
    }
}
