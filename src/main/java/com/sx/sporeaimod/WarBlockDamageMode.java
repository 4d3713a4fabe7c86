package com.sx.sporeaimod;

/** Which blocks theater actions (outposts, node razing) may change. */
public enum WarBlockDamageMode {
    /** Theater actions never place or remove blocks. */
    NONE,
    /** Only the Minds' own war assets (node blocks) may be placed or removed. */
    ENEMY_WAR_ASSETS_ONLY,
    /** War assets may also replace ordinary terrain blocks. */
    ANY;

    public boolean allowsWarAssets() {
        return this != NONE;
    }

    public boolean allowsTerrain() {
        return this == ANY;
    }
}
