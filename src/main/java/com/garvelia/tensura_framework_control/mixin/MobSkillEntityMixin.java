package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillState;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Persists the skill policy of each non-player mob.
 */
@Mixin(class_1309.class)
public abstract class MobSkillEntityMixin implements FrameworkControlMobSkillState {
    @Unique private final MobSkillState frameworkControl$mobSkills = new MobSkillState();

    @Override
    public MobSkillState frameworkControl$mobSkills() {
        return frameworkControl$mobSkills;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$saveMobSkills(class_2487 tag, CallbackInfo ci) {
        class_1309 owner = (class_1309) (Object) this;
        if (!(owner instanceof class_1657) && frameworkControl$mobSkills.initialized()) {
            tag.method_10566(
                    "tensura_framework_control_mob_skill_policy",
                    frameworkControl$mobSkills.save(class_7923.field_41177.method_10221(owner.method_5864()).toString())
            );
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
    private void frameworkControl$loadMobSkills(class_2487 tag, CallbackInfo ci) {
        class_1309 owner = (class_1309) (Object) this;
        if (owner instanceof class_1657) return;
        frameworkControl$mobSkills.loaded(
                tag,
                class_7923.field_41177.method_10221(owner.method_5864()).toString()
        );
    }
}
