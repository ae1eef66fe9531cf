// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws fills, outlines, text and tooltips with Java2D into the window image (GUI units times the GUI scale, through the pose and the current scissor); textures without pixel data are blank.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Scissor rectangles in GUI units: x1, y1, x2, y2. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }

    /** A Java2D context on the window image: GUI scale times the pose, clipped to the scissor. */
    private Graphics2D canvas() {
        BufferedImage image = minecraft.getMainRenderTarget().image();
        Graphics2D g = image.createGraphics();
        int[] box = RenderSystem.scissorBox();
        if (box != null) g.clipRect(box[0], image.getHeight() - box[1] - box[3], box[2], box[3]);
        double scale = minecraft.getWindow().getGuiScale();
        Matrix4f m = pose.last().pose();
        g.scale(scale, scale);
        g.transform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if ((color >>> 24) == 0 || x1 == x2 || y1 == y2) return;
        Graphics2D g = canvas();
        g.setColor(new Color(color, true));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.dispose();
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, Font.plain(text), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, Font.plain(text), x, y, color, shadow); }

    /** Draws one line; a colour without alpha is opaque. Returns the x after the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return x;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Graphics2D g = canvas();
        g.setFont(font.awt);
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            g.drawString(text, x + 1, y + 1 + Font.BASELINE);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + Font.BASELINE);
        g.dispose();
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * This stub wraps the text at 170 GUI pixels, unlike the game, which draws this overload as a
     * single line.
     */
    public void renderTooltip(Font font, Component text, int x, int y) { renderTooltip(font, font.split(text, 170), x, y); }

    /** A dark box with a purple outline next to the pointer, kept inside the screen. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int left = x + 12, top = y - 12;
        if (left + width + 4 > guiWidth()) left = Math.max(4, x - 16 - width);
        if (top + height + 4 > guiHeight()) top = guiHeight() - height - 4;
        top = Math.max(4, top);
        int[] saved = RenderSystem.scissorBox();
        RenderSystem.disableScissor();
        fill(left - 3, top - 3, left + width + 3, top + height + 3, 0xF0100010);
        renderOutline(left - 3, top - 3, width + 6, height + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), left, top + i * 10 + (i > 0 ? 2 : 0), 0xFFFFFFFF, true);
        if (saved != null) RenderSystem.enableScissor(saved[0], saved[1], saved[2], saved[3]);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector3f a = pose.last().pose().transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = pose.last().pose().transformPosition(new Vector3f(x2, y2, 0));
        int[] box = {(int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)), (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y))};
        int[] parent = scissors.peek();
        if (parent != null) box = new int[] {Math.max(box[0], parent[0]), Math.max(box[1], parent[1]), Math.min(box[2], parent[2]), Math.min(box[3], parent[3])};
        scissors.push(box);
        applyScissor();
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        applyScissor();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] box = scissors.peek();
        return box == null || x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    private void applyScissor() {
        int[] box = scissors.peek();
        if (box == null) { RenderSystem.disableScissor(); return; }
        double scale = minecraft.getWindow().getGuiScale();
        int height = minecraft.getWindow().getHeight();
        RenderSystem.enableScissor((int) (box[0] * scale), (int) (height - box[3] * scale), Math.max(0, (int) ((box[2] - box[0]) * scale)), Math.max(0, (int) ((box[3] - box[1]) * scale)));
    }

    /** Draws the part (u, v, uWidth, vHeight) of a texture that holds pixel data; other textures are blank. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        AbstractTexture found = minecraft.getTextureManager().getTexture(texture);
        BufferedImage pixels = found instanceof DynamicTexture dynamic ? dynamic.image() : null;
        if (pixels == null || width <= 0 || height <= 0) return;
        double sx = (double) pixels.getWidth() / textureWidth, sy = (double) pixels.getHeight() / textureHeight;
        Graphics2D g = canvas();
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(pixels, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy), (int) ((u + uWidth) * sx), (int) ((v + vHeight) * sy), null);
        g.dispose();
    }

    /**
     * This stub draws nothing here, unlike the game, which draws the given atlas sprite.
     */
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}

    /**
     * This stub draws nothing here, unlike the game, which looks up the GUI sprite and draws it.
     */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    /**
     * This stub draws nothing here, unlike the game, which renders the item's model at this
     * position.
     */
    public void renderItem(ItemStack stack, int x, int y) {}
}
