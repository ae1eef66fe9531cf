// Stand-in for Tensura's io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents: Tensura's item data components.
package io.github.manasmods.tensura.registry.item.misc;

import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;

public final class TensuraDataComponents {
    /**
     * Never registered here, so item stacks cannot save it, unlike Tensura's component.
     */
    private static final DataComponentType<Double> EP_DURABILITY_TYPE = DataComponentType.<Double>builder().build();
    public static final Supplier<DataComponentType<Double>> EP_DURABILITY = () -> EP_DURABILITY_TYPE;

    private TensuraDataComponents() {}
}
