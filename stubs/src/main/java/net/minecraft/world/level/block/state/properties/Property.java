// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state property that parses its values.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String getName() { return name; }

    public abstract Optional<T> getValue(String value);
}
