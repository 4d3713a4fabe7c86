package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-down requests between Minds at war. A player asks on behalf of their active Mind; once
 * each side has a live request against the other, the pair gets a mutual ceasefire (TRUCE).
 */
public final class MindCeasefireService {
    /** What the service needs from the world; MindRelationChatListener supplies it per server. */
    public interface Authority {
        boolean enabled();

        UUID activeMindForPlayer(UUID playerId);

        boolean archived(UUID mindId);

        MindRelationState relationState(UUID first, UUID second);

        boolean applyMutualCeasefire(UUID first, UUID second, UUID playerId, long now);
    }

    public enum Result {
        /** This side stands down; the other side has not asked yet. */
        ACCEPTED_ONE_SIDE,
        TRUCE_STARTED,
        NO_CONFLICT,
        AMBIGUOUS,
        ARCHIVED,
        DISABLED
    }

    /** A request stays valid for two minutes of game time. */
    private static final long REQUEST_TTL_TICKS = 20L * 60L * 2L;

    private record Request(UUID playerId, long gameTime) {
    }

    private record Side(UUID fromMind, UUID againstMind) {
    }

    private final Authority authority;
    private final Map<Side, Request> requests = new HashMap<>();

    public MindCeasefireService(Authority authority) {
        this.authority = authority;
    }

    public synchronized Result registerStandDown(UUID playerId, UUID mindId, UUID opponentMindId, long now) {
        if (!authority.enabled()) return Result.DISABLED;
        if (playerId == null || mindId == null || opponentMindId == null || mindId.equals(opponentMindId)) {
            return Result.AMBIGUOUS;
        }
        // Only a player whose active Mind is the requesting side may speak for her.
        if (!mindId.equals(authority.activeMindForPlayer(playerId))) return Result.AMBIGUOUS;
        if (authority.archived(mindId) || authority.archived(opponentMindId)) return Result.ARCHIVED;
        if (authority.relationState(mindId, opponentMindId) != MindRelationState.CONFLICT) {
            requests.remove(new Side(mindId, opponentMindId));
            requests.remove(new Side(opponentMindId, mindId));
            return Result.NO_CONFLICT;
        }
        requests.entrySet().removeIf(e -> now - e.getValue().gameTime() > REQUEST_TTL_TICKS
                || now < e.getValue().gameTime());
        Side mine = new Side(mindId, opponentMindId);
        Request theirs = requests.get(new Side(opponentMindId, mindId));
        if (theirs == null) {
            requests.put(mine, new Request(playerId, now));
            return Result.ACCEPTED_ONE_SIDE;
        }
        if (!authority.applyMutualCeasefire(mindId, opponentMindId, playerId, now)) {
            return Result.NO_CONFLICT;
        }
        requests.remove(mine);
        requests.remove(new Side(opponentMindId, mindId));
        return Result.TRUCE_STARTED;
    }

    public synchronized void clearMind(UUID mindId) {
        if (mindId == null) return;
        requests.keySet().removeIf(side -> mindId.equals(side.fromMind()) || mindId.equals(side.againstMind()));
    }

    public synchronized void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        requests.values().removeIf(request -> playerId.equals(request.playerId()));
    }

    public synchronized void clearAll() {
        requests.clear();
    }
}
