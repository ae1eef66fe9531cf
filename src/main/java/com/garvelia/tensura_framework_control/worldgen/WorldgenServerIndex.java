/*
 * Keeps one server-wide world-generation index. `start` captures a registry summary on the calling
 * thread, then hands a resource scan to a single background thread that merges, enriches and
 * bounds the result and publishes it to `current`. `stop` and `start` share a generation counter,
 * and a worker publishes only while the counter still holds the value taken when it was queued.
 * Between `stop` and a successful publish, `current` is null.
 */
package com.garvelia.tensura_framework_control.worldgen;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.loot.SkillBookLootConfig;

import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/** Owns one bounded resource worker and publishes only fully built immutable snapshots. */
public final class WorldgenServerIndex {
    /**
     * One daemon thread with a single queue slot. `stop` clears the queue before each submit, so
     * the slot is free; otherwise the default abort policy would reject the task.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), runnable -> { Thread thread = new Thread(runnable, "framework-worldgen-server"); thread.setDaemon(true); return thread; });
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Stays null until a worker finishes, and becomes null again on every `stop`.
     */
    private static volatile WorldgenIndex current;
    private static volatile Future<?> pending;
    private WorldgenServerIndex() {}
    public static WorldgenIndex current() { return current; }
    /**
     * The generation is bumped first, so a worker that misses the interrupt still fails its
     * generation check and cannot publish.
     */
    public static synchronized void stop() { GENERATION.incrementAndGet(); current = null; if (pending != null) pending.cancel(true); WORKER.getQueue().clear(); pending = null; }
    public static synchronized void start(MinecraftServer server) {
        // Read after `stop`'s increment, so this token identifies the task being submitted now.
        stop(); long generation = GENERATION.get();
        WorldgenRuntimeOverlay.ServerCapture observed;
        // A failed registry capture falls back to an empty, partial capture with a diagnostic, so
        // the resource scan still runs.
        try { observed = WorldgenRuntimeOverlay.server(server); }
        catch (RuntimeException | LinkageError failure) {
            FrameworkControl.LOG.warn("World-generation registry summary unavailable; normal gameplay remains enabled", failure);
            observed = new WorldgenRuntimeOverlay.ServerCapture(List.of(), true,
                    List.of("Runtime registry summary unavailable: " + failure.getClass().getSimpleName()));
        }
        WorldgenRuntimeOverlay.ServerCapture runtime = observed;
        pending = WORKER.submit(() -> {
        try {
            List<WorldgenScanner.Resource> resources = new ArrayList<>(); boolean ready = true;
            for (String root : List.of("worldgen", "structure", "dimension", "dimension_type", "loot_table")) {
                for (Map.Entry<ResourceLocation, Resource> entry : server.getResourceManager().listResources(root,
                        id -> id.getPath().endsWith(".json") || id.getPath().endsWith(".nbt")).entrySet()) {
                    // Checked for each listed resource; a cancelled or stale task returns without
                    // publishing anything.
                    if (Thread.currentThread().isInterrupted() || GENERATION.get() != generation) return;
                    // At 50,000 resources, `ready` is cleared, which ends both this loop and the
                    // loop over roots.
                    if (resources.size() >= 50_000) { ready = false; break; }
                    ResourceLocation id = entry.getKey(); Resource resource = entry.getValue();
                    // For example, minecraft:worldgen/biome/plains.json becomes
                    // data/minecraft/worldgen/biome/plains.json. The content is opened later
                    // through `resource::open`.
                    resources.add(new WorldgenScanner.Resource("data/" + id.getNamespace() + "/" + id.getPath(),
                            resource.sourcePackId(), 0, resource::open));
                }
                if (!ready) break;
            }
            // Sorting by path makes the scan order independent of how the roots were listed.
            resources.sort(Comparator.comparing(WorldgenScanner.Resource::path));
            WorldgenIndex scanned = WorldgenScanner.scan(resources, "server_resources", WorldgenScanner.Limits.defaults(),
                    () -> Thread.currentThread().isInterrupted() || GENERATION.get() != generation);
            WorldgenIndex merged = WorldgenRuntimeOverlay.merge(scanned, runtime);
            merged = SkillBookLootConfig.enrich(merged, Platform.getConfigFolder(), "server_config");
            merged = StructureBehaviorLinks.loaded(merged);
            // The discovery-limit note is added after enrichment and forces partial to true.
            if (!ready) { List<String> diagnostics = new ArrayList<>(merged.diagnostics()); diagnostics.add("Resource discovery limit reached; available definitions remain browsable."); merged = new WorldgenIndex(merged.entries(), diagnostics, true, merged.resourcesRead(), merged.bytesRead()); }
            merged = WorldgenRuntimeOverlay.bounded(merged);
            // Checked again here because the generation may have changed during the scan.
            synchronized (WorldgenServerIndex.class) {
                if (GENERATION.get() == generation && !Thread.currentThread().isInterrupted()) {
                    current = merged;
                    FrameworkControl.LOG.info("Framework world-generation index ready: {} entries, {} resources, partial={}",
                            merged.entries().size(), merged.resourcesRead(), merged.partial());
                }
            }
        } catch (Exception | LinkageError failure) {
            // On failure, the registry-only capture is published, marked partial, but only if this
            // task is still current.
            synchronized (WorldgenServerIndex.class) {
                if (GENERATION.get() == generation && !Thread.currentThread().isInterrupted()) {
                    FrameworkControl.LOG.warn("World-generation scan stopped; registry-only browsing retained", failure);
                    List<String> diagnostics = new ArrayList<>(runtime.diagnostics());
                    diagnostics.add("Resource scan unavailable: " + failure.getClass().getSimpleName());
                    current = WorldgenRuntimeOverlay.bounded(new WorldgenIndex(runtime.entries(), diagnostics, true, 0, 0L));
                }
            }
        }
        });
    }
}
