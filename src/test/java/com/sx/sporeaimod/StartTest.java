package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J1: the mod starts as Forge builds it, and the player reaches its commands, chat and keys. */
class StartTest {
    @Test
    void startsAndAnswersCommandChatAndMonitorKey() {
        String out = Host.run("/sporemind current", "say hello", "tick 100", "key I", "screen");
        assertTrue(out.contains("[chat] spore_ai.text.a7f9c9558f2c"), out);
        assertTrue(out.contains("[chat] [心智] “hello”"), out);
        assertTrue(out.contains("[screen] MindMonitorScreen"), out);
    }
}
