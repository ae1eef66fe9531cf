package com.garvelia.tensura_framework_control.mixin;

import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_898.class)
public interface PreviewRenderStateAccess {
    @Accessor("shouldRenderShadow") boolean frameworkControl$renderShadow();
}
