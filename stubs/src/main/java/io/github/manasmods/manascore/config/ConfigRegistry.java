// Stand-in for ManasCore's io.github.manasmods.manascore.config.ConfigRegistry: one instance per config class, created on first request.
package io.github.manasmods.manascore.config;

import io.github.manasmods.manascore.config.api.ManasConfig;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigRegistry {
    private static final Map<Class<?>, ManasConfig> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {}

    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.computeIfAbsent(type, key -> {
            try { return (ManasConfig) key.getDeclaredConstructor().newInstance(); }
            catch (ReflectiveOperationException failure) { throw new IllegalStateException("Cannot create config " + key.getName(), failure); }
        }));
    }
}
