// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: hit-box, shadow and camera settings (entities are not drawn).
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;
    private Quaternionf cameraOrientation = new Quaternionf();

    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
    public void setRenderHitBoxes(boolean value) { renderHitBoxes = value; }
    public void setRenderShadow(boolean value) { shouldRenderShadow = value; }
    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public void overrideCameraOrientation(Quaternionf orientation) { cameraOrientation = orientation; }
}
