// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    public SpriteContents(ResourceLocation name) { this.name = name; }
    public ResourceLocation name() { return name; }
}
