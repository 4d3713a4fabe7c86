/*
 * Holds the humanization settings as static Forge config values. They are filled when register is
 * called with the builder of the enclosing spec. Every field stays null until then, so the
 * controller, service and payloads may call get() only after the spec is built.
 */
package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 拟人化（人形化）设定。由 HiveConfig 在心智娘设定段内调用 register，条目写在同一段里。
 */
public final class MindHumanizationConfig {
    public static ForgeConfigSpec.BooleanValue ENABLED;
    public static ForgeConfigSpec.IntValue REQUIRED_CONVERSATIONS;
    public static ForgeConfigSpec.DoubleValue REQUIRED_TRAVEL;
    /**
     * Stored in minutes. The controller turns it into ticks by multiplying by 1200, so the default
     * 5.0 waits 6000 ticks.
     */
    public static ForgeConfigSpec.DoubleValue ADAPTATION_MINUTES;
    public static ForgeConfigSpec.IntValue COST;
    public static ForgeConfigSpec.IntValue RITUAL_SECONDS;

    private MindHumanizationConfig() {
    }

    static void register(ForgeConfigSpec.Builder builder) {
        ENABLED = builder.comment("Allow a hatched Mind Girl to go through humanization.")
                .define("humanization_enabled", true);
        REQUIRED_CONVERSATIONS = builder.comment("Conversations with the mind needed for the communication condition.")
                .defineInRange("humanization_required_conversations", 20, 1, 10000);
        REQUIRED_TRAVEL = builder.comment("Blocks walked together (while she follows you) needed for the companionship condition.")
                .defineInRange("humanization_required_travel", 1000.0, 0.0, 1_000_000.0);
        ADAPTATION_MINUTES = builder.comment("Minutes her body adapts after all three conditions are met, before humanization can begin.")
                .defineInRange("humanization_adaptation_minutes", 5.0, 0.0, 1440.0);
        // A value of 0 makes the service skip the point deduction entirely, so rituals and form
        // switches become free.
        COST = builder.comment("Points paid for each humanization ritual or form change.")
                .defineInRange("humanization_cost", 500, 0, 1_000_000);
        // Multiplied by 20 to get ticks, so the default 30 gives 600 ticks. The minimum of 1 keeps
        // every ritual at least 20 ticks long.
        RITUAL_SECONDS = builder.comment("Seconds a humanization ritual or form change takes.")
                .defineInRange("humanization_ritual_seconds", 30, 1, 3600);
    }
}
