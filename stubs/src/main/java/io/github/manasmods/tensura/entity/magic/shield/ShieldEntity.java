// Stand-in for Tensura's io.github.manasmods.tensura.entity.magic.shield.ShieldEntity: a shield entity with its own health.
package io.github.manasmods.tensura.entity.magic.shield;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShieldEntity extends Entity {
    private float health = 20F;

    public ShieldEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, health); }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { health = tag.getFloat("Health"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
}
