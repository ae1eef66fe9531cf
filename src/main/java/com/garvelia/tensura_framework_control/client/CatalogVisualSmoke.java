/*
 * Drives a step-by-step visual check of the framework control panel inside a dedicated integrated
 * world and saves a screenshot at each step. Each call to tick first confirms that the game, saves
 * and world folders are the expected ones, then runs the current stage. Stages select catalog rows
 * through real clicks on the panel and read the panel's private fields by reflection to verify the
 * result. Stage 0 records the starting rules and drafts and checks skill associations against the
 * server registries; stages 1 to 12 capture screenshots while walking race and mob associations to
 * their linked skills and back; stage 13 waits for every save and confirms nothing authoritative
 * or draft-related changed. All progress lives in static fields, so once done is set, later calls
 * return true immediately.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Exercises the full visible catalog with a real owned integrated screen and saves screenshots of each step.
 */
public final class CatalogVisualSmoke {
    /**
     * Root of the expected client copy; the saves and screenshots folders must sit directly under
     * it.
     */
    private static final Path TEST_COPY = ProductionClientPaths.expected();
    /**
     * Ticks to wait after each stage before the next one runs, so the panel has rendered the new
     * selection before it is captured; stage 1 screenshots what stage 0 selected.
     */
    private static final int RENDER_TICKS = 15;
    /**
     * Number of screenshots whose save callback has not finished yet; the callback can complete
     * after grab returns, and stage 13 waits until this count is back to zero.
     */
    private static final AtomicInteger SCREENSHOTS_PENDING = new AtomicInteger();
    /**
     * First failure reported by a save callback; later failures are dropped by compareAndSet, and
     * tick rethrows the stored one on its next call.
     */
    private static final AtomicReference<Throwable> SCREENSHOT_FAILURE = new AtomicReference<>();
    /**
     * Every screenshot path requested, checked on disk in stage 13; entries are added only from
     * screenshot, on the ticking thread.
     */
    private static final List<Path> SCREENSHOTS = new ArrayList<>();
    /**
     * Current step of the tick state machine, from 0 to 13.
     */
    private static int stage;
    /**
     * Earliest tick at which a nonzero stage may run, set by advance.
     */
    private static int readyTick;
    /**
     * Base for the 2000-tick timeout; set on the first guarded call and reset when stage 0
     * succeeds, so waiting for the snapshot does not count against the journey.
     */
    private static int startedTick;
    /**
     * Total related-skill references seen in verifyAssociations, reported in the final pass log.
     */
    private static int relationCount;
    /**
     * Set once guard has checked the folders, which happens on the first call at or after tick
     * 130.
     */
    private static boolean guarded;
    /**
     * Once true, tick returns true at once without running any check.
     */
    private static boolean done;
    /**
     * Normalized world folder captured by guard; verifyWorld compares the server's world against
     * it on every call.
     */
    private static Path worldPath;
    private static Path screenshotsPath;
    /**
     * Rules and a copy of the draft map taken in stage 0, compared in stage 13 to show that
     * navigation left both unchanged.
     */
    private static Rules initialRules;
    private static Map<PanelEditSession.Target, String> initialDrafts;
    /**
     * Catalog rows chosen in stage 0 and visited by later stages.
     */
    private static CatalogEntry human;
    private static CatalogEntry slime;
    private static CatalogEntry previewMob;
    private static CatalogEntry raceOrigin;
    private static CatalogEntry mobOrigin;
    /**
     * Draft typed for the current association origin; restoreDraft consumes it and clears it.
     */
    private static DraftBackup backup;

    private CatalogVisualSmoke() {
    }

    /**
     * Advances the actual screen and returns when the real screenshots and journeys are verified.
     */
    public static boolean tick(Minecraft minecraft, FrameworkControlScreen panel, int tick) throws Exception {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case, so a plain client launch throws here.
        if (!Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            throw new IllegalStateException("Catalog visual validation requires the explicit pack smoke flag");
        }
        if (done) {
            return true;
        }
        // Gives the client 130 ticks before any check runs, including the guard.
        if (tick < 130) {
            return false;
        }
        if (!guarded) {
            guard(minecraft);
            startedTick = tick;
        }
        // Runs before the screen check on every call, so leaving the world at any stage fails at
        // once.
        verifyWorld(minecraft);
        if (minecraft.screen != panel || minecraft.level == null || minecraft.player == null) {
            throw new IllegalStateException("Visual validation requires the live panel in its owned integrated world");
        }
        // A save callback may have failed since the last tick; rethrowing here stops the journey
        // at the next call rather than at stage 13.
        Throwable screenshotFailure = SCREENSHOT_FAILURE.get();
        if (screenshotFailure != null) {
            throw new IllegalStateException("A visual screenshot was not saved", screenshotFailure);
        }
        // Example: with startedTick at 400, a call at tick 2401 throws. The timeout is checked
        // before the readyTick wait, so a stalled stage still fails.
        if (tick - startedTick > 2000) {
            throw new IllegalStateException("Catalog visual validation timed out at stage " + stage);
        }
        // Stage 0 polls on every tick until the snapshot arrives; later stages wait for readyTick
        // so the previous selection has rendered.
        if (stage != 0 && tick < readyTick) {
            return false;
        }
        switch (stage) {
            case 0 -> {
                // Returning false keeps stage 0 polling until both the panel's snapshot and the
                // client-wide one exist and the catalog has rows.
                PanelSnapshot snapshot = snapshot(panel);
                if (snapshot == null
                        || FrameworkControlClient.snapshot() == null
                        || snapshot.catalog().isEmpty()) {
                    return false;
                }
                // Stage 13 requires the editing session to still have no pending edit, so it must
                // start with none.
                check(snapshot.canEdit() && ((PanelEditSession) member(panel, "editing")).pending() == null,
                        "owned host panel has no pending edit");
                initialRules = snapshot.rules();
                // Copies the map so that later edits to the live drafts map do not change the
                // baseline.
                initialDrafts = new HashMap<>(drafts(panel));
                // Restarts the timeout now that the snapshot is ready.
                startedTick = tick;
                verifyAssociations(snapshot);
                CatalogEntry predator = find(snapshot, "skill", "tensura:predator");
                human = find(snapshot, "race", "tensura:human");
                // Prefers tensura:slime, otherwise the first race whose id after the colon
                // contains "slime", for example "mod:green_slime"; if neither exists the result is
                // null and the check below fails.
                slime = snapshot.catalog().stream()
                        .filter(row -> row.kind().equals("race") && row.id().equals("tensura:slime"))
                        .findFirst()
                        .orElseGet(() -> snapshot.catalog().stream()
                                .filter(row -> row.kind().equals("race") && row.id()
                                        .substring(row.id().indexOf(':') + 1).contains("slime"))
                                .findFirst()
                                .orElse(null));
                check(slime != null, "actual catalog contains a slime race for appearance capture");
                // Prefers tensura:direwolf and falls back to minecraft:zombie, which find requires
                // to exist.
                previewMob = snapshot.catalog().stream()
                        .filter(row -> row.kind().equals("mob") && row.id().equals("tensura:direwolf"))
                        .findFirst()
                        .orElseGet(() -> find(snapshot, "mob", "minecraft:zombie"));
                // Picks the first race and the first mob that have related skills and an editable
                // field; see associationOrigin.
                raceOrigin = associationOrigin(snapshot, "race");
                mobOrigin = associationOrigin(snapshot, "mob");
                // Each stage changes the panel and advances; the next stage, 15 ticks later,
                // screenshots that state before changing it again.
                select(panel, predator);
                // Example: stage 0 finishing at tick 200 sets readyTick to 215, so stage 1 first
                // runs at tick 215.
                advance(1, tick);
            }
            case 1 -> {
                screenshot(minecraft, "01-predator-icon");
                select(panel, human);
                advance(2, tick);
            }
            case 2 -> {
                screenshot(minecraft, "02-human-player");
                select(panel, slime);
                advance(3, tick);
            }
            case 3 -> {
                screenshot(minecraft, "03-slime-appearance");
                select(panel, previewMob);
                advance(4, tick);
            }
            case 4 -> {
                screenshot(minecraft, "04-mob-model");
                select(panel, raceOrigin);
                // The draft is typed before the related page opens so that stage 8 can check it
                // survived the round trip through the linked skill.
                backup = createDraft(panel, raceOrigin);
                advance(5, tick);
            }
            case 5 -> {
                screenshot(minecraft, "05-race-origin-draft");
                openRelated(panel, raceOrigin);
                advance(6, tick);
            }
            case 6 -> {
                screenshot(minecraft, "06-race-related");
                // Clicks the first association, which must open that skill's row on the skill tab.
                clickRelated(panel, raceOrigin);
                advance(7, tick);
            }
            case 7 -> {
                screenshot(minecraft, "07-race-linked-skill");
                // The back button must land on the origin row with the related page still shown.
                returnToOrigin(panel, raceOrigin);
                advance(8, tick);
            }
            case 8 -> {
                screenshot(minecraft, "08-race-return");
                // Puts the race draft back so the mob journey begins from the original draft map;
                // backup is then replaced by the mob draft.
                restoreDraft(panel, raceOrigin);
                select(panel, mobOrigin);
                backup = createDraft(panel, mobOrigin);
                advance(9, tick);
            }
            case 9 -> {
                screenshot(minecraft, "09-mob-origin-draft");
                openRelated(panel, mobOrigin);
                advance(10, tick);
            }
            case 10 -> {
                screenshot(minecraft, "10-mob-related");
                clickRelated(panel, mobOrigin);
                advance(11, tick);
            }
            case 11 -> {
                screenshot(minecraft, "11-mob-linked-skill");
                returnToOrigin(panel, mobOrigin);
                advance(12, tick);
            }
            case 12 -> {
                screenshot(minecraft, "12-mob-return");
                restoreDraft(panel, mobOrigin);
                // Leaves the related page, switches to the mob tab and clears both filters, then
                // checks that the panel ends on the mob values page.
                if ((Boolean) member(panel, "showSkills")) {
                    button(panel, "related").onPress();
                }
                tab(panel, "mob");
                editBox(panel, "source").setValue("");
                editBox(panel, "search").setValue("");
                check(member(panel, "kind").equals("mob") && !(Boolean) member(panel, "showSkills"),
                        "visual validation returns to the normal mob values page");
                advance(13, tick);
            }
            case 13 -> {
                // Polls until every save callback has run; the 2000-tick timeout still applies
                // while waiting.
                if (SCREENSHOTS_PENDING.get() != 0) {
                    return false;
                }
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("A visual screenshot was not saved", SCREENSHOT_FAILURE.get());
                }
                // Files.size can throw IOException, which tick declares.
                for (Path path : SCREENSHOTS) {
                    check(Files.isRegularFile(path) && Files.size(path) > 0,
                            "screenshot file exists: " + path.getFileName());
                }
                // The panel's snapshot and the client-wide snapshot must both carry rules equal to
                // those recorded in stage 0.
                check(snapshot(panel).rules().equals(initialRules)
                                && FrameworkControlClient.snapshot().rules().equals(initialRules),
                        "visual navigation did not change authoritative rules or revision");
                // Compares the live draft map with the stage 0 copy.
                check(drafts(panel).equals(initialDrafts)
                                && ((PanelEditSession) member(panel, "editing")).pending() == null,
                        "all original drafts are restored and no edit was submitted");
                // Set before logging so that every later call returns true immediately.
                done = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CATALOG_VISUAL_PASS screenshots={} related_references={} race_origin={} mob_origin={} human={} slime={} mob_preview={} pid={} at={}",
                        SCREENSHOTS.size(), relationCount, raceOrigin.key(), mobOrigin.key(),
                        human.key(), slime.key(), previewMob.key(), ProcessHandle.current().pid(),
                        Instant.now());
                return true;
            }
            default -> throw new IllegalStateException("Unknown catalog visual stage " + stage);
        }
        // Reached after stages 0 to 12 advance; the caller keeps ticking.
        return false;
    }

    /**
     * Records the next stage and the tick, RENDER_TICKS later, at which it may run.
     */
    private static void advance(int next, int tick) {
        stage = next;
        readyTick = tick + RENDER_TICKS;
    }

    /**
     * Confirms that the game directory, saves folder, world folder and screenshots folder are the
     * expected ones before any stage runs.
     */
    private static void guard(Minecraft minecraft) throws Exception {
        Path actual = minecraft.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        // Comparing toRealPath with the normalized path rejects a saves folder reached through a
        // symbolic link; toRealPath also throws if the folder is missing.
        Path saves = minecraft.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        if (!saves.equals(TEST_COPY.resolve("saves")) || !saves.toRealPath().equals(saves)) {
            throw new IllegalStateException("Visual validation requires the owned regular saves directory");
        }
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("Visual validation requires the actual integrated test server");
        }
        // The world must be a direct child of saves, with a name of eight digits, a dash, six
        // digits and this process id after the fixed prefix, and must not be reached through a
        // link.
        worldPath = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!worldPath.getParent().equals(saves)
                || !worldPath.getFileName().toString().matches(
                        "framework-control-pack-\\d{8}-\\d{6}-" + ProcessHandle.current().pid())
                || !worldPath.toRealPath().equals(worldPath)) {
            throw new IllegalStateException("Visual validation requires this process's newly owned pack world");
        }
        // Created if missing; the real-path check then rejects a folder redirected through a link.
        screenshotsPath = TEST_COPY.resolve("screenshots");
        Files.createDirectories(screenshotsPath);
        if (!screenshotsPath.toRealPath().equals(screenshotsPath)) {
            throw new IllegalStateException("Owned screenshots directory cannot be redirected");
        }
        guarded = true;
    }

    /**
     * Throws if the integrated server is gone or now serves a different world folder than the one
     * guard recorded.
     */
    private static void verifyWorld(Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null
                || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(worldPath)) {
            throw new IllegalStateException("Visual validation left its owned world");
        }
    }

    /**
     * Checks that every related skill in the catalog is a catalog skill, then compares
     * declarations for fixed races, an optional Mysticism race and one registry mob against their
     * real sources.
     */
    private static void verifyAssociations(PanelSnapshot snapshot) throws Exception {
        Set<String> skills = new HashSet<>();
        snapshot.catalog().stream()
                .filter(entry -> entry.kind().equals("skill"))
                .forEach(entry -> skills.add(entry.id()));
        // relationCount totals the references across all rows; any reference outside the skill set
        // fails at once.
        for (CatalogEntry row : snapshot.catalog()) {
            for (CatalogEntry.RelatedSkill relation : row.relatedSkills()) {
                if (!skills.contains(relation.id())) {
                    throw new AssertionError("Association points outside the real skill catalog: "
                            + row.key() + " -> " + relation.id());
                }
                relationCount++;
            }
        }
        check(relationCount > 0, "every actual association points to a registered catalog skill");
        // require takes the first relation with the expected id and checks its source label and
        // conditional flag.
        record Expected(String id, String source, boolean conditional) {}
        BiConsumer<CatalogEntry, Expected> require = (entry, expected) -> {
            CatalogEntry.RelatedSkill match = entry.relatedSkills().stream()
                    .filter(candidate -> candidate.id().equals(expected.id()))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("Missing actual declaration: "
                            + entry.key() + " -> " + expected.id()));
            check(match.source().equals(expected.source())
                            && match.conditional() == expected.conditional(),
                    "native declaration retained with actual source and candidate flag: "
                            + entry.key() + " -> " + expected.id());
        };
        CatalogEntry slime = find(snapshot, "race", "tensura:slime");
        for (String id : List.of("tensura:absorb_and_dissolve", "tensura:self_regeneration")) {
            require.accept(slime, new Expected(id, "race_intrinsic", true));
        }
        CatalogEntry dragonewt = find(snapshot, "race", "tensura:dragonewt");
        for (String id : List.of("tensura:flame_breath", "tensura:ice_breath", "tensura:thunder_breath")) {
            require.accept(dragonewt, new Expected(id, "race_intrinsic", true));
        }
        // The Mysticism check runs only when some race row has the source "mysticism".
        boolean mysticism = snapshot.catalog().stream()
                .anyMatch(entry -> entry.kind().equals("race") && entry.source().equals("mysticism"));
        if (mysticism) {
            CatalogEntry wasp = find(snapshot, "race", "mysticism:wasp");
            // Looked up by name with initialize set to false; reading the static CONFIG field
            // below initializes the class. trySetAccessible returns false rather than throwing
            // when access is denied.
            Class<?> waspType = Class.forName(
                    "io.github.Memoires.mysticism.race.insect.wasp.WaspRace",
                    false,
                    CatalogVisualSmoke.class.getClassLoader());
            Field configField = waspType.getDeclaredField("CONFIG");
            if (!configField.trySetAccessible()) {
                throw new IllegalStateException("Actual Wasp declaration config is unavailable");
            }
            Object waspConfig = configField.get(null);
            // getField finds only a public field of the config's runtime class.
            Object declared = waspConfig.getClass().getField("intrinsicSkills").get(waspConfig);
            check(declared instanceof Iterable<?>,
                    "Mysticism Wasp has its actual configured declaration collection");
            int expectedCount = 0;
            // Only String entries that are also catalog skills are checked. Example: for the
            // entries "tensura:x" and "other:y" where only the first is a skill, expectedCount
            // ends at 1.
            for (Object item : (Iterable<?>) declared) {
                if (item instanceof String id && skills.contains(id)) {
                    require.accept(wasp, new Expected(id, "race_intrinsic", true));
                    expectedCount++;
                }
            }
            check(expectedCount > 0,
                    "production mapping retains a nonempty actual Mysticism configuration sample");
        }
        // registryOrThrow throws if the entity existence registry is absent from the integrated
        // server.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        Registry<EntityExistenceData> registry = server.registryAccess()
                .registryOrThrow(TensuraCustomData.ENTITY_EXISTENCE);
        Map<String, EntityExistenceData> definitions = new LinkedHashMap<>();
        // putIfAbsent keeps the first definition for each entity id in registry order.
        registry.forEach(data -> definitions.putIfAbsent(data.entity().toString(), data));
        List<EntityExistenceData> samples = new ArrayList<>();
        // Puts minecraft:bat first when present, then all definitions, so the bat is tried first;
        // its second appearance matters only if it did not qualify.
        if (definitions.containsKey("minecraft:bat")) {
            samples.add(definitions.get("minecraft:bat"));
        }
        samples.addAll(definitions.values());
        // The sample needs a mob row keyed "mob:" plus its entity id and at least one fixed
        // ability that is a catalog skill.
        EntityExistenceData sample = samples.stream()
                .filter(data -> snapshot.catalog().stream().anyMatch(entry ->
                        entry.key().equals("mob:" + data.entity())))
                .filter(data -> data.abilities().orElse(List.of()).stream()
                        .anyMatch(ability -> skills.contains(ability.toString())))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "Owned production registry has no fixed monster skill sample"));
        CatalogEntry mob = find(snapshot, "mob", sample.entity().toString());
        Set<String> fixed = new HashSet<>();
        // Fixed abilities must appear with source mob_abilities and not conditional.
        for (ResourceLocation id : sample.abilities().orElse(List.of())) {
            if (skills.contains(id.toString())) {
                fixed.add(id.toString());
                require.accept(mob, new Expected(id.toString(), "mob_abilities", false));
            }
        }
        // Random abilities already checked as fixed are skipped; the rest must appear with source
        // mob_random and be conditional.
        for (Map.Entry<ResourceLocation, Double> candidate :
                sample.abilitiesRandom().orElse(Map.of()).entrySet()) {
            if (skills.contains(candidate.getKey().toString())
                    && !fixed.contains(candidate.getKey().toString())) {
                require.accept(mob, new Expected(candidate.getKey().toString(), "mob_random", true));
            }
        }
        // The slime and dragonewt counts in the message are the sizes of the id lists checked
        // above.
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_CATALOG_VISUAL_DECLARATIONS_PASS slime=2 dragonewt=3 mysticism_present={} mob_sample={} fixed={}",
                mysticism, mob.key(), fixed.size());
    }

    /**
     * Returns the first row with that kind and id; when none exists it throws AssertionError
     * rather than returning null.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream()
                .filter(row -> row.kind().equals(kind) && row.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Expected real catalog entry: " + kind + ":" + id));
    }

    /**
     * Returns the first row of the kind that has at least one related skill and at least one
     * editable field, which createDraft and clickRelated both rely on.
     */
    private static CatalogEntry associationOrigin(PanelSnapshot snapshot, String kind) {
        return snapshot.catalog().stream()
                .filter(row -> row.kind().equals(kind) && !row.relatedSkills().isEmpty()
                        && row.fields().stream().anyMatch(CatalogEntry.Field::editable))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "Expected an actual " + kind + " association with an editable draft field"));
    }

    /**
     * Clicks only when the panel shows another kind, so selecting a row on the current tab makes
     * no tab click.
     */
    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        if (!member(panel, "kind").equals(kind)) {
            check(UiSmokeClicks.tab(panel, kind), "actual tab click selects " + kind);
        }
    }

    /**
     * The related button toggles showSkills, so pressing it while the related page is shown
     * returns to the values list before the tab and search change.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        if ((Boolean) member(panel, "showSkills")) {
            button(panel, "related").onPress();
        }
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(row.id());
        // The search can match several rows; the loop finds the position of the exact key, which
        // is the index UiSmokeClicks.catalogRow clicks.
        List<CatalogEntry> filtered = filtered(panel);
        int index = -1;
        for (int current = 0; current < filtered.size(); current++) {
            if (filtered.get(current).key().equals(row.key())) {
                index = current;
                break;
            }
        }
        check(index >= 0, "search returns the exact real entry " + row.key());
        check(UiSmokeClicks.catalogRow(panel, index) && row.key().equals(member(panel, "selectedKey")),
                "actual catalog row click selects " + row.key());
    }

    /**
     * Types a value into the origin's first editable field and returns the earlier draft so
     * restoreDraft can undo it.
     */
    private static DraftBackup createDraft(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        CatalogEntry.Field field = row.fields().stream()
                .filter(CatalogEntry.Field::editable)
                .findFirst()
                .orElseThrow();
        selectField(panel, row, field.key());
        PanelEditSession.Target target = new PanelEditSession.Target(row.key(), field.key());
        String prior = drafts(panel).get(target);
        // Clamps 73 into the field's range and rounds up for integer fields. Example: a range of 0
        // to 50 gives 50; a range of 100 to 200 gives 100.
        double number = Math.max(field.minimum(), Math.min(field.maximum(), 73.0));
        if (field.integer()) {
            number = Math.ceil(number);
        }
        field.validate(number);
        // BigDecimal.valueOf(73.0) strips to "73"; if the prior draft already reads "73", ".0" is
        // appended to give "73.0", so the new text always differs from the prior draft.
        String text = BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        if (text.equals(prior)) {
            text += ".0";
        }
        // The check below requires the drafts map to hold exactly this text for the target after
        // the box is set.
        editBox(panel, "value").setValue(text);
        check(text.equals(drafts(panel).get(target)),
                "typing creates only the local field draft for " + row.key());
        // previous is null when the target had no draft before.
        return new DraftBackup(target, prior, text);
    }

    /**
     * Confirms the key is still among the row's fields, then clicks that field through
     * UiSmokeClicks.
     */
    private static void selectField(FrameworkControlScreen panel, CatalogEntry row, String key) throws Exception {
        int index = -1;
        for (int current = 0; current < row.fields().size(); current++) {
            if (row.fields().get(current).key().equals(key)) {
                index = current;
                break;
            }
        }
        check(index >= 0, "draft field remains present on " + row.key());
        check(UiSmokeClicks.field(panel, row, key), "actual field click selects the local draft target");
    }

    /**
     * Opening the related page must set showSkills and hide the value box.
     */
    private static void openRelated(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        Button button = button(panel, "related");
        check(button.visible && button.active, "related skills button is available for " + origin.key());
        button.onPress();
        check((Boolean) member(panel, "showSkills")
                && !editBox(panel, "value").visible, "related skills page hides editable values");
    }

    /**
     * Relation 0 on the page is taken as the first entry of relatedSkills; getFirst needs a
     * nonempty list, which associationOrigin ensures.
     */
    private static void clickRelated(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        String target = "skill:" + origin.relatedSkills().getFirst().id();
        check(UiSmokeClicks.relation(panel, 0)
                        && member(panel, "kind").equals("skill")
                        && target.equals(member(panel, "selectedKey")),
                "actual association click opens its exact skill management row");
        check(!(Boolean) member(panel, "showSkills"), "linked skill opens its framework values");
    }

    /**
     * After back, the panel must show the origin's kind and row with the related page still open.
     */
    private static void returnToOrigin(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        Button button = button(panel, "back");
        check(button.visible && button.active, "return button is available after association navigation");
        button.onPress();
        check(origin.kind().equals(member(panel, "kind"))
                        && origin.key().equals(member(panel, "selectedKey"))
                        && (Boolean) member(panel, "showSkills"),
                "return restores the exact original catalog row and association page");
    }

    private static void restoreDraft(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        check(backup != null && backup.target().entry().equals(origin.key()),
                "draft backup belongs to the returning origin");
        // Toggles from the association page back to the values page before the field is clicked.
        button(panel, "related").onPress();
        selectField(panel, origin, backup.target().field());
        // The typed text must still be in both the value box and the drafts map after the round
        // trip.
        check(backup.testText().equals(editBox(panel, "value").getValue())
                        && backup.testText().equals(drafts(panel).get(backup.target())),
                "returning to values preserves the exact unsaved input");
        // A null prior means the target had no draft, so its entry is removed rather than set to
        // null.
        if (backup.previous() == null) {
            drafts(panel).remove(backup.target());
        } else {
            drafts(panel).put(backup.target(), backup.previous());
        }
        // Selects the field again after the drafts map has been changed directly.
        selectField(panel, origin, backup.target().field());
        // Cleared so that the next createDraft starts fresh; the check then requires the map to
        // equal the stage 0 copy.
        backup = null;
        check(drafts(panel).equals(initialDrafts),
                "visual validation restores original draft state before continuing");
    }

    /**
     * Requests a screenshot named with the label and process id and tracks it until its save
     * callback reports success or failure.
     */
    private static void screenshot(Minecraft minecraft, String label) throws Exception {
        String filename = "visual-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path target = screenshotsPath.resolve(filename).normalize();
        // The file must resolve inside the screenshots folder and must not exist yet, so each run
        // produces fresh files.
        if (!target.getParent().equals(screenshotsPath) || Files.exists(target)) {
            throw new IllegalStateException("Visual screenshot must be a fresh owned file: " + filename);
        }
        // Recorded and counted before grab, so stage 13 waits for this save even if its callback
        // runs later.
        SCREENSHOTS.add(target);
        SCREENSHOTS_PENDING.incrementAndGet();
        try {
            // The callback ignores the message and checks the target file itself, storing the
            // first failure for tick to rethrow.
            Screenshot.grab(minecraft.gameDirectory, filename, minecraft.getMainRenderTarget(), message -> {
                try {
                    if (!Files.isRegularFile(target) || Files.size(target) == 0) {
                        throw new IllegalStateException("Screenshot save did not create " + target);
                    }
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CATALOG_VISUAL_SCREENSHOT {}", target);
                } catch (Exception saveFailure) {
                    SCREENSHOT_FAILURE.compareAndSet(null, saveFailure);
                } finally {
                    // Decremented in finally so that a failed save still releases the stage 13
                    // wait.
                    SCREENSHOTS_PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException | Error failure) {
            // If grab throws, the count is undone here and the error propagates to tick.
            SCREENSHOTS_PENDING.decrementAndGet();
            throw failure;
        }
    }

    private static PanelSnapshot snapshot(FrameworkControlScreen panel) throws Exception {
        return (PanelSnapshot) member(panel, "snapshot");
    }

    private static EditBox editBox(FrameworkControlScreen panel, String name) throws Exception {
        return (EditBox) member(panel, name);
    }

    private static Button button(FrameworkControlScreen panel, String name) throws Exception {
        return (Button) member(panel, name);
    }

    @SuppressWarnings("unchecked")
    private static List<CatalogEntry> filtered(FrameworkControlScreen panel) throws Exception {
        return (List<CatalogEntry>) member(panel, "filtered");
    }

    @SuppressWarnings("unchecked")
    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen panel) throws Exception {
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>) field.get(member(panel, "editing"));
    }

    /**
     * Reads a private field of the panel by name; a missing name surfaces as NoSuchFieldException
     * from tick.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * A passing check logs its description; a failing one throws AssertionError, which ends the
     * journey.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CATALOG_VISUAL_CHECK_PASS {}", description);
    }

    /**
     * Target and texts for one draft edit; previous is null when no draft existed, and testText is
     * the text typed by createDraft.
     */
    private record DraftBackup(PanelEditSession.Target target, String previous, String testText) {
    }
}
