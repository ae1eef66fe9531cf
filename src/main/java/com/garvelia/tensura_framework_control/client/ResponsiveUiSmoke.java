/*
 * Runs an automated check of the mod's client screens, one step per client tick, across a fixed
 * list of cases. The cases vary language, physical window size, the Minecraft GUI scale option, a
 * generated vanilla button resource pack and the forced Unicode font, and the run ends by writing
 * a JSON proof file. tick drives a stage machine. Stage 0 builds a catalogue fixture and the
 * button pack, stage 1 switches language, pack and font with a reload when needed, and stage 2
 * waits for that reload. Stage 3 sizes the window, opens and exercises the named screen through
 * the UiSmokeClicks helpers, checks its layout and requests a screenshot, and finish then restores
 * the packs and inspects every saved image. All progress lives in static fields shared across
 * ticks, and any failed check writes a failing proof and stops the client.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;

/**
 * Holds all run state in static fields, so tick keeps its progress between calls.
 */
public final class ResponsiveUiSmoke {
    /**
     * Physical window size in pixels plus the GUI scale option to request, where 0 is Minecraft's
     * automatic setting; name is reused in screenshot file names.
     */
    private record Size(String name, int width, int height, int scale) {
    }

    /**
     * One matrix entry. phase groups related cases and becomes part of the screenshot name and the
     * proof record; skin and unicode decide whether stage 1 activates the fixture button pack and
     * the forced Unicode font.
     */
    private record TestCase(String phase, String language, Size size, String view, boolean skin, boolean unicode) {
        /**
         * Convenience form for cases that leave the forced Unicode font off.
         */
        TestCase(String phase, String language, Size size, String view, boolean skin) { this(phase, language, size, view, skin, false); }
    }

    /**
     * Behaviour cases run every view at each of these physical sizes with GUI scale option 2;
     * later phases reuse the first three sizes with other scale options.
     */
    private static final List<Size> SIZES = List.of(
        new Size("640x360", 640, 360, 2),
        new Size("854x480", 854, 480, 2),
        new Size("1280x720", 1280, 720, 2),
        new Size("1920x1080", 1920, 1080, 2));
    /**
     * View names steer configure: the prefix selects the tab kind, a -admin suffix selects the
     * administrator snapshot, and -related or -roster select the navigation checks.
     */
    private static final List<String> VIEWS = List.of(
        "skill-readonly", "skill-fields-last", "race-values", "mob-values", "race-roster", "mob-roster",
        "skill-admin", "skill-source-filter", "race-related", "mob-related", "race-roster-admin", "mob-roster-admin",
        "skill-mode-admin", "skill-invalid-admin");
    private static final List<String> LANGUAGES = List.of("en_us", "zh_cn");
    /**
     * Built once during class initialisation; it relies on SIZES, VIEWS and LANGUAGES being
     * declared above it, because static fields initialise in textual order.
     */
    private static final List<TestCase> MATRIX = matrix();
    /**
     * Accumulates one JSON record per captured case; finish adds screenshot data to these records,
     * and the failure path writes them as they stand.
     */
    private static final JsonArray CASES = new JsonArray();
    /**
     * Count of screenshot writes still pending: incremented before each grab and decremented in
     * its callback, and finish waits until it is back to zero.
     */
    private static final AtomicInteger SAVING = new AtomicInteger();
    /**
     * First failure seen inside a screenshot callback; compareAndSet keeps only the earliest, and
     * tick rethrows it on its next call.
     */
    private static final AtomicReference<Throwable> SAVE_FAILURE = new AtomicReference<>();
    /**
     * Client catalogue with the Predator row patched to carry diagnostic-style fields; both
     * snapshots share it.
     */
    private static List<CatalogEntry> catalog;
    /**
     * Non-administrator and administrator snapshots over the same catalogue with empty rules; only
     * the administrator flag differs.
     */
    private static PanelSnapshot readonly;
    private static PanelSnapshot admin;
    /**
     * Absolute, normalised game directory. Screenshots, the resource pack fixture and the proof
     * file all resolve against it, and while it is null the failure path has nowhere to write.
     */
    private static Path root;
    /**
     * Screen under test for the current case; verifyAndCapture reads from it, and it may be the
     * roster screen rather than the panel that opened it.
     */
    private static Screen current;
    /**
     * Pending resource reload started by stage 1 or by finish.
     */
    private static CompletableFuture<Void> reload;
    /**
     * Selection state captured before the fixture pack is added. selectButtonSkin always rebuilds
     * from these lists, and finish restores the incompatible list and compares the final selection
     * with originalPacks.
     */
    private static List<String> originalPacks;
    private static List<String> originalOptionPacks;
    private static List<String> originalIncompatible;
    /**
     * Repository id of the fixture pack, formed as file/ plus its folder name.
     */
    private static String skinPackId;
    /**
     * SHA-256 of each written sprite keyed by sprite name, kept in insertion order so the proof
     * lists them as written.
     */
    private static final Map<String, String> SKIN_HASHES = new LinkedHashMap<>();
    /**
     * Whether the fixture pack is currently in the selection; verifyButtonSkin expects the fixture
     * hashes exactly when this is true.
     */
    private static boolean skinActive;
    /**
     * Set once finish has started restoring the packs; it sends stage 2 on to stage 4 instead of
     * back to case selection.
     */
    private static boolean restoring;
    /**
     * Records whether the configuration screen came from the NeoForge extension lookup or from the
     * fallback.
     */
    private static boolean nativeConfigFactory;
    /**
     * stage is the stage machine position, and ticks counts calls for the timeout and the settle
     * delays. caseIndex points into MATRIX, readyTick is the tick at which the next stage-3 step
     * may run, and appliedGuiOption is the scale option Minecraft holds after the last set.
     */
    private static int stage, ticks, caseIndex, readyTick, appliedGuiOption;
    /**
     * scaleApplied splits stage 3 into a resize pass and a verify pass; done stops all further
     * work after success or failure.
     */
    private static boolean scaleApplied, done;

    /**
     * Called once per client tick. Each stage either returns to wait for a later tick or advances
     * stage. The stage tests are separate if statements rather than else branches, so stage 0
     * falls straight into stage 1 in the same tick.
     */
    public static void tick(Minecraft client) {
        if (done) return;
        try {
            // Rethrows a screenshot callback failure here so it goes through the same failure path
            // as any check.
            if (SAVE_FAILURE.get() != null) throw new IllegalStateException("Responsive screenshot was not written", SAVE_FAILURE.get());
            // Caps the run at 18000 tick calls; the AssertionError is caught below like any failed
            // check.
            if (++ticks > 18000) throw new AssertionError("Responsive production UI validation timed out");
            if (stage == 0) {
                // The first-launch accessibility screen would otherwise keep the title-screen gate
                // below from ever passing.
                if (client.screen instanceof AccessibilityOnboardingScreen) client.setScreen(new TitleScreen());
                // Waits for the title screen with no loading overlay, so resources are loaded
                // before anything is measured.
                if (!(client.screen instanceof TitleScreen) || client.getOverlay() != null) return;
                root = client.gameDirectory.toPath().toAbsolutePath().normalize();
                ProductionClientPaths.verify(root);
                check(client.level == null && client.player == null && client.getSingleplayerServer() == null, "no user world or player is loaded");
                // Copies the built catalogue into a mutable list so the Predator entry can be
                // replaced in place below.
                catalog = new ArrayList<>(Catalog.buildClient(null));
                for (int index = 0; index < catalog.size(); index++) {
                    CatalogEntry row = catalog.get(index);
                    if (row.key().equals("skill:tensura:predator")) {
                        List<CatalogEntry.Field> fields = new ArrayList<>(row.fields());
                        // Drops any existing cd_context. and energy_observed_ fields and adds one
                        // of each with fixed diagnostic-style text. verifyAndCapture later
                        // confirms that such keys, and their sequence=, duration_ticks=,
                        // payment_boundary= and player_uuid= contents, never reach a displayed
                        // row.
                        fields.removeIf(field -> field.key().startsWith("cd_context.") || field.key().startsWith("energy_observed_"));
                        fields.add(new CatalogEntry.Field("cd_context.0", "tensura_framework_control.field.cd_context",
                            "duration_ticks=180;sequence=99;player_uuid=display-fixture;payment_boundary=common", "", false, 0D, 0D, false));
                        fields.add(new CatalogEntry.Field("energy_observed_aura.0",
                            "tensura_framework_control.field.energy_observed_aura", "payment_boundary=fixture;sequence=99", "",
                            false, 0D, 0D, false));
                        // Records are immutable, so the row is rebuilt with every other component
                        // carried over and only the field list swapped.
                        catalog.set(index, new CatalogEntry(row.key(), row.kind(), row.id(), row.name(), row.translated(),
                            row.source(), row.category(), fields, row.relatedSkills(), row.relatedSkillsNote(),
                            row.raceSkillOptions()));
                    }
                }
                readonly = new PanelSnapshot(Rules.empty(), false, catalog);
                admin = new PanelSnapshot(Rules.empty(), true, catalog);
                // Fails the run at startup if the registry has no Predator, because every skill
                // view selects it.
                check(catalog.stream().anyMatch(candidate -> candidate.key().equals("skill:tensura:predator")),
                    "real Predator is registered");
                // Creates the fixture pack before the first case, because stage 1 may need to
                // select it at once.
                prepareButtonSkin(client);
                stage = 1;
            }
            if (stage == 1) {
                // After the last case finish is called. It returns without changing stage while
                // screenshots are pending, so this branch repeats each tick until they are
                // written.
                if (caseIndex == MATRIX.size()) { finish(client); return; }
                TestCase test = MATRIX.get(caseIndex);
                String language = test.language;
                // When the client already has this case's language, pack state and font option, no
                // reload is needed: the screen is configured now and stage 3 waits 20 ticks for
                // the window to settle. Otherwise the settings change below, and after the reload
                // this branch runs again and takes this path.
                if (client.getLanguageManager().getSelected().equals(language) && skinActive == test.skin
                    && client.options.forceUnicodeFont().get() == test.unicode) {
                    configure(client); stage = 3; readyTick = ticks + 20; return;
                }
                // Language is set both in the language manager and in the saved options; the pack
                // selection and Unicode option are applied first, so one reload picks up all
                // three.
                client.getLanguageManager().setSelected(language);
                client.options.languageCode = language;
                selectButtonSkin(client, test.skin);
                client.options.forceUnicodeFont().set(test.unicode);
                reload = client.reloadResourcePacks(); stage = 2; return;
            }
            if (stage == 2) {
                // The overlay check keeps waiting while the loading screen is shown, and join
                // rethrows a failed reload so it reaches the catch block.
                if (reload == null || !reload.isDone() || client.getOverlay() != null) return;
                reload.join();
                // Confirms the resource manager now serves the fixture sprites exactly when
                // skinActive is true.
                verifyButtonSkin(client);
                stage = restoring ? 4 : 1; return;
            }
            if (stage == 3) {
                if (ticks < readyTick || client.getOverlay() != null) return;
                // configure requested this size; the case fails if the physical window did not
                // settle to it.
                Size size = size();
                check(client.getWindow().getWidth() == size.width && client.getWindow().getHeight() == size.height,
                    "physical window size settled: " + size.name);
                // First pass: reapplies the requested option after the resize, records the value
                // the option holds afterwards and waits 10 more ticks; the next pass does the
                // verification.
                if (!scaleApplied) {
                    client.options.guiScale().set(size.scale);
                    appliedGuiOption = client.options.guiScale().get();
                    client.resizeDisplay(); scaleApplied = true; readyTick = ticks + 10; return;
                }
                // Compares the option and the window's render scale with the recorded accepted
                // value rather than the request, because the value stored after set may differ
                // from the one passed in.
                check(client.options.guiScale().get() == appliedGuiOption,
                    "panel preserves the GUI option accepted by Minecraft");
                check(client.getWindow().getGuiScale() == client.getWindow().calculateScale(appliedGuiOption, client.isEnforceUnicode()),
                    "native render scale reflects the actually accepted option");
                // The cast relies on every screen that configure leaves in current being an
                // IndependentPanelScreen.
                PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas();
                check(current == client.screen && current.width == canvas.width() && current.height == canvas.height(),
                    "screen geometry uses its actual independent canvas");
                // Equality with a canvas built from the physical width and height alone ties the
                // panel layout to pixels, whatever GUI option was just applied.
                check(canvas.equals(PanelCanvas.create(size.width, size.height)), "canvas is derived only from physical pixels");
                check(canvas.scale() == Math.rint(canvas.scale()), "panel text uses a whole physical-pixel scale");
                // With a whole scale of at least 2, a 9-pixel line draws at 18 or more physical
                // pixels; scale 2 gives exactly 18.
                if (size.width >= 640 && size.height >= 360) {
                    // 9 is the vanilla font line height
                    check(9D * canvas.scale() >= 18, "normal small windows retain at least an 18-pixel physical text line");
                }
                verifyAndCapture(client);
                // Advances only after capture; the next tick enters stage 1 to prepare the
                // following case.
                caseIndex++;
                stage = 1;
            }
            if (stage == 4) finish(client);
        } catch (Throwable failure) {
            done = true;
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_RESPONSIVE_UI_FAILED", failure);
            // A failing proof is written only once root is known, and it carries the cases
            // recorded so far.
            if (root != null) {
                try {
                    JsonObject proof = new JsonObject();
                    proof.addProperty("passed", false);
                    proof.addProperty("failure", failure.toString());
                    proof.add("cases", CASES);
                    Files.writeString(root.resolve("responsive-ui-proof.json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(proof), StandardCharsets.UTF_8);
                } catch (Exception recordingFailure) {
                    FrameworkControl.LOG.error("Could not record responsive failure", recordingFailure);
                }
            }
            client.stop();
        }
    }

    /**
     * Builds the ordered case list. Each language gets 14 views at 4 sizes (56 behaviour cases), 3
     * sizes by 4 scale options by 3 views (36), 3 sizes by 2 options by 2 views with the button
     * pack (12), one skin probe and 2 config cases, 107 in all. Then come 8 unicode-font, 6
     * unicode-small-window, 6 user-window and 16 minimum-window cases, 250 in total.
     */
    private static List<TestCase> matrix() {
        List<TestCase> tests = new ArrayList<>();
        for (String language : LANGUAGES) {
            for (Size size : SIZES) for (String view : VIEWS) tests.add(new TestCase("behavior", language, size, view, false));
            // Scale options 1, 2, 3 and 0 at the same physical size; verifyAndCapture requires
            // these cases to produce identical logical geometry.
            for (Size base : SIZES.subList(0, 3)) for (int scale : new int[] {1, 2, 3, 0})
                for (String view : List.of("skill-catalogue", "skill-mode-admin", "race-roster-admin"))
                    tests.add(new TestCase("gui-isolation", language, new Size(base.name, base.width, base.height, scale), view, false));
            // Button-pack cases use options 1 and 0 only, and skin true makes stage 1 select the
            // fixture pack before they run.
            for (Size base : SIZES.subList(0, 3)) for (int scale : new int[] {1, 0}) for (String view : List.of("skill-catalogue", "skill-mode-admin"))
                tests.add(new TestCase("button-skin", language, new Size(base.name, base.width, base.height, scale), view, true));
            tests.add(new TestCase("skin-probe", language, new Size("1280x720", 1280, 720, 2), "vanilla-button", true));
            // The config view runs at 854x480 with options 1 and 0.
            for (int scale : new int[] {1, 0}) tests.add(new TestCase("client-config", language, new Size("854x480", 854, 480, scale), "client-config", false));
        }
        // Forced Unicode font cases run in zh_cn only.
        for (int scale : new int[] {1, 2, 3, 0}) for (String view : List.of("skill-catalogue", "skill-mode-admin"))
            tests.add(new TestCase("unicode-font", "zh_cn", new Size("1280x720", 1280, 720, scale), view, false, true));
        for (int scale : new int[] {1, 0}) for (String view : List.of("skill-mode-admin", "race-roster-admin", "client-config"))
            tests.add(new TestCase("unicode-small-window", "zh_cn", new Size("640x360", 640, 360, scale), view, false, true));
        for (String language : LANGUAGES)
            for (String view : List.of("skill-catalogue", "skill-mode-admin", "client-config"))
                tests.add(new TestCase("user-window", language, new Size("1414x740", 1414, 740, 0), view, false));
        for (String language : LANGUAGES)
            for (Size size : List.of(new Size("320x240", 320, 240, 2), new Size("427x240", 427, 240, 2)))
                for (String view : List.of("skill-readonly", "skill-mode-admin", "race-roster-admin", "client-config"))
                    tests.add(new TestCase("minimum-window", language, size, view, false));
        // Immutable copy, so MATRIX cannot change while caseIndex walks through it.
        return List.copyOf(tests);
    }

    /**
     * Both read the case at caseIndex, so their result changes once caseIndex is advanced after
     * capture.
     */
    private static Size size() { return MATRIX.get(caseIndex).size; }

    private static String view() { return MATRIX.get(caseIndex).view; }

    /**
     * Sets the window for the current case and opens the screen it names, running that view's
     * interaction checks before the screenshot; on return current holds the screen to capture. The
     * vanilla probe and config views return early, and all other views open the panel with the
     * snapshot chosen by the -admin suffix.
     */
    private static void configure(Minecraft client) throws Exception {
        Size size = size();
        String view = view();
        // Resets the two-pass stage-3 sequence for the new case.
        scaleApplied = false;
        client.options.guiScale().set(size.scale);
        client.options.fullscreen().set(false);
        // Leaves fullscreen and requests the case's physical size; stage 3 later checks that the
        // window really has it.
        client.getWindow().setWindowed(size.width, size.height);
        client.resizeDisplay();
        // Clears toasts, which would otherwise be drawn over the screen captured for this case.
        client.getToasts().clear();
        if (view.equals("vanilla-button")) {
            VanillaButtonProbe probe = new VanillaButtonProbe();
            client.setScreen(probe);
            // The probe button's handler sets clicked, so this passes only if the helper's click
            // reached the vanilla button.
            check(UiSmokeClicks.widget(probe, probe.button) && probe.clicked,
                "actual native vanilla control still receives the loaded button resource skin");
            probe.setFocused(null); current = probe; return;
        }
        if (view.equals("client-config")) {
            Screen config = configFromRegisteredFactory();
            client.setScreen(config);
            check(config instanceof ClientUiConfigScreen,
                "registered configuration entry creates the shared client preferences screen");
            // Reads the active keybinding preference before toggling the screen's button. The
            // preference must be unchanged afterwards while save becomes active, so the toggle
            // only edits a draft.
            boolean before = FrameworkControlClient.keybindingEnabled();
            check(UiSmokeClicks.widget(config, (Button) UiSmokeClicks.member(config, "keybinding")),
                "actual configuration button toggles the local draft");
            check(FrameworkControlClient.keybindingEnabled() == before
                && ((Button) UiSmokeClicks.member(config, "save")).active,
                "unsaved configuration draft does not change active local preferences");
            config.setFocused(null); current = config; return;
        }
        // Only views ending in -admin get the administrator snapshot; for example
        // race-roster-admin does and race-roster does not.
        boolean administrator = view.endsWith("-admin");
        FrameworkControlScreen panel = new FrameworkControlScreen(administrator ? admin : readonly);
        client.setScreen(panel);
        // The source-filter sequence below runs for every panel view. The filter must start
        // hidden, push the catalogue down when opened, accept focus and a typed 't', and after
        // closing lose focus and ignore a typed 'z'.
        EditBox source = (EditBox) UiSmokeClicks.member(panel, "source");
        check(!source.visible, "source filter is initially collapsed");
        // Catalogue top before expanding; it is compared after the toggle to show the filter takes
        // layout space.
        int collapsedCatalogTop = ((PanelLayout) UiSmokeClicks.member(panel, "layout")).catalog().y();
        check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "sourceToggle"))
            && source.visible, "real source control opens the filter");
        check(((PanelLayout) UiSmokeClicks.member(panel, "layout")).catalog().y() > collapsedCatalogTop,
            "expanded filter reserves actual catalogue space");
        check(UiSmokeClicks.widget(panel, source), "actual source input can receive focus");
        check(panel.charTyped('t', 0) && source.getValue().equals("t"),
            "focused visible source input receives a real typed character");
        check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "sourceToggle"))
            && !source.visible, "real source control closes the filter");
        panel.charTyped('z', 0);
        check(!source.isFocused() && !source.getValue().contains("z"),
            "collapsed source input has no focus and cannot consume typed characters");
        // Clears the 't' so it cannot filter the selection that follows.
        source.setValue("");
        // Maps the view to a tab and an entry. race- and mob- prefixes pick those tabs and
        // anything else is a skill. Skills always use tensura:predator, race-related uses
        // tensura:slime and other race views tensura:human, and mob-related uses tensura:direwolf
        // and other mob views minecraft:zombie; for example mob-roster-admin selects
        // minecraft:zombie on the mob tab.
        String kind = view.startsWith("race") ? "race" : view.startsWith("mob") ? "mob" : "skill";
        String id = kind.equals("skill") ? "tensura:predator"
            : kind.equals("race") ? (view.equals("race-related") ? "tensura:slime" : "tensura:human")
            : (view.equals("mob-related") ? "tensura:direwolf" : "minecraft:zombie");
        select(panel, kind, id);
        // The selected row is read back reflectively, and later blocks compare against it.
        CatalogEntry row = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
        // skill-catalogue appears only in the later phases, not in VIEWS.
        if (view.equals("skill-catalogue")) {
            ((EditBox) UiSmokeClicks.member(panel, "search")).setValue("");
            List<CatalogEntry> rows = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered");
            // The unfiltered list must hold exactly as many rows as the catalogue has skill
            // entries.
            check(rows.size() == catalog.stream().filter(entry -> entry.kind().equals("skill")).count(),
                "unfiltered real skill catalogue retains every registered skill");
            // Scrolls to the last row first and then back to the first, so afterwards the selected
            // key must be the first row's.
            check(UiSmokeClicks.catalogRow(panel, rows.size() - 1) && UiSmokeClicks.catalogRow(panel, 0),
                "genuine continuous scroll reaches both ends of the unfiltered catalogue");
            check(rows.getFirst().key().equals(UiSmokeClicks.member(panel, "selectedKey")),
                "native event conversion selects the first full-catalogue entry");
        }
        if (view.equals("skill-fields-last")) {
            List<CatalogEntry.Field> fields = panel.displayFields();
            check(!fields.isEmpty(), "real skill framework fields exist");
            check(UiSmokeClicks.field(panel, row, fields.getLast().key()),
                "real continuous scroll and click reaches the last framework field");
            // Remembers where the last field sits after scrolling to it; selecting another skill
            // and then this one again must put it back at the same Y.
            int originalCenter = panel.fieldRowY(fields.size() - 1);
            // Any other skill serves as the detour; orElseThrow fails the case if the catalogue
            // has only one skill.
            CatalogEntry other = catalog.stream().filter(entry -> entry.kind().equals("skill") && !entry.id().equals(row.id()))
                .findFirst().orElseThrow();
            select(panel, "skill", other.id());
            select(panel, "skill", row.id());
            check(panel.fieldRowY(fields.size() - 1) == originalCenter,
                "returning through real catalogue clicks restores the original continuous workspace position");
            check(UiSmokeClicks.field(panel, row, fields.getLast().key()),
                "restored last field remains genuinely selectable");
        }
        if (view.equals("skill-source-filter")) {
            // Reopens the filter, which the earlier sequence closed, so the screenshot shows it
            // expanded.
            check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "sourceToggle")) && source.visible,
                "source filter remains expanded for its render case");
            source.setValue("tensura");
            List<CatalogEntry> rows = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered");
            // The list must not be empty, and every remaining row must have source exactly
            // tensura.
            check(!rows.isEmpty() && rows.stream().allMatch(entry -> entry.source().equals("tensura")),
                "source filter selects the actual MOD namespace");
        }
        if (view.endsWith("-related")) {
            if (kind.equals("race")) {
                // Only race views require declared related skills; a mob row may have none, and
                // then the jump checks below are skipped.
                check(!row.relatedSkills().isEmpty(), "actual native race declares associated skills");
            }
            List<CatalogEntry.Field> values = panel.displayFields();
            // Stays 0 when the row has no fields, in which case the later position check is
            // skipped.
            int originalValueCenter = 0;
            if (!values.isEmpty()) {
                check(UiSmokeClicks.field(panel, row, values.getLast().key()),
                    "association origin can genuinely scroll to its last numeric field");
                originalValueCenter = panel.fieldRowY(values.size() - 1);
            }
            check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "related")),
                "real related control opens actual " + kind + " skill declarations");
            check((Boolean) UiSmokeClicks.member(panel, "showSkills"),
                "associated skills are shown instead of numeric fields");
            if (!row.relatedSkills().isEmpty()) {
                // Uses the last related skill, so the list must scroll before that row can be
                // clicked.
                int index = row.relatedSkills().size() - 1;
                int originalRelationCenter = panel.relatedRowY(index);
                check(UiSmokeClicks.relation(panel, index),
                    "actual native association jumps through a genuine rendered row click");
                CatalogEntry linked = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
                check(linked != null && linked.key().equals("skill:" + row.relatedSkills().get(index).id()),
                    "native relationship resolves the actual registered skill");
                // The back button must return to the originating row with the related list still
                // shown and at the same scroll position.
                check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "back")),
                    "actual association return control restores the originating entry");
                CatalogEntry returned = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
                check(returned != null && returned.key().equals(row.key())
                    && (Boolean) UiSmokeClicks.member(panel, "showSkills"),
                    "return follows the same native association origin");
                check(panel.relatedRowY(index) == originalRelationCenter,
                    "association jump and return retains its continuous relationship position");
                // The related button toggles: this first press switches back to numeric fields so
                // their scroll position can be checked, and the second press restores the related
                // list for the screenshot.
                check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "related")),
                    "native values are reachable after returning from an associated skill");
                if (!values.isEmpty()) check(panel.fieldRowY(values.size() - 1) == originalValueCenter,
                    "association navigation preserves the original numeric workspace scroll position");
                check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "related")),
                    "association render case restores the actual declarations view");
            }
        }
        if (view.contains("-roster")) {
            // Opens the shared roster screen from the panel; the remaining roster checks and the
            // capture then run against that screen.
            check(UiSmokeClicks.widget(panel, (Button) UiSmokeClicks.member(panel, "raceSkills")),
                "real roster button opens " + kind);
            check(client.screen instanceof RaceSkillConfigScreen, "real shared roster menu is open");
            RaceSkillConfigScreen roster = (RaceSkillConfigScreen) client.screen;
            EditBox search = (EditBox) UiSmokeClicks.member(roster, "search");
            search.setValue("");
            List<CatalogEntry> rows = (List<CatalogEntry>) UiSmokeClicks.member(roster, "filtered");
            // Index of the last row; it is -1 for an empty roster, which the index >= 0 test
            // rejects before any click.
            int index = rows.size() - 1;
            check(index >= 0 && UiSmokeClicks.catalogRow(roster, index),
                "roster real scroll and click reaches the last registered skill");
            String selected = rows.get(index).id();
            check(selected.equals(UiSmokeClicks.member(roster, "selectedId")),
                "roster selected identity follows actual click");
            check(UiSmokeClicks.tab(roster, "learnable") && UiSmokeClicks.tab(roster, "intrinsic"),
                "both actual roster tabs are usable");
            // Searches by the translated display name of that row, so the first filtered row must
            // be clickable in the current language.
            search.setValue(ClientCatalogNames.name(rows.get(index)).getString());
            check(UiSmokeClicks.catalogRow(roster, 0), "translated roster search and genuine row click");
            // In gui-isolation cases the search is cleared again, so the captured roster is
            // unfiltered and comparable across scale options.
            if (MATRIX.get(caseIndex).phase.equals("gui-isolation")) {
                search.setValue("");
                check(UiSmokeClicks.catalogRow(roster, 0), "density render exposes the complete unfiltered roster");
            }
            current = roster;
        } else {
            // The mode and group checks below run only for these four skill views.
            if (view.equals("skill-readonly") || view.equals("skill-admin")
                || view.equals("skill-mode-admin") || view.equals("skill-invalid-admin")) {
                ClientOnlySmoke.verifyNativeModeLabels(panel, row);
                // Picks the first editable field; in skill-mode-admin it must also be an energy_
                // key containing a dot. orElseThrow fails the case when no field qualifies.
                CatalogEntry.Field editable = panel.displayFields().stream().filter(CatalogEntry.Field::editable)
                    .filter(field -> !view.equals("skill-mode-admin")
                        || (field.key().startsWith("energy_") && field.key().contains(".")))
                    .findFirst().orElseThrow();
                check(UiSmokeClicks.field(panel, row, editable.key()),
                    "real framework field selection");
                // The group must start expanded, collapse on one header click and reopen on the
                // next, and the field must still be selectable afterwards.
                check(!(Boolean) UiSmokeClicks.method(panel, "groupCollapsed", new Class<?>[] {String.class}, editable.key()),
                    "framework group starts expanded");
                check(UiSmokeClicks.group(panel, editable.key()) && (Boolean) UiSmokeClicks.method(panel,
                    "groupCollapsed", new Class<?>[] {String.class}, editable.key()),
                    "actual property group header collapses its fields");
                check(UiSmokeClicks.group(panel, editable.key()) && !(Boolean) UiSmokeClicks.method(panel,
                    "groupCollapsed", new Class<?>[] {String.class}, editable.key()),
                    "actual property group header restores its fields");
                check(UiSmokeClicks.field(panel, row, editable.key()),
                    "reopened property group retains actual field selection");
                // Read as: an active save button implies administrator. Read-only snapshots must
                // also hide the save button and the value input.
                check(!((Button) UiSmokeClicks.member(panel, "save")).active || administrator,
                    "saving is available only to an administrator with valid native input");
                if (!administrator) check(!((Button) UiSmokeClicks.member(panel, "save")).visible
                        && !((EditBox) UiSmokeClicks.member(panel, "value")).visible,
                    "ordinary read-only snapshots have no mutation input or save control");
                // Reset is active exactly when the snapshot is the administrator one.
                check(((Button) UiSmokeClicks.member(panel, "reset")).active == administrator,
                    "restore availability follows snapshot permission");
                if (administrator) {
                    EditBox value = (EditBox) UiSmokeClicks.member(panel, "value");
                    // A draft of 17 is typed to check that valid input enables save, and that the
                    // draft survives a group collapse and reopen and a resize to the same size.
                    value.setValue("17");
                    check(((Button) UiSmokeClicks.member(panel, "save")).active,
                        "administrator valid numeric input enables actual saving");
                    check(panel.editorTitle().getString().equals(ClientCatalogLabels.fieldLabel(row, editable).getString()),
                        "administrator editor identifies the selected native field");
                    check(UiSmokeClicks.group(panel, editable.key()) && UiSmokeClicks.group(panel, editable.key()),
                        "administrator can collapse and reopen the selected group through genuine clicks");
                    check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals("17"),
                        "group collapse preserves the selected unsaved administrator draft");
                    // Resizing to the current size runs the screen's resize path without changing
                    // its geometry.
                    panel.resize(client, panel.width, panel.height);
                    check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals("17"),
                        "screen resize preserves unsaved administrator draft");
                    if (view.equals("skill-invalid-admin")) {
                        ((EditBox) UiSmokeClicks.member(panel, "value")).setValue("-1");
                        check(!((Button) UiSmokeClicks.member(panel, "save")).active
                            && ((Button) UiSmokeClicks.member(panel, "reset")).active,
                            "invalid numeric input disables saving while native restore remains available");
                    }
                }
            }
            // Records the selected field and its draft before scrolling to the last field, then
            // returns to the selected field and checks that the draft is unchanged. The return is
            // skipped when no field is selected.
            if (MATRIX.get(caseIndex).phase.equals("minimum-window")) {
                List<CatalogEntry.Field> fields = panel.displayFields();
                String selected = (String) UiSmokeClicks.member(panel, "selectedField");
                String draft = ((EditBox) UiSmokeClicks.member(panel, "value")).getValue();
                check(!fields.isEmpty() && UiSmokeClicks.field(panel, row, fields.getLast().key()),
                    "minimum real window can scroll to and click the final framework field");
                if (selected != null && !selected.isEmpty()) {
                    check(UiSmokeClicks.field(panel, row, selected),
                        "minimum real window can return to its selected editor field");
                    check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals(draft),
                        "minimum window scroll preserves the existing field draft");
                }
            }
            current = panel;
        }
        // Clears the focus left by the simulated clicks before the stage-3 checks and the
        // screenshot.
        current.setFocused(null);
    }

    /**
     * Selects an entry by clicking the kind's tab, clearing the source filter, searching for the
     * id and clicking the first row, which must be exactly that id. It then searches by the
     * translated display name and requires the id to remain among the filtered rows, leaving that
     * name in the search box.
     */
    private static void select(FrameworkControlScreen panel, String kind, String id) throws Exception {
        check(UiSmokeClicks.tab(panel, kind), "real tab selects " + kind);
        ((EditBox) UiSmokeClicks.member(panel, "source")).setValue("");
        ((EditBox) UiSmokeClicks.member(panel, "search")).setValue(id);
        check(UiSmokeClicks.catalogRow(panel, 0), "real catalogue row selects " + id);
        CatalogEntry row = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
        check(row != null && row.id().equals(id), "selected real registry identity is exact");
        ((EditBox) UiSmokeClicks.member(panel, "search")).setValue(ClientCatalogNames.name(row).getString());
        List<CatalogEntry> filtered = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered");
        check(filtered.stream().anyMatch(entry -> entry.id().equals(id)),
            "actual current-language display name remains searchable");
    }

    private static void verifyAndCapture(Minecraft client) throws Exception {
        // The probe and configuration screens have no catalogue or layout members, so they take a
        // reduced path.
        if (current instanceof VanillaButtonProbe || current instanceof ClientUiConfigScreen) { captureSimpleScreen(client); return; }
        int visible = 0;
        List<AbstractWidget> widgets = new ArrayList<>();
        // Every visible widget must have positive size and lie fully within the logical screen;
        // for example a widget at x 400 with width 30 on a 427-wide screen ends at 430 and fails.
        for (GuiEventListener child : current.children()) if (child instanceof AbstractWidget widget && widget.visible) {
            check(widget.getX() >= 0 && widget.getY() >= 0 && widget.getWidth() > 0 && widget.getHeight() > 0
                    && widget.getX() + widget.getWidth() <= current.width
                    && widget.getY() + widget.getHeight() <= current.height,
                "visible widget remains inside the logical screen: " + widget.getMessage().getString());
            visible++;
            widgets.add(widget);
        }
        // Pairwise test over visible widgets: two rectangles are apart when one ends left of,
        // right of, above or below the other. Touching edges pass; a at x 0 with width 50 and b at
        // x 50 satisfy 0 + 50 <= 50.
        for (int first = 0; first < widgets.size(); first++) for (int second = first + 1; second < widgets.size(); second++) {
            AbstractWidget a = widgets.get(first), b = widgets.get(second);
            check(a.getX() + a.getWidth() <= b.getX() || b.getX() + b.getWidth() <= a.getX()
                || a.getY() + a.getHeight() <= b.getY() || b.getY() + b.getHeight() <= a.getY(),
                "visible controls do not overlap: " + a.getMessage().getString() + " / " + b.getMessage().getString());
        }
        // Requires at least 3 catalogue rows, or 2 when the logical height is under 230.
        check((Integer) UiSmokeClicks.member(current, "rowCount") >= (current.height < 230 ? 2 : 3),
            "compact catalogue retains usable selection rows at the readable text scale");
        // Builds this case's proof record; finish later adds the screenshot size, hash and sampled
        // colours to it.
        JsonObject entry = new JsonObject();
        entry.addProperty("language", client.getLanguageManager().getSelected());
        entry.addProperty("view", view());
        TestCase test = MATRIX.get(caseIndex);
        entry.addProperty("phase", test.phase);
        entry.addProperty("buttonSkinPack", test.skin);
        entry.addProperty("requestedGuiScale", size().scale);
        entry.addProperty("acceptedGuiOption", appliedGuiOption);
        entry.addProperty("forceUnicodeFont", client.options.forceUnicodeFont().get());
        // Checks the font option again now that the screen is open.
        check(client.options.forceUnicodeFont().get() == test.unicode,
            "panel does not alter the selected Unicode font option");
        entry.addProperty("physicalWidth", client.getWindow().getWidth());
        entry.addProperty("physicalHeight", client.getWindow().getHeight());
        entry.addProperty("logicalWidth", current.width);
        entry.addProperty("logicalHeight", current.height);
        entry.addProperty("guiScale", client.getWindow().getGuiScale());
        entry.addProperty("minecraftGuiWidth", client.getWindow().getGuiScaledWidth());
        entry.addProperty("minecraftGuiHeight", client.getWindow().getGuiScaledHeight());
        PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas();
        entry.addProperty("panelScale", canvas.scale());
        recordTextGrid(entry, client, canvas);
        check(client.options.guiScale().get() == appliedGuiOption,
            "opening the panel does not rewrite Minecraft's accepted GUI scale");
        entry.addProperty("visibleWidgets", visible);
        entry.addProperty("catalogueRows", (Integer) UiSmokeClicks.member(current, "rowCount"));
        JsonArray buttonPixels = new JsonArray();
        // Each visible button must be one of the PanelButtons nested classes. Its sample point
        // lies 3 logical pixels inside the top-left corner, converted to screenshot pixels: x 10
        // at scale 2 gives floor(13 * 2) = 26.
        for (AbstractWidget widget : widgets) if (widget instanceof Button) {
            check(widget.getClass().getName().contains("PanelButtons$"),
                "all panel buttons use the independent solid widget skin");
            JsonObject pixel = new JsonObject();
            pixel.addProperty("x", (int) Math.floor((widget.getX() + 3) * canvas.scale()));
            pixel.addProperty("y", (int) Math.floor((widget.getY() + 3) * canvas.scale()));
            pixel.addProperty("label", widget.getMessage().getString());
            buttonPixels.add(pixel);
        }
        entry.add("buttonBackgroundPixels", buttonPixels);
        List<CatalogEntry> actualRows = (List<CatalogEntry>) UiSmokeClicks.member(current, "filtered");
        entry.addProperty("filteredEntries", actualRows.size());
        if (current instanceof FrameworkControlScreen panel) {
            PanelLayout layout = (PanelLayout) UiSmokeClicks.member(panel, "layout");
            // Layout invariants: the sidebar ends before the workspace starts, and at least one
            // whole field row is visible unless the related list is shown. The content area ends
            // above the input when the editor is visible; when it is hidden, content stays inside
            // the workspace and extends past the input's y.
            check(layout.workspace().x() > layout.sidebar().right(), "selection sidebar and workspace are separate");
            boolean related = (Boolean) UiSmokeClicks.member(panel, "showSkills");
            if (!related) {
                check(panel.visibleFieldCount() >= 1, "small workspace retains at least one complete framework field row");
            }
            boolean editorVisible = ((EditBox) UiSmokeClicks.member(panel, "value")).visible;
            if (editorVisible) {
                check(layout.content().bottom() <= layout.input().y(), "framework fields do not overlap input or save actions");
            } else {
                check(!((Button) UiSmokeClicks.member(panel, "save")).visible
                    && !((Button) UiSmokeClicks.member(panel, "reset")).visible,
                    "read-only snapshots hide all editor controls");
                check(layout.content().bottom() <= layout.workspace().bottom(),
                    "expanded read-only fields remain inside their workspace");
                check(layout.content().bottom() > layout.input().y(),
                    "read-only fields use the space released by editing controls");
            }
            entry.addProperty("fieldRows", panel.visibleFieldCount());
            entry.addProperty("relatedSkillsShown", related);
            entry.addProperty("workspaceWidth", layout.workspace().width());
            entry.addProperty("workspaceX", layout.workspace().x());
            entry.addProperty("editorVisible", editorVisible);
            entry.addProperty("sourceExpanded", ((EditBox) UiSmokeClicks.member(panel, "source")).visible);
            entry.addProperty("editorTitle", panel.editorTitle().getString());
            CatalogEntry selected = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
            entry.addProperty("nativeRelatedSkills", selected == null ? 0 : selected.relatedSkills().size());
            entry.addProperty("selectedField", (String) UiSmokeClicks.member(panel, "selectedField"));
            entry.addProperty("saveActive", ((Button) UiSmokeClicks.member(panel, "save")).active);
            check(!((Button) UiSmokeClicks.member(panel, "previousPage")).visible
                && !((Button) UiSmokeClicks.member(panel, "nextPage")).visible,
                "continuous catalogue does not present independent page controls");
            // Checks every displayed field against the diagnostic fixture added in stage 0: no row
            // may use those key prefixes, and no field's text may contain their key=value markers.
            for (CatalogEntry.Field field : panel.displayFields()) {
                check(!field.key().startsWith("cd_context.") && !field.key().startsWith("energy_observed_"),
                    "diagnostic observations remain outside player-facing rows");
                String shown = (String) UiSmokeClicks.method(panel, "fieldText",
                    new Class<?>[] {CatalogEntry.Field.class}, field);
                check(!shown.contains("sequence=") && !shown.contains("duration_ticks=")
                        && !shown.contains("payment_boundary=") && !shown.contains("player_uuid="),
                    "framework display does not expose diagnostic internals");
            }
        } else {
            // Roster screens in non-admin views must keep all four mutation buttons inactive.
            if (!view().endsWith("-admin")) for (String name : List.of("include", "exclude", "restore", "resetAll"))
                check(!((Button) UiSmokeClicks.member(current, name)).active, "read-only roster cannot send mutations: " + name);
            entry.addProperty("rosterDetailsScroll", (Integer) UiSmokeClicks.member(current, "detailScroll"));
        }
        // For gui-isolation cases, every earlier record with the same phase, language, physical
        // size and view must match this one on logical size, row count, widget count and filtered
        // count. The four scale options run in sequence, so each later option is compared with all
        // earlier ones.
        if (test.phase.equals("gui-isolation")) for (JsonElement previous : CASES) {
            JsonObject saved = previous.getAsJsonObject();
            if (saved.get("phase").getAsString().equals(test.phase)
                && saved.get("language").getAsString().equals(test.language)
                && saved.get("physicalWidth").getAsInt() == size().width
                && saved.get("physicalHeight").getAsInt() == size().height
                && saved.get("view").getAsString().equals(test.view)) for (String property : List.of(
                    "logicalWidth", "logicalHeight", "catalogueRows", "visibleWidgets", "filteredEntries")) {
                check(saved.get(property).equals(entry.get(property)),
                    "same physical window preserves " + property + " across Minecraft GUI scales");
            }
        }
        // The name joins phase, language, size, scale option and view, for example
        // responsive-behavior-en_us-640x360-gui2-skill-readonly.png; the existence check fails the
        // run if a name repeats or a file from an earlier run is still there.
        String name = "responsive-" + test.phase + "-" + client.getLanguageManager().getSelected()
            + "-" + size().name + "-gui" + size().scale + "-" + view() + ".png";
        Path target = root.resolve("screenshots").resolve(name);
        check(!Files.exists(target), "screenshot target is fresh");
        // The record is stored before the write completes; the callback only confirms that the
        // file exists and is non-empty.
        entry.addProperty("screenshot", name);
        CASES.add(entry);
        // Incremented before grab so finish cannot run while this write is pending; the finally
        // block balances it even when the check throws.
        SAVING.incrementAndGet();
        Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
            try {
                check(Files.isRegularFile(target) && Files.size(target) > 0, "real render screenshot exists");
            } catch (Throwable failure) {
                SAVE_FAILURE.compareAndSet(null, failure);
            } finally {
                SAVING.decrementAndGet();
            }
        });
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RESPONSIVE_UI_CASE language={} size={} view={} logical={}x{} rows={}",
            client.getLanguageManager().getSelected(), size().name, view(), current.width, current.height, entry.get("catalogueRows"));
    }

    /**
     * Runs in two passes. The first, once no screenshots are pending, drops the fixture pack,
     * restores the incompatible-pack list and starts a reload that routes through stage 2 to stage
     * 4. The second inspects every screenshot and writes the passing proof.
     */
    private static void finish(Minecraft client) throws Exception {
        // While writes are pending this returns without changing stage, so the same stage calls it
        // again on the next tick.
        if (SAVING.get() != 0) return;
        if (!restoring) {
            restoring = true;
            selectButtonSkin(client, false);
            client.options.incompatibleResourcePacks = new ArrayList<>(originalIncompatible);
            reload = client.reloadResourcePacks(); stage = 2; return;
        }
        for (JsonElement element : CASES) {
            JsonObject entry = element.getAsJsonObject();
            Path image = root.resolve("screenshots").resolve(entry.get("screenshot").getAsString());
            // Screenshots are read back from disk, so size, hash and pixels all come from the
            // written PNG files.
            entry.addProperty("screenshotBytes", Files.size(image));
            entry.addProperty("screenshotSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(image))));
            try (InputStream input = Files.newInputStream(image); NativeImage pixels = NativeImage.read(input)) {
                for (JsonElement sample : entry.getAsJsonArray("buttonBackgroundPixels")) {
                    JsonObject point = sample.getAsJsonObject();
                    int rgba = pixels.getPixelRGBA(point.get("x").getAsInt(), point.get("y").getAsInt());
                    // stored pixels are ABGR; swap red and blue to get RGB
                    int rgb = ((rgba & 0xff) << 16) | (rgba & 0xff00) | ((rgba >>> 16) & 0xff);
                    // Worked swap: a stored value of 0xff35302d yields rgb 0x2d3035, printed as
                    // six hex digits.
                    point.addProperty("rgb", String.format("%06x", rgb));
                    // Skin-probe samples must show one of the two checkerboard colours painted
                    // into the fixture sprites. Every other case must show one of the three listed
                    // panel colours, so panel buttons that pick up fixture colours fail the run.
                    if (entry.get("phase").getAsString().equals("skin-probe")) {
                        check(rgb == 0xff00ff || rgb == 0x00ff00,
                            "actual vanilla control visibly uses the loaded sentinel skin: " + point);
                    } else {
                        check(rgb == 0x2d3035 || rgb == 0x42464c || rgb == 0x222428,
                            "actual panel button pixels preserve the independent solid skin: " + point);
                    }
                }
                // Only configuration screen records carry a description region.
                if (entry.has("configurationDescriptionRegion")) verifyDescriptionPixels(entry, pixels);
            }
        }
        JsonObject proof = new JsonObject();
        proof.addProperty("passed", true);
        proof.addProperty("completedAt", OffsetDateTime.now().toString());
        proof.addProperty("productionClientRoot", root.toString());
        proof.addProperty("userWorldsOpened", false);
        proof.addProperty("networkEditsSent", false);
        proof.addProperty("adminSnapshot", "display-only fixture; no server or edit submission");
        proof.add("cases", CASES);
        proof.addProperty("minecraftGuiScaleIsolation", true);
        proof.addProperty("buttonResourcePackIsolation", true);
        // Compares the repository selection after the restore reload with the snapshot taken
        // before the fixture pack existed.
        proof.addProperty("resourcePackSelectionRestored", new ArrayList<>(client.getResourcePackRepository().getSelectedIds()).equals(originalPacks));
        proof.addProperty("integerPixelTextScale", true);
        // These are fixed values: the two counts of 6 match the unicode-small-window and
        // user-window cases built in matrix, and 18 matches the text line check in stage 3.
        proof.addProperty("minimumNormalPhysicalTextLineHeight", 18);
        proof.addProperty("smallChineseUnicodeScreenshots", 6);
        proof.addProperty("userWindowScreenshots", 6);
        JsonObject skinHashes = new JsonObject(); SKIN_HASHES.forEach(skinHashes::addProperty);
        proof.add("actualLoadedButtonSpriteSha256", skinHashes);
        Files.writeString(root.resolve("responsive-ui-proof.json"),
            new GsonBuilder().setPrettyPrinting().create().toJson(proof), StandardCharsets.UTF_8);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RESPONSIVE_UI_PASS cases={} languages=2 physical_sizes=4 gui_scale_isolation=true resource_skin_isolation=true real_clicks=true real_screenshots=true no_server_writes=true", CASES.size());
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_PANEL_READY three_tabs=true readonly=true");
        // Setting done before stop makes any further tick calls return at once.
        done = true;
        client.stop();
    }

    /**
     * Gets the configuration screen from NeoForge's mod container extension through reflection, so
     * this class needs none of those types at compile time. If the NeoForge classes are absent it
     * falls back to the mod's own factory; other reflection failures, and a missing container or
     * extension, propagate and fail the case.
     */
    private static Screen configFromRegisteredFactory() throws Exception {
        try {
            Class<?> modList = Class.forName("net.neoforged.fml.ModList");
            Class<?> containerType = Class.forName("net.neoforged.fml.ModContainer");
            Class<?> factoryType = Class.forName("net.neoforged.neoforge.client.gui.IConfigScreenFactory");
            Object list = modList.getMethod("get").invoke(null);
            Optional<?> container = (Optional<?>) modList.getMethod("getModContainerById", String.class).invoke(list,
                "tensura_framework_control");
            Object owner = container.orElseThrow();
            Object factory = ((Optional<?>) containerType.getMethod("getCustomExtension", Class.class)
                .invoke(owner, factoryType)).orElseThrow();
            nativeConfigFactory = true;
            // Passes null as the parent screen, the same as the fallback.
            return (Screen) factoryType.getMethod("createScreen", containerType, Screen.class)
                .invoke(factory, owner, null);
        } catch (ClassNotFoundException fabric) {
            nativeConfigFactory = false;
            return FrameworkControlClient.configScreen(null);
        }
    }

    private static void captureSimpleScreen(Minecraft client) throws Exception {
        // Reduced capture for the probe and configuration screens. Physical size comes from the
        // canvas, buttons are bounds-checked and sampled but not checked for overlap, and the file
        // name omits the view.
        PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas();
        TestCase test = MATRIX.get(caseIndex);
        JsonObject entry = new JsonObject();
        entry.addProperty("phase", test.phase);
        entry.addProperty("language", test.language);
        entry.addProperty("view", test.view);
        entry.addProperty("buttonSkinPack", test.skin);
        entry.addProperty("requestedGuiScale", size().scale);
        entry.addProperty("physicalWidth", canvas.pixelWidth());
        entry.addProperty("physicalHeight", canvas.pixelHeight());
        entry.addProperty("logicalWidth", canvas.width());
        entry.addProperty("logicalHeight", canvas.height());
        entry.addProperty("forceUnicodeFont", client.options.forceUnicodeFont().get());
        check(client.options.forceUnicodeFont().get() == test.unicode,
            "configuration screen retains the selected Unicode font option");
        entry.addProperty("acceptedGuiOption", appliedGuiOption);
        entry.addProperty("minecraftGuiWidth", client.getWindow().getGuiScaledWidth());
        entry.addProperty("minecraftGuiHeight", client.getWindow().getGuiScaledHeight());
        entry.addProperty("guiScale", client.getWindow().getGuiScale());
        entry.addProperty("panelScale", canvas.scale());
        recordTextGrid(entry, client, canvas);
        if (current instanceof ClientUiConfigScreen) {
            entry.addProperty("nativeNeoForgeConfigFactory", nativeConfigFactory);
            // Derives the description's area from a wrap width equal to the logical width minus
            // 32, capped at 440 and at least 1, with text from logical y 64 and 10 per line. For
            // logical width 427, scale 2 and 3 lines this gives x 32 to 822 and y 128 to 188 in
            // screenshot pixels.
            int textWidth = Math.min(440, Math.max(1, current.width - 32));
            int lines = client.font.split(Component.translatable("tensura_framework_control.config.description"), textWidth).size();
            JsonObject region = new JsonObject();
            region.addProperty("left", (int) Math.floor((current.width - textWidth) / 2D * canvas.scale()));
            region.addProperty("top", (int) Math.floor(64D * canvas.scale()));
            region.addProperty("right", (int) Math.ceil((current.width + textWidth) / 2D * canvas.scale()));
            region.addProperty("bottom", (int) Math.ceil((64D + lines * 10D) * canvas.scale()));
            region.addProperty("lines", lines);
            entry.add("configurationDescriptionRegion", region);
        }
        JsonArray samples = new JsonArray();
        for (GuiEventListener child : current.children()) if (child instanceof Button button && button.visible) {
            check(button.getX() >= 0 && button.getY() >= 0
                    && button.getX() + button.getWidth() <= current.width
                    && button.getY() + button.getHeight() <= current.height,
                "configuration/probe control remains inside independent canvas");
            JsonObject pixel = new JsonObject();
            pixel.addProperty("x", (int) Math.floor((button.getX() + 3) * canvas.scale()));
            pixel.addProperty("y", (int) Math.floor((button.getY() + 3) * canvas.scale()));
            pixel.addProperty("label", button.getMessage().getString());
            samples.add(pixel);
        }
        entry.add("buttonBackgroundPixels", samples);
        check(client.options.guiScale().get() == appliedGuiOption,
            "configuration screen does not change Minecraft's accepted GUI scale");
        String name = "responsive-" + test.phase + "-" + test.language + "-" + size().name
            + "-gui" + size().scale + ".png";
        Path target = root.resolve("screenshots").resolve(name);
        check(!Files.exists(target), "configuration/probe screenshot target is fresh");
        entry.addProperty("screenshot", name);
        CASES.add(entry);
        SAVING.incrementAndGet();
        Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
            try {
                check(Files.isRegularFile(target), "real vanilla sentinel screenshot exists");
            } catch (Throwable failure) { SAVE_FAILURE.compareAndSet(null, failure); }
            finally { SAVING.decrementAndGet(); }
        });
    }

    /**
     * Counts pixels inside the recorded region whose three channels are all at least 120, and
     * requires 20 per wrapped line with a floor of 30: 3 lines need 60 and 1 line needs 30.
     * Channel order does not matter here because all three use the same threshold.
     */
    private static void verifyDescriptionPixels(JsonObject entry, NativeImage pixels) {
        JsonObject region = entry.getAsJsonObject("configurationDescriptionRegion");
        int bright = 0;
        for (int y = region.get("top").getAsInt(); y < region.get("bottom").getAsInt(); y++) {
            for (int x = region.get("left").getAsInt(); x < region.get("right").getAsInt(); x++) {
                int color = pixels.getPixelRGBA(x, y);
                int red = color & 0xff, green = (color >>> 8) & 0xff, blue = (color >>> 16) & 0xff;
                if (red >= 120 && green >= 120 && blue >= 120) bright++;
            }
        }
        region.addProperty("readableLightTextPixels", bright);
        region.addProperty("minimumRequired", Math.max(30, region.get("lines").getAsInt() * 20));
        check(bright >= region.get("minimumRequired").getAsInt(),
            "actual client configuration description remains legible above the background: "
                + entry.get("screenshot") + " " + region);
    }

    /**
     * Records the line height in physical pixels, for example 18.0 at scale 2, and whether the
     * scale is a whole number.
     */
    private static void recordTextGrid(JsonObject entry, Minecraft client, PanelCanvas canvas) {
        // 9 is the vanilla font line height
        entry.addProperty("nativeFontLineHeight", 9);
        entry.addProperty("physicalFontLineHeight", 9D * canvas.scale());
        entry.addProperty("integerPixelTextScale", canvas.scale() == Math.rint(canvas.scale()));
    }

    /**
     * Minimal independent-canvas screen with one vanilla Button; skin-probe cases use it to check
     * that the fixture pack reaches an ordinary vanilla button.
     */
    private static final class VanillaButtonProbe extends IndependentPanelScreen {
        private Button button;
        private boolean clicked;

        private VanillaButtonProbe() {
            super(Component.literal("Owned native button resource-pack probe"));
        }

        /**
         * Centres a 200 by 20 button, the same size as the fixture sprites; pressing it sets
         * clicked.
         */
        @Override protected void initPanel() {
            button = addRenderableWidget(Button.builder(Component.literal("Native vanilla button"),
                ignored -> clicked = true).bounds(width / 2 - 100, height / 2 - 10, 200, 20).build());
        }

        /**
         * Paints an opaque background and the title above the button, and then super.render draws
         * the widgets on top.
         */
        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xff17191c);
            graphics.drawCenteredString(font, title, width / 2, height / 2 - 35, 0xffffff);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Captures the original pack selections, then writes a new resource pack into the client's
     * resourcepacks folder that overrides the three vanilla button sprites. It records each
     * sprite's hash and rescans the repository so the pack can be selected, but it does not select
     * the pack.
     */
    private static void prepareButtonSkin(Minecraft client) throws Exception {
        originalPacks = List.copyOf(client.getResourcePackRepository().getSelectedIds());
        originalOptionPacks = List.copyOf(client.options.resourcePacks);
        originalIncompatible = List.copyOf(client.options.incompatibleResourcePacks);
        // Requires the client's pack directory to be the resourcepacks folder under root, so the
        // fixture is written where the repository scans.
        check(client.getResourcePackDirectory().toAbsolutePath().normalize().equals(root.resolve("resourcepacks")),
            "button skin pack is confined to the owned fixture");
        // The folder name includes the process id, and the existence check fails rather than reuse
        // an old folder.
        String folder = "framework-control-button-skin-" + ProcessHandle.current().pid();
        Path pack = root.resolve("resourcepacks").resolve(folder);
        check(!Files.exists(pack), "button skin fixture is new");
        Path sprites = pack.resolve("assets/minecraft/textures/gui/sprites/widget");
        Files.createDirectories(sprites);
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":34,"
            + "\"description\":\"Owned vanilla button-skin isolation test\"}}", StandardCharsets.UTF_8);
        for (String name : List.of("button", "button_disabled", "button_highlighted")) {
            Path target = sprites.resolve(name + ".png");
            try (NativeImage image = new NativeImage(200, 20, false)) {
                // 4-pixel checkerboard: an even (x/4 + y/4) gives the first colour and an odd one
                // the second; for example x 5, y 0 gives 1 + 0 = 1, the second colour.
                for (int y = 0; y < 20; y++) for (int x = 0; x < 200; x++)
                    image.setPixelRGBA(x, y, ((x / 4 + y / 4) % 2 == 0 ? 0xffff00ff : 0xff00ff00));
                image.writeToFile(target);
            }
            SKIN_HASHES.put(name, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(target))));
        }
        // Folder packs are listed under file/ plus the folder name.
        skinPackId = "file/" + folder;
        client.getResourcePackRepository().reload();
        check(client.getResourcePackRepository().isAvailable(skinPackId),
            "native repository discovers the actual button skin pack");
    }

    /**
     * Rebuilds both selection lists from the originals each time and appends the fixture pack only
     * when enabled, so repeated toggles never stack duplicates. It does not reload, so the caller
     * must reload resources for the change to take effect.
     */
    private static void selectButtonSkin(Minecraft client, boolean enabled) {
        List<String> selected = new ArrayList<>(originalPacks);
        List<String> options = new ArrayList<>(originalOptionPacks);
        if (enabled) { selected.add(skinPackId); options.add(skinPackId); }
        client.getResourcePackRepository().setSelected(selected);
        client.options.resourcePacks = options;
        skinActive = enabled;
    }

    /**
     * Hashes the sprite bytes the resource manager serves for each overridden name and requires a
     * match with the fixture hash exactly when skinActive is true, which checks both applying and
     * removing the pack. orElseThrow fails if a sprite cannot be found.
     */
    private static void verifyButtonSkin(Minecraft client) throws Exception {
        for (Map.Entry<String, String> sprite : SKIN_HASHES.entrySet()) {
            Resource resource = client.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("minecraft",
                "textures/gui/sprites/widget/" + sprite.getKey() + ".png")).orElseThrow();
            try (InputStream input = resource.open()) {
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes()));
                check(actual.equals(sprite.getValue()) == skinActive,
                    "native resource manager applies or removes the real overridden " + sprite.getKey() + " sprite");
            }
        }
    }

    /**
     * Every failed check is an AssertionError, which tick's failure path catches.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
    }

    private ResponsiveUiSmoke() { }
}
