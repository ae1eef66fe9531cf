/*
 * Tracks a client's outstanding worldgen requests so that replies can be matched. begin stamps
 * each request with the session nonce and the next serial, passes it to WorldgenProtocol.request
 * and records it with its start time. accept matches replies by id and session, checks the payload
 * and clears the entry. expire drops entries older than 15 s, and reset changes the session so
 * replies to earlier requests are refused.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class WorldgenClientRequests {
    static final long TIMEOUT_NANOS = 15_000_000_000L;

    private record Pending(WorldgenProtocol.Request request, long started) {
    }

    /**
     * Insertion order keeps expire's result oldest first.
     */
    private final Map<Long, Pending> pending = new LinkedHashMap<>();
    private String session = nonce();
    /**
     * Not cleared by reset, so ids keep rising across sessions, starting at 1.
     */
    private long serial;

    WorldgenProtocol.Request begin(
        String action,
        String revision,
        int cursor,
        String kind,
        String query,
        String key,
        long now
    ) {
        // At most 8 requests may be pending; further calls throw until one is accepted, discarded
        // or expired.
        if (pending.size() >= 8) {
            throw new IllegalStateException("busy");
        }
        var request = new WorldgenProtocol.Request(
            session,
            ++serial,
            action,
            revision,
            cursor,
            kind,
            query,
            key
        );
        // If this throws, nothing is recorded, but the serial has already been used.
        WorldgenProtocol.request(request);
        pending.put(request.request(), new Pending(request, now));
        return request;
    }

    void discard(long request) {
        pending.remove(request);
    }

    boolean accept(WorldgenProtocol.Response response) {
        var match = pending.get(response.request());
        // An unknown id or another session's reply returns false and leaves every entry in place.
        if (match == null || !session.equals(response.session())) {
            return false;
        }
        var expected = match.request();
        // Error replies are accepted without any payload check.
        if (response.error() == null) {
            // An empty expected revision accepts any page revision, while a non-empty one must
            // match exactly, and the cursor must always match. Other actions need a detail whose
            // revision and entry key match.
            if (expected.action().equals("page")) {
                if (response.page() == null
                    || response.page().cursor() != expected.cursor()
                    || !expected.revision().isEmpty()
                        && !expected.revision().equals(response.page().revision())) {
                    // A mismatched reply leaves the request pending, so it still counts toward the
                    // limit of 8 until it expires.
                    return false;
                }
            } else if (response.detail() == null
                || !expected.revision().equals(response.detail().revision())
                || !expected.key().equals(response.detail().entry().key())) {
                return false;
            }
        }
        pending.remove(response.request());
        return true;
    }

    List<Long> expire(long now) {
        List<Long> expired = new ArrayList<>();
        pending.forEach((id, request) -> {
            if (now - request.started() > TIMEOUT_NANOS) {
                expired.add(id);
            }
        });
        // Removal happens after forEach finishes, because removing inside it would break the
        // iteration.
        expired.forEach(pending::remove);
        return List.copyOf(expired);
    }

    void reset() {
        session = nonce();
        pending.clear();
    }

    int pendingCount() {
        return pending.size();
    }

    private static String nonce() {
        // 32 hex characters without dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
