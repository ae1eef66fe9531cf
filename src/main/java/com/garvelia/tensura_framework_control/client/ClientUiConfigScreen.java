/*
 * Shows a settings panel where the user toggles the client keybinding preference and can open the
 * worldgen catalog. The toggle only changes a draft value; Save is active only while the draft
 * differs from the stored setting. A successful save stores the value through
 * FrameworkControlClient and returns to the parent screen. An IOException keeps the screen open
 * and shows a red status message above the footer buttons.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.client.worldgen.ClientWorldgenCatalog;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ClientUiConfigScreen extends IndependentPanelScreen {
    private final Screen parent;
    /**
     * Read once at construction; the stored preference changes only when save succeeds.
     */
    private boolean draftEnabled;
    private Button keybinding;
    private Button save;
    private Button cancel;
    private Component status = Component.empty();

    public ClientUiConfigScreen(Screen parent) {
        super(Component.translatable("tensura_framework_control.config.title"));
        this.parent = parent;
        draftEnabled = FrameworkControlClient.keybindingEnabled();
    }

    @Override
    protected void initPanel() {
        // The button width is clamped between 1 and 360 pixels. The footer is never above y=140,
        // and the toggle row moves up to y=88 on windows shorter than 220 pixels.
        int buttonWidth = Math.min(360, Math.max(1, width - 32));
        int left = (width - buttonWidth) / 2;
        int footer = Math.max(140, height - 40);
        // The handler reads save, which is assigned later in this method; this works because it
        // runs only on a click after initPanel has finished. Toggling also clears any earlier
        // failure message.
        keybinding = addRenderableWidget(PanelButtons.builder(shortcutLabel(), button -> {
            draftEnabled = !draftEnabled;
            keybinding.setMessage(shortcutLabel());
            save.active = draftEnabled != FrameworkControlClient.keybindingEnabled();
            status = Component.empty();
        }).bounds(left, height < 220 ? 88 : 112, buttonWidth, 24).build());
        int half = (buttonWidth - 8) / 2;
        addRenderableWidget(PanelButtons.builder(
                Component.translatable("tensura_framework_control.worldgen.open"),
                button -> ClientWorldgenCatalog.open(this))
                .bounds(left, keybinding.getY() + keybinding.getHeight() + 3, buttonWidth, 20)
                .build());
        save = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.save"), button -> save())
                .bounds(left, footer, half, 24).build());
        save.active = draftEnabled != FrameworkControlClient.keybindingEnabled();
        cancel = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.config.cancel"), button -> onClose())
                .bounds(left + half + 8, footer, buttonWidth - half - 8, 24).build());
    }

    private Component shortcutLabel() {
        return Component.translatable("tensura_framework_control.config.keybinding",
                Component.translatable(draftEnabled
                        ? "tensura_framework_control.keybind.enabled"
                        : "tensura_framework_control.keybind.disabled"));
    }

    /**
     * setKeybindingEnabled may throw IOException; in that case onClose is skipped, so the user can
     * retry or cancel.
     */
    private void save() {
        try {
            FrameworkControlClient.setKeybindingEnabled(draftEnabled);
            onClose();
        } catch (IOException failure) {
            FrameworkControl.LOG.warn("Could not save client UI preferences", failure);
            status = Component.translatable("tensura_framework_control.config.save_failure");
        }
    }

    @Override
    public void onClose() {
        // Every exit path (Cancel, a successful save, or onClose called by the framework) returns
        // to the screen that opened this one.
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF0181B20);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent render runs first so that the title and text are drawn over the background
        // and widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 22, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal("Tensura Framework Control"), width / 2, 40, 0xAAAAAA);
        int textWidth = Math.min(440, Math.max(1, width - 32));
        int top = 64;
        for (FormattedCharSequence line : font.split(Component.translatable("tensura_framework_control.config.description"), textWidth)) {
            graphics.drawString(font, line, (width - textWidth) / 2, top, 0xD0D0D0, false);
            top += 10;
        }
        if (!status.getString().isEmpty()) {
            List<FormattedCharSequence> lines = font.split(status, textWidth);
            // The status block sits just above Save, clamped to stay below the toggle button. For
            // example, at height 300 the footer is at 260 and one line gives 244, but the upper
            // bound is 230; the lower bound is 138, so the text starts at y=230.
            int y = Math.max(keybinding.getY() + keybinding.getHeight() + 2,
                    Math.min(Math.max(148, height - 70), save.getY() - lines.size() * 10 - 6));
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, (width - textWidth) / 2, y, 0xFF7777, false);
                y += 10;
            }
        }
    }
}
