package com.garvelia.tensura_framework_control.rule;

/** Arithmetic shared by the progress events and the edit checks. */
public final class RuleMath {
    private RuleMath() {}

    /** The gain to add to {@code current}: {@code increment × factor}, or the native increment when the scaled one would not stay finite. */
    public static double scaledIncrement(double current, double increment, double factor) {
        double scaled = increment * factor;
        return Double.isFinite(scaled) && Double.isFinite(current + scaled) ? scaled : increment;
    }

    public static boolean mayEdit(int permission, long requestRevision, long activeRevision) {
        return permission >= 2 && requestRevision == activeRevision;
    }
}
