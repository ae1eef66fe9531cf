// Stand-in for Tensura's io.github.manasmods.tensura.entity.magic.misc.WarpPortalEntity: a portal opened by spatial movement.
package io.github.manasmods.tensura.entity.magic.misc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WarpPortalEntity extends Entity {
    public WarpPortalEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
