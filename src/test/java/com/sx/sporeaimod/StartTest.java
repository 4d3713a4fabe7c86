package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J1: the mod starts as Forge builds it, and the player reaches its commands, chat and keys. */
class StartTest {
    @Test
    void startsAndAnswersCommandChatAndMonitorKey() {
        String out = Host.run("/sporemind current", "say hello", "tick 100", "key U", "key J",
                "give spore_ai:mind_storage_module", "give spore_ai:hive_totem", "key I", "screen");
        assertFalse(out.contains("[host]"), out);
        assertTrue(out.contains("[chat] spore_ai.text.a7f9c9558f2c"), out);
        assertTrue(out.contains("[chat] [心智] “hello”"), out);
        assertTrue(out.contains("[screen] MindMonitorScreen"), out);
        // The model stand-in answers an event thought (a hit on the Proto, entity 3) by quoting the event.
        out = Host.run("esc", "hit 3 2", "tick 120");
        assertTrue(out.contains("[chat] [心智] “" + MindDialogueIdentityFacts.playerHit("Steve", false, false)), out);
    }
}
