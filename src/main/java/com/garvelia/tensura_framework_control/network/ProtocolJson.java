/*
 * Turns a raw message string into a Gson JsonObject with a hand-written recursive reader, then
 * offers typed getters that pull single fields from it. Callers parse with object, check the key
 * set with fields and the protocol with version, then read values with text, string, integer, bool
 * or finite. Each getter throws IllegalArgumentException when the key is missing, has the wrong
 * JSON type or breaks its limit, so one catch covers most bad input.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

// Strict message parsing: bounded nesting depth, no duplicate fields, no trailing content.
public final class ProtocolJson {
    public static final int VERSION = 6;
    public static final String CHANNEL_PATH = "panel_v6";
    /**
     * The root is read at depth 0 and the check is depth > 32, so containers may sit at depth 32
     * but any value at depth 33 throws.
     */
    private static final int DEPTH_LIMIT = 32;

    private ProtocolJson() {
    }

    public static JsonObject object(String text, int limit) {
        // The limit counts UTF-16 chars and is checked before parsing, so oversized text never
        // reaches the reader.
        if (text == null || text.isBlank() || text.length() > limit) {
            throw new IllegalArgumentException("Invalid message size");
        }
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Non-lenient mode makes the reader reject non-standard syntax such as comments and
            // unquoted names.
            reader.setLenient(false);
            JsonElement root = read(reader, 0);
            // The peek after the root rejects trailing content such as "{}{}", and the
            // isJsonObject test rejects roots that are arrays or primitives.
            if (!root.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Invalid message object");
            }
            return root.getAsJsonObject();
        } catch (IOException | NumberFormatException e) {
            throw new IllegalArgumentException("Invalid message JSON", e);
        }
    }

    /**
     * Only extra keys are rejected here; a missing key is left for the getter that reads it. An
     * empty allowed set accepts only {}.
     */
    public static void fields(JsonObject root, Set<String> allowed) {
        if (!allowed.containsAll(root.keySet())) {
            throw new IllegalArgumentException("Unknown message field");
        }
    }

    public static void version(JsonObject root) {
        // Goes through integer, so "6.0" and "6e0" pass, while a fractional or out-of-range number
        // throws IllegalArgumentException.
        if (integer(root, "protocol") != VERSION) {
            throw new IllegalArgumentException("tensura_framework_control.error.protocol");
        }
    }

    public static String text(JsonObject root, String key, int limit) {
        String value = string(root, key, limit);
        // Unlike string, an empty or whitespace-only value is rejected here.
        if (value.isBlank()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return value;
    }

    public static String string(JsonObject root, String key, int limit) {
        // JSON null is not a primitive, and a number is stored as BigDecimal rather than String,
        // so both fail the string test.
        if (!root.has(key) || !root.get(key).isJsonPrimitive()
            || !root.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        String value = root.get(key).getAsString();
        if (value.length() > limit) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return value;
    }

    public static JsonPrimitive number(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonPrimitive()
            || !root.getAsJsonPrimitive(key).isNumber()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        // The primitive wraps the BigDecimal built in read, so the literal's full precision is
        // kept.
        return root.getAsJsonPrimitive(key);
    }

    public static long integer(JsonObject root, String key) {
        try {
            return number(root, key).getAsBigDecimal().longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Invalid " + key, e);
        }
    }

    public static boolean bool(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonPrimitive()
            || !root.getAsJsonPrimitive(key).isBoolean()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return root.get(key).getAsBoolean();
    }

    public static double finite(JsonObject root, String key) {
        // A literal too large for a double, such as 1e400, converts to Infinity and is rejected
        // just below.
        double value = number(root, key).getAsDouble();
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return value;
    }

    private static JsonElement read(JsonReader reader, int depth) throws IOException {
        if (depth > DEPTH_LIMIT) {
            throw new IllegalArgumentException("Message nesting too deep");
        }
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                JsonObject object = new JsonObject();
                // Names are tracked per object because JsonObject.add would silently replace an
                // earlier value with the same key.
                Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (!names.add(key)) {
                        throw new IllegalArgumentException("Duplicate message field");
                    }
                    object.add(key, read(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers are taken as their literal text into BigDecimal, so no rounding through
            // double happens; an exponent too large for BigDecimal throws NumberFormatException,
            // which object wraps.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            // Reached only for tokens that cannot start a value, such as END_DOCUMENT.
            default -> throw new IllegalArgumentException("Invalid message token");
        };
    }
}
