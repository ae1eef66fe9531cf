// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the vanilla item data components the mod names.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().build();
}
