/*
 * Carries world-generation directory queries from client to server and answers back as JSON inside
 * WorldgenPayload. On the client, query records a pending request in CLIENT_REQUESTS, sends it
 * through the installed sender and returns its id. receiveClient passes only accepted responses to
 * the receiver, and tickClient reports expired ones as "timeout". On the server, receiveServer
 * rate-limits each player, decodes the request, and answers from a ServerView cached per index
 * snapshot. Until the hooks are installed, sending reports unavailable and replies are silently
 * skipped.
 */
package com.garvelia.tensura_framework_control.network;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Bounded asynchronous world-generation directory transport and server-side service. */
public final class WorldgenNetwork {
    /**
     * No-op default, so responses and timeouts are dropped rather than dereferencing a missing
     * receiver.
     */
    private static final ClientReceiver IGNORE = new ClientReceiver() {
        public void page(WorldgenPage page) {
        }

        public void detail(WorldgenDetail detail) {
        }

        public void error(long request, String code) {
        }
    };
    private static final WorldgenQueryLimiter LIMITER = new WorldgenQueryLimiter();
    private static final WorldgenClientRequests CLIENT_REQUESTS = new WorldgenClientRequests();
    /**
     * Stays null until serverSender is called; deliver then does nothing.
     */
    private static BiConsumer<ServerPlayer, WorldgenPayload> toPlayer;
    private static Consumer<WorldgenPayload> toServer;
    private static BooleanSupplier available = () -> false;
    private static Supplier<WorldgenIndex> indexSupplier = () -> null;
    private static ClientReceiver receiver = IGNORE;
    /**
     * Cached view of the last index snapshot; nulling it forces a rebuild with a fresh revision on
     * the next query.
     */
    private static ServerView view;

    private WorldgenNetwork() {
    }

    public static void serverSender(BiConsumer<ServerPlayer, WorldgenPayload> value) {
        toPlayer = value;
    }

    public static void clientSender(Consumer<WorldgenPayload> value) {
        toServer = value;
    }

    public static void clientAvailability(BooleanSupplier value) {
        available = value;
    }

    public static void serverIndex(Supplier<WorldgenIndex> value) {
        indexSupplier = Objects.requireNonNull(value);
        // The next query builds a new view with a new revision, so clients still holding the old
        // revision get "stale".
        view = null;
    }

    public static void clientReceiver(ClientReceiver value) {
        receiver = Objects.requireNonNull(value);
    }

    /**
     * An exception from the availability supplier counts as unavailable instead of reaching the
     * caller.
     */
    public static boolean available() {
        try {
            return toServer != null && available.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void clear() {
        LIMITER.clear();
        view = null;
    }

    public static void forget(UUID player) {
        LIMITER.forget(player);
    }

    public static void resetClient() {
        CLIENT_REQUESTS.reset();
    }

    /**
     * Must be called regularly; each request that CLIENT_REQUESTS reports as expired gets an error
     * callback with code "timeout".
     */
    public static void tickClient() {
        for (long key : CLIENT_REQUESTS.expire(System.nanoTime())) {
            receiver.error(key, "timeout");
        }
    }

    public static long queryPage(String revision, int cursor, String kind, String query) {
        return query("page", revision, cursor, kind, query, "");
    }

    public static long queryDetail(String revision, String key) {
        return query("detail", revision, 0, "", "", key);
    }

    /**
     * Returns -1 when unavailable, when begin throws, or when sending throws; otherwise it returns
     * the id the receiver callbacks will later carry.
     */
    private static long query(String action, String revision, int cursor, String kind, String query, String key) {
        if (!available()) {
            return -1L;
        }
        WorldgenProtocol.Request request;
        try {
            request = CLIENT_REQUESTS.begin(action, revision, cursor, kind, query, key, System.nanoTime());
        } catch (RuntimeException ignored) {
            return -1L;
        }
        try {
            toServer.accept(new WorldgenPayload(WorldgenProtocol.request(request)));
            return request.request();
        } catch (RuntimeException ignored) {
            // The unsent request is removed so tickClient never reports a timeout for it.
            CLIENT_REQUESTS.discard(request.request());
            return -1L;
        }
    }

    public static void receiveClient(WorldgenPayload payload) {
        try {
            WorldgenProtocol.Response response = WorldgenProtocol.decodeResponse(payload.json());
            // Responses that CLIENT_REQUESTS does not accept are dropped with no callback.
            if (!CLIENT_REQUESTS.accept(response)) {
                return;
            }
            // An error takes precedence; a response carrying neither an error nor a page is
            // treated as a detail.
            if (response.error() != null) {
                receiver.error(response.request(), response.error());
            } else if (response.page() != null) {
                receiver.page(response.page());
            } else {
                receiver.detail(response.detail());
            }
        } catch (RuntimeException ex) {
            FrameworkControl.LOG.debug("Discarded invalid world generation directory response", ex);
        }
    }

    public static void receiveServer(ServerPlayer player, WorldgenPayload payload) {
        // The limit is checked before decoding, so refused requests cost no parsing and get no
        // reply.
        if (!LIMITER.acquire(player.getUUID(), System.nanoTime())) {
            return;
        }
        WorldgenProtocol.Request request;
        try {
            request = WorldgenProtocol.decodeRequest(payload.json());
        } catch (RuntimeException ignored) {
            // Undecodable requests get no reply, since there is no session or request id to
            // answer.
            return;
        }
        try {
            WorldgenIndex snapshot = indexSupplier.get();
            if (snapshot == null) {
                deliver(player, WorldgenProtocol.error(request.session(), request.request(), "busy"));
                return;
            }
            ServerView current = view;
            // The comparison is by identity, so a new index object rebuilds the view and changes
            // the revision even if its content is equal.
            if (current == null || current.index != snapshot) {
                current = new ServerView(snapshot);
                view = current;
            }
            // An empty revision accepts whatever is current; a non-empty one must match exactly.
            if (!request.revision().isEmpty() && !request.revision().equals(current.revision)) {
                deliver(player, WorldgenProtocol.error(request.session(), request.request(), "stale"));
                return;
            }
            if (request.action().equals("page")) {
                // matches returns every hit for the kind and query; the request is passed along
                // with it to WorldgenProtocol.page.
                deliver(player, WorldgenProtocol.page(request, current.revision, current.matches(request.kind(), request.query()), current.partial, current.diagnostics));
            } else {
                WorldgenEntry entry = current.entries.get(request.key());
                deliver(player, entry == null ? WorldgenProtocol.error(request.session(), request.request(), "not_found") : WorldgenProtocol.detail(request, current.revision, entry));
            }
        } catch (RuntimeException ex) {
            // Any runtime failure becomes an "unavailable" reply instead of propagating into the
            // caller.
            FrameworkControl.LOG.debug("World generation directory query unavailable; connection remains intact", ex);
            deliver(player, WorldgenProtocol.error(request.session(), request.request(), "unavailable"));
        }
    }

    /**
     * Delivery failures are logged at debug level and swallowed.
     */
    private static void deliver(ServerPlayer player, String json) {
        if (toPlayer == null) {
            return;
        }
        try {
            toPlayer.accept(player, new WorldgenPayload(json));
        } catch (RuntimeException ex) {
            FrameworkControl.LOG.debug("World generation directory delivery ended for {}", player.getUUID(), ex);
        }
    }

    /**
     * Immutable-after-construction directory for one index snapshot: valid, de-duplicated, capped
     * entries in index order, plus a cache of filter results.
     */
    private static final class ServerView {
        final WorldgenIndex index;
        /**
         * Random 32-character hex id per view, not derived from content.
         */
        final String revision = UUID.randomUUID().toString().replace("-", "");
        final Map<String, WorldgenEntry> entries = new LinkedHashMap<>();
        final List<String> diagnostics;
        final boolean partial;
        /**
         * Access-ordered with eviction above 32, so the 33rd distinct filter drops the least
         * recently used result.
         */
        final Map<String, List<WorldgenEntry>> filters = new LinkedHashMap<>(32, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, List<WorldgenEntry>> eldest) {
                return size() > 32;
            }
        };

        ServerView(WorldgenIndex value) {
            index = value;
            boolean trimmed = false;
            for (WorldgenEntry entry : value.entries()) {
                // Directory is capped at 50000 entries
                if (entries.size() >= 50000) {
                    trimmed = true;
                    break;
                }
                // Invalid entries and repeated keys are skipped and mark the view trimmed; the
                // first entry for a key wins.
                if (!WorldgenProtocol.validEntry(entry) || entries.putIfAbsent(entry.key(), entry) != null) {
                    trimmed = true;
                }
            }
            partial = trimmed || value.partial();
            // At most 7 upstream diagnostics are kept, so with the trim note the list holds at
            // most 8.
            List<String> notes = new ArrayList<>(value.diagnostics().stream().limit(7L).toList());
            if (trimmed) {
                notes.add("Some entries could not fit the bounded network directory; local reference remains available.");
            }
            diagnostics = List.copyOf(notes);
        }

        /**
         * Kind must match exactly and the query is a case-insensitive substring of id or source;
         * empty values match everything. The NUL separator keeps kind "a" with query "bc" apart
         * from kind "ab" with query "c".
         */
        List<WorldgenEntry> matches(String kind, String query) {
            String normalized = query.toLowerCase(Locale.ROOT);
            return filters.computeIfAbsent(kind + '\0' + normalized, ignored -> entries.values().stream()
                    .filter(entry -> (kind.isEmpty() || kind.equals(entry.kind()))
                            && (normalized.isEmpty() || entry.id().toLowerCase(Locale.ROOT).contains(normalized) || entry.source().toLowerCase(Locale.ROOT).contains(normalized)))
                    .toList());
        }
    }

    /**
     * The long passed to error is the id returned by queryPage or queryDetail.
     */
    public interface ClientReceiver {
        void page(WorldgenPage page);

        void detail(WorldgenDetail detail);

        void error(long request, String code);
    }
}
