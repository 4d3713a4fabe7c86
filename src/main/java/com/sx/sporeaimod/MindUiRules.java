package com.sx.sporeaimod;

/**
 * Rules shared by the mind monitor, the HUD and their server handlers: names, who may rename,
 * connect or delete, the lifecycle status shown per mind, list cycling, and the raw navigation and
 * countdown texts that MindHudText turns into the player's language.
 */
public final class MindUiRules {
    /** Longest mind name, as /sporemind rename allows. */
    public static final int MAX_NAME_LENGTH = 32;
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private MindUiRules() {
    }

    /** Drops formatting codes and control characters, folds whitespace, trims, caps the length. */
    public static String normalizeMindName(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\u00a7') {
                i++;
                continue;
            }
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                space = out.length() > 0;
                continue;
            }
            if (Character.isISOControl(c)) continue;
            if (space) out.append(' ');
            space = false;
            out.append(c);
        }
        String name = out.toString();
        if (name.codePointCount(0, name.length()) > MAX_NAME_LENGTH) {
            name = name.substring(0, name.offsetByCodePoints(0, MAX_NAME_LENGTH)).trim();
        }
        return name;
    }

    /** Archived minds keep their name; otherwise an admin or the mind's favoured player may rename. */
    public static boolean canRename(boolean archived, boolean admin, boolean favoredPlayer) {
        return !archived && (admin || favoredPlayer);
    }

    /** Only an archived mind may be deleted, only after the player confirmed, and only by an admin or its favoured player. */
    public static boolean canDelete(boolean archived, boolean confirmed, boolean admin, boolean favoredPlayer) {
        return archived && confirmed && (admin || favoredPlayer);
    }

    /** Connecting needs a loaded body of a mind that is neither archived nor dead. */
    public static boolean canConnect(boolean entityLoaded, boolean archived, boolean permanentlyDead) {
        return entityLoaded && !archived && !permanentlyDead;
    }

    /** The status key of one mind; the first state that applies wins. */
    public static String lifecycleStatus(boolean archived, boolean permanentlyDead, boolean dormant,
                                         boolean nativeRecoveryActive, boolean nativeTumorRecovery,
                                         long respawnAt, boolean entityLoaded, boolean humanForm) {
        if (archived) return "ARCHIVED";
        if (permanentlyDead) return "PERMANENTLY_DEAD";
        if (dormant) return "DORMANT_CORE";
        if (nativeTumorRecovery) return "TUMOR_RECOVERY";
        if (nativeRecoveryActive) return "REMNANT_RECOVERY";
        if (respawnAt >= 0L) return "PENDING_RESPAWN";
        if (!entityLoaded) return "UNLOADED";
        return humanForm ? "HUMAN" : "PROTO";
    }

    /** Steps through the list with wrap-around; with nothing viewed, starts at either end. */
    public static int cycleViewedIndex(int current, int size, int direction) {
        if (size <= 0) return -1;
        if (current < 0 || current >= size) return direction < 0 ? size - 1 : 0;
        return Math.floorMod(current + Integer.signum(direction), size);
    }

    /**
     * Raw banner text, fields split by '|': NAV_UNKNOWN; NAV_DIMENSION|kind|dimension|x|y|z when
     * the target is in another dimension; else NAV|kind|x|y|z|horizontal distance|arrow, the arrow
     * pointing at the target relative to where the player looks.
     */
    public static String navigationText(String locationKind, String dimension, int x, int y, int z,
                                        String playerDimension, double playerX, double playerZ, float playerYaw) {
        if (locationKind == null || locationKind.isBlank() || "NONE".equals(locationKind)) return "NAV_UNKNOWN";
        if (dimension == null || !dimension.equals(playerDimension)) {
            return String.join("|", "NAV_DIMENSION", locationKind, dimension == null ? "" : dimension,
                    String.valueOf(x), String.valueOf(y), String.valueOf(z));
        }
        double dx = x + 0.5 - playerX;
        double dz = z + 0.5 - playerZ;
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        String arrow = "●";
        if (distance >= 2) {
            // Yaw 0 faces +Z and grows clockwise, so a positive difference is to the player's right.
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double relative = ((targetYaw - playerYaw) % 360.0 + 540.0) % 360.0 - 180.0;
            arrow = ARROWS[Math.floorMod((int) Math.round(relative / 45.0), 8)];
        }
        return String.join("|", "NAV", locationKind, String.valueOf(x), String.valueOf(y), String.valueOf(z),
                String.valueOf(distance), arrow);
    }

    /** Raw countdown text kind|time; TUMOR_UNKNOWN alone when the tumour's growth is unknown. */
    public static String countdownText(String kind, long remainingTicks) {
        if (kind == null || kind.isBlank() || "NONE".equals(kind)) return "";
        if ("TUMOR_UNKNOWN".equals(kind)) return kind;
        if (remainingTicks < 0L) return "";
        return kind + "|" + formatTicks(remainingTicks);
    }

    /** Ticks left at the client's estimate of the server time; never below 0. */
    public static long remainingCountdownTicks(long targetTick, long snapshotServerTick, long elapsedClientTicks) {
        return Math.max(0L, targetTick - (snapshotServerTick + Math.max(0L, elapsedClientTicks)));
    }

    /** mm:ss, or h:mm:ss from an hour on; partial seconds round up. */
    static String formatTicks(long ticks) {
        long seconds = (Math.max(0L, ticks) + 19L) / 20L;
        long hours = seconds / 3600L;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L)
                : String.format("%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
