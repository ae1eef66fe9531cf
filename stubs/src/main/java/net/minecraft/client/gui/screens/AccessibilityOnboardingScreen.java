// Stand-in for Minecraft's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen: the first-launch screen (never shown here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() { super(Component.translatable("accessibility.onboarding.screen.title")); }
}
