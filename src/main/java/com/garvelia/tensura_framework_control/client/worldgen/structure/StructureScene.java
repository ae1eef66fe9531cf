/*
 * Holds an immutable block scene built for a structure preview, with dimensions, variant data,
 * template ids and diagnostics. Blocks may come as an ordinary list, which is copied, or as a
 * compact list created by compactBlocks(), which packs each voxel's position into one int and
 * refers to a shared palette of state and rotation, decoding a Block only on get().
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

public record StructureScene(List<Block> blocks, int width, int height, int depth,
                             int variant, int variantCount, long seed,
                             List<String> templateIds, List<String> diagnostics,
                             boolean partial, boolean procedural) {
    public static final int MAX_SOURCE_CELLS = 2_000_000;

    /**
     * A compact list is kept as is, since copying it would create a Block object for each of up to
     * 2000000 cells; other lists are copied.
     */
    public StructureScene {
        blocks = blocks instanceof CompactBlocks ? blocks : List.copyOf(blocks);
        templateIds = List.copyOf(templateIds);
        diagnostics = List.copyOf(diagnostics);
    }

    public record Block(int x, int y, int z, State state, int rotation) {
    }

    public record State(String id, Map<String, String> properties) {
        public State {
            properties = Map.copyOf(properties);
        }
    }

    /** Read-only access to compact voxel arrays. */
    public interface CompactBlockAccess {
        /**
         * Bits 0-8 hold x, 9-17 hold y and 18-26 hold z, with bits 27 and up always zero.
         */
        int packedPosition(int index);
        int stateCode(int index);
        State paletteState(int code);
        int paletteRotation(int code);
        int paletteSize();
    }

    /**
     * Validates and copies the arrays, so later changes to the caller's arrays do not affect the
     * scene.
     */
    public static List<Block> compactBlocks(int[] positions, int[] stateCodes,
                                            List<State> palette, List<Integer> rotations) {
        return new CompactBlocks(positions, stateCodes, palette, rotations);
    }

    private static final class CompactBlocks extends AbstractList<Block>
        implements RandomAccess, CompactBlockAccess {
        private final int[] positions;
        private final int[] codes;
        private final List<State> palette;
        private final int[] rotations;

        CompactBlocks(int[] positions, int[] codes, List<State> palette,
                      List<Integer> rotations) {
            // Parallel arrays must match in length and stay within MAX_SOURCE_CELLS, and the
            // palette is capped at 32768 states with one rotation each.
            if (positions.length != codes.length || positions.length > MAX_SOURCE_CELLS
                || palette.size() != rotations.size() || palette.size() > 32_768) {
                throw new IllegalArgumentException("Invalid compact scene size");
            }
            this.positions = positions.clone();
            this.codes = codes.clone();
            this.palette = List.copyOf(palette);
            this.rotations = new int[rotations.size()];
            for (int i = 0; i < rotations.size(); i++) {
                int rotation = rotations.get(i);
                // Rotations are quarter turns, limited to 0 through 3.
                if (rotation < 0 || rotation > 3) {
                    throw new IllegalArgumentException("Invalid compact rotation");
                }
                this.rotations[i] = rotation;
            }
            for (int i = 0; i < codes.length; i++) {
                // Each code must index the palette, and the mask rejects positions with any of
                // bits 27 to 31 set, so z fits in nine bits.
                if (codes[i] < 0 || codes[i] >= palette.size()
                    || (positions[i] & 0xF8_00_0000) != 0) {
                    throw new IllegalArgumentException("Invalid compact voxel");
                }
            }
        }

        @Override
        public int size() {
            return positions.length;
        }

        @Override
        public Block get(int index) {
            int position = positions[index];
            int code = codes[index];
            // Position 1837571 decodes to x 3, y 5 and z 7, since it equals 3 plus 5 shifted left
            // 9 plus 7 shifted left 18.
            return new Block(position & 511, (position >>> 9) & 511,
                position >>> 18, palette.get(code), rotations[code]);
        }

        @Override
        public int packedPosition(int index) {
            return positions[index];
        }

        @Override
        public int stateCode(int index) {
            return codes[index];
        }

        @Override
        public State paletteState(int code) {
            return palette.get(code);
        }

        @Override
        public int paletteRotation(int code) {
            return rotations[code];
        }

        @Override
        public int paletteSize() {
            return palette.size();
        }
    }
}
