// Stand-in for ManasCore's io.github.manasmods.manascore.race.impl.RaceStorage: an entity's current race; setting it applies the race.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class RaceStorage {
    private final LivingEntity owner;
    private ManasRaceInstance race;

    public RaceStorage(LivingEntity owner) { this.owner = owner; }

    // Swaps the race's attribute modifiers, lets the race set itself up, then grants its intrinsic skills.
    public boolean setRace(ManasRaceInstance race, boolean evolution, boolean teleportToSpawn, MutableComponent message) {
        if (this.race != null) {
            for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : this.race.getRace().getAttributeModifiers().entrySet()) {
                AttributeInstance attribute = owner.getAttribute(entry.getKey());
                if (attribute != null) attribute.removeModifier(entry.getValue().id());
            }
        }
        this.race = race;
        for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : race.getRace().getAttributeModifiers().entrySet()) {
            AttributeInstance attribute = owner.getAttribute(entry.getKey());
            if (attribute == null) continue;
            attribute.removeModifier(entry.getValue().id());
            attribute.addPermanentModifier(entry.getValue().create());
        }
        race.getRace().onRaceSet(race, owner, evolution);
        race.learnIntrinsicSkills(owner);
        markDirty();
        return true;
    }

    public boolean setRace(ManasRace race, boolean evolution) { return setRace(race.createDefaultInstance(), evolution, false, null); }

    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    protected LivingEntity getOwner() { return owner; }

    // Reads the race named by race_key.race without applying it again.
    public void load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getCompound("race_key").getString("race"));
        ManasRace saved = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        race = saved == null ? null : saved.createDefaultInstance();
    }

    /**
     * Empty in this stub, so setting or changing a race flags nothing for syncing, unlike
     * ManasCore, where marking a storage dirty has it sent to clients on a later sync.
     */
    public void markDirty() {}
}
