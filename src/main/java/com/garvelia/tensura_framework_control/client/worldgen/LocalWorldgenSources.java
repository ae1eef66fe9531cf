/*
 * Finds worldgen data files under a list of local pack roots and turns each supported one into a
 * WorldgenScanner.Resource whose stream is opened later, on demand. collect walks each root's data
 * directory under shared limits on roots, visited entries, collected resources, depth and a
 * 15-second deadline, and marks the result partial when any limit, a cancellation or a failure
 * cuts it short. The opener captured in each resource calls openReference, which checks the file
 * and its container again when it is opened instead of relying on what the walk saw.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public final class LocalWorldgenSources {
    public static final int MAX_ROOTS = 512;
    public static final int MAX_VISITED = 120_000;
    public static final int MAX_RESOURCES = 50_000;
    public static final int MAX_DEPTH = 24;
    private static final long DISCOVERY_NANOS = 15_000_000_000L;

    private LocalWorldgenSources() {
    }


    public record Root(Path path, String source, int priority) {
    }

    /**
     * The compact constructor copies both lists, so a Discovery stays fixed while collect keeps
     * its own working lists mutable.
     */
    public record Discovery(List<WorldgenScanner.Resource> resources, List<String> diagnostics, boolean partial) {
        public Discovery {
            resources = List.copyOf(resources);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Roots are handled in list order, and a later root whose data directory has the same URI as
     * an earlier one is skipped, so the first occurrence keeps its source and priority.
     * Cancellation or thread interruption returns what was gathered so far with partial set, but
     * without the closing diagnostic.
     */
    public static Discovery collect(List<Root> roots, BooleanSupplier cancelled) {
        List<WorldgenScanner.Resource> resources = new ArrayList<>();
        List<String> diagnostics = new ArrayList<>();
        Set<String> seenRoots = new HashSet<>();
        int visited = 0;
        int count = 0;
        long deadline = System.nanoTime() + DISCOVERY_NANOS;
        boolean partial = false;
        rootsLoop:
        for (Root root : roots) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) return new Discovery(resources, diagnostics, true);
            // The counter is raised before the check, so the 513th root ends the loop.
            if (++count > MAX_ROOTS || System.nanoTime() > deadline) {
                partial = true;
                break;
            }
            try {
                Path path = root.path();
                Path data = path.resolve("data");
                // Linked roots or data directories are skipped outright, as is a data path that is
                // missing or not a real directory; none of these cases adds a diagnostic.
                if (Files.isSymbolicLink(path) || Files.isSymbolicLink(data) || !Files.isDirectory(data, LinkOption.NOFOLLOW_LINKS) || !seenRoots.add(data.toUri().toString())) continue;
                try (Stream<Path> walk = Files.walk(data, MAX_DEPTH)) {
                    for (Iterator<Path> iterator = walk.iterator(); iterator.hasNext(); ) {
                        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) return new Discovery(resources, diagnostics, true);
                        // visited counts every entry the walk yields, directories included, and is
                        // checked before next(); hitting any limit stops all remaining roots
                        // through the labelled break.
                        if (++visited > MAX_VISITED || resources.size() >= MAX_RESOURCES || System.nanoTime() > deadline) {
                            partial = true;
                            break rootsLoop;
                        }
                        Path file = iterator.next();
                        // Directories at the depth limit may hold resources the walk cannot reach.
                        if (file.getNameCount() - data.getNameCount() >= MAX_DEPTH && Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) partial = true;
                        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                        // The path is relative to the root, so it begins with "data/", and
                        // backslash separators become forward slashes before the
                        // WorldgenScanner.supports check.
                        String relative = path.relativize(file).toString().replace('\\', '/');
                        if (!WorldgenScanner.supports(relative)) continue;
                        // The lambda captures the file path only; nothing is read until the
                        // resource is opened.
                        resources.add(new WorldgenScanner.Resource(relative, root.source(), root.priority(), () -> openReference(file)));
                    }
                }
            } catch (IOException | RuntimeException failure) {
                // A failure abandons just this root and the loop goes on; at most 16 diagnostics
                // are kept, each naming the source and the exception class only.
                partial = true;
                if (diagnostics.size() < 16) diagnostics.add("Local resources unavailable for " + root.source() + ": " + failure.getClass().getSimpleName());
            }
        }
        if (partial && diagnostics.size() < 16) diagnostics.add("Local discovery was bounded; available definitions are retained. Some resources may be unavailable.");
        return new Discovery(resources, diagnostics, partial);
    }

    /**
     * Opens a collected file only while it is still a regular, non-linked file. On the default
     * file system every ancestor is checked and the stream opens without following links; zip file
     * systems open directly; a union file system is accepted only through its primary path, and
     * any other provider, or a union whose primary path fails the checks, ends in the
     * unsupported-provider IOException.
     */
    private static InputStream openReference(Path file) throws IOException {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Resource is no longer a regular mounted file");
        FileSystem filesystem = file.getFileSystem();
        if (filesystem == FileSystems.getDefault()) {
            checkPhysicalAncestors(file);
            return Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
        }
        if (filesystem.getClass().getName().equals("jdk.nio.zipfs.ZipFileSystem")) return Files.newInputStream(file);
        if (filesystem.getClass().getName().equals("cpw.mods.niofs.union.UnionFileSystem")) {
            // Union file systems are only trusted when their backing path is a plain file on the default file system.
            try {
                // The union type is matched only by class name, so its primary path is read
                // reflectively; a missing or failing method surfaces as IOException.
                Object primary = filesystem.getClass().getMethod("getPrimaryPath").invoke(filesystem);
                if (primary instanceof Path physical && physical.getFileSystem() == FileSystems.getDefault()) {
                    checkPhysicalAncestors(physical);
                    if (Files.isRegularFile(physical, LinkOption.NOFOLLOW_LINKS)) return Files.newInputStream(file);
                }
            } catch (ReflectiveOperationException failure) {
                throw new IOException("Mounted resource container unavailable", failure);
            }
        }
        throw new IOException("Unsupported mounted resource provider");
    }

    /**
     * Walks from the normalized absolute path up to the file system root, reading each element's
     * attributes without following links; a symbolic link or an "other" entry anywhere in the
     * chain, or an element that cannot be read, raises IOException.
     */
    private static void checkPhysicalAncestors(Path file) throws IOException {
        Path current = file.toAbsolutePath().normalize();
        while (current != null) {
            BasicFileAttributes attributes = Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink() || attributes.isOther()) throw new IOException("Linked physical resource path");
            current = current.getParent();
        }
    }
}
