// Stand-in for the host (Minecraft): the game rules of a level, with their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }
        @Override
        public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * The server is ignored here, while Minecraft passes it to the rule's change callback.
         */
        public void set(boolean value, @Nullable MinecraftServer server) { this.value = value; }
        @Override
        public String toString() { return Boolean.toString(value); }
    }
}
