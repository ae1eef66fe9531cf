/*
 * Static helpers behind the presentation panel: parsing reference strings into kind and id,
 * picking a colour style per section, and listing item and block references for icons. They also
 * size wrapped reference rows and fit images into a box while keeping their aspect ratio.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.garvelia.tensura_framework_control.client.PanelSection;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure layout and reference policy for the presentation panel. */
public final class WorldgenVisualPlan {
    public static final int MAX_ITEMS = 6;
    public static final int REFERENCE_ICON_SIZE = 16;
    public static final int REFERENCE_TEXT_INSET = 21;
    public static final int DETAIL_LINE_HEIGHT = 11;

    private WorldgenVisualPlan() {}

    public record Style(int background, int accent, int muted) {}
    public record Reference(boolean block, String id) {}
    public record ReferenceTarget(String kind, String id) {}
    public record Bounds(int x, int y, int width, int height) {}

    /**
     * Splits at the first colon, so "item:minecraft:stone" gives kind "item" and id
     * "minecraft:stone". A missing or leading colon, an unlisted kind, or an id not shaped like
     * namespace:path yields null.
     */
    public static ReferenceTarget referenceTarget(String reference) {
        if (reference == null || reference.length() > 512) return null;
        int separator = reference.indexOf(':');
        if (separator < 1) return null;
        String kind = reference.substring(0, separator);
        String id = reference.substring(separator + 1);
        if (!Set.of("item", "declared_block", "block", "mob", "entity",
                "trigger_entity", "spawner_entity", "template_entity", "loot_table")
                .contains(kind) || id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            return null;
        }
        return new ReferenceTarget(kind, id);
    }

    public static int referenceRowHeight(int wrappedLines, boolean icon) {
        // An icon row is at least 20 px and a text-only row at least 15 px; otherwise each line
        // takes 11 px. Three lines with an icon give max(20, 33) = 33.
        return Math.max(icon ? 20 : 15, Math.max(1, wrappedLines) * DETAIL_LINE_HEIGHT);
    }

    /** Returns the height of one wrapped line inside {@link #referenceRowHeight}; earlier lines
     *  have the line spacing and only the final line takes up the rest of the row height. */
    public static int referenceLineHeight(int wrappedLines, int index, boolean icon) {
        int count = Math.max(1, wrappedLines);
        if (index < 0 || index >= count) throw new IllegalArgumentException("Reference line index");
        return index == count - 1 ? referenceRowHeight(count, icon) - index * DETAIL_LINE_HEIGHT
                : DETAIL_LINE_HEIGHT;
    }

    public static Style style(String kind) {
        PanelSection section = PanelSection.forWorldgenKind(kind);
        if (section == PanelSection.STRUCTURE) return new Style(0xFF192630, 0xFF9DBAD2, 0xFF344A59);
        if (section == PanelSection.BIOME) return new Style(0xFF182B25, 0xFF8FC6A7, 0xFF345444);
        if (section == PanelSection.DIMENSION) return new Style(0xFF252139, 0xFFC1ABE3, 0xFF4A3C66);
        if (section == PanelSection.TERRAIN) return new Style(0xFF2B281E, 0xFFCCB58B, 0xFF594C33);
        if (section == PanelSection.LOOT) return new Style(0xFF2D271D, 0xFFE1C575, 0xFF5B4B2D);
        // Colours are opaque ARGB, and any kind not mapped to one of the listed sections gets this
        // neutral style.
        return new Style(0xFF202831, 0xFFA8BACB, 0xFF3C4B59);
    }

    public static List<Reference> references(WorldgenEntry entry) {
        List<Reference> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        int visited = 0;
        for (String reference : entry.references()) {
            // Only the first 256 references are examined, and skipped ones count toward that
            // limit, which bounds the work on large entries.
            if (++visited > 256) break;
            boolean block = reference.startsWith("declared_block:");
            String prefix = block ? "declared_block:" : "item:";
            if (!reference.startsWith(prefix)) continue;
            String id = reference.substring(prefix.length());
            if (id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) continue;
            // Duplicates are dropped by kind plus id while first-seen order is kept, and the
            // returned list is unmodifiable.
            if (seen.add((block ? "block:" : "item:") + id)) result.add(new Reference(block, id));
        }
        return List.copyOf(result);
    }

    public static Bounds fit(int imageWidth, int imageHeight, int x, int y, int width, int height) {
        if (imageWidth <= 0 || imageHeight <= 0 || width <= 0 || height <= 0) {
            return new Bounds(x, y, 0, 0);
        }
        // Uses the smaller of the two ratios so the whole image fits, then centres it. For
        // example, a 32x16 image in a 40x40 box scales by 1.25 to 40x20 and is placed at y + 10.
        double scale = Math.min((double) width / imageWidth, (double) height / imageHeight);
        int fittedWidth = Math.max(1, Math.min(width, (int) Math.floor(imageWidth * scale)));
        int fittedHeight = Math.max(1, Math.min(height, (int) Math.floor(imageHeight * scale)));
        return new Bounds(x + (width - fittedWidth) / 2,
                y + (height - fittedHeight) / 2, fittedWidth, fittedHeight);
    }
}
