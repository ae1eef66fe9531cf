// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode: an advancement in the tree.
package net.minecraft.advancements;

public class AdvancementNode {
    private final AdvancementHolder holder;

    public AdvancementNode(AdvancementHolder holder) { this.holder = holder; }

    public AdvancementHolder holder() { return holder; }
}
