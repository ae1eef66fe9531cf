// Stand-in for Minecraft's net.minecraft.world.level.GameRules: registered rule keys and per-world values.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new ConcurrentHashMap<>();
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    private final Map<Key<?>, Value<?>> rules = new ConcurrentHashMap<>();

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> GAME_RULE_TYPES.get(k).createRule());
    }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) { this.id = id; this.category = category; }

        public String getId() { return id; }
        @Override public boolean equals(Object other) { return other instanceof Key<?> key && key.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<T> constructor;

        Type(Supplier<T> constructor) { this.constructor = constructor; }

        public T createRule() { return constructor.get(); }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public static Type<BooleanValue> create(boolean value) { return new Type<>(() -> new BooleanValue(value)); }
        public boolean get() { return value; }
        /**
         * The server argument is ignored and no change callback runs, unlike the game, which
         * notifies the server when a rule changes.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public static Type<IntegerValue> create(int value) { return new Type<>(() -> new IntegerValue(value)); }
        public int get() { return value; }
        /**
         * The server argument is ignored here too, and no change callback runs.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
