package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * The ordinary Spore units a mind may deploy (calamities are not among them: they go through
 * CalamityDeploymentService). The built-in list is fixed, because HiveConfig reads it as the
 * default of allowedSummons while the config class is initialised, before any registry is
 * filled.
 */
public final class SporeUnitCatalog {
    private static final List<String> DEPLOYABLE = List.of(
            "spore:scamper", "spore:inf_human", "spore:vigil", "spore:clicker",
            "spore:leaper", "spore:spitter", "spore:mound", "spore:knight",
            "spore:charger", "spore:vanguard", "spore:braiomil", "spore:braurei",
            "spore:delusioner", "spore:bloater", "spore:wendigo", "spore:stalker",
            "spore:brute", "spore:berserker", "spore:ogre", "spore:inquisitor");

    private SporeUnitCatalog() {
    }

    /** The built-in deployable units, in catalogue order (cheapest first). */
    public static List<String> deployableUnitIds() {
        return DEPLOYABLE;
    }

    /**
     * Trimmed, lower-cased, with the spore namespace for a bare name: " Knight " becomes
     * "spore:knight". Null or blank gives "". Text that is no valid id is returned trimmed and
     * lower-cased.
     */
    public static String canonicalizeId(String raw) {
        if (raw == null) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return "";
        if (!id.contains(":")) id = "spore:" + id;
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        return parsed == null ? id : parsed.toString();
    }

    /**
     * A unit the AI and the players may deploy: a spore:* id that is no calamity and is on the
     * allowedSummons whitelist (the built-in list while the config is not loaded).
     */
    public static boolean isDeployableUnit(String raw) {
        String id = canonicalizeId(raw);
        if (!id.startsWith("spore:") || id.equals("spore:proto")
                || CalamityDeploymentService.isKnownCalamityId(id)) {
            return false;
        }
        for (String allowed : allowedSummons()) {
            if (id.equals(canonicalizeId(allowed))) return true;
        }
        return false;
    }

    private static List<? extends String> allowedSummons() {
        try {
            if (HiveConfig.ALLOWED_SUMMONS != null) return HiveConfig.ALLOWED_SUMMONS.get();
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet: the defaults apply.
        }
        return DEPLOYABLE;
    }
}
