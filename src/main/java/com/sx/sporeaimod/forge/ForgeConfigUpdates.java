/*
 * Copies every config value of a spec into a map, runs the caller's edits, and then either writes
 * the spec to disk or puts each copied value back; remember walks nested sections to collect the
 * values.
 */
package com.sx.sporeaimod.forge;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 配置界面的保存入口：一次回调里写入多个值，然后写回文件。
 * 回调中途抛出 RuntimeException 时，已写入的值全部恢复原样再抛出，不会留下只改了一半的配置。
 */
public final class ForgeConfigUpdates {
    private ForgeConfigUpdates() {
    }

    public static void save(ForgeConfigSpec spec, Runnable changes) {
        // Locking the spec keeps two saves from interleaving their snapshots and rollbacks, but
        // only against other callers that lock the same spec.
        synchronized (spec) {
            // Keys are compared by identity, so two ConfigValue objects holding equal contents are
            // still restored separately.
            Map<ForgeConfigSpec.ConfigValue<Object>, Object> before = new IdentityHashMap<>();
            remember(spec.getValues(), before);
            try {
                changes.run();
            } catch (RuntimeException failed) {
                // Only a RuntimeException restores the old values; the spec is not saved in that
                // case.
                before.forEach(ForgeConfigSpec.ConfigValue::set);
                throw failed;
            }
            // Reached only when changes returned normally.
            spec.save();
        }
    }

    @SuppressWarnings("unchecked")
    private static void remember(UnmodifiableConfig config, Map<ForgeConfigSpec.ConfigValue<Object>, Object> into) {
        // Recurses into sub-sections, so values at any depth are captured.
        for (Object value : config.valueMap().values()) {
            if (value instanceof ForgeConfigSpec.ConfigValue<?> configValue) {
                into.put((ForgeConfigSpec.ConfigValue<Object>) configValue, configValue.get());
            } else if (value instanceof UnmodifiableConfig section) {
                remember(section, into);
            }
        }
    }
}
