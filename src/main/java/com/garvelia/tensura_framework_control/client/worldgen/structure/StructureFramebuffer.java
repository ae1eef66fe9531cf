/*
 * One offscreen colour+depth target that holds a drawn structure preview. draw sizes and clears
 * it, frames the mesh bounds with an orthographic camera turned by yaw and pitch (degrees) and
 * scaled by zoom, and lets the mesh draw into it. The colour attachment is registered as the
 * texture tensura_framework_control:structure_preview/<instance>/<serial>, so blit can show it in
 * any GUI rectangle, letterboxed to a square. Everything here runs on the render thread; close may
 * be called anywhere and more than once. State saves the render state that stepping and drawing
 * change and puts it back on close.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;

final class StructureFramebuffer {
    private static final int MIN_SIZE = 64;
    private static final int MAX_SIZE = 1024;
    private final ResourceLocation location;
    private final TargetTexture texture = new TargetTexture();
    private TextureTarget target;

    StructureFramebuffer(long instance, long serial) {
        location = ResourceLocation.fromNamespaceAndPath("tensura_framework_control", "structure_preview/" + instance + "/" + serial);
        target = new TextureTarget(MIN_SIZE, MIN_SIZE, true, Minecraft.ON_OSX);
        texture.follow(target);
        Minecraft.getInstance().getTextureManager().register(location, texture);
    }

    /**
     * The target is square, as large as the window's shorter side within 64..1024 pixels. The
     * camera looks at the centre of the mesh bounds; at zoom 1 the bounding sphere just fits.
     */
    void draw(StructureModelMesh mesh, StructureScene scene, float yaw, float pitch, float zoom) {
        RenderSystem.assertOnRenderThread();
        if (target == null) throw new IllegalStateException("Structure framebuffer is closed");
        Minecraft minecraft = Minecraft.getInstance();
        int size = Math.clamp(Math.min(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight()), MIN_SIZE, MAX_SIZE);
        if (target.width != size || target.height != size) {
            target.resize(size, size, Minecraft.ON_OSX);
            texture.follow(target);
        }
        // The GUI's scissor box is in window pixels and would cut into this target; blit puts the
        // GUI clip back.
        RenderSystem.disableScissor();
        target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        StructureModelMesh.Bounds bounds = mesh.bounds();
        float dx = bounds.maxX() - bounds.minX(), dy = bounds.maxY() - bounds.minY(), dz = bounds.maxZ() - bounds.minZ();
        // An empty or broken box falls back to the scene's size so the camera still has a scale.
        if (!Float.isFinite(dx + dy + dz)) { dx = scene.width(); dy = scene.height(); dz = scene.depth(); }
        float radius = Math.max(1.0F, 0.5F * (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        float half = radius / Math.max(0.05F, zoom);
        Matrix4f projection = new Matrix4f().setOrtho(-half, half, -half, half, -4.0F * radius, 4.0F * radius);
        Matrix4f modelView = new Matrix4f()
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw))
                .translate(-(bounds.minX() + bounds.maxX()) / 2.0F, -(bounds.minY() + bounds.maxY()) / 2.0F, -(bounds.minZ() + bounds.maxZ()) / 2.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        TextureTarget drawing = target;
        // Each layer's setupRenderState may bind another target, so the mesh re-binds this one.
        mesh.draw(modelView, projection, () -> drawing.bindWrite(true));
        drawing.unbindWrite();
        minecraft.getMainRenderTarget().bindWrite(true);
    }

    /**
     * Render targets are stored bottom row first, so the texture is drawn with v running from the
     * bottom up. The enable/disable pair also restores the caller's clip that draw turned off.
     */
    void blit(GuiGraphics graphics, int x, int y, int width, int height) {
        if (target == null || width <= 0 || height <= 0) return;
        int side = Math.min(width, height), size = target.width;
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            graphics.blit(location, x + (width - side) / 2, y + (height - side) / 2, side, side, 0.0F, size, size, -size, size, size);
        } finally {
            graphics.disableScissor();
        }
    }

    int colorTextureId() {
        return target == null ? -1 : target.getColorTextureId();
    }

    /**
     * Off the render thread the GL buffers are released with the next render call; the texture
     * entry goes at the same time.
     */
    void close() {
        TextureTarget closing = target;
        if (closing == null) return;
        target = null;
        Runnable release = () -> {
            Minecraft.getInstance().getTextureManager().release(location);
            closing.destroyBuffers();
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }

    /**
     * Saves the projection matrix and vertex sorting, the model-view matrix and the shader on
     * creation; close restores them, turns depth writes and testing back to the GUI's defaults and
     * binds the main target again, which also resets the viewport to the window.
     */
    static final class State implements AutoCloseable {
        private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        private final VertexSorting sorting = RenderSystem.getVertexSorting();
        private final ShaderInstance shader = RenderSystem.getShader();

        State() {
            RenderSystem.getModelViewStack().pushMatrix();
        }

        @Override
        public void close() {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShader(() -> shader);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /**
     * Shows the target's colour attachment under a texture location. The attachment belongs to
     * the target, so releasing this texture only forgets the id.
     */
    private static final class TargetTexture extends AbstractTexture {
        void follow(TextureTarget target) {
            id = target.getColorTextureId();
        }

        @Override
        public void load(ResourceManager resourceManager) {
        }

        @Override
        public void releaseId() {
            id = -1;
        }
    }
}
