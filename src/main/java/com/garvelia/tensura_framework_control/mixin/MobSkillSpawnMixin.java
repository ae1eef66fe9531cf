package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks newly added and world-generated entities as fresh for the mob skill policy.
 */
@Mixin(ServerLevel.class)
public abstract class MobSkillSpawnMixin {
    @Inject(method = "addFreshEntity", at = @At("HEAD"))
    private void frameworkControl$freshMob(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        MobSkillHooks.fresh(entity);
    }

    @WrapMethod(method = "addWorldGenChunkEntities")
    private void frameworkControl$worldGenMobs(Stream<Entity> entities, Operation<Void> original) {
        List<Entity> consumed = new ArrayList<>();
        // Collect every entity and passenger while the stream is consumed, then initialize
        // only the living ones that actually ended up in the level.
        original.call(entities.peek(mob -> mob.getSelfAndPassengers().forEach(passenger -> {
            MobSkillHooks.fresh(passenger);
            consumed.add(passenger);
        })));
        ServerLevel level = (ServerLevel) (Object) this;
        for (Entity entity : consumed) {
            if (entity instanceof LivingEntity owner &&
                    level.getEntity(entity.getUUID()) == entity) MobSkillHooks.initialized(owner);
        }
    }
}
