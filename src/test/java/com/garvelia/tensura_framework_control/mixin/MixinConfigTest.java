package com.garvelia.tensura_framework_control.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The mixin config read as the loader reads it: from fabric.mod.json, on the classpath. */
class MixinConfigTest {
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = Objects.requireNonNull(LOADER.getResourceAsStream(resource), resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> names(JsonObject config, String list) {
        return config.has(list) ? config.getAsJsonArray(list).asList().stream().map(JsonElement::getAsString).toList() : List.of();
    }

    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(internalName + ".class")) {
            assertNotNull(in, "class on the classpath: " + internalName);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    /** The classes a mixin's @Mixin (CLASS retention) names by literal (value) or by name (targets). */
    private static List<String> targets(ClassNode mixin) {
        AnnotationNode annotation = Objects.requireNonNull(mixin.invisibleAnnotations, mixin.name).stream()
                .filter(a -> a.desc.equals(Type.getDescriptor(Mixin.class))).findFirst().orElseThrow();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < annotation.values.size(); i += 2) {
            Object key = annotation.values.get(i);
            if (key.equals("value")) for (Object type : (List<?>) annotation.values.get(i + 1)) targets.add(((Type) type).getInternalName());
            if (key.equals("targets")) for (Object name : (List<?>) annotation.values.get(i + 1)) targets.add(((String) name).replace('.', '/'));
        }
        return targets;
    }

    @Test
    void loaderFindsEveryMixinItsTargetsAndThePlugin() throws Exception {
        List<String> configs = names(json("fabric.mod.json"), "mixins");
        assertEquals(List.of("tensura_framework_control.mixins.json"), configs);
        JsonObject config = json(configs.getFirst());
        assertTrue(config.get("required").getAsBoolean());
        String pkg = config.get("package").getAsString();
        assertEquals(MixinConfigTest.class.getPackageName(), pkg);

        Set<String> listed = new TreeSet<>(names(config, "mixins"));
        listed.addAll(names(config, "client"));
        for (String name : listed) {
            List<String> targets = targets(read((pkg + "." + name).replace('.', '/')));
            assertFalse(targets.isEmpty(), name);
            for (String target : targets) read(target);
        }

        var root = LOADER.getResource(configs.getFirst());
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.list(Path.of(root.toURI()).resolveSibling(pkg.replace('.', '/')))) {
            files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".class") && !file.contains("$"))
                    .forEach(file -> compiled.add(file.substring(0, file.length() - ".class".length())));
        }
        assertEquals(listed, compiled, "listed = compiled");

        assertInstanceOf(IMixinConfigPlugin.class, Class.forName(config.get("plugin").getAsString()).getConstructor().newInstance());
    }
}
