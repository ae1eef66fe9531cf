/*
 * Builds a static GPU preview mesh of a structure's blocks in time-sliced steps on the render
 * thread, so a large structure never stalls one frame. Each step() advances one stage within a 7
 * ms budget: palette bakes every distinct state and rotation once by capturing the vanilla block
 * renderer's quads; occupancy hashes packed cell positions to palette codes, optionally merged
 * into coarser level-of-detail cells; planning counts visible faces and raises the level of detail
 * until the estimate fits; mesh emits face-culled quads into one buffer builder per render type.
 * The finish step then uploads them to vertex buffers. Any failure moves to the "unavailable"
 * stage with diagnostics. draw() renders only once ready, and close() releases the buffers.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

final class StructureModelMesh implements AutoCloseable {
    /**
     * MAX_VERTICES and the GPU byte cap bound the planned mesh, MAX_CELLS bounds the input, and
     * VERTICES_PER_STEP limits how many vertices one emit step adds.
     */
    static final int MAX_VERTICES = 2_000_000, MAX_CELLS = 2_000_000, VERTICES_PER_STEP = 8192;
    static final int MODELS_PER_STEP = 8;
    static final long MAX_GPU_BYTES = 128L * 1024L * 1024L;
    static final long MAX_CACHED_GPU_BYTES = 192L * 1024L * 1024L;
    static final long STEP_NANOS = 7_000_000L;
    /**
     * MAX_MODEL_VERTICES caps one baked model across all of its layers; MAX_LAYERS caps render
     * types both per model and for the whole mesh; a MAX_LOD_POWER of 4 means cells are merged at
     * most 16x16x16.
     */
    private static final int MAX_MODEL_VERTICES = 4096, MAX_LAYERS = 16, MAX_LOD_POWER = 4;
    private static final long MAX_PALETTE_BYTES = 32L * 1024L * 1024L;
    private final StructureScene scene;
    private final long started = System.nanoTime();
    private final List<String> diagnostics = new ArrayList<>();
    private final Map<RenderType, Layer> layers = new LinkedHashMap<>();
    private final Cells cells;
    private final Sample[] palette;
    /**
     * Created once and reused for every neighbour query during planning and emission.
     */
    private final IntPredicate opaquePredicate = this::opaque;
    private VoxelMap occupancy;
    /**
     * The cursors keep each stage's progress between step() calls, so a stage resumes where its
     * time budget ran out.
     */
    private int paletteCursor, sourceCursor, slotCursor, renderedBlocks, vertices, modelCalls, lodPower, visibleCells;
    private int occupiedCells;
    private long paletteBytes;
    private long plannedVertices, plannedBytes, plannedFaces, actualBytes, finishedNanos;
    /**
     * Infinite starting values let the first emitted vertex set the bounds; bounds() falls back to
     * a unit box while no vertex exists.
     */
    private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
    private String stage = "palette";
    private boolean partial, ready, closed;

    StructureModelMesh(StructureScene scene) {
        this.scene = scene;
        this.cells = new Cells(scene.blocks());
        this.palette = new Sample[cells.paletteSize()];
        // Failing here sets ready, so step() never runs a stage for an oversized scene.
        if (cells.size() > MAX_CELLS || cells.paletteSize() > 4096) fail("Continuous preview exceeds its cell/palette allowance; no random point sample is shown.");
    }

    boolean ready() { return ready; } boolean partial() { return partial; } int blockCount() { return renderedBlocks; }
    int vertexCount() { return vertices; } long actualBytes() { return actualBytes; } int lodFactor() { return 1 << lodPower; }
    int nativeModelCalls() { return modelCalls; } int cachedModels() { return paletteCursor; } int inputCells() { return cells.size(); }
    int occupiedCells() { return occupiedCells; } int visibleCells() { return visibleCells; }
    long visibleFaceCount() { return plannedFaces; }
    /**
     * finishedNanos stays zero until the build finishes or fails, so the elapsed time keeps
     * growing until then.
     */
    long estimatedBytes() { return plannedBytes; } long elapsedMs() { return ((finishedNanos == 0L ? System.nanoTime() : finishedNanos) - started) / 1_000_000L; }
    String stage() { return stage; } List<String> diagnostics() { return List.copyOf(diagnostics); }
    Bounds bounds() { return vertices == 0 ? new Bounds(0, 0, 0, 1, 1, 1) : new Bounds(minX, minY, minZ, maxX, maxY, maxZ); }
    record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    /**
     * Every note marks the preview partial, including informational ones; at most 16 distinct
     * messages are kept.
     */
    private void note(String message) { partial = true; if (diagnostics.size() < 16 && !diagnostics.contains(message)) diagnostics.add(message); }

    private void fail(String message) {
        // A terminal state: ready stops further steps, and zero vertices makes draw() return at
        // once, after the layers' buffers are released.
        note(message); stage = "unavailable"; ready = true; finishedNanos = System.nanoTime(); renderedBlocks = 0; vertices = 0; actualBytes = 0L;
        for (Layer layer : layers.values()) layer.close(); layers.clear(); occupancy = null;
    }

    void step() {
        RenderSystem.assertOnRenderThread();
        if (ready || closed) return;
        // The deadline is taken fresh for each call, so every stage gets the same budget per
        // frame.
        long deadline = System.nanoTime() + STEP_NANOS;
        switch (stage) {
            case "palette" -> preparePalette(deadline);
            case "occupancy" -> prepareOccupancy(deadline);
            case "planning" -> plan(deadline);
            case "mesh" -> emit(deadline);
            default -> fail("Unknown continuous mesh preparation stage.");
        }
    }

    private void preparePalette(long deadline) {
        // Bakes at most eight models per step; the ready check stops the loop when sample() hit
        // the palette byte cap and called fail().
        for (int remaining = MODELS_PER_STEP; paletteCursor < palette.length && remaining-- > 0 && !ready; ) {
            int code = paletteCursor++;
            palette[code] = sample(cells.state(code), cells.rotation(code));
            if (System.nanoTime() >= deadline) return;
        }
        // Occupancy starts only after every palette entry exists, because it reads palette[code]
        // for each cell.
        if (!ready && paletteCursor == palette.length) beginOccupancy();
    }

    /**
     * Turns a state descriptor into a baked sample, or into EMPTY with a note. Unknown properties,
     * bad values, incomplete quads, non-quad layers and vertex overflow all throw inside this
     * block and end in the catch below.
     */
    private Sample sample(StructureScene.State descriptor, int rotation) {
        try {
            ResourceLocation id = ResourceLocation.tryParse(descriptor.id());
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) { note("Unknown local block: " + descriptor.id()); return Sample.EMPTY; }
            BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
            for (Map.Entry<String, String> entry : descriptor.properties().entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
                if (property == null) throw new IllegalArgumentException("Unknown property " + entry.getKey());
                state = property(state, property, entry.getValue());
            }
            // floorMod keeps negative rotations in range: -1 becomes 3 and maps to
            // COUNTERCLOCKWISE_90, while 5 becomes 1 and maps to CLOCKWISE_90.
            Rotation turn = switch (Math.floorMod(rotation, 4)) { case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE; };
            state = state.rotate(turn);
            if (state.isAir()) return Sample.EMPTY;
            if (state.getRenderShape() != RenderShape.MODEL) { note("Fluids, non-model blocks and animated block-entity renderers are omitted."); return Sample.EMPTY; }
            if (state.hasBlockEntity()) note("Only baked block geometry is shown; block-entity data and animation are omitted.");
            if (!state.getFluidState().isEmpty()) note("Waterlogged baked geometry is shown; fluid components are omitted.");
            Capture capture = new Capture(); modelCalls++;
            // Renders at full brightness with no overlay into the capture, so the stored light and
            // overlay do not depend on the world.
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, new PoseStack(), capture, 15728880, OverlayTexture.NO_OVERLAY);
            if (capture.vertices == 0) { note("No vanilla baked quads for local block " + descriptor.id() + "; custom model rendering may be required."); return Sample.EMPTY; }
            List<SampleLayer> model = new ArrayList<>(); long bytes = 0; int closedFaces = 0;
            for (Map.Entry<RenderType, Vertices> entry : capture.buffers.entrySet()) {
                Vertices buffer = entry.getValue(); if (buffer.count % 4 != 0) throw new IllegalArgumentException("Incomplete baked-model quad");
                // One boundary direction per quad; negative means the quad is interior and always drawn.
                byte[] directions = new byte[buffer.count / 4];
                for (int quad = 0; quad < directions.length; quad++) {
                    // A direction's axis is direction / 2. A quad that fully covers its boundary
                    // face sets that direction's bit in closedFaces.
                    directions[quad] = StructureVoxelGeometry.boundary(buffer.floats, quad * 4);
                    if (directions[quad] >= 0 && StructureVoxelGeometry.fullFace(buffer.floats, quad * 4, directions[quad] / 2)) closedFaces |= 1 << directions[quad];
                }
                // The arrays are trimmed to this layer's vertex count, at eight floats and three
                // ints per vertex.
                model.add(new SampleLayer(entry.getKey(), Arrays.copyOf(buffer.floats, buffer.count * 8), Arrays.copyOf(buffer.ints, buffer.count * 3), directions));
                // Each vertex costs 44 bytes (32 for floats, 12 for ints), plus one byte per quad;
                // a cube of 24 vertices and 6 quads costs 1062 bytes.
                bytes += buffer.count * 44L + directions.length;
            }
            if (paletteBytes + bytes > MAX_PALETTE_BYTES) { fail("Baked palette exceeds 32 MiB; no incomplete point sample is shown."); return Sample.EMPTY; }
            paletteBytes += bytes;
            // Occludes neighbours only when all six faces are fully covered.
            return new Sample(model, state.canOcclude() && closedFaces == 0b00111111);
        } catch (RuntimeException | LinkageError failure) {
            note("Unsupported baked model/state: " + descriptor.id() + " (" + failure.getClass().getSimpleName() + ")"); return Sample.EMPTY;
        }
    }

    /**
     * The type parameter ties the parsed value to the property, so setValue type-checks; a value
     * the property cannot parse throws and ends in sample()'s catch.
     */
    private static <T extends Comparable<T>> BlockState property(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Invalid property")));
    }

    private void beginOccupancy() {
        // The dimensions are ceiling-divided by the LOD factor: a width of 100 at factor 4 gives
        // (100 + 3) / 4 = 25 cells.
        long volume = (long) ((scene.width() + lodFactor() - 1) / lodFactor()) * ((scene.height() + lodFactor() - 1) / lodFactor()) * ((scene.depth() + lodFactor() - 1) / lodFactor());
        // The map is sized for the smaller of the cell count and the coarse volume; the vote array
        // exists only when cells are merged.
        occupancy = new VoxelMap((int) Math.min(cells.size(), Math.max(1, volume)), lodPower > 0);
        // All counters reset here, so a rebuild after raising the level of detail starts clean.
        slotCursor = sourceCursor = 0; plannedFaces = plannedBytes = plannedVertices = 0L; occupiedCells = visibleCells = 0; stage = "occupancy";
    }

    private void prepareOccupancy(long deadline) {
        // Handles up to 32768 cells per step and checks the clock only every 256 iterations, when
        // the low byte of remaining is zero.
        for (int remaining = 32_768; sourceCursor < cells.size() && remaining-- > 0; ) {
            int index = sourceCursor++, code = cells.code(index);
            // Cells whose sample has no layers, such as air, unknown blocks or failed models, take
            // up no slot and hide nothing.
            if (!palette[code].layers.isEmpty()) {
                int p = cells.position(index);
                // Each 9-bit coordinate is shifted into the coarse grid; x = 37 at lodPower 2
                // becomes 9.
                if (lodPower > 0) p = pack((p & 511) >> lodPower, ((p >> 9) & 511) >> lodPower, ((p >> 18) & 511) >> lodPower);
                occupancy.add(p, code, palette);
            }
            if ((remaining & 255) == 0 && System.nanoTime() >= deadline) return;
        }
        // occupiedCells counts distinct slots, so merged cells count once.
        if (sourceCursor == cells.size()) { occupiedCells = occupancy.size; slotCursor = 0; stage = "planning"; }
    }

    private void plan(long deadline) {
        for (int remaining = 32_768; slotCursor < occupancy.keys.length && remaining-- > 0; ) {
            int slot = slotCursor++; if (occupancy.keys[slot] == 0) continue;
            // Stored keys and codes are offset by one, hence the subtraction.
            int mask = visibleMask(occupancy.keys[slot] - 1), cellVertices = 0; Sample sample = palette[occupancy.codes[slot] - 1];
            // Interior quads, with a negative direction, always count; a boundary quad counts only
            // when its direction's bit is set in the visibility mask.
            for (SampleLayer layer : sample.layers) for (byte direction : layer.directions) if (direction < 0 || (mask & (1 << direction)) != 0) {
                // Each quad adds four vertices, each costing the format's vertex size plus 12
                // bytes.
                cellVertices += 4; plannedFaces++; plannedBytes += 4L * (layer.type.format().getVertexSize() + 12);
            }
            if (cellVertices > 0) { plannedVertices += cellVertices; visibleCells++; }
            if ((remaining & 255) == 0 && System.nanoTime() >= deadline) return;
        }
        if (slotCursor < occupancy.keys.length) return;
        // The plan must fit the vertex cap and leave 2 MiB of headroom under the 128 MiB GPU cap.
        if (plannedVertices <= MAX_VERTICES && plannedBytes + 2L * 1024L * 1024L <= MAX_GPU_BYTES) {
            if (lodPower > 0) note("Simplified preview: real occupied cells aggregated at " + lodFactor() + "x" + lodFactor() + "x" + lodFactor() + "; small details are merged, not randomly deleted.");
            slotCursor = 0; stage = "mesh"; return;
        }
        // At lodPower 4 no coarser level remains, so the build fails instead of looping.
        if (lodPower == MAX_LOD_POWER) { fail("Continuous geometry exceeds the preview allowance even at 16x LOD; no random point cloud is shown."); return; }
        // Too large for the budget: rebuild occupancy at the next coarser level of detail.
        lodPower++; occupancy = null; beginOccupancy();
    }

    private int visibleMask(int p) {
        // The mask is computed in the same grid as the occupancy map, so at LOD neighbours are
        // coarse cells.
        return StructureVoxelGeometry.visibleMask(p, opaquePredicate);
    }

    /**
     * get() returns -1 for an empty position, and an empty neighbour never occludes.
     */
    private boolean opaque(int position) { int code = occupancy.get(position); return code >= 0 && palette[code].occludes; }

    private void emit(long deadline) {
        int began = vertices;
        // Stops after 8192 new vertices, 32768 scanned slots or the deadline. The vertex check
        // runs between cells, so one cell may overshoot it.
        for (int scanned = 0; slotCursor < occupancy.keys.length && vertices - began < VERTICES_PER_STEP && scanned++ < 32_768; ) {
            int slot = slotCursor++; if (occupancy.keys[slot] == 0) continue;
            int p = occupancy.keys[slot] - 1, mask = visibleMask(p), code = occupancy.codes[slot] - 1;
            // Grid coordinates are scaled back to blocks: x = 3 at factor 4 becomes 12, and a
            // model vertex at 0.5 lands at 3 * 4 + 0.5 * 4 = 14.
            float scale = lodFactor(); float x = (p & 511) * scale, y = ((p >> 9) & 511) * scale, z = ((p >> 18) & 511) * scale;
            int before = vertices;
            for (SampleLayer sample : palette[code].layers) {
                Layer layer = layers.computeIfAbsent(sample.type, Layer::new);
                // The whole mesh is limited to 16 render types, even though each model is also
                // limited.
                if (layers.size() > MAX_LAYERS) { fail("Continuous native model layers exceed the preview allowance."); return; }
                for (int quad = 0; quad < sample.directions.length; quad++) {
                    // Applies the same culling rule as plan(), so the emitted vertices match the
                    // planned count.
                    int direction = sample.directions[quad]; if (direction >= 0 && (mask & (1 << direction)) == 0) continue;
                    for (int vertex = quad * 4; vertex < quad * 4 + 4; vertex++) {
                        int f = vertex * 8, n = vertex * 3;
                        float vx = sample.floats[f] * scale + x, vy = sample.floats[f + 1] * scale + y, vz = sample.floats[f + 2] * scale + z;
                        layer.builder.addVertex(vx, vy, vz, sample.ints[n], sample.floats[f + 3], sample.floats[f + 4],
                                sample.ints[n + 1], sample.ints[n + 2], sample.floats[f + 5], sample.floats[f + 6], sample.floats[f + 7]);
                        // Bounds follow the scaled world-space vertices actually emitted.
                        minX = Math.min(minX, vx); minY = Math.min(minY, vy); minZ = Math.min(minZ, vz); maxX = Math.max(maxX, vx); maxY = Math.max(maxY, vy); maxZ = Math.max(maxZ, vz);
                        layer.vertices++; vertices++;
                    }
                }
            }
            // renderedBlocks counts cells that emitted at least one vertex, not input blocks.
            if (vertices > before) renderedBlocks++;
            if (System.nanoTime() >= deadline) return;
        }
        if (slotCursor == occupancy.keys.length) finish();
    }

    private void finish() {
        for (Layer layer : layers.values()) {
            // A layer may hold no vertices, so a null mesh is skipped and leaves gpu null, which
            // draw() also skips.
            MeshData mesh = layer.builder.build();
            try {
                if (mesh != null) {
                    long owned = mesh.vertexBuffer().remaining() + (mesh.indexBuffer() == null ? 0L : mesh.indexBuffer().remaining());
                    layer.gpu = new VertexBuffer(VertexBuffer.Usage.STATIC); layer.gpu.bind(); layer.gpu.upload(mesh); actualBytes += owned;
                }
            } finally { layer.closeBytes(); }
        }
        // Occupancy and palette samples are dropped once uploaded, so the mesh cannot be rebuilt
        // from this instance.
        VertexBuffer.unbind(); occupancy = null; Arrays.fill(palette, null); stage = "ready"; ready = true; finishedNanos = System.nanoTime();
    }

    void draw(Matrix4f modelView, Matrix4f projection, Runnable bindTarget) {
        if (!ready || closed || vertices == 0) return;
        // Comparing by sortOnUpload orders false before true, so layers with sortOnUpload set draw
        // after the others.
        layers.values().stream().sorted(Comparator.comparing(layer -> layer.type.sortOnUpload())).forEach(layer -> {
            if (layer.gpu == null) return;
            // The caller's target is bound after each setupRenderState, and the finally block
            // unbinds and clears state even if a draw throws.
            try { layer.type.setupRenderState(); bindTarget.run(); layer.gpu.bind(); layer.gpu.drawWithShader(modelView, projection, RenderSystem.getShader()); }
            finally { VertexBuffer.unbind(); layer.type.clearRenderState(); }
        });
    }

    @Override public void close() {
        // Idempotent; once closed, step() and draw() return early.
        if (closed) return; closed = true;
        for (Layer layer : layers.values()) layer.close();
        layers.clear(); occupancy = null; Arrays.fill(palette, null);
    }

    // Nine bits per axis: x in bits 0-8, y in 9-17, z in 18-26.
    private static int pack(int x, int y, int z) { return x | (y << 9) | (z << 18); }
    /**
     * EMPTY has no layers, so occupancy skips it and it never occludes.
     */
    private record Sample(List<SampleLayer> layers, boolean occludes) { static final Sample EMPTY = new Sample(List.of(), false); }
    private record SampleLayer(RenderType type, float[] floats, int[] ints, byte[] directions) {}

    private static final class Layer {
        /**
         * Each layer owns its CPU byte buffer, starting at 64 KiB, until finish() or close()
         * releases it.
         */
        final RenderType type; final ByteBufferBuilder bytes = new ByteBufferBuilder(65536); final BufferBuilder builder;
        int vertices; VertexBuffer gpu; boolean bytesClosed;
        Layer(RenderType type) { this.type = type; this.builder = new BufferBuilder(bytes, type.mode(), type.format()); }
        /**
         * The guard lets both finish() and close() call this without freeing the bytes twice.
         */
        void closeBytes() { if (!bytesClosed) { bytesClosed = true; bytes.close(); } }
        void close() { if (gpu != null) { gpu.close(); gpu = null; } closeBytes(); }
    }

    // Open-addressing map from packed position to palette code; keys and codes are stored offset by one so zero means empty.
    private static final class VoxelMap {
        /**
         * The capacity is a power of two, so mask replaces a modulo when probing.
         */
        final int[] keys, codes, votes; final int mask; int size;
        /**
         * Capacity is the smallest power of two of at least twice the expected count: expected 5
         * gives 16.
         */
        VoxelMap(int expected, boolean aggregate) { int capacity = 2; while (capacity < Math.max(2L, expected * 2L)) capacity <<= 1; keys = new int[capacity]; codes = new int[capacity]; votes = aggregate ? new int[capacity] : null; mask = capacity - 1; }
        /**
         * Linear probing starts from a mixed hash of position + 1; the loop ends at the matching
         * key or the first empty slot.
         */
        int slot(int position) { int key = position + 1, at = mix(key) & mask; while (keys[at] != 0 && keys[at] != key) at = (at + 1) & mask; return at; }
        int get(int position) { int at = slot(position); return keys[at] == 0 ? -1 : codes[at] - 1; }
        // When aggregating, occluding states win over non-occluding ones; otherwise a majority vote picks the code.
        void add(int position, int code, Sample[] palette) {
            // The first cell at a position claims the slot with one vote.
            int at = slot(position); if (keys[at] == 0) { keys[at] = position + 1; codes[at] = code + 1; if (votes != null) votes[at] = 1; size++; return; }
            // Without aggregation, the later code simply replaces the earlier one.
            if (votes == null) { codes[at] = code + 1; return; }
            int previous = codes[at] - 1;
            if (palette[previous].occludes && !palette[code].occludes) return;
            if (!palette[previous].occludes && palette[code].occludes) { codes[at] = code + 1; votes[at] = 1; return; }
            // A running majority vote: codes A, B, A leave A, because B drops A's vote to zero and
            // takes over, then A does the same back.
            if (previous == code) votes[at]++; else if (--votes[at] <= 0) { codes[at] = code + 1; votes[at] = 1; }
        }
        /**
         * Scrambles the bits so nearby packed positions spread across the table instead of
         * clustering along probe chains.
         */
        private static int mix(int value) { value ^= value >>> 16; value *= 0x7feb352d; value ^= value >>> 15; value *= 0x846ca68b; return value ^ (value >>> 16); }
    }

    /**
     * Reads cells either through the scene's compact accessor or by packing positions and removing
     * duplicate (state, rotation) pairs itself; both paths expose the same index and code API.
     */
    private static final class Cells {
        final List<StructureScene.Block> blocks; final StructureScene.CompactBlockAccess compact; final int[] positions, codes;
        final List<StateKey> states;
        Cells(List<StructureScene.Block> blocks) {
            this.blocks = blocks; compact = blocks instanceof StructureScene.CompactBlockAccess access ? access : null;
            if (compact != null) { positions = codes = null; states = null; return; }
            positions = new int[blocks.size()]; codes = new int[blocks.size()]; states = new ArrayList<>();
            Map<StateKey, Integer> indices = new HashMap<>();
            for (int i = 0; i < blocks.size(); i++) {
                StructureScene.Block block = blocks.get(i); positions[i] = pack(block.x(), block.y(), block.z());
                StateKey key = new StateKey(block.state(), block.rotation());
                // Codes are assigned in first-seen order, so each new pair gets the next index.
                codes[i] = indices.computeIfAbsent(key, newKey -> { states.add(newKey); return states.size() - 1; });
            }
        }
        int size() { return blocks.size(); } int paletteSize() { return compact == null ? states.size() : compact.paletteSize(); }
        int position(int i) { return compact == null ? positions[i] : compact.packedPosition(i); } int code(int i) { return compact == null ? codes[i] : compact.stateCode(i); }
        StructureScene.State state(int code) { return compact == null ? states.get(code).state : compact.paletteState(code); }
        int rotation(int code) { return compact == null ? states.get(code).rotation : compact.paletteRotation(code); }
    }
    private record StateKey(StructureScene.State state, int rotation) {}

    private static final class Capture implements MultiBufferSource {
        final Map<RenderType, Vertices> buffers = new LinkedHashMap<>(); int vertices;
        @Override public VertexConsumer getBuffer(RenderType type) {
            // Non-quad layers and a 17th distinct layer throw out of renderSingleBlock into
            // sample()'s catch.
            if (type.mode() != VertexFormat.Mode.QUADS || (buffers.size() == MAX_LAYERS && !buffers.containsKey(type))) throw new IllegalArgumentException("Unsupported native layer");
            return buffers.computeIfAbsent(type, ignored -> new Vertices(this));
        }
    }

    // Per vertex: floats hold x, y, z, u, v, nx, ny, nz; ints hold color, overlay, light.
    private static final class Vertices implements VertexConsumer {
        /**
         * Both arrays start with room for 32 vertices and double together, so their capacities
         * stay in step.
         */
        final Capture owner; float[] floats = new float[256]; int[] ints = new int[96]; int count;
        Vertices(Capture owner) { this.owner = owner; }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // owner.vertices counts across all of this model's layers. Non-finite coordinates are
            // rejected as well.
            if (++owner.vertices > MAX_MODEL_VERTICES || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) throw new IllegalArgumentException("Baked model vertex allowance");
            if (count * 8 == floats.length) { floats = Arrays.copyOf(floats, floats.length * 2); ints = Arrays.copyOf(ints, ints.length * 2); }
            int f = count * 8, n = count * 3; floats[f] = x; floats[f + 1] = y; floats[f + 2] = z;
            // The defaults are a normal of (0, 1, 0), opaque white, no overlay and full light, and
            // they stay if the renderer never calls the setters.
            floats[f + 3] = floats[f + 4] = floats[f + 5] = floats[f + 7] = 0; floats[f + 6] = 1; ints[n] = -1;
            ints[n + 1] = OverlayTexture.NO_OVERLAY; ints[n + 2] = 15728880; count++; return this;
        }
        /**
         * Every setter writes to the vertex added last, so it must follow addVertex; the color is
         * packed as ARGB.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { ints[(count - 1) * 3] = (a << 24) | (r << 16) | (g << 8) | b; return this; }
        @Override public VertexConsumer setUv(float u, float v) { int f = (count - 1) * 8; floats[f + 3] = u; floats[f + 4] = v; return this; }
        /**
         * Packs u into the low 16 bits and v above them; setUv2 does the same for light.
         */
        @Override public VertexConsumer setUv1(int u, int v) { ints[(count - 1) * 3 + 1] = u | (v << 16); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { ints[(count - 1) * 3 + 2] = u | (v << 16); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { int f = (count - 1) * 8; floats[f + 5] = x; floats[f + 6] = y; floats[f + 7] = z; return this; }
    }
}
