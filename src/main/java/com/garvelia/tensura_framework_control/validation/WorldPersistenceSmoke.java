package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.rule.RuleStore;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1642;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class WorldPersistenceSmoke {
    private record Fixture(
            String uuid,
            int x,
            int y,
            int z,
            double aura,
            double magicule,
            long process,
            Double raceBaseline,
            Double raceOverride
    ) {
    }

    private static Path file;
    private static Fixture previous;
    private static class_1642 zombie;
    private static int ticks;
    private static int stage;
    private static boolean passed;

    private WorldPersistenceSmoke() {
    }

    public static void start(MinecraftServer server) {
        if (!server.method_3816()
                || !server.method_3819().equals("127.0.0.1")
                || !server.method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                .getFileName().toString().equals("framework-control-world-persistence"))
            throw new IllegalStateException("World smoke requires its own loopback-only disposable world");
        file = server.method_27050(class_5218.field_24188).resolve(
                "serverconfig/tensura_framework_control/world-smoke.json");
        stage = ticks = 0;
        passed = false;
        zombie = null;
        previous = null;
        try {
            if (Files.exists(file)) {
                previous = RuleStore.JSON.fromJson(Files.readString(file), Fixture.class);
                if (previous == null || previous.process() == ProcessHandle.current().pid())
                    throw new IllegalStateException("Invalid restart fixture");
                server.method_30002().method_17988(previous.x() >> 4, previous.z() >> 4, true);
                server.method_30002().method_8497(previous.x() >> 4, previous.z() >> 4);
            } else if (!FrameworkControl.rules().entries().isEmpty())
                throw new IllegalStateException("First world smoke requires empty rules");
            ((class_1928.class_4310) (Object) server.method_3767().method_20746(class_1928.field_19390))
                    .method_20758(false, server);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not prepare world smoke", exception);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_READY restart={}", previous != null);
    }

    public static boolean tick(MinecraftServer server) {
        try {
            if (++ticks > 1200)
                throw new IllegalStateException("Persistent world verification timed out at stage " + stage);
            if (previous == null) {
                change(200.0D);
                class_2338 position = server.method_30002().method_43126();
                server.method_30002().method_17988(position.method_10263() >> 4, position.method_10260() >> 4, true);
                zombie = class_1299.field_6051.method_5883(server.method_30002());
                if (zombie == null) throw new AssertionError("Could not create validation zombie");
                zombie.method_5814(position.method_10263() + 0.5D, position.method_10264(),
                        position.method_10260() + 0.5D);
                zombie.method_5977(true);
                zombie.method_5684(true);
                zombie.method_5971();
                check(server.method_30002().method_8649(zombie),
                        "entity added through native world lifecycle");
                check(ledger() == 200.0D,
                        "native initialization receives EP bonus before its first tick");
                ManasRace race = RaceAPI.getRaceRegistry().get(
                        class_2960.method_60654("tensura:human"));
                if (race != null && RaceAPI.getRaceFrom(zombie).setRace(race, false)) {
                    ManasRace.AttributeTemplate template = race.getAttributeModifiers().get(
                            class_5134.field_23721);
                    double baseline = template.amount() + 40.0D;
                    double override = baseline + 10.0D;
                    class_1324 attack = zombie.method_5996(class_5134.field_23721);
                    attack.method_6200(template.id());
                    attack.method_26837(new class_1322(template.id(), baseline,
                            template.operation()));
                    changeRace(override);
                    EntityOverrides.refreshRace(zombie);
                    check(raceAmount() == override
                                    && !((FrameworkControlEntityState) zombie)
                                    .frameworkControl$raceOverrides().isEmpty(),
                            "world checkpoint records higher per-entity native race baseline under override");
                    previous = new Fixture(zombie.method_5667().toString(), position.method_10263(),
                            position.method_10264(), position.method_10260(), aura(), magicule(),
                            ProcessHandle.current().pid(), baseline, override);
                    Files.writeString(file, RuleStore.JSON.toJson(previous));
                    server.method_39218(false, true, true);
                    passed = true;
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECKPOINT pid={} uuid={} aura={} magicule={}",
                            previous.process(), previous.uuid(), previous.aura(), previous.magicule());
                    return true;
                }
                throw new AssertionError("Native race checkpoint fixture failed");
            }
            if (stage == 0) {
                class_1297 loaded = server.method_30002().method_14190(UUID.fromString(previous.uuid()));
                if (loaded == null) return false;
                if (!(loaded instanceof class_1642 restored))
                    throw new AssertionError("Wrong restored entity type");
                zombie = restored;
                check(ledger() == 200.0D && same(aura(), previous.aura())
                                && same(magicule(), previous.magicule()),
                        "actual entity chunk and EP ledger survive a different JVM");
                if (previous.raceBaseline() != null)
                    check(raceAmount() == previous.raceOverride()
                                    && !((FrameworkControlEntityState) zombie)
                                    .frameworkControl$raceOverrides().isEmpty(),
                            "actual entity race baseline ledger survives a different JVM");
                FrameworkControl.reload();
                stage = 1;
                ticks = 0;
                return false;
            }
            if (stage == 1 && ticks >= 25) {
                check(same(aura(), previous.aura()) && same(magicule(), previous.magicule()),
                        "world reload never duplicates existing EP");
                if (previous.raceBaseline() != null)
                    check(raceAmount() == previous.raceOverride(),
                            "world rule reload preserves the applied race override and native baseline");
                change(300.0D);
                stage = 2;
                ticks = 0;
                return false;
            }
            if (stage == 2 && ticks >= 25) {
                check(ledger() == 300.0D && same(aura(), previous.aura() + 50.0D)
                                && same(magicule(), previous.magicule() + 50.0D),
                        "living world entity receives only a changed rule's delta");
                change(null);
                if (previous.raceBaseline() != null)
                    changeRace(null);
                stage = 3;
                ticks = 0;
                return false;
            }
            if (stage == 3 && ticks >= 25) {
                check(ledger() == 0.0D && same(aura(), previous.aura() - 100.0D)
                                && same(magicule(), previous.magicule() - 100.0D),
                        "world entity reset restores native energy bases");
                if (previous.raceBaseline() != null)
                    check(raceAmount() == previous.raceBaseline()
                                    && ((FrameworkControlEntityState) zombie)
                                    .frameworkControl$raceOverrides().isEmpty(),
                            "restart then withdrawal restores higher native race baseline and clears its ledger");
                zombie.method_31472();
                server.method_30002().method_17988(previous.x() >> 4, previous.z() >> 4, false);
                Files.delete(file);
                server.method_39218(false, true, true);
                passed = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_PASS pid={} previousPid={}",
                        ProcessHandle.current().pid(), previous.process());
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            passed = false;
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_WORLD_FAILED", throwable);
            return true;
        }
    }

    private static double aura() {
        return zombie.method_5996(TensuraAttributes.MAX_AURA).method_6201();
    }

    private static double magicule() {
        return zombie.method_5996(TensuraAttributes.MAX_MAGICULE).method_6201();
    }

    private static double ledger() {
        return ((FrameworkControlEntityState) zombie).frameworkControl$getAppliedEP();
    }

    private static double raceAmount() {
        return zombie.method_5996(class_5134.field_23721)
                .method_6199(TensuraRace.DEFAULT_RACE_ID).comp_2449();
    }

    private static boolean same(double first, double second) {
        return Math.abs(first - second) < 0.000001D;
    }

    private static void change(Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "mob:minecraft:zombie",
                "ep_bonus", value, "world-persistence-smoke");
    }

    private static void changeRace(Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "race:tensura:human",
                "attribute." + class_7923.field_41190.method_10221(class_5134.field_23721.comp_349()),
                value, "world-persistence-smoke");
    }

    public static boolean passed() {
        return passed;
    }

    private static void check(boolean value, String label) {
        if (!value) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECK_PASS {}", label);
    }
}
