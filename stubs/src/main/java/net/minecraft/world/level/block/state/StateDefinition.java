// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: a block's properties by name.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;

    public StateDefinition(Map<String, Property<?>> properties) { this.properties = Map.copyOf(properties); }

    public Property<?> getProperty(String name) { return properties.get(name); }
}
