/*
 * Builds energy cost and multiplier fields for a catalog entry from configured rules, recognises
 * their keys and validates values; validate uses isRule to pick out the keys that add makes for
 * modes 0 to 127.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.rule.Rules;

import java.util.List;

public final class SkillEnergyCatalog {
    public static final double MAX_COST = 1_000_000_000.0D;
    public static final double MAX_MULTIPLIER = 100.0D;

    private SkillEnergyCatalog() {
    }

    /**
     * One call appends four fields, in order: aura cost, aura multiplier, magicule cost, magicule
     * multiplier.
     */
    public static void add(List<CatalogEntry.Field> fields, String entry, Rules rules,
                           int mode, boolean supported) {
        for (String channel : List.of("aura", "magicule")) {
            String cost = "energy_" + channel + "." + mode;
            // A missing cost rule shows as the marker dynamic_energy, while a missing multiplier
            // shows 1.0.
            Double configured = rules.get(entry, cost);
            fields.add(new CatalogEntry.Field(cost, "tensura_framework_control.field.energy_" + channel,
                    configured == null ? "dynamic_energy" : configured.toString(),
                    "tensura_framework_control.unit.energy_points", supported, 0.0D,
                    MAX_COST, false));
            String multiplier = "energy_" + channel + "_multiplier." + mode;
            fields.add(new CatalogEntry.Field(multiplier,
                    "tensura_framework_control.field.energy_" + channel + "_multiplier",
                    Double.toString(rules.value(entry, multiplier, 1.0D)),
                    "tensura_framework_control.unit.multiplier", supported, 0.0D, MAX_MULTIPLIER, false));
        }
    }

    /**
     * Mode must be 0 to 127 with no leading zeros: energy_aura.127 matches, energy_aura.128 and
     * energy_aura.07 do not; the three-digit cap keeps parseInt from overflowing.
     */
    public static boolean isRule(String key) {
        return key.matches("energy_(?:aura|magicule)(?:_multiplier)?\\.(?:0|[1-9][0-9]{0,2})")
                && Integer.parseInt(key.substring(key.lastIndexOf('.') + 1)) < 128;
    }

    public static void validate(CatalogEntry.Field field, Double value, boolean diskImport) {
        // On disk import, a locked energy field is validated through a copy with editable set to
        // true and the same bounds.
        if (diskImport && !field.editable() && isRule(field.key())) {
            new CatalogEntry.Field(field.key(), field.label(), field.value(), field.unit(), true,
                    field.minimum(), field.maximum(), field.integer()).validate(value);
            return;
        }
        field.validate(value);
    }
}
