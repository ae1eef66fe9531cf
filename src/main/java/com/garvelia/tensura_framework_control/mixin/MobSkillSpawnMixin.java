package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks newly added and world-generated entities as fresh for the mob skill policy.
 */
@Mixin(class_3218.class)
public abstract class MobSkillSpawnMixin {
    @Inject(method = "addFreshEntity", at = @At("HEAD"))
    private void frameworkControl$freshMob(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        MobSkillHooks.fresh(entity);
    }

    @WrapMethod(method = "addWorldGenChunkEntities")
    private void frameworkControl$worldGenMobs(Stream<class_1297> entities, Operation<Void> original) {
        List<class_1297> consumed = new ArrayList<>();
        // Collect every entity and passenger while the stream is consumed, then initialize
        // only the living ones that actually ended up in the level.
        original.call(entities.peek(mob -> mob.method_24204().forEach(passenger -> {
            MobSkillHooks.fresh(passenger);
            consumed.add(passenger);
        })));
        class_3218 level = (class_3218) (Object) this;
        for (class_1297 entity : consumed) {
            if (entity instanceof class_1309 owner &&
                    level.method_14190(entity.method_5667()) == entity) MobSkillHooks.initialized(owner);
        }
    }
}
