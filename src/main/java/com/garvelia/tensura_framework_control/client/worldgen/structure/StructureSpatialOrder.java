/*
 * Orders points for progressive display. The up to six points holding each axis's minimum and
 * maximum come first, then the rest by a rank built from quantized coordinates. Each axis is
 * scaled to 0..1023 against the bounding box found in a first pass, interleaved into a 30-bit
 * Morton code and bit-reversed, so the rank's top bits come from the coordinates' lowest bits and
 * consecutive items stride across the whole volume.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

/** Orders values so the per-axis extremes come first, followed by a bit-reversed Morton order. */
public final class StructureSpatialOrder {
    private StructureSpatialOrder() {}

    public static <T> List<T> order(List<T> input, ToIntFunction<T> x, ToIntFunction<T> y,
            ToIntFunction<T> z) {
        // Fewer than two values need no ordering, but the result is still an unmodifiable copy.
        if (input.size() < 2) return List.copyOf(input);

        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int[] anchors = new int[6];
        for (int i = 0; i < input.size(); i++) {
            T value = input.get(i);
            int[] coordinate = {x.applyAsInt(value), y.applyAsInt(value), z.applyAsInt(value)};
            for (int axis = 0; axis < 3; axis++) {
                // Strict comparisons keep the earliest index when several values tie on an
                // extreme.
                if (coordinate[axis] < min[axis]) {
                    min[axis] = coordinate[axis];
                    anchors[axis * 2] = i;
                }
                if (coordinate[axis] > max[axis]) {
                    max[axis] = coordinate[axis];
                    anchors[axis * 2 + 1] = i;
                }
            }
        }

        List<Ranked<T>> ranked = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            T value = input.get(i);
            int qx = quantize(x.applyAsInt(value), min[0], max[0]);
            int qy = quantize(y.applyAsInt(value), min[1], max[1]);
            int qz = quantize(z.applyAsInt(value), min[2], max[2]);
            long morton = 0;
            for (int bit = 0; bit < 10; bit++) {
                morton |= (long) ((qx >> bit) & 1) << (bit * 3);
                morton |= (long) ((qy >> bit) & 1) << (bit * 3 + 1);
                morton |= (long) ((qz >> bit) & 1) << (bit * 3 + 2);
            }
            // Reversing the 64-bit word moves the 30 code bits to the top, and the shift by 34
            // brings them back down, so bit 0 of qx becomes rank bit 29.
            ranked.add(new Ranked<>(value, Long.reverse(morton) >>> 34, i));
        }
        // Equal ranks fall back to input position, so the order is deterministic.
        ranked.sort(Comparator.comparingLong(Ranked<T>::rank).thenComparingInt(Ranked<T>::index));

        List<T> ordered = new ArrayList<>(input.size());
        BitSet used = new BitSet(input.size());
        // A value that is extreme on several axes is emitted once, in its first anchor slot.
        for (int anchor : anchors) if (!used.get(anchor)) {
            ordered.add(input.get(anchor));
            used.set(anchor);
        }
        for (Ranked<T> value : ranked) if (!used.get(value.index())) ordered.add(value.value());
        return List.copyOf(ordered);
    }

    private static int quantize(int value, int min, int max) {
        long extent = (long) max - min;
        // Long arithmetic avoids overflow on wide ranges; e.g. min -100, max 100, value 0 gives
        // 100*1023/200 = 511, and a flat axis maps everything to 0.
        return extent == 0 ? 0 : (int) ((((long) value - min) * 1023L) / extent);
    }

    private record Ranked<T>(T value, long rank, int index) {}
}
