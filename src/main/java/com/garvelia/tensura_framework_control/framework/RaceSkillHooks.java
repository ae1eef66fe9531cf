/*
 * Applies a per-race skill policy around the native race skill grant. On the server, a race change
 * or respawn first stores the policy in the race's tag, then runs the native grant inside a
 * thread-local Grant context. While that context is open, intrinsic() and learnable() reshape the
 * native skill lists and record which ids the native grant learns. Afterwards grant() learns each
 * policy addition that was not recorded. intrinsicDecision() reads the stored snapshot back.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class RaceSkillHooks {
    private static final String TAG = "tensura_framework_control_race_skill_policy";
    /**
     * Per-thread stack of open grants, so a nested grant for another race or owner does not hide
     * the outer one; the innermost entry sits at the head.
     */
    private static final ThreadLocal<Deque<Grant>> GRANTS = ThreadLocal.withInitial(ArrayDeque::new);

    private RaceSkillHooks() {
    }

    /**
     * The client runs the native grant untouched. The server records the policy in the race tag
     * before granting, so the snapshot exists before any hook reads it.
     */
    public static void change(ManasRaceInstance race, LivingEntity owner, Runnable nativeGrant) {
        if (owner.level().isClientSide()) {
            nativeGrant.run();
            return;
        }
        RaceSkillPolicy policy = FrameworkControl.rules().raceSkillPolicy("race:" + race.getRaceId());
        capture(race, policy);
        grant(race, owner, policy, nativeGrant);
    }

    /**
     * Skipped on leaving the End, on the client and for removed players. The snapshot is rewritten
     * even for an empty policy, but only a non-empty policy adds skills, and there is no native
     * grant to run.
     */
    public static void respawn(ServerPlayer player, boolean conqueredEnd) {
        if (conqueredEnd || player.level().isClientSide() || player.isRemoved()) return;
        RaceAPI.getRaceFrom(player).getRace().ifPresent(race -> {
            RaceSkillPolicy policy = FrameworkControl.rules().raceSkillPolicy("race:" + race.getRaceId());
            capture(race, policy);
            if (!policy.isEmpty()) grant(race, player, policy, () -> {});
            RaceAPI.getRaceFrom(player).markDirty();
        });
    }

    /**
     * Pushes a context so hooks called during the native grant can find the policy, then learns
     * additions the native grant did not already learn. The finally block pops the context even if
     * the native grant throws, and drops the thread-local once the stack is empty.
     */
    private static void grant(
            ManasRaceInstance race,
            LivingEntity owner,
            RaceSkillPolicy policy,
            Runnable nativeGrant) {
        Deque<Grant> stack = GRANTS.get();
        var context = new Grant(race, owner, policy, new HashSet<>(), new HashSet<>());
        stack.push(context);
        try {
            nativeGrant.run();
            if (policy.isEmpty()) return;
            // Example: the policy adds a:x and a:y, and intrinsic() recorded a:x during the native
            // grant, so only a:y is learned here.
            for (String id : policy.intrinsicAdd()) {
                if (!context.nativeIntrinsic().contains(id)) add(race, owner, id, false);
            }
            for (String id : policy.learnableAdd()) {
                if (!context.nativeLearnable().contains(id)) add(race, owner, id, true);
            }
        } finally {
            stack.pop();
            if (stack.isEmpty()) GRANTS.remove();
        }
    }

    /**
     * Matches race and owner by identity and returns the innermost match. GRANTS.get() creates an
     * empty deque when none exists, so an empty stack is removed again before returning null.
     */
    private static Grant current(ManasRaceInstance race, LivingEntity owner) {
        Deque<Grant> stack = GRANTS.get();
        for (Grant context : stack) {
            if (context.race() == race && context.owner() == owner) return context;
        }
        if (stack.isEmpty()) GRANTS.remove();
        return null;
    }

    /**
     * Outside a matching grant, or with an empty policy, the native list passes through unchanged.
     * Otherwise the policy delta is applied, only Tensura skills are kept for a Tensura race, and
     * skills the owner already holds are dropped.
     */
    public static List<ManasSkill> intrinsic(
            ManasRaceInstance race, LivingEntity owner, List<ManasSkill> nativeSkills) {
        Grant context = current(race, owner);
        if (context == null || context.policy().isEmpty()) return nativeSkills;

        List<ManasSkill> values = delta(nativeSkills, context.policy().intrinsicAdd(),
                context.policy().intrinsicRemove());
        Skills storage = SkillAPI.getSkillsFrom(owner);
        List<ManasSkill> selected = values.stream()
                .filter(candidate -> !(race.getRace() instanceof TensuraRace) || candidate instanceof TensuraSkill)
                .filter(candidate -> storage.getSkill(candidate).isEmpty())
                .toList();
        // Skills recorded here are learned by the native grant, so grant() does not add them again.
        if (RaceSkillHooks.intrinsicRemovalSupported(race.getRace())) {
            for (ManasSkill skill : selected) {
                context.nativeIntrinsic().add(skill.getRegistryName().toString());
            }
        }
        return selected;
    }

    /**
     * Same delta as intrinsic(), but only Tensura skills survive. The selected ids are recorded
     * without checking removal support.
     */
    public static List<TensuraSkill> learnable(
            ManasRaceInstance race, LivingEntity owner, List<TensuraSkill> nativeSkills) {
        Grant context = current(race, owner);
        if (context == null || context.policy().isEmpty()) return nativeSkills;

        Skills storage = SkillAPI.getSkillsFrom(owner);
        List<TensuraSkill> selected = delta(nativeSkills, context.policy().learnableAdd(),
                context.policy().learnableRemove()).stream()
                .filter(TensuraSkill.class::isInstance)
                .map(TensuraSkill.class::cast)
                .filter(candidate -> storage.getSkill(candidate).isEmpty())
                .toList();
        for (ManasSkill skill : selected) {
            context.nativeLearnable().add(skill.getRegistryName().toString());
        }
        return selected;
    }

    /**
     * Native skills come first, minus removals and null entries, followed by resolvable additions;
     * putIfAbsent keeps the first skill for a repeated id. Example: native [a:x, a:y], removals
     * [a:y] and additions [a:z, a:x] give [a:x, a:z].
     */
    private static List<ManasSkill> delta(
            List<? extends ManasSkill> nativeSkills,
            List<String> additions,
            List<String> removals) {
        LinkedHashMap<String, ManasSkill> selected = new LinkedHashMap<>();
        for (ManasSkill skill : nativeSkills) {
            if (skill != null && skill.getRegistryName() != null
                    && !removals.contains(skill.getRegistryName().toString())) {
                selected.putIfAbsent(skill.getRegistryName().toString(), skill);
            }
        }
        for (String id : additions) {
            ManasSkill skill = resolve(id);
            if (skill != null) selected.putIfAbsent(id, skill);
        }
        return new ArrayList<>(selected.values());
    }

    /**
     * Gives null when the id does not parse, is not registered, or when the skill's own name or
     * its registry id differs from the parsed location.
     */
    private static ManasSkill resolve(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return null;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(location);
        return skill != null
                && location.equals(skill.getRegistryName())
                && location.equals(SkillAPI.getSkillRegistry().getId(skill)) ? skill : null;
    }

    /**
     * Does nothing for an unresolvable id, for a non-Tensura skill when learning is requested, or
     * for a skill already held. Intrinsic additions get a default instance flagged NoMagiculeCost,
     * which is toggled on before learning when it allows that.
     */
    private static void add(
            ManasRaceInstance race, LivingEntity owner, String id, boolean learning) {
        ManasSkill skill = resolve(id);
        if (skill == null || (learning && !(skill instanceof TensuraSkill))) return;
        Skills storage = SkillAPI.getSkillsFrom(owner);
        if (storage.getSkill(skill).isPresent()) return;

        ManasSkillInstance instance = learning
                ? ((TensuraSkill) skill).createLearningInstance(owner)
                : skill.createDefaultInstance();
        if (!learning) {
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (instance.canBeToggled(owner)) instance.setToggled(true);
        }
        // Only a successful learn fires onToggleOn, adds the skill once to the race's obtained
        // intrinsics and marks both storages dirty.
        if (storage.learnSkill(instance)) {
            if (!learning && instance.isToggled()) instance.onToggleOn(owner);
            if (!race.getObtainedIntrinsicSkills().contains(skill)) {
                race.addIntrinsicSkill(skill);
            }
            race.markDirty();
            RaceAPI.getRaceFrom(owner).markDirty();
        }
    }

    /**
     * Uses the stored snapshot, not the live rules. Removal wins over addition, and null leaves
     * the native decision alone.
     */
    public static Boolean intrinsicDecision(ManasRaceInstance race, ManasSkill skill) {
        if (skill == null || skill.getRegistryName() == null) return null;
        RaceSkillPolicy policy = snapshot(race);
        String id = skill.getRegistryName().toString();
        if (policy.intrinsicRemove().contains(id)) return false;
        if (policy.intrinsicAdd().contains(id)) return true;
        return null;
    }

    /**
     * Tag type 10 is a compound. A missing compound, a schema other than 1, or a snapshot saved
     * under a different race id all yield the empty policy.
     */
    public static RaceSkillPolicy snapshot(ManasRaceInstance race) {
        CompoundTag tag = race.getTag();
        if (tag == null || !tag.contains(TAG, 10)) return RaceSkillPolicy.empty();
        CompoundTag saved = tag.getCompound(TAG);
        if (saved.getInt("schema") != 1
                || !saved.getString("race").equals(race.getRaceId().toString())) {
            return RaceSkillPolicy.empty();
        }
        try {
            return new RaceSkillPolicy(
                    read(saved, "intrinsicAdd"),
                    read(saved, "intrinsicRemove"),
                    read(saved, "learnableAdd"),
                    read(saved, "learnableRemove"));
        } catch (IllegalArgumentException invalid) {
            // Damaged snapshots fall back to an empty policy.
            return RaceSkillPolicy.empty();
        }
    }

    private static void capture(ManasRaceInstance race, RaceSkillPolicy policy) {
        CompoundTag saved = new CompoundTag();
        saved.putInt("schema", 1);
        saved.putString("race", race.getRaceId().toString());
        write(saved, "intrinsicAdd", policy.intrinsicAdd());
        write(saved, "intrinsicRemove", policy.intrinsicRemove());
        write(saved, "learnableAdd", policy.learnableAdd());
        write(saved, "learnableRemove", policy.learnableRemove());
        race.getOrCreateTag().put(TAG, saved);
        race.markDirty();
    }

    private static void write(CompoundTag saved, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        saved.put(key, list);
    }

    /**
     * Type 8 selects string entries, as written by write(). More than 1024 entries throws, which
     * snapshot() turns into an empty policy.
     */
    private static List<String> read(CompoundTag saved, String key) {
        ListTag list = saved.getList(key, 8);
        if (list.size() > 1024) {
            throw new IllegalArgumentException("Oversized race skill snapshot");
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }

    /**
     * True when learnIntrinsicSkills, as resolved on the runtime class, is declared by ManasRace
     * or TensuraRace rather than overridden in a subclass. A failed lookup gives false.
     */
    public static boolean intrinsicRemovalSupported(ManasRace race) {
        try {
            Class<?> owner = race.getClass().getMethod(
                    "learnIntrinsicSkills", ManasRaceInstance.class, LivingEntity.class)
                    .getDeclaringClass();
            return owner == ManasRace.class || owner == TensuraRace.class;
        } catch (ReflectiveOperationException unavailable) {
            return false;
        }
    }

    /**
     * True only for a Tensura race whose gainIntrinsicLearnable is declared by TensuraRace itself.
     */
    public static boolean learnableRemovalSupported(ManasRace race) {
        if (!(race instanceof TensuraRace)) return false;
        try {
            var method = race.getClass().getMethod(
                    "gainIntrinsicLearnable", ManasRaceInstance.class, LivingEntity.class);
            return method.getDeclaringClass() == TensuraRace.class;
        } catch (ReflectiveOperationException unavailable) {
            return false;
        }
    }

    /**
     * One open grant, plus the ids the hooks reported as learned natively, which grant() then
     * skips.
     */
    private record Grant(
            ManasRaceInstance race,
            LivingEntity owner,
            RaceSkillPolicy policy,
            Set<String> nativeIntrinsic,
            Set<String> nativeLearnable) {
    }
}
