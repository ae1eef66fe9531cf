// Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem: keeps the render state it is given, draws nothing (no OpenGL).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static final ConcurrentLinkedQueue<RenderCall> CALLS = new ConcurrentLinkedQueue<>();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.ORTHOGRAPHIC_Z;
    private static ShaderInstance shader;
    /** Scissor rectangle in framebuffer pixels (x, y, width, height; origin bottom-left), null when off. */
    private static int[] scissor;
    private RenderSystem() {}

    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    /**
     * Before initRenderThread any thread counts as the render thread here, whereas Blaze3D
     * compares against its unset thread and reports false.
     */
    public static boolean isOnRenderThread() { return renderThread == null || Thread.currentThread() == renderThread; }
    public static void assertOnRenderThread() { if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread"); }
    public static void recordRenderCall(RenderCall call) { CALLS.add(call); }
    public static void replayQueue() { for (RenderCall call; (call = CALLS.poll()) != null; ) call.execute(); }

    public static void enableScissor(int x, int y, int width, int height) { scissor = new int[] {x, y, width, height}; }
    public static void disableScissor() { scissor = null; }
    /** The current scissor, read by the Java2D GuiGraphics; null when scissoring is off. */
    public static int[] scissorBox() { return scissor; }

    public static void depthMask(boolean flag) {}
    public static void enableDepthTest() {}
    public static void clear(int mask, boolean checkError) {}

    public static ShaderInstance getShader() { return shader; }
    /**
     * Calls the supplier at once on any thread; Blaze3D queues the call when off the render
     * thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) { projection = new Matrix4f(matrix); sorting = vertexSorting; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() {}
}
