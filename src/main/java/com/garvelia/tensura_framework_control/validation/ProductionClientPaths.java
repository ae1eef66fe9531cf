/*
 * Decides which client game directory a production-client validation may touch. expected uses the
 * system property's normalized path, falling back to a fixed default when it is unset or not a
 * valid path. verify requires an exact lexical and real-path match; when configured, the path must
 * also be strictly inside a fixed owned root, have a fabric- or neoforge- name, and hold a marker
 * file with exact contents. verifyWorld additionally requires a world directly under saves named
 * with the current process id.
 */
package com.garvelia.tensura_framework_control.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ProductionClientPaths {
    public static final String PROPERTY = "tensura_framework_control.production_client.root";
    private static final Path LEGACY = Path.of("D:/MC/.minecraft/versions/Tensura Framework Control Test").toAbsolutePath().normalize();
    private static final Path OWNED = Path.of("D:/github/tensura-framework-control/.gradle/production-client-validation").toAbsolutePath().normalize();
    private ProductionClientPaths() {}

    public static boolean configured() { return System.getProperty(PROPERTY) != null; }
    public static Path expected() {
        if (!configured()) return LEGACY;
        try { return Path.of(System.getProperty(PROPERTY)).toAbsolutePath().normalize(); } catch (IllegalArgumentException invalid) { return LEGACY; }
    }

    public static void verify(Path actual) throws IOException {
        var expected = expected();
        // toRealPath resolves links and throws IOException for a missing path, so a symlinked or
        // absent directory fails.
        if (!actual.equals(expected) || !actual.toRealPath().equals(expected)) {
            throw new IllegalStateException("Production client must use its exact regular owned directory");
        }
        if (!configured()) return;
        // Rejects the owned root itself and anything outside it, and requires the owned root to be
        // a real path.
        if (expected.equals(OWNED) || !expected.startsWith(OWNED) || !OWNED.toRealPath().equals(OWNED)
                || !expected.getFileName().toString().matches("(?:fabric|neoforge)-[A-Za-z0-9._-]+")) {
            throw new IllegalStateException("Production client fixture escapes its dedicated validation root");
        }
        var marker = expected.resolve(".framework-control-owned-client");
        if (!Files.isRegularFile(marker) || !marker.toRealPath().equals(marker)
                || !Files.readString(marker).trim().equals("tensura_framework_control-production-client-v1")) {
            throw new IllegalStateException("Production client fixture is missing its owned marker");
        }
    }

    public static void verifyWorld(Path world) throws IOException {
        if (!configured()) throw new IllegalStateException("An explicit production-client fixture is required");
        var root = expected();
        verify(root);
        if (!world.getParent().equals(root.resolve("saves")) || !world.toRealPath().equals(world)
                || !world.getFileName().toString().matches("framework-control-pack-\\d{8}-\\d{6}-" + ProcessHandle.current().pid())) {
            throw new IllegalStateException("Native fixtures require this production client's fresh world");
        }
    }
}
