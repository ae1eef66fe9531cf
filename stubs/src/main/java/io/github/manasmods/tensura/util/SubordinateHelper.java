// Stand-in for Tensura's io.github.manasmods.tensura.util.SubordinateHelper: whether a target is bound to an owner.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.LivingEntity;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    public static boolean isSubordinate(LivingEntity owner, LivingEntity target) {
        return owner.getUUID().equals(TensuraStorages.getExistenceFrom(target).getPermanentOwner());
    }
}
