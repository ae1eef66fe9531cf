// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }

    @Override public void visit(StringBuilder out) {
        Language language = Language.getInstance();
        String format = fallback != null && !language.has(key) ? fallback : language.getOrDefault(key);
        Matcher matcher = FORMAT.matcher(format);
        int position = 0, next = 0;
        try {
            while (matcher.find(position)) {
                out.append(format, position, matcher.start());
                position = matcher.end();
                if ("%".equals(matcher.group(2))) { out.append('%'); continue; }
                if (!"s".equals(matcher.group(2))) throw new IllegalArgumentException("Unsupported format: " + matcher.group());
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
            out.append(format, position, format.length());
        } catch (RuntimeException invalid) {
            // A bad format, such as %d or an argument index past the end, keeps the text already
            // appended and adds the rest of the format, whereas Minecraft drops the partial result
            // and shows the whole format string as is.
            out.append(format, Math.min(position, format.length()), format.length());
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && contents.key.equals(key)
                && java.util.Objects.equals(contents.fallback, fallback) && Arrays.equals(contents.args, args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
