// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a named sprite (no pixels).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    public TextureAtlasSprite(SpriteContents contents) { this.contents = contents; }
    public SpriteContents contents() { return contents; }
}
