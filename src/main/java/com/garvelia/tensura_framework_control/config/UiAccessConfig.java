/*
 * Keeps one boolean client preference both in memory and in a JSON file. load reads and checks the
 * file, creating it from the current settings when it is absent. update and that first creation
 * both go through write, which replaces the file through a temporary sibling. The volatile field
 * is reassigned only after a successful read or write, so other threads see either the old or the
 * new settings.
 */
package com.garvelia.tensura_framework_control.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The client's own preference file {@code <config>/tensura_framework_control/ui.json}; a failed load keeps the last valid settings. */
public final class UiAccessConfig {
    public record Settings(boolean keybindEnabled) {}

    private final Path path;
    private volatile Settings settings = new Settings(true);

    public UiAccessConfig(Path configFolder) { path = configFolder.resolve("tensura_framework_control").resolve("ui.json"); }

    public Path path() { return path; }

    public Settings settings() { return settings; }

    public Settings load() throws IOException {
        // A missing file is not an error: the current settings, true at start, are written out and
        // returned.
        if (!Files.exists(path)) { write(settings); return settings; }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // The value must be a JSON boolean, so the string "true" or a number is rejected; this
            // IOException passes through the catch below, which only wraps Gson errors and a root
            // that is not an object.
            if (!json.has("keybindEnabled") || !json.get("keybindEnabled").isJsonPrimitive() || !json.getAsJsonPrimitive("keybindEnabled").isBoolean())
                throw new IOException("Missing boolean keybindEnabled in " + path);
            return settings = new Settings(json.get("keybindEnabled").getAsBoolean());
        } catch (JsonParseException | IllegalStateException failure) {
            throw new IOException("Malformed client settings " + path, failure);
        }
    }

    public void update(boolean keybindEnabled) throws IOException {
        Settings next = new Settings(keybindEnabled);
        write(next);
        settings = next;
    }

    private void write(Settings value) throws IOException {
        Files.createDirectories(path.getParent());
        JsonObject json = new JsonObject();
        json.addProperty("keybindEnabled", value.keybindEnabled());
        Path temporary = Files.createTempFile(path.getParent(), "ui", ".tmp");
        try {
            Files.writeString(temporary, json.toString(), StandardCharsets.UTF_8);
            // After a successful move deleteIfExists finds nothing; after a failed write or move
            // it removes the leftover temporary file.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); }
    }
}
