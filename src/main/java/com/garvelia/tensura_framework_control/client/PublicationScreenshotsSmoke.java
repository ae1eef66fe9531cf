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

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5218;

/**
 * Opt-in English release captures driven through the native panel and language
 * resource manager. The harness proves the operation's language and GUI scale are
 * restored afterwards.
 */
public final class PublicationScreenshotsSmoke {
    private static final Path TEST_COPY = ProductionClientPaths.expected();

    private static final int RENDER_TICKS = 30;
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final AtomicReference<Throwable> SAVE_FAILURE = new AtomicReference<>();
    private static final List<Path> IMAGES = new ArrayList<>();

    private static int stage;
    private static int readyTick;
    private static int startedTick;
    private static int oldGuiScale;
    private static boolean guarded;
    private static boolean done;
    private static boolean restoring;
    private static Path worldPath;
    private static Path screenshotsPath;
    private static String oldLanguage;
    private static String oldOptionLanguage;
    private static CompletableFuture<Void> reload;
    private static Rules initialRules;
    private static Map<PanelEditSession.Target, String> initialDrafts;
    private static CatalogEntry predator;
    private static CatalogEntry slime;
    private static CatalogEntry direwolf;
    private static CatalogEntry monster;
    private static CatalogEntry human;
    private static FrameworkControlScreen parent;

    private PublicationScreenshotsSmoke() {
    }

    public static FrameworkControlScreen parentPanel() {
        return parent;
    }

    public static boolean tick(class_310 client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.publication.screenshots")) {
            return true;
        }
        if (done) {
            return true;
        }
        if (tick < 130) {
            return false;
        }
        if (!guarded) {
            guard(client, panel, tick);
        }
        try {
            verifyWorld(client);
            boolean child = client.field_1755 instanceof RaceSkillConfigScreen rules
                    && rules.parentPanel() == panel;
            if (panel != parent || (client.field_1755 != panel && !child)
                    || client.field_1687 == null || client.field_1724 == null) {
                throw new IllegalStateException("Publication capture requires its live owned parent or race-rule panel");
            }
            if (tick - startedTick > 3_000) {
                throw new IllegalStateException("Publication screenshot timeout at stage " + stage);
            }
            if (SAVE_FAILURE.get() != null) {
                throw new IllegalStateException("Publication screenshot was not saved", SAVE_FAILURE.get());
            }
            client.method_1566().method_2000();
            if (stage != 0 && tick < readyTick) {
                return false;
            }

            switch (stage) {
                case 0 -> {
                    oldLanguage = client.method_1526().method_4669();
                    oldOptionLanguage = client.field_1690.field_1883;
                    oldGuiScale = client.field_1690.method_42474().method_41753();
                    logGuiScale(client, "captured");
                    client.field_1690.method_42474().method_41748(2);
                    client.method_15993();
                    logGuiScale(client, "capture-scale");
                    client.method_1526().method_4667("en_us");
                    client.field_1690.field_1883 = "en_us";
                    reload = client.method_1521();
                    advance(1, tick);
                    return false;
                }
                case 1 -> {
                    if (!reloadFinished(client)) {
                        return false;
                    }
                    check(class_2561.method_43471("tensura_framework_control.tab.skill").getString().equals("Skills")
                            && class_2561.method_43471("tensura_framework_control.tab.race").getString().equals("Races"),
                            "native English resource language is actually active");
                    PanelSnapshot snapshot = snapshot(panel);
                    predator = find(snapshot, "skill", "tensura:predator");
                    slime = find(snapshot, "race", "tensura:slime");
                    direwolf = find(snapshot, "mob", "tensura:direwolf");
                    human = find(snapshot, "race", "tensura:human");
                    check(!slime.relatedSkills().isEmpty(),
                            "real Slime race has enumerable related skills");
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
                    class_4185 raceRulesButton = button(panel, "raceSkills");
                    check(raceRulesButton.field_22764 && raceRulesButton.field_22763,
                            "actual Human race-rule entry button is available");
                    raceRulesButton.method_25306();
                    check(client.field_1755 instanceof RaceSkillConfigScreen config
                            && config.parentPanel() == panel && config.raceKey().equals(human.key()),
                            "actual button opens the Human race skill configuration");
                    advance(8, tick);
                    return false;
                }
                case 8 -> {
                    if (!(client.field_1755 instanceof RaceSkillConfigScreen config)) {
                        throw new IllegalStateException("Expected actual Human race-rule screen");
                    }
                    check(((PanelSnapshot)member(config, "snapshot")).rules().equals(initialRules)
                            && member(config, "pending") == null,
                            "publication race-rule view has no submitted change");
                    List<CatalogEntry> choices = (List<CatalogEntry>)member(config, "filtered");
                    check(choices.size() == snapshot(panel).catalog().stream()
                            .filter(row -> row.kind().equals("skill")).count(),
                            "publication skill picker shows the complete actual skill registry");
                    check(((class_4185)member(config, "include")).field_22763,
                            "administrator can configure future intrinsic grants in the real UI");
                    screenshot(client, "08-human-skill-rules");
                    ((class_4185)member(config, "back")).method_25306();
                    check(client.field_1755 == panel, "race-rule back action restores the exact parent instance");
                    restoreLanguage(client);
                    advance(9, tick);
                    return false;
                }
                case 9 -> {
                    if (!reloadFinished(client) || PENDING.get() != 0) {
                        return false;
                    }
                    logGuiScale(client, "after-language-reload");
                    client.field_1690.method_42474().method_41748(oldGuiScale);
                    client.method_15993();
                    client.field_1690.method_1640();
                    logGuiScale(client, "final-native-restore");
                    for (Path image : IMAGES) {
                        check(Files.isRegularFile(image) && Files.size(image) > 0,
                                "original screenshot exists: " + image.getFileName());
                    }
                    check(client.method_1526().method_4669().equals(oldLanguage)
                            && client.field_1690.field_1883.equals(oldOptionLanguage),
                            "original language options are restored");
                    check(client.field_1690.method_42474().method_41753() == oldGuiScale,
                            "original GUI scale is restored");
                    check(snapshot(panel).rules().equals(initialRules)
                            && FrameworkControlClient.snapshot().rules().equals(initialRules)
                            && FrameworkControl.rules().equals(initialRules),
                            "capture did not alter server rules or their revision");
                    check(drafts(panel).equals(initialDrafts)
                            && ((PanelEditSession)member(panel, "editing")).pending() == null,
                            "capture did not type drafts or submit any edit");
                    if ((Boolean)member(panel, "showSkills")) {
                        button(panel, "related").method_25306();
                    }
                    tab(panel, "mob");
                    editBox(panel, "search").method_1852("");
                    editBox(panel, "source").method_1852("");
                    done = true;
                    FrameworkControl.LOG.info(
                            "FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_PASS screenshots={} skill={} race={} mob={} related_mob={} dimensions={}x{} pid={} at={}",
                            IMAGES.size(), predator.key(), slime.key(), direwolf.key(), monster.key(),
                            client.method_1522().field_1482, client.method_1522().field_1481,
                            ProcessHandle.current().pid(), Instant.now());
                }
                default -> throw new IllegalStateException("Unknown publication screenshot stage " + stage);
            }
            return true;
        } catch (Exception | Error failure) {
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_FAILED stage=" + stage, failure);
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

    private static void guard(class_310 client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            throw new IllegalStateException("Publication capture requires the opt-in pack smoke harness");
        }
        Path actual = client.field_1697.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        Path saves = client.method_1586().method_19636().toAbsolutePath().normalize();
        if (!saves.equals(TEST_COPY.resolve("saves"))
                || saves.toRealPath().equals(saves) == false) {
            throw new IllegalStateException("Publication capture requires owned regular saves");
        }
        class_1132 server = client.method_1576();
        if (server == null) {
            throw new IllegalStateException("Publication capture requires its actual integrated server");
        }
        worldPath = server.method_27050(class_5218.field_24188)
                .toAbsolutePath().normalize();
        if (!worldPath.getParent().equals(saves)
                || worldPath.toRealPath().equals(worldPath) == false
                || !worldPath.getFileName().toString().matches("framework-control-pack-\\d{8}-\\d{6}-"
                + ProcessHandle.current().pid())) {
            throw new IllegalStateException("Publication capture requires this process's newly owned world");
        }
        screenshotsPath = TEST_COPY.resolve("screenshots");
        if (Files.exists(screenshotsPath, LinkOption.NOFOLLOW_LINKS)
                && screenshotsPath.toRealPath().equals(screenshotsPath) == false) {
            throw new IllegalStateException("Publication screenshots must not traverse links");
        }
        Files.createDirectories(screenshotsPath);
        if (screenshotsPath.toRealPath().equals(screenshotsPath) == false) {
            throw new IllegalStateException("Publication screenshots must remain owned");
        }
        PanelSnapshot snapshot = snapshot(panel);
        check(snapshot != null && snapshot.canEdit()
                        && ((PanelEditSession)member(panel, "editing")).pending() == null,
                "publication panel has a real host snapshot and no pending edit");
        initialRules = snapshot.rules();
        initialDrafts = new HashMap<>(drafts(panel));
        startedTick = tick;
        guarded = true;
        parent = panel;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_GUARD world={} pid={}",
                worldPath, ProcessHandle.current().pid());
    }

    private static void verifyWorld(class_310 client) {
        class_1132 server = client.method_1576();
        if (server == null
                || server.method_27050(class_5218.field_24188)
                .toAbsolutePath().normalize().equals(worldPath) == false) {
            throw new IllegalStateException("Publication capture left its owned integrated world");
        }
    }

    private static void restoreLanguage(class_310 client) {
        restoring = true;
        client.method_1526().method_4667(oldLanguage);
        client.field_1690.field_1883 = oldOptionLanguage;
        logGuiScale(client, "restore-before-reload");
        client.field_1690.method_42474().method_41748(oldGuiScale);
        client.method_15993();
        logGuiScale(client, "restore-native-set");
        client.field_1690.method_1640();
        reload = client.method_1521();
    }

    private static void logGuiScale(class_310 client, String phase) {
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_PUBLICATION_GUI_SCALE phase={} original={} current={} native_max={} effective={} width={} height={}",
                phase, oldGuiScale, client.field_1690.method_42474().method_41753(),
                client.method_22683().method_4476(0, client.method_1573()),
                client.method_22683().method_4495(), client.method_22683().method_4489(),
                client.method_22683().method_4506());
    }

    private static boolean reloadFinished(class_310 client) {
        if (reload != null && reload.isDone() && client.method_18506() == null) {
            reload.join();
            return true;
        }
        return false;
    }

    private static void advance(int next, int tick) {
        stage = next;
        readyTick = tick + RENDER_TICKS;
    }

    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream().filter(row -> row.kind().equals(kind) && row.id().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("Missing real publication entry " + kind + ":" + id));
    }

    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        if ((Boolean)member(panel, "showSkills")) {
            button(panel, "related").method_25306();
        }
        tab(panel, row.kind());
        editBox(panel, "source").method_1852("");
        editBox(panel, "search").method_1852(ClientCatalogNames.name(row).getString());
        List<CatalogEntry> matches = filtered(panel);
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
        panel.method_25395(null);
    }

    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        if (member(panel, "kind").equals(kind)) {
            return;
        }
        check(UiSmokeClicks.tab(panel, kind), "real publication tab opens " + kind);
    }

    private static void showSkillCatalog(FrameworkControlScreen panel, CatalogEntry selected) throws Exception {
        editBox(panel, "search").method_1852("");
        editBox(panel, "source").method_1852("tensura");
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
        panel.method_25395(null);
    }

    private static void openRelated(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        class_4185 related = button(panel, "related");
        check(related.field_22764 && related.field_22763 && !row.relatedSkills().isEmpty(),
                "real related-skills control is available for " + row.key());
        related.method_25306();
        check((Boolean)member(panel, "showSkills")
                        && !editBox(panel, "value").field_22764,
                "publication relationship page contains read-only declarations");
        panel.method_25395(null);
    }

    private static void screenshot(class_310 client, String label) throws Exception {
        String name = "cf-english-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path target = screenshotsPath.resolve(name).normalize();
        if (!target.getParent().equals(screenshotsPath)
                || screenshotsPath.toRealPath().equals(screenshotsPath) == false
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Publication image must be a fresh owned PNG");
        }
        check(client.method_1526().method_4669().equals("en_us") && client.method_18506() == null,
                "native English panel is visible at capture");
        client.method_1566().method_2000();
        IMAGES.add(target);
        PENDING.incrementAndGet();
        try {
            class_318.method_22690(client.field_1697, name, client.method_1522(),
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
            PENDING.decrementAndGet();
            throw failure;
        }
    }

    private static PanelSnapshot snapshot(FrameworkControlScreen panel) throws Exception {
        return (PanelSnapshot)member(panel, "snapshot");
    }

    private static class_342 editBox(FrameworkControlScreen panel, String name) throws Exception {
        return (class_342)member(panel, name);
    }

    private static class_4185 button(FrameworkControlScreen panel, String name) throws Exception {
        return (class_4185)member(panel, name);
    }

    private static List<CatalogEntry> filtered(FrameworkControlScreen panel) throws Exception {
        return (List<CatalogEntry>)member(panel, "filtered");
    }

    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen panel) throws Exception {
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>)field.get(member(panel, "editing"));
    }

    private static Object member(Object panel, String name) throws Exception {
        Field field = panel.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_CHECK_PASS {}", description);
    }
}
