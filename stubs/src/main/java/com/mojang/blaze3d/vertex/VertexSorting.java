// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexSorting: the orthographic sorting mode (no sorting is done).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
