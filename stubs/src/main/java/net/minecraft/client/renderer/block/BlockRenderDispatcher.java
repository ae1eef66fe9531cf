// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: "renders" a model block as a plain unit cube into the solid layer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BlockRenderDispatcher {
    /** Per face: normal, then four corners (x, y, z) counter-clockwise seen from outside. */
    private static final int[][] FACES = {
        {0, -1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0}, {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0}, {1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1}};

    /**
     * Draws every model-shaped state as a white unit cube into the solid buffer; Minecraft's
     * renders the state's baked model and also handles entity-block shapes.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (state.getRenderShape() != RenderShape.MODEL) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        Matrix4f matrix = pose.last().pose();
        for (int[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                Vector3f p = matrix.transformPosition(new Vector3f(face[3 + corner * 3], face[4 + corner * 3], face[5 + corner * 3]));
                consumer.addVertex(p.x, p.y, p.z, 0xFFFFFFFF, corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0, overlay, light, face[0], face[1], face[2]);
            }
        }
    }
}
