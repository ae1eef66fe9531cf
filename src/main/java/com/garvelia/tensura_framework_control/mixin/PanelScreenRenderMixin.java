/*
 * Draws the mod's panel screens on their own canvas. When the game renders a screen that is an
 * IndependentPanelScreen, the frame is drawn through renderOnPanelCanvas instead, which calls
 * renderWithTooltip again with canvas graphics; its re-entry guard returns false on that inner
 * call, so the inner call renders normally.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.client.IndependentPanelScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class PanelScreenRenderMixin {
    @Inject(method = "renderWithTooltip", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$renderOnPanelCanvas(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if ((Object) this instanceof IndependentPanelScreen panel && panel.renderOnPanelCanvas(graphics, mouseX, mouseY, partialTick)) ci.cancel();
    }
}
