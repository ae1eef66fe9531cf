// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program handle (nothing is compiled).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
