package com.sx.sporeaimod;

/**
 * Something the hive noticed about a player. Intensity runs from 1 (background) to 10 (must
 * answer); urgent events skip deduplication and are answered first.
 */
public record HiveEvent(Type type, long gameTime, String description, int intensity, boolean urgent) {

    public HiveEvent {
        if (type == null) type = Type.OTHER;
        if (description == null) description = "";
    }

    public enum Type {
        PLAYER_CHAT,
        PLAYER_BUILDING,
        PLAYER_DIED,
        PLAYER_ADVANCEMENT,
        PLAYER_KILLED_POWERFUL_SPORE,
        PROTO_DAMAGED,
        PROTO_HEAVILY_DAMAGED,
        PROTO_DIED,
        OTHER
    }
}
