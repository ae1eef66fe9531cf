/*
 * Lets mixin loading run as configured, and hooks in right after SkillEnergyPaymentMixin has been
 * merged into its target, handing that target's class tree to ReplacementEnergyBridge.apply. The
 * other hooks do nothing: no config setup, no refmap override, no extra mixins and no filtering.
 */
package com.garvelia.tensura_framework_control.compat.energy;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** The mixin config's plugin: once the mixins are applied to TensuraSkill, bridges a replaced energy dispatcher. */
public final class FrameworkControlMixinPlugin implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Returning true leaves the config's own list to decide which mixins apply.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // The match is on the simple-name suffix, so only that mixin triggers the bridge, once for
        // each target it is applied to.
        if (mixinClassName.endsWith(".SkillEnergyPaymentMixin")) ReplacementEnergyBridge.apply(targetClass);
    }
}
