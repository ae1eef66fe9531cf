package com.garvelia.tensura_framework_control.framework;

/** Per-entity ledger added to every LivingEntity by LivingEntityMixin: the mob EP bonus applied so far and the race override state. */
public interface FrameworkControlEntityState {
    double frameworkControl$getAppliedEP();

    void frameworkControl$setAppliedEP(double value);

    RaceOverrideState frameworkControl$raceOverrides();
}
