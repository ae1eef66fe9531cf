/*
 * Writes an attribute instance's private base value field directly, bypassing any setter logic,
 * and exposes its setDirty method so a caller can mark the instance changed after such a write.
 */
package com.garvelia.tensura_framework_control.mixin;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AttributeInstance.class)
public interface FrameworkControlAttributeAccess {
    @Accessor("baseValue") void frameworkControl$base(double value);
    @Invoker("setDirty") void frameworkControl$dirty();
}
