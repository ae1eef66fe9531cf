/*
 * Turns a native energy cost and optional fixed and multiplier rules into the amount to charge,
 * falling back to the native cost whenever the result is unusable.
 */
package com.garvelia.tensura_framework_control.framework;

public final class SkillEnergyCosts {
    private SkillEnergyCosts() {
    }

    /**
     * A fixed value replaces the native cost before the multiplier applies: native 100 with
     * multiplier 0.5 gives 50, and fixed 40 with multiplier 2 gives 80. A product that overflows
     * to infinity returns the native cost.
     */
    public static double paymentBase(
            double nativeCost,
            Double fixed,
            Double multiplier) {
        validate(fixed);
        validate(multiplier);
        if (fixed == null && multiplier == null) return nativeCost;

        double base = fixed == null ? nativeCost : fixed;
        if (!Double.isFinite(base) || base < 0.0) return nativeCost;
        double effective = multiplier == null ? base : base * multiplier;
        return Double.isFinite(effective) ? effective : nativeCost;
    }

    private static void validate(Double value) {
        if (value != null && (!Double.isFinite(value) || value < 0.0)) {
            throw new IllegalArgumentException("Energy rule must be finite and nonnegative");
        }
    }
}
