// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: the toast queue (toasts are not drawn).
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
    public void clear() {}
}
