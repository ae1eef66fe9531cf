/*
 * Keeps one global default rules file at tensura_framework_control/default-rules.json under the
 * config folder, and copies it into a world's store the first time that world has no rules file,
 * after the caller's validator has checked it.
 */
package com.garvelia.tensura_framework_control.rule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** Global default rules under the config folder; a world without a rules file is seeded from them once. */
public final class RuleTemplates {
    private final RuleStore global;

    public RuleTemplates(Path configFolder) {
        global = new RuleStore(configFolder.resolve("tensura_framework_control").resolve("default-rules.json"));
    }

    public RuleStore globalStore() { return global; }

    public void ensureGlobal() throws IOException {
        // An existing global file is read only to check that it parses; a malformed one fails here
        // with an IOException instead of later, during seeding.
        if (Files.exists(global.path())) global.read();
        else global.write(Rules.empty());
    }

    public void seedWorld(RuleStore world, Consumer<Rules> validator) throws IOException {
        // Returns without writing when the world already has rules or no global file exists, so
        // seeding never overwrites a world's rules.
        if (Files.exists(world.path()) || !Files.exists(global.path())) return;
        Rules defaults = global.read();
        // If the validator throws, the world file is not written.
        validator.accept(defaults);
        world.write(defaults);
    }
}
