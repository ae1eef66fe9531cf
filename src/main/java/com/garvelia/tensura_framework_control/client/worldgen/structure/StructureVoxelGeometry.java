/*
 * Packs voxel coordinates into 9-bit fields and tests faces and quads using one face order: face f
 * lies on axis f/2, low side when f is even and high side when odd.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import java.util.function.IntPredicate;

/** Voxel indexing and visibility rules for the bounded preview scene. */
final class StructureVoxelGeometry {
    private StructureVoxelGeometry() {}

    /**
     * x takes bits 0-8, y 9-17 and z 18-26; inputs are not masked, so each must lie in 0..511.
     */
    static int pack(int x, int y, int z) {
        return x | (y << 9) | (z << 18);
    }

    /**
     * Bit f is cleared when the neighbour across face f is occupied; faces on the 0 or 511 edge
     * always stay set.
     */
    static int visibleMask(int packed, IntPredicate occupied) {
        int x = packed & 511, y = packed >> 9 & 511, z = packed >> 18 & 511;
        int mask = 0b111111;
        if (x > 0 && occupied.test(pack(x - 1, y, z))) mask &= ~1;
        if (x < 511 && occupied.test(pack(x + 1, y, z))) mask &= ~2;
        if (y > 0 && occupied.test(pack(x, y - 1, z))) mask &= ~4;
        if (y < 511 && occupied.test(pack(x, y + 1, z))) mask &= ~8;
        if (z > 0 && occupied.test(pack(x, y, z - 1))) mask &= ~16;
        if (z < 511 && occupied.test(pack(x, y, z + 1))) mask &= ~32;
        return mask;
    }

    /**
     * Vertices are 8 floats, position first; returns the face whose plane all four corners lie on
     * within 1e-4, or -1.
     */
    static byte boundary(float[] vertices, int start) {
        for (int face = 0; face < 6; face++) {
            int axis = face / 2; float plane = (face & 1) == 0 ? 0 : 1; boolean onFace = true;
            for (int v = start; v < start + 4 && onFace; v++)
                onFace = !(Math.abs(vertices[v * 8 + axis] - plane) > 1.0e-4f);
            if (onFace) return (byte) face;
        }
        return -1;
    }

    /**
     * Corners must sit near 0 or 1 on both other axes and cover all four; e.g.
     * (0,0),(1,0),(1,1),(0,1) set bits 1, 2, 8 and 4.
     */
    static boolean fullFace(float[] vertices, int start, int axis) {
        int first = (axis + 1) % 3, second = (axis + 2) % 3; int corners = 0;
        for (int v = start; v < start + 4; v++) {
            float a = vertices[v * 8 + first], b = vertices[v * 8 + second];
            if ((Math.abs(a) > 1.0e-4f && Math.abs(a - 1) > 1.0e-4f)
                    || (Math.abs(b) > 1.0e-4f && Math.abs(b - 1) > 1.0e-4f)) return false;
            corners |= 1 << ((a > 0.5f ? 1 : 0) | (b > 0.5f ? 2 : 0));
        }
        return corners == 0b1111;
    }
}
