// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexSorting: named sorting modes, no sorting done.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
