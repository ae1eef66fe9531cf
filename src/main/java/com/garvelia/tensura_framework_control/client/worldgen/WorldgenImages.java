/*
 * Loads, validates and caches preview textures for worldgen entries on the render thread. A
 * resource reload listener registered by init raises a shared generation counter; beginFrame
 * compares it with the instance's own generation, drops every cached texture when they differ and
 * resets the per-frame probe budget. image serves cached textures, or tries each
 * WorldgenImagePaths candidate, checking the bytes with WorldgenImageHeader before decoding and
 * uploading them, while least-recently-used eviction bounds texture count and total pixels.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class WorldgenImages implements AutoCloseable {
    private static final int MAX_TEXTURES = 16;
    private static final int MAX_MISSES = 256;
    private static final int MAX_PROBES_PER_FRAME = 2;
    private static final long MAX_CACHED_PIXELS = 1024L * 1024L * 4L;
    /**
     * Shared by all instances and raised by the reload listener; each instance compares its own
     * generation field against it.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final AtomicLong INSTANCES = new AtomicLong();
    /**
     * Records the manager that already has the listener so repeated init calls do not register
     * twice; it stays unset when the manager is not reloadable, so init tries again next time.
     */
    private static ResourceManager registeredManager;

    private final long instance = INSTANCES.incrementAndGet();
    /**
     * Access-order maps: a get moves the key to the end, so iteration starts at the least recently
     * used entry, which both eviction loops remove first.
     */
    private final Map<String, Image> images = new LinkedHashMap<>(MAX_TEXTURES, .75F, true);
    private final Map<String, Boolean> misses = new LinkedHashMap<>(MAX_TEXTURES, .75F, true);
    /**
     * Starts at -1 so the first beginFrame always clears and adopts the current generation.
     */
    private long generation = -1;
    private long pixels;
    private long serial;
    private int probes;
    /**
     * Volatile because close may run off the render thread while image reads it there.
     */
    private volatile boolean closed;


    public record Image(ResourceLocation texture, int width, int height) {
    }

    public static void init() {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        if (manager == registeredManager) return;
        if (manager instanceof ReloadableResourceManager reloadable) {
            // Each resource reload bumps the generation so cached previews are dropped on the next frame.
            reloadable.registerReloadListener(new SimplePreparableReloadListener<Boolean>() {
                @Override
                protected Boolean prepare(ResourceManager resources, ProfilerFiller profiler) {
                    return Boolean.TRUE;
                }

                @Override
                protected void apply(Boolean prepared, ResourceManager resources, ProfilerFiller profiler) {
                    GENERATION.incrementAndGet();
                }
            });
            registeredManager = manager;
        }
    }

    public void beginFrame() {
        if (!RenderSystem.isOnRenderThread()) return;
        init();
        long current = GENERATION.get();
        // A closed instance is cleared again here and reopened, so later beginFrame calls make it
        // usable once more.
        if (generation != current || closed) {
            clear();
            generation = current;
            closed = false;
        }
        probes = 0;
    }

    public Image image(WorldgenEntry entry) {
        if (closed || entry == null || entry.id().length() > 256 || entry.kind().length() > 32 || !RenderSystem.isOnRenderThread()) return null;
        String key = entry.key();
        Image known = images.get(key);
        if (known != null) return known;
        // After two lookups in a frame, further uncached entries return null without being
        // recorded as misses, so they are tried again on a later frame.
        if (misses.get(key) != null || probes >= MAX_PROBES_PER_FRAME) return null;
        probes++;
        for (WorldgenImagePaths.Path candidate : WorldgenImagePaths.candidates(entry.kind(), entry.id())) {
            ResourceLocation identifier = ResourceLocation.fromNamespaceAndPath(candidate.namespace(), candidate.path());
            try {
                Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(identifier);
                if (resource.isEmpty()) continue;
                byte[] bytes;
                // Reading one byte past MAX_BYTES lets validate reject an oversized file by length
                // instead of seeing a truncated one.
                try (InputStream input = resource.get().open()) { bytes = input.readNBytes(WorldgenImageHeader.MAX_BYTES + 1); }
                WorldgenImageHeader.Size size = WorldgenImageHeader.validate(bytes);
                NativeImage decoded = NativeImage.read(NativeImage.Format.RGBA, new ByteArrayInputStream(bytes));
                DynamicTexture texture = null;
                try {
                    // The decoder must agree with the dimensions validate read from IHDR.
                    if (decoded.getWidth() != size.width() || decoded.getHeight() != size.height()) throw new IOException("Preview dimensions changed during decode");
                    // Room is made before the texture exists so the new pixels fit the budget.
                    makeSpace(size.pixels());
                    texture = new DynamicTexture(decoded);
                    // Instance number and serial make each uploaded location unique across
                    // instances and uploads, so a released name is never reused.
                    ResourceLocation uploaded = ResourceLocation.fromNamespaceAndPath("tensura_framework_control", "worldgen_preview/" + instance + "/" + ++serial);
                    Minecraft.getInstance().getTextureManager().register(uploaded, texture);
                    Image image = new Image(uploaded, size.width(), size.height());
                    images.put(key, image);
                    pixels += size.pixels();
                    return image;
                } catch (RuntimeException | LinkageError | IOException failure) {
                    // Once wrapped, the texture owns the decoded image.
                    if (texture != null) texture.close();
                    else decoded.close();
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {
            }
        }
        // A failure on one candidate falls through to the next; the key is recorded as a miss only
        // after every candidate was absent or failed, and the oldest misses go past 256.
        misses.put(key, Boolean.TRUE);
        while (misses.size() > MAX_MISSES) misses.remove(misses.keySet().iterator().next());
        return null;
    }

    /**
     * Evicts least recently used textures until there is room under the 16-texture cap and the new
     * image fits the 4,194,304-pixel budget. With 4,000,000 pixels cached, a 512 by 512 image
     * (262,144) would make 4,262,144, so the eldest is released first.
     */
    private void makeSpace(long incoming) {
        while (!images.isEmpty() && (images.size() >= MAX_TEXTURES || pixels + incoming > MAX_CACHED_PIXELS)) {
            String eldest = images.keySet().iterator().next();
            Image removed = images.remove(eldest);
            pixels -= (long) removed.width() * removed.height();
            Minecraft.getInstance().getTextureManager().release(removed.texture());
        }
    }

    private void clear() {
        // clear also forgets misses, so entries that failed before are probed again after a reload
        // or close.
        for (Image image : images.values()) Minecraft.getInstance().getTextureManager().release(image.texture());
        images.clear();
        misses.clear();
        pixels = 0;
    }

    @Override
    public void close() {
        // closed is set first so image returns null at once; the textures are released on the
        // render thread, directly when already there, otherwise queued with recordRenderCall.
        closed = true;
        if (RenderSystem.isOnRenderThread()) {
            clear();
        } else {
            RenderSystem.recordRenderCall(this::clear);
        }
    }
}
