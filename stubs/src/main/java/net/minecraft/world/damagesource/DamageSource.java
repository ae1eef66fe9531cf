// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage kind and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public Holder<DamageType> typeHolder() { return type; }
    public Entity getEntity() { return causingEntity; }
}
