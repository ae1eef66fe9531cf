// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a component whose siblings can be appended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component && component.contents.equals(contents) && component.siblings.equals(siblings);
    }
    @Override public int hashCode() { return 31 * contents.hashCode() + siblings.hashCode(); }
    /**
     * Prints contents+[siblings], whereas Minecraft prints contents[siblings=[...]] and adds the
     * style when set.
     */
    @Override public String toString() { return contents + (siblings.isEmpty() ? "" : "+" + siblings); }
}
