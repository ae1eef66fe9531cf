// Stand-in for Tensura's io.github.manasmods.tensura.entity.TensuraProjectile: a projectile with an owner, damage and the energy it cost.
package io.github.manasmods.tensura.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraProjectile extends Entity {
    private Entity owner;
    private float damage, secondaryDamage;
    private double apCost, mpCost;

    public TensuraProjectile(EntityType<?> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public double getApCost() { return apCost; }
    public double getMpCost() { return mpCost; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        damage = tag.getFloat("Damage");
        secondaryDamage = tag.getFloat("SecondaryDamage");
        apCost = tag.getDouble("ApCost");
        mpCost = tag.getDouble("MpCost");
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Damage", damage);
        tag.putFloat("SecondaryDamage", secondaryDamage);
        tag.putDouble("ApCost", apCost);
        tag.putDouble("MpCost", mpCost);
    }
}
