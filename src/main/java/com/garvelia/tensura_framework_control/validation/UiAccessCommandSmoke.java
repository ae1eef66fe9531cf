/*
 * Checks on a running server that the "tensuracontrol" command has no "keybind" child, and that
 * its reload, export and save-defaults children still need permission level 2. It also checks that
 * running these commands leaves the client ui.json in the config folder and the world rule
 * revision unchanged. run takes a snapshot of the file and the revision first, then uses the
 * dispatcher, then compares against the snapshot. Any failed check throws AssertionError, so the
 * success line is logged only when every check passes.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.garvelia.tensura_framework_control.FrameworkControl;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

final class UiAccessCommandSmoke {
    private UiAccessCommandSmoke() {
    }

    static void run(MinecraftServer server) throws Exception {
        Path uiConfig = Platform.getConfigFolder().resolve("tensura_framework_control/ui.json");
        boolean fileExisted = Files.exists(uiConfig);
        // A null value means the file was absent, so the later comparison reads the file only when
        // it existed at the start.
        String original = fileExisted ? Files.readString(uiConfig) : null;
        long revision = FrameworkControl.rules().revision();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        CommandSourceStack consoleSource = server.createCommandSourceStack();

        CommandNode<CommandSourceStack> panel = dispatcher.getRoot().getChild("tensuracontrol");
        require(panel != null && panel.getCommand() != null, "ordinary panel command remains registered");
        require(panel.getChild("keybind") == null, "server has no shortcut-management command");
        // Runs nine attempts, one for each permission level 0, 2 and 4 with each of three
        // arguments, and each must fail to parse. The catch takes only CommandSyntaxException, so
        // an attempt that succeeds reaches the AssertionError and that error is not caught.
        for (int level : new int[]{0, 2, 4})
            for (String value : new String[]{"true", "false", "invalid"})
                try {
                    dispatcher.execute("tensuracontrol keybind " + value, consoleSource.withPermission(level));
                    throw new AssertionError("Removed shortcut-management command was accepted");
                } catch (CommandSyntaxException expected) {
                    // rejection is the expected outcome
                }
        for (String command : new String[]{"reload", "export", "save-defaults"}) {
            CommandNode<CommandSourceStack> node = panel.getChild(command);
            // The requirement must reject level 0 and accept level 2; level 4 is not checked here.
            require(node != null
                            && !node.getRequirement().test(consoleSource.withPermission(0))
                            && node.getRequirement().test(consoleSource.withPermission(2)),
                    "ordinary administrator command keeps its permissions: " + command);
        }
        // Whether the file exists must match the snapshot, and its contents are compared only when
        // it already existed.
        require(Files.exists(uiConfig) == fileExisted
                        && (!fileExisted || Files.readString(uiConfig).equals(original)),
                "server does not create or modify client ui.json");
        require(FrameworkControl.rules().revision() == revision, "shortcut command removal does not alter world rules");
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_KEYBIND_CLIENT_ONLY_SERVER_PASS "
                + "removed_command=true config_untouched=true ordinary_commands=true "
                + "permissions_unchanged=true");
    }

    /**
     * Assertion helper shared by run; unlike the world smoke's check, it logs nothing on success.
     */
    private static void require(boolean value, String label) {
        if (!value) throw new AssertionError(label);
    }
}
