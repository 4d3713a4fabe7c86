// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec (host, not served here): typed config values that hold
// their current value, loaded from and saved to a TOML file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Config values;
    private final Config spec;
    private final List<ConfigValue<?>> all;
    private CommentedFileConfig file;

    private ForgeConfigSpec(Config values, Config spec, List<ConfigValue<?>> all) {
        this.values = values;
        this.spec = spec;
        this.all = all;
        for (ConfigValue<?> v : all) v.spec = this;
    }

    /** Sections as nested configs, leaves as ConfigValue. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Same layout as getValues(), leaves as ValueSpec. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** Reads the TOML file; missing or invalid values take their defaults, and the corrected file is written back. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        if (Files.exists(path)) {
            try {
                cfg.load();
            } catch (RuntimeException unreadable) {
                cfg.clear();
            }
        }
        for (ConfigValue<?> v : all) {
            Object raw;
            try {
                raw = cfg.get(v.path);
            } catch (RuntimeException notASection) {
                raw = null;
            }
            Object read = raw == null ? null : v.convert(raw);
            ValueSpec s = spec.get(v.path);
            // Here any value the check rejects takes its default, while Forge clamps an
            // out-of-range number to the nearest bound.
            v.setRaw(read != null && s.test(read) ? read : s.defaultValue);
        }
        file = cfg;
        save();
    }

    /** Writes every value to the loaded file; does nothing before the config is loaded. */
    public synchronized void save() {
        // Forge's save instead fails a null check when no config has been loaded.
        if (file == null) return;
        file.clear();
        file.clearComments();
        for (ConfigValue<?> v : all) {
            Object value = v.get();
            file.set(v.path, value instanceof Enum<?> e ? e.name() : value instanceof List<?> l ? new ArrayList<>(l) : value);
            String comment = ((ValueSpec) spec.get(v.path)).comment;
            if (comment != null) file.setComment(v.path, comment);
        }
        file.save();
    }

    public static class Builder {
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) throw new IllegalArgumentException("pop() without push()");
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, Object defaultValue, Predicate<Object> validator) {
            if (values.get(value.path) != null) throw new IllegalArgumentException("Duplicate config key " + value.path);
            values.set(value.path, value);
            spec.set(value.path, new ValueSpec(comment, translation, defaultValue, validator));
            all.add(value);
            comment = null;
            translation = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(section);
            p.add(name);
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue), defaultValue, validator);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue), defaultValue, o -> o instanceof Boolean);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue), defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue), defaultValue, o -> o instanceof Long l && l >= min && l <= max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue), defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(path(name), defaultValue, type), defaultValue, type::isInstance);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(name), defaultValue) {
                @Override
                Object convert(Object raw) {
                    return raw instanceof List<?> l ? new ArrayList<>(l) : null;
                }
            }, defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, spec, List.copyOf(all));
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final String translationKey;
        private final Object defaultValue;
        private final Predicate<Object> validator;

        private ValueSpec(String comment, String translationKey, Object defaultValue, Predicate<Object> validator) {
            this.comment = comment;
            this.translationKey = translationKey;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Before load this gives the default, whereas Forge throws IllegalStateException while
            // the config is not loaded yet.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Writes the whole config file, as Forge does. */
        public void save() {
            if (spec != null) spec.save();
        }

        /** The file's raw value as this value's type, or null when it cannot be one. */
        Object convert(Object raw) {
            return raw;
        }

        @SuppressWarnings("unchecked")
        void setRaw(Object raw) {
            value = (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Object convert(Object raw) {
            return (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() == ((Number) raw).intValue()
                    ? ((Number) raw).intValue() : null;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Integer || raw instanceof Long ? ((Number) raw).longValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue, Class<T> type) {
            super(path, defaultValue);
            this.type = type;
        }

        @Override
        Object convert(Object raw) {
            if (type.isInstance(raw)) return raw;
            try {
                // Names must match case exactly here, while Forge's defineEnum without a get
                // method reads names ignoring case.
                return Enum.valueOf(type, String.valueOf(raw));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }
    }
}
