package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Recent dialogue of one player with one mind. Speakers are upper-case tokens: PLAYER for the
 * player, HIVE for the mind (MindMemoryArchive keeps the same tokens).
 */
public class ConversationMemory {
    public static final String PLAYER = "PLAYER";
    public static final String HIVE = "HIVE";

    public record Turn(String speaker, String message) {
        public Turn {
            speaker = speaker == null || speaker.isBlank() ? HIVE : speaker;
            message = message == null ? "" : message;
        }
    }

    private final Deque<Turn> turns = new ArrayDeque<>();

    /** A copy of the turns, oldest first. */
    public Deque<Turn> getTurns() {
        return new ArrayDeque<>(turns);
    }

    public void addPlayer(String message) {
        add(PLAYER, message);
    }

    public void addHive(String message) {
        add(HIVE, message);
    }

    /** Re-adds a stored or imported turn as it was saved. */
    public void restoreTurn(String speaker, String message) {
        add(speaker, message);
    }

    public void clear() {
        turns.clear();
    }

    /** Drops the mind's own lines (its old voice) and keeps what the player said. */
    public void discardHiveExpressionHistory() {
        turns.removeIf(turn -> !PLAYER.equals(turn.speaker()));
    }

    /** One line per turn: "玩家: ..." or "<botName>: ...". */
    public String toPrompt(String botName) {
        if (turns.isEmpty()) return "（暂无对话）\n";
        String bot = botName == null || botName.isBlank() ? "心智" : botName;
        StringBuilder out = new StringBuilder();
        for (Turn turn : turns) {
            out.append(PLAYER.equals(turn.speaker()) ? "玩家" : bot).append(": ").append(turn.message()).append('\n');
        }
        return out.toString();
    }

    private void add(String speaker, String message) {
        if (message == null || message.isBlank()) return;
        turns.addLast(new Turn(speaker, message));
        int capacity = capacity();
        while (turns.size() > capacity) turns.removeFirst();
    }

    // Twice the configured turn limit, at least 4 (the same capacity MindMemoryServer offers).
    private static int capacity() {
        try {
            return Math.max(4, HiveConfig.MEMORY_CONTEXT_LIMIT.get() * 2);
        } catch (RuntimeException notLoaded) {
            return 12;
        }
    }
}
