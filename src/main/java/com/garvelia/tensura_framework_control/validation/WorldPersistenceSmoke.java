/*
 * Runs as a two-process smoke test that proves a zombie's EP bonus ledger and race attack-damage
 * override survive a real world save and JVM restart. start checks the environment, then either
 * loads the JSON fixture left by an earlier process or requires empty rules. tick is then called
 * repeatedly, and both methods share the static fields, so start must run first. In the first
 * process one tick spawns the zombie, applies rules, writes the fixture and saves. In the second
 * process tick steps through stages 0 to 3 about 25 ticks apart, and returns true when finished or
 * failed, with passed telling which.
 */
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

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;

public final class WorldPersistenceSmoke {
    /**
     * Checkpoint written as JSON by the first process; process holds its pid so start can reject a
     * fixture from the same JVM, and the race checks run only when raceBaseline is non-null.
     */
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
    /**
     * A null value marks the first process; a non-null value means a restart whose fixture must be
     * verified.
     */
    private static Fixture previous;
    private static Zombie zombie;
    /**
     * Counts tick calls since the last stage change and is reset at each stage change, so the 1200
     * limit applies to each stage separately.
     */
    private static int ticks;
    private static int stage;
    private static boolean passed;

    private WorldPersistenceSmoke() {
    }

    public static void start(MinecraftServer server) {
        if (!server.isDedicatedServer()
                || !server.getLocalIp().equals("127.0.0.1")
                || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString().equals("framework-control-world-persistence"))
            throw new IllegalStateException("World smoke requires its own loopback-only disposable world");
        file = server.getWorldPath(LevelResource.ROOT).resolve(
                "serverconfig/tensura_framework_control/world-smoke.json");
        stage = ticks = 0;
        passed = false;
        zombie = null;
        previous = null;
        try {
            if (Files.exists(file)) {
                previous = RuleStore.JSON.fromJson(Files.readString(file), Fixture.class);
                // A matching pid means this JVM wrote the fixture, so it is not a real restart.
                if (previous == null || previous.process() == ProcessHandle.current().pid())
                    throw new IllegalStateException("Invalid restart fixture");
                // Block coordinates shift right by 4 to give chunk coordinates, so x 100 becomes
                // chunk 6; forcing and loading that chunk lets stage 0 find the saved zombie.
                server.overworld().setChunkForced(previous.x() >> 4, previous.z() >> 4, true);
                server.overworld().getChunk(previous.x() >> 4, previous.z() >> 4);
            } else if (!FrameworkControl.rules().entries().isEmpty())
                throw new IllegalStateException("First world smoke requires empty rules");
            server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                    .set(false, server);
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
                // Sets the zombie ep_bonus rule to 200 before the entity exists, so addFreshEntity
                // must apply it during initialization.
                change(200.0D);
                BlockPos position = server.overworld().getSharedSpawnPos();
                server.overworld().setChunkForced(position.getX() >> 4, position.getZ() >> 4, true);
                zombie = EntityType.ZOMBIE.create(server.overworld());
                if (zombie == null) throw new AssertionError("Could not create validation zombie");
                zombie.setPos(position.getX() + 0.5D, position.getY(),
                        position.getZ() + 0.5D);
                zombie.setNoAi(true);
                zombie.setInvulnerable(true);
                zombie.setPersistenceRequired();
                check(server.overworld().addFreshEntity(zombie),
                        "entity added through native world lifecycle");
                check(ledger() == 200.0D,
                        "native initialization receives EP bonus before its first tick");
                ManasRace race = RaceAPI.getRaceRegistry().get(
                        ResourceLocation.parse("tensura:human"));
                // If the human race is missing or setRace fails, control falls through to the
                // AssertionError below.
                if (race != null && RaceAPI.getRaceFrom(zombie).setRace(race, false)) {
                    ManasRace.AttributeTemplate template = race.getAttributeModifiers().get(
                            Attributes.ATTACK_DAMAGE);
                    // Replaces the race's attack modifier with a larger per-entity value under the
                    // same id. For example, a template amount of 2 gives a baseline of 42, then an
                    // override rule of 52 is applied and read back.
                    double baseline = template.amount() + 40.0D;
                    double override = baseline + 10.0D;
                    AttributeInstance attack = zombie.getAttribute(Attributes.ATTACK_DAMAGE);
                    attack.removeModifier(template.id());
                    attack.addPermanentModifier(new AttributeModifier(template.id(), baseline,
                            template.operation()));
                    changeRace(override);
                    EntityOverrides.refreshRace(zombie);
                    check(raceAmount() == override
                                    && !((FrameworkControlEntityState) zombie)
                                    .frameworkControl$raceOverrides().isEmpty(),
                            "world checkpoint records higher per-entity native race baseline under override");
                    previous = new Fixture(zombie.getUUID().toString(), position.getX(),
                            position.getY(), position.getZ(), aura(), magicule(),
                            ProcessHandle.current().pid(), baseline, override);
                    // The fixture is written before the save, so the next process can find the
                    // zombie by UUID and compare its base values.
                    Files.writeString(file, RuleStore.JSON.toJson(previous));
                    server.saveEverything(false, true, true);
                    // Only the first half is done here; full verification needs the second
                    // process.
                    passed = true;
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECKPOINT pid={} uuid={} aura={} magicule={}",
                            previous.process(), previous.uuid(), previous.aura(), previous.magicule());
                    return true;
                }
                throw new AssertionError("Native race checkpoint fixture failed");
            }
            if (stage == 0) {
                Entity loaded = server.overworld().getEntity(UUID.fromString(previous.uuid()));
                // The entity may not be loaded yet, so this tick returns false and stage 0 is
                // retried until the timeout.
                if (loaded == null) return false;
                if (!(loaded instanceof Zombie restored))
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
                // Reloads the rules, then waits 25 ticks in stage 1 before checking that nothing
                // was applied twice.
                FrameworkControl.reload();
                stage = 1;
                ticks = 0;
                return false;
            }
            if (stage == 1 && ticks >= 25) {
                // After the reload, aura and magicule must still equal the saved values, so the
                // rules were not applied again on top.
                check(same(aura(), previous.aura()) && same(magicule(), previous.magicule()),
                        "world reload never duplicates existing EP");
                if (previous.raceBaseline() != null)
                    check(raceAmount() == previous.raceOverride(),
                            "world rule reload preserves the applied race override and native baseline");
                // Raises the bonus from 200 to 300, which is a delta of 100.
                change(300.0D);
                stage = 2;
                ticks = 0;
                return false;
            }
            if (stage == 2 && ticks >= 25) {
                // The check expects the 100 delta to be split evenly: ledger 300, and aura and
                // magicule each 50 above the saved values.
                check(ledger() == 300.0D && same(aura(), previous.aura() + 50.0D)
                                && same(magicule(), previous.magicule() + 50.0D),
                        "living world entity receives only a changed rule's delta");
                // A null value withdraws the rule. Stage 3 then expects ledger 0, and aura and
                // magicule each 100 below the saved values, which is half of the 200 applied at
                // spawn.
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
                // Cleanup discards the zombie, releases the forced chunk and deletes the fixture.
                // A later start then treats the world as a first run and requires empty rules.
                zombie.discard();
                server.overworld().setChunkForced(previous.x() >> 4, previous.z() >> 4, false);
                Files.delete(file);
                server.saveEverything(false, true, true);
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

    /**
     * Reads the base value, not the modified total, because the EP bonus is compared through base
     * values.
     */
    private static double aura() {
        return zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue();
    }

    private static double magicule() {
        return zombie.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue();
    }

    private static double ledger() {
        return ((FrameworkControlEntityState) zombie).frameworkControl$getAppliedEP();
    }

    /**
     * Reads the modifier stored under TensuraRace.DEFAULT_RACE_ID; if that modifier is absent, the
     * exception ends up in tick's catch.
     */
    private static double raceAmount() {
        return zombie.getAttribute(Attributes.ATTACK_DAMAGE)
                .getModifier(TensuraRace.DEFAULT_RACE_ID).amount();
    }

    /**
     * Compares with an absolute tolerance of 0.000001 so rounding in the attribute math does not
     * fail the checks.
     */
    private static boolean same(double first, double second) {
        return Math.abs(first - second) < 0.000001D;
    }

    /**
     * Edits at permission level 2 against the current revision, which is read fresh on each call.
     */
    private static void change(Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "mob:minecraft:zombie",
                "ep_bonus", value, "world-persistence-smoke");
    }

    /**
     * The field name is "attribute." followed by the registry key of the attack damage attribute.
     */
    private static void changeRace(Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "race:tensura:human",
                "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value()),
                value, "world-persistence-smoke");
    }

    public static boolean passed() {
        return passed;
    }

    /**
     * Unlike require, it logs each passing check, so the log shows how far a failed run got.
     */
    private static void check(boolean value, String label) {
        if (!value) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECK_PASS {}", label);
    }
}
