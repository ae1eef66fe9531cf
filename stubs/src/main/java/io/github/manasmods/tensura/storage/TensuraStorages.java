// Stand-in for Tensura's io.github.manasmods.tensura.storage.TensuraStorages: the existence (EP) and ability storage of each entity.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    /**
     * Data lives only in these in-memory maps keyed by entity, so it is lost when the entity
     * unloads or the game restarts, unlike Tensura, which saves it with the entity.
     */
    private static final Map<LivingEntity, Existence> EXISTENCE = new WeakHashMap<>();
    private static final Map<LivingEntity, Ability> ABILITY = new WeakHashMap<>();

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) {
        synchronized (EXISTENCE) { return EXISTENCE.computeIfAbsent(entity, ignored -> new Existence()); }
    }

    public static IAbility getAbilityFrom(LivingEntity entity) {
        synchronized (ABILITY) { return ABILITY.computeIfAbsent(entity, ignored -> new Ability()); }
    }

    private static final class Existence implements IExistence {
        private double aura, magicule;
        private UUID permanentOwner;
        private boolean skippingEPDrop;

        @Override public double getAura() { return aura; }
        @Override public void setAura(double aura) { this.aura = aura; }
        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double magicule) { this.magicule = magicule; }
        @Override public void setPermanentOwner(UUID owner) { this.permanentOwner = owner; }
        @Override public UUID getPermanentOwner() { return permanentOwner; }
        @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
        @Override public void setSkippingEPDrop(boolean skipping) { this.skippingEPDrop = skipping; }
        /**
         * Empty in this stub, so nothing is synced to clients, unlike Tensura's storage.
         */
        @Override public void markDirty() {}
    }

    private static final class Ability implements IAbility {
        private final ManasSkill[] skills = new ManasSkill[9];
        private final int[] modes = new int[9];

        @Override public void setAbilitySlot(int slot, ManasSkill skill, int mode) { skills[slot] = skill; modes[slot] = mode; }
        @Override public boolean isAbilityInActivePreset(ManasSkill skill) { return Arrays.asList(skills).contains(skill); }
        @Override public void removeSkillFromPresets(ManasSkill skill) {
            for (int slot = 0; slot < skills.length; slot++) if (skills[slot] == skill) skills[slot] = null;
        }
    }
}
