/*
 * Parses an NBT structure template, gzip-compressed or raw, into packed block cells, block-state
 * palettes and per-cell jigsaw metadata, under size, depth, work and time budgets. read wraps the
 * data in BoundedInput and walks the root compound through value, which keeps only known keys and
 * skips everything else. The blocks list is never built as objects: value hands it to blocks,
 * which streams each entry into the shared positions, states and joints fields. Once the whole
 * stream is consumed, read builds the palettes and checks the size. geometry then validates every
 * cell against them and drops cells whose state is invisible in every palette.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

final class StructureTemplateReader {
    /**
     * Cap on decompressed bytes; passing it aborts parsing, and consumed() is measured against it.
     */
    static final int MAX_EXPANDED_BYTES = 80 * 1024 * 1024;
    private static final int MAX_STATES = 4096;
    /**
     * A state index is dropped by geometry only when every palette maps it to one of these ids.
     */
    private static final Set<String> INVISIBLE =
            Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air",
                    "minecraft:structure_void", "minecraft:structure_block");

    private final DataInputStream in; private final BooleanSupplier cancelled; private final long deadline;
    /**
     * Budgets shared by the whole parse: work falls by one per check call, paletteStatesRemaining
     * by each palette list's length, and propertiesRemaining by each retained property entry.
     */
    private int work = 32_000_000, paletteStatesRemaining = 32_768, propertiesRemaining = 131_072;
    /**
     * Parallel arrays filled by blocks, holding packed coordinates and palette indices; they stay
     * empty when the template has no blocks list.
     */
    private int[] positions = new int[0], states = new int[0];
    /**
     * Jigsaw string fields keyed by the block's index in the blocks list, resolved to positions in
     * geometry.
     */
    private final Map<Integer, Map<String, String>> joints = new HashMap<>();

    private StructureTemplateReader(InputStream stream, BooleanSupplier cancelled, long deadline) {
        this.in = new DataInputStream(new BufferedInputStream(stream, 65536));
        this.cancelled = cancelled; this.deadline = deadline;
    }

    /**
     * positions and states hold only retained cells, while declaredCells counts every block entry
     * before filtering.
     */
    record Template(int width, int height, int depth, List<List<StructureScene.State>> palettes,
            int[] positions, int[] states, Map<Integer, Cell> connectors, int expandedBytes,
            int declaredCells) {
        int cellCount() { return positions.length; }
        /**
         * Rough estimate: 8 bytes per cell for its two ints, fixed overheads per state, property
         * and connector, plus two bytes per string char.
         */
        long retainedBytes() {
            long bytes = 8L * positions.length;
            for (List<StructureScene.State> palette : palettes) for (StructureScene.State state : palette) {
                bytes += 160L + state.id().length() * 2L;
                for (var property : state.properties().entrySet())
                    bytes += 128L + (property.getKey().length() + property.getValue().length()) * 2L;
            }
            for (Cell cell : connectors.values()) {
                bytes += 128L;
                for (var field : cell.joint().entrySet())
                    bytes += 128L + (field.getKey().length() + field.getValue().length()) * 2L;
            }
            return bytes;
        }
    }
    record Cell(int x, int y, int z, int state, Map<String, String> joint) {}

    /**
     * Same as the full overload, without progress reporting.
     */
    static Template read(byte[] raw, BooleanSupplier cancelled, long deadline) throws IOException {
        return read(raw, cancelled, deadline, ignored -> {});
    }

    static Template read(byte[] raw, BooleanSupplier cancelled, long deadline, IntConsumer expandedBytes)
            throws IOException {
        InputStream input = new ByteArrayInputStream(raw);
        // Only input starting with the two gzip magic bytes is decompressed; anything else is
        // parsed as raw NBT.
        if (raw.length > 1 && (raw[0] & 255) == 31 && (raw[1] & 255) == 139)
            input = new GZIPInputStream(input, 65536);
        // BoundedInput sits above the decompressor, so the limit and the callback count expanded
        // bytes.
        try (BoundedInput bounded = new BoundedInput(input, MAX_EXPANDED_BYTES, expandedBytes)) {
            StructureTemplateReader reader = new StructureTemplateReader(bounded, cancelled, deadline);
            // The root must be a named compound; its name is read and ignored.
            if (reader.in.readUnsignedByte() != 10) throw new IOException("Expected compound NBT");
            reader.in.readUTF();
            Map<?, ?> root = (Map<?, ?>) reader.value(10, 0, "root");
            // Rejects data after the root compound and leaves the stream at its end, so consumed()
            // covers the whole expanded input despite read-ahead buffering.
            if (reader.in.read() != -1) throw new IOException("Trailing NBT content");
            List<List<StructureScene.State>> palettes = new ArrayList<>();
            // The single palette comes first, then up to 32 variations; non-list variations are
            // ignored.
            if (root.get("palette") instanceof List<?> palette) palettes.add(palette(palette));
            if (root.get("palettes") instanceof List<?> variations) {
                if (variations.size() > 32) throw new IOException("Too many template palettes");
                for (Object variation : variations)
                    if (variation instanceof List<?> variationPalette) palettes.add(palette(variationPalette));
            }
            if (palettes.isEmpty()) throw new IOException("Template palette unavailable");
            // Size is only known after parsing, so streamed cells are bounds-checked later in
            // geometry; axes of 1..512 keep every coordinate within 9 bits.
            int[] size = position(root.get("size"));
            for (int axis : size) if (axis < 1 || axis > 512)
                throw new IOException("Template dimensions exceed preview bounds");
            return reader.geometry(size, palettes, bounded.consumed());
        }
    }

    /**
     * Must run after parsing has filled positions, states and joints.
     */
    private Template geometry(int[] size, List<List<StructureScene.State>> palettes, int expandedBytes)
            throws IOException {
        int source = positions.length;
        // The smallest palette sets the valid state range, so every kept index resolves in every
        // palette; palettes is non-empty here, so orElseThrow cannot fire.
        int paletteSize = palettes.stream().mapToInt(List::size).min().orElseThrow();
        boolean[] retain = new boolean[paletteSize];
        for (int state = 0; state < paletteSize; state++) {
            for (List<StructureScene.State> palette : palettes)
                if (!INVISIBLE.contains(palette.get(state).id())) {
                    retain[state] = true;
                    break;
                }
        }
        // Connectors are built from the uncompacted arrays by original block number, so they
        // include cells later dropped as invisible.
        Map<Integer, Cell> indexedJoints = new HashMap<>();
        for (var entry : joints.entrySet()) {
            int block = entry.getKey();
            int position = positions[block];
            indexedJoints.put(position, new Cell(position & 511, position >>> 9 & 511, position >>> 18,
                    states[block], entry.getValue()));
        }
        int visible = 0;
        for (int index = 0; index < source; index++) {
            // Polls the work budget and cancellation every 1024 cells.
            if ((index & 1023) == 0) check(0);
            int p = positions[index], x = p & 511, y = p >>> 9 & 511, z = p >>> 18;
            if (x >= size[0] || y >= size[1] || z >= size[2])
                throw new IOException("Template block outside declared bounds");
            if (states[index] >= paletteSize) throw new IOException("Block state outside palette");
            // Compacts in place: visible never exceeds index, so writes only overwrite entries
            // already read.
            if (retain[states[index]]) {
                positions[visible] = p;
                states[visible] = states[index];
                visible++;
            }
        }
        // Arrays are reused when nothing was dropped; otherwise trimmed copies are taken.
        int[] retainedPositions = visible == source ? positions : Arrays.copyOf(positions, visible);
        int[] retainedStates = visible == source ? states : Arrays.copyOf(states, visible);
        return new Template(size[0], size[1], size[2], List.copyOf(palettes),
                retainedPositions, retainedStates, Map.copyOf(indexedJoints), expandedBytes, source);
    }

    /**
     * Streams block compounds straight into primitive arrays; each needs one pos and one state and
     * may carry one nbt compound.
     */
    private void blocks(int type, int count, int depth) throws IOException {
        // A list of any other element type is accepted only when empty.
        if (type != 10 && count != 0) throw new IOException("Expected compound block list");
        positions = new int[count]; states = new int[count];
        for (int n = 0; n < count; n++) {
            check(depth);
            int position = -1, state = -1;
            boolean nbtSeen = false;
            for (int tag; (tag = in.readUnsignedByte()) != 0;) {
                // A recognised name paired with an unexpected tag is skipped; a pos or state that
                // is still missing then fails the check after the loop.
                int field = blockField();
                if (field == 1 && tag == 9) {
                    // pos must be an int list of exactly three entries and may appear only once.
                    if (position != -1 || in.readUnsignedByte() != 3 || in.readInt() != 3)
                        throw new IOException("Invalid block position list");
                    int x = in.readInt(), y = in.readInt(), z = in.readInt();
                    if (x < 0 || y < 0 || z < 0 || x > 511 || y > 511 || z > 511)
                        throw new IOException("Block position exceeds preview bounds");
                    // Same layout as StructureVoxelGeometry.pack; e.g. x=1, y=2, z=3 packs to 1 |
                    // 1024 | 786432 = 787457.
                    position = x | y << 9 | z << 18;
                } else if (field == 2 && tag == 3) {
                    if (state != -1) throw new IOException("Duplicate block state");
                    state = in.readInt();
                    // Only the range cap is checked here; whether the index exists in every
                    // palette is checked in geometry.
                    if (state < 0 || state >= MAX_STATES)
                        throw new IOException("Invalid block state index");
                } else if (field == 3 && tag == 10) {
                    if (nbtSeen) throw new IOException("Duplicate block NBT");
                    nbtSeen = true;
                    Map<?, ?> nested = (Map<?, ?>) value(10, depth + 1, "nbt");
                    if (!nested.isEmpty()) {
                        // The cap is checked for every non-empty nbt compound before adding, so at
                        // most 4096 blocks keep metadata.
                        if (joints.size() >= 4096) throw new IOException("Jigsaw metadata allowance exceeded");
                        Map<String, String> joint = new HashMap<>();
                        // Non-string values and strings over 1024 chars are dropped silently.
                        for (var entry : nested.entrySet()) if (entry.getKey() instanceof String key &&
                                entry.getValue() instanceof String text && text.length() <= 1024)
                            joint.put(key, text);
                        if (!joint.isEmpty()) joints.put(n, Map.copyOf(joint));
                    }
                } else skipValue(tag, depth + 1);
            }
            if (position == -1 || state == -1) throw new IOException("Missing block position/state");
            positions[n] = position; states[n] = state;
        }
    }

    /**
     * Matches key bytes without building a string: pos gives 1, state 2, nbt 3, and anything else
     * gives 0 after its bytes are consumed.
     */
    private int blockField() throws IOException {
        int length = in.readUnsignedShort();
        if (length == 3) {
            int a = in.readUnsignedByte(), b = in.readUnsignedByte(), c = in.readUnsignedByte();
            if (a == 'p' && b == 'o' && c == 's') return 1;
            if (a == 'n' && b == 'b' && c == 't') return 3;
        } else if (length == 5) {
            int a = in.readUnsignedByte(), b = in.readUnsignedByte(), c = in.readUnsignedByte(),
                    d = in.readUnsignedByte(), e = in.readUnsignedByte();
            if (a == 's' && b == 't' && c == 'a' && d == 't' && e == 'e') return 2;
        } else in.skipNBytes(length);
        return 0;
    }

    /**
     * One bad property entry fails the whole template rather than being dropped.
     */
    private static List<StructureScene.State> palette(List<?> list) throws IOException {
        if (list.isEmpty() || list.size() > MAX_STATES) throw new IOException("Invalid template palette size");
        List<StructureScene.State> result = new ArrayList<>(list.size());
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map) || !(map.get("Name") instanceof String id)
                    || !WorldgenScanner.validId(id)) throw new IOException("Invalid template block identifier");
            Map<String, String> properties = new HashMap<>();
            if (map.get("Properties") instanceof Map<?, ?> raw)
                for (var entry : raw.entrySet())
                    if (entry.getKey() instanceof String key && entry.getValue() instanceof String value &&
                            key.length() <= 128 &&
                            value.length() <= 128 &&
                            properties.size() < 64)
                        properties.put(key, value);
                    else throw new IOException("Invalid block properties");
            result.add(new StructureScene.State(id, properties));
        }
        return List.copyOf(result);
    }

    /**
     * Tag types that value skips come back as null, so a non-int coordinate fails here.
     */
    private static int[] position(Object value) throws IOException {
        if (!(value instanceof List<?> list) || list.size() != 3) throw new IOException("Expected three coordinates");
        int[] result = new int[3];
        for (int i = 0; i < 3; i++)
            if (list.get(i) instanceof Integer coordinate) result[i] = coordinate;
            else throw new IOException("Invalid coordinate");
        return result;
    }

    /**
     * Nesting deeper than 64 fails. Cancellation, interruption and the deadline are polled only
     * when the remaining work is a multiple of 256, and they surface as InterruptedIOException
     * rather than a plain parse error.
     */
    private void check(int depth) throws IOException {
        if (depth > 64 || --work < 0) throw new IOException("NBT depth/work budget exceeded");
        if ((work & 255) == 0 && (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()
                || System.nanoTime() > deadline))
            throw new InterruptedIOException("Preview cancelled or time budget reached");
    }

    /**
     * context names the key path, so the same tag types are filtered differently under root, a
     * palette state, its Properties or block nbt.
     */
    private Object value(int type, int depth, String context) throws IOException {
        check(depth);
        return switch (type) {
            case 3 -> in.readInt();
            case 8 -> {
                String text = in.readUTF();
                if (text.length() > 4096)
                    throw new IOException("NBT string exceeds preview bounds");
                yield text;
            }
            case 10 -> {
                Map<String, Object> map = new HashMap<>();
                for (int child; (child = in.readUnsignedByte()) != 0;) {
                    String key = in.readUTF();
                    boolean keep = switch (context) {
                        case "root" -> Set.of("size", "palette", "palettes", "blocks").contains(key);
                        case "state" -> key.equals("Name") || key.equals("Properties");
                        // Inside Properties only string tags are kept.
                        case "Properties" -> child == 8;
                        case "block" -> Set.of("pos", "state", "nbt").contains(key);
                        case "nbt" -> Set.of("pool", "name", "target", "joint", "final_state").contains(key);
                        default -> false;
                    };
                    if (keep) {
                        // A repeated key or more than 64 kept keys in one compound is rejected.
                        if (map.size() >= 64 || map.containsKey(key))
                            throw new IOException("Duplicate or excessive retained NBT fields");
                        if (context.equals("Properties") && --propertiesRemaining < 0)
                            throw new IOException("Palette property allowance exceeded");
                        // Properties and nbt keys become the child context, root keys become their
                        // own context, and other keys inherit the parent's. E.g. root, palettes,
                        // inner palette lists, state entries, then Properties.
                        map.put(key, value(child, depth + 1, !key.equals("Properties") && !key.equals("nbt")
                                ? context.equals("root") ? key : context : key));
                    }
                    else skipValue(child, depth + 1);
                }
                yield map;
            }
            case 9 -> {
                int child = in.readUnsignedByte();
                int count = count();
                if (child > 12 || child == 0 && count != 0) throw new IOException("Invalid NBT list");
                // The blocks list is consumed by blocks; TRUE only marks the key as present.
                if (context.equals("blocks")) { blocks(child, count, depth + 1); yield Boolean.TRUE; }
                // size and pos lists hold three entries, palettes at most 32, and anything else at
                // most MAX_STATES.
                int limit = switch (context) {
                    case "size", "pos" -> 3; case "palettes" -> 32; case "palette" -> MAX_STATES;
                    default -> MAX_STATES;
                };
                if (count > limit) throw new IOException("NBT list exceeds preview bounds");
                // The 32768-entry allowance is shared by the single palette and every variation.
                if (context.equals("palette") && (paletteStatesRemaining -= count) < 0)
                    throw new IOException("Combined palette state allowance exceeded");
                // Lists nested under palettes become palette lists, and compound entries become
                // state compounds.
                String next = switch (context) {
                    case "palette", "palettes" -> child == 9 ? "palette" : "state";
                    case "blocks" -> "block";
                    default -> context;
                };
                List<Object> list = new ArrayList<>(count);
                for (int n = 0; n < count; n++) list.add(value(child, depth + 1, next));
                yield list;
            }
            // Tag types other than int, string, compound and list are skipped and yield null.
            default -> { skipValue(type, depth); yield null; }
        };
    }

    /**
     * Skipped data still charges the work budget once per value, so deep or huge unwanted tags
     * stay bounded.
     */
    private void skipValue(int type, int depth) throws IOException {
        check(depth);
        switch (type) {
            case 1 -> skip(1); case 2 -> skip(2); case 3, 5 -> skip(4); case 4, 6 -> skip(8);
            case 8 -> skip(in.readUnsignedShort());
            // Byte, int and long arrays are skipped in one call of count times element width.
            case 7, 11, 12 -> skip((long) count() * (type == 7 ? 1 : type == 11 ? 4 : 8));
            case 9 -> {
                int child = in.readUnsignedByte(); int count = count();
                if (child > 12 || child == 0 && count != 0) throw new IOException("Invalid NBT list");
                // Lists of fixed-width tags are skipped in one call; other element types recurse
                // per element.
                int width = switch (child) { case 1 -> 1; case 2 -> 2; case 3, 5 -> 4; case 4, 6 -> 8; default -> 0; };
                if (width != 0) skip((long) count * width);
                else for (int n = 0; n < count; n++) skipValue(child, depth + 1);
            }
            // Each entry's length-prefixed key is skipped, then its value.
            case 10 -> { for (int child; (child = in.readUnsignedByte()) != 0;) { skip(in.readUnsignedShort()); skipValue(child, depth + 1); } }
            default -> throw new IOException("Invalid NBT tag " + type);
        }
    }

    private int count() throws IOException { int value = in.readInt(); if (value < 0 || value > 2_000_000) throw new IOException("Invalid NBT length"); return value; }
    private void skip(long count) throws IOException { if (count < 0 || count > MAX_EXPANDED_BYTES) throw new IOException("NBT byte allowance exceeded"); in.skipNBytes(count); }

    /**
     * Counts bytes down from the limit and reports every consumed chunk to charge; any read or
     * skip that takes it below zero throws.
     */
    private static final class BoundedInput extends FilterInputStream {
        private final IntConsumer charge;
        private long remaining;
        BoundedInput(InputStream input, long limit, IntConsumer charge) {
            super(input); remaining = limit; this.charge = charge;
        }
        int consumed() { return (int) (MAX_EXPANDED_BYTES - remaining); }
        @Override public int read() throws IOException { int value = super.read(); if (value != -1) { charge.accept(1); if (--remaining < 0) throw new IOException("Expanded NBT allowance exceeded"); } return value; }
        /**
         * Requests at most remaining + 1 bytes, which is enough to detect an overrun without
         * reading far past the limit.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int read = super.read(buffer, offset, (int) Math.min(length, Math.max(1, remaining + 1))); if (read > 0) { charge.accept(read); if ((remaining -= read) < 0) throw new IOException("Expanded NBT allowance exceeded"); } return read; }
        @Override public long skip(long requested) throws IOException { long skipped = super.skip(Math.min(requested, Math.max(1, remaining + 1))); if (skipped > 0) charge.accept((int) skipped); if ((remaining -= skipped) < 0) throw new IOException("Expanded NBT allowance exceeded"); return skipped; }
    }
}
