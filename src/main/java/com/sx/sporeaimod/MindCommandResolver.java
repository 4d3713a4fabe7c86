package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/**
 * Resolves a command's mind argument among known and archived minds: the full MindId, then the
 * short id, then the name (both case-insensitive), then a MindId prefix. The first rule that
 * matches decides; more than one match under it is ambiguous.
 */
public final class MindCommandResolver {
    public enum Status { FOUND, NOT_FOUND, AMBIGUOUS }

    public record Resolution(Status status, UUID mindId, List<UUID> candidates) {
        public boolean found() {
            return status == Status.FOUND && mindId != null;
        }
    }

    /** A MindId prefix shorter than this is not tried. */
    private static final int MIN_PREFIX = 4;

    private MindCommandResolver() {
    }

    public static Resolution resolve(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) {
            return new Resolution(Status.NOT_FOUND, null, List.of());
        }
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        Set<UUID> ids = new LinkedHashSet<>(hive.getKnownMindIds());
        ids.addAll(MultiMindWorldData.get(server.m_129783_()).getArchivedMindIds());
        String wanted = query.trim();
        String lower = wanted.toLowerCase(Locale.ROOT);

        try {
            UUID exact = UUID.fromString(wanted);
            if (ids.contains(exact)) return new Resolution(Status.FOUND, exact, List.of(exact));
        } catch (IllegalArgumentException ignored) {
            // Not a full MindId.
        }
        List<Predicate<UUID>> rules = List.of(
                id -> MindIdentityManager.shortId(id).equalsIgnoreCase(wanted),
                id -> wanted.equalsIgnoreCase(hive.getMindName(id)),
                id -> lower.length() >= MIN_PREFIX && id.toString().startsWith(lower));
        for (Predicate<UUID> rule : rules) {
            List<UUID> matches = new ArrayList<>();
            for (UUID id : ids) {
                if (rule.test(id)) matches.add(id);
            }
            if (matches.size() == 1) return new Resolution(Status.FOUND, matches.get(0), List.copyOf(matches));
            if (matches.size() > 1) return new Resolution(Status.AMBIGUOUS, null, List.copyOf(matches));
        }
        return new Resolution(Status.NOT_FOUND, null, List.of());
    }
}
