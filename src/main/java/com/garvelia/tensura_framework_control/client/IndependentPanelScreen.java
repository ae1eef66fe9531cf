/*
 * Base for a screen that lays itself out on its own PanelCanvas, sized from the window's
 * framebuffer rather than Minecraft's GUI scale. Input arriving in GUI-scaled coordinates is
 * converted to panel coordinates and passed to overridable canvas hooks. Rendering can be
 * redirected onto the canvas through a wrapping graphics object. init must run before any
 * conversion or rendering, since both read the canvas it creates.
 */
package com.garvelia.tensura_framework_control.client;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public abstract class IndependentPanelScreen extends Screen {
    private PanelCanvas canvas;
    private boolean renderingCanvas;

    protected IndependentPanelScreen(Component title) {
        super(title);
    }

    @Override
    protected final void init() {
        // The screen's width and height take the canvas dimensions, so widget layout in initPanel
        // uses panel units.
        canvas = PanelCanvas.create(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        width = canvas.width();
        height = canvas.height();
        initPanel();
    }

    protected abstract void initPanel();

    public final PanelCanvas panelCanvas() {
        return canvas;
    }

    public final double panelMouseX(double guiX) {
        return canvas.fromGuiX(guiX, minecraft.getWindow().getGuiScaledWidth());
    }

    public final double panelMouseY(double guiY) {
        return canvas.fromGuiY(guiY, minecraft.getWindow().getGuiScaledHeight());
    }

    public final double minecraftMouseX(double panelX) {
        return canvas.toGuiX(panelX, minecraft.getWindow().getGuiScaledWidth());
    }

    public final double minecraftMouseY(double panelY) {
        return canvas.toGuiY(panelY, minecraft.getWindow().getGuiScaledHeight());
    }

    public final boolean renderOnPanelCanvas(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Guards against re-entry: a nested call returns false rather than drawing onto the canvas
        // again.
        if (renderingCanvas) return false;
        // Pending draws on the outer graphics are flushed first so they are not mixed into the
        // canvas pass.
        graphics.flush();
        var panelGraphics = new PanelGuiGraphics(minecraft, graphics, canvas);
        renderingCanvas = true;
        // The mouse position comes from the raw cursor, not the passed GUI coordinates: screen
        // pixels are scaled to canvas pixels, then divided by the canvas scale. Example: cursor x
        // 400 on an 800-wide screen with pixelWidth 1600 and scale 2 gives 400 * 1600 / 800 / 2 =
        // 400.
        int panelX = (int) (minecraft.mouseHandler.xpos()
                * canvas.pixelWidth() / minecraft.getWindow().getScreenWidth() / canvas.scale());
        int panelY = (int) (minecraft.mouseHandler.ypos()
                * canvas.pixelHeight() / minecraft.getWindow().getScreenHeight() / canvas.scale());
        try {
            renderWithTooltip(panelGraphics, panelX, panelY, partialTick);
        } finally {
            // The nested finally resets the flag even if finish throws, so later frames can render
            // again.
            try {
                panelGraphics.finish();
            } finally {
                renderingCanvas = false;
            }
        }
        return true;
    }

    @Override
    public final boolean mouseClicked(double x, double y, int button) {
        return canvasMouseClicked(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseClicked(double x, double y, int button) {
        return super.mouseClicked(x, y, button);
    }

    @Override
    public final boolean mouseReleased(double x, double y, int button) {
        return canvasMouseReleased(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseReleased(double x, double y, int button) {
        return super.mouseReleased(x, y, button);
    }

    @Override
    public final boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return canvasMouseDragged(panelMouseX(x), panelMouseY(y), button, panelMouseX(dx), panelMouseY(dy));
    }

    protected boolean canvasMouseDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public final boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only the position is converted; the scroll amounts pass through unchanged.
        return canvasMouseScrolled(panelMouseX(x), panelMouseY(y), horizontal, vertical);
    }

    protected boolean canvasMouseScrolled(double x, double y, double horizontal, double vertical) {
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public final void mouseMoved(double x, double y) {
        super.mouseMoved(panelMouseX(x), panelMouseY(y));
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return super.isMouseOver(panelMouseX(x), panelMouseY(y));
    }
}
