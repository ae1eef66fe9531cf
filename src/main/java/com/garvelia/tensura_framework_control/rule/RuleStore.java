/*
 * Stores one Rules value as pretty-printed JSON at a single path. read turns a missing file into
 * empty rules and rethrows any parse or decode failure as an IOException that names the path.
 * write creates the parent folders, writes a sibling temporary file and moves it over the target,
 * so a reader sees either the old content or the complete new content, never a half-written file.
 */
package com.garvelia.tensura_framework_control.rule;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** A rules file on disk: read leniently with {@link RulesJson#decodeDisk}, written through a temporary file and an atomic move. */
public record RuleStore(Path path) {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public Rules read() throws IOException {
        if (!Files.exists(path)) return Rules.empty();
        try {
            var element = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) throw new IOException("Rules file is not a JSON object: " + path);
            // decodeDisk signals bad content with IllegalArgumentException or
            // IllegalStateException; the catch below turns these into an IOException, so callers
            // handle a single failure type.
            return RulesJson.decodeDisk((JsonObject) element);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException failure) {
            throw new IOException("Malformed rules file " + path + ": " + failure.getMessage(), failure);
        }
    }

    public void write(Rules rules) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        // A directory at the target would only make the final move fail after the temporary file
        // was written, so it is rejected first.
        if (Files.isDirectory(path)) throw new IOException("Rules path is a directory: " + path);
        Path temporary = Files.createTempFile(path.toAbsolutePath().getParent(), path.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, JSON.toJson(rules), StandardCharsets.UTF_8);
            // If the file system cannot move atomically, the fallback is a plain replacing move,
            // which may not be atomic.
            try { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (java.nio.file.AtomicMoveNotSupportedException unsupported) { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; it removes
            // the leftover only when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }
}
