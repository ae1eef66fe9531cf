/*
 * Builds the panel's buttons. They look the same under every resource pack: a solid fill instead of
 * the vanilla button sprites, 0x2D3035 normally, 0x42464C while hovered or focused and 0x222428
 * while inactive, with the label centred on top. Used like Button.builder: builder, bounds, build.
 */
package com.garvelia.tensura_framework_control.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class PanelButtons {
    private PanelButtons() {}

    public static Builder builder(Component message, Button.OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static final class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public Button build() {
            return new SolidButton(x, y, width, height, message, onPress);
        }
    }

    /**
     * The class name contains "PanelButtons$", which ResponsiveUiSmoke checks for every visible
     * panel button.
     */
    private static final class SolidButton extends Button {
        private SolidButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Inactive wins over hover and focus, so a disabled button never lights up.
            int background = !active ? 0xFF222428 : isHoveredOrFocused() ? 0xFF42464C : 0xFF2D3035;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
            renderString(graphics, Minecraft.getInstance().font, active ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}
