// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect type (registered in BuiltInRegistries.MOB_EFFECT by the content that has one).
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }
}
