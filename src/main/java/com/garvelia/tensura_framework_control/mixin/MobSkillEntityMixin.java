/*
 * Gives every LivingEntity a MobSkillState and stores it in NBT for non-players only, tagged with
 * the entity type's registry id. Loading runs at the HEAD of readAdditionalSaveData, before the
 * entity reads its own data, and hands the whole tag plus the type id to the state. Saving runs at
 * RETURN and writes only once the state reports it is initialized.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Persists the skill policy of each non-player mob.
 */
@Mixin(LivingEntity.class)
public abstract class MobSkillEntityMixin implements FrameworkControlMobSkillState {
    /**
     * The field is final, so loading must fill this object in place.
     */
    @Unique private final MobSkillState frameworkControl$mobSkills = new MobSkillState();

    @Override
    public MobSkillState frameworkControl$mobSkills() {
        return frameworkControl$mobSkills;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$saveMobSkills(CompoundTag tag, CallbackInfo ci) {
        LivingEntity owner = (LivingEntity) (Object) this;
        // Players never save a policy. A mob whose state is not yet initialized saves no key, so
        // the next load sees no policy for it.
        if (!(owner instanceof Player) && frameworkControl$mobSkills.initialized()) {
            tag.put(
                    "tensura_framework_control_mob_skill_policy",
                    frameworkControl$mobSkills.save(BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType()).toString())
            );
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
    private void frameworkControl$loadMobSkills(CompoundTag tag, CallbackInfo ci) {
        LivingEntity owner = (LivingEntity) (Object) this;
        if (owner instanceof Player) return;
        // The state receives the full tag rather than a sub-compound, and it is called even when
        // the policy key is missing.
        frameworkControl$mobSkills.loaded(
                tag,
                BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType()).toString()
        );
    }
}
