package com.garvelia.tensura_framework_control.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class IndependentPanelScreen extends class_437 {
    private PanelCanvas canvas;
    private boolean renderingCanvas;

    protected IndependentPanelScreen(class_2561 title) {
        super(title);
    }

    @Override
    protected final void method_25426() {
        canvas = PanelCanvas.create(field_22787.method_22683().method_4489(), field_22787.method_22683().method_4506());
        field_22789 = canvas.width();
        field_22790 = canvas.height();
        initPanel();
    }

    protected abstract void initPanel();

    public final PanelCanvas panelCanvas() {
        return canvas;
    }

    public final double panelMouseX(double guiX) {
        return canvas.fromGuiX(guiX, field_22787.method_22683().method_4486());
    }

    public final double panelMouseY(double guiY) {
        return canvas.fromGuiY(guiY, field_22787.method_22683().method_4502());
    }

    public final double minecraftMouseX(double panelX) {
        return canvas.toGuiX(panelX, field_22787.method_22683().method_4486());
    }

    public final double minecraftMouseY(double panelY) {
        return canvas.toGuiY(panelY, field_22787.method_22683().method_4502());
    }

    public final boolean renderOnPanelCanvas(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (renderingCanvas) return false;
        graphics.method_51452();
        var panelGraphics = new PanelGuiGraphics(field_22787, graphics, canvas);
        renderingCanvas = true;
        int panelX = (int) (field_22787.field_1729.method_1603()
                * canvas.pixelWidth() / field_22787.method_22683().method_4480() / canvas.scale());
        int panelY = (int) (field_22787.field_1729.method_1604()
                * canvas.pixelHeight() / field_22787.method_22683().method_4507() / canvas.scale());
        try {
            method_47413(panelGraphics, panelX, panelY, partialTick);
        } finally {
            try {
                panelGraphics.finish();
            } finally {
                renderingCanvas = false;
            }
        }
        return true;
    }

    @Override
    public final boolean method_25402(double x, double y, int button) {
        return canvasMouseClicked(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseClicked(double x, double y, int button) {
        return super.method_25402(x, y, button);
    }

    @Override
    public final boolean method_25406(double x, double y, int button) {
        return canvasMouseReleased(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseReleased(double x, double y, int button) {
        return super.method_25406(x, y, button);
    }

    @Override
    public final boolean method_25403(double x, double y, int button, double dx, double dy) {
        return canvasMouseDragged(panelMouseX(x), panelMouseY(y), button, panelMouseX(dx), panelMouseY(dy));
    }

    protected boolean canvasMouseDragged(double x, double y, int button, double dx, double dy) {
        return super.method_25403(x, y, button, dx, dy);
    }

    @Override
    public final boolean method_25401(double x, double y, double horizontal, double vertical) {
        return canvasMouseScrolled(panelMouseX(x), panelMouseY(y), horizontal, vertical);
    }

    protected boolean canvasMouseScrolled(double x, double y, double horizontal, double vertical) {
        return super.method_25401(x, y, horizontal, vertical);
    }

    @Override
    public final void method_16014(double x, double y) {
        super.method_16014(panelMouseX(x), panelMouseY(y));
    }

    @Override
    public boolean method_25405(double x, double y) {
        return super.method_25405(panelMouseX(x), panelMouseY(y));
    }
}
