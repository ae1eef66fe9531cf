// Stand-in for Minecraft's net.minecraft.network.chat.Style: the style handed with each character (only the empty style here).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();
    private Style() {}
}
