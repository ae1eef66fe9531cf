// Stand-in for Tensura's io.github.manasmods.tensura.data.existence.EntityExistenceData: data-driven EP ranges and abilities of an entity type.
package io.github.manasmods.tensura.data.existence;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record EntityExistenceData(ResourceLocation entity, double minAura, double maxAura, double minMagicule, double maxMagicule,
                                  Optional<List<ResourceLocation>> abilities, Optional<Map<ResourceLocation, Double>> abilitiesRandom) {
}
