/*
 * Shows a selected worldgen entry as a 3D structure preview in the GUI, building its scene on one
 * background thread and meshing and drawing it on the render thread into an offscreen framebuffer
 * that is blitted to the screen. select() must run on the render thread: it takes the worker's
 * result from the completed hand-off, stores it as a Frame keyed by entry key, and requests a new
 * build when the cached frame's variant or seed no longer matches. render() and renderThumbnail()
 * go through prepare(), which advances the mesh and redraws at most once per select() epoch.
 * Per-entry Choice state (variant, seed, camera) and frames live in access-ordered LRU maps, and
 * frames are capped by count and estimated bytes. A static resource-reload listener bumps RELOAD
 * and invalidates every live preview.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.mojang.blaze3d.systems.RenderSystem;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class StructurePreview implements AutoCloseable {
    /**
     * trim() closes the least-recently-accessed frames until no more than this many remain.
     */
    private static final int MAX_FRAMES = 4;
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Bumped once per resource reload; select() compares it with the instance's reload field to
     * detect stale frames.
     */
    private static final AtomicLong RELOAD = new AtomicLong();
    /**
     * Weak keys let the reload listener reach every preview without keeping unreferenced ones
     * alive; iteration is done while synchronized on the map.
     */
    private static final Map<StructurePreview, Boolean> LIVE =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Ensures the reload listener is registered once per resource manager instance.
     */
    private static ResourceManager registeredManager;

    public record Status(String phase, String detail, int variantIndex,
                         int variantCount, boolean canCycle, boolean partial,
                         int blockCount) {
    }

    public record RenderEvidence(
        long frameId, long mainFrameId, long thumbnailFrameId, int colorTextureId,
        int blockCount, int vertexCount, long seed, float yaw, float pitch, float zoom) {
    }

    public record GeometryBounds(
        float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public record SceneInfo(
        String entryKey, List<String> templateIds, int declaredWidth,
        int declaredHeight, int declaredDepth, int sourceBlockCount, int renderedBlockCount,
        int vertexCount, GeometryBounds renderedBounds, List<String> diagnostics) {
        public SceneInfo {
            templateIds = List.copyOf(templateIds);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    public record RenderingLimits(
        int maxVertices, long maxSelectedGpuBytes, long maxCachedGpuBytes,
        int maxNativeModelsPerStep, int maxVerticesPerStep, long softStepNanos,
        int maxSourceCells) {
    }

    public record MeshInfo(String stage, int lodFactor, int inputCells, int occupiedCells,
        int visibleCells, long visibleFaceCount, long estimatedGpuBytes,
        long actualGpuBytes, int nativeModelCalls, int cachedModels, long elapsedMs) {
    }

    /**
     * Fixed figures: the cached-bytes value equals the budget trim() enforces, and maxSourceCells
     * equals StructureScene.MAX_SOURCE_CELLS.
     */
    public static RenderingLimits renderingLimits() {
        return new RenderingLimits(
            StructureModelMesh.MAX_VERTICES, StructureModelMesh.MAX_GPU_BYTES,
            StructureModelMesh.MAX_CACHED_GPU_BYTES, StructureModelMesh.MODELS_PER_STEP,
            12288, StructureModelMesh.STEP_NANOS,
            StructureScene.MAX_SOURCE_CELLS);
    }

    /**
     * With no mesh yet, reports stage "waiting" with LOD factor 1, still counting the scene's
     * blocks when a scene has loaded.
     */
    public MeshInfo meshInfo() {
        Frame frame = selected == null ? null : frames.get(selected.key());
        StructureModelMesh mesh = frame == null ? null : frame.mesh;
        if (mesh == null) {
            int inputCells = frame == null || frame.scene == null
                ? 0 : frame.scene.blocks().size();
            return new MeshInfo("waiting", 1, inputCells, 0, 0, 0L, 0L, 0L, 0, 0, 0L);
        }
        return new MeshInfo(mesh.stage(), mesh.lodFactor(), mesh.inputCells(),
            mesh.occupiedCells(), mesh.visibleCells(), mesh.visibleFaceCount(),
            mesh.estimatedBytes(), mesh.actualBytes(), mesh.nativeModelCalls(),
            mesh.cachedModels(), mesh.elapsedMs());
    }

    private final long instance = IDS.incrementAndGet();
    /**
     * Every request() and cancel() increments this, and a worker result is kept only if its
     * generation still matches, both in the worker and again in select(), so superseded builds are
     * discarded.
     */
    private final AtomicLong requestGeneration = new AtomicLong();
    /**
     * Hands at most one finished build from the worker thread to the render thread; a newer result
     * overwrites an unread one.
     */
    private final AtomicReference<Completed> completed = new AtomicReference<>();
    /**
     * The access-order flag makes iteration start at the least-recently-used key, which the
     * 512-entry cap in choice() relies on; plain get() calls also reorder the map.
     */
    private final Map<String, Choice> choices = new LinkedHashMap<>(32, .75F, true);
    /**
     * Same access ordering, so trim() evicts the frame least recently read by render, status or
     * select.
     */
    private final Map<String, Frame> frames = new LinkedHashMap<>(8, .75F, true);
    private ThreadPoolExecutor worker;
    private Future<?> task;
    private List<WorldgenEntry> entries = List.of();
    private List<WorldgenScanner.Resource> resources = List.of();
    private WorldgenEntry selected;
    private String requestedKey;
    /**
     * Starts at -1 so the first select() never matches RELOAD and always resets state.
     */
    private long reload = -1;
    /**
     * Shared source of framebuffer serials and frame ids; it is pre-incremented, so an id is never
     * 0, and frameId 0 means nothing has been drawn.
     */
    private long serial;
    /**
     * Incremented by every select(); prepare() works at most once per epoch, so several render and
     * thumbnail calls between two selects do not step or redraw twice.
     */
    private long epoch;
    private long preparedEpoch = -1;
    private long mainFrame;
    private long thumbnailFrame;
    /**
     * Compared by identity with the current client level so a world change discards cached frames.
     */
    private Object levelContext;
    private boolean closed;

    public StructurePreview() {
        LIVE.put(this, Boolean.TRUE);
    }

    public void select(WorldgenEntry entry, List<WorldgenEntry> index,
                       List<WorldgenScanner.Resource> localResources) {
        // Frames hold GL resources and are closed here, so this must run on the render thread.
        RenderSystem.assertOnRenderThread();
        initReloadListener();
        epoch++;
        Object currentLevel = Minecraft.getInstance().level;
        // A reload, a level change, or a different index or resource list object discards every
        // frame and pending build; lists are compared by identity, so an equal but new list still
        // resets, and a closed preview is reopened.
        if (closed || reload != RELOAD.get() || levelContext != currentLevel
            || resources != localResources || entries != index) {
            cancel();
            clearFrames();
            reload = RELOAD.get();
            levelContext = currentLevel;
            closed = false;
        }
        entries = Objects.requireNonNull(index);
        resources = Objects.requireNonNull(localResources);
        // A null entry drops the selection and cancels work but keeps cached frames for later.
        if (entry == null) {
            selected = null;
            cancel();
            return;
        }
        // Switching entries cancels the previous build, zeroes the reported frame ids and evicts
        // other entries' large frames before this one loads.
        if (selected == null || !selected.key().equals(entry.key())) {
            cancel();
            mainFrame = 0;
            thumbnailFrame = 0;
            evictLargeFrames(entry.key());
        }
        selected = entry;
        Choice choice = choice();
        // getAndSet consumes the result once; a result from an older generation or for another key
        // is dropped.
        Completed result = completed.getAndSet(null);
        if (result != null && result.generation == requestGeneration.get()
            && result.key.equals(entry.key())) {
            requestedKey = null;
            task = null;
            Frame previous = frames.remove(entry.key());
            if (previous != null) {
                previous.close();
            }
            Frame frame = new Frame(result.scene, result.failure, choice.variant, choice.seed);
            // A scene above 64000 blocks clears every other cached frame before it is stored.
            if (frame.scene != null && frame.scene.blocks().size() > 64_000) {
                clearFrames();
            }
            frames.put(entry.key(), frame);
            if (frame.scene != null) {
                // Syncs the choice to the variant the scene actually produced, so the mismatch
                // check below does not immediately rebuild it.
                choice.variant = frame.scene.variant();
            }
            trim();
        }
        Frame frame = frames.get(entry.key());
        // A cached frame built for another variant or seed is closed and requested again.
        if (frame != null && (frame.variant != choice.variant
            || frame.seed != choice.seed)) {
            frames.remove(entry.key());
            frame.close();
            frame = null;
        }
        // requestedKey stops resubmission while a build for this key is in flight; cancel() and a
        // rejected submit reset it.
        if (frame == null && !entry.key().equals(requestedKey)) {
            request(entry, choice);
        }
    }

    /**
     * Returns false until the frame has been drawn at least once; mainFrame records which frame id
     * was shown.
     */
    public boolean render(GuiGraphics graphics, int x, int y, int width, int height) {
        Frame frame = prepare(graphics);
        if (frame == null || frame.target == null || frame.frameId == 0) {
            return false;
        }
        frame.target.blit(graphics, x, y, width, height);
        mainFrame = frame.frameId;
        return true;
    }

    /**
     * Only the selected entry is prepared; other entries show their last drawn image from cache
     * without stepping or redrawing.
     */
    public boolean renderThumbnail(GuiGraphics graphics, String entryKey,
                                   int x, int y, int width, int height) {
        Frame frame = selected != null && selected.key().equals(entryKey)
            ? prepare(graphics) : frames.get(entryKey);
        if (frame == null || frame.target == null || frame.frameId == 0) {
            return false;
        }
        frame.target.blit(graphics, x, y, width, height);
        if (selected != null && selected.key().equals(entryKey)) {
            thumbnailFrame = frame.frameId;
        }
        return true;
    }

    /**
     * Phase order: unavailable on failure or empty scene, loading while the mesh is unfinished,
     * unavailable if the mesh has no vertices or was never drawn, then partial or ready. A drawn
     * three-variant scene with nothing partial gives "ready" with canCycle true.
     */
    public Status status() {
        if (selected == null) {
            return new Status("unavailable", "", 0, 0, false, false, 0);
        }
        Choice choice = choice();
        Frame frame = frames.get(selected.key());
        if (frame == null) {
            return new Status("loading", "Reading local structure templates.",
                choice.variant, 0, false, false, 0);
        }
        StructureScene scene = frame.scene;
        int count = scene == null ? 0 : scene.variantCount();
        boolean partial = scene != null && scene.partial()
            || frame.mesh != null && frame.mesh.partial();
        String phase = frame.failure != null
            || scene == null || scene.blocks().isEmpty() ? "unavailable" :
            frame.mesh == null || !frame.mesh.ready() ? "loading" :
            frame.mesh.vertexCount() == 0 || frame.frameId == 0 ? "unavailable" :
            partial ? "partial" : "ready";
        List<String> details = new ArrayList<>();
        if (frame.failure != null) {
            details.add(frame.failure);
        }
        if (scene != null) {
            details.addAll(scene.diagnostics());
        }
        if (frame.mesh != null) {
            details.addAll(frame.mesh.diagnostics());
        }
        if (details.isEmpty() && phase.equals("loading")) {
            details.add("Compiling bounded native block models.");
        }
        return new Status(phase, String.join("\n", details),
            choice.variant, count, count > 1, partial,
            frame.mesh == null ? 0 : frame.mesh.blockCount());
    }

    /**
     * With nothing selected, a fresh Choice supplies seed 0 and the default camera, and the
     * texture id is -1 when no framebuffer exists.
     */
    public RenderEvidence evidence() {
        Choice choice = selected == null ? new Choice() : choice();
        Frame frame = selected == null ? null : frames.get(selected.key());
        return new RenderEvidence(frame == null ? 0 : frame.frameId, mainFrame, thumbnailFrame,
            frame == null || frame.target == null ? -1 : frame.target.colorTextureId(),
            frame == null || frame.mesh == null ? 0 : frame.mesh.blockCount(),
            frame == null || frame.mesh == null ? 0 : frame.mesh.vertexCount(),
            choice.seed, choice.yaw, choice.pitch, choice.zoom);
    }

    /**
     * Diagnostics are ordered scene, mesh, then failure; bounds are all zero while the mesh has no
     * vertices.
     */
    public SceneInfo sceneInfo() {
        Frame frame = selected == null ? null : frames.get(selected.key());
        StructureScene scene = frame == null ? null : frame.scene;
        StructureModelMesh mesh = frame == null ? null : frame.mesh;
        List<String> diagnostics = new ArrayList<>();
        if (scene != null) diagnostics.addAll(scene.diagnostics());
        if (mesh != null) diagnostics.addAll(mesh.diagnostics());
        if (frame != null && frame.failure != null) diagnostics.add(frame.failure);
        StructureModelMesh.Bounds bounds = mesh == null || mesh.vertexCount() == 0
            ? null : mesh.bounds();
        GeometryBounds rendered = bounds == null ? new GeometryBounds(0, 0, 0, 0, 0, 0)
            : new GeometryBounds(bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX(), bounds.maxY(), bounds.maxZ());
        return new SceneInfo(selected == null ? "" : selected.key(),
            scene == null ? List.of() : scene.templateIds(),
            scene == null ? 0 : scene.width(), scene == null ? 0 : scene.height(),
            scene == null ? 0 : scene.depth(),
            scene == null ? 0 : scene.blocks().size(),
            mesh == null ? 0 : mesh.blockCount(), mesh == null ? 0 : mesh.vertexCount(),
            rendered, diagnostics);
    }

    public void previous() {
        cycle(-1);
    }

    public void next() {
        cycle(1);
    }

    /**
     * Wraps with floorMod: variant 0, amount -1 and three variants give 2. Does nothing until a
     * loaded scene has at least two variants.
     */
    private void cycle(int amount) {
        if (selected == null) {
            return;
        }
        Choice choice = choice();
        Frame frame = frames.get(selected.key());
        int count = frame == null || frame.scene == null
            ? 0 : frame.scene.variantCount();
        if (count < 2) {
            return;
        }
        choice.variant = Math.floorMod(choice.variant + amount, count);
        rebuild();
    }

    public void refresh() {
        if (selected == null) {
            return;
        }
        Choice choice = choice();
        // Adds a constant and remixes, so the new seed is deterministic from the old one; the
        // current frame is then discarded and rebuilt.
        choice.seed = mix(choice.seed + 0x9E3779B97F4A7C15L);
        rebuild();
    }

    /**
     * Camera changes only mark the frame dirty; the mesh is reused and redrawn the next time
     * prepare() runs in a new epoch.
     */
    public void resetView() {
        if (selected == null) {
            return;
        }
        Choice choice = choice();
        choice.yaw = 35;
        choice.pitch = 24;
        choice.zoom = 1;
        dirty();
    }

    public void drag(double dx, double dy) {
        if (selected == null || !Double.isFinite(dx) || !Double.isFinite(dy)) {
            return;
        }
        Choice choice = choice();
        // Java's remainder keeps the sign, so yaw stays within the open range -360 to 360; pitch
        // is clamped to plus or minus 80 degrees.
        choice.yaw = (float) ((choice.yaw + dx * .7) % 360);
        choice.pitch = Math.clamp((float) (choice.pitch + dy * .5), -80.0F, 80.0F);
        dirty();
    }

    public void zoom(double amount) {
        if (selected == null || !Double.isFinite(amount)) {
            return;
        }
        Choice choice = choice();
        // Zoom is multiplicative: each unit scales by e to the 0.12, so zoom 1 with amount 1
        // becomes about 1.13, clamped to 0.4 through 3.2.
        choice.zoom = Math.clamp((float) (choice.zoom * Math.exp(amount * .12)),
            .4F, 3.2F);
        dirty();
    }

    private void dirty() {
        if (selected == null) {
            return;
        }
        Frame frame = frames.get(selected.key());
        if (frame != null) {
            frame.dirty = true;
        }
    }

    /**
     * Callers check that an entry is selected first, because choice() and the key lookup need it.
     */
    private void rebuild() {
        cancel();
        Frame old = frames.remove(selected.key());
        if (old != null) {
            old.close();
        }
        thumbnailFrame = 0;
        mainFrame = 0;
        request(selected, choice());
    }

    /**
     * Needs a selected entry. A new entry's seed is mixed from its key's hash, so it starts
     * stable; beyond 512 entries the least-recently-used choices are dropped and revert to
     * defaults when reused.
     */
    private Choice choice() {
        Choice choice = choices.computeIfAbsent(selected.key(), key -> {
            Choice value = new Choice();
            value.seed = mix(key.hashCode());
            return value;
        });
        while (choices.size() > 512) {
            choices.remove(choices.keySet().iterator().next());
        }
        return choice;
    }

    /**
     * Creates the executor lazily: one thread, a queue of one and AbortPolicy; the core thread may
     * time out after ten idle seconds so no thread lingers.
     */
    private void request(WorldgenEntry entry, Choice choice) {
        if (worker == null || worker.isShutdown()) {
            worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), runnable -> {
                Thread thread = new Thread(runnable,
                    "FrameworkControl-structure-preview");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
            worker.allowCoreThreadTimeOut(true);
        }
        long generation = requestGeneration.incrementAndGet();
        requestedKey = entry.key();
        int variant = choice.variant;
        long seed = choice.seed;
        // Captures the current lists and choice values into locals so the worker builds from the
        // state at request time even if select() replaces the fields.
        List<WorldgenEntry> index = entries;
        List<WorldgenScanner.Resource> snapshot = resources;
        // Drop any queued request that has not started yet.
        worker.getQueue().clear();
        try {
            task = worker.submit(() -> {
                StructureScene scene = null;
                String error = null;
                try {
                    // The builder is told to stop when the thread is interrupted or a newer
                    // generation has started, so a superseded build stops without waiting for
                    // completion.
                    scene = StructureSceneBuilder.build(entry, index, snapshot,
                        variant, seed, () -> Thread.currentThread().isInterrupted()
                            || requestGeneration.get() != generation);
                } catch (RuntimeException | LinkageError exception) {
                    error = "Local preview unavailable: "
                        + exception.getClass().getSimpleName();
                }
                // Publishes only while still current; select() checks the generation again when
                // consuming.
                if (requestGeneration.get() == generation && !Thread.currentThread().isInterrupted()) {
                    completed.set(new Completed(generation, entry.key(), scene, error));
                }
            });
        } catch (RejectedExecutionException failure) {
            // Let a later selection retry the request.
            requestedKey = null;
        }
    }

    /**
     * Returns null off the render thread or when closed. A frame without a usable scene, or with a
     * failure, is returned untouched so status can still report it.
     */
    private Frame prepare(GuiGraphics graphics) {
        if (selected == null || closed || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        Frame frame = frames.get(selected.key());
        if (frame == null || frame.scene == null || frame.scene.blocks().isEmpty()
            || frame.failure != null) {
            return frame;
        }
        if (preparedEpoch == epoch) {
            return frame;
        }
        preparedEpoch = epoch;
        // Flush batched GUI draws before switching GL state.
        graphics.flush();
        // The State object is closed when the block exits, including when drawing throws.
        try (var ignored = new StructureFramebuffer.State()) {
            // The mesh is created lazily and advanced one step per epoch until ready, spreading
            // the work over several GUI frames.
            if (frame.mesh == null) {
                frame.mesh = new StructureModelMesh(frame.scene);
            }
            if (!frame.mesh.ready()) {
                frame.mesh.step();
            }
            // Once this mesh exceeds 8388608 bytes, every other cached frame is evicted.
            if (frame.mesh.actualBytes() > 8388608L) {
                evictOtherFrames(selected.key());
            }
            // Draws only a ready mesh with geometry whose view changed. With serial at 4, a new
            // target gets serial 5 and the frame id becomes 6, so each redraw has a distinct id.
            if (frame.mesh.ready() && frame.mesh.vertexCount() > 0 && frame.dirty) {
                if (frame.target == null) {
                    frame.target = new StructureFramebuffer(instance, ++serial);
                }
                Choice choice = choice();
                frame.target.draw(frame.mesh, frame.scene,
                    choice.yaw, choice.pitch, choice.zoom);
                frame.dirty = false;
                frame.frameId = ++serial;
            }
        } catch (RuntimeException | LinkageError failure) {
            frame.failure = "Native structure preview unavailable: "
                + failure.getClass().getSimpleName();
            frame.close();
        }
        return frame;
    }

    /**
     * Bumping the generation invalidates both the running build and any unread result;
     * cancel(true) also interrupts the worker thread.
     */
    private void cancel() {
        requestGeneration.incrementAndGet();
        if (task != null) {
            task.cancel(true);
        }
        task = null;
        completed.set(null);
        requestedKey = null;
        if (worker != null) {
            worker.getQueue().clear();
        }
    }

    /**
     * First drops least-recently-used frames beyond MAX_FRAMES, then estimates memory as each
     * mesh's bytes plus 2097152; three meshes of 64000000 bytes total 198291456 and stay, while
     * exceeding 201326592 keeps only the selected frame.
     */
    private void trim() {
        while (frames.size() > MAX_FRAMES) {
            Iterator<Frame> iterator = frames.values().iterator();
            Frame old = iterator.next();
            iterator.remove();
            old.close();
        }
        long bytes = frames.values().stream()
            .mapToLong(frame -> frame.mesh == null ? 0
                : frame.mesh.actualBytes() + 2097152L)
            .sum();
        if (bytes > StructureModelMesh.MAX_CACHED_GPU_BYTES && selected != null) {
            evictOtherFrames(selected.key());
        }
    }

    private void evictOtherFrames(String retained) {
        Iterator<Map.Entry<String, Frame>> iterator = frames.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Frame> entry = iterator.next();
            if (!entry.getKey().equals(retained)) {
                iterator.remove();
                entry.getValue().close();
            }
        }
    }

    /**
     * Evicts other entries whose scene exceeds 64000 blocks or whose mesh exceeds 8388608 bytes,
     * keeping smaller frames cached.
     */
    private void evictLargeFrames(String retained) {
        Iterator<Map.Entry<String, Frame>> iterator = frames.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Frame> entry = iterator.next();
            Frame frame = entry.getValue();
            if (!entry.getKey().equals(retained) && (
                frame.scene != null && frame.scene.blocks().size() > 64_000
                    || frame.mesh != null
                    && frame.mesh.actualBytes() > 8388608L)) {
                iterator.remove();
                frame.close();
            }
        }
    }

    /**
     * Resetting preparedEpoch makes the next prepare() run even within the same epoch.
     */
    private void clearFrames() {
        for (Frame frame : frames.values()) {
            frame.close();
        }
        frames.clear();
        thumbnailFrame = 0;
        mainFrame = 0;
        preparedEpoch = -1;
    }

    /**
     * Records the current reload count so the next select() does not clear everything a second
     * time.
     */
    private void resourceReloaded() {
        cancel();
        clearFrames();
        reload = RELOAD.get();
    }

    /**
     * If the manager is not reloadable, registeredManager stays unset and registration is tried
     * again on every select().
     */
    private static void initReloadListener() {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        if (registeredManager == manager) {
            return;
        }
        if (manager instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener(new SimplePreparableReloadListener<Boolean>() {
                @Override
                protected Boolean prepare(ResourceManager resources,
                    ProfilerFiller profiler) {
                    return Boolean.TRUE;
                }

                @Override
                protected void apply(Boolean value, ResourceManager resources,
                    ProfilerFiller profiler) {
                    // The counter is bumped at once, while frames, which hold GL resources, are
                    // cleared on the render thread, deferred there when apply runs elsewhere.
                    RELOAD.incrementAndGet();
                    Runnable invalidate = () -> {
                        synchronized (LIVE) {
                            for (StructurePreview preview : LIVE.keySet()) {
                                preview.resourceReloaded();
                            }
                        }
                    };
                    if (RenderSystem.isOnRenderThread()) {
                        invalidate.run();
                    } else {
                        RenderSystem.recordRenderCall(invalidate::run);
                    }
                }
            });
            registeredManager = manager;
        }
    }

    /**
     * May be called from any thread: off the render thread the whole close is deferred to the
     * render thread. A later select() reopens the preview.
     */
    @Override
    public void close() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::close);
            return;
        }
        cancel();
        closed = true;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        clearFrames();
    }

    /**
     * Each step is an xor with a right shift followed by multiplication by an odd constant; both
     * are invertible, so distinct inputs give distinct outputs.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Mutable per-entry state kept across selections; the camera defaults match resetView().
     */
    private static final class Choice {
        int variant;
        long seed;
        float yaw = 35;
        float pitch = 24;
        float zoom = 1;
    }

    /**
     * Carries the generation and key so select() can reject stale or mismatched results.
     */
    private record Completed(long generation, String key, StructureScene scene, String failure) {
    }

    /**
     * Owns the mesh and framebuffer for one entry; scene, variant and seed record what it was
     * built from and decide whether select() must rebuild.
     */
    private static final class Frame implements AutoCloseable {
        final StructureScene scene;
        final int variant;
        final long seed;
        StructureModelMesh mesh;
        StructureFramebuffer target;
        String failure;
        long frameId;
        boolean dirty = true;

        Frame(StructureScene scene, String failure, int variant, long seed) {
            this.scene = scene;
            this.failure = failure;
            // The scene's own variant wins when present, so a scene that changed the requested
            // variant is not seen as a mismatch.
            this.variant = scene == null ? variant : scene.variant();
            this.seed = seed;
        }

        /**
         * Releases GL-backed resources and zeroes frameId, so render() treats the frame as never
         * drawn.
         */
        @Override
        public void close() {
            if (mesh != null) {
                mesh.close();
                mesh = null;
            }
            if (target != null) {
                target.close();
                target = null;
            }
            frameId = 0;
        }
    }
}
