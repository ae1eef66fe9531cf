/*
 * Drives a real Minecraft client through a scripted end-to-end validation of the worldgen
 * catalogue. It logs in over loopback to a dedicated server, completes the native character
 * creation, exercises the catalogue, structure, picture and navigation views, edits and exports a
 * loot-table draft, and asserts each step with check. tick is re-entered on every client tick; the
 * static stage field picks the step, and ticks counts settle frames between actions, so a step may
 * span many calls while it waits. Stages run in the order 0, 1, (11), 2, 21, (22), 20, 3, 4, 5,
 * 17, 6, 12, 7, 8, 9; the bracketed ones run only when SERVER_VIEW is set. All evidence
 * accumulates in static fields and is written once, by writeResult, to a JSON file under the
 * guarded game directory before the client is stopped.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.client.worldgen.ClientWorldgenCatalog;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenImagePaths;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenImages;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenPanelLayout;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenScreen;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenVisuals;
import com.garvelia.tensura_framework_control.client.worldgen.structure.StructurePreview;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenProtocol;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.ReincarnationScreen;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Holds only static state, so each tick call resumes exactly where the previous one stopped; the
 * private constructor keeps it from being instantiated.
 */
public final class WorldgenClientSmoke {
    /**
     * Pairs a structure entry with the expected outcome of its audit: true means the preview must
     * render geometry, false means it must end in the unavailable phase with zero vertices.
     */
    private record AuditCase(WorldgenEntry entry, boolean visible) {
    }

    /**
     * Matched by comparing getClass().getName() against this string, so the intro screen's type is
     * never referenced directly in code.
     */
    private static final String INTRO_CLASS = "dev.dedek.greatsage.client.ReincarnationScene";
    /**
     * Lowercase hex SHA-256 that the intro mod's JAR must match before verifyNativeIntroSource
     * lets any Escape input reach the intro screen; it is also echoed in the fallback log line.
     */
    private static final String INTRO_SHA =
            "70d921688e106fa03c00fe0cad2a31e7a695847b8b5353d677d913b4830744b7";

    /**
     * Read once at class initialisation and false when the property is absent. It switches the
     * whole scenario: stages 11 and 22 are only reached when it is true, channel() expects both
     * network channels to match it, and ready and choose add server-authority checks.
     */
    private static final boolean SERVER_VIEW =
            Boolean.getBoolean("tensura_framework_control.client.worldgen.server_view");
    /**
     * Only consulted inside moddedAuditCases, which runs only in server view; when true it
     * requires four extra mods to be loaded and appends their structures to the audit.
     */
    private static final boolean STRUCTURE_EXTRAS =
            Boolean.getBoolean("tensura_framework_control.client.worldgen.structure_extras");
    /**
     * Number of screenshots requested whose completion callback has not yet finished. It is
     * incremented before each grab and decremented in the callback's finally block or on a
     * synchronous throw; stage 9 waits for it to reach zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Keeps only the first callback failure, because compareAndSet(null, …) ignores later ones;
     * stage 9 rethrows it wrapped in an IllegalStateException.
     */
    private static final AtomicReference<Throwable> CAPTURE_FAILURE = new AtomicReference<>();
    /**
     * File names of completed capture requests, split by group; stage 9 requires exactly 5 main, 3
     * additional and 2 visual names, plus one audit name per audit case and one more for the
     * reference-icon view.
     */
    private static final List<String> CAPTURES = new ArrayList<>();
    private static final List<String> ADDITIONAL_CAPTURES = new ArrayList<>();
    private static final List<String> VISUAL_CAPTURES = new ArrayList<>();
    private static final List<String> AUDIT_CAPTURES = new ArrayList<>();
    /**
     * One JSON row per audited modded structure, added in audit order after that structure's
     * screenshot is requested.
     */
    private static final JsonArray MOD_STRUCTURE_AUDIT = new JsonArray();
    private static final JsonObject REFERENCE_EVIDENCE = new JsonObject();
    /**
     * Stays empty in client-only mode, which makes stage 9 expect exactly one audit capture (the
     * reference-icon screenshot); in server view it is filled at visual step 7.
     */
    private static List<AuditCase> auditCases = List.of();
    /**
     * Index into auditCases of the structure currently under audit; advanced only after a row and
     * screenshot for that case were recorded.
     */
    private static int auditIndex;
    /**
     * Zero means the checked reference has not been chosen and the references group not yet
     * clicked; any other value means the row is being scrolled into view and verified.
     */
    private static int referenceStep;
    /**
     * nanoTime when the current audit case was selected; each case gets its own 45-second loading
     * budget from this moment.
     */
    private static long auditStarted;
    /**
     * The first "item:" reference of the chosen loot table whose id is present in the item
     * registry; referenceChecks locates its rendered row.
     */
    private static String checkedReference;
    private static boolean modStructuresPassed;
    private static boolean referenceIconsPassed;
    /**
     * Display settings of each screenshot, in the order the captures were requested.
     */
    private static final JsonArray CAPTURE_SETTINGS = new JsonArray();
    /**
     * Insertion-ordered so the result JSON lists authorities in the order they were checked; it is
     * filled only in server view and only for the structure, biome and loot entries.
     */
    private static final Map<String, String> DETAIL_AUTHORITIES = new LinkedHashMap<>();
    /**
     * Set only after guard succeeds. The failure path writes a result file and stops the client
     * only when this is true, because before that the owned root is unknown.
     */
    private static boolean guarded;
    /**
     * Once true, every later tick returns immediately; stop sets it first, and a failure before
     * guard completes also sets it.
     */
    private static boolean done;
    /**
     * Blocks a nested tick call made while a step is still running from starting a second step; it
     * is cleared in the finally block.
     */
    private static boolean ticking;
    /**
     * Current step id; the values are labels, not an order, and the routing in tick decides which
     * stage follows which.
     */
    private static int stage;
    /**
     * Settle counter shared by most steps; advance resets it, and steps that wait for a screen or
     * input to settle reset it when they start a new sub-step.
     */
    private static int ticks;
    /**
     * Count of passed check calls, reported in the result.
     */
    private static int checks;
    /**
     * nanoTime when guard succeeded; tick fails the whole run once 600 seconds have elapsed from
     * here.
     */
    private static long started;
    /**
     * nanoTime when the loopback connection was started; stage 1 fails if the game has not settled
     * within 150 seconds of it.
     */
    private static long connecting;
    /**
     * Absolute, normalised game directory accepted by guard; regular rejects any output path
     * outside it or passing through a link.
     */
    private static Path owned;
    /**
     * Catalogue index captured when stage 2 completes; every later entry lookup and the result
     * counts come from it.
     */
    private static WorldgenIndex observed;
    /**
     * Entries picked in stage 2 by choose; biome and loot are then replaced by preferred ids when
     * those exist, and the three drive stages 3 to 5 and the editor.
     */
    private static WorldgenEntry structure;
    private static WorldgenEntry biome;
    private static WorldgenEntry loot;
    /**
     * sceneEntry is the structure shown in the building viewport; pictureEntry is the biome used
     * for the large-picture checks.
     */
    private static WorldgenEntry sceneEntry;
    private static WorldgenEntry pictureEntry;
    /**
     * The loot editor instance captured at stage 6; stages 12, 7 and 8 compare client.screen
     * against this exact instance.
     */
    private static LootEditorScreen editor;
    /**
     * Directory returned by the editor's export; verifyExport replaces it with its normalised
     * absolute form, and null in the result means no export happened.
     */
    private static Path exported;

    /**
     * Kept as plain Objects and compared by reference to notice when the connection or level
     * instance changes.
     */
    private static Object readinessConnection;
    private static Object readinessLevel;
    /**
     * The reincarnation screen instance currently being settled; a different instance restarts its
     * 20-tick wait.
     */
    private static ReincarnationScreen initialCharacterScreen;
    private static boolean initialHumanSelectionSubmitted;
    private static boolean initialHumanSelectionConfirmed;
    /**
     * Number of Next clicks made on the starting-race screen; bounded to the pool size plus one.
     */
    private static int initialRaceNavigation;
    /**
     * Screen and menu seen at the first intro Escape; the second Escape is sent only while both
     * are still the same instances.
     */
    private static Screen nativeIntroScreen;
    private static ReincarnationMenu nativeIntroMenu;
    private static int nativeIntroTicks;
    /**
     * nanoTime of the first intro Escape; the second must follow within 2.5 seconds.
     */
    private static long nativeIntroEscapeAt;
    private static boolean nativeIntroAttempted;
    private static boolean nativeIntroFallbackUsed;
    /**
     * -1 means the late panel query has not been sent yet; otherwise it holds the request id
     * returned by FrameworkControlNetwork.query.
     */
    private static long latePanelRequest = -1L;
    private static long latePanelStarted;
    private static boolean latePanelRegressionPassed;
    private static boolean serverPagesComplete;
    private static int observedServerTotal;
    /**
     * The WorldgenScreen instance captured at the end of stage 2; navigation round trips must come
     * back to this same object.
     */
    private static WorldgenScreen navigationBrowser;
    /**
     * The management panel opened by the Skill tab; the race and mob tabs must reuse this exact
     * instance.
     */
    private static FrameworkControlScreen navigationPanel;
    /**
     * Filled by clickPrimary only after a tab click passed its checks; step 13 requires it to
     * contain every PanelSection value.
     */
    private static final Set<PanelSection> VISITED_SECTIONS = EnumSet.noneOf(PanelSection.class);
    /**
     * Sub-step of stage 20; 0 is the structure setup, 1 to 13 are tab and association actions
     * spaced four ticks apart.
     */
    private static int navigationStep;
    /**
     * Opaque strings from navigationStateForValidation, compared for exact equality after tab or
     * panel round trips to prove that query, selection and scroll state were kept.
     */
    private static String structureNavigationState;
    private static String biomeNavigationState;
    private static String associationNavigationState;
    private static boolean navigationRegressionPassed;
    private static boolean advancedGroupsExercised;
    private static boolean associationRegressionPassed;
    /**
     * Sub-step of stage 21: 0 to 3 build and drive the 3D scene, 31 checks the camera reset, 4 and
     * 5 test the biome picture and reload, 6, 61 and 62 test an oversized picture, and 7 checks
     * the dimension picture.
     */
    private static int visualStep;
    private static boolean visualCardsPassed;
    private static boolean pictureResourcePresent;
    private static boolean resourcePicturePassed;
    private static boolean oversizePictureRejected;
    private static boolean mobPreviewTogglePassed;
    private static boolean pictureReloadPassed;
    private static boolean structureScenePassed;
    private static boolean structureControlsPassed;
    private static boolean pictureViewPassed;
    /**
     * Baselines read at visual step 0: the next-variant click must change the variant index, and
     * the refresh click must change the seed.
     */
    private static long sceneSeed;
    private static int sceneVariant;
    private static final JsonObject SCENE_EVIDENCE = new JsonObject();
    /**
     * Image cache generation read just before the resource reload; step 5 requires the value after
     * the reload to be larger.
     */
    private static long imageGenerationBefore;
    private static CompletableFuture<Void> pictureReload;

    private WorldgenClientSmoke() {
    }

    /**
     * Called once per client tick; does nothing unless the smoke system property is true. A step
     * that is waiting returns early and resumes on the next call. Any Throwable, including an
     * AssertionError from check, ends the run: it is logged with the stage, written to the result
     * file if guard completed, and the client is stopped.
     */
    public static void tick() {
        // The smoke property is read on every call, unlike SERVER_VIEW, which is fixed when the
        // class loads.
        if (done || ticking
                || !Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke")) return;
        ticking = true;
        Minecraft client = Minecraft.getInstance();
        try {
            // guard runs once on the first enabled tick; if it throws, guarded stays false, so the
            // catch block only sets done and leaves the client running without a result file.
            if (!guarded) guard(client);
            // From stage 2 on, toasts are cleared every tick, so no toast popup is on screen when
            // later screenshots are taken.
            if (stage >= 2) client.getToasts().clear();
            // 600,000,000,000 ns is 600 seconds measured from guard, covering every stage
            // together.
            if (System.nanoTime() - started > 600_000_000_000L) {
                throw new IllegalStateException("Worldgen client-only timeout at stage " + stage);
            }
            // No connection exists in stage 0, so a DisconnectedScreen counts as a lost connection
            // only from stage 1 on.
            if (stage > 0 && client.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Worldgen client-only connection was lost");
            }
            // Replacing the onboarding screen with a TitleScreen lets the stage 0 condition below
            // become true.
            if (client.screen instanceof AccessibilityOnboardingScreen) {
                client.setScreen(new TitleScreen());
            }
            // ticks only increments while the title screen is showing, so the connection starts
            // after 20 title-screen ticks.
            if (stage == 0 && client.screen instanceof TitleScreen && ++ticks >= 20) {
                String address = System.getProperty(
                        "tensura_framework_control.link.address", "");
                ServerAddress parsed = ServerAddress.parseString(address);
                if (!parsed.getHost().equals("127.0.0.1") || parsed.getPort() < 1
                        || parsed.getPort() > 65535) {
                    throw new IllegalStateException("Explicit IPv4 loopback required");
                }
                connecting = System.nanoTime();
                // A fresh TitleScreen is given as the parent screen, and the server entry is
                // created as type OTHER.
                ConnectScreen.startConnecting(new TitleScreen(), client, parsed,
                        new ServerData("Owned worldgen client-only validation", address,
                                ServerData.Type.OTHER), false, null);
                advance(1);
                return;
            }
            if (stage == 1) {
                // 150,000,000,000 ns is 150 seconds measured from the start of the connection.
                if (System.nanoTime() - connecting > 150_000_000_000L) {
                    throw new IllegalStateException("Loopback login did not reach a settled game view within150 seconds: "
                            + screenState(client));
                }
                // Until player, level and connection all exist, the settle count is kept at zero,
                // so the 20 quiet ticks are only counted after login.
                if (client.player == null || client.level == null
                        || client.getConnection() == null) {
                    ticks = 0;
                    return;
                }
                // A new connection or level restarts the settle counter.
                if (readinessConnection != client.getConnection()
                        || readinessLevel != client.level) {
                    readinessConnection = client.getConnection();
                    readinessLevel = client.level;
                    ticks = 0;
                }
                // Every tick spent on the intro scene resets the settle count; advanceNativeIntro
                // is only called when no overlay such as a loading screen covers it.
                if (client.screen != null
                        && client.screen.getClass().getName().equals(INTRO_CLASS)
                        && client.getOverlay() == null) {
                    advanceNativeIntro(client);
                    ticks = 0;
                    return;
                }
                // Reaching here after the first intro Escape means the intro screen disappeared
                // before the second Escape finished the fallback, and that is treated as a
                // failure.
                if (nativeIntroAttempted && !nativeIntroFallbackUsed) {
                    throw new IllegalStateException(
                            "Native intro changed before its second Escape input");
                }
                // The same reincarnation screen must stay open for 20 ticks before each
                // completeInitialCharacter call; that call clicks Next once or Submit once, so
                // race navigation proceeds one click per 20 ticks.
                if (client.screen instanceof ReincarnationScreen initial
                        && client.getOverlay() == null) {
                    if (initialCharacterScreen != initial) {
                        initialCharacterScreen = initial;
                        ticks = 0;
                    }
                    if (++ticks >= 20) {
                        completeInitialCharacter(client, initial);
                        ticks = 0;
                    }
                    return;
                }
                // Any other screen or overlay restarts the count, so the checks below require 20
                // consecutive ticks with no screen and no overlay.
                if (client.screen != null || client.getOverlay() != null) {
                    ticks = 0;
                    return;
                }
                if (++ticks < 20) return;
                // After Submit, this returns without resetting ticks until the server has assigned
                // a race; the race must then be tensura:human.
                if (initialHumanSelectionSubmitted) {
                    Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(client.player).getRace();
                    if (race.isEmpty()) return;
                    check(race.get().getRace().getRegistryName().toString()
                                    .equals("tensura:human"),
                            "native first-character response confirms the selected Human race");
                    initialHumanSelectionConfirmed = true;
                }
                check(ticks >= 20 && client.screen == null
                                && client.getOverlay() == null,
                        "native login completed with20 consecutive unobstructed game ticks");
                // A null integrated server proves the connection is to a separate dedicated
                // process; permission level 2 must be absent.
                check(client.getSingleplayerServer() == null,
                        "actual dedicated connection, no integrated server");
                check(!client.player.hasPermissions(2),
                        "test account has no administrator permission");
                // Both channels must be present in server view and both absent in client-only
                // mode.
                channel();
                // The panel is opened and its snapshot read here; in server view, stage 11 waits
                // for the server's snapshot instead of checking this one.
                FrameworkControlClient.open();
                var panel = FrameworkControlClient.snapshot();
                if (SERVER_VIEW) {
                    advance(11);
                    return;
                }
                // In client-only mode the snapshot must be a local, read-only browse with no rule
                // entries.
                check(panel != null
                                && FrameworkControlClient.isLocalBrowse()
                                && !panel.canEdit()
                                && panel.rules().entries().isEmpty(),
                        "existing framework catalogue remains local and read-only");
                // A return value of -1 means no edit request was sent, which is expected when the
                // management channel is unavailable.
                check(FrameworkControlNetwork.edit(0L,
                                "mob:minecraft:zombie", "ep_bonus", Double.valueOf(1.0D))
                        == -1L, "unavailable management edit sends no request");
                ClientWorldgenCatalog.open(new TitleScreen());
                advance(2);
                return;
            }
            // Returns every tick until a non-local snapshot arrives, limited only by the global
            // timeout; the catalogue is then opened and switched to the server source if it is not
            // already on it.
            if (stage == 11) {
                var panel = FrameworkControlClient.snapshot();
                if (panel == null || FrameworkControlClient.isLocalBrowse()) return;
                channel();
                check(!panel.canEdit(),
                        "actual server panel denies non-administrator edits");
                ClientWorldgenCatalog.open(new TitleScreen());
                if (!ClientWorldgenCatalog.view().serverView()) {
                    ClientWorldgenCatalog.toggleSource();
                }
                advance(2);
            } else if (stage == 2) {
                var view = ClientWorldgenCatalog.view();
                if (!(client.screen instanceof WorldgenScreen)
                        || view.serverView() != SERVER_VIEW) {
                    throw new AssertionError(
                            "Worldgen catalogue lost its active screen/source before pagination completed: "
                                    + screenState(client)
                                    + " actualServerView=" + view.serverView()
                                    + " expectedServerView=" + SERVER_VIEW
                                    + " loading=" + view.loading()
                                    + " serverLoading=" + view.serverLoading()
                                    + " entries=" + view.index().entries().size()
                                    + " serverTotal=" + view.serverTotal()
                                    + " status=" + view.status());
                }
                // Late panel regression, server view only: 10 ticks after the catalogue opens a
                // panel query is sent; the stage then waits up to 30 seconds until the cached
                // snapshot carries that exact request id, and requires it to be read-only while
                // the worldgen screen is still the active screen.
                if (SERVER_VIEW && !latePanelRegressionPassed) {
                    if (latePanelRequest < 0L) {
                        if (++ticks < 10) return;
                        latePanelRequest = FrameworkControlNetwork.query();
                        latePanelStarted = System.nanoTime();
                        check(latePanelRequest >= 0L,
                                "explicit read-only panel query was sent while the real Worldgen screen stayed active");
                        return;
                    }
                    if (FrameworkControlClient.snapshotRequestForValidation()
                            != latePanelRequest) {
                        if (System.nanoTime() - latePanelStarted > 30_000_000_000L) {
                            throw new IllegalStateException(
                                    "Late panel response did not complete for request "
                                            + latePanelRequest);
                        }
                        return;
                    }
                    var panel = FrameworkControlClient.snapshot();
                    check(panel != null && !FrameworkControlClient.isLocalBrowse()
                                    && !panel.canEdit(),
                            "exact late server panel response was cached without elevating edit permission");
                    check(client.screen instanceof WorldgenScreen,
                            "late open=true panel response preserves the active Worldgen screen");
                    latePanelRegressionPassed = true;
                }
                // Nothing below runs until the catalogue has finished loading.
                if (view.loading()) return;
                check(!view.index().entries().isEmpty(),
                        "actual catalogue completed with available entries");
                if (SERVER_VIEW) {
                    // Every advertised page must be present: with serverTotal 500 and 500 entries
                    // this passes, while 499 entries, a non-empty status or a total of 64 or less
                    // fails.
                    check(!view.serverLoading() && view.status().isEmpty()
                                    && view.index().entries().size() == view.serverTotal()
                                    && view.serverTotal() > WorldgenProtocol.PAGE_SIZE,
                            "all advertised server summary pages completed: entries="
                                    + view.index().entries().size()
                                    + " serverTotal=" + view.serverTotal()
                                    + " status=" + view.status());
                    observedServerTotal = view.serverTotal();
                    serverPagesComplete = true;
                }
                channel();
                observed = view.index();
                // choose picks a structure that preferably declares a mob known to the management
                // catalogue, because the association round trip in navigation step 12 needs one.
                structure = choose("structure", true);
                biome = choose("biome", false);
                loot = choose("loot_table", false);
                check(observed.entries().stream().anyMatch(entry ->
                        !entry.relatedEntityIds().isEmpty()),
                        "actual local definitions expose entity associations");
                if (!SERVER_VIEW) {
                    check(observed.entries().stream()
                                    .flatMap(entry -> entry.references().stream())
                                    .anyMatch(reference -> reference.startsWith("item:")
                                            || reference.startsWith("loot_table:")),
                            "actual local definitions expose loot references");
                    // A return value of -1 means the page query was not sent, which is expected
                    // without the optional worldgen channel.
                    check(WorldgenNetwork.queryPage("", 0, "", "") == -1L,
                            "worldgen query sends nothing without optional channel");
                }
                // The cast cannot fail here, since this stage already threw when the screen was
                // not a WorldgenScreen.
                navigationBrowser = (WorldgenScreen) client.screen;
                // Prefers a village pool and falls back to a template; orElseThrow fails the run
                // with NoSuchElementException when neither exists.
                sceneEntry = observed.entry("pool",
                                "minecraft:village/plains/houses")
                        .orElseGet(() -> observed.entry("template",
                                        "minecraft:igloo/top")
                                .orElseThrow());
                // Preferred ids replace choose's results when present; each falls back to the
                // entry choose returned.
                pictureEntry = observed.entry("biome", "minecraft:badlands")
                        .orElse(biome);
                biome = observed.entry("biome", "minecraft:forest")
                        .orElse(biome);
                loot = observed.entry("loot_table",
                                "apple_cows:entities/apple_cow")
                        .orElse(loot);
                // The scene entry is selected first because stage 21's visual checks start with
                // the building viewport.
                select(navigationBrowser, sceneEntry);
                advance(21);
            } else if (stage == 21) {
                visualChecks(client);
            } else if (stage == 22) {
                modStructureChecks(client);
            } else if (stage == 17) {
                referenceChecks(client);
            } else if (stage == 20) {
                navigation(client);
            } else if (stage == 3 && ready(client, structure)) {
                screenshot(client, "structure");
                select((WorldgenScreen) client.screen, biome);
                advance(4);
            } else if (stage == 4 && ready(client, biome)) {
                screenshot(client, "biome");
                select((WorldgenScreen) client.screen, loot);
                advance(5);
            } else if (stage == 5 && ready(client, loot)) {
                // The display name must contain ": " followed by the full registered id of the
                // loot table.
                check(WorldgenVisuals.displayName(loot).getString().contains(": " + loot.id()),
                        "loot table labels retain the mod name and complete registered ID");
                screenshot(client, "loot-table");
                advance(17);
            } else if (stage == 6 && client.screen instanceof LootEditorScreen current
                    && current.readyForValidation() && client.getOverlay() == null) {
                if (++ticks < 20) return;
                editor = current;
                check(editor.localSourceForValidation(),
                        "append draft uses a real original local loot definition");
                check(editor.addForValidation("minecraft:diamond", "", 2, 2, 1.0D),
                        "real editor Add button accepts one fixed-count probability-one draft");
                check(editor.rowsForValidation().size() == 1,
                        "editor retains exactly one draft row");
                advance(12);
            } else if (stage == 12 && client.screen == editor) {
                if (++ticks < 15) return;
                screenshot(client, "loot-editor");
                editor.previewForValidation();
                advance(7);
            } else if (stage == 7 && LootEditorScreen.previewVisibleForValidation(client.screen)
                    && client.getOverlay() == null) {
                if (++ticks < 15) return;
                screenshot(client, "loot-preview");
                client.screen.onClose();
                check(client.screen == editor,
                        "actual preview returns to its unchanged editor");
                editor.exportForValidation();
                advance(8);
            } else if (stage == 8 && client.screen == editor
                    && !editor.exportingForValidation()) {
                if (++ticks < 20) return;
                exported = editor.exportedForValidation();
                check(exported != null,
                        "real Export button produced a new local datapack draft");
                verifyExport();
                advance(9);
            } else if (stage == 9 && PENDING.get() == 0) {
                if (++ticks < 10) return;
                if (CAPTURE_FAILURE.get() != null) {
                    throw new IllegalStateException("Worldgen screenshot failed", CAPTURE_FAILURE.get());
                }
                channel();
                check(CAPTURES.size() == 5, "five original rendered screenshots completed");
                check(ADDITIONAL_CAPTURES.size() == 3,
                        "three additional original management screenshots completed");
                check(VISUAL_CAPTURES.size() == 2,
                        "two original building-3D and dimension-picture screenshots completed");
                // modStructuresPassed is only required in server view, since the modded audit is
                // skipped in client-only mode.
                check(referenceIconsPassed && (!SERVER_VIEW || modStructuresPassed),
                        "native reference icons and applicable modded structure audits completed");
                check(AUDIT_CAPTURES.size() == 1 + auditCases.size(),
                        "every modded structure and the native reference-row view have an original capture");
                check(client.getSingleplayerServer() == null && client.player != null
                                && !client.player.hasPermissions(2),
                        "local export never installed a datapack or elevated remote permission");
                // The result file is written before the pass log line and before stop, so it
                // exists even if shutdown misbehaves.
                writeResult(true, null);
                FrameworkControl.LOG.info("{} entries={} structures={} biomes={} loot_tables={} partial={} screenshots="
                                + "5 server_view={} remote_readonly=true pid={} at={}",
                        SERVER_VIEW
                                ? "FRAMEWORK_CONTROL_WORLDGEN_SERVER_VIEW_PASS"
                                : "FRAMEWORK_CONTROL_WORLDGEN_CLIENT_ONLY_PASS",
                        Integer.valueOf(observed.entries().size()),
                        Long.valueOf(count("structure")), Long.valueOf(count("biome")),
                        Long.valueOf(count("loot_table")),
                        Boolean.valueOf(observed.partial()), Boolean.valueOf(SERVER_VIEW),
                        Long.valueOf(ProcessHandle.current().pid()), Instant.now());
                stop(client);
            }
        } catch (Throwable failure) {
            FrameworkControl.LOG.error(
                    "FRAMEWORK_CONTROL_WORLDGEN_CLIENT_ONLY_FAILED stage=" + stage, failure);
            if (guarded) {
                try {
                    writeResult(false, failure.toString());
                } catch (Exception recordFailure) {
                    failure.addSuppressed(recordFailure);
                }
                stop(client);
            } else {
                done = true;
            }
        } finally {
            ticking = false;
        }
    }

    /**
     * Runs once before any step. It requires ProductionClientPaths to be configured and to accept
     * the normalised game directory, and requires a FrameworkBrowser account at the main menu with
     * no player, level or integrated server. It then fixes owned, ensures the screenshots
     * directory exists without links, and refuses to run if a result file or a loot-export
     * directory is already there, so every later artifact is new.
     */
    private static void guard(Minecraft client) throws Exception {
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        if (!ProductionClientPaths.configured()) {
            throw new IllegalStateException("Explicit owned production-client root required");
        }
        ProductionClientPaths.verify(actual);
        if (!client.getUser().getName().equals("FrameworkBrowser") || client.player != null
                || client.level != null || client.getSingleplayerServer() != null) {
            throw new IllegalStateException("Fresh FrameworkBrowser at main menu required");
        }
        owned = actual;
        // regular is applied before creating the directory, to reject a linked path, and again
        // afterwards to check what was created.
        regular(owned.resolve("screenshots"));
        Files.createDirectories(owned.resolve("screenshots"));
        regular(owned.resolve("screenshots"));
        if (Files.exists(owned.resolve("worldgen-client-result.json"),
                LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Fresh fixture required");
        }
        if (Files.exists(owned.resolve("config/tensura_framework_control/loot-exports"),
                LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Fixture must have no prior loot exports");
        }
        // The global timeout is counted from this moment, not from the first tick.
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_CLIENT_ONLY_GUARD root={} pid={}", owned,
                Long.valueOf(ProcessHandle.current().pid()));
    }

    /**
     * Returns true after 15 settled ticks on a WorldgenScreen with no overlay. In server view it
     * additionally fails on a detail error, keeps returning false while the detail loads (ticks
     * keeps growing meanwhile), and requires the authority that matches the kind; for example
     * "pool" expects "server_registry", "biome" expects "server_effective", and any kind not
     * listed, such as "template", expects "server_resources".
     */
    private static boolean ready(Minecraft client, WorldgenEntry selected) {
        if (!(client.screen instanceof WorldgenScreen) || client.getOverlay() != null) return false;
        if (++ticks < 15) return false;
        if (SERVER_VIEW) {
            String error = ClientWorldgenCatalog.detailError(selected.key());
            if (!error.isEmpty()) throw new AssertionError("Selected server detail failed: " + error);
            if (ClientWorldgenCatalog.detailLoading(selected.key())) return false;
            WorldgenEntry detail = ClientWorldgenCatalog.resolve(selected);
            String expectedAuthority = switch (selected.kind()) {
                case "loot_table", "pool", "structure_set", "dimension_type", "dimension",
                        "placed_feature", "configured_feature" -> "server_registry";
                case "structure", "biome" -> "server_effective";
                default -> "server_resources";
            };
            check(detail.authority().equals(expectedAuthority),
                    "detail confirms the exact server authority for " + detail.key());
            // A details map that holds only a "summary" key counts as not decoded.
            check(!detail.details().isEmpty()
                            && !detail.details().keySet().equals(Set.of("summary")),
                    "single-entry detail is decoded beyond its summary");
            if (selected.kind().equals("loot_table")) {
                check(detail.references().stream()
                                .anyMatch(ref -> ref.startsWith("item:")
                                        || ref.startsWith("loot_table:")),
                        "server detail exposes actual loot references");
            }
            // Only the structure, biome and loot entries are recorded; other selections are
            // checked without being stored.
            if (selected.key().equals(structure.key()) || selected.key().equals(biome.key())
                    || selected.key().equals(loot.key())) {
                DETAIL_AUTHORITIES.put(detail.key(), detail.authority());
            }
            if (selected.key().equals(sceneEntry.key())) {
                SCENE_EVIDENCE.addProperty("detailAuthority", detail.authority());
            }
        }
        return true;
    }

    /**
     * Tries each candidate location from WorldgenImagePaths in order and returns true at the first
     * one the resource manager can find; false when none exists.
     */
    private static boolean resourcePictureExists(Minecraft client, WorldgenEntry entry) {
        for (WorldgenImagePaths.Path path : WorldgenImagePaths.candidates(
                entry.kind(), entry.id())) {
            if (client.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(
                    path.namespace(), path.path())).isPresent()) return true;
        }
        return false;
    }

    // Reads the private image cache generation counter so a resource reload can be observed.
    private static long imageGeneration() throws Exception {
        // Depends on WorldgenImages having a static field named GENERATION holding an AtomicLong;
        // a rename or type change makes this step throw.
        Field field = WorldgenImages.class.getDeclaredField("GENERATION");
        field.setAccessible(true);
        return ((AtomicLong) field.get(null)).get();
    }

    /**
     * Stage 21, driven by visualStep: it renders and manipulates the building scene, checks the
     * biome picture, an optional reload and an optional oversized image, then the dimension
     * picture, and finally routes to the modded audit in server view or to navigation otherwise.
     */
    private static void visualChecks(Minecraft client) throws Exception {
        if (client.getOverlay() != null) return;
        // Steps 0 to 3 all wait for ready and for a rendered scene each tick; ticks is not reset
        // while waiting, so more than 600 settled ticks without geometry fails.
        if (visualStep <= 3) {
            if (!ready(client, sceneEntry)) return;
            StructurePreview.Status status = navigationBrowser.sceneStatusForValidation();
            StructurePreview.RenderEvidence evidence = navigationBrowser
                    .sceneEvidenceForValidation();
            // A scene counts as rendered only when its block count, vertex count and main frame id
            // are all positive.
            if (status.blockCount() <= 0 || evidence.vertexCount() <= 0
                    || evidence.mainFrameId() <= 0L) {
                if (ticks > 600) {
                    throw new AssertionError("Building scene did not render: " + status);
                }
                return;
            }
            check(navigationBrowser.presentationModeForValidation().equals("scene"),
                    "structures default to a dedicated building viewport");
            StructurePreview.RenderingLimits limits = navigationBrowser
                    .sceneRenderingLimitsForValidation();
            check(status.blockCount() <= limits.maxSourceCells()
                            && evidence.vertexCount() <= limits.maxVertices(),
                    "actual continuous building geometry stays inside recorded source and vertex budgets");
            // The list thumbnail and the large view must use one colour texture and one frame id,
            // which shows they share a single render.
            check(evidence.colorTextureId() > 0
                            && evidence.frameId() == evidence.mainFrameId()
                            && evidence.mainFrameId() == evidence.thumbnailFrameId(),
                    "selected list thumbnail and large building view use exactly the same rendered texture/frame");
            // Step 0 records a viewport of at least 100 by 58, the initial counts, and the
            // baseline variant and seed; when the scene can cycle between more than one variant it
            // clicks next and waits one step.
            if (visualStep == 0) {
                WorldgenPanelLayout.Rect bounds = navigationBrowser
                        .sceneBoundsForValidation();
                check(bounds.height() >= 58 && bounds.width() >= 100,
                        "compact building viewport keeps usable camera space");
                JsonObject viewport = new JsonObject();
                viewport.addProperty("x", Integer.valueOf(bounds.x()));
                viewport.addProperty("y", Integer.valueOf(bounds.y()));
                viewport.addProperty("width", Integer.valueOf(bounds.width()));
                viewport.addProperty("height", Integer.valueOf(bounds.height()));
                SCENE_EVIDENCE.add("viewport", viewport);
                check(!navigationBrowser.mobPreviewForValidation(),
                        "building view does not substitute an associated creature");
                SCENE_EVIDENCE.addProperty("initialBlocks",
                        Integer.valueOf(status.blockCount()));
                SCENE_EVIDENCE.addProperty("initialVertices",
                        Integer.valueOf(evidence.vertexCount()));
                SCENE_EVIDENCE.addProperty("variantCount",
                        Integer.valueOf(status.variantCount()));
                sceneVariant = status.variantIndex();
                sceneSeed = evidence.seed();
                if (status.canCycle() && status.variantCount() > 1) {
                    clickSceneControl("next");
                    visualStep = 1;
                    ticks = 0;
                    return;
                }
                visualStep = 1;
            }
            // Step 1 waits for the variant index to change only when cycling is possible, then
            // records the new variant, takes the current seed as baseline and clicks refresh.
            if (visualStep == 1) {
                if (status.canCycle() && status.variantCount() > 1
                        && status.variantIndex() == sceneVariant) return;
                SCENE_EVIDENCE.addProperty("nextVariant",
                        Integer.valueOf(status.variantIndex()));
                sceneSeed = evidence.seed();
                clickSceneControl("refresh");
                visualStep = 2;
                ticks = 0;
                return;
            }
            // Step 2 waits for a new seed, then drags from the viewport centre by 12 and 6 units.
            // The deltas are differences of converted coordinates, so the same coordinate scaling
            // applies to position and movement. It then releases and scrolls the wheel once.
            if (visualStep == 2) {
                if (evidence.seed() == sceneSeed) return;
                SCENE_EVIDENCE.addProperty("refreshedSeed", Long.valueOf(evidence.seed()));
                WorldgenPanelLayout.Rect bounds = navigationBrowser
                        .sceneBoundsForValidation();
                double x = bounds.x() + bounds.width() / 2.0D;
                double y = bounds.y() + bounds.height() / 2.0D;
                check(UiSmokeClicks.click(navigationBrowser, x, y),
                        "building viewport accepts a normal camera drag start");
                double nx = navigationBrowser.minecraftMouseX(x + 12.0D);
                double ny = navigationBrowser.minecraftMouseY(y + 6.0D);
                check(navigationBrowser.mouseDragged(nx, ny, 0,
                                navigationBrowser.minecraftMouseX(12.0D)
                                        - navigationBrowser.minecraftMouseX(0.0D),
                                navigationBrowser.minecraftMouseY(6.0D)
                                        - navigationBrowser.minecraftMouseY(0.0D)),
                        "normal mouse drag rotates the actual building camera");
                navigationBrowser.mouseReleased(nx, ny, 0);
                check(UiSmokeClicks.scroll(navigationBrowser, x, y, 1.0D),
                        "building viewport handles actual zoom wheel input");
                visualStep = 3;
                ticks = 0;
                return;
            }
            // 1.0 zoom and 35 yaw are the camera defaults that step 31 checks after reset, so any
            // drag and zoom must move both away from them.
            check(evidence.zoom() != 1.0F && evidence.yaw() != 35.0F,
                    "camera evidence changes after real drag and zoom input");
            screenshot(client, "structure-building-3d", 2);
            SCENE_EVIDENCE.addProperty("sameMainThumbnailFrame",
                    Long.valueOf(evidence.mainFrameId()));
            SCENE_EVIDENCE.addProperty("cameraYaw", Float.valueOf(evidence.yaw()));
            SCENE_EVIDENCE.addProperty("cameraZoom", Float.valueOf(evidence.zoom()));
            clickSceneControl("reset");
            structureControlsPassed = true;
            structureScenePassed = true;
            visualStep = 31;
            ticks = 0;
            return;
        }
        // Step 31 waits 5 ticks after the reset click, then requires yaw 35, pitch 24 and zoom 1.
        if (visualStep == 31) {
            if (++ticks < 5) return;
            StructurePreview.RenderEvidence evidence = navigationBrowser
                    .sceneEvidenceForValidation();
            check(evidence.yaw() == 35.0F && evidence.pitch() == 24.0F
                            && evidence.zoom() == 1.0F,
                    "actual reset control restores the normal building camera");
            select(navigationBrowser, pictureEntry);
            visualStep = 4;
            ticks = 0;
            return;
        }
        // Step 4: biomes must show the picture mode; the origin must be "image" when a candidate
        // resource exists and "unavailable" when none does.
        if (visualStep == 4) {
            if (!ready(client, pictureEntry)) return;
            check(navigationBrowser.presentationModeForValidation().equals("picture"),
                    "biomes default to a large image instead of the metadata card");
            pictureResourcePresent = resourcePictureExists(client, pictureEntry);
            String origin = navigationBrowser.visualOriginForValidation();
            check(!navigationBrowser.visualLabelForValidation().isBlank(),
                    "large image identifies its real source");
            if (pictureResourcePresent) {
                check(origin.equals("image"),
                        "actual bounded custom biome PNG is decoded and displayed");
                resourcePicturePassed = true;
            } else {
                check(origin.equals("unavailable"),
                        "missing biome images stay empty with an honest unavailable label");
            }
            // The reload test runs only with a custom picture present and the zh_cn language
            // selected; otherwise it jumps straight to step 6.
            if (pictureResourcePresent
                    && client.getLanguageManager().getSelected().equals("zh_cn")) {
                imageGenerationBefore = imageGeneration();
                pictureReload = client.reloadResourcePacks();
                visualStep = 5;
                ticks = 0;
                return;
            }
            visualStep = 6;
        }
        // Step 5 waits until the reload future is done plus 15 ticks; join rethrows a failed
        // reload, and the generation must have grown while the same browser shows the image again.
        if (visualStep == 5) {
            if (!pictureReload.isDone() || ++ticks < 15) return;
            pictureReload.join();
            check(imageGeneration() > imageGenerationBefore,
                    "native resource reload invalidates the image cache generation");
            check(client.screen == navigationBrowser
                            && navigationBrowser.visualOriginForValidation()
                            .equals("image"),
                    "retained picture browser reloads its custom biome image");
            pictureReloadPassed = true;
            visualStep = 6;
        }
        // The oversize test needs both a present picture for the first biome and an existing
        // resource for the second; that second picture must still end up "unavailable", showing it
        // was refused instead of displayed.
        if (visualStep == 6) {
            Optional<WorldgenEntry> bad = observed.entry("biome",
                    "minecraft:eroded_badlands");
            if (pictureResourcePresent && bad.isPresent()
                    && resourcePictureExists(client, bad.get())) {
                select(navigationBrowser, bad.get());
                visualStep = 61;
                ticks = 0;
                return;
            }
            visualStep = 62;
        }
        if (visualStep == 61) {
            if (++ticks < 15) return;
            check(navigationBrowser.visualOriginForValidation().equals("unavailable"),
                    "oversized local biome PNG is rejected and keeps an honest empty image state");
            oversizePictureRejected = true;
            visualStep = 62;
        }
        // The overworld dimension is preferred; otherwise the first dimension_type entry is used,
        // and the run fails if neither exists.
        if (visualStep == 62) {
            WorldgenEntry dimension = observed.entry("dimension",
                            "minecraft:overworld")
                    .orElseGet(() -> observed.entries().stream()
                            .filter(entry -> entry.kind().equals("dimension_type"))
                            .findFirst().orElseThrow());
            select(navigationBrowser, dimension);
            visualStep = 7;
            ticks = 0;
            return;
        }
        // Step 7 waits 20 ticks and accepts either a shown picture or an explicit unavailable
        // state before capturing.
        if (visualStep == 7) {
            if (++ticks < 20) return;
            check(navigationBrowser.presentationModeForValidation().equals("picture")
                            && Set.of("image", "unavailable")
                            .contains(navigationBrowser.visualOriginForValidation()),
                    "dimensions directly display a dedicated local picture or an honest empty state");
            screenshot(client, "dimension-picture", 2);
            visualCardsPassed = true;
            pictureViewPassed = true;
            if (SERVER_VIEW) {
                auditCases = moddedAuditCases();
                auditIndex = 0;
                auditStarted = System.nanoTime();
                // auditCases always holds at least fifteen cases, so getFirst has an element to
                // return.
                select(navigationBrowser, auditCases.getFirst().entry());
                advance(22);
            } else {
                select(navigationBrowser, structure);
                advance(20);
            }
        }
    }

    /**
     * Builds the server-view audit list: a fixed set of modded structures expected to render, one
     * expected to stay unavailable, and with STRUCTURE_EXTRAS more of both after confirming their
     * mods are loaded. A missing id fails the run, naming that id, and the returned list is
     * unmodifiable.
     */
    private static List<AuditCase> moddedAuditCases() {
        List<AuditCase> cases = new ArrayList<>();
        for (String id : List.of("cataclysm:burning_arena",
                "cataclysm:cursed_pyramid", "cataclysm:ruined_citadel",
                "cataclysm:sunken_city", "cataclysm:soul_black_smith",
                "mowziesmobs:wrought_chamber", "mowziesmobs:monastery",
                "mowziesmobs:umvuthana_grove", "graveyard:lich_prison",
                "deeperdarker:ancient_temple", "iceandfire:mausoleum",
                "iceandfire:gorgon_temple", "ars_nouveau:guardian_wilden_den",
                "ars_elemental:starbuncle_shrine")) {
            cases.add(new AuditCase(observed.entry("structure", id).orElseThrow(
                    () -> new AssertionError("Required modded structure is absent: " + id)), true));
        }
        // Expected not to render: the audit requires zero vertices and the unavailable phase for
        // this entry.
        cases.add(new AuditCase(observed.entry("structure", "iceandfire:fire_dragon_cave")
                .orElseThrow(), false));
        if (STRUCTURE_EXTRAS) {
            // Checking the mods first means a missing extra mod fails with the mod's name rather
            // than with a missing structure.
            for (String mod : List.of("apple_cows", "tensura_boss_structure",
                    "block_factorys_bosses", "twilightforest")) {
                check(Platform.isModLoaded(mod),
                        "explicit extra fixture MOD is actually loaded: " + mod);
            }
            for (String id : List.of("tensura_boss_structure:beast_kingdom_of_eurazania",
                    "tensura_boss_structure:night_rose",
                    "tensura_boss_structure:orc_disaster_temple",
                    "tensura_boss_structure:hinata_church",
                    "tensura_boss_structure:rimuru_ogre_fight",
                    "tensura_boss_structure:shizhu_school",
                    "block_factorys_bosses:sandworm_nest",
                    "block_factorys_bosses:dragon_tower",
                    "block_factorys_bosses:underworld_arena",
                    "block_factorys_bosses:yeti_hideout",
                    "block_factorys_bosses:kraken_ship")) {
                cases.add(new AuditCase(observed.entry("structure", id).orElseThrow(
                        () -> new AssertionError("Extra MOD structure is absent: " + id)), true));
            }
            cases.add(new AuditCase(observed.entry("structure", "twilightforest:lich_tower")
                    .orElseThrow(), false));
        }
        return List.copyOf(cases);
    }

    /**
     * Stage 22: audits one case per settled pass. It waits for loading (45 seconds per case),
     * compares the rendered state with the expectation, checks frame sharing, budgets and LOD
     * disclosure for rendered cases, records a detailed JSON row and a screenshot, then selects
     * the next case or moves on to navigation after the last.
     */
    private static void modStructureChecks(Minecraft client) throws Exception {
        AuditCase item = auditCases.get(auditIndex);
        if (!ready(client, item.entry())) return;
        StructurePreview.Status status = navigationBrowser.sceneStatusForValidation();
        StructurePreview.RenderEvidence evidence = navigationBrowser
                .sceneEvidenceForValidation();
        // rendered is computed before the loading check, but it is only used after the loading
        // return below, so a loading scene never counts as either outcome.
        boolean rendered = evidence.vertexCount() > 0
                && evidence.mainFrameId() > 0L
                && !status.phase().equals("loading");
        if (status.phase().equals("loading")) {
            if (System.nanoTime() - auditStarted > 45_000_000_000L) {
                throw new AssertionError("Timed out building modded structure "
                        + item.entry().key() + ": " + status);
            }
            return;
        }
        check(rendered == item.visible(),
                "actual modded structure has the expected visible/unavailable state: "
                        + item.entry().id() + " " + status);
        if (rendered) {
            check(evidence.frameId() == evidence.mainFrameId()
                            && evidence.frameId() == evidence.thumbnailFrameId(),
                    "modded building and selected thumbnail share this frame: "
                            + item.entry().id());
            StructurePreview.RenderingLimits limits = navigationBrowser
                    .sceneRenderingLimitsForValidation();
            StructurePreview.MeshInfo mesh = navigationBrowser.sceneMeshInfoForValidation();
            check(mesh.inputCells() <= limits.maxSourceCells()
                            && evidence.vertexCount() <= limits.maxVertices(),
                    "large modded structure respects its complete-cell and vertex limits");
            check(mesh.actualGpuBytes() > 0L
                            && mesh.actualGpuBytes() <= limits.maxSelectedGpuBytes()
                            && mesh.estimatedGpuBytes()
                            <= limits.maxSelectedGpuBytes(),
                    "continuous MOD mesh has bounded measured GPU allocation");
            // Model calls are capped at 4096, and with 10,000 or more input cells they must also
            // stay below one eighth of the cells; with 80,000 cells the limit is under 10,000, so
            // the 4096 cap is the binding one.
            check(mesh.nativeModelCalls() <= 4096
                            && (mesh.inputCells() < 10_000
                            || mesh.nativeModelCalls() < mesh.inputCells() / 8),
                    "native baked models are cached by palette rather than called once for every source block");
            // Any LOD factor other than 1 is accepted only when the status detail mentions the
            // simplified preview.
            check(mesh.lodFactor() == 1
                            || status.detail().contains("Simplified preview"),
                    "coherent voxel LOD is explicitly disclosed instead of silently deleting blocks");
        } else {
            check(evidence.vertexCount() == 0 && status.phase().equals("unavailable"),
                    "pure code terrain does not acquire a fake building image");
        }
        StructurePreview.SceneInfo info = navigationBrowser.sceneInfoForValidation();
        WorldgenPanelLayout.Rect view = navigationBrowser.sceneBoundsForValidation();
        JsonObject row = new JsonObject();
        row.addProperty("id", item.entry().id());
        row.addProperty("expectedVisible", item.visible());
        row.addProperty("visible", rendered);
        row.addProperty("phase", status.phase());
        row.addProperty("partial", status.partial());
        row.addProperty("blocks", evidence.blockCount());
        row.addProperty("vertices", evidence.vertexCount());
        row.addProperty("sourceBlocks", info.sourceBlockCount());
        // Mesh and limits are read again here so the recorded row reflects their state when the
        // row is written.
        StructurePreview.MeshInfo mesh = navigationBrowser.sceneMeshInfoForValidation();
        StructurePreview.RenderingLimits limits = navigationBrowser
                .sceneRenderingLimitsForValidation();
        JsonObject meshRow = new JsonObject();
        meshRow.addProperty("stage", mesh.stage());
        meshRow.addProperty("lodFactor", mesh.lodFactor());
        meshRow.addProperty("inputCells", mesh.inputCells());
        meshRow.addProperty("occupiedCells", mesh.occupiedCells());
        meshRow.addProperty("visibleCells", mesh.visibleCells());
        meshRow.addProperty("visibleFaceCount", mesh.visibleFaceCount());
        meshRow.addProperty("estimatedGpuBytes", mesh.estimatedGpuBytes());
        meshRow.addProperty("actualGpuBytes", mesh.actualGpuBytes());
        meshRow.addProperty("nativeModelCalls", mesh.nativeModelCalls());
        meshRow.addProperty("cachedModels", mesh.cachedModels());
        meshRow.addProperty("elapsedMs", mesh.elapsedMs());
        row.add("mesh", meshRow);
        JsonObject cap = new JsonObject();
        cap.addProperty("maxVertices", limits.maxVertices());
        cap.addProperty("maxSelectedGpuBytes", limits.maxSelectedGpuBytes());
        cap.addProperty("maxCachedGpuBytes", limits.maxCachedGpuBytes());
        cap.addProperty("maxSourceCells", limits.maxSourceCells());
        row.add("renderingLimits", cap);
        row.addProperty("width", info.declaredWidth());
        row.addProperty("height", info.declaredHeight());
        row.addProperty("depth", info.declaredDepth());
        JsonArray templates = new JsonArray();
        info.templateIds().forEach(templates::add);
        row.add("templates", templates);
        JsonArray diagnostics = new JsonArray();
        info.diagnostics().forEach(diagnostics::add);
        row.add("diagnostics", diagnostics);
        StructurePreview.GeometryBounds bounds = info.renderedBounds();
        // Rendered bounds may be absent, as for an unavailable structure, and the key is then left
        // out of the row.
        if (bounds != null) {
            JsonArray box = new JsonArray();
            for (float v : new float[]{bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ()}) box.add(v);
            row.add("renderedBounds", box);
        }
        JsonObject viewport = new JsonObject();
        viewport.addProperty("x", view.x());
        viewport.addProperty("y", view.y());
        viewport.addProperty("width", view.width());
        viewport.addProperty("height", view.height());
        row.add("viewport", viewport);
        // The recorded capture name must match the one screenshot builds from the same label,
        // prefix and process id.
        String label = "boss-structure-" + auditIndex;
        row.addProperty("capture", "worldgen-client-only-" + label + "-"
                + ProcessHandle.current().pid() + ".png");
        screenshot(client, label, 3);
        MOD_STRUCTURE_AUDIT.add(row);
        // The next case is selected and its timer restarted only after this case's row and
        // screenshot were recorded.
        if (++auditIndex == auditCases.size()) {
            modStructuresPassed = true;
            select(navigationBrowser, structure);
            advance(20);
        } else {
            select(navigationBrowser, auditCases.get(auditIndex).entry());
            auditStarted = System.nanoTime();
            ticks = 0;
        }
    }

    /**
     * Stage 17. Step 0 picks the checked item reference and expands the references group; later
     * calls scroll the detail pane until that row is fully inside the body, then require a
     * rendered icon and full readable code, record the evidence and screenshot, and open the loot
     * editor.
     */
    private static void referenceChecks(Minecraft client) throws Exception {
        if (!(client.screen instanceof WorldgenScreen screen)
                || client.getOverlay() != null) return;
        if (referenceStep == 0) {
            // The "item:" prefix is stripped and parsed with tryParse, which yields null for a
            // malformed id; for example "item:minecraft:diamond" is kept only if minecraft:diamond
            // is in the item registry.
            checkedReference = ClientWorldgenCatalog.resolve(loot).references().stream()
                    .filter(ref -> ref.startsWith("item:"))
                    .filter(ref -> {
                        ResourceLocation id = ResourceLocation.tryParse(
                                ref.substring("item:".length()));
                        return id != null && BuiltInRegistries.ITEM.containsKey(id);
                    })
                    .findFirst().orElseThrow(() -> new AssertionError(
                            "Selected table has no exact registered item references"));
            clickDetailGroup(screen, "references");
            referenceStep = 1;
            ticks = 0;
            return;
        }
        WorldgenPanelLayout.Rect body = screen.detailBoundsForValidation();
        WorldgenScreen.ReferenceRowForValidation row = screen
                .visibleReferenceRowsForValidation().stream()
                .filter(item -> item.reference().equals(checkedReference)).findFirst()
                .orElse(null);
        // Scroll the detail pane until the checked row is fully visible.
        if (row == null || row.bounds().y() < body.y() + 1
                || row.bounds().bottom() > body.bottom() - 1) {
            // The wheel direction follows the target position: +1 when the row lies above the
            // body, -1 otherwise; each scroll resets the settle count.
            int y = screen.detailTargetYForValidation(checkedReference);
            check(UiSmokeClicks.scroll(screen, body.x() + body.width() / 2.0,
                    body.y() + body.height() / 2.0, y < body.y() + 1 ? 1.0 : -1.0),
                    "actual detail wheel locates the registered item row");
            ticks = 0;
            return;
        }
        // The row must stay fully visible for 5 ticks before it is checked.
        if (++ticks < 5) return;
        // substring(5) removes the five-character "item:" prefix so the row's registered id can be
        // compared directly.
        check(row.iconRendered()
                        && row.registeredId().equals(checkedReference.substring(5))
                        && row.iconId().equals(row.registeredId()),
                "the actual item row renders its corresponding registered native item icon");
        // Joining the wrapped lines must reproduce the full code exactly, so wrapping drops no
        // characters.
        check(String.join("", row.codeLines()).equals(row.code())
                        && row.code().contains(row.registeredId()),
                "the full registered item code remains readable across wrapped text lines");
        REFERENCE_EVIDENCE.addProperty("reference", checkedReference);
        REFERENCE_EVIDENCE.addProperty("registeredId", row.registeredId());
        REFERENCE_EVIDENCE.addProperty("iconId", row.iconId());
        REFERENCE_EVIDENCE.addProperty("iconRendered", true);
        REFERENCE_EVIDENCE.addProperty("code", row.code());
        REFERENCE_EVIDENCE.addProperty("registrationLabel",
                screen.registrationLabelForValidation());
        screenshot(client, "loot-reference-icons", 3);
        referenceIconsPassed = true;
        // The editor opens with the current worldgen screen as its parent and is handled from
        // stage 6.
        LootEditorScreen.open(client.screen, loot);
        advance(6);
    }

    /**
     * Clicks the centre of the named scene control's bounds and fails unless the click is
     * accepted.
     */
    private static void clickSceneControl(String name) {
        WorldgenPanelLayout.Rect button = navigationBrowser
                .sceneControlBoundsForValidation(name);
        check(UiSmokeClicks.click(navigationBrowser, button.x() + button.width() / 2.0,
                        button.y() + button.height() / 2.0),
                "actual " + name + " presentation control accepts normal input");
    }

    /**
     * Stage 20. Step 0 sets up the structure view: information mode, collapsed advanced group, a
     * search query and scrolled list and detail, then records the state. Steps 1 to 13 click every
     * primary tab, visit the management panel and the associated-mob link, and require the
     * worldgen browser state to survive each round trip.
     */
    private static void navigation(Minecraft client) throws Exception {
        if (client.getOverlay() != null) return;
        if (navigationStep == 0) {
            if (!ready(client, structure)) return;
            if (!navigationBrowser.presentationModeForValidation()
                    .equals("information")) {
                clickSceneControl("info");
            }
            check(client.screen == navigationBrowser && navigationBrowser.sectionForValidation()
                    == PanelSection.STRUCTURE, "initial structure is in its own primary navigation section");
            check(!navigationBrowser.advancedExpandedForValidation(),
                    "raw worldgen definitions start collapsed");
            clickDetailGroup(navigationBrowser, "advanced");
            check(navigationBrowser.advancedExpandedForValidation(),
                    "actual advanced-definition heading expands the raw fields");
            clickDetailGroup(navigationBrowser, "advanced");
            check(!navigationBrowser.advancedExpandedForValidation(),
                    "actual advanced-definition heading collapses the raw fields");
            advancedGroupsExercised = true;
            ((net.minecraft.client.gui.components.EditBox) UiSmokeClicks.member(
                    navigationBrowser, "search")).setValue(":");
            WorldgenPanelLayout.Rect list = ((WorldgenPanelLayout) UiSmokeClicks.member(
                    navigationBrowser, "layout")).list();
            check(UiSmokeClicks.scroll(navigationBrowser, list.x() + list.width() / 2.0,
                    list.y() + list.height() / 2.0, -2.0),
                    "actual structure-list wheel input is handled");
            WorldgenPanelLayout.Rect detail = navigationBrowser.detailBoundsForValidation();
            check(UiSmokeClicks.scroll(navigationBrowser, detail.x() + detail.width() / 2.0,
                    detail.y() + detail.height() / 2.0, -2.0),
                    "actual structure-detail wheel input is handled");
            structureNavigationState = navigationBrowser.navigationStateForValidation();
            navigationStep = 1;
            ticks = 0;
            return;
        }
        // Each numbered step runs 4 ticks after the previous one, giving each click time to settle
        // before the next action.
        if (++ticks < 4) return;
        ticks = 0;
        switch (navigationStep) {
            case 1 -> {
                // The biome tab gets the same query, and its source filter is expanded and set to
                // "minecraft" so step 10 can check that both survive.
                clickPrimary(client, PanelSection.BIOME);
                ((net.minecraft.client.gui.components.EditBox) UiSmokeClicks.member(
                        navigationBrowser, "search")).setValue(":");
                check(UiSmokeClicks.widget(navigationBrowser,
                                (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(
                                        navigationBrowser, "filterButton")),
                        "actual biome source-filter control expands its input");
                net.minecraft.client.gui.components.EditBox source =
                        (net.minecraft.client.gui.components.EditBox) UiSmokeClicks.member(
                                navigationBrowser, "source");
                check(source.visible, "expanded biome source filter is a visible input");
                source.setValue("minecraft");
                check(navigationBrowser.displayedEntriesForValidation() > 0,
                        "actual biome namespace filter retains matching vanilla definitions");
                WorldgenPanelLayout.Rect list = ((WorldgenPanelLayout) UiSmokeClicks.member(
                        navigationBrowser, "layout")).list();
                check(UiSmokeClicks.scroll(navigationBrowser, list.x() + list.width() / 2.0,
                        list.y() + list.height() / 2.0, -2.0),
                        "actual biome-list wheel input is handled");
                biomeNavigationState = navigationBrowser.navigationStateForValidation();
            }
            case 2 -> clickPrimary(client, PanelSection.DIMENSION);
            case 3 -> clickPrimary(client, PanelSection.TERRAIN);
            case 4 -> clickPrimary(client, PanelSection.LOOT);
            case 5 -> {
                clickPrimary(client, PanelSection.STRUCTURE);
                check(navigationBrowser.navigationStateForValidation()
                                .equals(structureNavigationState),
                        "structure query, subtype, selected entry and independent scroll positions survive worldgen tab changes");
            }
            case 6 -> {
                clickPrimary(client, PanelSection.SKILL);
                navigationPanel = (FrameworkControlScreen) client.screen;
            }
            case 7 -> {
                // Each management screenshot captures the tab clicked in the previous step, after
                // it has settled for 4 ticks.
                screenshot(client, "management-skills", true);
                clickPrimary(client, PanelSection.RACE);
                check(client.screen == navigationPanel,
                        "race navigation reuses the same management panel");
            }
            case 8 -> {
                screenshot(client, "management-races", true);
                clickPrimary(client, PanelSection.MOB);
                check(client.screen == navigationPanel,
                        "mob navigation reuses the same management panel");
            }
            case 9 -> {
                screenshot(client, "management-mobs", true);
                // Leaving the management panel must bring back the original browser object and its
                // structure state, not a new screen.
                clickPrimary(client, PanelSection.STRUCTURE);
                check(client.screen == navigationBrowser
                                && navigationBrowser.navigationStateForValidation()
                                .equals(structureNavigationState),
                        "returning from the management panel reuses the original browser and its structure state");
            }
            case 10 -> {
                clickPrimary(client, PanelSection.BIOME);
                check(navigationBrowser.navigationStateForValidation()
                                .equals(biomeNavigationState),
                        "biome query, subtype, selected entry and independent scroll positions survive a management-panel round trip");
                net.minecraft.client.gui.components.EditBox source =
                        (net.minecraft.client.gui.components.EditBox) UiSmokeClicks.member(
                                navigationBrowser, "source");
                check(source.visible && source.getValue().equals("minecraft"),
                        "biome source-filter value and expanded input survive the category round trip");
            }
            case 11 -> clickPrimary(client, PanelSection.STRUCTURE);
            case 12 -> {
                // The link is scrolled into view first; the state is saved before the click so
                // step 13 can compare it after returning.
                String target = relatedMobTarget();
                double y = visibleDetailTarget(navigationBrowser, target, false);
                WorldgenPanelLayout.Rect detail = navigationBrowser.detailBoundsForValidation();
                associationNavigationState = navigationBrowser.navigationStateForValidation();
                check(UiSmokeClicks.click(navigationBrowser, detail.x() + 8.0, y),
                        "actual associated-mob link accepts its normal mouse input");
                // The panel must open on the mob category with the exact key of the declared mob
                // selected.
                check(client.screen instanceof FrameworkControlScreen panel
                                && "mob".equals(UiSmokeClicks.member(panel, "kind"))
                                && target.equals(UiSmokeClicks.member(panel, "selectedKey")),
                        "actual association opens the exact declared mob in the management panel");
            }
            case 13 -> {
                clickPrimary(client, PanelSection.STRUCTURE);
                check(client.screen == navigationBrowser
                                && navigationBrowser.navigationStateForValidation()
                                .equals(associationNavigationState),
                        "associated-mob round trip returns to the same structure selection and viewport");
                associationRegressionPassed = true;
                // Equality with the full enum set proves every primary section was reached through
                // its own tab button.
                check(VISITED_SECTIONS.equals(EnumSet.allOf(PanelSection.class)),
                        "all eight primary navigation sections were reached through their real buttons");
                navigationRegressionPassed = true;
                select(navigationBrowser, structure);
                advance(3);
                return;
            }
            default -> throw new AssertionError("Unknown navigation validation step " + navigationStep);
        }
        // Only reached by steps 1 to 12; step 13 returns after routing to stage 3.
        navigationStep++;
    }

    /**
     * Clicks the centre of a section's tab, as computed by PanelNavigationLayout from the current
     * screen size. Worldgen sections must keep the same browser and switch its section; management
     * sections must open a FrameworkControlScreen whose kind equals the section id. The section is
     * recorded as visited only after these checks pass.
     */
    private static void clickPrimary(Minecraft client, PanelSection section) throws Exception {
        check(client.screen instanceof IndependentPanelScreen,
                "primary navigation starts on an independent panel canvas");
        IndependentPanelScreen screen = (IndependentPanelScreen) client.screen;
        PanelNavigationLayout.Slot slot = PanelNavigationLayout.create(screen.width, screen.height)
                .tabs().stream().filter(item -> item.section() == section)
                .findFirst().orElseThrow();
        var rect = slot.rect();
        check(UiSmokeClicks.click(screen, rect.x() + rect.width() / 2.0,
                        rect.y() + rect.height() / 2.0),
                "actual primary tab accepts mouse input: " + section.id());
        if (section.worldgen()) {
            check(client.screen == navigationBrowser
                            && navigationBrowser.sectionForValidation() == section,
                    "worldgen primary tab selects the intended section: " + section.id());
        } else {
            check(client.screen instanceof FrameworkControlScreen panel
                            && section.id().equals(UiSmokeClicks.member(panel, "kind")),
                    "management primary tab selects the intended category: " + section.id());
        }
        VISITED_SECTIONS.add(section);
    }

    /**
     * Maps the structure's related entity ids to management keys and returns the first one present
     * in the panel catalogue; for example an entity minecraft:zombie becomes
     * "mob:minecraft:zombie". Fails when there is no snapshot or no match.
     */
    private static String relatedMobTarget() {
        var panel = FrameworkControlClient.snapshot();
        if (panel == null) {
            throw new AssertionError("A real management catalogue is required for the association round trip");
        }
        return ClientWorldgenCatalog.resolve(structure).relatedEntityIds().stream()
                .map(id -> "mob:" + id)
                .filter(key -> panel.catalog().stream().anyMatch(row -> row.key().equals(key)))
                .findFirst().orElseThrow(() -> new AssertionError(
                        "Selected structure has no declared mob present in the actual management catalogue: "
                                + structure.key()));
    }

    /**
     * Scrolls the named group heading into view and clicks 8 units inside the detail pane's left
     * edge on that heading's row.
     */
    private static void clickDetailGroup(WorldgenScreen screen, String group) {
        double y = visibleDetailTarget(screen, group, true);
        WorldgenPanelLayout.Rect detail = screen.detailBoundsForValidation();
        check(UiSmokeClicks.click(screen, detail.x() + 8.0, y),
                "actual detail group heading accepts mouse input: " + group);
    }

    /**
     * Scrolls the detail pane until the group or link lies between 2 units below the top and 3
     * units above the bottom, then returns its y. Integer.MIN_VALUE from the screen means the
     * target is absent. The wheel moves +2 toward targets above and -2 toward targets below;
     * unchanged navigation state after a scroll means the pane cannot move further, and more than
     * 96 attempts also fails.
     */
    private static double visibleDetailTarget(WorldgenScreen screen, String target,
                                              boolean group) {
        for (int attempt = 0; attempt < 96; attempt++) {
            WorldgenPanelLayout.Rect bounds = screen.detailBoundsForValidation();
            int y = group ? screen.detailGroupYForValidation(target)
                    : screen.detailTargetYForValidation(target);
            if (y == Integer.MIN_VALUE) {
                throw new AssertionError("The actual detail has no " + (group ? "group " : "link ") + target);
            }
            if (y >= bounds.y() + 2 && y <= bounds.bottom() - 3) return y;
            String before = screen.navigationStateForValidation();
            check(UiSmokeClicks.scroll(screen, bounds.x() + bounds.width() / 2.0,
                            bounds.y() + bounds.height() / 2.0,
                            y < bounds.y() + 2 ? 2.0 : -2.0),
                    "actual detail wheel input reaches the requested group or link");
            if (screen.navigationStateForValidation().equals(before)) {
                throw new AssertionError("Actual detail scrolling stopped before target " + target);
            }
        }
        throw new AssertionError("Actual detail scrolling exceeded its bounded attempts for target " + target);
    }

    /**
     * Builds a one-line diagnostic of the screen, overlay and session objects for failure
     * messages.
     */
    private static String screenState(Minecraft client) {
        return "screen=" + (client.screen == null ? "none"
                : client.screen.getClass().getName())
                + " overlay=" + (client.getOverlay() == null ? "none"
                : client.getOverlay().getClass().getName())
                + " player=" + (client.player != null)
                + " level=" + (client.level != null)
                + " connection=" + (client.getConnection() != null);
    }

    // Dismisses the known intro scene with two ordinary Escape presses inside a bounded window.
    private static void advanceNativeIntro(Minecraft client) throws Exception {
        // Before any input, the intro must appear in exactly the expected context: a guarded,
        // unprivileged FrameworkBrowser session on a dedicated connection that has not yet
        // submitted a character.
        if (!guarded || nativeIntroFallbackUsed || initialHumanSelectionSubmitted
                || client.player == null || client.level == null
                || client.getConnection() == null
                || client.getSingleplayerServer() != null
                || client.player.hasPermissions(2)
                || !client.getUser().getName().equals("FrameworkBrowser")) {
            throw new IllegalStateException("Unexpected native intro context");
        }
        ProductionClientPaths.verify(
                client.gameDirectory.toPath().toAbsolutePath().normalize());
        ServerAddress address = ServerAddress.parseString(System.getProperty(
                "tensura_framework_control.link.address", ""));
        if (!address.getHost().equals("127.0.0.1") || address.getPort() < 1
                || address.getPort() > 65535) {
            throw new IllegalStateException("Native intro requires the owned loopback scenario");
        }
        // The open menu must be the ordinary first-character menu: not change-race-only, with no
        // custom AP or MP, and with the racePool member equal to 0.
        if (!(client.player.containerMenu instanceof ReincarnationMenu menu)
                || menu.isChangeRaceOnly() || menu.getCustomMaxAP() != 0.0F
                || menu.getCustomMaxMP() != 0.0F
                || (int) UiSmokeClicks.member(menu, "racePool") != 0) {
            throw new IllegalStateException("Native intro must retain the ordinary initial character menu");
        }
        Screen screen = client.screen;
        if (screen == null || !screen.getClass().getName().equals(INTRO_CLASS)) {
            throw new IllegalStateException("Unsupported native intro screen");
        }
        // First pass: after 20 intro ticks it verifies the JAR hash, remembers the screen and
        // menu, and sends one Escape; the intro must still be showing afterwards.
        if (!nativeIntroAttempted) {
            if (++nativeIntroTicks < 20) return;
            verifyNativeIntroSource();
            nativeIntroScreen = screen;
            nativeIntroMenu = menu;
            nativeIntroAttempted = true;
            nativeIntroTicks = 0;
            nativeIntroEscapeAt = System.nanoTime();
            check(screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0) && client.screen == screen,
                    "known native intro accepts its first Escape confirmation input");
            return;
        }
        // The second Escape is sent only to the same screen and menu, and within 2.5 seconds of
        // the first.
        if (screen != nativeIntroScreen || menu != nativeIntroMenu
                || System.nanoTime() - nativeIntroEscapeAt >= 2_500_000_000L) {
            throw new IllegalStateException(
                    "Native intro confirmation changed or exceeded its bounded Escape window");
        }
        // The 5-tick gap is counted separately from the stage's ticks, which tick resets after
        // each call.
        if (++nativeIntroTicks < 5) return;
        check(screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
                "known native intro accepts its second ordinary Escape input");
        // The second Escape must leave the reincarnation screen open with the very menu seen at
        // the first Escape.
        check(client.screen instanceof ReincarnationScreen initial
                        && initial.getMenu() == nativeIntroMenu,
                "native intro fallback opens Tensura's original screen with the same character menu");
        nativeIntroFallbackUsed = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_NATIVE_INTRO_FALLBACK class={} path=Escape,Escape target={} sha256={} direct_state_writes=false",
                INTRO_CLASS, ReincarnationScreen.class.getName(), INTRO_SHA);
    }

    // Only interacts with the intro when its mod JAR matches the known SHA-256.
    private static void verifyNativeIntroSource() throws Exception {
        // The intro mod must provide exactly one file path; a union file system is unwrapped
        // through its getPrimaryPath method, called reflectively, to reach the underlying JAR.
        Mod mod = Platform.getOptionalMod("greatsage")
                .orElseThrow(() -> new IllegalStateException("Native intro MOD is absent"));
        List<Path> roots = mod.getFilePaths();
        if (roots.size() != 1) {
            throw new IllegalStateException("One known native intro resource root required");
        }
        Path jar = roots.getFirst();
        FileSystem filesystem = jar.getFileSystem();
        if (filesystem.getClass().getName().equals("cpw.mods.niofs.union.UnionFileSystem")) {
            Object primary = filesystem.getClass().getMethod("getPrimaryPath").invoke(filesystem);
            if (!(primary instanceof Path path)) {
                throw new IllegalStateException("Native intro container is unavailable");
            }
            jar = path;
        }
        jar = jar.toAbsolutePath().normalize();
        // The JAR must be a regular file on the default file system, between 1 and 67,108,864
        // bytes (64 MiB), with a real path equal to itself.
        if (jar.getFileSystem() != FileSystems.getDefault()
                || !Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                || Files.size(jar) <= 0 || Files.size(jar) > 67_108_864L
                || !jar.toRealPath().equals(jar)) {
            throw new IllegalStateException("Native intro source is not a bounded physical JAR");
        }
        // Every ancestor directory is also checked, so no symbolic link anywhere on the path is
        // accepted.
        for (Path parent = jar; parent != null; parent = parent.getParent()) {
            if (Files.isSymbolicLink(parent)) {
                throw new IllegalStateException("Linked native intro source");
            }
        }
        // Hashes in 8 KiB reads and re-checks the 64 MiB budget while reading, so a file that
        // grows after the size check still fails.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream input = Files.newInputStream(jar, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > 67_108_864L) {
                    throw new IllegalStateException("Native intro source grew beyond its budget");
                }
                digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of() produces lowercase hex, matching the form of INTRO_SHA.
        if (!INTRO_SHA.equals(HexFormat.of().formatHex(digest.digest()))) {
            throw new IllegalStateException("Unknown native intro MOD source; no input submitted");
        }
    }

    /**
     * Performs one native action per call on the first-character screen. While the selected race
     * is not tensura:human it clicks Next once and checks the index advanced; once Human is
     * selected it clicks Submit and requires the screen to close. The session, loopback and menu
     * checks match the intro ones.
     */
    private static void completeInitialCharacter(Minecraft client, ReincarnationScreen screen)
            throws Exception {
        if (!guarded || initialHumanSelectionSubmitted || client.player == null
                || client.level == null || client.getConnection() == null
                || client.getSingleplayerServer() != null
                || client.player.hasPermissions(2)
                || !client.getUser().getName().equals("FrameworkBrowser")) {
            throw new IllegalStateException("Unexpected initial character screen");
        }
        ProductionClientPaths.verify(
                client.gameDirectory.toPath().toAbsolutePath().normalize());
        ServerAddress address = ServerAddress.parseString(System.getProperty(
                "tensura_framework_control.link.address", ""));
        if (!address.getHost().equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Initial character selection requires the owned loopback scenario");
        }
        ReincarnationMenu menu = (ReincarnationMenu) screen.getMenu();
        if (client.player.containerMenu != menu || menu.isChangeRaceOnly()
                || menu.getCustomMaxAP() != 0.0F || menu.getCustomMaxMP() != 0.0F
                || (int) UiSmokeClicks.member(menu, "racePool") != 0) {
            throw new IllegalStateException(
                    "Only the ordinary initial character menu is supported");
        }
        // Human is located by registry name; a pool without it, or with more than 128 races, is
        // rejected.
        List<ManasRace> pool = menu.getRacePool();
        int human = -1;
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).getRegistryName().toString().equals("tensura:human")) {
                human = i;
                break;
            }
        }
        if (human < 0 || pool.size() > 128) {
            throw new IllegalStateException(
                    "Human must be available in the bounded native starting-race pool");
        }
        int selected = menu.selectedManasRaceIndex.get();
        if (selected != human) {
            // At most pool size plus one Next clicks are allowed, enough to wrap once around the
            // pool.
            if (++initialRaceNavigation > pool.size() + 1) {
                throw new IllegalStateException(
                        "Native starting-race navigation did not settle");
            }
            // Clicks are placed a few units inside the button origins read from the screen's
            // members.
            double x = (int) UiSmokeClicks.member(screen, "nextButtonX") + 9.0;
            double y = (int) UiSmokeClicks.member(screen, "nextButtonY") + 5.0;
            // Next must wrap around: with a pool of 3 and index 2 selected, the expected new index
            // is 0.
            check(screen.mouseClicked(x, y, 0)
                            && menu.selectedManasRaceIndex.get()
                            == (selected + 1 < pool.size() ? selected + 1 : 0),
                    "ordinary native Next race button advanced the actual selection");
            return;
        }
        double x = (int) UiSmokeClicks.member(screen, "submitButtonX") + 31.0;
        double y = (int) UiSmokeClicks.member(screen, "submitButtonY") + 6.0;
        screen.mouseClicked(x, y, 0);
        check(client.screen != screen,
                "ordinary native Submit completed the initial Human character screen");
        initialHumanSelectionSubmitted = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_NATIVE_CHARACTER_SUBMIT race=tensura:human normal_native_starting_grants=true direct_progression_writes=false");
    }

    /**
     * For loot tables a vanilla dungeon chest is taken when present. Otherwise it filters by kind
     * and, in server view, by the authority expected for that kind, then stable-sorts entries with
     * a related mob in the management catalogue first when preferEntity is set. With entries A (no
     * mob) and B (mob) in that order, B is returned; if none have a mob, A is returned. An empty
     * result fails the run.
     */
    private static WorldgenEntry choose(String kind, boolean preferEntity) {
        if (kind.equals("loot_table")) {
            var vanilla = observed.entry(kind, "minecraft:chests/simple_dungeon");
            if (vanilla.isPresent()) return vanilla.get();
        }
        var panel = FrameworkControlClient.snapshot();
        return observed.entries().stream()
                .filter(entry -> entry.kind().equals(kind))
                .filter(entry -> !SERVER_VIEW || entry.authority().equals(
                        kind.equals("loot_table") ? "server_registry" : "server_effective"))
                .sorted(Comparator.comparingInt(entry -> preferEntity && panel != null
                        && entry.relatedEntityIds().stream().anyMatch(id -> panel.catalog()
                        .stream().anyMatch(row -> row.key().equals("mob:" + id))) ? 0 : 1))
                .findFirst().orElseThrow(() -> new AssertionError("Actual catalogue lacks " + kind));
    }

    /**
     * Selects through the rendered list and then requires the screen's selected key to equal the
     * entry's key.
     */
    private static void select(WorldgenScreen screen, WorldgenEntry entry) {
        check(screen.selectForValidation(entry.kind(), entry.id()),
                "entry exists in real rendered directory");
        check(screen.selectedKeyForValidation().equals(entry.key()),
                "real worldgen selection " + entry.key());
    }

    /**
     * Both channel states must equal SERVER_VIEW: both present in server view, both absent in
     * client-only mode.
     */
    private static void channel() {
        check(WorldgenNetwork.available() == SERVER_VIEW
                        && FrameworkControlNetwork.available() == SERVER_VIEW,
                SERVER_VIEW ? "dedicated peer exposes both optional catalogue channels"
                        : "dedicated peer has neither framework management channel");
    }

    /**
     * Every stage change restarts the settle counter, so each stage waits its own full tick count.
     */
    private static void advance(int next) {
        stage = next;
        ticks = 0;
    }

    /**
     * Counts observed entries of one kind for the final log line.
     */
    private static long count(String kind) {
        return observed.entries().stream()
                .filter(entry -> entry.kind().equals(kind)).count();
    }

    /**
     * Fails with the description as the message; checks is only incremented, and the pass logged,
     * when the condition holds.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        checks++;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_CLIENT_CHECK_PASS {}", description);
    }

    private static void screenshot(Minecraft client, String label)
            throws Exception {
        screenshot(client, label, false);
    }

    /**
     * Maps the boolean to group 1 (additional) or group 0 (main).
     */
    private static void screenshot(Minecraft client, String label, boolean additional) throws Exception {
        screenshot(client, label, additional ? 1 : 0);
    }

    // Group: 0 = main, 1 = additional, 2 = visual, 3 = audit captures.
    private static void screenshot(Minecraft client, String label, int group) throws Exception {
        // The process id in the name keeps each run's files apart; guard and this method together
        // require each file to be new.
        String name = "worldgen-client-only-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path file = owned.resolve("screenshots").resolve(name);
        // The path is checked for links and must not exist before the capture is requested.
        regular(file);
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Screenshot must be new");
        }
        // PENDING is raised before the grab starts, so stage 9 cannot see zero while a capture is
        // still outstanding.
        PENDING.incrementAndGet();
        (group == 3 ? AUDIT_CAPTURES : group == 2 ? VISUAL_CAPTURES
                : group == 1 ? ADDITIONAL_CAPTURES : CAPTURES).add(name);
        JsonObject display = new JsonObject();
        display.addProperty("name", name);
        display.addProperty("language", client.getLanguageManager().getSelected());
        display.addProperty("forceUnicodeFont",
                client.options.forceUnicodeFont().get());
        display.addProperty("physicalWidth", client.getWindow().getWidth());
        display.addProperty("physicalHeight", client.getWindow().getHeight());
        // Logical size and panel scale are recorded only when the screen is an independent panel.
        if (client.screen instanceof IndependentPanelScreen panel) {
            display.addProperty("logicalWidth", panel.width);
            display.addProperty("logicalHeight", panel.height);
            display.addProperty("panelScale", panel.panelCanvas().scale());
        }
        CAPTURE_SETTINGS.add(display);
        try {
            // Minecraft writes the file into the game directory's screenshots folder; the callback
            // confirms it is a non-empty regular file without links, stores the first failure and
            // always lowers PENDING.
            Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
                try {
                    regular(file);
                    if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                        throw new IllegalStateException("Missing screenshot");
                    }
                } catch (Throwable failure) {
                    CAPTURE_FAILURE.compareAndSet(null, failure);
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException | Error failure) {
            PENDING.decrementAndGet();
            throw failure;
        }
    }

    /**
     * Requires the export to sit directly in the owned loot-exports directory as its only entry,
     * with bounded table and pack files. The last pool's first entry must be the diamond with
     * count 2 and chance 1.0 added in stage 6, and pack.mcmeta must declare pack_format 48.
     */
    private static void verifyExport() throws Exception {
        Path root = owned.resolve("config/tensura_framework_control/loot-exports")
                .toAbsolutePath().normalize();
        exported = exported.toAbsolutePath().normalize();
        regular(exported);
        check(exported.getParent().equals(root),
                "export stays in the owned game's draft directory");
        try (Stream<Path> folders = Files.list(root)) {
            check(folders.count() == 1, "exactly one new local export was created");
        }
        // The limit of 2 keeps later colons in the path part; "minecraft:chests/simple_dungeon"
        // maps to data/minecraft/loot_table/chests/simple_dungeon.json.
        String[] id = loot.id().split(":", 2);
        Path tablePath = exported.resolve("data/" + id[0] + "/loot_table/" + id[1] + ".json");
        regular(tablePath);
        regular(exported.resolve("pack.mcmeta"));
        check(Files.size(tablePath) <= 2_500_000L
                        && Files.size(exported.resolve("pack.mcmeta")) < 4096L,
                "local export remains bounded");
        JsonObject table = JsonParser.parseString(Files.readString(tablePath)).getAsJsonObject();
        JsonArray pools = table.getAsJsonArray("pools");
        // The draft is read from the last pool, where the added row is expected.
        JsonObject pool = pools.get(pools.size() - 1).getAsJsonObject();
        JsonObject row = pool.getAsJsonArray("entries").get(0).getAsJsonObject();
        check(row.get("name").getAsString().equals("minecraft:diamond")
                        && row.getAsJsonArray("functions").get(0).getAsJsonObject()
                        .get("count").getAsInt() == 2
                        && pool.getAsJsonArray("conditions").get(0).getAsJsonObject()
                        .get("chance").getAsDouble() == 1.0D,
                "exported JSON preserves the actual UI's item, count, and probability");
        check(JsonParser.parseString(Files.readString(exported.resolve("pack.mcmeta")))
                        .getAsJsonObject().getAsJsonObject("pack")
                        .get("pack_format").getAsInt() == 48,
                "export is a normal 1.21.1 datapack draft");
    }

    // Rejects paths outside the owned root or passing through links.
    private static void regular(Path file) throws Exception {
        // Every path from the file up to owned itself is checked; parts that do not exist yet are
        // skipped, so files about to be created pass, while an existing link or a part whose real
        // path differs fails.
        file = file.toAbsolutePath().normalize();
        if (owned == null || !file.startsWith(owned)) {
            throw new IllegalStateException("Validation output escaped owned root");
        }
        for (Path part = file; part != null && part.startsWith(owned);
             part = part.getParent()) {
            if (Files.exists(part, LinkOption.NOFOLLOW_LINKS) && (Files.isSymbolicLink(part)
                    || !part.toRealPath().equals(part))) {
                throw new IllegalStateException("Validation output traverses links");
            }
        }
    }

    /**
     * Writes the single result file with all recorded flags and evidence. CREATE_NEW makes the
     * write fail if the file already exists, so a run cannot overwrite an earlier result.
     */
    private static void writeResult(boolean passed, String failure) throws Exception {
        Path file = owned.resolve("worldgen-client-result.json");
        regular(file);
        JsonObject json = new JsonObject();
        json.addProperty("passed", passed);
        json.addProperty("scenario", SERVER_VIEW
                ? "actual paginated server catalogue and local loot draft UI"
                : "actual client-only catalogue and local loot draft UI");
        json.addProperty("pid", ProcessHandle.current().pid());
        json.addProperty("at", Instant.now().toString());
        json.addProperty("checks", checks);
        json.addProperty("serverView", SERVER_VIEW);
        json.addProperty("worldgenChannel", WorldgenNetwork.available());
        json.addProperty("panelChannel", FrameworkControlNetwork.available());
        json.addProperty("exportedDatapack", exported != null);
        json.addProperty("installedDatapack", false);
        json.addProperty("remoteRulesWritten", false);
        json.addProperty("latePanelRequest", latePanelRequest);
        json.addProperty("latePanelRegressionPassed", latePanelRegressionPassed);
        json.addProperty("serverPagesComplete", serverPagesComplete);
        json.addProperty("advertisedServerTotal", observedServerTotal);
        json.addProperty("primaryNavigationPassed", navigationRegressionPassed);
        json.addProperty("advancedDetailGroupsExercised", advancedGroupsExercised);
        json.addProperty("associatedMobRoundTripPassed", associationRegressionPassed);
        JsonArray sections = new JsonArray();
        json.addProperty("structureExtras", STRUCTURE_EXTRAS);
        json.addProperty("moddedStructuresPassed", modStructuresPassed);
        json.add("moddedStructures", MOD_STRUCTURE_AUDIT);
        json.addProperty("referenceIconsPassed", referenceIconsPassed);
        json.add("referenceIconEvidence", REFERENCE_EVIDENCE);
        JsonArray auditCaptures = new JsonArray();
        AUDIT_CAPTURES.forEach(auditCaptures::add);
        json.add("auditScreenshots", auditCaptures);
        json.addProperty("visualCardsPassed", visualCardsPassed);
        json.addProperty("resourcePicturePresent", pictureResourcePresent);
        json.addProperty("resourcePicturePassed", resourcePicturePassed);
        json.addProperty("oversizePictureRejected", oversizePictureRejected);
        json.addProperty("mobPreviewTogglePassed", mobPreviewTogglePassed);
        json.addProperty("pictureReloadPassed", pictureReloadPassed);
        json.addProperty("structureScenePassed", structureScenePassed);
        json.addProperty("structureControlsPassed", structureControlsPassed);
        json.addProperty("pictureViewPassed", pictureViewPassed);
        json.add("structureEvidence", SCENE_EVIDENCE);
        VISITED_SECTIONS.forEach(section -> sections.add(section.id()));
        json.add("primarySectionsReachedByMouse", sections);
        json.addProperty("nativeInitialHumanSubmitted", initialHumanSelectionSubmitted);
        json.addProperty("nativeInitialHumanConfirmed", initialHumanSelectionConfirmed);
        json.addProperty("nativeIntroFallbackUsed", nativeIntroFallbackUsed);
        json.addProperty("nativeIntroFallbackAttempted", nativeIntroAttempted);
        // The path text records the two-Escape sequence only when the intro fallback was
        // attempted.
        json.addProperty("nativeIntroPath", nativeIntroAttempted
                ? "dev.dedek.greatsage.client.ReincarnationScene.keyPressed(Escape),5ticks,"
                + "keyPressed(Escape) -> " + ReincarnationScreen.class.getName()
                : "not needed");
        json.addProperty("characterSelection", initialHumanSelectionSubmitted
                ? "ordinary native Human selection; native starting race/skill grants apply"
                : "no initial character selection was needed");
        if (exported != null) json.addProperty("localExport", owned.relativize(exported).toString());
        JsonObject authorities = new JsonObject();
        DETAIL_AUTHORITIES.forEach(authorities::addProperty);
        json.add("detailAuthorities", authorities);
        json.add("captureSettings", CAPTURE_SETTINGS);
        // Catalogue figures are included only when stage 2 completed; an earlier failure leaves
        // them out.
        if (observed != null) {
            json.addProperty("entries", observed.entries().size());
            json.addProperty("partial", observed.partial());
            json.addProperty("resourcesRead", observed.resourcesRead());
            json.addProperty("bytesRead", observed.bytesRead());
        }
        // Present only on the failure path, carrying the failure's toString text.
        if (failure != null) json.addProperty("failure", failure);
        JsonArray captures = new JsonArray();
        CAPTURES.forEach(captures::add);
        json.add("screenshots", captures);
        JsonArray additionalCaptures = new JsonArray();
        ADDITIONAL_CAPTURES.forEach(additionalCaptures::add);
        json.add("additionalScreenshots", additionalCaptures);
        JsonArray visualCaptures = new JsonArray();
        VISUAL_CAPTURES.forEach(visualCaptures::add);
        json.add("visualScreenshots", visualCaptures);
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
    }

    /**
     * Sets done first so no later tick runs another step, disconnects only while a level is
     * loaded, then stops the client.
     */
    private static void stop(Minecraft client) {
        done = true;
        if (client.level != null) client.disconnect();
        client.stop();
    }
}
