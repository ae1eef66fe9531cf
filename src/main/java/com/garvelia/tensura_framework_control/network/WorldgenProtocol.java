/*
 * Encodes and validates the JSON messages of a paged worldgen lookup. A client builds a page or
 * detail request, and the server decodes it. The server answers with a page of entry summaries,
 * one entry's detail or an error code, and the client decodes that reply. Every decoder throws the
 * same IllegalArgumentException for any unexpected field, type or out-of-range value. Encoders
 * measure the growing JSON after each added row or field and drop the last one once a budget is
 * passed, keeping replies under MAX_RESPONSE. Page replies carry cursor, total and nextCursor, so
 * successive requests walk one revision's result list.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class WorldgenProtocol {
    public static final int VERSION = 1;
    /**
     * Character caps passed to ProtocolJson.object when parsing requests and replies; checked()
     * also holds every encoded reply to MAX_RESPONSE.
     */
    public static final int MAX_REQUEST = 2048;
    public static final int MAX_RESPONSE = 24000;
    /**
     * Most rows per page; the page decoder rejects a longer entries array.
     */
    public static final int PAGE_SIZE = 64;
    public static final int MAX_ID = 512;
    /**
     * Kinds allowed in entries and as the prefix of a detail key; a page request may also carry an
     * empty kind.
     */
    public static final Set<String> KINDS = Set.of(
            "structure", "biome", "dimension", "dimension_type", "feature", "terrain", "template",
            "pool", "loot_table", "structure_set", "template_pool", "configured_feature",
            "placed_feature", "noise_settings", "noise", "density_function", "processor_list");
    /**
     * Union of the fields either action may carry; decodeRequest narrows it per action afterwards.
     */
    private static final Set<String> REQUEST_FIELDS = Set.of("version", "session", "request", "action",
            "revision", "cursor", "kind", "query", "key");
    /**
     * A namespace, a colon, then a path that may contain slashes, e.g. mymod:caves/deep.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Session and revision tokens are exactly 32 lowercase hex digits.
     */
    private static final Pattern TOKEN = Pattern.compile("[a-f0-9]{32}");

    private WorldgenProtocol() {
    }

    /**
     * Fields that don't apply to the action are decoded as 0 or empty strings.
     */
    public record Request(String session, long request, String action, String revision, int cursor,
                          String kind, String query, String key) {
    }

    /**
     * Exactly one of page, detail or error is non-null after decoding.
     */
    public record Response(String session, long request, WorldgenPage page, WorldgenDetail detail,
                           String error) {
    }

    /**
     * Only page and detail get their own fields; any other action produces JSON that decodeRequest
     * rejects, so this throws instead of returning.
     */
    public static String request(Request request) {
        JsonObject json = base(request.session(), request.request());
        json.addProperty("action", request.action());
        json.addProperty("revision", request.revision());
        if (request.action().equals("page")) {
            json.addProperty("cursor", request.cursor());
            json.addProperty("kind", request.kind());
            json.addProperty("query", request.query());
        } else if (request.action().equals("detail")) {
            json.addProperty("key", request.key());
        }
        String encoded = json.toString();
        // Round-trip through the decoder so only valid requests are ever sent
        decodeRequest(encoded);
        return encoded;
    }

    public static Request decodeRequest(String document) {
        JsonObject json = ProtocolJson.object(document, MAX_REQUEST);
        version(json);
        ProtocolJson.fields(json, REQUEST_FIELDS);
        // The session must be a full token, while the revision may be empty.
        String session = token(json, "session", false);
        long request = positiveRequest(json);
        String action = ProtocolJson.text(json, "action", 8);
        String revision = token(json, "revision", true);
        if (action.equals("page")) {
            // The second check rejects fields belonging to the other action, e.g. a key on a page
            // request.
            ProtocolJson.fields(json, Set.of("version", "session", "request", "action", "revision",
                    "cursor", "kind", "query"));
            int cursor = integer(json, "cursor", 0, 50_000);
            String kind = ProtocolJson.string(json, "kind", 32);
            // An empty revision is only allowed at cursor 0, so a query with no known revision can
            // only start from the first row.
            if ((!kind.isEmpty() && !KINDS.contains(kind)) || (revision.isEmpty() && cursor != 0)) {
                throw invalid();
            }
            return new Request(session, request, action, revision, cursor, kind,
                    ProtocolJson.string(json, "query", 96), "");
        }
        if (action.equals("detail")) {
            ProtocolJson.fields(json, Set.of("version", "session", "request", "action", "revision",
                    "key"));
            // 545 equals 32 + 1 + MAX_ID: the kind cap, the colon and the longest id.
            String key = ProtocolJson.text(json, "key", 545);
            if (revision.isEmpty() || !validKey(key)) {
                throw invalid();
            }
            return new Request(session, request, action, revision, 0, "", "", key);
        }
        throw invalid();
    }

    /**
     * The code isn't checked here, but decodeResponse accepts only busy, stale, invalid, not_found
     * and unavailable.
     */
    public static String error(String session, long request, String code) {
        JsonObject json = base(session, request);
        json.addProperty("type", "error");
        json.addProperty("error", code);
        return json.toString();
    }

    /**
     * matches is the full result list and the request cursor indexes into it. A cursor equal to
     * matches.size() is allowed and yields an empty page with nextCursor -1.
     */
    public static String page(Request request, String revision, List<WorldgenEntry> matches,
                              boolean partial, List<String> diagnostics) {
        if (request.cursor() > matches.size()) {
            throw invalid();
        }
        JsonObject json = base(request.session(), request.request());
        json.addProperty("type", "page");
        json.addProperty("revision", revision);
        json.addProperty("cursor", request.cursor());
        json.addProperty("total", matches.size());
        json.addProperty("partial", partial);
        JsonArray notes = new JsonArray();
        // At most 8 notes of at most 192 chars, the same limits the decoder enforces.
        diagnostics.stream().limit(8).forEach(value -> notes.add(clip(value, 192)));
        json.add("diagnostics", notes);
        JsonArray rows = new JsonArray();
        // The array is attached before it is filled, so json.toString() below measures the page as
        // it grows.
        json.add("entries", rows);
        int cursor = request.cursor();
        // With 150 matches and cursor 64, rows 64 to 127 are added and nextCursor is 128, unless
        // the size budget stops the loop earlier.
        while (cursor < matches.size() && rows.size() < PAGE_SIZE) {
            WorldgenEntry entry = matches.get(cursor);
            JsonObject row = summary(entry);
            rows.add(row);
            // Leave room for the trailing nextCursor field
            if (json.toString().length() > MAX_RESPONSE - 64) {
                rows.remove(rows.size() - 1);
                break;
            }
            cursor++;
        }
        // If the first row alone exceeds the budget, nextCursor would equal cursor with no
        // entries, which the decoder rejects, so this throws instead.
        if (cursor < matches.size() && rows.isEmpty()) {
            throw new IllegalArgumentException("Worldgen row exceeds page budget");
        }
        // -1 marks the last page.
        json.addProperty("nextCursor", cursor < matches.size() ? cursor : -1);
        return checked(json);
    }

    public static String detail(Request request, String revision, WorldgenEntry entry) {
        JsonObject json = base(request.session(), request.request());
        json.addProperty("type", "detail");
        json.addProperty("revision", revision);
        JsonObject body = new JsonObject();
        json.add("entry", body);
        identity(body, entry);
        // A one-element array lets addStrings set the same flag.
        boolean[] truncated = {false};
        JsonObject details = new JsonObject();
        body.add("details", details);
        int count = 0;
        for (Map.Entry<String, String> field : entry.details().entrySet()) {
            // 48 details is also the decoder's cap.
            if (++count > 48) {
                truncated[0] = true;
                break;
            }
            String key = clip(field.getKey(), 128);
            String value = clip(field.getValue(), 1024);
            if (key.length() != field.getKey().length() || value.length() != field.getValue().length()) {
                truncated[0] = true;
            }
            // Keys that differ only beyond 128 chars clip to the same key, so the later one is
            // skipped and flagged.
            if (details.has(key)) {
                truncated[0] = true;
                continue;
            }
            details.addProperty(key, value);
            // This keeps 512 chars in reserve for the arrays and the truncated flag added after
            // the loop. A field that passes that budget is removed, and the loop stops.
            if (json.toString().length() > MAX_RESPONSE - 512) {
                details.remove(key);
                truncated[0] = true;
                break;
            }
        }
        // Each array's budget check counts everything added before it, so later lists lose room
        // first. The count and length caps match the decoder's strings() calls.
        addStrings(json, body, "relatedEntityIds", entry.relatedEntityIds(), 32, MAX_ID, truncated);
        addStrings(json, body, "relatedStructures", entry.relatedStructures(), 32, MAX_ID, truncated);
        addStrings(json, body, "references", entry.references(), 32, 545, truncated);
        addStrings(json, body, "notes", entry.notes(), 16, 512, truncated);
        json.addProperty("truncated", truncated[0]);
        return checked(json);
    }

    private static void addStrings(JsonObject whole, JsonObject body, String key, List<String> values,
                                   int maxCount, int maxText, boolean[] truncated) {
        JsonArray array = new JsonArray();
        body.add(key, array);
        int count = 0;
        for (String value : values) {
            if (++count > maxCount) {
                truncated[0] = true;
                break;
            }
            // Invalid ids are dropped rather than clipped, because the decoder rejects any invalid
            // id in these lists.
            if ((key.equals("relatedEntityIds") || key.equals("relatedStructures"))
                    && !validId(value)) {
                truncated[0] = true;
                continue;
            }
            // An over-long reference is dropped whole, so the clip below never shortens a
            // reference.
            if (key.equals("references") && value.length() > maxText) {
                truncated[0] = true;
                continue;
            }
            String text = clip(value, maxText);
            if (text.length() != value.length()) {
                truncated[0] = true;
            }
            array.add(text);
            // This keeps 128 chars in reserve for the truncated flag, then removes the value that
            // broke the budget and stops.
            if (whole.toString().length() > MAX_RESPONSE - 128) {
                array.remove(array.size() - 1);
                truncated[0] = true;
                break;
            }
        }
    }

    /**
     * A row holds the entry's identity, up to four valid entity ids and its first note clipped to
     * 160 chars. These are the limits the page decoder checks.
     */
    private static JsonObject summary(WorldgenEntry entry) {
        JsonObject row = new JsonObject();
        identity(row, entry);
        JsonArray entities = new JsonArray();
        entry.relatedEntityIds().stream().filter(WorldgenProtocol::validId).limit(4)
                .forEach(entities::add);
        row.add("relatedEntityIds", entities);
        row.addProperty("summary", entry.notes().isEmpty() ? "" : clip(entry.notes().getFirst(), 160));
        return row;
    }

    /**
     * An unknown kind or an invalid id aborts the whole reply instead of producing one the decoder
     * would reject.
     */
    private static void identity(JsonObject json, WorldgenEntry entry) {
        if (!KINDS.contains(entry.kind()) || !validId(entry.id())) {
            throw invalid();
        }
        json.addProperty("kind", entry.kind());
        json.addProperty("id", entry.id());
        json.addProperty("source", clip(entry.source(), 256));
        json.addProperty("authority", clip(entry.authority(), 96));
    }

    public static Response decodeResponse(String document) {
        JsonObject json = ProtocolJson.object(document, MAX_RESPONSE);
        version(json);
        String session = token(json, "session", false);
        long request = positiveRequest(json);
        String type = ProtocolJson.text(json, "type", 8);
        if (type.equals("error")) {
            ProtocolJson.fields(json, Set.of("version", "session", "request", "type", "error"));
            String code = ProtocolJson.text(json, "error", 32);
            if (!Set.of("busy", "stale", "invalid", "not_found", "unavailable").contains(code)) {
                throw invalid();
            }
            return new Response(session, request, null, null, code);
        }
        // Unlike in requests, page and detail replies must carry a non-empty revision.
        String revision = token(json, "revision", false);
        if (type.equals("page")) {
            ProtocolJson.fields(json, Set.of("version", "session", "request", "type", "revision",
                    "cursor", "nextCursor", "total", "partial", "diagnostics", "entries"));
            int total = integer(json, "total", 0, 50_000);
            // The cursor is bounded by total, and nextCursor by -1 to total.
            int cursor = integer(json, "cursor", 0, total);
            int next = integer(json, "nextCursor", -1, total);
            JsonArray rows = array(json, "entries", PAGE_SIZE);
            List<WorldgenSummary> entries = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            for (JsonElement value : rows) {
                if (!value.isJsonObject()) {
                    throw invalid();
                }
                JsonObject row = value.getAsJsonObject();
                ProtocolJson.fields(row, Set.of("kind", "id", "source", "authority", "relatedEntityIds",
                        "summary"));
                String kind = kind(row);
                String id = id(row);
                // The same kind:id twice in one page is rejected.
                if (!keys.add(kind + ":" + id)) {
                    throw invalid();
                }
                entries.add(new WorldgenSummary(kind, id, ProtocolJson.string(row, "source", 256),
                        ProtocolJson.string(row, "authority", 96), strings(row, "relatedEntityIds", 4, MAX_ID, true),
                        ProtocolJson.string(row, "summary", 160)));
            }
            // The page must be consistent with its cursor, total and next cursor
            if (entries.size() > total - cursor || (next != -1
                    && (entries.isEmpty() || next != cursor + entries.size() || next >= total))
                    || (next == -1 && cursor + entries.size() != total)) {
                // With total 150, this rejects cursor 64 with 64 rows and nextCursor 130, and also
                // cursor 128 with 20 rows and nextCursor -1.
                throw invalid();
            }
            return new Response(session, request, new WorldgenPage(request, revision, cursor, next, total,
                    entries, ProtocolJson.bool(json, "partial"),
                    strings(json, "diagnostics", 8, 192, false)), null, null);
        }
        if (type.equals("detail")) {
            ProtocolJson.fields(json, Set.of("version", "session", "request", "type", "revision",
                    "entry", "truncated"));
            if (!json.has("entry") || !json.get("entry").isJsonObject()) {
                throw invalid();
            }
            JsonObject body = json.getAsJsonObject("entry");
            ProtocolJson.fields(body, Set.of("kind", "id", "source", "authority", "details",
                    "relatedEntityIds", "relatedStructures", "references", "notes"));
            // The details object is required and may have at most 48 keys.
            if (!body.has("details") || !body.get("details").isJsonObject()
                    || body.getAsJsonObject("details").size() > 48) {
                throw invalid();
            }
            Map<String, String> details = new LinkedHashMap<>();
            for (String key : body.getAsJsonObject("details").keySet()) {
                // Keys over 128 chars fail, matching the encoder's clip length.
                if (key.length() > 128) {
                    throw invalid();
                }
                details.put(key, ProtocolJson.string(body.getAsJsonObject("details"), key, 1024));
            }
            // Kind and id are validated, and each list is decoded with the same count and length
            // caps the encoder uses.
            WorldgenEntry entry = new WorldgenEntry(kind(body), id(body), ProtocolJson.string(body, "source", 256),
                    ProtocolJson.string(body, "authority", 96), details,
                    strings(body, "relatedEntityIds", 32, MAX_ID, true),
                    strings(body, "relatedStructures", 32, MAX_ID, true),
                    strings(body, "references", 32, 545, false), strings(body, "notes", 16, 512, false));
            return new Response(session, request, null, new WorldgenDetail(request, revision, entry,
                    ProtocolJson.bool(json, "truncated")), null);
        }
        throw invalid();
    }

    public static boolean validId(String id) {
        // Null and over-long ids fail before the regex runs.
        return id != null && id.length() <= MAX_ID && ID.matcher(id).matches();
    }

    public static boolean validEntry(WorldgenEntry entry) {
        // This is the same check identity() enforces by throwing.
        return KINDS.contains(entry.kind()) && validId(entry.id());
    }

    public static boolean validKey(String key) {
        // The key is split at the first colon, since kinds contain none: structure:mymod:caves
        // gives kind structure and id mymod:caves. A missing colon (-1) or a leading colon (0)
        // fails.
        int colon = key.indexOf(':');
        return colon > 0 && KINDS.contains(key.substring(0, colon)) && validId(key.substring(colon + 1));
    }

    private static String kind(JsonObject json) {
        String kind = ProtocolJson.text(json, "kind", 32);
        if (!KINDS.contains(kind)) {
            throw invalid();
        }
        return kind;
    }

    private static String id(JsonObject json) {
        String id = ProtocolJson.text(json, "id", MAX_ID);
        if (!validId(id)) {
            throw invalid();
        }
        return id;
    }

    private static JsonArray array(JsonObject json, String key, int maximum) {
        if (!json.has(key) || !json.get(key).isJsonArray() || json.getAsJsonArray(key).size() > maximum) {
            throw invalid();
        }
        return json.getAsJsonArray(key);
    }

    /**
     * With ids set, every element must also pass validId. The result is an unmodifiable copy.
     */
    private static List<String> strings(JsonObject json, String key, int count, int length, boolean ids) {
        List<String> result = new ArrayList<>();
        for (JsonElement value : array(json, key, count)) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw invalid();
            }
            String text = value.getAsString();
            if (text.length() > length || (ids && !validId(text))) {
                throw invalid();
            }
            result.add(text);
        }
        return List.copyOf(result);
    }

    /**
     * The shared header that every message starts with.
     */
    private static JsonObject base(String session, long request) {
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        json.addProperty("session", session);
        json.addProperty("request", request);
        return json;
    }

    private static void version(JsonObject json) {
        if (ProtocolJson.integer(json, "version") != VERSION) {
            throw invalid();
        }
    }

    private static long positiveRequest(JsonObject json) {
        long request = ProtocolJson.integer(json, "request");
        if (request <= 0) {
            throw invalid();
        }
        return request;
    }

    /**
     * The range is checked on the long before the cast, so the narrowing never wraps.
     */
    private static int integer(JsonObject json, String key, int min, int max) {
        long number = ProtocolJson.integer(json, key);
        if (number < min || number > max) {
            throw invalid();
        }
        return (int) number;
    }

    /**
     * An empty value is accepted only when empty is true; any other value must be a full token.
     */
    private static String token(JsonObject json, String key, boolean empty) {
        String value = ProtocolJson.string(json, key, 32);
        if ((!empty || !value.isEmpty()) && !TOKEN.matcher(value).matches()) {
            throw invalid();
        }
        return value;
    }

    /**
     * This is the final guard after the incremental budget checks.
     */
    private static String checked(JsonObject json) {
        String document = json.toString();
        if (document.length() > MAX_RESPONSE) {
            throw invalid();
        }
        return document;
    }

    // Truncates without splitting a surrogate pair
    private static String clip(String value, int maximum) {
        if (value.length() <= maximum) {
            return value;
        }
        int end = maximum;
        // The cut moves back when it would land after a high surrogate. For example, a max of 5
        // with a high surrogate at index 4 returns 4 chars.
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * A fresh exception is built on each call, and every validation failure carries the same
     * message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid worldgen message");
    }
}
