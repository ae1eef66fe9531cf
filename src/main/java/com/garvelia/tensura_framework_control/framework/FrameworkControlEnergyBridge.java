package com.garvelia.tensura_framework_control.framework;

/** Added to TensuraSkill by SkillEnergyPaymentMixin; ReplacementEnergyBridge rewrites it to return true once a replaced dispatcher is bridged. */
public interface FrameworkControlEnergyBridge {
    boolean frameworkControl$hasReplacementEnergyBridge();
}
