// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own content of a text component.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Appends this content's resolved text (the stand-in's form of Mojang's visit). */
    void visit(StringBuilder text);
}
