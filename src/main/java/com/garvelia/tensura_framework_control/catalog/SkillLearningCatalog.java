/*
 * Creates locked learning threshold and gain fields whose value is a marker string instead of a
 * number, and validates values for them. validate spots these fields by key plus marker, checks
 * locked ones on disk import against their bounds, and passes all other fields to
 * SkillEnergyCatalog.validate.
 */
package com.garvelia.tensura_framework_control.catalog;

public final class SkillLearningCatalog {
    public static final String RESISTANCE_UNSUPPORTED = "resistance_learning_unsupported";
    public static final String THRESHOLD_UNSUPPORTED = "custom_learning_threshold_unsupported";
    public static final String GAIN_UNSUPPORTED = "custom_learning_gain_unsupported";

    private SkillLearningCatalog() {
    }

    public static CatalogEntry.Field resistanceThreshold() {
        return unsupportedThreshold(true);
    }

    /**
     * The threshold is bounded 1 to 1,000,000 and flagged integer; the marker tells resistance
     * learning apart from other custom thresholds.
     */
    public static CatalogEntry.Field unsupportedThreshold(boolean resistance) {
        return new CatalogEntry.Field("learning_required", "tensura_framework_control.field.learning_required",
                resistance ? RESISTANCE_UNSUPPORTED : THRESHOLD_UNSUPPORTED,
                "tensura_framework_control.unit.points", false, 1.0D, 1_000_000.0D, true);
    }

    public static CatalogEntry.Field unsupportedGain() {
        return new CatalogEntry.Field("learning_multiplier",
                "tensura_framework_control.field.learning_multiplier", GAIN_UNSUPPORTED,
                "tensura_framework_control.unit.multiplier", false, 0.0D, SkillEnergyCatalog.MAX_MULTIPLIER, false);
    }

    /**
     * True only for a locked learning_required field with the resistance marker, such as the one
     * resistanceThreshold builds.
     */
    public static boolean pausedResistanceThreshold(CatalogEntry.Field field) {
        return field.key().equals("learning_required") && !field.editable()
                && field.value().equals(RESISTANCE_UNSUPPORTED);
    }

    public static void validate(CatalogEntry.Field field, Double value, boolean diskImport) {
        // Both key and marker value must match, so a learning_required field holding a number is
        // not treated as a placeholder.
        boolean threshold = field.key().equals("learning_required")
                && (field.value().equals(RESISTANCE_UNSUPPORTED) || field.value().equals(THRESHOLD_UNSUPPORTED));
        boolean gain = field.key().equals("learning_multiplier") && field.value().equals(GAIN_UNSUPPORTED);
        // For disk import the locked placeholder is rebuilt as editable with unchanged bounds
        // before validating.
        if (diskImport && !field.editable() && (threshold || gain)) {
            new CatalogEntry.Field(field.key(), field.label(), field.value(), field.unit(), true,
                    field.minimum(), field.maximum(), field.integer()).validate(value);
            return;
        }
        SkillEnergyCatalog.validate(field, value, diskImport);
    }
}
