// Stand-in for the host (NeoForge): a config spec whose values read their defaults once loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Called by the host when the config is read; no config file exists, so every value takes its default.
    public void load() {
        for (ConfigValue<?> value : values) {
            value.reset();
        }
        loaded = true;
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private ModConfigSpec spec;

        public Builder push(String name) {
            path.addLast(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        /**
         * Comment lines are dropped in this stub, whereas NeoForge writes them into the config
         * file above the value.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, key(name), defaultValue));
        }

        /**
         * Both defineInRange overloads ignore min and max in this stub, whereas NeoForge keeps
         * them as a range that loaded values are checked against.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, key(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, key(name), defaultValue));
        }

        public ModConfigSpec build() {
            spec = new ModConfigSpec(List.copyOf(values));
            return spec;
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final Builder builder;
        private final String path;
        private final T defaultValue;
        private T value;

        ConfigValue(Builder builder, String path, T defaultValue) {
            this.builder = builder;
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (builder.spec == null || !builder.spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue) {
            super(builder, path, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue) {
            super(builder, path, defaultValue);
        }
    }
}
