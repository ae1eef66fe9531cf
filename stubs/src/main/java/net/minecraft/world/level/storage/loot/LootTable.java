// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: parses loot-table JSON (item/empty entries, random_chance, set_count, set_custom_data) and rolls it.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class LootTable {
    public static final Codec<Holder<LootTable>> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<LootTable> input) {
            // Encoding always fails here, while Minecraft's loot table codec encodes tables.
            return DataResult.error(() -> "The stand-in does not encode loot tables");
        }

        @Override public <T> DataResult<Holder<LootTable>> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = ops.convertTo(JsonOps.INSTANCE, input).getAsJsonObject();
                return DataResult.success(Holder.direct(new LootTable(list(json, "pools", LootTable::pool), functions(json))));
            } catch (RuntimeException failure) {
                return DataResult.error(() -> "Invalid loot table: " + failure.getMessage());
            }
        }
    };

    private interface Number { float get(RandomSource random); }
    private interface Condition { boolean test(RandomSource random); }
    private interface Function { void apply(ItemStack stack, RandomSource random); }
    private record Entry(Item item, int weight, List<Condition> conditions, List<Function> functions) {}
    private record Pool(Number rolls, List<Condition> conditions, List<Entry> entries, List<Function> functions) {}

    private final List<Pool> pools;
    private final List<Function> functions;

    private LootTable(List<Pool> pools, List<Function> functions) {
        this.pools = pools;
        this.functions = functions;
    }

    public void getRandomItemsRaw(LootParams params, Consumer<ItemStack> output) {
        // A fresh unseeded random is used on every call and params go unused, while Minecraft
        // rolls with the random of a loot context built from the params.
        RandomSource random = RandomSource.create();
        for (Pool pool : pools) {
            if (!pool.conditions.stream().allMatch(c -> c.test(random))) continue;
            for (int roll = Math.round(pool.rolls.get(random)); roll > 0; roll--) {
                List<Entry> open = pool.entries.stream().filter(e -> e.conditions.stream().allMatch(c -> c.test(random))).toList();
                int total = open.stream().mapToInt(Entry::weight).sum();
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (Entry entry : open) {
                    if ((pick -= entry.weight) >= 0) continue;
                    if (entry.item != null) {
                        ItemStack stack = new ItemStack(entry.item);
                        for (List<Function> list : List.of(entry.functions, pool.functions, functions)) list.forEach(f -> f.apply(stack, random));
                        if (!stack.isEmpty()) output.accept(stack);
                    }
                    break;
                }
            }
        }
    }

    private static <R> List<R> list(JsonObject json, String key, java.util.function.Function<JsonObject, R> reader) {
        List<R> out = new ArrayList<>();
        if (json.has(key)) for (JsonElement element : json.getAsJsonArray(key)) out.add(reader.apply(element.getAsJsonObject()));
        return out;
    }

    private static List<Function> functions(JsonObject json) { return list(json, "functions", LootTable::function); }
    private static List<Condition> conditions(JsonObject json) { return list(json, "conditions", LootTable::condition); }

    private static Pool pool(JsonObject json) {
        return new Pool(number(json.get("rolls")), conditions(json), list(json, "entries", LootTable::entry), functions(json));
    }

    private static Entry entry(JsonObject json) {
        String type = id(json, "type");
        Item item = null;
        // Only item and empty entries parse here; Minecraft's other entry types, such as tag or
        // alternatives, fail the whole table.
        if (type.equals("minecraft:item")) {
            ResourceLocation name = ResourceLocation.parse(json.get("name").getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(name)) throw new IllegalArgumentException("Unknown item " + name);
            item = BuiltInRegistries.ITEM.get(name);
        } else if (!type.equals("minecraft:empty")) throw new IllegalArgumentException("Unsupported entry type " + type);
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        return new Entry(item, weight, conditions(json), functions(json));
    }

    private static Condition condition(JsonObject json) {
        String type = id(json, "condition");
        // Any loot condition other than random_chance makes the table invalid here, while
        // Minecraft accepts many more.
        if (!type.equals("minecraft:random_chance")) throw new IllegalArgumentException("Unsupported condition " + type);
        Number chance = number(json.get("chance"));
        return random -> random.nextFloat() < chance.get(random);
    }

    private static Function function(JsonObject json) {
        String type = id(json, "function");
        List<Condition> conditions = conditions(json);
        Function function;
        // Only set_count and set_custom_data parse here; Minecraft's other item functions fail the
        // whole table.
        if (type.equals("minecraft:set_count")) {
            Number count = number(json.get("count"));
            boolean add = json.has("add") && json.get("add").getAsBoolean();
            function = (stack, random) -> stack.setCount((add ? stack.getCount() : 0) + Math.round(count.get(random)));
        } else if (type.equals("minecraft:set_custom_data")) {
            CompoundTag tag = (CompoundTag) new Snbt(json.get("tag").getAsString()).value();
            function = (stack, random) -> {
                CustomData old = stack.get(DataComponents.CUSTOM_DATA);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of((old == null ? new CompoundTag() : old.copyTag()).merge(tag)));
            };
        } else throw new IllegalArgumentException("Unsupported function " + type);
        return (stack, random) -> { if (conditions.stream().allMatch(c -> c.test(random))) function.apply(stack, random); };
    }

    private static Number number(JsonElement json) {
        if (json.isJsonPrimitive()) { float value = json.getAsFloat(); return random -> value; }
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? id(object, "type") : "minecraft:uniform";
        if (type.equals("minecraft:constant")) { float value = object.get("value").getAsFloat(); return random -> value; }
        if (!type.equals("minecraft:uniform")) throw new IllegalArgumentException("Unsupported number provider " + type);
        Number min = number(object.get("min")), max = number(object.get("max"));
        // Uniform always gives a whole number here, while Minecraft gives a float between min and
        // max where a float is asked for, as for a random_chance chance, so a uniform 0 to 1
        // chance here comes out 0 or 1.
        return random -> { int low = (int) Math.floor(min.get(random)), high = (int) Math.floor(max.get(random)); return low >= high ? low : low + random.nextInt(high - low + 1); };
    }

    private static String id(JsonObject json, String key) { return ResourceLocation.parse(json.get(key).getAsString()).toString(); }

    /** Just enough SNBT for set_custom_data: compounds of quoted or bare strings and numbers. */
    private static final class Snbt {
        private final String text;
        private int at;

        Snbt(String text) { this.text = text; }

        Tag value() {
            skip();
            if (text.charAt(at) == '{') {
                CompoundTag tag = new CompoundTag();
                at++;
                while (skip() != '}') {
                    String key = word();
                    if (skip() != ':') throw new IllegalArgumentException("Expected ':' in " + text);
                    at++;
                    tag.put(key, value());
                    if (skip() == ',') at++;
                }
                at++;
                return tag;
            }
            boolean quoted = text.charAt(at) == '"' || text.charAt(at) == '\'';
            String word = word();
            // Suffixed numbers such as 1b, 3L or 1.5f, and true or false, stay strings here, while
            // Minecraft's SNBT parser makes typed numeric tags of them.
            if (!quoted && word.matches("-?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
            if (!quoted && word.matches("-?\\d*\\.\\d+[dD]?")) return DoubleTag.valueOf(Double.parseDouble(word));
            return StringTag.valueOf(word);
        }

        private char skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            if (at >= text.length()) throw new IllegalArgumentException("Unexpected end of " + text);
            return text.charAt(at);
        }

        private String word() {
            char quote = skip();
            StringBuilder out = new StringBuilder();
            if (quote == '"' || quote == '\'') {
                for (at++; text.charAt(at) != quote; at++) out.append(text.charAt(at) == '\\' ? text.charAt(++at) : text.charAt(at));
                at++;
            } else while (at < text.length() && "{}:,".indexOf(text.charAt(at)) < 0 && !Character.isWhitespace(text.charAt(at))) out.append(text.charAt(at++));
            return out.toString();
        }
    }
}
