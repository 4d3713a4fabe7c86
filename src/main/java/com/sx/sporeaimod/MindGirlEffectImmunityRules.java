/*
 * Tells whether an effect named by namespace and path is refused for a mind girl; effects from
 * armour and effects with a missing name always pass.
 */
package com.sx.sporeaimod;

import java.util.Locale;

/**
 * 心智娘本身就是孢子造物，孢子、真菌与感染类效果对她无效；
 * 但从她穿戴的盔甲转移来的效果（例如孢子套装的加成）照常生效。
 */
public final class MindGirlEffectImmunityRules {
    private MindGirlEffectImmunityRules() {
    }

    public static boolean shouldReject(String namespace, String path, boolean fromArmor) {
        if (fromArmor || namespace == null || path == null) return false;
        // Matching ignores case: any effect whose namespace contains spore is refused, and other
        // effects only by these path words.
        String ns = namespace.toLowerCase(Locale.ROOT);
        String p = path.toLowerCase(Locale.ROOT);
        // The same words the player's spore immunity matches on.
        return ns.contains("spore") || p.contains("bile") || p.contains("mycelium") || p.contains("infection")
                || p.contains("marker") || p.contains("madness");
    }
}
