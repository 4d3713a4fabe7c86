package com.sx.sporeaimod;

import java.util.List;

/**
 * The nutrient base price of one unit, read from HiveConfig's unitBaseCosts ("entityId=cost",
 * malformed entries ignored, the last legal duplicate wins). A spore:* unit without an entry costs
 * defaultUnitBaseCost; any other entity costs 0.
 */
public final class UnitNutrientCostService {
    private static final int FALLBACK_DEFAULT_COST = 10;

    private UnitNutrientCostService() {
    }

    public static int cost(String raw) {
        String id = SporeUnitCatalog.canonicalizeId(raw);
        if (id.isEmpty()) return 0;
        Integer explicit = null;
        for (String entry : configuredCosts()) {
            if (entry == null) continue;
            int separator = entry.indexOf('=');
            if (separator <= 0) continue;
            if (!id.equals(SporeUnitCatalog.canonicalizeId(entry.substring(0, separator)))) continue;
            try {
                int value = Integer.parseInt(entry.substring(separator + 1).trim());
                if (value > 0) explicit = value;
            } catch (NumberFormatException ignored) {
                // Malformed entries are skipped.
            }
        }
        if (explicit != null) return explicit;
        return id.startsWith("spore:") ? defaultCost() : 0;
    }

    private static List<? extends String> configuredCosts() {
        try {
            if (HiveConfig.UNIT_BASE_COSTS != null) return HiveConfig.UNIT_BASE_COSTS.get();
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet.
        }
        return List.of();
    }

    private static int defaultCost() {
        try {
            if (HiveConfig.DEFAULT_UNIT_BASE_COST != null) return Math.max(1, HiveConfig.DEFAULT_UNIT_BASE_COST.get());
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet.
        }
        return FALLBACK_DEFAULT_COST;
    }
}
