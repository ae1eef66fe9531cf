// Stand-in for Tensura's io.github.manasmods.tensura.client.screen.ReincarnationScreen: the character-creation screen over its menu.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.ReincarnationMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

public class ReincarnationScreen extends Screen {
    private final ReincarnationMenu menu;
    private int nextButtonX, nextButtonY, submitButtonX, submitButtonY;

    public ReincarnationScreen(ReincarnationMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public ReincarnationMenu getMenu() { return menu; }
}
