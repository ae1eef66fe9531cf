package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;

import net.minecraft.class_1309;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEntityMixin implements FrameworkControlEntityState {
    @Unique private double frameworkControl$appliedEP;
    @Unique private final RaceOverrideState frameworkControl$raceOverrides = new RaceOverrideState();

    @Override public double frameworkControl$getAppliedEP() { return frameworkControl$appliedEP; }
    @Override public void frameworkControl$setAppliedEP(double value) { frameworkControl$appliedEP = value; }
    @Override public RaceOverrideState frameworkControl$raceOverrides() { return frameworkControl$raceOverrides; }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$save(class_2487 tag, CallbackInfo ci) {
        tag.method_10549("tensura_framework_control_ep_bonus", frameworkControl$appliedEP);
        if (!frameworkControl$raceOverrides.isEmpty()) {
            tag.method_10566("tensura_framework_control_race_overrides", frameworkControl$raceOverrides.save((class_1309) (Object) this));
        } else {
            tag.method_10551("tensura_framework_control_race_overrides");
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void frameworkControl$load(class_2487 tag, CallbackInfo ci) {
        frameworkControl$appliedEP = LegacyIdentity.readAppliedEP(tag);
        frameworkControl$raceOverrides.load(tag.method_10562("tensura_framework_control_race_overrides"), (class_1309) (Object) this);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void frameworkControl$tick(CallbackInfo ci) {
        EntityOverrides.tick((class_1309) (Object) this);
    }
}
