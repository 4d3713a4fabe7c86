package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Something one Mind did to another. sourceMindId acts, targetMindId suffers; playerId is the
 * player involved (the one who sided, or who asked for a ceasefire), or null.
 */
public record MindRelationEvent(Type type, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {

    public enum Type {
        /** Units of the source entered the target's territory. */
        INTRUSION,
        UNIT_ATTACK,
        UNIT_KILL,
        MIND_GIRL_ATTACK,
        CORE_ATTACK,
        CORE_DESTROYED,
        /** A player took the source's side against the target (kills, or attention given to the source). */
        PLAYER_SIDED,
        /** The source deliberately broke a running truce. */
        BREAK_TRUCE,
        /** Both sides asked to stand down; CONFLICT becomes TRUCE. */
        MUTUAL_CEASEFIRE;

        /**
         * Only these acts can carry a pair over the war threshold into CONFLICT. The intensity
         * multiplier scales values but never changes this list.
         */
        public boolean qualifiesForWar() {
            return this == UNIT_KILL || this == MIND_GIRL_ATTACK || this == CORE_ATTACK
                    || this == CORE_DESTROYED || this == BREAK_TRUCE;
        }

        /** Acts of hostility: they stamp the last hostile tick that keeps CONFLICT alive. */
        public boolean hostile() {
            return this != PLAYER_SIDED && this != MUTUAL_CEASEFIRE;
        }
    }
}
