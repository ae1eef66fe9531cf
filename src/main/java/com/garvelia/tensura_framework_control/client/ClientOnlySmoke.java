/*
 * Drives a real game client through a scripted, tick-by-tick check of the Framework Control panel
 * while it is joined to a dedicated server that lacks the mod's network channel. Each call to tick
 * advances a static stage counter: guard the run directory and identity, connect, switch to zh_cn,
 * open the panel and check read-only browsing and native mode labels, take screenshots, install a
 * generated language pack that renames the Predator skill and its first mode, check search by
 * those strings, then restore options and stop. Directories, written files and screenshot targets
 * are checked by validate so they stay inside the owned game directory without crossing links. A
 * failure restores captured options, waits for that reload in stage 99 and stops the client, and
 * an optional publication branch (stages 12 to 14) adds one English 1280x720 screenshot.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;

/** Real-client read-only validation. */
public final class ClientOnlySmoke {
    /**
     * Repository root used by guard when ProductionClientPaths is not configured: the game
     * directory must equal one of two loader run directories resolved under it, and both paths
     * must equal their real paths.
     */
    private static final Path REPOSITORY = Path.of("D:/github/tensura-framework-control").toAbsolutePath().normalize();
    /**
     * Replacement display name written into the generated zh_cn language file under Predator's
     * name key; stage 9 then searches with it and expects the renamed skill.
     */
    private static final String RENAMED_SKILL_NAME = "\u8f85\u52A9\u68C0\u7D22\u6D4B\u8BD5\u6280\u80FD";
    /**
     * Replacement written under the translation key of Predator's mode 0; stage 9 compares the
     * mode label to it and searches with it.
     */
    private static final String RENAMED_MODE_NAME = "\u8D44\u6E90\u5305\u6D4B\u8BD5\uff1a\u6355\u98DF";
    /**
     * When this system property is true, stage 10 takes the publication branch (stages 12 to 14)
     * before restoring, and stage 11 also checks the publication screenshot count and the restored
     * window options.
     */
    private static final boolean PUBLICATION = Boolean.getBoolean("tensura_framework_control.publication.client.only");
    /**
     * Number of screenshots whose asynchronous grab callback has not yet run; stages 11 and 14
     * wait until it drops to zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * First error raised inside a screenshot callback; compareAndSet keeps the earliest error, and
     * stages 11 and 14 rethrow it once PENDING reaches zero.
     */
    private static final AtomicReference<Throwable> SCREENSHOT_FAILURE = new AtomicReference<>();
    /**
     * Current step of the stage machine; advance sets it and resets ticks. Stage 7 is never set
     * (stage 6 jumps to 8), and 99 is the cleanup stage entered from fail.
     */
    private static int stage;
    /**
     * Per-stage tick counter used for settle delays (20 ticks on the title screen, 15 elsewhere);
     * reset by advance.
     */
    private static int ticks;
    /**
     * Tick budget shared by stages 3 to 6 and stage 9; advance does not reset it, so the total
     * across those stages cannot exceed 180 ticks.
     */
    private static int checkTicks;
    private static int screenshotCount;
    private static int publicationCount;
    /**
     * Counts ticks spent in stage 13 waiting for the window size and GUI scale to match; it is not
     * reset when the size check fails, so the 100-tick limit covers the whole wait.
     */
    private static int publicationWaitTicks;
    /**
     * Window state captured by captureOptions only when PUBLICATION is set, and put back by
     * restoreOptions when publicationWindowChanged is true.
     */
    private static int oldGuiScale;
    private static int oldWindowWidth;
    private static int oldWindowHeight;
    /**
     * System.nanoTime() at the end of guard; tick fails once 240 seconds have passed since then.
     */
    private static long started;
    /**
     * System.nanoTime() when the connection starts; stage 1 fails if joining takes more than 90
     * seconds.
     */
    private static long connecting;
    /**
     * Set once guard has passed so its checks run only on the first active tick.
     */
    private static boolean guarded;
    /**
     * Set by stop; once true, tick returns immediately.
     */
    private static boolean done;
    /**
     * Set while tick runs and cleared in finally, so a nested call during a tick does nothing.
     */
    private static boolean ticking;
    /**
     * Lets fail call restoreOptions only after captureOptions has filled the old values, since
     * restoring before then would write nulls into the options.
     */
    private static boolean optionsCaptured;
    private static boolean publicationSaved;
    private static boolean oldFullscreen;
    private static boolean oldFullscreenOption;
    /**
     * True from preparePublication until restoreOptions has undone the GUI scale, window size and
     * fullscreen changes.
     */
    private static boolean publicationWindowChanged;
    /**
     * Normalized absolute game directory set by guard; validate rejects every path while it is
     * null or when a path falls outside it.
     */
    private static Path owned;
    private static Path screenshots;
    private static Path publicationImage;
    /**
     * Identifier of the generated pack as the repository lists folder packs ("file/" plus the
     * folder name); verifyPublication uses it to check that the pack was deselected.
     */
    private static String packId;
    private static String oldLanguage;
    private static String oldOptionLanguage;
    private static String originalName;
    private static String originalModeName;
    /**
     * Immutable copies of the original pack selection, option pack lists and languages, taken in
     * stage 1 and written back by restoreOptions and compared in stage 11.
     */
    private static List<String> oldSelected;
    private static List<String> oldOptionPacks;
    private static List<String> oldIncompatible;
    /**
     * Most recent resource reload future; reloadFinished and stage 99 poll it to know when the
     * next step may run.
     */
    private static CompletableFuture<Void> reloading;
    /**
     * Catalog entry for tensura:predator found in stage 3 and reused by every later stage.
     */
    private static CatalogEntry predator;
    /**
     * First failure passed to fail; a second call sees it set and only stops the client.
     */
    private static Throwable failure;

    private ClientOnlySmoke() {
    }

    /**
     * Called once per client tick and inert unless the smoke system property is true. Each call
     * runs at most one stage branch; a branch either returns early to wait or calls advance, and
     * every Throwable goes to fail.
     */
    public static void tick() {
        if (done || ticking || !Boolean.getBoolean("tensura_framework_control.client.only.smoke")) return;
        ticking = true;
        Minecraft client = Minecraft.getInstance();
        try {
            if (!guarded) guard(client);
            // 240_000_000_000 nanoseconds is 240 seconds measured from guard, covering every stage
            // including cleanup.
            if (System.nanoTime() - started > 240_000_000_000L) throw new IllegalStateException("Client-only timeout at stage " + stage);
            // After stage 0 a disconnect screen means the server dropped the client; it is ignored
            // once a failure is recorded, because the client may be disconnecting on purpose then.
            if (failure == null && stage > 0 && client.screen instanceof DisconnectedScreen) throw new IllegalStateException("Client-only server disconnected");
            // Replaces the first-launch accessibility screen with the title screen, which stage 0
            // waits for.
            if (client.screen instanceof AccessibilityOnboardingScreen) client.setScreen(new TitleScreen());
            // ticks only advances while the title screen is shown, so the connection starts after
            // 20 such ticks.
            if (stage == 0 && client.screen instanceof TitleScreen && ++ticks >= 20) {
                String address = System.getProperty("tensura_framework_control.link.address", "127.0.0.1:25581");
                ServerAddress parsed = ServerAddress.parseString(address);
                // Only the loopback host with a port from 1 to 65535 is accepted, including the
                // default address used when the property is absent.
                if (!parsed.getHost().equals("127.0.0.1") || parsed.getPort() < 1 || parsed.getPort() > 65_535) {
                    throw new IllegalArgumentException("Client-only smoke accepts IPv4 loopback only");
                }
                connecting = System.nanoTime();
                ConnectScreen.startConnecting(new TitleScreen(), client, parsed,
                        new ServerData("Client-only owned validation", address, ServerData.Type.OTHER), false, null);
                // Advances before the join completes; stage 1 polls until the player, level and
                // connection exist.
                advance(1);
            } else if (stage == 1) {
                if (System.nanoTime() - connecting > 90_000_000_000L) throw new IllegalStateException("Client-only join exceeded 90 seconds");
                if (client.player == null || client.level == null || client.getConnection() == null) return;
                // A null integrated server means the connection is a real dedicated one, and an
                // unavailable channel means that server has no Framework Control channel.
                check(client.getSingleplayerServer() == null && !FrameworkControlNetwork.available(),
                        "real dedicated connection has no Framework Control channel");
                // Options are captured before the language changes so restoreOptions and fail can
                // return to the original state.
                captureOptions(client);
                ManasSkill actual = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:predator"));
                check(actual != null && actual.getRegistryName().toString().equals("tensura:predator"),
                        "real Predator registry entry is present");
                // Original name and mode 0 label are recorded before any pack is added, for the
                // comparisons in stage 11 after restoring.
                originalName = actual.getName().getString();
                originalModeName = ((TensuraSkill) actual).getModeName(actual.createDefaultInstance(), 0).getString();
                // Both the language manager and the saved option are switched, then resources
                // reload; stage 2 waits for that reload.
                client.getLanguageManager().setSelected("zh_cn");
                client.options.languageCode = "zh_cn";
                reloading = client.reloadResourcePacks();
                advance(2);
            } else if (stage == 2 && reloadFinished(client)) {
                FrameworkControlClient.open();
                advance(3);
            } else if (stage >= 3 && stage <= 6) {
                if (++checkTicks > 180) throw new IllegalStateException("Client-only checks exceeded 180 ticks");
                // Waits while another screen is open or a loading overlay still covers the panel;
                // checkTicks still counts these waiting ticks.
                if (!(client.screen instanceof FrameworkControlScreen panel) || client.getOverlay() != null) return;
                if (stage == 3 && ++ticks >= 15) {
                    PanelSnapshot snapshot = FrameworkControlClient.snapshot();
                    // Local browsing must open without edit rights and with no server rules.
                    check(snapshot != null && FrameworkControlClient.isLocalBrowse() && !snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                            "local browsing opens read-only with empty server rules");
                    // Compares ID sets, so every registered skill must have a catalog row and no
                    // catalog skill row may be missing from the registry; duplicates collapse.
                    Set<String> registered = new HashSet<>();
                    for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
                        registered.add(SkillAPI.getSkillRegistry().getId(skill).toString());
                    }
                    Set<String> listed = new HashSet<>();
                    snapshot.catalog().stream().filter(row -> row.kind().equals("skill")).forEach(row -> listed.add(row.id()));
                    check(registered.equals(listed), "client-only catalog contains every actual registered skill");
                    predator = find(snapshot, "skill", "tensura:predator");
                    select(panel, predator);
                    verifyNativeModeLabels(panel, predator);
                    check(!button(panel, "save").active && !button(panel, "reset").active,
                            "local browser disables both modification buttons");
                    // The edit call with no channel must return -1 and leave the private request
                    // serial unchanged, which shows no request was numbered or sent.
                    long serial = requestSerial();
                    check(FrameworkControlNetwork.edit(0L, predator.key(), "mastery_required", 1.0D) == -1L
                                    && requestSerial() == serial,
                            "unavailable edit returns minus one without sending a request");
                    advance(4);
                } else if (stage == 4 && ++ticks >= 15) {
                    // Each screenshot is taken before the next selection, so the image shows the
                    // row chosen in the previous stage.
                    screenshot(client, "skill");
                    select(panel, find(FrameworkControlClient.snapshot(), "race", "tensura:human"));
                    advance(5);
                } else if (stage == 5 && ++ticks >= 15) {
                    screenshot(client, "race");
                    select(panel, find(FrameworkControlClient.snapshot(), "mob", "minecraft:zombie"));
                    advance(6);
                } else if (stage == 6 && ++ticks >= 15) {
                    screenshot(client, "mob");
                    // Installs the rename pack and starts a reload; stage 8 waits for it.
                    installRenamePack(client);
                    advance(8);
                }
            } else if (stage == 8 && reloadFinished(client)) {
                FrameworkControlClient.open();
                advance(9);
            } else if (stage == 9 && client.screen instanceof FrameworkControlScreen panel
                    && client.getOverlay() == null && ++ticks >= 15) {
                // Continues the shared checkTicks budget left over from stages 3 to 6.
                if (++checkTicks > 180) throw new IllegalStateException("Client-only checks exceeded 180 ticks");
                tab(panel, "skill");
                // The source filter is cleared so only the search text narrows the list.
                editBox(panel, "source").setValue("");
                editBox(panel, "search").setValue(RENAMED_SKILL_NAME);
                // The catalog name resolves through the reloaded language, so it must now equal
                // the string written into the generated pack.
                check(ClientCatalogNames.name(predator).getString().equals(RENAMED_SKILL_NAME),
                        "actual zh_cn resource pack changes final registered skill display name");
                check(filtered(panel).stream().anyMatch(row -> row.key().equals(predator.key())),
                        "Chinese renamed display string searches the exact actual skill ID");
                verifyNativeModeLabels(panel, predator);
                check(ClientCatalogLabels.modeName(predator, 0).getString().equals(RENAMED_MODE_NAME),
                        "actual resource pack changes the native mode display name");
                editBox(panel, "search").setValue(RENAMED_MODE_NAME);
                check(filtered(panel).stream().anyMatch(row -> row.key().equals(predator.key())),
                        "Chinese renamed mode searches its real parent skill");
                // The reload must not have produced a channel or edit rights.
                check(!FrameworkControlNetwork.available() && !FrameworkControlClient.snapshot().canEdit(),
                        "resource reload preserves client-only read-only connection");
                advance(10);
            } else if (stage == 10 && ++ticks >= 15) {
                screenshot(client, "renamed-chinese-search");
                if (PUBLICATION) {
                    preparePublication(client);
                    advance(12);
                } else {
                    restoreOptions(client);
                    advance(11);
                }
            } else if (stage == 12 && reloadFinished(client)) {
                // Dismiss toasts so they stay out of the screenshot.
                client.getToasts().clear();
                FrameworkControlClient.open();
                // selectFullCatalog reads private fields of the panel, so the panel must be the
                // current screen right after open.
                if (!(client.screen instanceof FrameworkControlScreen panel)) {
                    throw new AssertionError("Publication local browser did not open");
                }
                selectFullCatalog(panel, predator);
                advance(13);
            } else if (stage == 13 && client.screen instanceof FrameworkControlScreen panel
                    && client.getOverlay() == null) {
                client.getToasts().clear();
                // The window must reach exactly 1280x720 pixels at GUI scale 2 within 100 ticks.
                if (++publicationWaitTicks > 100) throw new AssertionError("Publication window did not settle at 1280x720 with GUI scale 2");
                if (client.getWindow().getWidth() != 1_280 || client.getWindow().getHeight() != 720
                        || client.getWindow().getGuiScale() != 2.0) {
                    // Wait for the window to settle again before counting.
                    ticks = 0;
                    return;
                }
                // Takes the screenshot after 15 consecutive ticks at the exact size.
                if (++ticks >= 15) {
                    verifyPublication(client, panel);
                    // The process ID in the file name keeps each run's file new, since screenshot
                    // rejects an existing target.
                    publicationImage = screenshots.resolve("cf-english-07-client-only-" + ProcessHandle.current().pid() + ".png");
                    screenshot(client, publicationImage.getFileName().toString(), true);
                    advance(14);
                }
            } else if (stage == 14 && PENDING.get() == 0) {
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("Publication screenshot failed", SCREENSHOT_FAILURE.get());
                }
                // Checks the finished file again, so it must still be inside the owned directory
                // and not reached through a link.
                validate(publicationImage);
                check(Files.isRegularFile(publicationImage) && Files.size(publicationImage) > 0L,
                        "English client-only publication screenshot is stored");
                publicationSaved = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_CLIENT_ONLY_SAVED file={} bytes={} pid={} language=en_us width=1280 height=720 gui_scale=2 skills={} footer={} readonly=true server_ep_extras=false at={}",
                        publicationImage, Files.size(publicationImage), ProcessHandle.current().pid(),
                        filtered((FrameworkControlScreen) client.screen).size(),
                        Component.translatable("tensura_framework_control.local_browse").getString(),
                        Instant.now());
                // Restores the original options and goes to stage 11, which waits for that reload.
                restoreOptions(client);
                advance(11);
            } else if (stage == 11 && reloadFinished(client) && PENDING.get() == 0) {
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("Client-only screenshot failed", SCREENSHOT_FAILURE.get());
                }
                // The selected IDs are compared both as returned and copied into an ArrayList, so
                // a non-list collection with the same order still matches.
                check(client.getResourcePackRepository().getSelectedIds().equals(oldSelected)
                                || new ArrayList<>(client.getResourcePackRepository().getSelectedIds()).equals(oldSelected),
                        "original resource-pack selection restored");
                check(client.getLanguageManager().getSelected().equals(oldLanguage)
                                && client.options.languageCode.equals(oldOptionLanguage),
                        "original language option restored");
                // The rename pack is no longer selected, so the registry name must match the name
                // recorded in stage 1.
                check(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(predator.id())).getName().getString().equals(originalName),
                        "test rename no longer affects runtime skill name");
                check(ClientCatalogLabels.modeName(predator, 0).getString().equals(originalModeName),
                        "removing the pack restores the original native mode name");
                // Four screenshots: skill, race, mob and the renamed Chinese search; the
                // publication image is counted separately.
                check(screenshotCount == 4, "four real client-only screenshots completed");
                if (PUBLICATION) {
                    check(publicationCount == 1 && publicationSaved,
                            "one additional English publication screenshot completed");
                    check(client.options.guiScale().get() == oldGuiScale
                                    && client.options.fullscreen().get() == oldFullscreenOption
                                    && client.getWindow().isFullscreen() == oldFullscreen,
                            "original GUI scale and fullscreen option restored");
                }
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CLIENT_ONLY_PASS skills={} screenshots={} channel=false readonly=true renamed_id={} pid={} at={}",
                        FrameworkControlClient.snapshot().catalog().stream().filter(row -> row.kind().equals("skill")).count(),
                        screenshotCount, predator.id(), ProcessHandle.current().pid(), Instant.now());
                stop(client);
            } else if (stage == 99 && (reloading == null || reloading.isDone())) {
                stop(client);
            }
        } catch (Throwable problem) {
            // Assertions from check and any other error all go to fail, which restores options and
            // stops the client.
            fail(client, problem);
        } finally {
            ticking = false;
        }
    }

    /**
     * Runs once before any other step. It verifies the game directory, requires a specific user
     * name with no world loaded, and creates the screenshots and resource-pack directories through
     * validate.
     */
    private static void guard(Minecraft client) throws Exception {
        owned = client.gameDirectory.toPath().toAbsolutePath().normalize();
        // With a configured production path its verifier decides; otherwise the directory must be
        // one of the two run directories, and a real path that differs (for example through a
        // link) is rejected.
        if (ProductionClientPaths.configured()) {
            ProductionClientPaths.verify(owned);
        } else if (!(owned.equals(REPOSITORY.resolve("fabric/run/client-only"))
                || owned.equals(REPOSITORY.resolve("neoforge/run/client-only")))
                || !owned.toRealPath().equals(owned) || !REPOSITORY.toRealPath().equals(REPOSITORY)) {
            throw new IllegalStateException("Client-only smoke requires a regular owned loader/run/client-only directory");
        }
        if (!client.getUser().getName().equals("FrameworkBrowser") || client.player != null
                || client.level != null || client.getSingleplayerServer() != null) {
            throw new IllegalStateException("Client-only smoke requires the disposable FrameworkBrowser identity at the main menu");
        }
        // The resource-pack directory must be owned/resourcepacks so the generated pack is written
        // inside the owned tree.
        Path packs = client.getResourcePackDirectory().toAbsolutePath().normalize();
        if (!packs.equals(owned.resolve("resourcepacks"))) {
            throw new IllegalStateException("Resource packs must remain in owned client-only directory");
        }
        screenshots = directory(owned.resolve("screenshots"));
        directory(packs);
        // The timeout clock starts only after the guard succeeds.
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_ONLY_GUARD directory={} pid={}",
                owned, ProcessHandle.current().pid());
    }

    private static void captureOptions(Minecraft client) {
        // Immutable copies, so later edits to the live option lists cannot change the saved
        // originals.
        oldSelected = List.copyOf(client.getResourcePackRepository().getSelectedIds());
        oldOptionPacks = List.copyOf(client.options.resourcePacks);
        oldIncompatible = List.copyOf(client.options.incompatibleResourcePacks);
        oldLanguage = client.getLanguageManager().getSelected();
        oldOptionLanguage = client.options.languageCode;
        optionsCaptured = true;
        // Window and GUI scale values are saved only for the publication branch, which is the only
        // code that changes them.
        if (PUBLICATION) {
            oldGuiScale = client.options.guiScale().get();
            oldFullscreenOption = client.options.fullscreen().get();
            oldFullscreen = client.getWindow().isFullscreen();
            oldWindowWidth = client.getWindow().getScreenWidth();
            oldWindowHeight = client.getWindow().getScreenHeight();
        }
    }

    /**
     * Writes a new folder pack containing pack.mcmeta and assets/<namespace>/lang/zh_cn.json that
     * maps the skill name key and mode 0 key to the rename strings. It then appends the pack to
     * the original selection and options and starts a reload that stage 8 waits for.
     */
    private static void installRenamePack(Minecraft client) throws Exception {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(predator.id()));
        // The name must be a translatable component; its key is the one the generated language
        // file overrides.
        if (!(skill.getName().getContents() instanceof TranslatableContents translated)) {
            throw new AssertionError("Predator name must use its real translatable key");
        }
        // Process ID plus current milliseconds give a fresh folder name, and an existing entry at
        // that path is rejected rather than reused.
        String folder = "framework-control-client-only-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis();
        Path pack = owned.resolve("resourcepacks").resolve(folder);
        if (Files.exists(pack, LinkOption.NOFOLLOW_LINKS)) throw new IllegalStateException("Test rename pack must be new");
        directory(pack);
        JsonObject metadata = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("pack_format", 34);
        info.addProperty("description", "Owned client-only Chinese search validation");
        metadata.add("pack", info);
        write(pack.resolve("pack.mcmeta"), metadata.toString());
        JsonObject language = new JsonObject();
        language.addProperty(translated.getKey(), RENAMED_SKILL_NAME);
        // Mode 0 label for a default instance; its translation key is overridden next to the skill
        // name.
        Component mode = ((TensuraSkill) skill).getModeName(skill.createDefaultInstance(), 0);
        if (!(mode.getContents() instanceof TranslatableContents modeTranslation)) {
            throw new AssertionError("Predator mode must use its actual native translation key");
        }
        language.addProperty(modeTranslation.getKey(), RENAMED_MODE_NAME);
        // Uses the skill's registry namespace so the file sits where that namespace's language
        // files load from.
        String namespace = skill.getRegistryName().getNamespace();
        Path languages = directory(pack.resolve("assets").resolve(namespace).resolve("lang"));
        write(languages.resolve("zh_cn.json"), language.toString());
        packId = "file/" + folder;
        PackRepository repository = client.getResourcePackRepository();
        // Rescans the pack folder so the new directory is known before isAvailable is checked.
        repository.reload();
        check(repository.isAvailable(packId), "real test resource pack discovered by native PackRepository");
        // The pack is appended after the original selection, giving it the highest priority so its
        // strings replace the original ones.
        List<String> selected = new ArrayList<>(oldSelected);
        selected.add(packId);
        repository.setSelected(selected);
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.resourcePacks.add(packId);
        reloading = client.reloadResourcePacks();
    }

    /**
     * Puts back the captured pack selection, option lists and language, undoes the publication
     * window changes if they were made, saves options and starts the reload that stage 11 or 99
     * waits for. Because oldSelected does not include packId, this also deselects the rename pack.
     */
    private static void restoreOptions(Minecraft client) {
        client.getResourcePackRepository().setSelected(oldSelected);
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.incompatibleResourcePacks = new ArrayList<>(oldIncompatible);
        client.getLanguageManager().setSelected(oldLanguage);
        client.options.languageCode = oldOptionLanguage;
        // Runs only after preparePublication; clearing the flag keeps a second call from applying
        // the window changes again.
        if (publicationWindowChanged) {
            client.options.guiScale().set(oldGuiScale);
            // Sets the window back to its old size first, then returns to fullscreen if the window
            // was fullscreen before.
            client.getWindow().setWindowed(oldWindowWidth, oldWindowHeight);
            if (oldFullscreen) client.getWindow().toggleFullScreen();
            client.options.fullscreen().set(oldFullscreenOption);
            client.resizeDisplay();
            publicationWindowChanged = false;
        }
        client.options.save();
        reloading = client.reloadResourcePacks();
    }

    /**
     * Deselects the rename pack by restoring the original selection, switches to en_us, forces GUI
     * scale 2 and a 1280x720 window, then reloads. The flag is set before any window change, so
     * restoreOptions undoes these even if a later step throws.
     */
    private static void preparePublication(Minecraft client) {
        client.getResourcePackRepository().setSelected(oldSelected);
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.incompatibleResourcePacks = new ArrayList<>(oldIncompatible);
        client.getLanguageManager().setSelected("en_us");
        client.options.languageCode = "en_us";
        publicationWindowChanged = true;
        client.options.guiScale().set(2);
        client.options.fullscreen().set(false);
        client.getWindow().setWindowed(1_280, 720);
        client.resizeDisplay();
        client.getToasts().clear();
        client.options.save();
        reloading = client.reloadResourcePacks();
    }

    /**
     * Clears both filters so the whole skill list is shown, clicks Predator's row by its index in
     * that list and checks the panel's selected key.
     */
    private static void selectFullCatalog(FrameworkControlScreen panel,
                                          CatalogEntry row) throws Exception {
        tab(panel, "skill");
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue("");
        List<CatalogEntry> rows = filtered(panel);
        int index = 0;
        while (index < rows.size() && !rows.get(index).key().equals(row.key())) index++;
        check(index < rows.size(), "Predator is present in the full unfiltered skill catalogue");
        check(UiSmokeClicks.catalogRow(panel, index) && row.key().equals(member(panel, "selectedKey")),
                "full-catalogue native row click selects Predator");
        // Clearing focus leaves no text field or button focused when the screenshot is taken.
        panel.setFocused(null);
    }

    /**
     * Checks, before the publication screenshot, that the panel is in English with the rename pack
     * gone, still local and read-only, without the ep_bonus field, and showing the full skill list
     * with Predator selected.
     */
    private static void verifyPublication(Minecraft client,
                                          FrameworkControlScreen panel) throws Exception {
        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        check(client.getLanguageManager().getSelected().equals("en_us") && client.options.languageCode.equals("en_us"),
                "publication language is actual en_us");
        check(!client.getResourcePackRepository().getSelectedIds().contains(packId)
                        && !ClientCatalogNames.name(predator).getString().equals(RENAMED_SKILL_NAME),
                "publication uses native English name after removing the rename pack");
        check(FrameworkControlClient.isLocalBrowse() && !FrameworkControlNetwork.available()
                        && !snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                "publication remains local read-only without server rules");
        // The private showSkills flag must be false in addition to both modification buttons being
        // inactive.
        check(!button(panel, "save").active && !button(panel, "reset").active && !(Boolean) member(panel, "showSkills"),
                "publication modification buttons are disabled and framework values are shown");
        check(snapshot.catalog().stream().flatMap(row -> row.fields().stream())
                        .noneMatch(field -> field.key().equals("ep_bonus")),
                "publication local catalogue contains no server monster EP extras");
        // The filtered list must match the number of skill rows in the snapshot, so no filter
        // hides any row.
        check(editBox(panel, "search").getValue().isEmpty() && editBox(panel, "source").getValue().isEmpty()
                        && filtered(panel).size() == snapshot.catalog().stream().filter(row -> row.kind().equals("skill")).count()
                        && predator.key().equals(member(panel, "selectedKey")),
                "publication shows the complete skill catalogue and selected Predator");
        // A missing translation renders as its own key, so a different string proves the footer
        // text is translated.
        check(!Component.translatable("tensura_framework_control.local_browse").getString()
                        .equals("tensura_framework_control.local_browse"),
                "publication has the translated local-browsing footer");
    }

    /**
     * True only when the tracked reload has completed and the loading overlay is gone; join
     * rethrows a failed reload so tick's catch sends it to fail.
     */
    private static boolean reloadFinished(Minecraft client) {
        if (reloading == null || !reloading.isDone() || client.getOverlay() != null) return false;
        reloading.join();
        return true;
    }

    /**
     * Checks that every mode label, cooldown row, energy row, cast-context label and mode-name
     * search match the native translated mode names of the skill. It invokes the private fieldText
     * method by reflection, and at the end checks that the field values are unchanged.
     */
    static void verifyNativeModeLabels(FrameworkControlScreen panel,
                                       CatalogEntry row) throws Exception {
        ManasSkill nativeSkill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(row.id()));
        if (!(nativeSkill instanceof TensuraSkill tensura)) {
            throw new AssertionError("Mode test needs a real Tensura skill");
        }
        ManasSkillInstance detached = nativeSkill.createDefaultInstance();
        // The Predator definition must report exactly five modes; the loop below checks one index
        // per mode.
        check(detached.getModes() == 5, "actual Predator definition provides five modes");
        Method labelMethod = FrameworkControlScreen.class
                .getDeclaredMethod("fieldText", CatalogEntry.Field.class);
        labelMethod.setAccessible(true);
        // Field values are recorded beforehand so the last check can show that the label lookups
        // did not change any value.
        Map<String, String> valuesBefore = new LinkedHashMap<>();
        row.fields().forEach(field -> valuesBefore.put(field.key(), field.value()));
        for (int index = 0; index < detached.getModes(); index++) {
            Component nativeName = tensura.getModeName(detached, index);
            String expected = nativeName.getString();
            check(nativeName.getContents() instanceof TranslatableContents translation
                            && Language.getInstance().has(translation.getKey()),
                    "native mode has a real current-language translation");
            check(ClientCatalogLabels.modeName(row, index).getString().equals(expected),
                    "mode label matches actual framework name: " + expected);
            // Cooldown fields are keyed "cd." plus the mode index (for example "cd.2");
            // orElseThrow fails if the catalog lacks that field.
            String key = "cd." + index;
            CatalogEntry.Field cooldown = row.fields().stream()
                    .filter(field -> field.key().equals(key)).findFirst().orElseThrow();
            String rendered = (String) labelMethod.invoke(panel, cooldown);
            // The rendered row must contain the mode name and must not fall back to "#" plus the
            // index.
            check(rendered.contains(expected) && !rendered.contains("#" + index),
                    "actual cooldown row uses the mode name instead of its numeric index");
            for (String prefix : List.of("energy_aura.", "energy_magicule.",
                    "energy_aura_multiplier.", "energy_magicule_multiplier.")) {
                String energyKey = prefix + index;
                CatalogEntry.Field energy = row.fields().stream()
                        .filter(field -> field.key().equals(energyKey)).findFirst().orElseThrow();
                check(((String) labelMethod.invoke(panel, energy)).contains(expected),
                        "energy field uses its actual native mode name");
            }
            // A fixture field that is not in the catalog is built to check the cast-context label
            // for the same index.
            CatalogEntry.Field context = new CatalogEntry.Field("cd_context." + index,
                    "tensura_framework_control.field.cd_context", "fixture", "", false, 0D, 0D, false);
            check(ClientCatalogLabels.fieldLabel(row, context).getString().contains(expected),
                    "cast-context label uses the same native mode");
            // Searching with the translated mode name alone must match the parent skill through
            // its aliases.
            check(CatalogSearch.matches(expected, "", ClientCatalogNames.name(row).getString(),
                            ClientCatalogLabels.searchAliases(row), row.id(), row.source(), row.category()),
                    "translated mode alias finds the parent skill");
        }
        check(row.fields().stream().allMatch(field -> Objects.equals(valuesBefore.get(field.key()), field.value())),
                "naming queries preserve actual field IDs and numeric values");
    }

    /**
     * Returns the first catalog row of the given kind and ID, or throws an AssertionError naming
     * the missing row.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream()
                .filter(row -> row.kind().equals(kind) && row.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Missing real local " + kind + ':' + id));
    }

    /**
     * Opens the row's tab, checks that both an ID search and a display-name search find it, then
     * clicks the row at its index in the name-filtered list and checks that it becomes the
     * selected key and that editing stays disabled.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(row.id());
        check(filtered(panel).stream().anyMatch(candidate -> candidate.key().equals(row.key())),
                "ID search finds local " + row.key());
        editBox(panel, "search").setValue(ClientCatalogNames.name(row).getString());
        check(filtered(panel).stream().anyMatch(candidate -> candidate.key().equals(row.key())),
                "current display-name search finds local " + row.key());
        List<CatalogEntry> rows = filtered(panel);
        int index = 0;
        while (!rows.get(index).key().equals(row.key())) index++;
        check(UiSmokeClicks.catalogRow(panel, index) && row.key().equals(member(panel, "selectedKey")),
                "real catalog row click selects local " + row.key());
        check(!button(panel, "save").active && !button(panel, "reset").active,
                "modification stays disabled in " + row.kind() + " tab");
    }

    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        check(UiSmokeClicks.tab(panel, kind), "real tab click opens " + kind);
    }

    /**
     * Builds a unique name from the label and process ID, for example label "skill" in process
     * 1234 gives client-only-skill-1234.png.
     */
    private static void screenshot(Minecraft client, String label) throws Exception {
        String name = "client-only-" + label + '-' + ProcessHandle.current().pid() + ".png";
        screenshot(client, name, false);
    }

    /**
     * Grabs the current frame into the owned screenshots directory. The count goes up before the
     * grab, and the asynchronous callback checks that the file exists and is non-empty, records
     * the first error and always decrements PENDING.
     */
    private static void screenshot(Minecraft client, String name,
                                   boolean publication) throws Exception {
        Path target = screenshots.resolve(name);
        validate(target);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Screenshot must be a new owned file");
        }
        PENDING.incrementAndGet();
        if (publication) publicationCount++;
        else screenshotCount++;
        try {
            Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
                try {
                    validate(target);
                    if (!Files.isRegularFile(target) || Files.size(target) == 0L) {
                        throw new IllegalStateException("Missing screenshot " + target);
                    }
                } catch (Throwable error) {
                    SCREENSHOT_FAILURE.compareAndSet(null, error);
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException | Error problem) {
            PENDING.decrementAndGet();
            throw problem;
        }
    }

    /**
     * Validates before and after creating, so a link present at creation time is still caught.
     */
    private static Path directory(Path path) throws Exception {
        validate(path);
        Files.createDirectories(path);
        validate(path);
        return path;
    }

    private static void write(Path path, String text) throws Exception {
        validate(path);
        // CREATE_NEW makes the write fail if the file already exists.
        Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Normalizes the path and requires it to lie under owned. It then walks from the path up to
     * owned, rejecting any existing element that is a symbolic link or whose real path differs;
     * for owned/resourcepacks/x/pack.mcmeta it checks pack.mcmeta, x, resourcepacks and owned, and
     * skips elements that do not exist yet.
     */
    private static void validate(Path path) throws Exception {
        path = path.toAbsolutePath().normalize();
        if (owned == null || !path.startsWith(owned)) {
            throw new IllegalStateException("Client-only I/O escaped owned directory");
        }
        for (Path current = path; current != null && current.startsWith(owned);
             current = current.getParent()) {
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && (Files.isSymbolicLink(current) || !current.toRealPath().equals(current))) {
                throw new IllegalStateException("Client-only I/O must not traverse links");
            }
        }
    }

    /**
     * Reads the private static request counter of the network class by reflection.
     */
    private static long requestSerial() throws Exception {
        Field field = FrameworkControlNetwork.class.getDeclaredField("requestSerial");
        field.setAccessible(true);
        return field.getLong(null);
    }

    /**
     * Reads a private field of the panel by reflection; the editBox, button and filtered helpers
     * below cast its result.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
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

    /**
     * Resets only the per-stage ticks; checkTicks and publicationWaitTicks keep counting.
     */
    private static void advance(int next) {
        stage = next;
        ticks = 0;
    }

    /**
     * Throws an AssertionError naming the failed condition; each passing check is logged with its
     * description.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_ONLY_CHECK_PASS {}", description);
    }

    /**
     * On the first failure it logs the stage and, if options were captured, restores them and
     * moves to stage 99 to wait for the reload. If the restore itself throws, that error is added
     * as suppressed and the client stops; any later failure stops the client at once.
     */
    private static void fail(Minecraft client, Throwable problem) {
        if (failure != null) {
            stop(client);
            return;
        }
        failure = problem;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CLIENT_ONLY_FAILED stage=" + stage, problem);
        if (optionsCaptured) {
            try {
                restoreOptions(client);
                advance(99);
            } catch (Throwable cleanup) {
                problem.addSuppressed(cleanup);
                stop(client);
            }
        } else {
            stop(client);
        }
    }

    /**
     * Marks the run done so later ticks do nothing, disconnects if a level is loaded, then stops
     * the client.
     */
    private static void stop(Minecraft client) {
        done = true;
        if (client.level != null) client.disconnect();
        client.stop();
    }
}
