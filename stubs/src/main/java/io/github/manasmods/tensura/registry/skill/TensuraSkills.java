// Stand-in content: the Tensura skills of the stand-in, registered in SkillAPI's registry when this class loads.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkills {
    public static final RegistrySupplier<Skill> BLACK_FLAME = register("black_flame", () -> new CastSkill(4, 0, 100, 100, 5, 10, 15, 20));
    public static final RegistrySupplier<Skill> GREAT_SAGE = register("great_sage", () -> new Skill(1, 0, 0, 1000));
    public static final RegistrySupplier<Skill> MAGIC_SENSE = register("magic_sense", () -> new Skill(1, 0, 10, 100));
    public static final RegistrySupplier<Skill> PREDATOR = register("predator", PredatorSkill::new);
    public static final RegistrySupplier<Skill> ABSORB_AND_DISSOLVE = register("absorb_and_dissolve", () -> new Skill(1, 0, 0, 100));
    public static final RegistrySupplier<Skill> SELF_REGENERATION = register("self_regeneration", () -> new Skill(1, 0, 0, 100));
    public static final RegistrySupplier<Skill> TITANIFICATION = register("titanification", () -> new Skill(1, 0, 100, 100));
    public static final RegistrySupplier<Skill> ANTI_SKILL = register("anti_skill", () -> new Skill(1, 0, 200, 1000));
    public static final RegistrySupplier<Skill> GLUTTONY = register("gluttony", () -> new Skill(1, 0, 200, 1000));
    public static final RegistrySupplier<Skill> CREATOR = register("creator", CreatorSkill::new);
    public static final RegistrySupplier<Skill> SPATIAL_MOTION = register("spatial_motion", SpatialSkill::new);
    public static final RegistrySupplier<ResistSkill> COLD_RESISTANCE = register("cold_resistance", () -> new ResistSkill(50));
    public static final RegistrySupplier<Magic> FIRE = register("fire", () -> new Magic(1, 0, 30));
    public static final RegistrySupplier<Magic> FIRE_BALL = register("fire_ball", () -> new Magic(1, 0, 60));
    public static final RegistrySupplier<Magic> CREATE_GREATER_UNDEAD = register("create_greater_undead", () -> new Magic(3, 0, 500));
    public static final RegistrySupplier<Battlewill> AURA_SLASH = register("aura_slash", () -> new Battlewill(1, 40, 0));
    public static final RegistrySupplier<Battlewill> AURA_SHIELD = register("aura_shield", ShieldArt::new);

    static {
        // The books that teach these skills belong to the same content.
        try { Class.forName("io.github.manasmods.tensura.registry.item.TensuraItems"); }
        catch (ClassNotFoundException absent) { throw new IllegalStateException(absent); }
    }

    private TensuraSkills() {}

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillAPI.getSkillRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }

    // A skill whose press pays its energy and starts the cooldown of that mode (cooldown refusal is the storage's job).
    private static class CastSkill extends Skill {
        private final int[] cooldowns;

        CastSkill(int modes, double aura, double magicule, int maxMastery, int... cooldowns) {
            super(modes, aura, magicule, maxMastery);
            this.cooldowns = cooldowns;
        }

        @Override
        public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { cast(instance, entity, mode); }

        boolean cast(ManasSkillInstance instance, LivingEntity entity, int mode) {
            if (mode < 0 || mode >= cooldowns.length || isOutOfEnergy(entity, instance, mode, 1.0F)) return false;
            instance.setCoolDown(cooldowns[mode], mode);
            return true;
        }
    }

    // Mode 0 releases a mist that devours what it kills.
    private static final class PredatorSkill extends CastSkill {
        PredatorSkill() { super(5, 0, 50, 1000, 1, 1, 1, 1, 1); }

        @Override
        public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
            if (!cast(instance, entity, mode) || mode != 0 || !(entity.level() instanceof ServerLevel level)) return;
            PredatorMistProjectile mist = TensuraEntityTypes.PREDATOR_MIST.create(level);
            mist.setOwner(entity);
            mist.setSkill(instance);
            mist.setPos(entity.position());
            level.addFreshEntity(mist);
        }
    }

    // Holding raises a shield entity; a broken shield or letting go starts the cooldown.
    private static final class ShieldArt extends Battlewill {
        ShieldArt() { super(1, 30, 0); }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
            if (heldTicks == 0 && entity.level() instanceof ServerLevel level) {
                if (isOutOfEnergy(entity, instance, mode, 1.0F)) return false;
                ShieldEntity shield = TensuraEntityTypes.AURA_SHIELD.create(level);
                shield.setPos(entity.position());
                level.addFreshEntity(shield);
                instance.getOrCreateTag().putInt("ShieldEntity", shield.getId());
                return true;
            }
            if (shield(instance, entity) instanceof ShieldEntity shield && shield.getHealth() > 0) return true;
            instance.setCoolDown(10, mode);
            return false;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
            if (shield(instance, entity) instanceof ShieldEntity shield) shield.discard();
            instance.setCoolDown(10, mode);
        }

        private static Entity shield(ManasSkillInstance instance, LivingEntity entity) {
            Entity shield = instance.getTag() == null ? null : entity.level().getEntity(instance.getTag().getInt("ShieldEntity"));
            return shield == null || shield.isRemoved() ? null : shield;
        }
    }

    private static final class CreatorSkill extends Skill implements IAbilityCreator {
        CreatorSkill() { super(2, 0, 1000, 1000); }

        @Override public int getCreationCooldown(ManasSkillInstance instance, ServerPlayer player) { return 60; }
    }

    private static final class SpatialSkill extends Skill implements ISpatialMovement {
        SpatialSkill() { super(2, 0, 100, 1000); }

        @Override public int getSpatialMovementModeIndex() { return 1; }

        @Override public int getWarpCooldown(ManasSkillInstance instance, ServerPlayer player) { return 30; }
    }
}
