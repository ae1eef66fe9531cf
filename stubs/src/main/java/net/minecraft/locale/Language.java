// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations loaded from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) { if (instance == null) instance = loadDefault(); }
        }
        return instance;
    }


    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try {
            // Minecraft's default language reads only the minecraft namespace's en_us file, not
            // one from every namespace.
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            try (InputStream in = jar.getInputStream(entry)) { read(in, table); }
                        }
                    }
                } else if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(file)) { read(in, table); }
                        }
                    }
                }
            }
        } catch (Exception failure) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not load language files", failure);
        }
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return table.containsKey(key); }
        };
    }

    private static void read(InputStream in, Map<String, String> table) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Values are stored as written; Minecraft rewrites %d and %f placeholders to %s while
            // loading, so an entry with %d formats differently here.
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) table.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
