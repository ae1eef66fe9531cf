// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderCall: a deferred render-thread task.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
