// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be measured and split (components are FormattedText).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
