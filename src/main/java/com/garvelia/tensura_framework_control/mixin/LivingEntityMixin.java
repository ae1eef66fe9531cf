/*
 * Adds an applied EP bonus and a RaceOverrideState to every LivingEntity and exposes both through
 * FrameworkControlEntityState. Both are stored in the entity's NBT at the end of the vanilla save
 * and read methods. At the end of each tick the entity is handed to EntityOverrides.tick.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin implements FrameworkControlEntityState {
    /**
     * The value is 0 until loaded or set, and it is written on every save, including when it is 0.
     */
    @Unique private double frameworkControl$appliedEP;
    /**
     * The field is final and created per entity, so load fills this same object instead of
     * replacing it.
     */
    @Unique private final RaceOverrideState frameworkControl$raceOverrides = new RaceOverrideState();

    @Override public double frameworkControl$getAppliedEP() { return frameworkControl$appliedEP; }
    @Override public void frameworkControl$setAppliedEP(double value) { frameworkControl$appliedEP = value; }
    @Override public RaceOverrideState frameworkControl$raceOverrides() { return frameworkControl$raceOverrides; }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$save(CompoundTag tag, CallbackInfo ci) {
        tag.putDouble("tensura_framework_control_ep_bonus", frameworkControl$appliedEP);
        // An empty override state writes nothing and removes any existing key, so the tag holds
        // the section only while overrides exist.
        if (!frameworkControl$raceOverrides.isEmpty()) {
            tag.put("tensura_framework_control_race_overrides", frameworkControl$raceOverrides.save((LivingEntity) (Object) this));
        } else {
            tag.remove("tensura_framework_control_race_overrides");
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$load(CompoundTag tag, CallbackInfo ci) {
        // The EP value is read through LegacyIdentity.readAppliedEP instead of directly from the
        // key written in save.
        frameworkControl$appliedEP = LegacyIdentity.readAppliedEP(tag);
        // When the key is absent, as after saving an empty state, getCompound yields an empty
        // compound, so load always receives a tag.
        frameworkControl$raceOverrides.load(tag.getCompound("tensura_framework_control_race_overrides"), (LivingEntity) (Object) this);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void frameworkControl$tick(CallbackInfo ci) {
        EntityOverrides.tick((LivingEntity) (Object) this);
    }
}
