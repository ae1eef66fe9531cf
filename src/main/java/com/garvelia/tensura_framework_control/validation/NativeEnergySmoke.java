/*
 * Runs an in-world smoke test on a live server, checking that framework energy rules change what
 * skills really charge in Aura and Magicule. The rules must leave native cost getters, projectile
 * damage, projectile energy attribution and unrelated payments alone. run spawns an invulnerable
 * no-AI zombie, gives it large energy pools and real learned skills, and drives actual casts, held
 * callbacks and payment checks while editing rules through FrameworkControl. Edits made through
 * change record each rule's first prior value in a shared map, which run's finally block restores
 * in reverse order before discarding the entities the run spawned. Each check either logs a pass
 * line or throws AssertionError, so the first mismatch ends the run.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.authlib.GameProfile;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only harness; the private constructor keeps it from being instantiated.
 */
public final class NativeEnergySmoke {
    private NativeEnergySmoke() {}

    /**
     * Entry point for the energy smoke run. It refuses to run unless the run is opted in and the
     * world folder has the disposable prefix. It then picks one of two paths from whether the
     * catalog marks Aura Slash's mode-0 Aura field editable. The read-only path checks refusals
     * and unchanged native payments, then returns early. The managed path runs every payment
     * scenario in order. Each scenario withdraws its own rules by setting them to null at its end.
     * The finally block still restores the rules and removes spawned entities on either path or on
     * failure.
     */
    public static void run(MinecraftServer server) throws Exception {
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // The client fixture counts only when the client pack property is set and
        // ProductionClientPaths reports it is configured. Only then is the world folder verified
        // against it.
        boolean clientFixture = Boolean.getBoolean("tensura_framework_control.client.pack.smoke")
                && ProductionClientPaths.configured();
        if (clientFixture) ProductionClientPaths.verifyWorld(world);
        // Both conditions must hold to continue: an opt-in (the smoke property or the client
        // fixture) and a folder name beginning with "framework-control-". For example, the smoke
        // property set on a folder named "world" still throws here.
        if ((!Boolean.getBoolean("tensura_framework_control.smoke") && !clientFixture)
                || !world.getFileName().toString().startsWith("framework-control-")) {
            throw new IllegalStateException("Native energy smoke requires an opted-in disposable framework-control-* world");
        }
        // Snapshot of the UUIDs already present, so cleanup removes only entities this run
        // created.
        Set<UUID> original = entities(server);
        // Insertion order records the order of first edits, which cleanup reverses. Each value is
        // the rule's setting before the run first touched it, or null if there was none.
        Map<Rule, Double> previous = new LinkedHashMap<>();
        // create can return null, so the fixture is checked before use.
        Zombie owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) {
            throw new AssertionError("Missing native energy fixture");
        }
        // No AI, persistence and invulnerability keep the fixture alive and in place across many
        // casts. It is placed three blocks above the centre of the world spawn.
        owner.setNoAi(true);
        owner.setPersistenceRequired();
        owner.setInvulnerable(true);
        owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0.0, 3, 0.0));
        try {
            // addFreshEntity must report success so the zombie takes part in normal world ticking
            // and lookups.
            check(server.overworld().addFreshEntity(owner), "energy fixture enters real native lifecycle");
            // Raises the maximum energy attributes before filling the pools, so later large
            // refills fit.
            initializeEnergy(owner);
            ManasSkillInstance slash = learned(owner, "tensura:aura_slash");
            ManasSkillInstance flame = learned(owner, "tensura:black_flame");
            ManasSkillInstance predator = learned(owner, "tensura:predator");
            // The first browsing pass runs before any rule is edited, to show catalog and getter
            // queries spend nothing on a clean state.
            queries(server, owner, slash, flame, predator);
            CatalogEntry slashRow = row(server, slash);
            // Whether this one field is editable is the switch between the managed and read-only
            // test paths below.
            CatalogEntry.Field auraField = field(slashRow, "energy_aura.0");
            boolean mysticism = Platform.isModLoaded("mysticism");
            // With the mysticism addon loaded, editability is required rather than optional, so
            // the replacement dispatcher can never quietly take the read-only path.
            if (mysticism) {
                check(auraField.editable(), "installed replacement dispatcher exposes real common cost management");
            }
            // Read-only path: only the refusals and unchanged native payments are checked, then
            // the method returns. The finally block still runs.
            if (!auraField.editable()) {
                unsupported(server, owner, slash, flame, predator);
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_ENERGY_UNSUPPORTED_PASS native_payments read_only forged_rejection queries_no_spend");
                return;
            }
            // The managed path also needs Black Flame's mode 1 Magicule field editable, because
            // that mode is the one cast below.
            check(field(row(server, flame), "energy_magicule.1").editable(),
                    "native mode-index payer exposes Magicule management");
            // The scenarios run in a fixed order. Each one sets its own rules and sets them back
            // to null at its end, so the next starts from native costs.
            nativeAndConfiguredCasts(server, owner, slash, flame, previous);
            atomicRefusal(owner, slash, previous);
            learningAndHeld(server, owner, slash, flame, previous);
            // Only one of these two payer suites runs. The mysticism suite covers the addon's
            // replacement dispatcher, and the other covers the native Magic payer.
            if (mysticism) {
                mysticismPayers(server, owner, slash, previous);
            } else {
                magicPayer(server, owner, previous);
            }
            // Costs of 800,000 far exceed the 11 Aura and 13 Magicule the creative player holds.
            // Only the Creative bypass lets that payment pass.
            change(previous, slash, "energy_aura.0", 800_000.0D);
            change(previous, slash, "energy_magicule.0", 800_000.0D);
            creative(server, slash);
            // A null value withdraws the rule, returning the field to native behaviour.
            change(previous, slash, "energy_aura.0", null);
            change(previous, slash, "energy_magicule.0", null);
            // A second browsing pass after many edits and payments must still spend nothing and
            // leave observations untouched.
            queries(server, owner, slash, flame, predator);
            Balance before = balance(owner);
            FrameworkControl.reload();
            // Reloading rules must leave the live wallet exactly as it was; the comparison is
            // exact on both doubles.
            equal(balance(owner), before, "energy rule reload does not refill or deduct energy");
            FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_NATIVE_ENERGY_PASS actual_casts fixed multiplier per_mode getters_unchanged damage_unchanged atomic_refusal creative learning held queries_no_spend reload_no_refill reset dispatcher={}",
                    mysticism ? "replacement" : "native");
        } finally {
            // Each rule is restored to its pre-run value in reverse order of first edit. The inner
            // try/finally still removes entities if a restore edit throws.
            List<Rule> rules = new ArrayList<>(previous.keySet());
            Collections.reverse(rules);
            try {
                for (Rule rule : rules) {
                    edit(rule, previous.get(rule));
                }
            } finally {
                // Removes projectiles and any other non-player entity the run spawned. Players are
                // skipped even when new.
                for (Entity entity : entityList(server)) {
                    if (!original.contains(entity.getUUID()) && !(entity instanceof Player)) {
                        entity.discard();
                    }
                }
                owner.discard();
            }
        }
    }

    /**
     * Compares real native casts with casts under configured rules. Aura Slash mode 0 with base 24
     * × 2.5 gives 60 Aura, and base 17 × 1.5 gives 25.5 Magicule. Black Flame mode 1 with 31 × 2
     * gives 62 Magicule, and a multiplier of 3 alone gives three times the native cost. It also
     * shows that getters, damage and attribution stay native, that an unconfigured mode keeps its
     * own cost, and that bad or unprivileged edits are refused.
     */
    private static void nativeAndConfiguredCasts(MinecraftServer server, Zombie owner, ManasSkillInstance slash,
                                                 ManasSkillInstance flame, Map<Rule, Double> previous) throws Exception {
        TensuraSkill auraSkill = (TensuraSkill) slash.getSkill();
        TensuraSkill flameSkill = (TensuraSkill) flame.getSkill();
        // Fixed equipment so native and configured casts run under the same conditions, letting
        // their damage be compared exactly.
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        owner.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Native reference costs are read before any rule is set. Later assertions compare against
        // these values.
        double nativeAura = auraSkill.getAuraCost(owner, slash, 0);
        double nativeMagicule = flameSkill.getMagiculeCost(owner, flame, 1);
        check(nativeAura > 0.0D && nativeMagicule > 0.0D,
                "real current native configuration supplies positive Aura and Magicule costs");
        // Large pools so no cast in this method is refused for lack of energy.
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        Shot nativeSlash = cast(server, owner, slash, 0);
        cost(nativeSlash, nativeAura, auraSkill.getMagiculeCost(owner, slash, 0), "real native Aura Slash cast");
        Shot nativeFlame = cast(server, owner, flame, 1);
        cost(nativeFlame, flameSkill.getAuraCost(owner, flame, 1), nativeMagicule, "real native Black Flame Ball cast");
        // Rule keys end in the mode index, so ".0" applies only to Aura Slash's mode 0.
        change(previous, slash, "energy_aura.0", 24.0D);
        change(previous, slash, "energy_aura_multiplier.0", 2.5D);
        change(previous, slash, "energy_magicule.0", 17.0D);
        change(previous, slash, "energy_magicule_multiplier.0", 1.5D);
        // Public getters must keep returning the native value while the rules are active. Only the
        // actual payment changes.
        close(auraSkill.getAuraCost(owner, slash, 0), nativeAura,
                "public Aura getter retains native gameplay value");
        // The configured 25.5 Magicule payment must not show up in the getter, which stays at its
        // native zero.
        close(auraSkill.getMagiculeCost(owner, slash, 0), 0.0D,
                "zero native Magicule getter remains zero despite configured payment");
        Shot configuredSlash = cast(server, owner, slash, 0);
        // 24 × 2.5 = 60 and 17 × 1.5 = 25.5. A second application of the multiplier would give 150
        // and 38.25 and fail here.
        cost(configuredSlash, 60.0D, 25.5D,
                "fixed costs multiply once at the actual native payer");
        // Reads the last payment observation recorded by the hooks for this skill, mode and Aura
        // channel.
        SkillEnergyHooks.Observation observedAura = SkillEnergyHooks.observed(
                slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA);
        // The observation must keep the native cost separate from the configured payment base of
        // 60. A cast carries a call multiplier of 1.0, and the context tag must name the mastery
        // stage.
        check(observedAura != null
                        && observedAura.nativeCost() == nativeAura
                        && observedAura.paymentBase() == 60.0D
                        && observedAura.callMultiplier() == 1.0F
                        && observedAura.context().contains("stage=mastery"),
                "actual native payment observation distinguishes its native reference from configured payment input");
        // Damage is compared exactly, as floats, against the native cast, so any change from the
        // rule edits fails.
        check(configuredSlash.damage == nativeSlash.damage
                        && configuredSlash.secondary == nativeSlash.secondary,
                "Aura rule edits preserve real native projectile damage");
        // The projectile's own recorded AP and MP costs must also stay native even though the
        // wallet paid configured amounts.
        check(configuredSlash.attributedAura == nativeSlash.attributedAura
                        && configuredSlash.attributedMagicule == nativeSlash.attributedMagicule,
                "Aura rule edits preserve native projectile damage-source energy attribution");
        change(previous, flame, "energy_magicule.1", 31.0D);
        change(previous, flame, "energy_magicule_multiplier.1", 2.0D);
        close(flameSkill.getMagiculeCost(owner, flame, 1), nativeMagicule,
                "public Magicule getter retains native gameplay value");
        Shot configuredFlame = cast(server, owner, flame, 1);
        // Black Flame mode 1 pays 31 × 2 = 62 Magicule and no Aura.
        cost(configuredFlame, 0.0D, 62.0D,
                "actual named Black Flame Ball applies configured Magicule cost");
        check(configuredFlame.damage == nativeFlame.damage
                        && configuredFlame.secondary == nativeFlame.secondary,
                "Magicule rule edits preserve native flame and secondary projectile damage");
        check(configuredFlame.attributedAura == nativeFlame.attributedAura
                        && configuredFlame.attributedMagicule == nativeFlame.attributedMagicule,
                "Magicule rule edits preserve native projectile damage-source energy attribution");
        Balance before = balance(owner);
        // Mode 3 has no rule, so its payment must succeed and deduct exactly the native Magicule
        // getter value for mode 3.
        check(!EnergyHelper.isOutOfEnergy(owner, flame, 3), "separate native Black Flame mode can pay");
        paid(owner, before, 0.0D, flameSkill.getMagiculeCost(owner, flame, 3),
                "another mode retains its own unconfigured native cost");
        // With the base withdrawn but the multiplier kept, the native cost is scaled: native × 3.
        change(previous, flame, "energy_magicule.1", null);
        change(previous, flame, "energy_magicule_multiplier.1", 3.0D);
        cost(cast(server, owner, flame, 1), 0.0D, nativeMagicule * 3.0D,
                "multiplier-only rule applies current native cost");
        change(previous, flame, "energy_magicule_multiplier.1", null);
        // With both rules withdrawn, the real cast pays the unmodified native cost again.
        cost(cast(server, owner, flame, 1), 0.0D, nativeMagicule,
                "withdrawal restores the real native cast cost");
        // Negative and NaN values are refused even with permission 2. The third call uses a valid
        // value at permission 0 to show the edit is refused for lack of privilege.
        rejected(server, owner, slash, "energy_aura.0", -1.0D, 2, "negative energy rule");
        rejected(server, owner, slash, "energy_aura.0", Double.NaN, 2, "non-finite energy rule");
        rejected(server, owner, slash, "energy_aura.0", 10.0D, 0, "unprivileged forged energy edit");
    }

    /**
     * Shows that a refused payment deducts nothing from either wallet, and that explicit zeros are
     * honoured rather than replaced by native costs. The rules again give 60 Aura and 25.5
     * Magicule. With 100 Aura and 25 Magicule, the Magicule shortfall of 0.5 refuses payment and
     * the 100 Aura is kept. With 59 Aura and 100 Magicule, the one-point Aura shortfall refuses
     * payment.
     */
    private static void atomicRefusal(Zombie owner, ManasSkillInstance slash,
                                      Map<Rule, Double> previous) throws Exception {
        change(previous, slash, "energy_aura.0", 24.0D);
        change(previous, slash, "energy_aura_multiplier.0", 2.5D);
        change(previous, slash, "energy_magicule.0", 17.0D);
        change(previous, slash, "energy_magicule_multiplier.0", 1.5D);
        energy(owner, 100.0D, 25.0D);
        Balance before = balance(owner);
        check(EnergyHelper.isOutOfEnergy(owner, slash, 0), "native payer refuses insufficient configured Magicule");
        equal(balance(owner), before, "Magicule refusal consumes neither Aura nor Magicule");
        energy(owner, 59.0D, 100.0D);
        before = balance(owner);
        check(EnergyHelper.isOutOfEnergy(owner, slash, 0), "native payer refuses insufficient configured Aura");
        equal(balance(owner), before, "Aura refusal consumes neither Aura nor Magicule");
        change(previous, slash, "energy_aura.0", 0.0D);
        change(previous, slash, "energy_magicule.0", 0.0D);
        // Empty wallets make the zero-cost cases meaningful, since any positive fallback cost
        // would be refused.
        energy(owner, 0.0D, 0.0D);
        before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "explicit zero costs allow a native zero-energy payment");
        equal(balance(owner), before, "zero configured costs deduct nothing");
        change(previous, slash, "energy_aura.0", 24.0D);
        change(previous, slash, "energy_magicule.0", 17.0D);
        // Bases stay positive (24 and 17) while the multipliers are zero, so 24 × 0 = 0 and 17 × 0
        // = 0. The wallets are still 0/0 from above, so a fallback to native costs would be
        // refused.
        change(previous, slash, "energy_aura_multiplier.0", 0.0D);
        change(previous, slash, "energy_magicule_multiplier.0", 0.0D);
        before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "explicit zero multipliers allow a native zero-energy payment");
        equal(balance(owner), before, "zero rule multipliers never fall back to positive native costs");
        // Withdraws every rule this method set, so later scenarios start from native costs.
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, slash, "energy_magicule.0", null);
        change(previous, slash, "energy_magicule_multiplier.0", null);
    }

    /**
     * Covers two other payers: learning progress and the held-skill maintenance loop. For
     * learning, 8 × 1.25 = 10 Aura, which the native learning-stage multiplier for mode 0 then
     * scales. For holding, Black Flame mode 0 pays 9 × 2 = 18 Magicule at tick 0, nothing at tick
     * 1, and 18 again at tick 20.
     */
    private static void learningAndHeld(MinecraftServer server, Zombie owner,
                                        ManasSkillInstance slash, ManasSkillInstance flame,
                                        Map<Rule, Double> previous) throws Exception {
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        TensuraSkill auraSkill = (TensuraSkill) slash.getSkill();
        // A fresh instance that is never given to the owner's storage. Mastery is set to -10 to
        // put it in the learning-stage cost path.
        ManasSkillInstance learning = auraSkill.createDefaultInstance();
        learning.setMastery(-10.0D);
        change(previous, slash, "energy_aura.0", 8.0D);
        change(previous, slash, "energy_aura_multiplier.0", 1.25D);
        Balance before = balance(owner);
        double mastery = learning.getMastery();
        // addLearnPoint must return true and raise mastery by exactly 1.0. The rule only changes
        // the Aura paid.
        check(auraSkill.addLearnPoint(learning, owner, 0, 1.0D),
                "real native addLearnPoint accepts earned learning progress");
        // The expected Aura is the rule result of 10 times the native learning multiplier, so the
        // native multiplier is applied after the rule.
        paid(owner, before, 10.0F * auraSkill.getLearningCostMultiplier(0), 0.0D,
                "native learning-stage cost multiplier remains applied after the rule multiplier");
        close(learning.getMastery(), mastery + 1.0D, "energy management leaves learning increment unchanged");
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, flame, "energy_magicule.0", 9.0D);
        change(previous, flame, "energy_magicule_multiplier.0", 2.0D);
        before = balance(owner);
        // Tick 0 starts the held effect and must make one initial payment of 18 Magicule.
        check(flame.onHeld(owner, 0, 0), "real native Black Flame held callback creates breath");
        paid(owner, before, 0.0D, 18.0D, "held callback applies a single initial configured payment");
        before = balance(owner);
        // Tick 1 lies between payment ticks, so the balance must not move.
        check(flame.onHeld(owner, 1, 0), "native held breath continues between payment ticks");
        equal(balance(owner), before, "native maintenance frequency is preserved between payment ticks");
        before = balance(owner);
        // Tick 20 is the next payment point and must charge exactly one more 18.
        check(flame.onHeld(owner, 20, 0), "native held breath reaches its next payment tick");
        paid(owner, before, 0.0D, 18.0D, "native maintenance payment applies once at its own next interval");
        change(previous, flame, "energy_magicule.0", null);
        change(previous, flame, "energy_magicule_multiplier.0", null);
    }

    /**
     * Runs only with the mysticism addon and tests its replacement dispatcher. The addon breath
     * pays 19 × 2 = 38 Magicule per payment tick. With Aura Slash set to 8 × 1.5 = 12 Aura and 10
     * × 2 = 20 Magicule, a call multiplier of 0.25 gives 3 and 5. Presets, toggles and effects
     * that modify costs are then checked after the rule result. The deferred-energy ledger, which
     * records debt and settles it on effect removal, is checked last, before replacementMagic.
     */
    private static void mysticismPayers(MinecraftServer server, Zombie owner,
                                        ManasSkillInstance slash,
                                        Map<Rule, Double> previous) throws Exception {
        ManasSkillInstance breath = learned(owner, "mysticism:cryogenic_cessation");
        check(field(row(server, breath), "energy_magicule.0").editable(),
                "registered addon skill exposes its common payment mode");
        // The native breath cost is taken before any rule exists; it becomes the expected payment
        // once the rule is withdrawn.
        double nativeBreath = ((TensuraSkill) breath.getSkill()).getMagiculeCost(owner, breath, 0);
        check(nativeBreath > 0.0D, "real addon breath has a positive native cost");
        change(previous, breath, "energy_magicule.0", 19.0D);
        change(previous, breath, "energy_magicule_multiplier.0", 2.0D);
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        Balance before = balance(owner);
        check(breath.onHeld(owner, 0, 0), "actual addon Ice Breath held callback accepts managed payment");
        paid(owner, before, 0.0D, 38.0D, "addon held callback pays its configured cost once");
        before = balance(owner);
        check(breath.onHeld(owner, 1, 0), "addon held callback continues between payment ticks");
        equal(balance(owner), before, "addon maintenance frequency stays unchanged between payment ticks");
        before = balance(owner);
        check(breath.onHeld(owner, 20, 0), "addon held callback reaches its next payment tick");
        paid(owner, before, 0.0D, 38.0D, "addon maintenance pays once at its native next interval");
        change(previous, breath, "energy_magicule.0", null);
        change(previous, breath, "energy_magicule_multiplier.0", null);
        before = balance(owner);
        // A mode-index payment with no rules must deduct the breath's native cost and no Aura.
        check(!EnergyHelper.isOutOfEnergy(owner, breath, 0),
                "withdrawn addon rule permits the actual native payment");
        paid(owner, before, 0.0D, nativeBreath, "withdrawn addon rule restores its native configured cost");
        change(previous, slash, "energy_aura.0", 8.0D);
        change(previous, slash, "energy_aura_multiplier.0", 1.5D);
        change(previous, slash, "energy_magicule.0", 10.0D);
        change(previous, slash, "energy_magicule_multiplier.0", 2.0D);
        before = balance(owner);
        // 12 × 0.25 = 3 Aura and 20 × 0.25 = 5 Magicule. Rule and call multipliers both apply
        // exactly once, before downstream modifiers.
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0, 0.25F),
                "replacement dispatcher accepts a native fractional call multiplier");
        paid(owner, before, 3.0D, 5.0D,
                "rule and call multipliers apply once before installed downstream modifiers");
        before = balance(owner);
        // Direct-amount payments take raw figures, so 7 Aura and 11 Magicule must be deducted
        // unchanged, without picking up the mode context from the previous call.
        check(!EnergyHelper.isOutOfEnergy(owner, 7.0D, 11.0D),
                "direct-amount payment remains available after a managed mode payment");
        paid(owner, before, 7.0D, 11.0D,
                "managed mode context cannot leak into unrelated direct-amount payments");
        before = balance(owner);
        // This drain reports a value that must be 0.0 and deduct exactly 13 Magicule, untouched by
        // Aura Slash's rules.
        close(EnergyHelper.isOutOfMagiculeConsuming(owner, 13.0D), 0.0D,
                "unrelated consuming drain can pay its original amount");
        paid(owner, before, 0.0D, 13.0D,
                "mode cost rules never capture unrelated storage drains");
        ManasSkillInstance spiritualist = learned(owner, "mysticism:spiritualist");
        IAbility ability = TensuraStorages.getAbilityFrom(owner);
        // Putting the skill in preset slot 0 makes its cost modifiers apply. The finally block
        // removes it from presets, so later cases run without the discount.
        ability.setAbilitySlot(0, spiritualist.getSkill(), 0);
        try {
            check(ability.isAbilityInActivePreset(spiritualist.getSkill()),
                    "real addon discount skill enters the active native preset");
            // The expected cost runs the rule result (12 Aura, 20 Magicule) through the addon
            // helper twice. This matches the two modifier passes the checks below require.
            double expectedAura = modifiedTwice(owner, "modifyApEnergyCost", 12.0D);
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0D);
            // Both expected values must lie strictly between zero and the rule result, proving the
            // discount really reduces costs before the payment is checked.
            check(expectedAura > 0.0D && expectedAura < 12.0D
                            && expectedMagicule > 0.0D && expectedMagicule < 20.0D,
                    "actual installed preset modifiers reduce both energy channels");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains installed preset discount");
            paid(owner, before, expectedAura, expectedMagicule,
                    "installed preset discount keeps its original two-stage ordering");
        } finally {
            ability.removeSkillFromPresets(spiritualist.getSkill());
        }
        ManasSkillInstance reducer = learned(owner, "mysticism:reducer");
        // The toggled flag is set and onToggleOn called; the finally block reverses both. Only
        // Magicule is expected to change, so Aura stays at the rule's 12.
        reducer.setToggled(true);
        reducer.onToggleOn(owner);
        try {
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0D);
            check(expectedMagicule > 0.0D && expectedMagicule < 20.0D,
                    "actual toggled addon modifier reduces Magicule consumption");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains toggled addon reduction");
            paid(owner, before, 12.0D, expectedMagicule,
                    "toggled reduction remains downstream of configured cost");
        } finally {
            reducer.setToggled(false);
            reducer.onToggleOff(owner);
        }
        // The pressure effect must raise both costs above 12 and 20, and the payment must match
        // those raised values.
        Holder<MobEffect> pressure = effect("mysticism:pressure");
        check(owner.addEffect(new MobEffectInstance(pressure, 200, 0, false, false)),
                "actual addon pressure effect is installed");
        try {
            double expectedAura = modifiedTwice(owner, "modifyApEnergyCost", 12.0D);
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0D);
            check(expectedAura > 12.0D && expectedMagicule > 20.0D,
                    "actual installed pressure modifier increases both costs");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains installed pressure conversion");
            paid(owner, before, expectedAura, expectedMagicule,
                    "pressure conversion retains its original downstream ordering");
        } finally {
            owner.removeEffect(pressure);
        }
        // Stillness must zero both costs even though rules set them positive; the balance is
        // compared exactly.
        Holder<MobEffect> stillness = effect("mysticism:stillness");
        check(owner.addEffect(new MobEffectInstance(stillness, 200, 0, false, false)),
                "actual addon stillness effect is installed");
        try {
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "installed zero-cost effect overrides positive managed costs");
            equal(balance(owner), before,
                    "stillness preserves both native wallets despite positive rules");
        } finally {
            owner.removeEffect(stillness);
        }
        ManasSkillInstance constant = learned(owner, "mysticism:constant");
        Holder<MobEffect> constantEffect = effect("mysticism:constant_energy");
        check(owner.addEffect(new MobEffectInstance(constantEffect, 200, 0, false, false)),
                "actual deferred-energy effect is installed");
        // Wallets are refilled before reading the ledger, so the later settlement is measured
        // against a known, fixed starting balance.
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        // The ledger lives in the constant skill's instance tag. Its Aura and Magicule entries are
        // read now and again after each step, so only the change since this point is checked.
        CompoundTag ledger = constant.getOrCreateTag();
        double initialAura = ledger.getDouble("ConstantEnergyAPCost");
        double initialMagicule = ledger.getDouble("ConstantEnergyMPCost");
        before = balance(owner);
        try {
            // Two managed payments go in, one with call multiplier 0.5 and one without. Under this
            // effect, neither may touch the wallets; the ledger entries must instead rise by 36
            // and 60.
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0, 0.5F),
                    "actual deferred-energy dispatcher accepts managed fractional payment");
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "actual deferred-energy dispatcher accepts the next managed payment");
            equal(balance(owner), before,
                    "deferred-energy effect records managed inputs without immediate wallet deductions");
            close(ledger.getDouble("ConstantEnergyAPCost") - initialAura, 36.0D,
                    "native deferred Aura ledger records configured base and call multiplier exactly once");
            close(ledger.getDouble("ConstantEnergyMPCost") - initialMagicule, 60.0D,
                    "native deferred Magicule ledger records configured base and call multiplier exactly once");
            // Browsing and reloading while debt is pending must neither settle it nor add to it;
            // both deltas must stay at 36 and 60.
            queries(server, owner, slash, breath, constant);
            FrameworkControl.reload();
            equal(balance(owner), before, "reloading deferred-energy rules cannot settle or refill a wallet");
            close(ledger.getDouble("ConstantEnergyAPCost") - initialAura, 36.0D,
                    "browsing and reload cannot duplicate deferred Aura debt");
            close(ledger.getDouble("ConstantEnergyMPCost") - initialMagicule, 60.0D,
                    "browsing and reload cannot duplicate deferred Magicule debt");
        } finally {
            owner.removeEffect(constantEffect);
        }
        // Removing the effect must deduct the whole ledger from the wallets once, including any
        // amount present before the two payments, and reset both entries to zero.
        paid(owner, before, initialAura + 36.0D, initialMagicule + 60.0D,
                "native effect removal settles the configured deferred debts once");
        close(ledger.getDouble("ConstantEnergyAPCost"), 0.0D,
                "native removal resets settled Aura ledger");
        close(ledger.getDouble("ConstantEnergyMPCost"), 0.0D,
                "native removal resets settled Magicule ledger");
        // Withdraws Aura Slash's rules before the Magic case under the replacement dispatcher.
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, slash, "energy_magicule.0", null);
        change(previous, slash, "energy_magicule_multiplier.0", null);
        replacementMagic(server, owner, previous);
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_MYSTICISM_ENERGY_PASS actual_addon_held rule_reset call_multiplier preset_discount toggled_discount pressure stillness constant_ledger settlement queries_no_spend reload_no_debt replacement_magic_native_behavior");
    }

    /**
     * Loads the addon helper class by name and calls one of its static modifiers (hence the null
     * receiver) on the cost, then calls it again on that result. For example, a modifier that
     * halved costs would turn 12 into 6 and then 3. The boxed Double result is unboxed for the
     * caller.
     */
    private static double modifiedTwice(LivingEntity owner, String method, double cost) throws Exception {
        Method modifier = Class.forName(
                "io.github.Memoires.mysticism.util.MysticismEnergyCostHelper")
                .getMethod(method, LivingEntity.class, double.class);
        return (Double) modifier.invoke(null, owner, ((Double) modifier.invoke(null, owner, cost)));
    }

    /**
     * Looks up the installed effect holder in the registry and throws AssertionError when the id
     * is not registered.
     */
    private static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(id))
                .orElseThrow(() -> new AssertionError("Missing real installed effect: " + id));
    }

    /**
     * Magic under the mysticism dispatcher. Fire Ball mode 0 is set to 37 × 2 = 74 Magicule, and
     * with a call multiplier of 0.5 the wallet pays 37. Unlike the native Magic payer, the wallet
     * pays directly and the held staff's EP must stay unchanged, even for an unlearnt spell.
     */
    private static void replacementMagic(MinecraftServer server, Zombie owner,
                                         Map<Rule, Double> previous) throws Exception {
        ManasSkillInstance spell = learned(owner, "tensura:fire_ball");
        check(spell.getSkill() instanceof Magic && field(row(server, spell), "energy_magicule.0").editable(),
                "native Magic mode remains manageable through its installed replacement dispatcher");
        change(previous, spell, "energy_magicule.0", 37.0D);
        change(previous, spell, "energy_magicule_multiplier.0", 2.0D);
        // Takes the first item in registry order that carries the spell-cast weapon tag, and
        // throws if the tag has no item. It is given 10,000 EP.
        ItemStack staff = BuiltInRegistries.ITEM.stream().map(ItemStack::new)
                .filter(stack -> stack.is(TensuraItemTags.SPELL_CAST_WEAPONS))
                .findFirst().orElseThrow(() -> new AssertionError(
                        "Native spell-cast weapon tag contains no item"));
        staff.set(TensuraDataComponents.EP_DURABILITY.get(), 10000.0D);
        owner.setItemSlot(EquipmentSlot.MAINHAND, staff);
        // The staff must be in active use so that getUseItem returns it for the EP reads below.
        owner.startUsingItem(InteractionHand.MAIN_HAND);
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        Balance before = balance(owner);
        double beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                "installed Magic dispatcher accepts its configured mode cost");
        paid(owner, before, 0.0D, 37.0D,
                "configured native Magic retains the installed direct-wallet dispatcher");
        close(owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D), beforeEP,
                "replacement dispatcher preserves its native weapon EP bypass");
        int removeTime = spell.getRemoveTime();
        try {
            // A remove time of -3 is used here as the unlearnt state. The original value is
            // restored in the finally block, together with the weapon and item-use state.
            spell.setRemoveTime(-3);
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                    "installed replacement accepts an unlearnt Magic instance");
            paid(owner, before, 0.0D, 37.0D,
                    "replacement dispatcher keeps its native unlearnt-Magic behavior");
        } finally {
            spell.setRemoveTime(removeTime);
            owner.stopUsingItem();
            owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        }
        change(previous, spell, "energy_magicule.0", null);
        change(previous, spell, "energy_magicule_multiplier.0", null);
    }

    /**
     * Native Magic payer tests, run without the addon. Fire Ball mode 0 is set to 37 × 2 = 74
     * Magicule and scaled by the entity's Magic cost attribute. A 0.5 call multiplier gives 37 ×
     * attribute from the wallet. A full call with a spell-cast weapon takes 74 × attribute from
     * weapon EP instead, and an added Aura rule of 40 × 1.5 = 60 must still be paid from the
     * wallet. A refusal must leave wallets and EP unchanged, and direct-amount payments ignore
     * mode rules.
     */
    private static void magicPayer(MinecraftServer server, Zombie owner,
                                   Map<Rule, Double> previous) throws Exception {
        ManasSkillInstance spell = learned(owner, "tensura:fire_ball");
        if (!(spell.getSkill() instanceof Magic magic)) {
            throw new AssertionError("Missing real Magic payer fixture");
        }
        change(previous, spell, "energy_magicule.0", 37.0D);
        change(previous, spell, "energy_magicule_multiplier.0", 2.0D);
        // The attribute value is read once here and assumed to stay the same for every expected
        // figure in this method.
        double magicMultiplier = owner.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        check(Double.isFinite(magicMultiplier) && magicMultiplier > 0.0D,
                "native Magic cost attribute is positive");
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        Balance before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                "native Magic mode-index entry accepts payment");
        paid(owner, before, 0.0D, 37.0D * magicMultiplier,
                "native call multiplier and Magic attribute multiplier each remain applied once");
        ItemStack staff = BuiltInRegistries.ITEM.stream().map(ItemStack::new)
                .filter(stack -> stack.is(TensuraItemTags.SPELL_CAST_WEAPONS))
                .findFirst().orElseThrow(() -> new AssertionError(
                        "Native spell-cast weapon tag contains no item"));
        staff.set(TensuraDataComponents.EP_DURABILITY.get(), 10000.0D);
        owner.setItemSlot(EquipmentSlot.MAINHAND, staff);
        owner.startUsingItem(InteractionHand.MAIN_HAND);
        check(owner.getUseItem().is(TensuraItemTags.SPELL_CAST_WEAPONS),
                "actual native use-item stack is a spell-cast weapon");
        before = balance(owner);
        double beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
        // With the staff in use, the full 74 × attribute Magicule comes from weapon EP, so both
        // living balances must stay exactly the same.
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0), "native Magic payer can use weapon EP");
        equal(balance(owner), before, "weapon EP payment preserves living Aura and Magicule balances");
        close(beforeEP - owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D),
                74.0D * magicMultiplier, "configured Magic costs retain native weapon EP payment");
        change(previous, spell, "energy_aura.0", 40.0D);
        change(previous, spell, "energy_aura_multiplier.0", 1.5D);
        // 59 Aura is one short of the 60 required. The payment must be refused before any EP is
        // spent, even though the staff holds far more than enough.
        energy(owner, 59.0D, 1000.0D);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
        check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic rejects insufficient Aura even with enough weapon EP");
        equal(balance(owner), before, "Magic Aura refusal leaves both living energy balances unchanged");
        close(owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D), beforeEP,
                "Magic Aura refusal cannot prematurely consume weapon EP");
        // The staff holds only half of the 74 × attribute required and the wallet has no Magicule,
        // so together they fall short and nothing may be taken from either.
        owner.getUseItem().set(TensuraDataComponents.EP_DURABILITY.get(), 37.0D * magicMultiplier);
        energy(owner, 100.0D, 0.0D);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
        check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic rejects insufficient combined weapon EP and Magicule");
        equal(balance(owner), before, "Magicule and weapon EP refusal leaves both living energy balances unchanged");
        close(owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D), beforeEP,
                "Magicule refusal cannot consume partial weapon EP");
        // EP is restored to 10,000 and Aura 100 covers the 60. The mixed payment takes 60 Aura
        // once and 74 × attribute EP once.
        owner.getUseItem().set(TensuraDataComponents.EP_DURABILITY.get(), 10000.0D);
        energy(owner, 100.0D, 0.0D);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic accepts sufficient Aura plus weapon EP");
        paid(owner, before, 60.0D, 0.0D, "native mixed Magic payment consumes configured Aura once");
        close(beforeEP - owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D),
                74.0D * magicMultiplier, "native mixed Magic payment consumes weapon EP once");
        int originalRemoveTime = spell.getRemoveTime();
        try {
            spell.setRemoveTime(-3);
            // The unlearnt Aura requirement is the rule's 60 times the native unlearnt multiplier.
            // Half of it is supplied, so the pre-check must refuse and leave wallets and EP
            // unchanged.
            double requiredAura = 60.0F * Magic.MAGIC_CONFIG.unlearntCostMultiplier;
            check(Double.isFinite(requiredAura) && requiredAura > 0.0D,
                    "actual native unlearnt Aura requirement is positive");
            energy(owner, requiredAura / 2.0D, 1000.0D);
            before = balance(owner);
            beforeEP = owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
            check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                    "Magic preflight respects the native unlearnt Aura multiplier");
            equal(balance(owner), before, "unlearnt Magic Aura refusal leaves both living balances unchanged");
            close(owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D), beforeEP,
                    "unlearnt Magic Aura refusal leaves weapon EP unchanged");
        } finally {
            spell.setRemoveTime(originalRemoveTime);
        }
        // The Aura rule is withdrawn and the staff removed, so the next payment is Magicule only
        // and comes from the wallet.
        change(previous, spell, "energy_aura.0", null);
        change(previous, spell, "energy_aura_multiplier.0", null);
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        owner.stopUsingItem();
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        int removeTime = spell.getRemoveTime();
        try {
            spell.setRemoveTime(-3);
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                    "native unlearnt Magic payer can pay configured input");
            // The expected cost here is 37 × attribute × unlearnt multiplier: the 0.5 call applied
            // to 74, then both native multipliers.
            paid(owner, before, 0.0D, 37.0D * magicMultiplier * Magic.MAGIC_CONFIG.unlearntCostMultiplier,
                    "native unlearnt Magic multiplier remains part of the custom payer");
        } finally {
            spell.setRemoveTime(removeTime);
        }
        before = balance(owner);
        // The direct-amount Magic payer receives 11 Magicule and must pay 11 × attribute, not the
        // mode rule.
        check(!magic.isOutOfEnergy(owner, spell, 0.0D, 11.0D),
                "native direct-amount Magic payer remains usable");
        paid(owner, before, 0.0D, 11.0D * magicMultiplier,
                "mode rule never captures unsupported direct-amount payment");
        change(previous, spell, "energy_magicule.0", null);
        change(previous, spell, "energy_magicule_multiplier.0", null);
    }

    /**
     * Builds a throwaway ServerPlayer with Creative abilities and small pools of 11 Aura and 13
     * Magicule, while run has Aura Slash's mode-0 costs set to 800,000. Payment must succeed with
     * no deduction. The Aura and Magicule observations must be the same objects as before, so a
     * Creative bypass never counts as an actual payment. The player is discarded in the finally
     * block.
     */
    private static void creative(MinecraftServer server, ManasSkillInstance slash) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.randomUUID(), "EnergyCreativeSmoke"),
                ClientInformation.createDefault());
        try {
            GameType.CREATIVE.updatePlayerAbilities(player.getAbilities());
            initializeEnergy(player);
            energy(player, 11.0D, 13.0D);
            Balance before = balance(player);
            SkillEnergyHooks.Observation auraObservation = SkillEnergyHooks.observed(
                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA);
            SkillEnergyHooks.Observation magiculeObservation = SkillEnergyHooks.observed(
                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.MAGICULE);
            check(player.hasInfiniteMaterials(),
                    "actual ServerPlayer has native Creative infinite-materials ability");
            check(!EnergyHelper.isOutOfEnergy(player, slash, 0),
                    "native creative payer bypasses payment refusal");
            equal(balance(player), before, "Creative ability preserves Aura and Magicule balances");
            check(SkillEnergyHooks.observed(slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA)
                            == auraObservation
                            && SkillEnergyHooks.observed(slash.getSkillId().toString(), 0,
                            SkillEnergyHooks.Channel.MAGICULE) == magiculeObservation,
                    "Creative bypass is never published as an actual payment observation");
        } finally {
            player.discard();
        }
    }

    /**
     * Checks that browsing has no side effects. It snapshots the balance, the rules revision, the
     * entity set and, for every mode and channel of each given skill, the current observation
     * object. It then builds the server and client catalogs and calls each skill's cost and
     * mode-name getters for every mode. Afterwards all four snapshots must match; observations are
     * compared by reference, so even an equal replacement object fails.
     */
    private static void queries(MinecraftServer server, Zombie owner,
                                ManasSkillInstance... instances) {
        Balance before = balance(owner);
        long revision = FrameworkControl.rules().revision();
        Set<UUID> beforeEntities = entities(server);
        Map<Observed, SkillEnergyHooks.Observation> observations = new LinkedHashMap<>();
        for (ManasSkillInstance instance : instances) {
            for (int mode = 0; mode < instance.getModes(); mode++) {
                for (SkillEnergyHooks.Channel channel : SkillEnergyHooks.Channel.values()) {
                    Observed key = new Observed(instance.getSkillId().toString(), mode, channel);
                    observations.put(key, SkillEnergyHooks.observed(key.id(), key.mode(), key.channel()));
                }
            }
        }
        Catalog.build(server);
        Catalog.buildClient(server.registryAccess());
        for (ManasSkillInstance instance : instances) {
            TensuraSkill skill = (TensuraSkill) instance.getSkill();
            for (int mode = 0; mode < instance.getModes(); mode++) {
                skill.getAuraCost(owner, instance, mode);
                skill.getMagiculeCost(owner, instance, mode);
                skill.getModeName(instance, mode);
            }
        }
        equal(balance(owner), before, "catalog and native getter queries never spend or refill energy");
        check(revision == FrameworkControl.rules().revision()
                        && beforeEntities.equals(entities(server)),
                "energy browsing changes neither rules nor world entities");
        check(observations.entrySet().stream().allMatch(entry ->
                        SkillEnergyHooks.observed(entry.getKey().id(), entry.getKey().mode(),
                                entry.getKey().channel()) == entry.getValue()),
                "energy queries cannot manufacture or replace payment observations");
    }

    /**
     * Read-only path checks. Every energy field of the three skills must be read-only, an edit at
     * permission 2 must be refused, and real casts must still pay positive native amounts. It then
     * writes large energy values straight to rules.json and reloads. The values must load and stay
     * read-only, but casts must pay exactly what they paid natively. The file bytes are restored
     * and reloaded in the finally block.
     */
    private static void unsupported(MinecraftServer server, Zombie owner,
                                    ManasSkillInstance slash, ManasSkillInstance flame,
                                    ManasSkillInstance predator) throws Exception {
        for (ManasSkillInstance instance : List.of(slash, flame, predator)) {
            for (CatalogEntry.Field property : row(server, instance).fields()) {
                if (property.key().startsWith("energy_aura.")
                        || property.key().startsWith("energy_magicule.")
                        || property.key().startsWith("energy_aura_multiplier.")
                        || property.key().startsWith("energy_magicule_multiplier.")) {
                    check(!property.editable(),
                            "overridden upstream energy entry is explicitly read-only: "
                                    + instance.getSkillId() + " " + property.key());
                }
            }
        }
        rejected(server, owner, slash, "energy_aura.0", 23.0D, 2,
                "unsupported common payment rule");
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        energy(owner, 1_000_000.0D, 1_000_000.0D);
        Shot nativeSlash = cast(server, owner, slash, 0);
        Shot nativeFlame = cast(server, owner, flame, 1);
        check(nativeSlash.aura > 0.0D,
                "optional upstream energy interceptor retains real Aura Slash payment");
        check(nativeFlame.magicule > 0.0D,
                "optional upstream energy interceptor retains real Black Flame payment");
        // The rules file sits under the world folder at
        // serverconfig/tensura_framework_control/rules.json.
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json");
        byte[] originalFile = Files.readAllBytes(file);
        Rules priorRules = FrameworkControl.rules();
        try {
            // Builds the changed rule set from the current one with values far above any native
            // cost, so any effect on payment would show at once.
            Rules paused = priorRules
                    .change("skill:" + slash.getSkillId(), "energy_aura.0", 99_999.0D)
                    .change("skill:" + slash.getSkillId(), "energy_aura_multiplier.0", 100.0D)
                    .change("skill:" + flame.getSkillId(), "energy_magicule.1", 99_991.0D);
            new RuleStore(file).write(paused);
            Balance before = balance(owner);
            FrameworkControl.reload();
            equal(balance(owner), before,
                    "loading paused disk energy rules never refills or consumes native energy");
            check(FrameworkControl.rules().get("skill:" + slash.getSkillId(), "energy_aura.0") == 99_999.0D
                            && FrameworkControl.rules().get("skill:" + flame.getSkillId(), "energy_magicule.1") == 99_991.0D,
                    "unsupported installed dispatcher retains configured energy values from disk");
            Shot pausedSlash = cast(server, owner, slash, 0);
            Shot pausedFlame = cast(server, owner, flame, 1);
            cost(pausedSlash, nativeSlash.aura, nativeSlash.magicule,
                    "paused disk Aura rule leaves native addon payment unchanged");
            cost(pausedFlame, nativeFlame.aura, nativeFlame.magicule,
                    "paused disk Magicule rule leaves native addon payment unchanged");
            check(!field(row(server, slash), "energy_aura.0").editable(),
                    "retained paused disk rule stays read-only");
        } finally {
            Files.write(file, originalFile);
            FrameworkControl.reload();
            // After restoring the file, the reloaded entries must equal the entries from before
            // the write.
            check(FrameworkControl.rules().entries().equals(priorRules.entries()),
                    "paused fixture rules restore their original independent-world contents");
        }
    }

    /**
     * Performs one real cast and measures it. It snapshots entities and balance, clears this
     * mode's cooldown so back-to-back casts are not blocked, presses the skill, then takes the
     * first new TensuraProjectile. The result holds the wallet drops plus the projectile's damage,
     * secondary damage and recorded AP and MP costs. A cast that spawns no projectile throws
     * AssertionError.
     */
    private static Shot cast(MinecraftServer server, Zombie owner,
                             ManasSkillInstance instance, int mode) {
        Set<UUID> beforeEntities = entities(server);
        Balance before = balance(owner);
        instance.setCoolDown(0, mode);
        instance.onPressed(owner, 0, mode);
        TensuraProjectile projectile = entityList(server).stream()
                .filter(entity -> !beforeEntities.contains(entity.getUUID()))
                .filter(TensuraProjectile.class::isInstance)
                .map(TensuraProjectile.class::cast)
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "Actual native cast did not create projectile: " + instance.getSkillId()));
        Balance after = balance(owner);
        return new Shot(before.aura - after.aura, before.magicule - after.magicule,
                projectile.getDamage(), projectile.getSecondaryDamage(),
                projectile.getApCost(), projectile.getMpCost());
    }

    /**
     * Resolves a skill id, requires that the registry maps the skill back to the same id, and
     * learns a fresh default instance on the owner. The NoMagiculeCost tag is set before learning,
     * and learnSkill must return true.
     */
    private static ManasSkillInstance learned(Zombie owner, String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(key);
        if (skill == null || !key.equals(SkillAPI.getSkillRegistry().getId(skill))) {
            throw new AssertionError("Missing real registered energy fixture: " + id);
        }
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()),
                "native storage acquires energy fixture " + id);
        return instance;
    }

    /**
     * Raises both maximum energy attributes to 1,000,000 through the mixin accessor, marks each
     * one dirty, then fills both pools to that value. Either attribute missing throws.
     */
    private static void initializeEnergy(LivingEntity owner) {
        for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance attribute = owner.getAttribute(holder);
            if (attribute == null) {
                throw new AssertionError("Missing native energy attribute");
            }
            FrameworkControlAttributeAccess access = (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(1_000_000.0D);
            access.frameworkControl$dirty();
        }
        energy(owner, 1_000_000.0D, 1_000_000.0D);
    }

    /**
     * Sets the current pools directly and marks the storage dirty. No payment path is involved.
     */
    private static void energy(LivingEntity owner, double aura, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        existence.setAura(aura);
        existence.setMagicule(magicule);
        existence.markDirty();
    }

    /**
     * Snapshot of both pools. Record equality compares the doubles exactly, which equal relies on.
     */
    private static Balance balance(LivingEntity owner) {
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        return new Balance(existence.getAura(), existence.getMagicule());
    }

    /**
     * Rebuilds the server catalog on every call and returns the row keyed "skill:" plus the skill
     * id, throwing if there is none.
     */
    private static CatalogEntry row(MinecraftServer server, ManasSkillInstance instance) {
        return Catalog.build(server).stream()
                .filter(row -> row.key().equals("skill:" + instance.getSkillId()))
                .findFirst().orElseThrow();
    }

    private static CatalogEntry.Field field(CatalogEntry row, String name) {
        return row.fields().stream()
                .filter(field -> field.key().equals(name))
                .findFirst().orElseThrow(() -> new AssertionError(
                        "Missing energy field " + row.key() + " " + name));
    }

    /**
     * Expects the edit to throw IllegalArgumentException. On that exception, rules and balance
     * must both be unchanged. If the edit returns normally, AssertionError reports it as accepted.
     */
    private static void rejected(MinecraftServer server, Zombie owner,
                                 ManasSkillInstance instance, String name, Double value,
                                 int permission, String label) throws Exception {
        Rules previous = FrameworkControl.rules();
        Balance before = balance(owner);
        try {
            FrameworkControl.edit(permission, previous.revision(),
                    "skill:" + instance.getSkillId(), name, value, "energy-smoke-forged");
        } catch (IllegalArgumentException expected) {
            check(FrameworkControl.rules().equals(previous), label + " rejected without changing rules");
            equal(balance(owner), before, label + " rejection leaves energy untouched");
            return;
        }
        throw new AssertionError(label + " was accepted");
    }

    /**
     * Only the first change to a rule records its earlier value, so cleanup returns to the pre-run
     * state. For example, energy_aura.0 set to 24, then 0, then null keeps the value from before
     * 24.
     */
    private static void change(Map<Rule, Double> previous, ManasSkillInstance instance,
                               String field, Double value) throws Exception {
        Rule rule = new Rule("skill:" + instance.getSkillId(), field);
        if (!previous.containsKey(rule)) {
            previous.put(rule, FrameworkControl.rules().get(rule.entry(), rule.field()));
        }
        edit(rule, value);
    }

    /**
     * Applies an edit with permission 2, using the revision read just before the call.
     */
    private static void edit(Rule rule, Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(),
                rule.entry(), rule.field(), value, "native-energy-smoke");
    }

    private static Set<UUID> entities(MinecraftServer server) {
        Set<UUID> result = new HashSet<>();
        server.overworld().getAllEntities().forEach(entity -> result.add(entity.getUUID()));
        return result;
    }

    /**
     * Same walk as entities, but keeps the entity objects so the caller can filter and discard
     * them.
     */
    private static List<Entity> entityList(MinecraftServer server) {
        List<Entity> result = new ArrayList<>();
        server.overworld().getAllEntities().forEach(result::add);
        return result;
    }

    /**
     * Compares the wallet drops a cast recorded against expected Aura and Magicule.
     */
    private static void cost(Shot shot, double aura, double magicule, String label) {
        close(shot.aura, aura, label + " Aura");
        close(shot.magicule, magicule, label + " Magicule");
    }

    /**
     * The expected amounts are drops from the before snapshot, so a positive value means energy
     * was paid.
     */
    private static void paid(LivingEntity owner, Balance before, double aura, double magicule,
                             String label) {
        Balance after = balance(owner);
        close(before.aura - after.aura, aura, label + " Aura");
        close(before.magicule - after.magicule, magicule, label + " Magicule");
    }

    private static void equal(Balance actual, Balance expected, String label) {
        check(actual.equals(expected), label);
    }

    /**
     * Relative tolerance of 1e-8 scaled by at least 1. Expected 60 allows 6e-7, and expected 0
     * allows 1e-8. A non-finite value on either side always fails.
     */
    private static void close(double actual, double expected, String label) {
        check(Double.isFinite(actual) && Double.isFinite(expected)
                        && Math.abs(actual - expected) <= 1.0e-8D * Math.max(1.0D, Math.abs(expected)),
                label + ": actual=" + actual + " expected=" + expected);
    }

    /**
     * Throws AssertionError with the label on failure; otherwise logs a pass line with the label.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }

    /**
     * Key in run's map of prior rule values: catalog entry key plus field name.
     */
    private record Rule(String entry, String field) {}

    /**
     * Key in queries' observation snapshot: skill id, mode index and channel.
     */
    private record Observed(String id, int mode, SkillEnergyHooks.Channel channel) {}

    private record Balance(double aura, double magicule) {}

    /**
     * Result of one cast: the Aura and Magicule the wallet paid, the projectile's damage and
     * secondary damage, and the AP and MP costs it records.
     */
    private record Shot(double aura, double magicule, float damage, float secondary,
                        double attributedAura, double attributedMagicule) {}
}
