package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAdvancementsAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlStatsAccess;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1324;
import net.minecraft.class_1430;
import net.minecraft.class_1657;
import net.minecraft.class_167;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3445;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8779;
import net.minecraft.class_8781;

/** Real-player verification of kill and Predator swallow EP calculations. */
public final class NativeCombatSmoke {
    private static final String ENTRY = "mob:minecraft:cow";
    private static final String PREDATOR = "tensura:predator";

    private NativeCombatSmoke() {
    }

    public static void run(class_3222 player) throws Exception {
        String world = player.field_13995.method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                .getFileName().toString();
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-") || !player.field_13995.method_3816()
                || !player.field_13995.method_3819().equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Native combat smoke requires the explicit loopback disposable world");
        }

        PlayerState original = new PlayerState(player);
        Set<UUID> originalEntities = new HashSet<>();
        player.method_51469().method_27909().forEach(entity -> originalEntities.add(entity.method_5667()));
        Double oldBonus = FrameworkControl.rules().get(ENTRY, "ep_bonus");
        try {
            playerRace(player);
            prepare(player);
            kill(player, false);
            kill(player, true);
            devour(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_COMBAT_PASS kill baseline bonus "
                    + "predator native_formula");
        } finally {
            try {
                edit(oldBonus);
            } finally {
                try {
                    original.restore(player);
                } finally {
                    List<class_1297> spawned = new ArrayList<>();
                    player.method_51469().method_27909().forEach(spawned::add);
                    for (class_1297 entity : spawned) {
                        if (!originalEntities.contains(entity.method_5667())
                                && !(entity instanceof class_1657)) {
                            entity.method_31472();
                        }
                    }
                }
            }
        }
    }

    private record RuleField(String entry, String property) {
    }

    private static void playerRace(class_3222 player) throws Exception {
        PlayerState original = new PlayerState(player);
        Map<RuleField, Double> previous = new LinkedHashMap<>();
        try {
            ManasRace definition = RaceAPI.getRaceRegistry().get(
                    class_2960.method_60654("tensura:human"));
            if (!(definition instanceof DefaultRace race)) {
                throw new AssertionError("Missing native Human race fixture");
            }
            check(RaceAPI.getRaceFrom(player).setRace(race, false),
                    "native race storage initializes the real player fixture");
            ManasRace.AttributeTemplate template = (ManasRace.AttributeTemplate) race
                    .getAttributeModifiers().get(class_5134.field_23721);
            class_1324 attribute = player.method_5996(class_5134.field_23721);
            if (template == null || attribute == null
                    || attribute.method_6199(template.id()) == null) {
                throw new AssertionError("Missing real player non-EP race attack modifier");
            }

            Energy energy = Energy.read(player);
            Pair<Double, Double> auraRange = race.getBaseAuraRange();
            Pair<Double, Double> magiculeRange = race.getBaseMagiculeRange();
            String entry = "race:" + race.getRegistryName();
            change(previous, entry, "aura_max", auraRange.getSecond() + 20.0);
            change(previous, entry, "aura_min", auraRange.getFirst() + 10.0);
            change(previous, entry, "magicule_max", magiculeRange.getSecond() + 20.0);
            change(previous, entry, "magicule_min", magiculeRange.getFirst() + 10.0);
            check(close(race.getBaseAuraRange().getFirst(), auraRange.getFirst() + 10.0)
                    && close(race.getBaseAuraRange().getSecond(), auraRange.getSecond() + 20.0)
                    && close(race.getBaseMagiculeRange().getFirst(),
                    magiculeRange.getFirst() + 10.0)
                    && close(race.getBaseMagiculeRange().getSecond(),
                    magiculeRange.getSecond() + 20.0),
                    "real player race interfaces expose changed Aura and Magicule ranges");

            FrameworkControl.reload();
            EntityOverrides.tick(player);
            check(Energy.read(player).equals(energy),
                    "race range edits and reload preserve existing player current and base "
                            + "Aura/Magicule");

            String property = "attribute."
                    + class_7923.field_41190.method_10221(class_5134.field_23721.comp_349());
            double initialAmount = attribute.method_6199(template.id()).comp_2449();
            double initialValue = attribute.method_6194();
            change(previous, entry, property, initialAmount + 1.0);
            EntityOverrides.tick(player);
            check(close(attribute.method_6199(template.id()).comp_2449(), initialAmount + 1.0)
                    && !close(attribute.method_6194(), initialValue),
                    "real player's non-EP race modifier and effective attack attribute refresh");
            check(attribute.method_26839().method_10554("modifiers", 10).stream()
                            .anyMatch(tag -> ((class_2487) tag).method_10558("id").equals(template.id()
                                    .toString())),
                    "real player race override remains a saved permanent modifier");
            check(Energy.read(player).equals(energy),
                    "non-EP race attribute edit preserves player current and base Aura/Magicule");

            restoreRules(previous);
            EntityOverrides.tick(player);
            check(close(attribute.method_6199(template.id()).comp_2449(), initialAmount)
                            && close(attribute.method_6194(), initialValue)
                            && race.getBaseAuraRange().equals(auraRange)
                            && race.getBaseMagiculeRange().equals(magiculeRange)
                            && Energy.read(player).equals(energy),
                    "real player race rule reset restores attributes and ranges without "
                            + "rerolling EP");
            NativeRaceSmoke.run(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_PLAYER_RACE_PASS range current_ep "
                    + "base_ep attribute permanent reset");
        } finally {
            try {
                restoreRules(previous);
            } finally {
                original.restore(player);
            }
        }
    }

    private static void change(Map<RuleField, Double> previous, String entry, String property,
                               Double value) throws Exception {
        RuleField field = new RuleField(entry, property);
        if (!previous.containsKey(field)) {
            previous.put(field, FrameworkControl.rules().get(entry, property));
        }
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), entry, property, value,
                "native-player-race-smoke");
    }

    private static void restoreRules(Map<RuleField, Double> previous) throws Exception {
        List<RuleField> fields = new ArrayList<>(previous.keySet());
        Collections.reverse(fields);
        for (RuleField field : fields) {
            Double value = previous.get(field);
            if (!Objects.equals(FrameworkControl.rules().get(field.entry(), field.property()),
                    value)) {
                FrameworkControl.edit(2, FrameworkControl.rules().revision(), field.entry(),
                        field.property(), value, "native-player-race-smoke");
            }
        }
    }

    private static void kill(class_3222 player, boolean bonus) throws Exception {
        edit(null);
        class_1430 target = target(player);
        double originalAP = target.method_45326(TensuraAttributes.MAX_AURA);
        double originalMP = target.method_45326(TensuraAttributes.MAX_MAGICULE);
        double nativeEP = EnergyHelper.getEPGain(target, player, false);
        if (bonus) {
            edit(200.0);
            EntityOverrides.applyMobEP(target);
            check(close(target.method_45326(TensuraAttributes.MAX_AURA), originalAP + 100.0)
                            && close(target.method_45326(TensuraAttributes.MAX_MAGICULE),
                            originalMP + 100.0)
                            && ((FrameworkControlEntityState) target).frameworkControl$getAppliedEP()
                            == 200.0,
                    "kill fixture adds exactly 100 Aura and 100 Magicule");
            check(EnergyHelper.getEPGain(target, player, false) > nativeEP,
                    "native EP helper sees the monster's extra EP");
        }

        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        Energy expected = Energy.read(player);
        before.restore(player);
        check(expected.maxAP() > starting.maxAP() || expected.maxMP() > starting.maxMP(),
                "native kill expectation grants positive EP");

        check(target.method_5643(target.method_48923().method_48802(player), 1_000_000.0F)
                && !target.method_5805(), "real player attack kills the target");
        Energy actual = Energy.read(player);
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP()),
                "real " + (bonus ? "bonus" : "baseline")
                        + " kill uses Tensura's original reduced gain, split, alignment and caps");

        before.restore(player);
        target.method_31472();
        edit(null);
    }

    private static void devour(class_3222 player) throws Exception {
        ManasSkill skill = SkillAPI.getSkillRegistry()
                .get(class_2960.method_60654(PREDATOR));
        if (skill == null) {
            throw new AssertionError("Missing native Predator skill");
        }
        ManasSkillInstance predator = skill.createDefaultInstance();
        predator.getOrCreateTag().method_10556("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(player).learnSkill(predator, class_2561.method_43473()),
                "real player learns the Predator fixture");
        player.method_5660(false);
        predator.onPressed(player, 0, 0);
        PredatorMistProjectile mist = null;
        for (class_1297 entity : player.method_51469().method_27909()) {
            if (entity instanceof PredatorMistProjectile candidate
                    && candidate.method_24921() == player) {
                mist = candidate;
            }
        }
        if (mist == null) {
            throw new AssertionError("Real Predator cast did not create its mist");
        }

        // Make the native hit lethal.
        mist.setDamage(1_000_000.0F);
        edit(null);
        class_1430 target = target(player);
        edit(200.0);
        EntityOverrides.applyMobEP(target);
        target.method_6033(1.0F);
        class_2487 targetBefore = target.method_5647(new class_2487());
        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);

        Method swallow = PredatorMistProjectile.class.getDeclaredMethod("devourTarget",
                class_1309.class, class_1309.class);
        swallow.setAccessible(true);
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        target.method_6033(0.0F);
        swallow.invoke(mist, target, player);
        Energy expected = Energy.read(player);
        Energy expectedTarget = Energy.read(target);
        class_2487 expectedTag = predator(player).getOrCreateTag().method_10553();
        check(TensuraStorages.getExistenceFrom(target).isSkippingEPDrop(),
                "native swallow consumes corpse EP");
        check(expectedTag.method_10562("predationList").method_10577("minecraft:cow")
                        && expectedTag.method_10574("MpStomach") > 0.0,
                "native swallow records species and stores the remaining EP");
        before.restore(player);
        target.method_5651(targetBefore);
        target.field_6008 = 0;

        mist.setSkill(predator(player));
        Method hit = PredatorMistProjectile.class.getDeclaredMethod("hitEntity",
                class_1297.class, EntityEvents.ProjectileHitResult.class);
        hit.setAccessible(true);
        check((Boolean) hit.invoke(mist, target, EntityEvents.ProjectileHitResult.DEFAULT)
                && !target.method_5805(), "real Predator projectile kills and devours target");
        Energy actual = Energy.read(player);
        Energy actualTarget = Energy.read(target);
        class_2487 actualTag = predator(player).getOrCreateTag();
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP())
                        && close(actual.ap(), expected.ap()) && close(actual.mp(), expected.mp()),
                "lethal Predator hit preserves Tensura's original kill and swallowing energy "
                        + "calculations");
        check(close(actualTarget.maxAP(), expectedTarget.maxAP())
                        && close(actualTarget.maxMP(), expectedTarget.maxMP())
                        && TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                        && actualTag.method_10562("predationList")
                        .equals(expectedTag.method_10562("predationList"))
                        && close(actualTag.method_10574("MpStomach"),
                        expectedTag.method_10574("MpStomach")),
                "real Predator hit preserves corpse drain, native species ledger and stomach EP");
        check(actual.maxMP() > starting.maxMP(),
                "real swallow of extra-EP monster increases player capacity");

        double stomach = actualTag.method_10574("MpStomach");
        swallow.invoke(mist, target, player);
        Energy repeated = Energy.read(player);
        check(close(repeated.maxAP(), actual.maxAP()) && close(repeated.maxMP(), actual.maxMP())
                        && close(predator(player).getOrCreateTag().method_10574("MpStomach"),
                        stomach),
                "native Predator species ledger prevents repeated corpse max-EP gain");

        before.restore(player);
        target.method_31472();
        mist.method_31472();
        edit(null);
    }

    private static double nativeDeathGain(class_1309 target, class_3222 player) {
        return EnergyHelper.getEPGain(target, player, true)
                * target.method_37908().method_8450().method_8356(
                        TensuraGameRules.EP_GAIN_MULTIPLIER);
    }

    private static ManasSkillInstance predator(class_3222 player) {
        ManasSkill skill = SkillAPI.getSkillRegistry()
                .get(class_2960.method_60654(PREDATOR));
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
    }

    private static class_1430 target(class_3222 player) {
        class_1430 target = (class_1430) class_1299.field_6085.method_5883(player.method_51469());
        if (target == null) {
            throw new AssertionError("Missing cow fixture");
        }
        target.method_5977(true);
        target.method_5971();
        target.method_33574(player.method_19538().method_1031(2.0, 0.0, 0.0));
        check(player.method_51469().method_8649(target), "native target initialization completes");
        check(!TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                        && EnergyHelper.getEPGain(target, player, false) > 0.0,
                "target has genuine initialized native EP");
        return target;
    }

    private static void prepare(class_3222 player) {
        for (class_6880<class_1320> holder : List.of(TensuraAttributes.MAX_AURA,
                TensuraAttributes.MAX_MAGICULE)) {
            class_1324 attribute = player.method_5996(holder);
            if (attribute == null) {
                throw new AssertionError("Missing native player energy");
            }
            FrameworkControlAttributeAccess access =
                    (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(1_000.0);
            access.frameworkControl$dirty();
        }
        for (class_6880<class_1320> holder : List.of(TensuraAttributes.AURA_GAIN,
                TensuraAttributes.MAGICULE_GAIN)) {
            class_1324 attribute = player.method_5996(holder);
            if (attribute == null) {
                throw new AssertionError("Missing native player EP gain attribute");
            }
            FrameworkControlAttributeAccess access =
                    (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(100.0);
            access.frameworkControl$dirty();
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setAura(player.method_45325(TensuraAttributes.MAX_AURA));
        existence.setMagicule(player.method_45325(TensuraAttributes.MAX_MAGICULE));
        existence.markDirty();
    }

    private static void edit(Double value) throws Exception {
        if (Objects.equals(FrameworkControl.rules().get(ENTRY, "ep_bonus"), value)) {
            return;
        }
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), ENTRY, "ep_bonus", value,
                "native-combat-smoke");
    }

    private record Energy(double maxAP, double maxMP, double ap, double mp) {
        static Energy read(class_1309 entity) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return new Energy(entity.method_45326(TensuraAttributes.MAX_AURA),
                    entity.method_45326(TensuraAttributes.MAX_MAGICULE),
                    existence.getAura(), existence.getMagicule());
        }
    }

    private static final class PlayerState {
        private final class_2487 nbt;
        private final Map<class_3445<?>, Integer> stats;
        private final Map<class_8779, class_167> progress;
        private final Set<class_8779> visible;
        private final Set<class_8779> changed;
        private final Set<class_8781> roots;
        private final class_8779 selected;
        private final boolean firstPacket;
        private final boolean crouching;

        PlayerState(class_3222 player) throws Exception {
            nbt = player.method_5647(new class_2487()).method_10553();
            stats = new HashMap<>(NativeCombatSmoke.statMap(player));
            progress = NativeCombatSmoke.copyProgress(NativeCombatSmoke.progressMap(player));
            FrameworkControlAdvancementsAccess advancements =
                    (FrameworkControlAdvancementsAccess) player.method_14236();
            visible = new HashSet<>(advancements.frameworkControl$visible());
            changed = new HashSet<>(advancements.frameworkControl$changed());
            roots = new HashSet<>(advancements.frameworkControl$roots());
            selected = advancements.frameworkControl$selected();
            firstPacket = advancements.frameworkControl$firstPacket();
            crouching = player.method_5715();
        }

        void restore(class_3222 player) throws Exception {
            player.method_5651(nbt.method_10553());
            player.method_5660(crouching);
            Map<class_3445<?>, Integer> liveStats = NativeCombatSmoke.statMap(player);
            liveStats.clear();
            liveStats.putAll(stats);
            player.method_14248().method_14914();

            player.method_14236().method_12881();
            FrameworkControlAdvancementsAccess advancements =
                    (FrameworkControlAdvancementsAccess) player.method_14236();
            Map<class_8779, class_167> liveProgress = NativeCombatSmoke.progressMap(player);
            liveProgress.clear();
            liveProgress.putAll(NativeCombatSmoke.copyProgress(progress));
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$visible(), visible);
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$changed(), changed);
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$roots(), roots);
            advancements.frameworkControl$selected(selected);
            advancements.frameworkControl$firstPacket(firstPacket);
            advancements.frameworkControl$registerListeners(
                    player.field_13995.method_3851());
            NativeCombatSmoke.check(liveStats.equals(stats), "fixture player statistics restored");
        }
    }

    private static Map<class_3445<?>, Integer> statMap(class_3222 player) throws Exception {
        return ((FrameworkControlStatsAccess) player.method_14248()).frameworkControl$stats();
    }

    private static Map<class_8779, class_167> progressMap(class_3222 player)
            throws Exception {
        return ((FrameworkControlAdvancementsAccess) player.method_14236()).frameworkControl$progress();
    }

    private static Map<class_8779, class_167> copyProgress(Map<class_8779, class_167> original) {
        Map<class_8779, class_167> result = new HashMap<>();
        original.forEach((holder, progress) -> {
            JsonElement encoded = class_167.field_46080.encodeStart(JsonOps.INSTANCE, progress)
                    .getOrThrow();
            class_167 copy = class_167.field_46080.parse(JsonOps.INSTANCE, encoded).getOrThrow();
            copy.method_727(holder.comp_1920().comp_1916());
            result.put(holder, copy);
        });
        return result;
    }

    private static <T> void restoreSet(Set<T> live, Set<T> saved) {
        live.clear();
        live.addAll(saved);
    }

    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= Math.max(1.0e-7, Math.abs(expected) * 1.0e-10);
    }

    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
