// Stand-in for Minecraft's net.minecraft.client.Screenshot: writes the render target's current image as a PNG under <gameDir>/screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /**
     * This stub writes the file at once on the calling thread, unlike the game, which saves
     * screenshots on a background IO thread.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try (NativeImage image = NativeImage.fromImage(NativeImage.Format.RGBA, target.image())) {
            image.writeToFile(file.toPath());
            messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (Exception failure) {
            messageConsumer.accept(Component.translatable("screenshot.failure", failure.getMessage()));
        }
    }
}
