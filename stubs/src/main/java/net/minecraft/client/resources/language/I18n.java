// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: translation look-ups in the current language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try { return String.format(pattern, args); } catch (java.util.IllegalFormatException invalid) { return "Format error: " + pattern; }
    }

    public static boolean exists(String key) { return Language.getInstance().has(key); }
}
