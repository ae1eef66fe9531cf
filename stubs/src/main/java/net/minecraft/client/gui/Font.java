// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and wraps text with a Java2D font (line height 9 like the game).
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Baseline offset below the top of a line, in GUI pixels. */
    static final int BASELINE = 7;
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics;
    public final int lineHeight = 9;

    public Font() {
        var graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = graphics.getFontMetrics(awt);
        graphics.dispose();
    }

    public int width(String text) { return text == null || text.isEmpty() ? 0 : metrics.stringWidth(text); }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** The characters of a sequence as a plain string. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        return out.toString();
    }

    /** The longest prefix of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = end + Character.charCount(text.codePointAt(end));
            if (width(text.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    /** Wraps at spaces (a word longer than the width is cut) and at line breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String line = plainSubstrByWidth(rest, Math.max(1, maxWidth));
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                if (line.length() < rest.length()) {
                    int space = line.lastIndexOf(' ');
                    if (space > 0) line = line.substring(0, space);
                }
                lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
                rest = rest.substring(line.length());
                if (rest.startsWith(" ")) rest = rest.substring(1);
            } while (!rest.isEmpty());
        }
        return lines;
    }
}
