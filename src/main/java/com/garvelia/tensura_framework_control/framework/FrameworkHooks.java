/*
 * Applies configured rule overrides to skill mastery, learning requirements and cooldowns, with
 * rules keyed by "skill:" plus the skill id. Callers bracket skill execution with enter and exit,
 * which push and pop a per-thread stack of scopes. cooldown reads the innermost scope to decide
 * whether a proposed cooldown belongs to a cast or to a live server-side instance. It records the
 * value for observed and observedContext, then returns any "cd.<mode>" override. Thread-local
 * flags let nativeMastery and rewritten bypass the mastery and cooldown overrides for the length
 * of one call.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class FrameworkHooks {
    private FrameworkHooks() {}

    public enum Invocation { ACTIVATION, PRESSED, HELD, RELEASED, PASSIVE, COUNTDOWN }

    public static String key(ManasSkill skill) {
        return "skill:" + SkillAPI.getSkillRegistry().getId(skill);
    }

    /**
     * Returns the configured mastery_required, or original when no rule exists. While
     * nativeMastery is running on this thread, original passes through unchanged.
     */
    public static int maxMastery(ManasSkill skill, int original) {
        if (NATIVE_READING.get()) return original;
        return (int) FrameworkControl.rules().value(key(skill), "mastery_required", original);
    }

    public static int nativeMastery(ManasSkill skill) {
        NATIVE_READING.set(true);
        // The flag is removed in finally, so a throwing getMaxMastery cannot leave later reads on
        // this thread bypassed.
        try { return skill.getMaxMastery(); } finally { NATIVE_READING.remove(); }
    }

    public static Integer masteryOverride(ManasSkill skill) {
        Double value = FrameworkControl.rules().get(key(skill), "mastery_required");
        // The Double rule value is truncated toward zero, so 12.9 becomes 12; null means no rule
        // is set.
        return value == null ? null : value.intValue();
    }

    public static Integer learningOverride(ManasSkill skill) {
        // Only skills that pass the learning-threshold check accept a learning override.
        if (!SkillLearningSupport.threshold(skill)) return null;
        Double value = FrameworkControl.rules().get(key(skill), "learning_required");
        return value == null ? null : value.intValue();
    }

    private record Scope(ManasSkillInstance instance, Invocation invocation) {}
    private static final ThreadLocal<Deque<Scope>> SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NATIVE_READING = ThreadLocal.withInitial(() -> false);
    private static final Map<String, Integer> OBSERVED_CD = new ConcurrentHashMap<>();
    private static final Map<String, String> CD_CONTEXT = new ConcurrentHashMap<>();

    public static void enter(ManasSkillInstance instance, boolean ticking) {
        enter(instance, ticking ? Invocation.PASSIVE : Invocation.ACTIVATION);
    }

    public static void enter(ManasSkillInstance instance, Invocation invocation) {
        SCOPES.get().push(new Scope(instance, invocation));
    }

    public static void enterCountdown() {
        SCOPES.get().push(new Scope(null, Invocation.COUNTDOWN));
    }

    /**
     * Each exit must match an earlier enter on the same thread, since pop on an empty deque
     * throws. The thread's deque is dropped once it is empty.
     */
    public static void exit() {
        SCOPES.get().pop();
        if (SCOPES.get().isEmpty()) SCOPES.remove();
    }

    public static Integer observed(String id, int mode) {
        return OBSERVED_CD.get(id + "#" + mode);
    }

    public static String observedContext(String id, int mode) {
        return CD_CONTEXT.get(id + "#" + mode);
    }

    public static int cooldown(ManasSkillInstance instance, int proposed, int mode) {
        Deque<Scope> scopes = SCOPES.get();
        MinecraftServer server = FrameworkControl.server();
        // Leaves the value untouched in four cases: inside rewritten, off the server thread, for
        // non-positive cooldowns, and for modes outside the instance's cooldown list.
        if (WRITING.get() || server == null || !server.isSameThread()
                || proposed <= 0 || mode < 0 || mode >= instance.getCooldownList().size()) {
            return proposed;
        }
        Scope innermost = scopes.peek();
        if (innermost != null && innermost.invocation() == Invocation.COUNTDOWN) {
            return proposed;
        }
        // A cast is the instance named by the innermost scope. Otherwise only the instance
        // actually held by a server-side owner's storage is adjusted.
        boolean cast = innermost != null && innermost.instance() == instance;
        Skills storage = instance.getOwningStorage();
        boolean liveServerInstance = storage != null && storage.getOwner() != null
                && !storage.getOwner().level().isClientSide
                && storage.getSkill(instance.getSkill()).orElse(null) == instance;
        if (!cast && !liveServerInstance) return proposed;
        String id = instance.getSkillId().toString();
        OBSERVED_CD.put(id + "#" + mode, proposed);
        CD_CONTEXT.put(id + "#" + mode,
                "scope=" + (cast ? innermost.invocation().name().toLowerCase(Locale.ROOT) : "assignment")
                        + "; stage=" + (instance.getMastery() < 0 ? "learning" : "mastery")
                        + "; progress=" + instance.getMastery()
                        + "; time=" + Instant.now());
        Double override = FrameworkControl.rules().get("skill:" + id, "cd." + mode);
        // For example, proposed 200 on mode 1 with rule cd.1 = 40.5 records 200 and returns 40.
        return override == null ? proposed : override.intValue();
    }

    public static void rewritten(Runnable action) {
        boolean outer = WRITING.get();
        WRITING.set(true);
        try { action.run(); } finally {
            // Restores the outer flag, so nested calls keep cooldowns unadjusted until the
            // outermost call ends.
            if (outer) WRITING.set(true);
            else WRITING.remove();
        }
    }

    public static void clear() {
        OBSERVED_CD.clear();
        CD_CONTEXT.clear();
        // Only the calling thread's scopes and writing flag are reset; other threads keep theirs.
        SCOPES.remove();
        WRITING.remove();
    }
}
