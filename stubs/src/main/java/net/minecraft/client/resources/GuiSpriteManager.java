// Stand-in for Minecraft's net.minecraft.client.resources.GuiSpriteManager: GUI sprites; none are loaded, so every look-up is the missing sprite.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final TextureAtlasSprite missing = new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation()));
    public TextureAtlasSprite getSprite(ResourceLocation location) { return missing; }
}
