/*
 * Drives a launched client through the worldgen browser over a demo pack registered as a mod. It
 * checks the list filters, the detail rows and their links, the structure preview and the loot
 * editor's datapack export. Each test joins a new numbered world through join, which issues the
 * framework command and then feeds scripted actions through act, ticking after each one so the
 * screen settles before it is read. Screen state is read back by member name: rows gives the
 * listed keys, details gives the detail texts, and press clicks a widget's centre. The tests run
 * in a fixed order and share one static game directory, so files written there stay for later
 * tests.
 */
package com.garvelia.tensura_framework_control.client;

import static org.junit.jupiter.api.Assertions.*;

import com.garvelia.tensura_framework_control.client.worldgen.ClientWorldgenCatalog;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenScreen;
import com.garvelia.tensura_framework_control.client.worldgen.structure.StructurePreview;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import dev.architectury.platform.Platform;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The worldgen browser, structure preview and loot editor in the client launcher (GUI = panel canvas) over a small data pack mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldgenBrowserTest {
    /**
     * Static, so JUnit makes one directory for the whole class; every client from join runs in it
     * and every export lands under it.
     */
    @TempDir static Path game;
    private static final String LOOT = "loot_table:demo:chests/tower";
    private static int worlds;
    private Main client;

    /**
     * Registers the resource folder as demo_pack, both as a server mod root and as a platform mod,
     * before any client starts; the source filter in the first test matches this id.
     */
    @BeforeAll
    static void demoPackIsAMod() throws Exception {
        // src/test/resources/worldgen-demo-pack, added as the launcher adds a mod folder on the classpath
        Path pack = Path.of(WorldgenBrowserTest.class.getResource("/worldgen-demo-pack").toURI());
        net.minecraft.server.Main.modRoots().put("demo_pack", pack);
        Platform.addMod("demo_pack", "1", "Demo pack", List.of(pack));
    }

    @AfterEach
    void quit() { client.quit(); }

    private void join(String... lines) throws Exception {
        // Game output goes to a discarding stream; after two ticks the framework command runs,
        // then the given lines.
        client = Main.start(game, "Dev", 854, 480, 4, "world" + ++worlds, new PrintStream(OutputStream.nullOutputStream()));
        client.tick(2);
        act("command tensuracontrol");
        act(lines);
    }

    /**
     * Each line is one client action followed by three ticks, or N ticks for "wait N"; for example
     * "wait 20" is still sent as an action, then 20 ticks pass.
     */
    private void act(String... lines) {
        for (String line : lines) {
            client.action(line);
            client.tick(line.startsWith("wait ") ? Integer.parseInt(line.substring(5)) : 3);
        }
    }

    private Screen screen() { return client.minecraft.screen; }
    private Object member(String name) throws Exception { return UiSmokeClicks.member(screen(), name); }
    private static Object call(Object target, String name) throws Exception { return UiSmokeClicks.method(target, name, new Class<?>[0]); }

    /**
     * Clicks each widget's centre in turn, reading its position at click time: a button at x 100
     * with width 40 is clicked at x 120.
     */
    private void press(String... widgets) throws Exception {
        for (String widget : widgets) {
            AbstractWidget button = (AbstractWidget) member(widget);
            act("click " + (button.getX() + button.getWidth() / 2) + " " + (button.getY() + button.getHeight() / 2));
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> rows() throws Exception { return ((List<WorldgenEntry>) member("filtered")).stream().map(WorldgenEntry::key).toList(); }

    private static WorldgenEntry entry(String key) { return ClientWorldgenCatalog.view().index().entry(key).orElseThrow(); }

    /**
     * Collects only the code points and drops styles, so rows compare as plain strings; returning
     * true visits every character.
     */
    private static String plain(Object line) {
        StringBuilder text = new StringBuilder();
        ((FormattedCharSequence) line).accept((i, style, point) -> { text.appendCodePoint(point); return true; });
        return text.toString();
    }

    private List<String> details() throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object line : (List<?>) member("lines")) texts.add(plain(UiSmokeClicks.member(line, "text")));
        return texts;
    }

    /**
     * A missing row fails the test with the current rows in the message; otherwise the click lands
     * at x 200, four pixels below the y the screen reports for that row index.
     */
    private void clickDetail(String text) throws Exception {
        int index = details().indexOf(text);
        assertTrue(index >= 0, text + " in " + details());
        act("click 200 " + ((int) UiSmokeClicks.method(screen(), "detailLineY", new Class<?>[] {int.class}, index) + 4));
    }

    @Test @Order(1)
    void browserListsLocalEntriesWithSkillBookConfigAndServerPagesFiltersNarrowThem() throws Exception {
        join("click 370 25", "wait 20"); // Structures tab
        // At first only the structure is listed; two kind presses leave only the pool, and two
        // more widen the list to all three entries of the tab.
        assertEquals(List.of("structure:demo:tower"), rows());
        press("informationButton", "kindButton", "kindButton"); // text view: scope and subtype shown
        assertEquals(List.of("pool:demo:tower/start"), rows());
        press("kindButton", "kindButton");
        assertEquals(List.of("structure:demo:tower", "pool:demo:tower/start", "template:demo:tower/base"), rows());
        press("search");
        act("type base");
        assertEquals(List.of("template:demo:tower/base"), rows());
        // The source filter applies on top of the search, so one row remains; the extra x that
        // follows matches no source at all.
        press("filterButton", "source");
        act("type demo_pack");
        assertEquals(1, rows().size());
        act("type x"); // demo_packx
        assertEquals(List.of(), rows());
        assertEquals(List.of(), details(), "nothing selected, no detail rows left");

        act("click 370 43", "wait 5"); // Loot Tables tab
        assertEquals(List.of(LOOT), rows());
        assertEquals(List.of("item:minecraft:diamond"), entry(LOOT).references());
        Files.writeString(Files.createDirectories(game.resolve("config/tensura_skill_books")).resolve("tensura_skill_books-loot-tables.txt"),
                "demo:chests/*(tensura_skill_books:skill_study_book@0.25, tensura:black_flame@0.1)\nminecraft:*(tensura:predator@1)");
        act("click 352 8", "wait 20"); // Refresh rescans
        WorldgenEntry table = entry(LOOT);
        assertEquals(Set.of("item:minecraft:diamond", "item:tensura_skill_books:skill_study_book", "skill:tensura:black_flame"), Set.copyOf(table.references()));
        assertEquals("independent chance=0.25", table.details().get("skill_books.tensura_skill_books:skill_study_book"));

        press("scopeButton");
        act("wait 20");
        assertEquals(List.of(LOOT), rows());
        WorldgenEntry served = ClientWorldgenCatalog.resolve(entry(LOOT)); // server view, with the detail of the selection
        // Resolved through the server scope, the entry's authority is server_resources and it
        // lists only the diamond, without the references added by the local config.
        assertEquals("server_resources [item:minecraft:diamond]", served.authority() + " " + served.references());

        act("quit"); // outside a world the browser opens on the local index alone
        FrameworkControlClient.open();
        // With no world there is no act; the Minecraft instance is ticked directly, with short
        // sleeps, before the opened screen is read.
        for (int i = 0; i < 20; i++) { client.minecraft.tick(); Thread.sleep(50); }
        assertInstanceOf(WorldgenScreen.class, screen());
        assertEquals(List.of("structure:demo:tower") + " false", rows() + " " + ClientWorldgenCatalog.view().serverAvailable());
    }

    @Test @Order(2)
    void detailShowsEntitiesSummaryStructuresReferencesAndOpensTheMobInThePanel() throws Exception {
        // A minus header is an open section followed by its rows and a plus header is a closed
        // one, so Advanced and Notes show only their headers.
        join("click 54 43", "wait 20"); // Biomes tab
        press("informationButton");
        assertEquals(List.of("ID: demo:ash_fields", "− Entities (1)", "minecraft:zombie", "− Summary (2)", "Temperature: 1.5", "Precipitation: No",
                "− Structures (1)", "demo:tower", "+ Advanced (4)", "+ Notes (1)"), details());
        clickDetail("demo:tower");
        assertEquals("structure:demo:tower", member("selectedKey"));
        press("informationButton");
        act("scroll 288 150 -3");
        // Opening References turns its header to minus and shows its five rows, so the header and
        // its rows sit at detail indexes 8 to 13.
        clickDetail("+ References (5)");
        assertEquals(List.of("− References (5)", "pool:demo:tower/start", "biome:demo:ash_fields", "minecraft:zombie", LOOT,
                "template:demo:tower/base"), details().subList(8, 14));
        clickDetail("biome:demo:ash_fields");
        assertEquals("biome:demo:ash_fields", member("selectedKey"));
        // A mob reference leaves the browser: the framework panel opens with that mob selected.
        clickDetail("minecraft:zombie");
        assertInstanceOf(FrameworkControlScreen.class, screen());
        assertEquals("mob:minecraft:zombie", member("selectedKey"));
    }

    @Test @Order(3)
    void previewBuildsSceneAndMeshOfTheSelectedStructure() throws Exception {
        join("click 370 25", "wait 30");
        Object preview = member("structurePreview");
        var scene = (StructurePreview.SceneInfo) call(preview, "sceneInfo");
        var status = (StructurePreview.Status) call(preview, "status");
        var mesh = (StructurePreview.MeshInfo) call(preview, "meshInfo");
        // the chest (a block-entity renderer) is not meshed, as the diagnostics say
        assertEquals("structure:demo:tower [demo:tower/base] 3x2x3 10 9 120 1.0", scene.entryKey() + " " + scene.templateIds() + " " + scene.declaredWidth() + "x"
                + scene.declaredHeight() + "x" + scene.declaredDepth() + " " + scene.sourceBlockCount() + " " + scene.renderedBlockCount() + " " + scene.vertexCount() + " " + scene.renderedBounds().maxY());
        assertEquals("partial 1 ready 30", status.phase() + " " + status.variantCount() + " " + mesh.stage() + " " + mesh.visibleFaceCount());
        var drawn = (StructurePreview.RenderEvidence) call(preview, "evidence");
        assertTrue(drawn.mainFrameId() > 0 && drawn.thumbnailFrameId() == drawn.mainFrameId()); // view and list thumbnail
        press("variantButton"); // Reroll: a new seed, the same scene
        act("wait 10");
        var rebuilt = (StructurePreview.RenderEvidence) call(preview, "evidence");
        assertTrue(rebuilt.seed() != drawn.seed() && rebuilt.mainFrameId() > drawn.mainFrameId() && rebuilt.vertexCount() == 120);
    }

    /**
     * Key 259 is sent once for each character the box holds, then the value is typed; only the
     * typing is followed by ticks.
     */
    private void fill(String field, String value) throws Exception {
        EditBox box = (EditBox) member(field);
        client.action("click " + (box.getX() + box.getWidth() - 2) + " " + (box.getY() + 9));
        for (int i = box.getValue().length(); i > 0; i--) client.action("key 259");
        act("type " + value);
    }

    private String status() throws Exception { return ((Component) member("status")).getString(); }

    @Test @Order(4)
    void lootEditorAddsValidRowsPreviewsAndExportsADataPackInTwoModes() throws Exception {
        join("click 370 43", "wait 20");
        press("lootButton");
        act("wait 5");
        assertEquals("Ready.", status());
        // The first add takes the form as it opens, which is the diamond 1..1 at 0.05 row that the
        // preview lists first.
        press("addButton");
        assertEquals("Drop added (1 total).", status());
        // Each triple names a field, a value the editor refuses and a value it takes; afterwards
        // the form holds gold_ingot, minimum 2 and chance 0.5, so setting maximum 4 makes row two.
        for (String[] invalid : new String[][] {{"item", "minecraft:nothing", "minecraft:gold_ingot"}, {"minimum", "5", "2"}, {"chance", "1.5", "0.5"}}) {
            fill(invalid[0], invalid[1]);
            press("addButton");
            assertTrue(status().startsWith("Invalid drop"), invalid[0]);
            fill(invalid[0], invalid[2]);
        }
        fill("maximum", "4");
        press("addButton");
        assertEquals("Drop added (2 total).", status());
        press("previewButton");
        assertEquals(List.of("Mode: append", "demo:chests/tower", "1. minecraft:diamond 1..1 @0.05", "2. minecraft:gold_ingot 2..4 @0.5"),
                ((List<?>) member("lines")).stream().map(WorldgenBrowserTest::plain).toList());
        act("click 213 223"); // Back
        // Append keeps the table's own pool plus one pool per row, 1 + 2 = 3; replace keeps only
        // the two rows, so the gold row is at index 2 in one and index 1 in the other.
        JsonArray appended = export("APPEND");
        press("modeButton");
        JsonArray replaced = export("REPLACE");
        assertEquals("3 2", appended.size() + " " + replaced.size()); // the original pool kept or not, one pool a row
        assertEquals(appended.get(2), replaced.get(1));
        String pool = replaced.get(1).toString();
        assertTrue(pool.contains("\"chance\":0.5}") && pool.contains("minecraft:gold_ingot") && pool.contains("\"min\":2,\"max\":4"), pool);
    }

    /**
     * Exports in the editor's current mode, checks the pack's location, format and README, and
     * returns the pools of the written table.
     */
    private JsonArray export(String mode) throws Exception {
        press("exportButton");
        act("wait 5");
        assertEquals("Datapack exported:", status());
        Path pack = (Path) member("exported");
        assertEquals(game.resolve("config/tensura_framework_control/loot-exports"), pack.getParent());
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\": 48"));
        assertTrue(Files.readString(pack.resolve("README.txt")).contains("Mode=" + mode + ". Table=demo:chests/tower"));
        return JsonParser.parseString(Files.readString(pack.resolve("data/demo/loot_table/chests/tower.json"))).getAsJsonObject().getAsJsonArray("pools");
    }
}
