/*
 * Holds a sparse map from bounded voxel coordinates to colors as an open-addressing hash table.
 * put packs x, y and z into one int key and places it by linear probing through slot. It grows the
 * parallel key and value arrays before they pass 70 percent full. forEach unpacks each occupied
 * slot back to coordinates, in slot order rather than insertion order.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import java.io.IOException;

final class StructureVoxelMap {
    private static final int MAX_VOXELS = 2_000_000;

    /**
     * Both arrays start at 1024 and only ever double, so their length stays a power of two and
     * slot can mask instead of taking a remainder.
     */
    private int[] keys = new int[1024];
    private int[] values = new int[1024];
    private int size;

    int size() {
        return this.size;
    }

    void put(int x, int y, int z, int color) {
        if (x < -512 || x > 511 || y < -512 || y > 511 || z < -512 || z > 511) {
            throw new IllegalArgumentException("Assembly coordinate exceeds bounded scene range");
        }
        // Each axis is shifted into 0..1023 and gets ten bits; for example (-512, -512, -512)
        // packs to 0, which the offset below turns into key 1.
        int encodedKey = (x + 512) | ((y + 512) << 10) | ((z + 512) << 20);
        // Keys are offset by one so that zero marks an empty slot.
        int key = encodedKey + 1;
        int slot = slot(key, this.keys);
        // An existing key only has its color replaced, so duplicates never count toward size or
        // the cap.
        if (this.keys[slot] != 0) {
            this.values[slot] = color;
            return;
        }
        if (this.size >= MAX_VOXELS) {
            throw new IllegalStateException("Complete geometry exceeds two-million-voxel scene allowance");
        }
        // Grows before the new entry would pass 70 percent load: with 1024 slots, adding the 717th
        // voxel gives 7170 > 7168 and doubles the table.
        if ((this.size + 1L) * 10 > this.keys.length * 7L) {
            grow();
            // The slot must be found again because the mask changed with the larger table.
            slot = slot(key, this.keys);
        }
        this.keys[slot] = key;
        this.values[slot] = color;
        this.size++;
    }

    private void grow() {
        int[] oldKeys = this.keys;
        int[] oldValues = this.values;
        this.keys = new int[oldKeys.length * 2];
        this.values = new int[this.keys.length];
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] == 0) {
                continue;
            }
            int slot = slot(oldKeys[i], this.keys);
            this.keys[slot] = oldKeys[i];
            this.values[slot] = oldValues[i];
        }
    }

    private static int slot(int key, int[] table) {
        int hash = key;
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        hash *= 0x846ca68b;
        hash ^= hash >>> 16;
        int index = hash & (table.length - 1);
        while (table[index] != 0 && table[index] != key) {
            index = (index + 1) & (table.length - 1);
        }
        return index;
    }

    void forEach(Consumer consumer) throws IOException {
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] == 0) {
                continue;
            }
            int encoded = this.keys[i] - 1;
            consumer.accept(
                    (encoded & 1023) - 512,
                    ((encoded >>> 10) & 1023) - 512,
                    (encoded >>> 20) - 512,
                    this.values[i]
            );
        }
    }

    @FunctionalInterface
    interface Consumer {
        void accept(int x, int y, int z, int color) throws IOException;
    }
}
