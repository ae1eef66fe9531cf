/*
 * Encodes one keybind flag as {"protocol":5,"keybindEnabled":…} and parses it back. Decoding caps
 * the text at 128 chars, rejects unknown keys and accepts protocol 5 only, independent of
 * ProtocolJson.VERSION.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;

import java.util.Set;

public record UiAccessPolicy(boolean keybindEnabled) {
    public static String encode(UiAccessPolicy policy) {
        JsonObject root = new JsonObject();
        root.addProperty("protocol", 5);
        root.addProperty("keybindEnabled", policy.keybindEnabled());
        return root.toString();
    }

    public static UiAccessPolicy decode(String raw) {
        JsonObject root = ProtocolJson.object(raw, 128);
        ProtocolJson.fields(root, Set.of("protocol", "keybindEnabled"));
        if (ProtocolJson.integer(root, "protocol") != 5) {
            throw new IllegalArgumentException("Invalid historical UI policy protocol");
        }
        return new UiAccessPolicy(ProtocolJson.bool(root, "keybindEnabled"));
    }
}
