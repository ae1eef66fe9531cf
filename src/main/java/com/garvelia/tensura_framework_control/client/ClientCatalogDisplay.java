/*
 * Turns catalog field values, units and related-skill notes into client Components and edit
 * drafts. Wire values are mapped to translation keys under the mod prefix only when their suffix
 * is on a fixed allow-list; anything else falls back to a generic or empty component. Free-form
 * values appear as literal text only after numeric has reduced them to a bounded plain decimal, so
 * unrecognised text is shown as a placeholder and never verbatim.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.math.BigDecimal;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Translates catalog wire keys into localized labels on the client only. */
public final class ClientCatalogDisplay {
    private static final String PREFIX = "tensura_framework_control.";
    /**
     * Accepts an optional sign, digits with an optional fraction or a fraction starting with a
     * dot, and an optional exponent, such as "1.", ".5" or "-2e3". Words like NaN or Infinity and
     * hex forms do not match.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
    /**
     * These allow-lists decide which suffixes may become translation keys; each entry needs a
     * matching language entry.
     */
    private static final Set<String> ENERGY_NOTES = Set.of(
            "custom_dispatcher", "custom_payment", "common_payment_only", "unavailable",
            "replaced_dispatcher");
    private static final Set<String> RELATED_NOTES = Set.of(
            "race_declarations_note", "mob_initialization_note", "mob_contextual_note");
    private static final Set<String> RELATED_SOURCES = Set.of(
            "race_intrinsic", "race_learnable", "mob_abilities", "mob_random", "mob_learnable");
    private static final Set<String> UNITS = Set.of(
            "seconds", "points", "multiplier", "ep", "energy_points", "none");
    private static final Set<String> ATTRIBUTE_OPERATIONS = Set.of(
            "ADD_VALUE", "ADD_MULTIPLIED_BASE", "ADD_MULTIPLIED_TOTAL");

    private ClientCatalogDisplay() {
    }

    /** Hides cooldown-context and observed-energy fields. */
    public static boolean visibleField(CatalogEntry.Field field) {
        return !field.key().startsWith("cd_context.") && !field.key().startsWith("energy_observed_");
    }

    /**
     * The checks run in order: learning sentinels, energy note, dynamic markers, observed
     * cooldowns, the EP range, and finally plain numbers. Anything left over shows the unavailable
     * label.
     */
    public static Component value(CatalogEntry.Field field) {
        if (!visibleField(field)) {
            return Component.empty();
        }
        String value = field.value();
        if (field.key().equals("learning_required")
                && value.equals("resistance_learning_unsupported")) {
            return Component.translatable(PREFIX + "learning.resistance_unsupported");
        }
        if (field.key().equals("learning_required")
                && value.equals("custom_learning_threshold_unsupported")) {
            return Component.translatable(PREFIX + "learning.threshold_unsupported");
        }
        if (field.key().equals("learning_multiplier")
                && value.equals("custom_learning_gain_unsupported")) {
            return Component.translatable(PREFIX + "learning.gain_unsupported");
        }
        if (field.key().equals("energy_note")) {
            String note = knownSuffix(value, PREFIX + "energy.", ENERGY_NOTES);
            // An energy note that is unknown or has no prefix falls back to the "unavailable" key.
            return Component.translatable(PREFIX + "energy." + (note == null ? "unavailable" : note));
        }
        if (value.equals("dynamic")) {
            return Component.translatable(PREFIX + "dynamic");
        }
        if (value.equals("dynamic_energy")) {
            return Component.translatable(PREFIX + "dynamic_energy");
        }
        if (value.equals("contextual")) {
            return Component.translatable(PREFIX + "contextual");
        }
        if (field.key().startsWith("cd.") && value.startsWith("observed:")) {
            // For example, "observed:12.50" becomes the observed label with "12.5"; a non-numeric
            // remainder shows the dynamic label instead.
            String cooldown = numeric(value.substring("observed:".length()));
            return cooldown == null
                    ? Component.translatable(PREFIX + "dynamic")
                    : Component.translatable(PREFIX + "observed", cooldown);
        }
        if (field.key().equals("base_ep")) {
            // Splitting on the en dash with limit -1 keeps empty sides, so "10–" fails numeric. A
            // value with two dashes yields three parts, so it falls through to the whole-value
            // check and shows as unavailable.
            String[] range = value.split("–", -1);
            if (range.length == 2) {
                String minimum = numeric(range[0]);
                String maximum = numeric(range[1]);
                if (minimum != null && maximum != null) {
                    return Component.literal(minimum + "–" + maximum);
                }
            }
        }
        String number = numeric(value);
        return number == null
                ? Component.translatable(PREFIX + "display.unavailable")
                : Component.literal(number);
    }

    /** Returns a fixed-format numeric draft, or blank when no safe numeric value exists. */
    public static String inputValue(CatalogEntry.Field field) {
        // A draft is offered only for visible, editable fields; the observed prefix is stripped so
        // the input box starts with the bare number.
        if (field == null || !visibleField(field) || !field.editable()) {
            return "";
        }
        String value = field.value();
        if (field.key().startsWith("cd.") && value.startsWith("observed:")) {
            value = value.substring("observed:".length());
        }
        String number = numeric(value);
        return number == null ? "" : number;
    }

    public static Component unit(CatalogEntry.Field field) {
        String suffix = knownSuffix(field.unit(), PREFIX + "unit.", UNITS);
        if (suffix != null) {
            return Component.translatable(PREFIX + "unit." + suffix);
        }
        // Attribute operation names are used as translation keys directly; any other unit displays
        // nothing.
        return ATTRIBUTE_OPERATIONS.contains(field.unit())
                ? Component.translatable(field.unit())
                : Component.empty();
    }

    public static boolean readOnlyInformation(CatalogEntry.Field field) {
        return field.key().equals("base_ep") || field.key().equals("energy_note")
                || !visibleField(field);
    }

    public static Component relatedNote(String note) {
        String suffix = knownSuffix(note, PREFIX + "related.", RELATED_NOTES);
        return suffix == null
                ? Component.empty()
                : Component.translatable(PREFIX + "related." + suffix);
    }

    /** Labels the relation source, adding the spawn chance for random mob skills. */
    public static Component relatedDescription(CatalogEntry.RelatedSkill relation) {
        Component source = Component.translatable(
                PREFIX + "related.source."
                        + (RELATED_SOURCES.contains(relation.source()) ? relation.source() : "generic"));
        if (!relation.source().equals("mob_random")
                || !relation.description().startsWith("chance=")) {
            return source;
        }
        // Only the text before the first ";" is read, because add joins merged descriptions with
        // "; ".
        String raw = relation.description().substring("chance=".length()).split(";", 2)[0];
        String chance = numeric(raw);
        if (chance == null) {
            return source;
        }
        // Values outside 0 to 1 show only the source label.
        double probability = Double.parseDouble(chance);
        if (probability < 0.0 || probability > 1.0) {
            return source;
        }
        // BigDecimal keeps the percentage exact: "0.125" becomes 12.500, then "12.5".
        String percentage = new BigDecimal(chance)
                .multiply(BigDecimal.valueOf(100L))
                .stripTrailingZeros()
                .toPlainString();
        return source.copy()
                .append(" · ")
                .append(Component.translatable(PREFIX + "related.probability", percentage));
    }

    private static String knownSuffix(String value, String prefix, Set<String> allowed) {
        if (!value.startsWith(prefix)) {
            return null;
        }
        String suffix = value.substring(prefix.length());
        return allowed.contains(suffix) ? suffix : null;
    }

    /**
     * The length cap is checked before the regex runs. The double check rejects overflow such as
     * "1e400", and the scale bound rejects extremes: "1e200" is finite but has scale -200 after
     * stripping, so it returns null. By contrast, "1e3" becomes "1000" and "2.500" becomes "2.5".
     */
    private static String numeric(String value) {
        if (value.length() > 64 || !NUMBER.matcher(value).matches()) {
            return null;
        }
        try {
            if (!Double.isFinite(Double.parseDouble(value))) {
                return null;
            }
            BigDecimal decimal = new BigDecimal(value).stripTrailingZeros();
            if (decimal.scale() < -128 || decimal.scale() > 128) {
                return null;
            }
            String formatted = decimal.toPlainString();
            return formatted.length() <= 128 ? formatted : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }
}
