/*
 * Drives the real client launcher with scripted action lines (keys, clicks at panel-canvas
 * coordinates, typed text, chat commands, screenshots) and ticks, then checks the open screen, the
 * client snapshot and the world's rules.json on disk. Screen fields are read by reflection through
 * UiSmokeClicks.member. Each test joins a new numbered world, so the rules file it reads starts
 * empty, and the client is quit after every test. The tests are ordered: the first depends on the
 * keybinding being off in ui.json, which is written before any client starts.
 */
package com.garvelia.tensura_framework_control.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.rule.Rules;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod in the stand-in client launcher: one client per JVM (as in the game), a new world per test, input as action lines (854x480: GUI = panel canvas). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientStartTest {
    @TempDir static Path game;
    /**
     * Increased by each join, so every test gets its own world folder and rules() reads the most
     * recent one.
     */
    private static int worlds;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Main client;

    private static Path ui() { return game.resolve("config/tensura_framework_control/ui.json"); }

    @BeforeAll
    static void keybindingOffInConfig() throws Exception {
        Files.createDirectories(ui().getParent());
        // The key must open nothing in the first test, so the setting is written before the client
        // reads its config.
        Files.writeString(ui(), "{\"keybindEnabled\":false}");
    }

    @AfterEach
    void quit() { if (client != null) client.quit(); }

    private void join(int op) throws Exception {
        // `op` is the joining player's permission level: 4 can edit and 0 can only browse. Two
        // ticks let the join finish.
        client = Main.start(game, "Dev", 854, 480, op, "world" + ++worlds, new PrintStream(output, true));
        client.tick(2);
    }

    /** Each action line, then three ticks (a payload crosses and its answer comes back within one); `wait n` ticks n times. */
    private void act(String... lines) {
        for (String line : lines) {
            client.action(line);
            // For example, "wait 5" makes substring(5) "5", which gives five ticks instead of the
            // default three.
            client.tick(line.startsWith("wait ") ? Integer.parseInt(line.substring(5)) : 3);
        }
    }

    private Screen screen() { return client.minecraft.screen; }
    private Object member(String name) throws ReflectiveOperationException { return UiSmokeClicks.member(screen(), name); }
    @SuppressWarnings("unchecked")
    private List<CatalogEntry> rows() throws ReflectiveOperationException { return (List<CatalogEntry>) member("filtered"); }
    private String rules() throws Exception {
        // Whitespace is removed so the assertions can match compact JSON however the file is
        // indented.
        return Files.readString(game.resolve("saves/world" + worlds + "/serverconfig/tensura_framework_control/rules.json")).replaceAll("\\s", "");
    }

    @Test @Order(1)
    void keyOpensNothingWhileDisabledInUiJsonAndOpensOnceEnabled() throws Exception {
        join(4);
        // Key code 344 is the panel key in these tests; while it is disabled the screen stays
        // null.
        act("key 344");
        assertNull(screen());
        FrameworkControlClient.setKeybindingEnabled(true); // what the settings screen's Save does
        // The setting is written to ui.json at once, not only kept in memory.
        assertTrue(Files.readString(ui()).contains("true"));
        act("key 344");
        assertInstanceOf(FrameworkControlScreen.class, screen());
    }

    @Test @Order(2)
    void keyOpensServerCatalogueEditableForOperatorReadOnlyForLevelZero() throws Exception {
        join(4);
        FrameworkControlClient.setKeybindingEnabled(true);
        act("key 344");
        assertInstanceOf(FrameworkControlScreen.class, screen());
        // Not local browsing means the server has answered with a snapshot that includes the
        // catalog.
        assertFalse(FrameworkControlClient.isLocalBrowse());
        assertTrue(FrameworkControlClient.snapshot().canEdit());
        assertFalse(FrameworkControlClient.snapshot().catalog().isEmpty());
        client.quit();
        // Level 0 still opens the server catalogue, but the snapshot does not allow editing.
        join(0);
        act("key 344");
        assertInstanceOf(FrameworkControlScreen.class, screen());
        assertFalse(FrameworkControlClient.isLocalBrowse());
        assertFalse(FrameworkControlClient.snapshot().canEdit());
    }

    @Test @Order(3)
    void tabsSearchAndSourceFilterNarrowTheList() throws Exception {
        join(4);
        act("command tensuracontrol");
        // The command opens the panel on the skill tab, and that count is compared at the end of
        // the test.
        int skills = rows().size();
        act("click 160 25");
        assertEquals("race", member("kind"));
        assertTrue(!rows().isEmpty() && rows().stream().allMatch(row -> row.kind().equals("race")));
        act("click 75 130", "click 354 65", "click 200 87"); // Slime, Related skills, its first one
        // Following a related skill switches to the skill list, puts its id into the search box
        // and shows a back button.
        assertEquals(List.of("skill:tensura:absorb_and_dissolve"), rows().stream().map(CatalogEntry::key).toList());
        assertEquals("tensura:absorb_and_dissolve", ((EditBox) member("search")).getValue());
        assertTrue(((Button) member("back")).visible);
        // Back returns to the race that was selected, with its related skills shown and the back
        // button hidden.
        act("click 68 216");
        assertEquals("race:tensura:slime", member("selectedKey"));
        assertEquals(true, member("showSkills"));
        assertFalse(((Button) member("back")).visible);
        act("click 264 25");
        assertTrue(!rows().isEmpty() && rows().stream().allMatch(row -> row.kind().equals("mob")));
        act("click 54 25", "click 60 65", "type flame");
        // Clicking the skill tab and the search box, then typing "flame", leaves only black_flame.
        assertEquals(List.of("skill:tensura:black_flame"), rows().stream().map(CatalogEntry::key).toList());
        assertTrue(skills > 1);
        act("click 119 65", "click 60 83", "type nosuchmod");
        // A source filter that matches no mod leaves the list empty.
        assertTrue(rows().isEmpty());
    }

    @Test @Order(4)
    void saveChangesWorldRulesResetRemovesItAndOutOfRangeIsRefused() throws Exception {
        join(4);
        act("command tensuracontrol", "click 60 65", "type flame", "click 75 89", "click 275 94", "click 200 194", "key 269", "key 259", "key 259", "key 259", "type -5");
        // The script selects black_flame's mastery_required field and types -5, which keeps Save
        // disabled.
        assertFalse(((Button) member("save")).active, "out-of-range value");
        // Clicking the disabled Save writes nothing to the file.
        act("click 207 214");
        assertFalse(rules().contains("mastery_required"));
        act("key 259", "key 259", "type 250", "click 207 214");
        // Replacing the value with 250 and saving gives the world its first revision.
        assertTrue(rules().contains("\"revision\":1,\"entries\":{\"skill:tensura:black_flame\":{\"mastery_required\":250.0}}"), rules());
        assertEquals(1, FrameworkControlClient.snapshot().rules().revision());
        act("wait 5", "click 348 214"); // the server takes one request per 250 ms
        // Reset removes the field and raises the revision to 2, which leaves the entries empty.
        assertTrue(rules().contains("\"revision\":2,\"entries\":{}"), rules());
        assertEquals(2, FrameworkControlClient.snapshot().rules().revision());
        act("wait 5");
        FrameworkControl.edit(2, 2, "skill:tensura:black_flame", "mastery_required", 300.0, "console"); // the panel gets it after its Save
        act("click 207 214");
        // The console edit raised the revision to 3 while the panel still held 2, so the panel's
        // save is refused and the file keeps the console's 300.
        assertEquals("Rules changed meanwhile; refresh and try again.", ((Component) member("status")).getString());
        assertTrue(rules().contains("\"revision\":3,\"entries\":{\"skill:tensura:black_flame\":{\"mastery_required\":300.0}}"), rules());
    }

    @Test @Order(5)
    void rosterIncludesExcludesRestoresAndResetsSkillsOfARaceAndAMob() throws Exception {
        join(4);
        // Race tab, Slime, then the button that opens the skill roster screen.
        act("command tensuracontrol", "click 160 25", "click 75 130", "click 398 65");
        assertInstanceOf(RaceSkillConfigScreen.class, screen());
        act("click 80 153", "click 210 188");
        // Including a skill adds it to intrinsicAdd and leaves intrinsicRemove as an empty list.
        assertTrue(rules().contains("\"race:tensura:slime\":{\"intrinsicAdd\":[\"tensura:anti_skill\"],\"intrinsicRemove\":[]"), rules());
        act("click 80 131", "click 294 188");
        assertTrue(rules().contains("\"intrinsicRemove\":[\"tensura:absorb_and_dissolve\"]"), rules());
        act("click 80 109", "click 378 188");
        // Restoring the excluded skill empties intrinsicRemove again.
        assertTrue(rules().contains("\"intrinsicRemove\":[]"), rules());
        act("wait 5", "click 294 213");
        // Reset drops Slime's entry, which leaves raceSkills empty.
        assertTrue(rules().contains("\"raceSkills\":{}"), rules());
        // Leaves the roster, then repeats the steps on the mob tab for the zombie.
        act("click 80 213", "click 264 25", "click 75 130", "click 398 65", "click 80 109", "click 210 188");
        assertTrue(rules().contains("\"mob:minecraft:zombie\":{\"intrinsicAdd\":[\"tensura:absorb_and_dissolve\"]"), rules());
        // The wait keeps the next request outside the server's one-request-per-250-ms limit.
        act("wait 5", "click 378 188");
        assertTrue(rules().contains("\"mobSkills\":{}"), rules());
        act("click 80 131", "click 294 188");
        assertTrue(rules().contains("\"intrinsicRemove\":[\"tensura:anti_skill\"]"), rules());
        act("wait 5", "click 294 213");
        assertTrue(rules().contains("\"mobSkills\":{}"), rules());
    }

    @Test @Order(6)
    void commandOpensThePanelAndFabricHasNoConfigScreen() throws Exception {
        join(0);
        act("command tensuracontrol");
        assertInstanceOf(FrameworkControlScreen.class, screen());
        // The "config" action asks the launcher for the mod's config screen, and the launcher
        // reports that none is registered.
        act("config");
        assertTrue(output.toString().contains("No config screen is registered"));
    }

    @Test @Order(7)
    void screenshotOfTheOpenPanelShowsTheCatalogue() throws Exception {
        join(4);
        act("screenshot world.png", "command tensuracontrol", "screenshot panel.png");
        // The world screenshot before the panel opens has no bright pixels, so the bright pixels
        // in the panel shot come from the panel.
        assertEquals(0, brightPixels(ImageIO.read(game.resolve("screenshots/world.png").toFile())));
        BufferedImage panel = ImageIO.read(game.resolve("screenshots/panel.png").toFile());
        assertEquals(854, panel.getWidth());
        assertTrue(brightPixels(panel) > 2000, "text of the list and the fields");
    }

    private static int brightPixels(BufferedImage image) {
        int bright = 0;
        // In an ARGB int the lowest byte is the blue channel, so a pixel counts as bright when its
        // blue value is above 200.
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFF) > 200) bright++;
        return bright;
    }

    @Test @Order(8)
    void quitResetsTheClientState() throws Exception {
        join(4);
        act("command tensuracontrol");
        assertFalse(FrameworkControlClient.snapshot().catalog().isEmpty());
        act("quit");
        assertFalse(client.isRunning());
        // Quitting drops the snapshot and returns to the title screen.
        assertNull(FrameworkControlClient.snapshot());
        assertInstanceOf(TitleScreen.class, screen());
        // The live rules go back to empty and the mod channel can no longer be sent on.
        assertEquals(Rules.empty(), FrameworkControl.rules());
        assertFalse(ClientPlayNetworking.canSend(FrameworkControlPayload.TYPE));
    }

    @Test @Order(9)
    void withoutTheModChannelThePanelOpensReadOnlyFromTheLocalCatalogue() throws Exception {
        join(4);
        // With the channel refused the panel opens from the local catalogue in read-only mode,
        // without waiting for a reply.
        ClientPlayNetworking.serverAccepts = type -> false;
        FrameworkControlClient.open();
        client.tick(2);
        assertInstanceOf(FrameworkControlScreen.class, screen());
        assertTrue(FrameworkControlClient.isLocalBrowse());
        assertFalse(FrameworkControlClient.snapshot().canEdit());
        assertFalse(FrameworkControlClient.snapshot().catalog().isEmpty());
    }
}
