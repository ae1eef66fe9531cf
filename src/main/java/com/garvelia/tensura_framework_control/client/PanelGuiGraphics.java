/*
 * Draws a panel onto a PanelCanvas that has its own logical size and scale. It copies the caller's
 * pose, scales it by the canvas render ratio, and reports the canvas dimensions as the GUI size.
 * Scissor calls are kept as a stack of canvas-space rectangles, each intersected with its parent
 * and converted to framebuffer pixels. finish must run at the end to flush, drop leftover clips
 * and turn scissoring off. Vanilla text-field sprites are drawn as a flat fill with an outline.
 */
package com.garvelia.tensura_framework_control.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class PanelGuiGraphics extends GuiGraphics {
    private final PanelCanvas canvas;
    private final double ratio;
    private final Deque<PanelLayout.Rect> clips = new ArrayDeque<>();

    /**
     * Shares the original's buffer source so drawing goes into the same batch. The pose matrix is
     * copied and then scaled by ratio in x and y only.
     */
    PanelGuiGraphics(Minecraft minecraft, GuiGraphics original, PanelCanvas canvas) {
        super(minecraft, original.bufferSource());
        this.canvas = canvas;
        this.ratio = canvas.renderRatio(minecraft.getWindow().getGuiScale());
        this.pose().last().pose().set(original.pose().last().pose());
        this.pose().last().normal().set(original.pose().last().normal());
        this.pose().last().pose().scale((float) this.ratio, (float) this.ratio, 1.0f);
    }

    @Override
    public int guiWidth() {
        return this.canvas.width();
    }

    @Override
    public int guiHeight() {
        return this.canvas.height();
    }

    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Pending geometry is flushed before the scissor changes, so it is drawn under the old
        // clip.
        this.flush();
        // Nested clips are intersected with the enclosing one.
        PanelLayout.Rect parent = this.clips.peek();
        if (parent != null) {
            x1 = Math.max(x1, parent.x());
            y1 = Math.max(y1, parent.y());
            x2 = Math.min(x2, parent.right());
            y2 = Math.min(y2, parent.bottom());
        }

        // Clips that do not overlap produce negative sizes, which are clamped to 0, and applyClip
        // then cuts everything out.
        this.clips.push(new PanelLayout.Rect(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1)));
        this.applyClip();
    }

    @Override
    public boolean containsPointInScissor(int x, int y) {
        return this.clips.isEmpty() || this.clips.peek().contains(x, y);
    }

    @Override
    public void disableScissor() {
        this.flush();
        if (!this.clips.isEmpty()) {
            this.clips.pop();
        }

        this.applyClip();
    }

    private void applyClip() {
        if (this.clips.isEmpty()) {
            RenderSystem.disableScissor();
            return;
        }

        PanelLayout.Rect rect = this.clips.peek();
        if (rect.width() <= 0 || rect.height() <= 0) {
            RenderSystem.enableScissor(0, 0, 0, 0);
            return;
        }

        // Convert canvas coordinates to framebuffer pixels; scissor origin is bottom-left.
        int x = (int) Math.floor(rect.x() * this.canvas.scale());
        // Near edges use floor and far edges use ceil, so partly covered pixels are kept. For
        // example, with scale 1.5 and rect y from 3 to 10, top is 4 and bottom is 15. With
        // pixelHeight 100, the bottom-left-origin scissor starts at 85 and is 11 tall.
        int right = (int) Math.ceil(rect.right() * this.canvas.scale());
        int top = (int) Math.floor(rect.y() * this.canvas.scale());
        int bottom = (int) Math.ceil(rect.bottom() * this.canvas.scale());
        RenderSystem.enableScissor(x, this.canvas.pixelHeight() - bottom, Math.max(0, right - x), Math.max(0, bottom - top));
    }

    /**
     * With the smoke property set, unmatched enable and disable calls raise an exception, but the
     * finally block always clears the stack and disables scissoring.
     */
    void finish() {
        try {
            this.flush();
            if (Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke") && !this.clips.isEmpty()) {
                throw new IllegalStateException("Panel rendering left " + this.clips.size() + " unmatched clipping regions");
            }
        } finally {
            this.clips.clear();
            RenderSystem.disableScissor();
        }
    }

    @Override
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        // Only the two vanilla text-field sprites are replaced; every other sprite is drawn
        // normally.
        if (sprite.getNamespace().equals("minecraft")
                && (sprite.getPath().equals("widget/text_field") || sprite.getPath().equals("widget/text_field_highlighted"))) {
            this.fill(x, y, x + width, y + height, 0xFF141619);
            this.renderOutline(x, y, width, height, sprite.getPath().endsWith("_highlighted") ? 0xFFDFCA8B : 0xFF74777C);
        } else {
            super.blitSprite(sprite, x, y, width, height);
        }
    }
}
