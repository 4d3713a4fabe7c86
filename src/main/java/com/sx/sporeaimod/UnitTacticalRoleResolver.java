package com.sx.sporeaimod;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tactical roles of deployable units: the override from unitTacticalRoleOverrides ("entityId=ROLE",
 * invalid entries ignored, the last legal duplicate wins), else a default from the unit's kind and
 * base cost.
 */
public final class UnitTacticalRoleResolver {
    private UnitTacticalRoleResolver() {
    }

    /** The legal overrides of a raw config list, keyed by canonical entity id. */
    public static Map<String, UnitTacticalRole> configuredOverrides(Collection<? extends String> raw) {
        TreeMap<String, UnitTacticalRole> overrides = new TreeMap<>();
        if (raw == null) return overrides;
        for (String entry : raw) {
            if (entry == null) continue;
            int separator = entry.indexOf('=');
            if (separator <= 0) continue;
            String id = SporeUnitCatalog.canonicalizeId(entry.substring(0, separator));
            UnitTacticalRole role = parseRole(entry.substring(separator + 1));
            if (!id.startsWith("spore:") || role == null || CalamityDeploymentService.isKnownCalamityId(id)) continue;
            overrides.put(id, role);
        }
        return overrides;
    }

    /** Stable "entityId=ROLE" lines, ordered by entity id. */
    public static List<String> serializeOverrides(Map<String, UnitTacticalRole> overrides) {
        if (overrides == null) return List.of();
        return new TreeMap<>(overrides).entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .map(entry -> SporeUnitCatalog.canonicalizeId(entry.getKey()) + "=" + entry.getValue().name())
                .toList();
    }

    public static UnitTacticalRole effectiveRole(String entityId, Collection<? extends String> overrides) {
        String id = SporeUnitCatalog.canonicalizeId(entityId);
        UnitTacticalRole explicit = configuredOverrides(overrides).get(id);
        return explicit != null ? explicit : defaultRole(id);
    }

    /** The role in force on the server: the saved overrides of HiveConfig. */
    public static UnitTacticalRole effectiveRole(String entityId) {
        List<? extends String> saved = List.of();
        try {
            if (HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES != null) saved = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet: defaults only.
        }
        return effectiveRole(entityId, saved);
    }

    private static UnitTacticalRole defaultRole(String id) {
        // Spitting and shelling units hang back; otherwise the price decides: up to 3 nutrients is
        // swarm filler, from 15 on an elite.
        if (id.contains("spitter") || id.contains("howitzer")) return UnitTacticalRole.ARTILLERY;
        int cost = UnitNutrientCostService.cost(id);
        if (cost <= 3) return UnitTacticalRole.CHEAP_SWARM;
        if (cost >= 15) return UnitTacticalRole.ELITE;
        return UnitTacticalRole.STANDARD;
    }

    private static UnitTacticalRole parseRole(String raw) {
        if (raw == null) return null;
        try {
            return UnitTacticalRole.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
