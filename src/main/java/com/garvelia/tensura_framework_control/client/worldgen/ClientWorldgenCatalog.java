/*
 * Keeps the client-side world-generation reference catalog shown by WorldgenScreen, built from two
 * sources. A local index comes from scanning mod resource roots on one daemon worker thread. A
 * server index is fetched page by page, plus single-entry details, over WorldgenNetwork. State is
 * static and mostly touched on the client thread: tick syncs the connection, starts the local scan
 * and paces network requests, while the receive callbacks fill the caches. A volatile generation
 * counter voids background work whenever the connection changes or reset or refresh runs, and
 * version increments on every visible change so view() readers can spot updates. init must run
 * before any page or detail can arrive.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.client.FrameworkControlScreen;
import com.garvelia.tensura_framework_control.loot.SkillBookLootConfig;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.WorldgenDetail;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPage;
import com.garvelia.tensura_framework_control.network.WorldgenSummary;
import com.garvelia.tensura_framework_control.worldgen.StructureBehaviorLinks;
import com.garvelia.tensura_framework_control.worldgen.WorldgenBudgets;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;
import com.garvelia.tensura_framework_control.worldgen.WorldgenRuntimeOverlay;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class ClientWorldgenCatalog {
    /**
     * Pairs a discovered resource list with the generation it was collected under, so readers can
     * reject a list left over from an older scope.
     */
    private record ResourceScope(long generation, List<WorldgenScanner.Resource> resources) { }

    /**
     * Caps the stored server summaries; paging stops once this many are held.
     */
    private static final int MAX_SERVER_ENTRIES = 20_000;
    /**
     * Bounds both the detail cache and the failed-detail map.
     */
    private static final int MAX_DETAIL_CACHE = 256;
    /**
     * Minimum gap between network requests in nanoseconds (0.3 s), measured against
     * System.nanoTime.
     */
    private static final long REQUEST_INTERVAL = 300_000_000L;
    /**
     * One thread and a queue of capacity one under AbortPolicy, so at most one task runs and one
     * waits. A further submission throws RejectedExecutionException, which ensureLocal reports as
     * "busy" and readLocalLootDefinition turns into a failed future. The daemon thread does not
     * keep the JVM alive.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "Framework worldgen reference reader");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private static Future<?> localTask;
    /**
     * Volatile because worker-thread cancellation checks read it while the client thread
     * increments it on every scope change.
     */
    private static volatile long generation;
    private static long version;
    private static long lastRequest;
    /**
     * Id of the outstanding page request, or -1 when none is pending; responses carrying any other
     * id are ignored.
     */
    private static long pageRequest = -1L;
    /**
     * Id of the outstanding detail request, or -1; only one page or detail request is in flight at
     * a time.
     */
    private static long detailRequest = -1L;
    /**
     * Compared by identity against the current connection to detect joins, leaves and reconnects.
     */
    private static Object connection;
    private static WorldgenIndex local = WorldgenIndex.empty();
    private static List<WorldgenEntry> registrations = List.of();
    private static final LinkedHashMap<String, WorldgenEntry> remote = new LinkedHashMap<>();
    /**
     * Access-ordered (third argument true), so iteration starts at the least recently accessed
     * entry, which receiveDetail evicts first.
     */
    private static final LinkedHashMap<String, WorldgenEntry> details = new LinkedHashMap<>(32, 0.75F, true);
    private static final Set<String> truncatedDetails = new HashSet<>();
    /**
     * A plain HashMap, so the entry dropped when it overflows is whichever iterates first, not
     * necessarily the oldest.
     */
    private static final Map<String, String> failedDetails = new HashMap<>();
    /**
     * Concurrent because futures remove themselves on completion, which can happen on the worker
     * thread.
     */
    private static final Set<CompletableFuture<?>> lootReads = ConcurrentHashMap.newKeySet();

    /**
     * The worker publishes discovered resources here with compareAndSet, so only the scope object
     * it started with can be replaced.
     */
    private static final AtomicReference<ResourceScope> LOCAL_RESOURCES =
            new AtomicReference<>(new ResourceScope(0L, List.of()));

    private static WorldgenIndex remoteIndex = WorldgenIndex.empty();
    private static final WorldgenReadScheduler READS = new WorldgenReadScheduler();
    private static String remoteRevision = "";
    private static String status = "";
    private static List<String> remoteDiagnostics = List.of();
    private static boolean localLoading;
    private static boolean localStarted;
    private static boolean serverMode;
    private static boolean remotePartial;
    private static boolean remoteStarted;
    private static boolean registrationsCaptured;
    /**
     * -1 means no further pages will be requested.
     */
    private static int nextCursor;
    private static int remoteTotal;
    /**
     * Counts consecutive "busy" page errors; paging pauses once it reaches 30.
     */
    private static int busyRetries;

    private ClientWorldgenCatalog() {
    }

    /**
     * Returns resources only when their scope matches the current generation, so callers never get
     * files found for a previous connection or refresh.
     */
    public static List<WorldgenScanner.Resource> localPreviewResources() {
        ResourceScope scope = LOCAL_RESOURCES.get();
        return scope.generation() == generation ? scope.resources() : List.of();
    }

    /**
     * Immutable snapshot for the screen; index and loading follow the selected source, while the
     * server fields always describe remote paging.
     */
    public record View(WorldgenIndex index, long version, boolean loading,
                       boolean serverAvailable, boolean serverView,
                       boolean serverLoading, int serverTotal, String status) {
    }

    /**
     * Routes page, detail and error responses to the handlers below, which match them by request
     * id.
     */
    public static void init() {
        WorldgenNetwork.clientReceiver(new WorldgenNetwork.ClientReceiver() {
            @Override
            public void page(WorldgenPage response) {
                receivePage(response);
            }

            @Override
            public void detail(WorldgenDetail response) {
                receiveDetail(response);
            }

            @Override
            public void error(long request, String message) {
                receiveError(request, message);
            }
        });
    }

    public static void open(Screen parent) {
        // Syncing first clears any state from a previous connection before the local scan and
        // remote paging start for this one.
        synchronizeConnection();
        ensureLocal();
        ensureRemote();
        Minecraft.getInstance().setScreen(new WorldgenScreen(parent));
    }

    /**
     * Full teardown for a session change; it also nulls connection, so the next
     * synchronizeConnection treats any live connection as new.
     */
    public static void reset() {
        generation++;
        if (localTask != null) {
            localTask.cancel(true);
        }
        localTask = null;
        // Clearing the queue drops a task that has not started; cancel(true) interrupts the
        // running one, which also checks generation.
        WORKER.getQueue().clear();
        cancelLootReads();
        LOCAL_RESOURCES.set(new ResourceScope(generation, List.of()));
        local = WorldgenIndex.empty();
        registrations = List.of();
        registrationsCaptured = false;
        localStarted = false;
        localLoading = false;
        connection = null;
        clearRemote();
        serverMode = false;
        status = "";
        version++;
        WorldgenNetwork.resetClient();
        Minecraft client = Minecraft.getInstance();
        // Closes the browser so it cannot keep showing data from the discarded scope.
        if (client.screen instanceof WorldgenScreen) {
            client.setScreen(null);
        }
    }

    /**
     * Drops all server-side state and sets remoteStarted false so ensureRemote restarts paging at
     * cursor 0; serverMode and status are left to the caller.
     */
    private static void clearRemote() {
        remote.clear();
        details.clear();
        truncatedDetails.clear();
        failedDetails.clear();
        remoteIndex = WorldgenIndex.empty();
        remoteRevision = "";
        remoteDiagnostics = List.of();
        READS.clear();
        detailRequest = -1L;
        pageRequest = -1L;
        busyRetries = 0;
        remoteTotal = 0;
        nextCursor = 0;
        remoteStarted = false;
        remotePartial = false;
    }

    private static void synchronizeConnection() {
        Minecraft client = Minecraft.getInstance();
        Object current = client.getConnection();
        // Same connection: registrations are captured once the level exists, since a connection
        // can be present before the level is.
        if (connection == current) {
            if (!registrationsCaptured && current != null && client.level != null) {
                registrations = WorldgenRuntimeOverlay.clientRegistrations(client.level.registryAccess());
                registrationsCaptured = true;
                // If the scan is still running, its completion step merges the registrations
                // captured here, because mergeRegistrations reads the field at that moment.
                if (localStarted && !localLoading) {
                    local = mergeRegistrations(local);
                }
                version++;
            }
            return;
        }
        // Any change, including a disconnect to null, invalidates the local scan, loot reads and
        // remote caches under a new generation.
        generation++;
        if (localTask != null) {
            localTask.cancel(true);
        }
        localTask = null;
        WORKER.getQueue().clear();
        localLoading = false;
        localStarted = false;
        cancelLootReads();
        LOCAL_RESOURCES.set(new ResourceScope(generation, List.of()));
        local = WorldgenIndex.empty();
        clearRemote();
        serverMode = false;
        connection = current;
        registrations = current != null && client.level != null
                ? WorldgenRuntimeOverlay.clientRegistrations(client.level.registryAccess()) : List.of();
        registrationsCaptured = current != null && client.level != null;
        WorldgenNetwork.resetClient();
        version++;
    }

    /**
     * Runs every client tick. The local scan is kept started even while the browser is closed, but
     * remote paging and detail requests happen only while WorldgenScreen is showing.
     */
    public static void tick() {
        WorldgenNetwork.tickClient();
        synchronizeConnection();
        ensureLocal();
        if (!(Minecraft.getInstance().screen instanceof WorldgenScreen)) {
            return;
        }
        ensureRemote();
        // Throttles all requests to one per REQUEST_INTERVAL; the busy backoff in receiveError
        // pushes lastRequest into the future to stretch this gap.
        if (!WorldgenNetwork.available() || System.nanoTime() - lastRequest < REQUEST_INTERVAL) {
            return;
        }
        String wanted = READS.wantedDetailKey();
        // A detail is wanted only in server mode, after a revision is known, and for a key neither
        // cached nor already failed.
        boolean detailNeeded = serverMode && !remoteRevision.isEmpty() && !wanted.isEmpty()
                && !details.containsKey(wanted) && !failedDetails.containsKey(wanted);
        // Paging continues while the cursor is not exhausted and fewer than 30 consecutive busy
        // replies have come back.
        boolean pageReady = remoteStarted && nextCursor >= 0 && busyRetries < 30;
        // READS chooses between the detail and page request given what is needed and what is in
        // flight.
        switch (READS.next(detailNeeded, detailRequest >= 0L, pageReady, pageRequest >= 0L)) {
            case DETAIL -> sendWantedDetail();
            case PAGE -> requestPage();
            default -> { }
        }
    }

    /**
     * Starts the local scan at most once per generation. Roots are gathered on the client thread
     * and the scan runs on WORKER; its results are applied back on the client thread only if the
     * generation is unchanged.
     */
    private static void ensureLocal() {
        if (localStarted || localLoading) {
            return;
        }
        localLoading = true;
        localStarted = true;
        // Every check below compares against this token; for example, if a reconnect moves
        // generation from 3 to 4 mid-scan, the suppliers report true and the results are dropped.
        long token = generation;
        ResourceScope resourceScope = new ResourceScope(token, List.of());
        LOCAL_RESOURCES.set(resourceScope);
        List<LocalWorldgenSources.Root> roots = new ArrayList<>();
        List<String> rootNotes = new ArrayList<>();
        List<Mod> mods = new ArrayList<>(Platform.getMods());
        // Sorting by mod id makes the 512-root cap cut off the same mods on every run.
        mods.sort(Comparator.comparing(Mod::getModId));
        for (Mod mod : mods) {
            try {
                for (Path path : mod.getFilePaths()) {
                    // This break leaves only the path loop; the check after the catch stops the
                    // mod loop too.
                    if (roots.size() >= LocalWorldgenSources.MAX_ROOTS) {
                        break;
                    }
                    roots.add(new LocalWorldgenSources.Root(path, mod.getModId(), 0));
                }
            } catch (RuntimeException failure) {
                // Failure notes are capped at 16, while the limit note below is added outside that
                // cap.
                if (rootNotes.size() < 16) {
                    rootNotes.add("Resource root unavailable: " + mod.getModId());
                }
            }
            if (roots.size() >= LocalWorldgenSources.MAX_ROOTS) {
                rootNotes.add("Local MOD resource-root limit reached.");
                break;
            }
        }
        try {
            localTask = WORKER.submit(() -> {
            try {
                LocalWorldgenSources.Discovery found = LocalWorldgenSources.collect(roots,
                        () -> generation != token || Thread.currentThread().isInterrupted());
                if (generation != token || Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Publishes resources only if no reset or refresh replaced the scope object since
                // this task started, closing the gap after the generation check.
                if (!LOCAL_RESOURCES.compareAndSet(resourceScope,
                        new ResourceScope(token, found.resources()))) {
                    return;
                }
                WorldgenIndex scanned = WorldgenScanner.scan(found.resources(), "local_reference",
                        () -> generation != token || Thread.currentThread().isInterrupted());
                scanned = SkillBookLootConfig.enrich(scanned, Platform.getConfigFolder(), "local_config");
                if (generation != token || Thread.currentThread().isInterrupted()) {
                    return;
                }
                List<String> notes = new ArrayList<>(scanned.diagnostics());
                notes.addAll(rootNotes);
                notes.addAll(found.diagnostics());
                // Notes are ordered scanner first, then root failures, then discovery, and cut to
                // 64; any unreadable root or the root limit marks the index partial.
                WorldgenIndex complete = new WorldgenIndex(scanned.entries(),
                        notes.stream().limit(64).toList(),
                        scanned.partial() || found.partial() || !rootNotes.isEmpty(),
                        scanned.resourcesRead(), scanned.bytesRead());
                // The client thread owns local and version, so the result is applied there, and
                // generation is checked again because a reset can land between posting and
                // running.
                Minecraft.getInstance().execute(() -> {
                    if (generation != token) {
                        return;
                    }
                    // Registrations are merged before structure links and the budget bound are
                    // applied.
                    local = WorldgenBudgets.bound(StructureBehaviorLinks.loaded(mergeRegistrations(complete)));
                    localLoading = false;
                    localTask = null;
                    version++;
                });
            } catch (RuntimeException failure) {
                // Failures after the scope has changed are dropped silently; otherwise they are
                // logged and replaced by an empty partial index.
                if (generation != token || Thread.currentThread().isInterrupted()) {
                    return;
                }
                FrameworkControl.LOG.warn("Local world-generation reference scan was unavailable", failure);
                Minecraft.getInstance().execute(() -> {
                    if (generation != token) {
                        return;
                    }
                    // Still merged with registrations, so IDs confirmed by the connection stay
                    // visible when the scan fails.
                    local = mergeRegistrations(new WorldgenIndex(List.of(),
                            List.of("Local scan unavailable: " + failure.getClass().getSimpleName()),
                            true, 0, 0L));
                    localLoading = false;
                    localTask = null;
                    version++;
                });
            }
        });
        } catch (java.util.concurrent.RejectedExecutionException busy) {
            // The worker already held a running and a queued task; clearing both flags lets the
            // next tick's ensureLocal try again.
            localStarted = false;
            localLoading = false;
            status = "busy";
            version++;
        }
    }

    /**
     * Combines scanned entries with the IDs registered on this connection into a key-sorted index.
     * An ID missing locally is added as the registration entry; one present locally keeps its
     * local data and gains a note. For example, scanned {A} plus registrations {A, B} yields A
     * with the extra note, and B as registered.
     */
    private static WorldgenIndex mergeRegistrations(WorldgenIndex scanned) {
        Map<String, WorldgenEntry> merged = new TreeMap<>();
        scanned.entries().forEach(entry -> merged.put(entry.key(), entry));
        for (WorldgenEntry visible : registrations) {
            WorldgenEntry reference = merged.get(visible.key());
            if (reference == null) {
                merged.put(visible.key(), visible);
            } else {
                List<String> notes = new ArrayList<>(reference.notes());
                notes.add("This connection confirms the registered ID. Details remain local reference data; server settings may differ.");
                merged.put(reference.key(), new WorldgenEntry(
                        reference.kind(), reference.id(), reference.source(), reference.authority(),
                        reference.details(), reference.relatedEntityIds(), reference.relatedStructures(),
                        reference.references(), notes));
            }
        }
        return WorldgenBudgets.bound(new WorldgenIndex(List.copyOf(merged.values()),
                scanned.diagnostics(), scanned.partial(), scanned.resourcesRead(), scanned.bytesRead()));
    }

    /**
     * Starts paging only once per remote scope; if requestPage is throttled, tick sends the first
     * page later through READS.
     */
    private static void ensureRemote() {
        if (remoteStarted || !WorldgenNetwork.available()) {
            return;
        }
        remoteStarted = true;
        nextCursor = 0;
        requestPage();
    }

    private static void requestPage() {
        // Requires that no page or detail request is outstanding, so at most one request is ever
        // in flight.
        if (!WorldgenNetwork.available() || pageRequest >= 0L || detailRequest >= 0L || System.nanoTime() - lastRequest < REQUEST_INTERVAL) {
            return;
        }
        long request = WorldgenNetwork.queryPage(remoteRevision, nextCursor, "", "");
        // A negative id means nothing was sent; state stays unchanged and tick retries.
        if (request >= 0L) {
            pageRequest = request;
            lastRequest = System.nanoTime();
            READS.pageSent();
        }
    }

    /**
     * Applies a page only if it answers the outstanding page request.
     */
    private static void receivePage(WorldgenPage page) {
        if (page.request() != pageRequest) {
            return;
        }
        // Max keeps a future value set by busy backoff while pacing the next request from this
        // reply.
        lastRequest = Math.max(lastRequest, System.nanoTime());
        pageRequest = -1L;
        // A revision change mid-paging discards all collected data; with remoteStarted cleared,
        // the next tick restarts from cursor 0 and status shows "stale".
        if (!remoteRevision.isEmpty() && !remoteRevision.equals(page.revision())) {
            clearRemote();
            status = "stale";
            version++;
            return;
        }
        remoteRevision = page.revision();
        remotePartial = page.partial();
        remoteDiagnostics = page.diagnostics();
        for (WorldgenSummary item : page.entries()) {
            // For example, with 19,990 stored and a 50-entry page, 10 are added, then paging stops
            // and the index is marked partial.
            if (remote.size() >= MAX_SERVER_ENTRIES) {
                remotePartial = true;
                nextCursor = -1;
                break;
            }
            // Summaries become entries that carry only a "summary" detail, when the server sent
            // one; the full entry comes from a detail request.
            remote.put(item.key(), new WorldgenEntry(item.kind(), item.id(), item.source(), item.authority(),
                    item.summary().isEmpty() ? Map.of() : Map.of("summary", item.summary()),
                    item.relatedEntityIds(), List.of(), List.of(), List.of()));
        }
        remoteTotal = page.total();
        if (remoteTotal > remote.size() && remote.size() >= MAX_SERVER_ENTRIES) {
            remotePartial = true;
        }
        nextCursor = remote.size() >= MAX_SERVER_ENTRIES ? -1 : page.nextCursor();
        // The index stays partial while further pages remain.
        remoteIndex = new WorldgenIndex(List.copyOf(remote.values()), remoteDiagnostics,
                remotePartial || nextCursor >= 0, remote.size(), 0L);
        // A successful page ends any busy streak and clears an error status.
        busyRetries = 0;
        status = "";
        version++;
    }

    private static void receiveDetail(WorldgenDetail detail) {
        // Both the request id and the revision must match, so a detail from before a revision
        // change is never cached.
        if (detail.request() != detailRequest) {
            return;
        }
        lastRequest = Math.max(lastRequest, System.nanoTime());
        // A reply for a newer revision ends the request and restarts paging, as receivePage does.
        if (!remoteRevision.equals(detail.revision())) {
            clearRemote();
            status = "stale";
            version++;
            return;
        }
        detailRequest = -1L;
        String requested = READS.requestedDetailKey();
        READS.detailCompleted();
        // The request counts as completed in READS even when the returned entry's key differs from
        // the one asked for; such an entry is not cached.
        if (!detail.entry().key().equals(requested)) {
            return;
        }
        details.put(detail.entry().key(), detail.entry());
        if (detail.truncated()) {
            truncatedDetails.add(detail.entry().key());
        }
        // For example, a 257th entry evicts the least recently accessed one along with its
        // truncated flag.
        while (details.size() > MAX_DETAIL_CACHE) {
            String oldest = details.keySet().iterator().next();
            details.remove(oldest);
            truncatedDetails.remove(oldest);
        }
        version++;
    }

    /**
     * Handles a failure reply for either outstanding request; unknown ids leave state unchanged.
     */
    private static void receiveError(long request, String message) {
        if (request == pageRequest || request == detailRequest) {
            lastRequest = Math.max(lastRequest, System.nanoTime());
        }
        if (request == pageRequest) {
            pageRequest = -1L;
            status = message;
            // Busy backoff: lastRequest is set 0.7 s ahead, so with the 0.3 s interval the next
            // request comes no sooner than about 1 s after this reply.
            if (message.equals("busy")) {
                busyRetries++;
                lastRequest = Math.max(lastRequest, System.nanoTime() + 700_000_000L);
            } else if (message.equals("stale")) {
                // The server reported a revision change, so paging restarts from scratch on the
                // next tick.
                clearRemote();
            } else {
                // Any other error stops paging but keeps the pages already received.
                nextCursor = -1;
            }
            version++;
        } else if (request == detailRequest) {
            detailRequest = -1L;
            status = message;
            String requested = READS.requestedDetailKey();
            READS.detailCompleted();
            // Recording the failure removes the key from detailNeeded in tick, so it is not
            // requested again.
            failedDetails.put(requested, message);
            if (failedDetails.size() > MAX_DETAIL_CACHE) {
                failedDetails.remove(failedDetails.keySet().iterator().next());
            }
            version++;
        }
    }

    public static View view() {
        // Server loading means a page is in flight, or more pages remain and the busy retry limit
        // is not reached.
        boolean serverLoading = remoteStarted && (pageRequest >= 0L || nextCursor >= 0 && busyRetries < 30);
        return new View(serverMode ? remoteIndex : local, version,
                serverMode ? serverLoading : localLoading,
                WorldgenNetwork.available() || !remote.isEmpty(), serverMode, serverLoading, remoteTotal, status);
    }

    /**
     * Follows the same availability rule as View.serverAvailable.
     */
    public static void toggleSource() {
        if (!WorldgenNetwork.available() && remote.isEmpty()) {
            return;
        }
        serverMode = !serverMode;
        if (!serverMode) {
            // Leaving server mode clears the wanted key, so no further detail requests go out.
            READS.wantDetail("");
        }
        ensureRemote();
        version++;
    }

    /**
     * Rescans and refetches without a connection change. The connection and registrations are
     * kept, and the old local index stays visible until the new scan replaces it.
     */
    public static void refresh() {
        generation++;
        if (localTask != null) {
            localTask.cancel(true);
        }
        localTask = null;
        WORKER.getQueue().clear();
        localLoading = false;
        localStarted = false;
        cancelLootReads();
        LOCAL_RESOURCES.set(new ResourceScope(generation, List.of()));
        clearRemote();
        WorldgenNetwork.resetClient();
        status = "";
        ensureLocal();
        ensureRemote();
        version++;
    }

    /**
     * In server mode this returns the full cached detail when present; getOrDefault on the
     * access-ordered map also marks it recently used.
     */
    public static WorldgenEntry resolve(WorldgenEntry summary) {
        if (!serverMode) {
            return summary;
        }
        return details.getOrDefault(summary.key(), summary);
    }

    /**
     * Records the wanted key only; tick sends the request when pacing and the scheduler allow.
     */
    public static void requestDetail(String entryKey) {
        READS.wantDetail(serverMode ? entryKey : "");
    }

    private static void sendWantedDetail() {
        // The key is passed to READS on success so receiveDetail and receiveError can learn which
        // key the reply belongs to.
        String key = READS.wantedDetailKey();
        long request = WorldgenNetwork.queryDetail(remoteRevision, key);
        if (request >= 0L) {
            detailRequest = request;
            READS.detailSent(key);
            lastRequest = System.nanoTime();
        }
    }

    public static boolean detailLoading(String key) {
        // True in server mode for any key without a cached detail.
        return serverMode && !details.containsKey(key);
    }

    public static boolean detailTruncated(String key) {
        return truncatedDetails.contains(key);
    }

    public static String detailError(String key) {
        return failedDetails.getOrDefault(key, "");
    }

    /**
     * Fails every pending loot read; a worker still holding one sees result.isDone() and stops,
     * and its later completions have no effect.
     */
    private static void cancelLootReads() {
        for (CompletableFuture<?> future : lootReads) {
            future.completeExceptionally(new CancellationException("Worldgen reference scope changed"));
        }
        lootReads.clear();
    }

    /**
     * Reads a loot table JSON from the local resources on WORKER. The future completes with the
     * object, with null when no file matches, or exceptionally for a bad ID, a changed scope, a
     * busy worker, an oversize file, bad UTF-8, an over-complex shape or a non-object root.
     */
    public static CompletableFuture<JsonObject> readLocalLootDefinition(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid loot table ID"));
        }
        long token = generation;
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        lootReads.add(result);
        // Keeps lootReads limited to reads still pending.
        result.whenComplete((value, failure) -> lootReads.remove(result));
        try {
            WORKER.execute(() -> {
            try {
                if (generation != token || result.isDone()) {
                    throw new CancellationException("Reference scope changed");
                }
                // For example, "ns:chests/a" is looked up first as
                // data/ns/loot_table/chests/a.json, then under loot_tables.
                String modern = "data/" + location.getNamespace() + "/loot_table/"
                        + location.getPath() + ".json";
                String legacy = "data/" + location.getNamespace() + "/loot_tables/"
                        + location.getPath() + ".json";
                // Resources from another generation would come from a previous scope, so the read
                // is cancelled instead.
                ResourceScope scope = LOCAL_RESOURCES.get();
                if (scope.generation() != token) {
                    throw new CancellationException("Reference scope changed");
                }
                WorldgenScanner.Resource selected = null;
                for (String wanted : List.of(modern, legacy)) {
                    for (WorldgenScanner.Resource resource : scope.resources()) {
                        // Highest priority wins; with >= a later resource in the list beats an
                        // earlier one of equal priority.
                        if (resource.path().equals(wanted)
                                && (selected == null || resource.priority() >= selected.priority())) {
                            selected = resource;
                        }
                    }
                    // The legacy path is consulted only when no resource matches the modern one.
                    if (selected != null) {
                        break;
                    }
                }
                if (selected == null) {
                    result.complete(null);
                    return;
                }
                byte[] bytes;
                try (InputStream input = selected.opener().open()) {
                    // Reads at most 2,097,153 bytes, one past the 2 MiB limit, so an oversized
                    // file is detected without reading it all.
                    bytes = input.readNBytes((1 << 20) * 2 + 1);
                }
                if (bytes.length > (1 << 20) * 2) {
                    throw new IOException("Local loot definition exceeds draft input limit");
                }
                // REPORT makes malformed or unmappable bytes throw instead of being replaced.
                String json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
                // Bounds nesting and size before JsonParser builds the tree.
                checkJsonShape(json, token);
                JsonElement parsed = JsonParser.parseString(json);
                if (!parsed.isJsonObject()) {
                    throw new IOException("Loot definition must be an object");
                }
                if (generation != token || result.isDone()) {
                    throw new CancellationException("Reference scope changed");
                }
                result.complete(parsed.getAsJsonObject());
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        } catch (java.util.concurrent.RejectedExecutionException busy) {
            result.completeExceptionally(busy);
        }
        return result;
    }

    /**
     * Scans the text once, skipping characters inside strings and after escapes. It tracks
     * container depth (max 64) and counts openings and commas as nodes (max 131,072). For example,
     * "[[1,2]]" peaks at depth 2 with 3 nodes. Bracket kinds are not matched here; JsonParser
     * checks the full grammar afterwards.
     */
    private static void checkJsonShape(String json, long token) throws IOException {
        boolean quoted = false;
        boolean escaped = false;
        int depth = 0;
        int nodes = 0;
        for (int i = 0; i < json.length(); i++) {
            // Checks cancellation every 4,096 characters to keep the check cheap.
            if ((i & 0xFFF) == 0 && (generation != token || Thread.currentThread().isInterrupted())) {
                throw new CancellationException("Reference scope changed");
            }
            char c = json.charAt(i);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                if (++depth > 64 || ++nodes > 131_072) {
                    throw new IOException("Loot JSON is too complex");
                }
            } else if (c == '}' || c == ']') {
                if (--depth < 0) {
                    throw new IOException("Invalid JSON nesting");
                }
            } else if (c == ',' && ++nodes > 131_072) {
                throw new IOException("Loot JSON is too complex");
            }
        }
        // An unclosed string or container is rejected here.
        if (quoted || depth != 0) {
            throw new IOException("Invalid JSON shape");
        }
    }

    /**
     * Tries to show the management panel focused on a related mob and returns whether that worked.
     * With a snapshot listing "mob:" plus the id, it reuses or creates the panel and attaches it
     * to the browser. Otherwise, in local browse mode or with no snapshot, it opens the mob
     * locally. A snapshot without the row outside local browse returns false without changing
     * screens.
     */
    public static boolean openMob(String id, Screen returnTo) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return false;
        }
        try {
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            if (snapshot != null) {
                if (snapshot.catalog().stream().anyMatch(row -> row.key().equals("mob:" + id))) {
                    FrameworkControlScreen panel;
                    // Reuses the browser's panel, refreshed with the current snapshot, so
                    // returning from the mob keeps a single panel instance.
                    if (returnTo instanceof WorldgenScreen browser && browser.managementPanel() != null) {
                        panel = browser.managementPanel();
                        panel.update(snapshot);
                    } else panel = new FrameworkControlScreen(snapshot);
                    if (returnTo instanceof WorldgenScreen browser) browser.attachManagementPanel(panel);
                    client.setScreen(panel);
                    if (panel.focusMob(id, returnTo)) return true;
                    // Focusing failed, so the panel that was just shown is replaced by the
                    // caller's screen.
                    client.setScreen(returnTo);
                    return false;
                }
                if (!FrameworkControlClient.isLocalBrowse()) return false;
            }
            if (!FrameworkControlClient.openLocalMob(id)) return false;
            // openLocalMob is expected to leave a FrameworkControlScreen showing; focus is
            // verified on whatever screen is current.
            if (client.screen instanceof FrameworkControlScreen panel && panel.focusMob(id, returnTo)) {
                if (returnTo instanceof WorldgenScreen browser) browser.attachManagementPanel(panel);
                return true;
            }
        } catch (RuntimeException failure) {
            FrameworkControl.LOG.warn("Cannot open related framework mob {}", id, failure);
        }
        // Reached after a failed local open or an exception, restoring the caller's screen.
        client.setScreen(returnTo);
        return false;
    }
}
