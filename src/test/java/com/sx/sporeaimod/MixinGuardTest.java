package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod's mixin (CalamityWishGuardMixin) runs at the head of the calamity wish: no second calamity while one is out. */
class MixinGuardTest {
    private static final String WISH = "say {\"respond\":true,\"response\":\"x\",\"wish_calamity\":\"spore:hohlfresser\"}";

    @Test
    void guardRefusesWishDuringCooldownAndWhileTheCalamityIsNear() {
        Host.get();
        Host.config("Hive.calamityCooldownMinutes", 1);
        Host.config("Affection.helperIdleDespawnSeconds", 0);
        String first = Host.run("/sporeai summon_initial_mind", "/sporeai affection 200", "/sporeai nutrients 100000",
                "/sporeai hivepts 100000", WISH, "tick 120");
        assertTrue(first.contains("[chat] spore_ai.calamity.direct_success"), first);
        // At once: the guard's cooldown check answers. After the cooldown: its duplicate check does.
        String cooldown = Host.run(WISH, "tick 120");
        assertTrue(cooldown.contains("[action bar] spore_ai.text.d13f32915f96"), cooldown);
        String duplicate = Host.run("tick 1300", WISH, "tick 120", "entities");
        assertTrue(duplicate.contains("[action bar] spore_ai.text.225d32b44e7c"), duplicate);
        assertEquals(1, duplicate.lines().filter(l -> l.startsWith("[entity ") && l.contains(" spore:hohlfresser ")).count(), duplicate);
    }
}
