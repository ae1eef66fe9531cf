// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: the entity-preview helper (entities are not drawn here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class InventoryScreen {
    private InventoryScreen() {}

    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translation, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
