// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that counts presses until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = type.getOrCreate(keyCode);
        synchronized (MAP) { MAP.put(key, this); }
    }

    /** Counts one press for the mapping bound to this key, if any. */
    public static void click(InputConstants.Key key) {
        KeyMapping mapping;
        synchronized (MAP) { mapping = MAP.get(key); }
        if (mapping != null) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
