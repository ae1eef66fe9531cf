/*
 * Runs a one-shot, opt-in validation pass on a dedicated server, one call per tick. The first call
 * confirms that the world lives in an isolated, marker-owned directory. Later calls wait for a
 * server-built worldgen index and assert its contents. They then compose loot tables with
 * CustomLootExporter, parse them through the game's LootTable codec and roll them into temporary
 * stacks. Every assertion goes through check, all progress lives in static fields shared by tick,
 * guard, check and write, and the run ends by writing one result JSON into the world folder,
 * whether it passed or failed.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.loot.CustomLootExporter;
import com.garvelia.tensura_framework_control.loot.SkillBookLootConfig;
import com.garvelia.tensura_framework_control.worldgen.WorldgenIndex;
import com.garvelia.tensura_framework_control.worldgen.WorldgenServerIndex;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** Freshly isolated dedicated-server index and loot smoke. */
public final class WorldgenServerSmoke {
    /**
     * The flags record how far the single run got. done stops any further work and guarded records
     * that the world checks succeeded. The evaluation and skill-book flags are copied into the
     * result file, so a failure report shows which phase was reached.
     */
    private static boolean guarded, done, passed, evaluationStarted, evaluationCompleted, skillBookApplicable, skillBookVerified;
    /**
     * Set from nanoTime only when guard succeeds; tick measures its timeout from this moment.
     */
    private static long started;
    /**
     * ticks counts enabled calls made before done; checks counts assertions that passed and is
     * written to the result.
     */
    private static int ticks, checks;
    /**
     * Assigned only by guard, and write resolves the result file inside it, so write may run only
     * after guard has succeeded.
     */
    private static Path world;

    private WorldgenServerSmoke() {
    }

    /**
     * True only after every check and the result write have succeeded.
     */
    public static boolean passed() {
        return passed;
    }

    /**
     * Returns false while disabled, while still waiting, or after a failure that happened before
     * guard succeeded. Otherwise it returns guarded once done, so true means the run finished in
     * an owned world, not that it passed; use passed() for that.
     */
    public static boolean tick(MinecraftServer server) {
        // Without this system property the method returns at once and no state changes.
        if (!Boolean.getBoolean("tensura_framework_control.server.worldgen.smoke")) return false;
        if (done) return guarded;
        try {
            // guard runs once; if it throws, the catch marks the run done but writes no file,
            // because world was never set.
            if (!guarded) guard(server);
            if (server.getPlayerCount() != 0)
                throw new IllegalStateException("Worldgen server smoke requires zero players");
            // 180_000_000_000 ns is 180 seconds, counted from the moment guard succeeded.
            if (System.nanoTime() - started > 180_000_000_000L)
                throw new IllegalStateException("Worldgen server index timeout");
            // At least 120 calls must pass before the index is consulted; a null index afterwards
            // just returns false and is retried on the next call.
            if (++ticks < 120) return false;
            WorldgenIndex index = WorldgenServerIndex.current();
            if (index == null) return false;
            check(index.resourcesRead() > 0, "real server data resources were inspected");
            for (String kind : List.of("structure", "biome", "loot_table"))
                check(index.entries().stream().anyMatch(row -> row.kind().equals(kind)),
                        "actual server index contains " + kind);
            check(index.entries().stream().anyMatch(row -> !row.relatedEntityIds().isEmpty()),
                    "server definitions include declared or effective entity associations");
            String expectedStructure = System.getProperty("tensura_framework_control.worldgen.smoke.expected_structure", "");
            String expectedEntity = System.getProperty("tensura_framework_control.worldgen.smoke.expected_entity", "");
            // The association check runs when either property is set; orElseThrow throws if no
            // structure entry has that key, and the catch reports that as the failure.
            if (!expectedStructure.isBlank() || !expectedEntity.isBlank()) {
                check(index.entry("structure", expectedStructure).orElseThrow()
                        .relatedEntityIds().contains(expectedEntity),
                        "expected structure association " + expectedStructure + " -> " + expectedEntity);
            }
            // RegistryOps over the reloadable registries lets the codec resolve registry
            // references such as item ids while parsing.
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                    server.reloadableRegistries().get());
            CustomLootExporter.Drop drop = new CustomLootExporter.Drop(
                    "minecraft:diamond", 1, 3, 0.25, "");
            JsonObject replacement = CustomLootExporter.compose("framework_validation:test",
                    null, List.of(drop), CustomLootExporter.Mode.REPLACE);
            // getOrThrow throws on any parse error, so the following check(true) only records that
            // parsing got this far.
            LootTable.CODEC.parse(ops, replacement).getOrThrow();
            check(true, "generated replacement loot parses through real Minecraft LootTable.CODEC");
            // The append case composes onto the replacement JSON and adds a gold ingot drop with
            // chance 0.5.
            JsonObject append = CustomLootExporter.compose("framework_validation:test",
                    replacement, List.of(new CustomLootExporter.Drop("minecraft:gold_ingot",
                            1, 1, 0.5, "")), CustomLootExporter.Mode.APPEND);
            LootTable.CODEC.parse(ops, append).getOrThrow();
            check(true, "generated append loot parses through real Minecraft LootTable.CODEC");
            // The EMPTY parameter set supplies no position, entity or tool, so the tables must
            // roll without context.
            LootParams parameters = new LootParams.Builder(server.overworld())
                    .create(LootContextParamSets.EMPTY);
            // Set before any roll, so a failure file shows that evaluation had begun.
            evaluationStarted = true;
            // With chance 1.0 and both counts 2, the roll is deterministic: exactly one stack of
            // two diamonds.
            JsonObject alwaysJson = CustomLootExporter.compose("framework_validation:certain", null,
                    List.of(new CustomLootExporter.Drop("minecraft:diamond", 2, 2, 1.0, "")),
                    CustomLootExporter.Mode.REPLACE);
            List<ItemStack> positive = new ArrayList<>();
            // Rolled stacks go only into the local list, never into an inventory or the world.
            LootTable.CODEC.parse(ops, alwaysJson).getOrThrow().value()
                    .getRandomItemsRaw(parameters, positive::add);
            check(positive.size() == 1 && positive.getFirst().is(Items.DIAMOND)
                    && positive.getFirst().getCount() == 2,
                    "native probability1 fixed-count2 evaluation produces exactly two temporary diamonds");
            // Chance 0.0 with the same counts must roll nothing, which covers the other chance
            // boundary.
            JsonObject neverJson = CustomLootExporter.compose("framework_validation:never", null,
                    List.of(new CustomLootExporter.Drop("minecraft:diamond", 2, 2, 0.0, "")),
                    CustomLootExporter.Mode.REPLACE);
            List<ItemStack> negative = new ArrayList<>();
            LootTable.CODEC.parse(ops, neverJson).getOrThrow().value()
                    .getRandomItemsRaw(parameters, negative::add);
            check(negative.isEmpty(), "native probability0 evaluation produces no temporary items");

            // Skill-book checks run only when that item is registered; otherwise the case is
            // logged as not applicable and both skill-book flags stay false.
            if (BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(
                    "tensura_skill_books:skill_study_book"))) {
                skillBookApplicable = true;
                String skillId = null;
                // Picks the first eligible skill whose own registry name is non-null and equal to
                // the id the registry reports for it.
                for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
                    if (!SkillBookLootConfig.eligibleSkill(skill) || skill.getRegistryName() == null
                            || !skill.getRegistryName().equals(SkillAPI.getSkillRegistry().getId(skill)))
                        continue;
                    skillId = skill.getRegistryName().toString();
                    break;
                }
                // Throws when no skill qualified, so skillId is non-null for the comparison below.
                check(skillId != null, "Skill Books environment has an actual eligible registered skill");
                JsonObject bookJson = CustomLootExporter.compose("framework_validation:book", null,
                        List.of(new CustomLootExporter.Drop("tensura_skill_books:skill_study_book",
                                1, 1, 1.0, skillId)), CustomLootExporter.Mode.REPLACE);
                List<ItemStack> books = new ArrayList<>();
                LootTable.CODEC.parse(ops, bookJson).getOrThrow().value()
                        .getRandomItemsRaw(parameters, books::add);
                check(books.size() == 1 && books.getFirst().getCount() == 1
                        && books.getFirst().is(BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse("tensura_skill_books:skill_study_book"))),
                        "native codec/evaluation creates one temporary study-book item");
                // The drop's last argument carried the skill id, and the stack must expose it as
                // skill_id in its custom data.
                CustomData data = books.getFirst().get(DataComponents.CUSTOM_DATA);
                check(data != null && skillId.equals(data.copyTag().getString("skill_id")),
                        "temporary study book retains the selected skill_id without learning or paying");
                skillBookVerified = true;
            } else {
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_SKILLBOOK_NOT_APPLICABLE item_not_registered=true");
            }
            evaluationCompleted = true;
            // A null failure makes the file report passed; guard ensured no result file existed,
            // which CREATE_NEW requires.
            write(index, null);
            done = true;
            passed = true;
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_SERVER_PASS entries={} resources={} bytes={} partial={} checks={} native_codec=true chance_boundaries=0,1 item_insertion=false players=0 pid={} at={}",
                    index.entries().size(), index.resourcesRead(), index.bytesRead(), index.partial(),
                    checks, ProcessHandle.current().pid(), Instant.now());
            return true;
        } catch (Throwable failure) {
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_WORLDGEN_SERVER_FAILED", failure);
            done = true;
            // A report can be written only after guard, since world is unset before then; a
            // failing write is attached to the original error as suppressed.
            if (guarded) {
                try {
                    write(WorldgenServerIndex.current(), failure.toString());
                } catch (Exception writeFailure) {
                    failure.addSuppressed(writeFailure);
                }
            }
            return guarded;
        }
    }

    private static void guard(MinecraftServer server) throws Exception {
        Path resolved = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // Requires a dedicated server bound to loopback and a world folder whose name starts with
        // the fixture prefix.
        if (!server.isDedicatedServer() || !server.getLocalIp().equals("127.0.0.1")
                || !resolved.getFileName().toString().startsWith("framework-control-worldgen113-"))
            throw new IllegalStateException("Worldgen server smoke requires an owned loopback world");
        Path root = Path.of("D:/github/tensura-framework-control/.gradle").toAbsolutePath().normalize();
        // Comparing each path with its real path rejects symbolic links; toRealPath also throws
        // when a path does not exist.
        if (!resolved.startsWith(root) || !root.toRealPath().equals(root)
                || !resolved.toRealPath().equals(resolved))
            throw new IllegalStateException("Worldgen smoke world escapes isolated validation root");
        // The marker sits in the world's parent directory and must be a regular file, not a link,
        // with exactly the expected text after stripping.
        Path marker = resolved.getParent().resolve(".framework-worldgen-owned-server");
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || !marker.toRealPath().equals(marker)
                || !Files.readString(marker).strip().equals("tensura_framework_control-worldgen113-server-v1"))
            throw new IllegalStateException("Owned worldgen server marker missing");
        // An existing result file means this world was already used, so the run refuses to reuse
        // it.
        Path resultFile = resolved.resolve("worldgen-server-result.json");
        if (Files.exists(resultFile, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalStateException("Fresh server fixture required");
        // State is set only after every guard check has passed.
        world = resolved;
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_SERVER_GUARD world={} pid={}",
                world, ProcessHandle.current().pid());
    }

    /**
     * On a false condition this throws with the name as its message, which becomes the failure
     * text; otherwise it counts and logs the pass.
     */
    private static void check(boolean condition, String name) {
        if (!condition) throw new AssertionError(name);
        checks++;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLDGEN_SERVER_CHECK_PASS {}", name);
    }

    private static void write(WorldgenIndex index, String failure) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("passed", failure == null);
        root.addProperty("pid", ProcessHandle.current().pid());
        root.addProperty("at", Instant.now().toString());
        root.addProperty("checks", checks);
        // players and createdEntities are written as fixed zeros.
        root.addProperty("players", 0);
        root.addProperty("createdEntities", 0);
        root.addProperty("lootEvaluationStarted", evaluationStarted);
        root.addProperty("lootEvaluationCompleted", evaluationCompleted);
        root.addProperty("skillBookApplicable", skillBookApplicable);
        root.addProperty("skillBookVerified", skillBookVerified);
        root.addProperty("lootEvaluation",
                "native raw table, temporary ItemStack only; no global modifiers or inventory/world insertion");
        root.addProperty("installedDatapack", false);
        if (failure != null) root.addProperty("failure", failure);
        // index may be null when the run failed before the server index was available.
        if (index != null) {
            root.addProperty("entries", index.entries().size());
            root.addProperty("resourcesRead", index.resourcesRead());
            root.addProperty("bytesRead", index.bytesRead());
            root.addProperty("partial", index.partial());
            JsonObject counts = new JsonObject();
            index.counts().forEach(counts::addProperty);
            root.add("counts", counts);
            JsonArray samples = new JsonArray();
            // At most 12 associated rows, each with at most 16 entity ids, keep the result file
            // bounded.
            index.entries().stream().filter(row -> !row.relatedEntityIds().isEmpty()).limit(12)
                    .forEach(row -> {
                        JsonObject item = new JsonObject();
                        item.addProperty("key", row.key());
                        JsonArray entities = new JsonArray();
                        row.relatedEntityIds().stream().limit(16).forEach(entities::add);
                        item.add("entities", entities);
                        samples.add(item);
                    });
            root.add("sampleAssociations", samples);
        }
        // CREATE_NEW throws if the file already exists, so a result is never overwritten.
        Files.writeString(world.resolve("worldgen-server-result.json"), root.toString(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }
}
