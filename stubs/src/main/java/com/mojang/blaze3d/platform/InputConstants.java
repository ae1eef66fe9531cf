// Stand-in for Blaze3D's com.mojang.blaze3d.platform.InputConstants: key types and interned keys (GLFW codes).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key getOrCreate(int value) { synchronized (keys) { return keys.computeIfAbsent(value, v -> new Key(this, v)); } }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private Key(Type type, int value) { this.type = type; this.value = value; }
        /**
         * Prints type and code; Minecraft's Key prints its translation name instead.
         */
        @Override public String toString() { return type + ":" + value; }
    }
}
