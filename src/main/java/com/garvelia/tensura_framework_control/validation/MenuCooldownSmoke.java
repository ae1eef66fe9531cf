/*
 * Runs an opt-in smoke test on the server thread that drives real skill instances, the Creator
 * menu, spatial warp packets and, when the addon is installed, the Better Subs granting packet,
 * and checks how configured per-mode cooldown rules interact with native cooldown writes. The
 * entry method builds a detached fake player, then runs the scenarios in a fixed order that share
 * that player and one map of edited rules. Each scenario changes rules through change(), which
 * saves the first prior value of each rule. Each scenario asserts through check(), which aborts
 * the run on the first failure. A finally block puts every saved rule value back in reverse order
 * and discards the entities the run created.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.authlib.GameProfile;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.entity.magic.misc.WarpPortalEntity;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.network.c2s.RequestSpatialActionPacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Static-only harness; the private constructor keeps it from being instantiated, and all state
 * lives in locals passed between the static methods.
 */
public final class MenuCooldownSmoke {
	/**
	 * Mod id passed to Platform.isModLoaded; when it is absent, the Better Subs scenario logs a
	 * skip line and returns without touching any reflected class.
	 */
	private static final String BETTER_SUBS = "tensura_better_subs";
	/**
	 * Identifies one config field of one config entry; as a record it compares by value, so
	 * repeated edits of the same entry and field share one map key.
	 */
	private record Rule(String entry, String field) {}
	private MenuCooldownSmoke() {}

	/**
	 * Refuses to start, before any side effect, unless the system property is true, the caller is
	 * on the server thread and the world folder name starts with "framework-control-". Order
	 * matters: betterSubordinates reads the black_flame instance that assignments leaves learned.
	 */
	public static void run(MinecraftServer server) throws Exception {
		if (!Boolean.getBoolean("tensura_framework_control.smoke") || !server.isSameThread()
				|| !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString()
						.startsWith("framework-control-")) throw new IllegalStateException(
								"Menu cooldown smoke requires an opted-in disposable server world");
		// UUIDs present before the run; cleanup discards only entities whose UUID is not in this
		// set.
		Set<UUID> original = new HashSet<>();
		server.overworld().getAllEntities().forEach(entity -> original.add(entity.getUUID()));
		// Insertion order is kept so the reversed key list restores the most recently first-edited
		// rule first.
		Map<Rule, Double> previous = new LinkedHashMap<>();
		GameProfile profile = new GameProfile(UUID.randomUUID(), "MenuCooldownSmoke");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile,
				ClientInformation.createDefault());
		// Gives the fake player a game listener over a fresh serverbound Connection, so that code
		// reading player.connection finds an object.
		player.connection = new ServerGamePacketListenerImpl(server,
				new Connection(PacketFlow.SERVERBOUND), player,
				CommonListenerCookie.createInitial(profile, false));
		// Positions the player at the centre of the shared spawn block, 3 blocks up; portals and
		// subordinates are then placed 2 blocks along +x from here.
		player.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0.0D, 3.0D, 0.0D));
		try {
			energy(player);
			assignments(player, previous);
			creator(player, previous);
			spatial(player, previous);
			betterSubordinates(player, previous);
			FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MENU_COOLDOWN_PASS creator_menu "
					+ "spatial_packet external_assignment countdown restore copies_nbt");
		} finally {
			// Restore edited rules in reverse order, then remove every entity spawned by the smoke run
			List<Rule> rules = new ArrayList<>(previous.keySet());
			Collections.reverse(rules);
			try {
				// A saved value of null is handed back to edit unchanged, the same value change()
				// uses to withdraw a rule.
				for (Rule rule : rules) edit(rule, previous.get(rule));
			} finally {
				List<Entity> entities = new ArrayList<>();
				server.overworld().getAllEntities().forEach(entities::add);
				// Players are skipped here; the fake player is discarded separately on the next
				// line.
				for (Entity entity : entities) if (!original.contains(entity.getUUID())
						&& !(entity instanceof ServerPlayer)) entity.discard();
				player.discard();
			}
		}
	}

	/**
	 * Checks direct cooldown writes against rules of 17 for mode 0 and 23 for mode 1. A positive
	 * write of 47 on mode 0 becomes 17. A reduction by 2 gives 15. Zero and negative writes pass
	 * through. Out-of-range modes are ignored. Bulk writes leave mode 2 at 47. Copies, list
	 * restores, NBT loads and timer ticks stay native. The method ends with the rules withdrawn
	 * and a replacement instance learned.
	 */
	private static void assignments(ServerPlayer player, Map<Rule, Double> previous) throws Exception {
		ManasSkillInstance flame = learned(player, "tensura:black_flame");
		check(flame.hasOwningStorage() && flame.getOwningStorage().getOwner() == player,
				"external assignment uses the actual server-owned skill instance");
		check(flame.getModes() >= 3, "external assignment fixture has independent native modes");
		change(previous, flame, 0, 17.0D); change(previous, flame, 1, 23.0D);
		flame.setCoolDown(47, 0);
		check(flame.getCoolDown(0) == 17, "attached positive assignment outside every skill callback applies fixed CD");
		// The observation must hold the native 47 even though 17 was stored.
		assignmentContext(flame, 0, 47);
		flame.setCoolDown(3, 0);
		check(flame.getCoolDown(0) == 17, "new shorter positive assignment still applies the fixed CD");
		assignmentContext(flame, 0, 3);
		// Snapshot compared after the reduction; a changed string would mean decreaseCoolDown was
		// recorded as a new assignment.
		String observation = FrameworkHooks.observedContext(flame.getSkillId().toString(), 0);
		flame.decreaseCoolDown(2, 0);
		check(flame.getCoolDown(0) == 15 && observation.equals(FrameworkHooks
				.observedContext(flame.getSkillId().toString(), 0)),
				"native cooldown reduction preserves remaining time and assignment observation");
		flame.setCoolDown(0, 0);
		check(flame.getCoolDown(0) == 0, "explicit zero cooldown remains a reset under an active fixed rule");
		flame.setCoolDown(-5, 0);
		check(flame.getCoolDown(0) == -5, "nonpositive native cooldown write retains upstream behavior");
		// Mode -1 and mode size are both one past the valid range 0..size-1; mode 0 must stay at
		// the 0 written just before.
		flame.setCoolDown(0, 0); flame.setCoolDown(99, -1);
		flame.setCoolDown(99, flame.getCooldownList().size());
		check(flame.getCoolDown(0) == 0 && observation.equals(FrameworkHooks
				.observedContext(flame.getSkillId().toString(), 0)),
				"invalid mode writes do not assign or contaminate cooldown observations");
		flame.setCoolDowns(47);
		check(flame.getCoolDown(0) == 17 && flame.getCoolDown(1) == 23 && flame.getCoolDown(2) == 47,
				"attached bulk assignment applies each mode once and preserves unconfigured modes");
		ManasSkillInstance copy = flame.copy();
		check(!copy.hasOwningStorage() && copy.getCoolDown(0) == 17 && copy.getCoolDown(1) == 23,
				"native copying retains remaining cooldown without attaching a preview instance");
		copy.setCoolDown(61, 0);
		check(copy.getCoolDown(0) == 61 && flame.getCoolDown(0) == 17,
				"detached positive write remains native and cannot modify its source instance");
		// List length equals getModes(), so every mode gets 9 with no missing or extra entries.
		flame.setCoolDownList(new ArrayList<>(Collections.nCopies(flame.getModes(), 9)));
		check(flame.getCoolDown(0) == 9 && flame.getCoolDown(1) == 9,
				"native cooldown list restoration is never treated as a new assignment");
		// Saves the value 9, then overwrites it with 47 (stored as 17 under the rule) so the
		// deserialize check can only pass if the saved 9 comes back.
		CompoundTag saved = flame.serialize(new CompoundTag()); flame.setCoolDown(47, 0);
		flame.deserialize(saved);
		check(flame.getCoolDown(0) == 9 && flame.getCoolDown(1) == 9 && flame.hasOwningStorage(),
				"NBT restoration of an attached instance preserves its saved remaining cooldown");
		String beforeTimer = FrameworkHooks.observedContext(flame.getSkillId().toString(), 0);
		// One timer tick takes both modes from 9 to 8 and must leave the observation string
		// untouched.
		timers(player);
		check(flame.getCoolDown(0) == 8 && flame.getCoolDown(1) == 8
				&& beforeTimer.equals(FrameworkHooks.observedContext(flame.getSkillId().toString(), 0)),
				"real framework timer bypasses active fixed rules and preserves observations");
		change(previous, flame, 0, null); change(previous, flame, 1, null);
		flame.setCoolDown(47, 0);
		check(flame.getCoolDown(0) == 47, "withdrawn rule restores native external assignment");
		// Resets all modes and puts the mode-0 rule back, so the forgotten and replacement
		// instances are tested while a rule is active.
		flame.setCoolDowns(0); change(previous, flame, 0, 17.0D);
		SkillAPI.getSkillsFrom(player).forgetSkill(flame.getSkill());
		check(SkillAPI.getSkillsFrom(player).getSkill(flame.getSkill()).isEmpty(),
				"native storage forgets the external assignment fixture");
		flame.setCoolDown(61, 0);
		check(flame.getCoolDown(0) == 61,
				"forgotten instance with an old owning-storage reference remains native");
		// learned() finds no stored instance after the forget, so it creates and learns a new one.
		ManasSkillInstance replacement = learned(player, "tensura:black_flame");
		check(replacement != flame, "native learning installs a distinct replacement instance");
		replacement.setCoolDown(47, 0);
		check(replacement.getCoolDown(0) == 17,
				"replacement live instance retains configured external assignment coverage");
		flame.setCoolDown(3, 0);
		check(flame.getCoolDown(0) == 3 && replacement.getCoolDown(0) == 17,
				"replaced stale instance cannot rewrite its own timer or affect the live replacement");
		// Leaves the replacement learned with zero cooldowns; betterSubordinates later uses it as
		// the skill to grant.
		change(previous, replacement, 0, null); replacement.setCoolDowns(0);
	}

	/**
	 * Checks the real Creator menu on mode 1. The native click stores nativeCD, a rule of 7
	 * overrides it, and a click during that cooldown is rejected. Seven timer ticks count down to
	 * 0, a fixed 0 is accepted, and withdrawing the rule brings back nativeCD.
	 */
	private static void creator(ServerPlayer player, Map<Rule, Double> previous) throws Exception {
		ManasSkillInstance creator = learned(player, "tensura:creator");
		if (!(creator.getSkill() instanceof IAbilityCreator ability)) {
			throw new AssertionError("Missing native Creator contract");
		}
		int nativeCD = ability.getCreationCooldown(creator, player);
		check(nativeCD > 0, "real Creator configuration supplies a positive menu cooldown");
		ResourceLocation selection = ResourceLocation.parse("tensura:anti_skill");
		check(SkillAPI.getSkillRegistry().get(selection) != null,
				"Creator selection is an actual native unique skill");
		creator.getOrCreateTag().putString("CreatedSkill", "tensura_framework_control:no_created_skill");
		SkillCreationMenu menu = new SkillCreationMenu(1, creator.getSkill(), 1, List.of(selection));
		// Cooldown is read on mode 1, the mode every later Creator check uses.
		check(menu.clickMenuButton(player, 0) && creator.getCoolDown(1) == nativeCD,
				"actual Creator menu click supplies its native cooldown after skill callback has returned");
		check(SkillAPI.getSkillsFrom(player).getSkill(selection).isPresent(),
				"actual Creator menu teaches the selected temporary skill");
		// Clears mode 1 after the rule is set so the next click is not refused by the cooldown
		// left from the first click.
		change(previous, creator, 1, 7.0D); creator.setCoolDown(0, 1);
		creator.getOrCreateTag().putString("CreatedSkill", "tensura_framework_control:no_created_skill");
		check(menu.clickMenuButton(player, 0) && creator.getCoolDown(1) == 7,
				"actual Creator menu click now honors the configured mode cooldown");
		// Passes nativeCD because the observation must hold the value the menu wrote before the
		// rule replaced it with 7.
		assignmentContext(creator, 1, nativeCD);
		// No reset before this click, so the active cooldown of 7 must make the menu refuse it and
		// leave the value unchanged.
		check(!menu.clickMenuButton(player, 0) && creator.getCoolDown(1) == 7,
				"Creator native menu still rejects a click during configured cooldown");
		String context = FrameworkHooks.observedContext(creator.getSkillId().toString(), 1);
		// Trace: starting from 7, each tick lowers mode 1 by one, giving 6, 5, …, 0 across seven
		// iterations.
		for (int remaining = 6; remaining >= 0; remaining--) {
			timers(player);
			check(creator.getCoolDown(1) == remaining,
					"Creator menu cooldown counts down natively " + remaining);
		}
		check(context.equals(FrameworkHooks.observedContext(creator.getSkillId().toString(), 1)),
				"Creator countdown never replaces its menu assignment observation");
		// A rule of 0.0 is a fixed zero cooldown, which differs from null; null withdraws the
		// rule.
		change(previous, creator, 1, 0.0D); creator.getOrCreateTag()
				.putString("CreatedSkill", "tensura_framework_control:no_created_skill");
		check(menu.clickMenuButton(player, 0) && creator.getCoolDown(1) == 0,
				"actual Creator menu accepts a fixed zero cooldown");
		change(previous, creator, 1, null); creator.getOrCreateTag()
				.putString("CreatedSkill", "tensura_framework_control:no_created_skill");
		check(menu.clickMenuButton(player, 0) && creator.getCoolDown(1) == nativeCD,
				"actual Creator menu restores native cooldown after rule withdrawal");
		// Leaves the Creator mode at zero for the rest of the run.
		creator.setCoolDown(0, 1);
	}

	/**
	 * Checks the real spatial warp packet on the skill's own movement mode. A native handle
	 * creates one portal and stores nativeCD, and a rule of 11 overrides it. A handle during that
	 * cooldown creates no portal. One tick gives 10, a fixed 0 is honoured, and withdrawing the
	 * rule brings back nativeCD.
	 */
	private static void spatial(ServerPlayer player, Map<Rule, Double> previous) throws Exception {
		ManasSkillInstance instance = learned(player, "tensura:spatial_motion");
		if (!(instance.getSkill() instanceof ISpatialMovement ability)) {
			throw new AssertionError("Missing native spatial contract");
		}
		int mode = ability.getSpatialMovementModeIndex();
		int nativeCD = ability.getWarpCooldown(instance, player);
		check(nativeCD > 0, "real spatial configuration supplies positive queued-packet cooldown");
		// One packet object is reused for every handle: a portal 2 blocks along +x at the player's
		// y and z, in the player's current dimension.
		RequestSpatialActionPacket packet = RequestSpatialActionPacket.getPortalPacket(instance.getSkill(),
				player.getX() + 2.0D, player.getY(), player.getZ(),
				player.level().dimension().location().toString(), false);
		// Portal count is taken before the first handle so exactly one new live portal can be
		// detected.
		long portals = portals(player); energy(player); packet.handle(context(player));
		check(instance.getCoolDown(mode) == nativeCD && portals(player) == portals + 1L,
				"actual spatial packet creates a native portal and assigns native CD");
		change(previous, instance, mode, 11.0D); instance.setCoolDown(0, mode);
		energy(player); packet.handle(context(player));
		check(instance.getCoolDown(mode) == 11,
				"actual spatial queued packet honors configured CD outside skill callbacks");
		assignmentContext(instance, mode, nativeCD);
		String observation = FrameworkHooks.observedContext(instance.getSkillId().toString(), mode);
		// No cooldown reset and no energy refill before this handle; the active cooldown of 11
		// must block both the portal and any new observation.
		portals = portals(player); packet.handle(context(player));
		check(instance.getCoolDown(mode) == 11 && portals(player) == portals
				&& observation.equals(FrameworkHooks.observedContext(instance.getSkillId().toString(), mode)),
				"spatial packet retains native cooldown rejection");
		// One tick takes the mode from 11 to 10; an unchanged observation shows the tick was not
		// treated as an assignment.
		timers(player);
		check(instance.getCoolDown(mode) == 10
				&& observation.equals(FrameworkHooks.observedContext(instance.getSkillId().toString(), mode)),
				"spatial packet CD decrements through the native timer without repeated overrides");
		change(previous, instance, mode, 0.0D); instance.setCoolDown(0, mode); energy(player);
		packet.handle(context(player));
		check(instance.getCoolDown(mode) == 0, "actual spatial packet supports zero fixed cooldown");
		change(previous, instance, mode, null); energy(player); packet.handle(context(player));
		check(instance.getCoolDown(mode) == nativeCD,
				"actual spatial packet restores native CD after rule withdrawal");
		instance.setCoolDown(0, mode);
	}

	/**
	 * Counts portals in the player's level that are not removed, copying the entity iterable into
	 * a list first so it can be streamed.
	 */
	private static long portals(ServerPlayer player) {
		List<Entity> entities = new ArrayList<>();
		player.serverLevel().getAllEntities().forEach(entities::add);
		return entities.stream().filter(entity -> entity instanceof WarpPortalEntity
				&& !entity.isRemoved()).count();
	}

	/**
	 * Runs only when Better Subs is loaded, and reaches its packet, Gluttony contract and config
	 * by reflection, so the addon is never linked at compile time. It requires provide mode 6 and
	 * a positive configured grant cooldown, then checks native, fixed 13, blocked-during-cooldown,
	 * one-tick countdown, fixed zero and withdrawn outcomes.
	 */
	private static void betterSubordinates(ServerPlayer player, Map<Rule, Double> previous)
			throws Exception {
		if (!Platform.isModLoaded(BETTER_SUBS)) {
			FrameworkControl.LOG.info("FRAMEWORK_CONTROL_BETTER_SUBS_COOLDOWN_SKIPPED addon_absent");
			return;
		}
		Class<?> packetType = Class.forName(
				"com.trbeyond.tensura_better_subs.network.c2s.SubordinateSkillGrantingPacket");
		Constructor<?> constructor = packetType.getConstructor(UUID.class, ResourceLocation.class,
				ResourceLocation.class);
		Method handle = packetType.getMethod("handle", NetworkManager.PacketContext.class);
		Class<?> foodChain = Class.forName(
				"com.trbeyond.tensura_better_subs.ability.skill.IFoodChain");
		ManasSkillInstance gluttony = learned(player, "tensura:gluttony");
		check(foodChain.isInstance(gluttony.getSkill()),
				"installed Better Subs really extends the native Gluttony contract");
		int mode = (Integer) foodChain.getMethod("getProvideMode").invoke(gluttony.getSkill());
		Class<?> granting = Class.forName(
				"com.trbeyond.tensura_better_subs.ability.skill.SkillGranting");
		Object config = granting.getField("CONFIG").get(null);
		int nativeCD = config.getClass().getField("skillGrantCooldown").getInt(config);
		check(nativeCD > 0 && mode == 6,
				"installed Better Subs uses native Gluttony provide mode and positive configured grant CD");
		// orElseThrow depends on black_flame still being learned, which assignments ensures.
		ManasSkillInstance source = SkillAPI.getSkillsFrom(player)
				.getSkill(ResourceLocation.parse("tensura:black_flame")).orElseThrow();
		// learned() sets NoMagiculeCost on new instances; removing it here comes before the
		// grantability check below.
		source.getOrCreateTag().remove("NoMagiculeCost");
		check((Boolean) granting.getMethod("isValidSkillInstance", ManasSkillInstance.class,
				LivingEntity.class).invoke(null, source, player),
				"Better Subs fixture supplies a genuinely grantable permanent native skill");
		grant(player, gluttony, source, constructor, handle);
		check(gluttony.getCoolDown(mode) == nativeCD,
				"actual Better Subs granting packet assigns its native provide cooldown");
		change(previous, gluttony, mode, 13.0D); gluttony.setCoolDown(0, mode);
		grant(player, gluttony, source, constructor, handle);
		check(gluttony.getCoolDown(mode) == 13,
				"actual Better Subs granting packet honors the configured Gluttony provide CD");
		assignmentContext(gluttony, mode, nativeCD);
		String observation = FrameworkHooks.observedContext(gluttony.getSkillId().toString(), mode);
		// A fresh subordinate that has not been given the skill, so the emptiness check below can
		// only pass if the packet refused the grant.
		Mob blocked = subordinate(player);
		handle.invoke(constructor.newInstance(blocked.getUUID(), source.getSkillId(),
				gluttony.getSkillId()), context(player));
		check(SkillAPI.getSkillsFrom(blocked).getSkill(source.getSkill()).isEmpty()
				&& gluttony.getCoolDown(mode) == 13,
				"actual Better Subs granting packet still refuses a grant during configured cooldown");
		// One tick takes the provide mode from 13 to 12.
		timers(player);
		check(gluttony.getCoolDown(mode) == 12
				&& observation.equals(FrameworkHooks.observedContext(gluttony.getSkillId().toString(), mode)),
				"Better Subs provide CD uses the unmodified native countdown");
		change(previous, gluttony, mode, 0.0D); gluttony.setCoolDown(0, mode);
		grant(player, gluttony, source, constructor, handle);
		check(gluttony.getCoolDown(mode) == 0,
				"actual Better Subs granting packet supports zero fixed provide CD");
		change(previous, gluttony, mode, null);
		grant(player, gluttony, source, constructor, handle);
		check(gluttony.getCoolDown(mode) == nativeCD,
				"actual Better Subs granting packet restores native provide CD after withdrawal");
		gluttony.setCoolDown(0, mode);
		FrameworkControl.LOG.info("FRAMEWORK_CONTROL_BETTER_SUBS_COOLDOWN_PASS gluttony_provide "
				+ "actual_grant_packet native fixed zero countdown restore");
	}

	/**
	 * Spawns a new subordinate per call, so the skill being present afterwards can only come from
	 * this packet; energy is topped up on both sides just before the handle.
	 */
	private static void grant(ServerPlayer player, ManasSkillInstance gluttony,
			ManasSkillInstance source, Constructor<?> constructor, Method handle) throws Exception {
		Mob target = subordinate(player);
		energy(player); energy(target);
		handle.invoke(constructor.newInstance(target.getUUID(), source.getSkillId(),
				gluttony.getSkillId()), context(player));
		check(SkillAPI.getSkillsFrom(target).getSkill(source.getSkill()).isPresent(),
				"actual Better Subs queued packet grants the skill to an owned nonplayer subordinate");
	}

	/**
	 * Creates a tensura:direwolf with no AI and persistence required, 2 blocks along +x from the
	 * player, adds it to the level and then makes the player its permanent owner. The run's
	 * cleanup discards it because its UUID was not in the starting set.
	 */
	private static Mob subordinate(ServerPlayer player) throws Exception {
		Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("tensura:direwolf"))
				.create(player.serverLevel());
		if (!(entity instanceof Mob target)) throw new AssertionError("Missing native subordinate fixture");
		target.setNoAi(true); target.setPersistenceRequired();
		target.setPos(player.position().add(2.0D, 0.0D, 0.0D));
		check(player.serverLevel().addFreshEntity(target),
				"native subordinate enters the real server entity lifecycle");
		TensuraStorages.getExistenceFrom(target).setPermanentOwner(player.getUUID());
		check(SubordinateHelper.isSubordinate(player, target),
				"native subordinate ownership matches the granting player");
		energy(target); return target;
	}

	/**
	 * Returns the instance already in storage when there is one, so repeated calls share a single
	 * instance. Otherwise it refills energy, creates a default instance tagged NoMagiculeCost, and
	 * asserts that storage accepted it.
	 */
	private static ManasSkillInstance learned(ServerPlayer owner, String id) throws Exception {
		ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
		if (skill == null) throw new AssertionError("Missing actual registered skill: " + id);
		Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(owner).getSkill(skill);
		if (existing.isPresent()) return existing.get();
		// Energy is refilled before learning, and for players this also fills Mysticism soul
		// energy when that mod is loaded.
		energy(owner); ManasSkillInstance instance = skill.createDefaultInstance();
		instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
		check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()),
				"native storage learns menu fixture " + id);
		return instance;
	}

	/**
	 * Minimal packet context for the fake player. Because queue runs the action at once,
	 * everything a packet handle queues has finished by the time handle returns, which lets each
	 * check read results right after the call.
	 */
	private static NetworkManager.PacketContext context(ServerPlayer player) {
		return new NetworkManager.PacketContext() {
			@Override
			public ServerPlayer getPlayer() { return player; }
			// Runs queued work immediately, but only on the server thread
			@Override
			public void queue(Runnable action) {
				if (!player.server.isSameThread()) {
					throw new AssertionError("Packet callback must run on the real server thread");
				}
				action.run();
			}
			@Override
			public Env getEnvironment() { return Env.SERVER; }
			@Override
			public RegistryAccess registryAccess() { return player.registryAccess(); }
		};
	}

	// Drives one tick of the framework's private skill timer through reflection
	private static void timers(ServerPlayer player) throws Exception {
		// Looked up on every call and invoked with a null receiver as a static method; each call
		// lowers every active mode by one, as the 9→8 and 11→10 checks show.
		Method tick = Class.forName("io.github.manasmods.manascore.skill.impl.SkillStorage").getDeclaredMethod(
				"checkSkillTimers", LivingEntity.class, Skills.class);
		tick.setAccessible(true); tick.invoke(null, player, SkillAPI.getSkillsFrom(player));
	}

	/**
	 * Sets the base MAX_AURA and MAX_MAGICULE to 1,000,000 through the mixin accessor and marks
	 * them dirty. It then sets current aura and magicule to the same value, and for players with
	 * Mysticism loaded it writes and reads back 1,000,000,000 soul energy.
	 */
	private static void energy(LivingEntity owner) throws Exception {
		for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
			AttributeInstance attribute = owner.getAttribute(holder);
			if (attribute == null) throw new AssertionError("Missing native menu fixture energy attribute");
			FrameworkControlAttributeAccess access = (FrameworkControlAttributeAccess) attribute;
			access.frameworkControl$base(1_000_000.0D); access.frameworkControl$dirty();
		}
		IExistence existence = TensuraStorages.getExistenceFrom(owner);
		existence.setAura(1_000_000.0D); existence.setMagicule(1_000_000.0D); existence.markDirty();
		if (owner instanceof ServerPlayer && Platform.isModLoaded("mysticism")) {
			Class<?> storages = Class.forName("io.github.Memoires.mysticism.storage.MysticismStorages");
			Object wallet = storages.getMethod("getSoulEnergyFrom", LivingEntity.class)
				.invoke(null, owner);
			Class<?> soulEnergy = Class.forName(
				"io.github.Memoires.mysticism.storage.soulEnergy.ISoulEnergy");
			if (wallet == null) throw new AssertionError(
				"Missing installed Mysticism player SoulEnergy fixture wallet");
			soulEnergy.getMethod("setSoulEnergy", double.class).invoke(wallet, 1_000_000_000.0D);
			soulEnergy.getMethod("markDirty").invoke(wallet);
			check(((Double) soulEnergy.getMethod("getSoulEnergy").invoke(wallet))
					.doubleValue() == 1_000_000_000.0D,
					"optional Mysticism fixture has real SoulEnergy for native unique-skill acquisition");
		}
	}

	/**
	 * Passes only if the latest observation for this skill and mode is tagged "scope=assignment;"
	 * and records nativeValue. For example, black_flame written with 47 under a rule of 17 must
	 * show 47 observed.
	 */
	private static void assignmentContext(ManasSkillInstance instance, int mode, int nativeValue) {
		String context = FrameworkHooks.observedContext(instance.getSkillId().toString(), mode);
		check(context != null && context.contains("scope=assignment;")
				&& Integer.valueOf(nativeValue).equals(FrameworkHooks
						.observed(instance.getSkillId().toString(), mode)),
				"menu or packet CD observation records the native assignment outside a skill callback");
	}

	/**
	 * Builds the key "skill:<id>" with field "cd.<mode>" and saves the current rule value only on
	 * the first change of that key, so the final restore goes back to the state before the run;
	 * null withdraws the rule.
	 */
	private static void change(Map<Rule, Double> previous, ManasSkillInstance instance, int mode,
			Double value) throws Exception {
		Rule rule = new Rule("skill:" + instance.getSkillId(), "cd." + mode);
		if (!previous.containsKey(rule)) previous.put(rule,
				FrameworkControl.rules().get(rule.entry(), rule.field()));
		edit(rule, value);
	}

	private static void edit(Rule rule, Double value) throws Exception {
		// Reads the current revision immediately before each edit, so consecutive edits each pass
		// the latest revision.
		FrameworkControl.edit(2, FrameworkControl.rules().revision(), rule.entry(), rule.field(), value,
				"menu-cooldown-smoke");
	}

	/**
	 * Throws on the first failed condition, so later steps are skipped while run's finally still
	 * restores rules and removes entities; passing labels are logged.
	 */
	private static void check(boolean condition, String label) {
		if (!condition) throw new AssertionError(label);
		FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
	}
}
