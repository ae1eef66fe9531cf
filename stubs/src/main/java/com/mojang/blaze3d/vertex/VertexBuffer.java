// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexBuffer: a "GPU" buffer that keeps the uploaded vertex count; draws nothing.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.TextureUtil;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private int id = TextureUtil.generateTextureId(), vertexCount;

    /**
     * The usage is ignored here; Blaze3D uses it as the GL buffer usage hint.
     */
    public VertexBuffer(Usage usage) {}

    public void bind() { if (id < 0) throw new IllegalStateException("Buffer is closed"); }
    public static void unbind() {}
    public void upload(MeshData mesh) { vertexCount = mesh.vertexCount(); mesh.close(); }
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { bind(); }
    @Override public void close() { id = -1; }

    public enum Usage { STATIC, DYNAMIC }
}
