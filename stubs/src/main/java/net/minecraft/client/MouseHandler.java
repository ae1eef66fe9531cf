// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer position (window pixels); passes clicks and scrolls to the screen.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }
    private double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    /** Host: the pointer moved to window pixel (x, y); drags with a held button. */
    public void onMove(double x, double y, int heldButton) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        if (minecraft.screen == null) return;
        minecraft.screen.mouseMoved(guiX(), guiY());
        if (heldButton >= 0) minecraft.screen.mouseDragged(guiX(), guiY(), heldButton, guiX() - oldX, guiY() - oldY);
    }

    /** Host: a button was pressed or released at the current position. */
    public void onPress(int button, boolean pressed) {
        if (minecraft.screen == null) return;
        if (pressed) minecraft.screen.mouseClicked(guiX(), guiY(), button);
        else minecraft.screen.mouseReleased(guiX(), guiY(), button);
    }

    /** Host: the wheel turned by the given number of notches. */
    public void onScroll(double amount) {
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX(), guiY(), 0, amount);
    }
}
