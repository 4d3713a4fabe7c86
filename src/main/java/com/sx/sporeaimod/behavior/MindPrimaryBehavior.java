package com.sx.sporeaimod.behavior;

import java.util.Locale;
import java.util.Optional;

/**
 * 心智娘的主行为。存档与同步数据里保存枚举名，网络包里传 networkId。
 */
public enum MindPrimaryBehavior {
    FOLLOW(0),
    STANDBY(1),
    CRANK(2),
    PLANT(3),
    HARVEST(4);

    private final int networkId;

    MindPrimaryBehavior(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public boolean farming() {
        return this == PLANT || this == HARVEST;
    }

    /** An unknown id gives empty, so a stale or forged packet changes nothing. */
    public static Optional<MindPrimaryBehavior> fromNetworkId(int id) {
        for (MindPrimaryBehavior behavior : values()) {
            if (behavior.networkId == id) return Optional.of(behavior);
        }
        return Optional.empty();
    }

    /** Null, blank or unknown stored names fall back to FOLLOW. */
    public static MindPrimaryBehavior fromStoredName(String name) {
        if (name == null || name.isBlank()) return FOLLOW;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return FOLLOW;
        }
    }
}
