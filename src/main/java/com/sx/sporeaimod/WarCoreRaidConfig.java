package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The "coreRaid" section: scouts a Mind sends at an enemy core while its plan besieges it.
 * HiveConfig calls register after popping "War", so the section sits at the top level of the
 * spec (the config screen shows it inside War).
 */
public final class WarCoreRaidConfig {
    public static ForgeConfigSpec.BooleanValue ENABLE_CORE_RAIDS;
    public static ForgeConfigSpec.IntValue MAX_ACTIVE_RAIDS_PER_MIND;
    public static ForgeConfigSpec.IntValue RAID_TIMEOUT_SECONDS;
    public static ForgeConfigSpec.ConfigValue<String> SCOUT_UNIT;

    private WarCoreRaidConfig() {}

    public static void register(ForgeConfigSpec.Builder builder) {
        builder.push("coreRaid");
        ENABLE_CORE_RAIDS = builder
                .comment("Let a Mind whose plan besieges an enemy core send raid scouts at it.")
                .define("enableCoreRaids", true);
        MAX_ACTIVE_RAIDS_PER_MIND = builder
                .comment("Maximum raid scouts one Mind keeps on the way to enemy cores at once.")
                .defineInRange("maxActiveRaidsPerMind", 1, 0, 8);
        RAID_TIMEOUT_SECONDS = builder
                .comment("Seconds after which an unfinished raid is called off and its scout burrows.")
                .defineInRange("raidTimeoutSeconds", 300, 30, 3600);
        SCOUT_UNIT = builder
                .comment("Entity id of the raid scout.")
                .define("scoutUnit", "spore:leaper");
        builder.pop();
    }
}
