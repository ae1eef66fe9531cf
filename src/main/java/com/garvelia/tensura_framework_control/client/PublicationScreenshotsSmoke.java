/*
 * Runs a tick-driven capture sequence that, once enabled by a system property and past tick 130,
 * checks that the client runs in the expected test copy and this process's world, switches to
 * English at GUI scale 2, and walks the panel through fixed selections with one screenshot per
 * stage. All state is static and shared across calls, and each stage change waits 30 ticks before
 * the next stage runs. Private fields of the panel and the race-rule screen are read by
 * reflection. At the end the language, scale and panel filters are put back, and the rules and
 * drafts are checked against a baseline; any failure logs, restores the language once and
 * rethrows.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Opt-in English release captures driven through the native panel and language
 * resource manager. The harness proves the operation's language and GUI scale are
 * restored afterwards.
 */
public final class PublicationScreenshotsSmoke {
    /**
     * Root of the expected client copy; the saves and screenshot folders are resolved under it and
     * compared against the live client paths.
     */
    private static final Path TEST_COPY = ProductionClientPaths.expected();

    /**
     * Delay between a stage change and the next stage, so the new view renders first; advancing at
     * tick 200 lets the next stage run at tick 230.
     */
    private static final int RENDER_TICKS = 30;
    /**
     * Number of screenshot saves started but not yet confirmed by their callback; stage 9 waits
     * until it is back to zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Holds only the first error reported by a save callback, through compareAndSet; the next tick
     * rethrows it.
     */
    private static final AtomicReference<Throwable> SAVE_FAILURE = new AtomicReference<>();
    /**
     * Each target path passed to the native grab, checked again for a non-empty file in stage 9.
     */
    private static final List<Path> IMAGES = new ArrayList<>();

    /**
     * Current step of the state machine, 0 through 9; any other value throws.
     */
    private static int stage;
    /**
     * Earliest tick at which the current stage may run, set by advance.
     */
    private static int readyTick;
    /**
     * Tick at which the guard passed; the 3000-tick timeout is measured from it.
     */
    private static int startedTick;
    private static int oldGuiScale;
    private static boolean guarded;
    private static boolean done;
    /**
     * Set by restoreLanguage so the failure handler does not restore a second time once a restore
     * has begun.
     */
    private static boolean restoring;
    private static Path worldPath;
    private static Path screenshotsPath;
    /**
     * The language manager's selection and the options field are saved separately because both are
     * switched and both are compared at the end.
     */
    private static String oldLanguage;
    private static String oldOptionLanguage;
    /**
     * Latest resource reload started here, polled by reloadFinished.
     */
    private static CompletableFuture<Void> reload;
    /**
     * Baseline taken in guard; stage 9 checks that the capture left the rules and drafts equal to
     * it.
     */
    private static Rules initialRules;
    private static Map<PanelEditSession.Target, String> initialDrafts;
    private static CatalogEntry predator;
    private static CatalogEntry slime;
    private static CatalogEntry direwolf;
    private static CatalogEntry monster;
    private static CatalogEntry human;
    /**
     * Panel accepted by the guard; every later tick must pass this same instance.
     */
    private static FrameworkControlScreen parent;

    private PublicationScreenshotsSmoke() {
    }

    /**
     * Returns null until the guard has passed.
     */
    public static FrameworkControlScreen parentPanel() {
        return parent;
    }

    /**
     * Returns true when the harness is off, already done, or has just finished stage 9, and false
     * while more ticks are needed. Errors propagate to the caller after the language restore.
     */
    public static boolean tick(Minecraft client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.publication.screenshots")) {
            return true;
        }
        if (done) {
            return true;
        }
        if (tick < 130) {
            return false;
        }
        // The guard runs only on the first eligible tick and fixes startedTick, parent and the
        // baseline used by the checks below.
        if (!guarded) {
            guard(client, panel, tick);
        }
        try {
            // Checked on every tick: the world is still the guarded one, and either the panel
            // itself or a race-rule screen opened from it is showing.
            verifyWorld(client);
            boolean child = client.screen instanceof RaceSkillConfigScreen ruleScreen
                    && ruleScreen.parentPanel() == panel;
            if (panel != parent || (client.screen != panel && !child)
                    || client.level == null || client.player == null) {
                throw new IllegalStateException("Publication capture requires its live owned parent or race-rule panel");
            }
            // With the guard passing at tick 130, any tick after 3130 fails with the current stage
            // in the message.
            if (tick - startedTick > 3_000) {
                throw new IllegalStateException("Publication screenshot timeout at stage " + stage);
            }
            if (SAVE_FAILURE.get() != null) {
                throw new IllegalStateException("Publication screenshot was not saved", SAVE_FAILURE.get());
            }
            // Toasts are cleared on every tick, not only at capture, so none stays on screen for a
            // later grab.
            client.getToasts().clear();
            // Stage 0 runs at once; every later stage waits out its render delay.
            if (stage != 0 && tick < readyTick) {
                return false;
            }

            // From stage 2 on, each stage grabs the view the previous stage set up and then
            // prepares the next one.
            switch (stage) {
                case 0 -> {
                    // Once oldLanguage is non-null, the failure handler knows there is something
                    // to restore.
                    oldLanguage = client.getLanguageManager().getSelected();
                    oldOptionLanguage = client.options.languageCode;
                    oldGuiScale = client.options.guiScale().get();
                    logGuiScale(client, "captured");
                    // Scale 2 only takes effect on screen after resizeDisplay.
                    client.options.guiScale().set(2);
                    client.resizeDisplay();
                    logGuiScale(client, "capture-scale");
                    client.getLanguageManager().setSelected("en_us");
                    client.options.languageCode = "en_us";
                    reload = client.reloadResourcePacks();
                    advance(1, tick);
                    return false;
                }
                case 1 -> {
                    if (!reloadFinished(client)) {
                        return false;
                    }
                    // Proves the reload really switched to English by resolving two tab keys to
                    // their English text.
                    check(Component.translatable("tensura_framework_control.tab.skill").getString().equals("Skills")
                            && Component.translatable("tensura_framework_control.tab.race").getString().equals("Races"),
                            "native English resource language is actually active");
                    // find throws AssertionError if any of these fixed entries is missing from the
                    // catalog.
                    PanelSnapshot snapshot = snapshot(panel);
                    predator = find(snapshot, "skill", "tensura:predator");
                    slime = find(snapshot, "race", "tensura:slime");
                    direwolf = find(snapshot, "mob", "tensura:direwolf");
                    human = find(snapshot, "race", "tensura:human");
                    check(!slime.relatedSkills().isEmpty(),
                            "real Slime race has enumerable related skills");
                    // Uses the direwolf if it has related skills; otherwise the tensura mob with
                    // the most related skills, ties broken by key; otherwise the first mob of any
                    // source with some. With tensura mobs at 4 and 7 related skills, the one with
                    // 7 is chosen.
                    monster = direwolf.relatedSkills().isEmpty() ? snapshot.catalog().stream()
                            .filter(row -> row.kind().equals("mob") && row.source().equals("tensura")
                                    && !row.relatedSkills().isEmpty())
                            .sorted(Comparator.comparingInt((CatalogEntry row)
                                    -> row.relatedSkills().size()).reversed()
                                    .thenComparing(CatalogEntry::key))
                            .findFirst().orElseGet(() -> snapshot.catalog().stream()
                                    .filter(row -> row.kind().equals("mob")
                                            && !row.relatedSkills().isEmpty())
                                    .findFirst().orElseThrow(() -> new AssertionError(
                                            "No real monster declaration sample for publication")))
                            : direwolf;
                    // Predator is selected by name, then shown in the tensura-filtered list so
                    // several skills appear around it.
                    select(panel, predator);
                    showSkillCatalog(panel, predator);
                    advance(2, tick);
                    return false;
                }
                case 2 -> {
                    screenshot(client, "01-skill-catalog-and-values");
                    select(panel, slime);
                    advance(3, tick);
                    return false;
                }
                case 3 -> {
                    screenshot(client, "02-slime-race-appearance");
                    openRelated(panel, slime);
                    advance(4, tick);
                    return false;
                }
                case 4 -> {
                    screenshot(client, "03-race-related-skills");
                    select(panel, direwolf);
                    advance(5, tick);
                    return false;
                }
                case 5 -> {
                    screenshot(client, "04-direwolf-model-and-ep");
                    // The monster may be the direwolf itself; select first closes the related view
                    // if it is open.
                    select(panel, monster);
                    openRelated(panel, monster);
                    advance(6, tick);
                    return false;
                }
                case 6 -> {
                    screenshot(client, "05-monster-related-skills");
                    select(panel, human);
                    advance(7, tick);
                    return false;
                }
                case 7 -> {
                    screenshot(client, "06-human-player-appearance");
                    // Opens the rule screen through the real button; the check confirms the new
                    // screen points back to this panel and holds the human race key.
                    Button raceRulesButton = button(panel, "raceSkills");
                    check(raceRulesButton.visible && raceRulesButton.active,
                            "actual Human race-rule entry button is available");
                    raceRulesButton.onPress();
                    check(client.screen instanceof RaceSkillConfigScreen config
                            && config.parentPanel() == panel && config.raceKey().equals(human.key()),
                            "actual button opens the Human race skill configuration");
                    advance(8, tick);
                    return false;
                }
                case 8 -> {
                    if (!(client.screen instanceof RaceSkillConfigScreen config)) {
                        throw new IllegalStateException("Expected actual Human race-rule screen");
                    }
                    // Reads the child screen's private fields to prove it shows the baseline rules
                    // and has no submission pending.
                    check(((PanelSnapshot)member(config, "snapshot")).rules().equals(initialRules)
                            && member(config, "pending") == null,
                            "publication race-rule view has no submitted change");
                    // The picker's filtered list must be as long as the count of skill rows in the
                    // panel catalog.
                    List<CatalogEntry> choices = (List<CatalogEntry>)member(config, "filtered");
                    check(choices.size() == snapshot(panel).catalog().stream()
                            .filter(row -> row.kind().equals("skill")).count(),
                            "publication skill picker shows the complete actual skill registry");
                    check(((Button)member(config, "include")).active,
                            "administrator can configure future intrinsic grants in the real UI");
                    screenshot(client, "08-human-skill-rules");
                    ((Button)member(config, "back")).onPress();
                    // Back must return exactly the guarded panel instance, not a new screen.
                    check(client.screen == panel, "race-rule back action restores the exact parent instance");
                    // Starts the return reload early; stage 9 waits for it before checking
                    // anything.
                    restoreLanguage(client);
                    advance(9, tick);
                    return false;
                }
                case 9 -> {
                    // Waits for both the language reload and every pending screenshot callback.
                    if (!reloadFinished(client) || PENDING.get() != 0) {
                        return false;
                    }
                    logGuiScale(client, "after-language-reload");
                    // Scale is set and saved again after the reload, then checked below against
                    // the value captured in stage 0.
                    client.options.guiScale().set(oldGuiScale);
                    client.resizeDisplay();
                    client.options.save();
                    logGuiScale(client, "final-native-restore");
                    for (Path image : IMAGES) {
                        check(Files.isRegularFile(image) && Files.size(image) > 0,
                                "original screenshot exists: " + image.getFileName());
                    }
                    check(client.getLanguageManager().getSelected().equals(oldLanguage)
                            && client.options.languageCode.equals(oldOptionLanguage),
                            "original language options are restored");
                    check(client.options.guiScale().get() == oldGuiScale,
                            "original GUI scale is restored");
                    // Rules are compared in three places: the panel snapshot, the client-wide
                    // snapshot and the server side.
                    check(snapshot(panel).rules().equals(initialRules)
                            && FrameworkControlClient.snapshot().rules().equals(initialRules)
                            && FrameworkControl.rules().equals(initialRules),
                            "capture did not alter server rules or their revision");
                    // Drafts are compared with the copy taken in the guard, and the edit session
                    // must still have nothing pending.
                    check(drafts(panel).equals(initialDrafts)
                            && ((PanelEditSession)member(panel, "editing")).pending() == null,
                            "capture did not type drafts or submit any edit");
                    // Leaves the panel on the mob tab with the related view closed and both
                    // filters empty.
                    if ((Boolean)member(panel, "showSkills")) {
                        button(panel, "related").onPress();
                    }
                    tab(panel, "mob");
                    editBox(panel, "search").setValue("");
                    editBox(panel, "source").setValue("");
                    // Makes every later call return true at once.
                    done = true;
                    FrameworkControl.LOG.info(
                            "FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_PASS screenshots={} skill={} race={} mob={} related_mob={} dimensions={}x{} pid={} at={}",
                            IMAGES.size(), predator.key(), slime.key(), direwolf.key(), monster.key(),
                            client.getMainRenderTarget().width, client.getMainRenderTarget().height,
                            ProcessHandle.current().pid(), Instant.now());
                }
                default -> throw new IllegalStateException("Unknown publication screenshot stage " + stage);
            }
            // Reached only after stage 9, since every other stage returns false.
            return true;
        } catch (Exception | Error failure) {
            // Error and Exception are both caught so assertion failures also get the log and the
            // restore.
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_FAILED stage=" + stage, failure);
            // A cleanup failure is attached as suppressed so the original failure is the one
            // rethrown.
            if (oldLanguage != null && !restoring) {
                try {
                    restoreLanguage(client);
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    /**
     * Refuses to start unless the pack smoke property is set, the game directory passes
     * ProductionClientPaths.verify, and the saves and world sit at the expected link-free paths.
     * It then prepares the screenshot folder and records the baseline.
     */
    private static void guard(Minecraft client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            throw new IllegalStateException("Publication capture requires the opt-in pack smoke harness");
        }
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        Path saves = client.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        // A path equal to its own real path has no symbolic link anywhere along it; toRealPath
        // also throws if the path does not exist.
        if (!saves.equals(TEST_COPY.resolve("saves"))
                || saves.toRealPath().equals(saves) == false) {
            throw new IllegalStateException("Publication capture requires owned regular saves");
        }
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("Publication capture requires its actual integrated server");
        }
        worldPath = server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize();
        // The world must sit directly in saves, have no links, and be named
        // framework-control-pack- then eight digits, six digits and this process's pid, so the
        // name ends in -4242 for process 4242.
        if (!worldPath.getParent().equals(saves)
                || worldPath.toRealPath().equals(worldPath) == false
                || !worldPath.getFileName().toString().matches("framework-control-pack-\\d{8}-\\d{6}-"
                + ProcessHandle.current().pid())) {
            throw new IllegalStateException("Publication capture requires this process's newly owned world");
        }
        screenshotsPath = TEST_COPY.resolve("screenshots");
        // Checked before and after createDirectories, so neither an existing link nor a link
        // created along the way is accepted.
        if (Files.exists(screenshotsPath, LinkOption.NOFOLLOW_LINKS)
                && screenshotsPath.toRealPath().equals(screenshotsPath) == false) {
            throw new IllegalStateException("Publication screenshots must not traverse links");
        }
        Files.createDirectories(screenshotsPath);
        if (screenshotsPath.toRealPath().equals(screenshotsPath) == false) {
            throw new IllegalStateException("Publication screenshots must remain owned");
        }
        PanelSnapshot snapshot = snapshot(panel);
        // The null test comes first, so a missing snapshot fails the check instead of throwing
        // NullPointerException.
        check(snapshot != null && snapshot.canEdit()
                        && ((PanelEditSession)member(panel, "editing")).pending() == null,
                "publication panel has a real host snapshot and no pending edit");
        initialRules = snapshot.rules();
        // Copied into a new map so later draft changes cannot alter the baseline.
        initialDrafts = new HashMap<>(drafts(panel));
        startedTick = tick;
        guarded = true;
        parent = panel;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_GUARD world={} pid={}",
                worldPath, ProcessHandle.current().pid());
    }

    /**
     * Throws if the integrated server is gone or now points at another world root than the guarded
     * one.
     */
    private static void verifyWorld(Minecraft client) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null
                || server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize().equals(worldPath) == false) {
            throw new IllegalStateException("Publication capture left its owned integrated world");
        }
    }

    /**
     * Sets restoring first, then puts both language values and the scale back, saves the options
     * and starts a reload that stage 9 waits on.
     */
    private static void restoreLanguage(Minecraft client) {
        restoring = true;
        client.getLanguageManager().setSelected(oldLanguage);
        client.options.languageCode = oldOptionLanguage;
        logGuiScale(client, "restore-before-reload");
        client.options.guiScale().set(oldGuiScale);
        client.resizeDisplay();
        logGuiScale(client, "restore-native-set");
        client.options.save();
        reload = client.reloadResourcePacks();
    }

    /**
     * Logs the stored original scale, the option value, the window's largest scale for the auto
     * setting 0, the effective scale and the window size.
     */
    private static void logGuiScale(Minecraft client, String phase) {
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_PUBLICATION_GUI_SCALE phase={} original={} current={} native_max={} effective={} width={} height={}",
                phase, oldGuiScale, client.options.guiScale().get(),
                client.getWindow().calculateScale(0, client.isEnforceUnicode()),
                client.getWindow().getGuiScale(), client.getWindow().getWidth(),
                client.getWindow().getHeight());
    }

    /**
     * Done only when the future has completed and no loading overlay remains; join rethrows a
     * failed reload.
     */
    private static boolean reloadFinished(Minecraft client) {
        if (reload != null && reload.isDone() && client.getOverlay() == null) {
            reload.join();
            return true;
        }
        return false;
    }

    private static void advance(int next, int tick) {
        stage = next;
        readyTick = tick + RENDER_TICKS;
    }

    /**
     * Returns the first catalog row with both the given kind and id.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream().filter(row -> row.kind().equals(kind) && row.id().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("Missing real publication entry " + kind + ":" + id));
    }

    /**
     * Selects a row the way a user would: closes the related view, opens the tab, clears the
     * source filter and searches by the English display name. The row's position in the filtered
     * list is then clicked, and the panel's selectedKey must match.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        if ((Boolean)member(panel, "showSkills")) {
            button(panel, "related").onPress();
        }
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(ClientCatalogNames.name(row).getString());
        List<CatalogEntry> matches = filtered(panel);
        // The position in the filtered list is the row index handed to the click helper; -1 means
        // not found.
        int index = -1;
        for (int current = 0; current < matches.size(); current++) {
            if (matches.get(current).key().equals(row.key())) {
                index = current;
                break;
            }
        }
        check(index >= 0, "native English display-name search finds " + row.key());
        check(UiSmokeClicks.catalogRow(panel, index) && row.key().equals(member(panel, "selectedKey")),
                "real row click selects publication entry " + row.key());
        // Clears focus so the search box does not stay focused in the capture.
        panel.setFocused(null);
    }

    /**
     * Does nothing when the panel already shows this kind; otherwise it clicks the real tab.
     */
    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        if (member(panel, "kind").equals(kind)) {
            return;
        }
        check(UiSmokeClicks.tab(panel, kind), "real publication tab opens " + kind);
    }

    /**
     * Clears the search and filters by source tensura; the list must contain the selected skill
     * and more than five rows before it is clicked.
     */
    private static void showSkillCatalog(FrameworkControlScreen panel, CatalogEntry selected) throws Exception {
        editBox(panel, "search").setValue("");
        editBox(panel, "source").setValue("tensura");
        List<CatalogEntry> matches = filtered(panel);
        int index = -1;
        for (int current = 0; current < matches.size(); current++) {
            if (matches.get(current).key().equals(selected.key())) {
                index = current;
                break;
            }
        }
        check(index >= 0 && matches.size() > 5,
                "native skill catalog shows several registered skills around Predator");
        check(UiSmokeClicks.catalogRow(panel, index) && selected.key().equals(member(panel, "selectedKey")),
                "real catalog page retains visible Predator selection");
        panel.setFocused(null);
    }

    /**
     * Requires the related control to be usable and the row to have related skills; after the
     * press, the value box must be hidden, so the page is read-only.
     */
    private static void openRelated(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        Button related = button(panel, "related");
        check(related.visible && related.active && !row.relatedSkills().isEmpty(),
                "real related-skills control is available for " + row.key());
        related.onPress();
        check((Boolean)member(panel, "showSkills")
                        && !editBox(panel, "value").visible,
                "publication relationship page contains read-only declarations");
        panel.setFocused(null);
    }

    /**
     * Grabs the frame through the native screenshot call into a fresh file. Success or failure is
     * reported asynchronously through PENDING and SAVE_FAILURE.
     */
    private static void screenshot(Minecraft client, String label) throws Exception {
        // Label "01-skill-catalog-and-values" in process 4242 gives
        // cf-english-01-skill-catalog-and-values-4242.png.
        String name = "cf-english-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path target = screenshotsPath.resolve(name).normalize();
        // The target must be a direct child of the link-free folder and must not exist yet, so no
        // earlier image is overwritten.
        if (!target.getParent().equals(screenshotsPath)
                || screenshotsPath.toRealPath().equals(screenshotsPath) == false
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Publication image must be a fresh owned PNG");
        }
        // Refuses to capture unless English is selected and no loading overlay is showing.
        check(client.getLanguageManager().getSelected().equals("en_us") && client.getOverlay() == null,
                "native English panel is visible at capture");
        client.getToasts().clear();
        IMAGES.add(target);
        // Counted before the grab; the callback's finally block decrements once the save has been
        // checked.
        PENDING.incrementAndGet();
        try {
            Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(),
                    ignored -> {
                        try {
                            if (!Files.isRegularFile(target) || Files.size(target) == 0) {
                                throw new IllegalStateException("Native screenshot save failed: " + target);
                            }
                            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOT {}", target);
                        } catch (Exception saveError) {
                            SAVE_FAILURE.compareAndSet(null, saveError);
                        } finally {
                            PENDING.decrementAndGet();
                        }
                    });
        } catch (RuntimeException | Error failure) {
            // Balances the increment when the grab itself throws.
            PENDING.decrementAndGet();
            throw failure;
        }
    }

    private static PanelSnapshot snapshot(FrameworkControlScreen panel) throws Exception {
        return (PanelSnapshot)member(panel, "snapshot");
    }

    private static EditBox editBox(FrameworkControlScreen panel, String name) throws Exception {
        return (EditBox)member(panel, name);
    }

    private static Button button(FrameworkControlScreen panel, String name) throws Exception {
        return (Button)member(panel, name);
    }

    private static List<CatalogEntry> filtered(FrameworkControlScreen panel) throws Exception {
        return (List<CatalogEntry>)member(panel, "filtered");
    }

    /**
     * Reads PanelEditSession's private drafts map from the panel's editing field.
     */
    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen panel) throws Exception {
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>)field.get(member(panel, "editing"));
    }

    /**
     * Looks up only fields declared on the object's runtime class; NoSuchFieldException propagates
     * to the caller.
     */
    private static Object member(Object panel, String name) throws Exception {
        Field field = panel.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * Throws AssertionError with the description on failure and logs each passed check.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_CHECK_PASS {}", description);
    }
}
