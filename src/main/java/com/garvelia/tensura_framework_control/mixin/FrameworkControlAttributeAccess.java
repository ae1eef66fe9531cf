package com.garvelia.tensura_framework_control.mixin;

import net.minecraft.class_1324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1324.class)
public interface FrameworkControlAttributeAccess {
    @Accessor("baseValue") void frameworkControl$base(double value);
    @Invoker("setDirty") void frameworkControl$dirty();
}
