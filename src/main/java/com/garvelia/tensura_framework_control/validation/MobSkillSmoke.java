package com.garvelia.tensura_framework_control.validation;

import com.mojang.authlib.GameProfile;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.class_8791;
import net.minecraft.server.MinecraftServer;

public final class MobSkillSmoke {
    private static final String ENTRY = "mob:minecraft:slime", REMOVE = "tensura:absorb_and_dissolve", RETAIN = "tensura:self_regeneration", ADD = "tensura:great_sage", LEARN = "tensura:magic_sense", FUTURE = "tensura:predator";
    private MobSkillSmoke() {}

    public static void run(MinecraftServer server) throws Exception {
        var root = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize().getFileName().toString();
        if ((!Boolean.getBoolean("tensura_framework_control.smoke") && !Boolean.getBoolean("tensura_framework_control.link.smoke")) || !root.startsWith("framework-control-")) throw new IllegalStateException("Monster smoke requires explicit disposable-world validation");

        var previous = FrameworkControl.rules().mobSkillPolicy(ENTRY);
        var fixtures = new ArrayList<class_1309>();
        try {
            for (var id : List.of(REMOVE, RETAIN, ADD, LEARN, FUTURE)) {
                var skill = SkillAPI.getSkillRegistry().get(class_2960.method_60654(id));
                check(skill != null && id.equals(skill.getRegistryName().toString()), "actual registered monster fixture skill " + id);
            }
            policy(RaceSkillPolicy.empty());
            var old = create(class_1299.field_6069, server, fixtures); add(old, server);
            check(present(old, REMOVE) && present(old, RETAIN), "native Slime initializer supplies two real baseline skills");
            // Snapshot without the policy marker, as a monster saved before installation would look
            var preInstall = old.method_5647(new class_2487()).method_10553(); preInstall.method_10551("tensura_framework_control_mob_skill_policy");
            var initial = new RaceSkillPolicy(List.of(ADD), List.of(REMOVE), List.of(LEARN), List.of());
            policy(initial); Catalog.build(server); FrameworkControl.reload();
            check(present(old, REMOVE) && !present(old, ADD) && !present(old, LEARN), "saving and reload do not change an existing monster");
            var target = create(class_1299.field_6069, server, fixtures); add(target, server);
            check(!present(target, REMOVE) && present(target, RETAIN) && present(target, ADD) && present(target, LEARN), "fresh native spawn removes the configured ability, retains another and adds usable plus learnable skills");
            var usable = skill(target, ADD); var learning = skill(target, LEARN);
            check(usable.getMastery() >= 0 && learning.getMastery() < 0 && MobSkillHooks.snapshot(target).equals(initial), "monster acquisition uses real negative learning stage and captured policy");
            usable.setMastery(9.0); usable.setCoolDown(21, 0); learning.setMastery(-7.0); learning.setCoolDown(19, 0);
            learning.getOrCreateTag().method_10582("framework_control_mob_smoke", "progress-preserved");
            var saved = target.method_5647(new class_2487()).method_10553();
            check(saved.method_10573("tensura_framework_control_mob_skill_policy", 10), "entity saves an explicit completed monster policy marker");
            policy(new RaceSkillPolicy(List.of(FUTURE), List.of(RETAIN), List.of(), List.of()));
            FrameworkControl.reload(); MobSkillHooks.initialized(target);
            check(present(target, RETAIN) && !present(target, FUTURE) && MobSkillHooks.snapshot(target).equals(initial), "changed rules and repeated initialization cannot reapply an existing monster snapshot");

            var restored = create(class_1299.field_6069, server, fixtures); restored.method_5651(saved.method_10553()); restored.method_5826(UUID.randomUUID()); add(restored, server);
            check(MobSkillHooks.snapshot(restored).equals(initial) && !present(restored, REMOVE) && present(restored, RETAIN) && !present(restored, FUTURE), "native NBT roundtrip and world re-add preserve the captured monster policy");
            check(skill(restored, ADD).getMastery() == 9.0 && skill(restored, ADD).getCoolDown(0) == 21 && skill(restored, LEARN).getMastery() == -7.0 && skill(restored, LEARN).getCoolDown(0) == 19 && skill(restored, LEARN).getOrCreateTag().method_10558("framework_control_mob_smoke").equals("progress-preserved"), "NBT reload retains existing cooldown mastery and learning progress");

            var legacy = create(class_1299.field_6069, server, fixtures); legacy.method_5651(preInstall.method_10553()); legacy.method_5826(UUID.randomUUID()); server.method_30002().method_31423(Stream.of(legacy));
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE), "pre-install monster without a policy marker is existing and never receives new spawn rules");
            var later = create(class_1299.field_6069, server, fixtures); add(later, server);
            check(present(later, FUTURE) && !present(later, RETAIN), "only a later genuinely fresh spawn receives the changed policy");
            var summon = new class_2487(); summon.method_10582("id", "minecraft:slime"); summon.method_10556("NoAI", true);
            var summoned = class_1299.method_17842(summon, server.method_30002(), entity -> entity);
            if (!(summoned instanceof class_1309 summonedMob)) throw new AssertionError("Native summon NBT creation failed");
            summonedMob.method_29495(later.method_19538()); fixtures.add(summonedMob);
            check(server.method_30002().method_30736(summonedMob), "native summon/spawner NBT plus fresh passenger add");
            check(present(summonedMob, FUTURE) && !present(summonedMob, RETAIN), "new NBT-created summon is distinct from an existing disk-loaded monster");
            var generationSeed = create(class_1299.field_6069, server, fixtures);
            check(!TensuraEntityEvents.ADD_FRESH.invoker().add(generationSeed, server.method_30002()).isFalse(), "real Tensura world-generation initialization event accepts the fixture");
            check(present(generationSeed, REMOVE) && present(generationSeed, RETAIN) && !present(generationSeed, FUTURE), "native generation initializes original skills before the generated entity enters ServerLevel");
            var generatedNbt = generationSeed.method_5647(new class_2487()).method_10553();
            var generated = create(class_1299.field_6069, server, fixtures); generated.method_5651(generatedNbt); generated.method_5826(UUID.randomUUID());
            server.method_30002().method_31426(Stream.of(generated));
            check(server.method_30002().method_14190(generated.method_5667()) == generated, "native world-generation stream admits its entity into the real level");
            // Tick once when joining did not already apply the roster
            if (!((FrameworkControlMobSkillState) generated).frameworkControl$mobSkills().initialized()) generated.method_5773();
            check(present(generated, FUTURE) && !present(generated, RETAIN) && present(generated, REMOVE) && MobSkillHooks.snapshot(generated).equals(FrameworkControl.rules().mobSkillPolicy(ENTRY)), "generated NBT entity receives configured roster on join or its first live tick without rerolling native skills");
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE), "world-generation finalization leaves the pre-install disk-loaded entity unchanged");
            var player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "MobPolicySmoke"), class_8791.method_53821());
            var before = SkillAPI.getSkillsFrom(player).getLearnedSkills().size(); MobSkillHooks.initialized(player);
            check(SkillAPI.getSkillsFrom(player).getLearnedSkills().size() == before && !((FrameworkControlMobSkillState) player).frameworkControl$mobSkills().initialized(), "player body is excluded from monster grants and markers");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MOB_SKILL_PRODUCTION_PASS native_spawn native_removal learning future_only legacy_nbt summon_nbt worldgen_nbt persistence player_exclusion");
        } finally {
            try { policy(previous); } finally { fixtures.forEach(class_1297::method_31472); }
        }
    }

    private static class_1309 create(class_1299<? extends class_1309> type, MinecraftServer server, List<class_1309> fixtures) {
        var owner = type.method_5883(server.method_30002());
        if (owner == null) throw new AssertionError("Monster fixture creation failed: " + String.valueOf(class_7923.field_41177.method_10221(type)));
        owner.method_5814(server.method_30002().method_43126().method_10263() + 0.5, server.method_30002().method_43126().method_10264(), server.method_30002().method_43126().method_10260() + 0.5);
        if (owner instanceof class_1308 mob) { mob.method_5977(true); mob.method_5971(); }
        owner.method_5684(true); fixtures.add(owner); return owner;
    }
    private static void add(class_1309 owner, MinecraftServer server) { check(server.method_30002().method_8649(owner), "actual world entity add " + String.valueOf(owner.method_5667())); }
    private static boolean present(class_1309 owner, String id) { return SkillAPI.getSkillsFrom(owner).getSkill(class_2960.method_60654(id)).isPresent(); }
    private static ManasSkillInstance skill(class_1309 owner, String id) { return SkillAPI.getSkillsFrom(owner).getSkill(class_2960.method_60654(id)).orElseThrow(); }
    private static void policy(RaceSkillPolicy policy) throws Exception {
        if (!FrameworkControl.rules().mobSkillPolicy(ENTRY).equals(policy))
            FrameworkControl.updateMobSkillPolicy(2, FrameworkControl.rules().revision(), ENTRY, policy, "mob-skill-smoke");
    }
    private static void check(boolean condition, String label) { if (!condition) throw new AssertionError(label); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label); }
}
