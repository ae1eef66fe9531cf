// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: obtained criteria with their dates, with a working JSON codec.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdvancementProgress {
    public static final Codec<AdvancementProgress> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, AdvancementProgress input) {
            JsonObject json = new JsonObject(), criteria = new JsonObject();
            // Dates are written with Instant.toString, not the game's yyyy-MM-dd HH:mm:ss Z
            // pattern.
            input.criteria.forEach((name, date) -> criteria.addProperty(name, date.toString()));
            json.add("criteria", criteria);
            json.addProperty("done", input.isDone());
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, json));
        }

        @Override public <T> DataResult<AdvancementProgress> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = ops.convertTo(JsonOps.INSTANCE, input).getAsJsonObject();
                AdvancementProgress progress = new AdvancementProgress();
                if (json.has("criteria")) for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet())
                    progress.criteria.put(entry.getKey(), Instant.parse(entry.getValue().getAsString()));
                return DataResult.success(progress);
            } catch (RuntimeException invalid) {
                return DataResult.error(() -> "Invalid advancement progress: " + invalid.getMessage());
            }
        }
    };
    private final Map<String, Instant> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = new AdvancementRequirements(java.util.List.of());

    /**
     * Only criteria outside every group are removed; Minecraft also adds an empty entry per named
     * criterion, while this map holds just obtained ones.
     */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().removeIf(name -> requirements.requirements().stream().noneMatch(group -> group.contains(name)));
    }

    public boolean isDone() { return requirements.test(criteria::containsKey); }
    @Override public boolean equals(Object other) { return other instanceof AdvancementProgress progress && progress.criteria.equals(criteria); }
    @Override public int hashCode() { return criteria.hashCode(); }
}
