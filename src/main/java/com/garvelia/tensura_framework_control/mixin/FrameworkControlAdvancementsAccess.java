package com.garvelia.tensura_framework_control.mixin;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_167;
import net.minecraft.class_2985;
import net.minecraft.class_2989;
import net.minecraft.class_8779;
import net.minecraft.class_8781;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_2985.class)
public interface FrameworkControlAdvancementsAccess {
    @Accessor("progress") Map<class_8779, class_167> frameworkControl$progress();
    @Accessor("visible") Set<class_8779> frameworkControl$visible();
    @Accessor("progressChanged") Set<class_8779> frameworkControl$changed();
    @Accessor("rootsToUpdate") Set<class_8781> frameworkControl$roots();
    @Accessor("lastSelectedTab") class_8779 frameworkControl$selected();
    @Accessor("lastSelectedTab") void frameworkControl$selected(class_8779 tab);
    @Accessor("isFirstPacket") boolean frameworkControl$firstPacket();
    @Accessor("isFirstPacket") void frameworkControl$firstPacket(boolean value);
    @Invoker("registerListeners") void frameworkControl$registerListeners(class_2989 tree);
}
