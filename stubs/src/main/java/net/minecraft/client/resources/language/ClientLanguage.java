// Stand-in for Minecraft's net.minecraft.client.resources.language.ClientLanguage: translations read from every assets/*/lang/<code>.json, later codes overriding earlier ones.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) { this.storage = storage; }

    /**
     * The defaultRightToLeft argument is ignored here; Minecraft's ClientLanguage keeps it and
     * reports it from isDefaultRightToLeft.
     */
    public static ClientLanguage loadFrom(ResourceManager manager, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> table = new HashMap<>();
        for (String code : codes) {
            for (Resource resource : manager.listResources("lang", id -> id.getPath().equals("lang/" + code + ".json")).values()) {
                try (InputStream in = resource.open(); var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) table.put(entry.getKey(), entry.getValue().getAsString());
                } catch (Exception failure) {
                    org.slf4j.LoggerFactory.getLogger(ClientLanguage.class).warn("Skipped language file {}", code, failure);
                }
            }
        }
        return new ClientLanguage(table);
    }

    @Override public String getOrDefault(String key, String fallback) { return storage.getOrDefault(key, fallback); }
    @Override public boolean has(String key) { return storage.containsKey(key); }
}
