// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: named block layers with mode and format; state setup does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", false);
    private final String name;
    private final boolean sortOnUpload;

    protected RenderType(String name, boolean sortOnUpload) {
        this.name = name;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() { return SOLID; }

    public VertexFormat.Mode mode() { return VertexFormat.Mode.QUADS; }
    public VertexFormat format() { return DefaultVertexFormat.BLOCK; }
    public boolean sortOnUpload() { return sortOnUpload; }
    /**
     * Empty here; Minecraft's render types set and clear GL state in these.
     */
    public void setupRenderState() {}
    public void clearRenderState() {}
    @Override public String toString() { return "RenderType[" + name + "]"; }
}
