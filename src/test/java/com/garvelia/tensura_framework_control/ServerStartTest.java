/*
 * Starts the mod through the full server launcher in one temporary game folder shared by the whole
 * class, and checks the life of the rule files. Starting the mod writes the global defaults file.
 * A new world takes its rules from the legacy tensura_nexus file if there is one, otherwise from
 * the defaults. Console commands export the catalog, reload the world rules and save them as
 * defaults, and stopping the server clears the mod's state. The tests are ordered because the
 * folder and the loaded mod carry over between them. freshWorld deletes the world before each
 * start, and tests that change the defaults write empty rules back before they end.
 */
package com.garvelia.tensura_framework_control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod started by the stand-in server launcher, one game folder for the whole class (mods load once per process). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStartTest {
    /**
     * The rule key used by every entry these tests write and read.
     */
    private static final String RULE = "skill:tensura:black_flame";
    @TempDir static Path game;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Autoflush sends every launcher line straight into `output`, so `output.toString()` can be
     * checked at any point.
     */
    private final PrintStream out = new PrintStream(output, true);

    /**
     * The world's own rules file, under the world's serverconfig folder.
     */
    private Path rules() { return game.resolve("world/serverconfig/tensura_framework_control/rules.json"); }
    /**
     * The global defaults file under config, which is separate from any world.
     */
    private RuleStore defaults() { return new RuleStore(game.resolve("config/tensura_framework_control/default-rules.json")); }

    private void freshWorld(String legacyRules) throws Exception {
        // Sorting paths in reverse puts children before their parents, so each directory is
        // already empty when its turn to be deleted comes.
        if (Files.exists(game.resolve("world"))) try (Stream<Path> files = Files.walk(game.resolve("world"))) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // null means the new world has no legacy file and must be seeded from the defaults.
        if (legacyRules == null) return;
        Path legacy = game.resolve("world/serverconfig/tensura_nexus/rules.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, legacyRules);
    }

    private static String rulesWith(double multiplier) {
        // For example, rulesWith(2.0) gives
        // {"schema":3,"revision":4,"entries":{"skill:tensura:black_flame":{"mastery_multiplier":2.0}}}.
        return "{\"schema\":3,\"revision\":4,\"entries\":{\"" + RULE + "\":{\"mastery_multiplier\":" + multiplier + "}}}";
    }

    @Test @Order(1)
    void launcherStartsModSeedsWorldExportsAndStopClearsState() throws Exception {
        // The reader supplies one console line, the export command, and then ends; the run returns
        // 0 after the server has stopped.
        int code = Main.run(game, new BufferedReader(new StringReader("tensuracontrol export\n")), out);
        assertEquals(0, code);
        assertTrue(Files.exists(defaults().path()), "mod start writes the global defaults");
        // A new world's rules match the defaults exactly, revision included.
        assertEquals(defaults().read(), new RuleStore(rules()).read(), "world rules are seeded from the defaults");
        Path catalog = rules().resolveSibling("catalog.json");
        // The export prints the catalog file name, and the run ends with the server's stop
        // message.
        assertTrue(output.toString().contains(catalog.getFileName().toString()) && output.toString().contains("Stopping the server"));
        assertTrue(Files.readString(catalog).contains("\"" + RULE + "\""), "export writes the built catalog");
        // After stop, no server is held and the live rules have no entries.
        assertNull(FrameworkControl.server());
        assertTrue(FrameworkControl.rules().entries().isEmpty());
    }

    @Test @Order(2)
    void worldStartImportsLegacyRulesOtherwiseSeedsFromDefaults() throws Exception {
        freshWorld(rulesWith(2.0));
        // Starting and stopping at once is enough, because the import happens during start and is
        // written to the world rules file.
        Main.stop(start());
        // value takes a fallback, 1 here, which is returned when the field is absent.
        assertEquals(2.0, new RuleStore(rules()).read().value(RULE, "mastery_multiplier", 1), "legacy rules imported");
        // The import copies the legacy file and leaves it in place.
        assertTrue(Files.exists(game.resolve("world/serverconfig/tensura_nexus/rules.json")), "legacy file kept");

        freshWorld(null);
        // Defaults written with revision 0 and a multiplier of 1.5, read at the next world start.
        defaults().write(new Rules(3, 0, java.util.Map.of(RULE, java.util.Map.of("mastery_multiplier", 1.5)), java.util.Map.of()));
        MinecraftServer server = start();
        assertEquals(1.5, FrameworkControl.rules().value(RULE, "mastery_multiplier", 1), "defaults seeded and active");
        Main.stop(server);
        // Empty defaults again, so the next test's world is seeded with nothing.
        defaults().write(Rules.empty());
    }

    @Test @Order(3)
    void consoleReloadsSavesDefaultsAndNeedsPlayerOrPermission() throws Exception {
        freshWorld(null);
        MinecraftServer server = start();
        // The bare command opens the panel for a player; from the console it only replies that a
        // player is required.
        Main.command(server, "tensuracontrol");
        assertTrue(output.toString().contains("A player is required"));

        Files.writeString(rules(), rulesWith(3.5));
        Main.command(server, "tensuracontrol reload");
        assertTrue(output.toString().contains("Framework Control rules reloaded."));
        // The file says revision 4, and reload sets the live revision to 5, one above it.
        assertEquals(5, FrameworkControl.rules().revision(), "new revision above the file's");
        assertEquals(3.5, FrameworkControl.rules().value(RULE, "mastery_multiplier", 1));

        // Truncated JSON: reload must report it and keep the rules already loaded.
        Files.writeString(rules(), "{\"schema\":3,\"entries\":{");
        Main.command(server, "tensuracontrol reload");
        assertTrue(output.toString().contains("Malformed rules file"), output.toString());
        assertEquals(5, FrameworkControl.rules().revision(), "malformed file refused");

        Main.command(server, "tensuracontrol save-defaults");
        assertTrue(output.toString().contains("Default rules saved to"));
        assertEquals(3.5, defaults().read().value(RULE, "mastery_multiplier", 1));
        // save-defaults copies the values but writes revision 0.
        assertEquals(0, defaults().read().revision());

        // At permission level 1 none of the three admin subcommands can be run, and the dispatcher
        // throws a syntax exception for each.
        for (String sub : new String[] {"reload", "export", "save-defaults"}) {
            assertThrows(CommandSyntaxException.class, () -> server.getCommands().getDispatcher()
                    .execute("tensuracontrol " + sub, server.createCommandSourceStack().withPermission(1)));
        }
        Main.stop(server);
        defaults().write(Rules.empty());
    }

    /**
     * Also checks that FrameworkControl now holds the server that has just started.
     */
    private MinecraftServer start() throws Exception {
        MinecraftServer server = Main.start(game, out);
        assertEquals(server, FrameworkControl.server());
        return server;
    }
}
