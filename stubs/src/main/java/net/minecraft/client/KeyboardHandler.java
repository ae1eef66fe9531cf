// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: passes key presses to key mappings and the screen, typed characters to the screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Host: a key (GLFW code) was pressed; a screen that does not take it lets Escape close it. */
    public void keyPress(int key, int scanCode, int modifiers) {
        if (minecraft.screen == null) {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
            return;
        }
        minecraft.screen.keyPressed(key, scanCode, modifiers);
    }

    /** Host: characters were typed. */
    public void charTyped(String text) {
        if (minecraft.screen == null) return;
        text.codePoints().forEach(c -> { for (char ch : Character.toChars(c)) minecraft.screen.charTyped(ch, 0); });
    }
}
