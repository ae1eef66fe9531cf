/*
 * Runs an end-to-end check of the per-monster skill policy against live Slime entities, and throws
 * an AssertionError naming the first expectation that fails. run installs policies through
 * policy(), creates fixtures through create() and add(), and asserts each outcome through check().
 * Slimes are brought into the overworld by every entry route: fresh spawn, an NBT reload, legacy
 * chunk load, a summon built from NBT, and world generation. The run confirms that only genuinely
 * new spawns take on the current rules. The policy in place beforehand is restored and every
 * fixture is discarded even if a check fails.
 */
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

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.MinecraftServer;

public final class MobSkillSmoke {
    /**
     * The check targets only the Slime entry; the other constants are real Tensura skill ids, each
     * used in a single role by run.
     */
    private static final String ENTRY = "mob:minecraft:slime", REMOVE = "tensura:absorb_and_dissolve", RETAIN = "tensura:self_regeneration", ADD = "tensura:great_sage", LEARN = "tensura:magic_sense", FUTURE = "tensura:predator";
    private MobSkillSmoke() {}

    public static void run(MinecraftServer server) throws Exception {
        var root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        // Runs only when one of the two smoke system properties is true and the world folder name
        // starts with "framework-control-". For example, a folder called "framework-control-a1"
        // passes, while "world" throws before any policy is touched.
        if ((!Boolean.getBoolean("tensura_framework_control.smoke") && !Boolean.getBoolean("tensura_framework_control.link.smoke")) || !root.startsWith("framework-control-")) throw new IllegalStateException("Monster smoke requires explicit disposable-world validation");

        // Captured before any change so that the finally block can put the policy back.
        var previous = FrameworkControl.rules().mobSkillPolicy(ENTRY);
        // Each created entity is recorded here, including the summon, so the finally block can
        // discard all of them.
        var fixtures = new ArrayList<LivingEntity>();
        try {
            // Fails early if a skill id does not resolve, or resolves under a different registry
            // name.
            for (var id : List.of(REMOVE, RETAIN, ADD, LEARN, FUTURE)) {
                var skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
                check(skill != null && id.equals(skill.getRegistryName().toString()), "actual registered monster fixture skill " + id);
            }
            // An empty policy lets the first Slime show only its native starting skills.
            policy(RaceSkillPolicy.empty());
            var old = create(EntityType.SLIME, server, fixtures); add(old, server);
            check(present(old, REMOVE) && present(old, RETAIN), "native Slime initializer supplies two real baseline skills");
            // Snapshot without the policy marker, as a monster saved before installation would look
            var preInstall = old.saveWithoutId(new CompoundTag()).copy(); preInstall.remove("tensura_framework_control_mob_skill_policy");
            // The checks below read these lists in order: ADD is granted as usable, REMOVE is
            // taken away, LEARN is granted at a learning stage, and the fourth list is left empty.
            var initial = new RaceSkillPolicy(List.of(ADD), List.of(REMOVE), List.of(LEARN), List.of());
            // Rules, catalog and reload all change while old is still in the world, and the next
            // check asserts that none of it reaches old.
            policy(initial); Catalog.build(server); FrameworkControl.reload();
            check(present(old, REMOVE) && !present(old, ADD) && !present(old, LEARN), "saving and reload do not change an existing monster");
            var target = create(EntityType.SLIME, server, fixtures); add(target, server);
            check(!present(target, REMOVE) && present(target, RETAIN) && present(target, ADD) && present(target, LEARN), "fresh native spawn removes the configured ability, retains another and adds usable plus learnable skills");
            var usable = skill(target, ADD); var learning = skill(target, LEARN);
            // A negative mastery marks a skill that is still being learned, and a mastery of zero
            // or more marks a usable one.
            check(usable.getMastery() >= 0 && learning.getMastery() < 0 && MobSkillHooks.snapshot(target).equals(initial), "monster acquisition uses real negative learning stage and captured policy");
            // These values differ from anything the checks could see by default, so the NBT round
            // trip in the restored checks can detect a lost field. Cooldowns are written and read
            // at index 0.
            usable.setMastery(9.0); usable.setCoolDown(21, 0); learning.setMastery(-7.0); learning.setCoolDown(19, 0);
            learning.getOrCreateTag().putString("framework_control_mob_smoke", "progress-preserved");
            var saved = target.saveWithoutId(new CompoundTag()).copy();
            // NBT type id 10 is a compound tag, so the marker must have been saved as a nested tag
            // rather than as a flag.
            check(saved.contains("tensura_framework_control_mob_skill_policy", 10), "entity saves an explicit completed monster policy marker");
            // A second policy grants FUTURE and strips RETAIN, which lets later spawns be told
            // apart from entities that already hold the first snapshot.
            policy(new RaceSkillPolicy(List.of(FUTURE), List.of(RETAIN), List.of(), List.of()));
            FrameworkControl.reload(); MobSkillHooks.initialized(target);
            check(present(target, RETAIN) && !present(target, FUTURE) && MobSkillHooks.snapshot(target).equals(initial), "changed rules and repeated initialization cannot reapply an existing monster snapshot");

            // The copy gets a fresh UUID because target, which shares the saved UUID, is still in
            // the level.
            var restored = create(EntityType.SLIME, server, fixtures); restored.load(saved.copy()); restored.setUUID(UUID.randomUUID()); add(restored, server);
            check(MobSkillHooks.snapshot(restored).equals(initial) && !present(restored, REMOVE) && present(restored, RETAIN) && !present(restored, FUTURE), "native NBT roundtrip and world re-add preserve the captured monster policy");
            check(skill(restored, ADD).getMastery() == 9.0 && skill(restored, ADD).getCoolDown(0) == 21 && skill(restored, LEARN).getMastery() == -7.0 && skill(restored, LEARN).getCoolDown(0) == 19 && skill(restored, LEARN).getOrCreateTag().getString("framework_control_mob_smoke").equals("progress-preserved"), "NBT reload retains existing cooldown mastery and learning progress");

            // Loading from the snapshot taken without the marker, through the legacy chunk route,
            // reproduces a monster that was saved before installation.
            var legacy = create(EntityType.SLIME, server, fixtures); legacy.load(preInstall.copy()); legacy.setUUID(UUID.randomUUID()); server.overworld().addLegacyChunkEntities(Stream.of(legacy));
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE), "pre-install monster without a policy marker is existing and never receives new spawn rules");
            var later = create(EntityType.SLIME, server, fixtures); add(later, server);
            check(present(later, FUTURE) && !present(later, RETAIN), "only a later genuinely fresh spawn receives the changed policy");
            // The compound holds only an id and NoAI, the way a summon command or a spawner would
            // supply it.
            var summon = new CompoundTag(); summon.putString("id", "minecraft:slime"); summon.putBoolean("NoAI", true);
            var summoned = EntityType.loadEntityRecursive(summon, server.overworld(), entity -> entity);
            if (!(summoned instanceof LivingEntity summonedMob)) throw new AssertionError("Native summon NBT creation failed");
            // The summon is placed at an existing fixture's position and registered before it is
            // added, so it is still cleaned up if the add fails.
            summonedMob.moveTo(later.position()); fixtures.add(summonedMob);
            check(server.overworld().tryAddFreshEntityWithPassengers(summonedMob), "native summon/spawner NBT plus fresh passenger add");
            check(present(summonedMob, FUTURE) && !present(summonedMob, RETAIN), "new NBT-created summon is distinct from an existing disk-loaded monster");
            var generationSeed = create(EntityType.SLIME, server, fixtures);
            // The event is invoked directly on an entity that is not in any level, and anything
            // other than a false result is accepted.
            check(!TensuraEntityEvents.ADD_FRESH.invoker().add(generationSeed, server.overworld()).isFalse(), "real Tensura world-generation initialization event accepts the fixture");
            check(present(generationSeed, REMOVE) && present(generationSeed, RETAIN) && !present(generationSeed, FUTURE), "native generation initializes original skills before the generated entity enters ServerLevel");
            // The saved form of the generation seed carries its native skills into the entity that
            // is actually generated.
            var generatedNbt = generationSeed.saveWithoutId(new CompoundTag()).copy();
            var generated = create(EntityType.SLIME, server, fixtures); generated.load(generatedNbt); generated.setUUID(UUID.randomUUID());
            server.overworld().addWorldGenChunkEntities(Stream.of(generated));
            check(server.overworld().getEntity(generated.getUUID()) == generated, "native world-generation stream admits its entity into the real level");
            // Tick once when joining did not already apply the roster
            if (!((FrameworkControlMobSkillState) generated).frameworkControl$mobSkills().initialized()) generated.tick();
            // The expected roster is the current second policy. REMOVE stays because that policy
            // does not remove it, which shows the native skills were kept rather than rolled
            // again.
            check(present(generated, FUTURE) && !present(generated, RETAIN) && present(generated, REMOVE) && MobSkillHooks.snapshot(generated).equals(FrameworkControl.rules().mobSkillPolicy(ENTRY)), "generated NBT entity receives configured roster on join or its first live tick without rerolling native skills");
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE), "world-generation finalization leaves the pre-install disk-loaded entity unchanged");
            // The throwaway player uses a random UUID and exists only to call the hook on a
            // non-monster body.
            var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "MobPolicySmoke"), ClientInformation.createDefault());
            var before = SkillAPI.getSkillsFrom(player).getLearnedSkills().size(); MobSkillHooks.initialized(player);
            check(SkillAPI.getSkillsFrom(player).getLearnedSkills().size() == before && !((FrameworkControlMobSkillState) player).frameworkControl$mobSkills().initialized(), "player body is excluded from monster grants and markers");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MOB_SKILL_PRODUCTION_PASS native_spawn native_removal learning future_only legacy_nbt summon_nbt worldgen_nbt persistence player_exclusion");
        } finally {
            // The nested try makes fixture discard run even if restoring the previous policy
            // throws.
            try { policy(previous); } finally { fixtures.forEach(Entity::discard); }
        }
    }

    /**
     * Creates an entity centred on the block at the overworld spawn point, offset by 0.5 on X and
     * Z. Mobs lose their AI and are kept from despawning, and every fixture is made invulnerable.
     * The entity is not yet added to the level.
     */
    private static LivingEntity create(EntityType<? extends LivingEntity> type, MinecraftServer server, List<LivingEntity> fixtures) {
        var owner = type.create(server.overworld());
        if (owner == null) throw new AssertionError("Monster fixture creation failed: " + String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        owner.setPos(server.overworld().getSharedSpawnPos().getX() + 0.5, server.overworld().getSharedSpawnPos().getY(), server.overworld().getSharedSpawnPos().getZ() + 0.5);
        if (owner instanceof Mob mob) { mob.setNoAi(true); mob.setPersistenceRequired(); }
        owner.setInvulnerable(true); fixtures.add(owner); return owner;
    }
    /**
     * A false return from addFreshEntity fails the run, and the label includes the entity's UUID.
     */
    private static void add(LivingEntity owner, MinecraftServer server) { check(server.overworld().addFreshEntity(owner), "actual world entity add " + String.valueOf(owner.getUUID())); }
    private static boolean present(LivingEntity owner, String id) { return SkillAPI.getSkillsFrom(owner).getSkill(ResourceLocation.parse(id)).isPresent(); }
    /**
     * Throws if the skill is absent, so callers use it only after a presence check has passed.
     */
    private static ManasSkillInstance skill(LivingEntity owner, String id) { return SkillAPI.getSkillsFrom(owner).getSkill(ResourceLocation.parse(id)).orElseThrow(); }
    private static void policy(RaceSkillPolicy policy) throws Exception {
        // The update is skipped when the rules already hold an equal policy. Otherwise the current
        // revision is passed along with the entry, the policy and a source label.
        if (!FrameworkControl.rules().mobSkillPolicy(ENTRY).equals(policy))
            FrameworkControl.updateMobSkillPolicy(2, FrameworkControl.rules().revision(), ENTRY, policy, "mob-skill-smoke");
    }
    /**
     * A passing check is logged with its label, so the log records how far a run got before it
     * stopped.
     */
    private static void check(boolean condition, String label) { if (!condition) throw new AssertionError(label); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label); }
}
