// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: holds the new world's settings; Enter creates it through the host.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * No widgets are added, so the settings change only through getUiState(). Minecraft's screen edits
 * them in tabs and has a Create button.
 */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    private CreateWorldScreen(Minecraft minecraft, Screen lastScreen) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(minecraft.getLevelSource().getBaseDir());
    }

    public static void openFresh(Minecraft minecraft, Screen lastScreen) { minecraft.setScreen(new CreateWorldScreen(minecraft, lastScreen)); }

    public WorldCreationUiState getUiState() { return uiState; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) return super.keyPressed(keyCode, scanCode, modifiers);
        minecraft.createWorldOpenFlows().createFreshLevel(uiState);
        return true;
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
