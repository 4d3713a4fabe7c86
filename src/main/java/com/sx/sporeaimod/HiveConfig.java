/*
 * Declares the mod's settings as one ForgeConfigSpec built in a static initializer, plus four
 * small enums that some entries use as their value types. The initializer walks a single
 * ForgeConfigSpec.Builder through named sections with push and pop. For each entry it defines a
 * key with a default, an allowed range or validator, and a player-facing description, and it
 * stores the returned handle in a public static final field. MindHumanizationConfig and
 * WarCoreRaidConfig receive the same builder part-way through, so their entries join this spec at
 * the section path current when they run. SPEC is built last, and callers read current values
 * through each handle's get().
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * All members are static, and the static block runs once at class initialization, so touching any
 * field, SPEC included, defines the whole spec in one pass.
 */
public class HiveConfig {
    /**
     * Assigned only after every define call has run, including the two helper registrations, so
     * SPEC holds every entry defined in the block; a define placed after build() would not be part
     * of it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Value type for mindReplyColor. defineEnum stores a constant by its name, so renaming or
     * removing a constant makes an existing file entry with that name invalid, and Forge then
     * replaces it with the LIGHT_PURPLE default.
     */
    public enum MindReplyColor {
        LIGHT_PURPLE,
        WHITE,
        YELLOW,
        GOLD,
        AQUA,
        GREEN,
        RED,
        DARK_RED
    }

    /**
     * Value type for aiProviderPreset, which sits in the DeepSeek section with a default of AUTO.
     * The spec does not tie a preset to apiUrl or model: all three are stored and validated
     * independently, so any preset loads alongside any URL and model string.
     */
    public enum AIProviderPreset {
        AUTO,
        DEEPSEEK,
        ZHIPU_GLM,
        VOLCENGINE_DOUBAO,
        OPENAI,
        GOOGLE_GEMINI,
        ALIBABA_QWEN,
        CUSTOM
    }

    /**
     * Chosen by lethalRescueMode in the Hive section. Its TELEPORT choice has companion entries,
     * grouped in the nested Teleport_Rescue_Settings table.
     */
    public enum RescueMode {
        TOTEM,
        TELEPORT
    }

    /**
     * Value type for lethalRescueTeleportDest, which defaults to HIVE_NEARBY;
     * lethalRescueTeleportRadius applies to that constant.
     */
    public enum TeleportDestination {
        HIVE_CORE,
        HIVE_NEARBY,
        PLAYER_SPAWN
    }

    static {
        // The builder tracks a current section path: push appends a name, pop removes the last
        // one, and each define places its key under the path current at that moment. Pushes and
        // pops below must stay balanced, otherwise every later entry lands in the wrong table of
        // the file.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Entries up to the matching pop are stored under the AI table, for example AI.enableAI.
        builder.push("AI");
        // The validator accepts auto in any letter case, or any other String that
        // ReplyLanguagePolicy.normalize maps to something other than auto. A non-String fails the
        // check, and so does a string that normalize turns into auto. What loads therefore depends
        // on normalize, and changing that method changes which stored values survive. The
        // translation key gives config screens a localized label for this entry.
        REPLY_LANGUAGE = builder
                .comment("Reply language: auto follows the player's dialogue/game language; or a language tag such as en, ru, ja, zh-CN. Invalid values fall back to auto. Does not translate protocol fields.")
                .translation("spore_ai.configuration.replyLanguage")
                .define("replyLanguage", "auto", value -> value instanceof String text
                        && (text.equalsIgnoreCase("auto")
                        || !ReplyLanguagePolicy.normalize(text).equals("auto")));

        // These boolean switches carry no dependency on each other in the spec. For example,
        // enableActiveChat may be true while enableAI is false, so any combination has to be
        // handled where the values are read.
        ENABLE_AI = builder.comment("Enable AI core").define("enableAI", true);
        ENABLE_ACTIVE_CHAT = builder.comment("Enable active unprompted chat").define("enableActiveChat", false);
        ENABLE_CHAT = builder.comment("Enable public chat").define("enableChat", true);
        // Defaults to LIGHT_PURPLE; any constant of MindReplyColor is accepted.
        MIND_REPLY_COLOR = builder
            .comment("Color of Mind dialogue in chat; choose a brighter color for readability.")
            .defineEnum("mindReplyColor", MindReplyColor.LIGHT_PURPLE);
        ENABLE_SUMMON = builder.comment("Enable mob summoning").define("enableSummon", true);
        ENABLE_MULTIPLAYER = builder.comment("Enable multiplayer adaptation").define("enableMultiplayer", false);
        DYNAMIC_FAVORED_PLAYER = builder.comment("Dynamic favored player").define("dynamicFavoredPlayer", true);
        THINKING_ENABLED = builder.comment("Enable background thinking").define("thinkingEnabled", true);
        // Accepted range is 1 to 3600 seconds, so a zero or negative interval is corrected by
        // Forge on load rather than reaching the reader.
        THINK_INTERVAL_SECONDS = builder.comment("Interval for thinking (seconds)").defineInRange("thinkIntervalSeconds", 30, 1, 3600);
        // Only whole numbers from 0 to 10 load; the default is 2.
        REASONING_EFFORT = builder.comment("AI reasoning effort").defineInRange("reasoningEffort", 2, 0, 10);
        // The lower bound of 2 means at least two recent turns are always configured; values above
        // 100 are corrected on load.
        MEMORY_CONTEXT_LIMIT = builder
                .comment("Number of recent dialogue turns to remember in AI prompt.")
                .defineInRange("memoryContextLimit", 6, 2, 100);
        // Persistence is a single switch for both conversation and long-term memory.
        ENABLE_MEMORY_PERSISTENCE = builder
                .comment("Save Mind/Mind Girl conversation and long term memories to world data.")
                .define("enableMemoryPersistence", true);
        // This entry is stored under the snake_case key show_failure_reason, unlike its camelCase
        // neighbours, so hand-edited files must use that exact spelling.
        SHOW_FAILURE_REASON = builder.comment("是否向玩家提示 AI 愿望执行失败的具体原因。")
                .define("show_failure_reason", true);
        // Value type MindAIProfilePermissionMode comes from the ai package; the default is HYBRID.
        AI_PROFILE_PERMISSION_MODE = builder.comment("每个 MindId 的 AI Profile 编辑权限。OP 始终拥有权限；HYBRID 同时启用全局授权和单心智授权。")
                .defineEnum("aiProfilePermissionMode", MindAIProfilePermissionMode.HYBRID);
        // Closes the AI table; the provider entries that follow sit in their own table.
        builder.pop();

        // The provider preset, key, URL and model all live under DeepSeek, for example
        // DeepSeek.apiUrl, whichever preset is selected.
        builder.push("DeepSeek");
        AI_PROVIDER_PRESET = builder.comment("AI平台预设：普通玩家选择平台并填写API Key；高级用户选择CUSTOM后继续手动填写API URL和模型ID。AUTO根据现有API URL自动识别，兼容旧配置。")
                .defineEnum("aiProviderPreset", AIProviderPreset.AUTO);
        // No validator is attached, so any string is accepted as the key.
        API_KEY = builder.comment("当前AI平台的 API Key。不要提交到Git仓库。").define("apiKey", "");
        // The defaults for apiUrl and model are plain strings with no validator. A malformed URL
        // or an unknown model ID loads without complaint.
        API_URL = builder.comment("API URL。CUSTOM模式用于手动填写；预设模式仅作为兼容旧配置保留。")
                .define("apiUrl", "https://api.deepseek.com/chat/completions");
        MODEL = builder.comment("模型ID。CUSTOM模式用于手动填写；预设模式仅作为兼容旧配置保留。")
                .define("model", "deepseek-chat");
        builder.pop();

        // The Affection table holds affection bounds, affection thresholds, summon lists and
        // helper distances up to the pop below.
        builder.push("Affection");
        ENABLE_AFFECTION = builder.comment("Enable affection system").define("enableAffection", true);
        // This value is stored as Affection.initialInfectionPoints. Economy_Costs defines a key
        // with the same leaf name for INITIAL_INFECTION_POINTS, and the two coexist only because
        // they sit under different tables; moving either define into the other's section would
        // make them collide on one path. Note that it is an int, while the affection bounds below
        // are doubles.
        INITIAL_AFFECTION = builder.comment("Initial affection").defineInRange("initialInfectionPoints", 50, -100000, 100000);
        // Each bound is range-checked on its own; nothing requires minAffection to stay below
        // maxAffection, or the initial value to lie between them. With the defaults 0, 200 and 50
        // the initial value sits inside, but a file with minAffection 300 still loads.
        MIN_AFFECTION = builder.comment("Minimum limit for affection.").defineInRange("minAffection", 0.0, -100000.0, 100000.0);
        MAX_AFFECTION = builder.comment("Maximum limit for affection.").defineInRange("maxAffection", 200.0, -100000.0, 100000.0);
        LOCK_AFFECTION = builder.comment("Lock affection (prevents it from decreasing naturally, but still allows increases).").define("lockAffection", false);
        // Low-affection Mind Girl hostility and Proto hostility are separate switches, so a server
        // can keep one and disable the other.
        MIND_GIRL_HOSTILE_BELOW_THRESHOLD = builder
                .comment("Whether a favored Mind Girl becomes hostile to her player while her affection is below the protection threshold.")
                .define("mindGirlHostileBelowThreshold", true);
        PROTO_HOSTILE_BELOW_THRESHOLD = builder
                .comment("Whether a pre-eclosion Proto sends its own units after its favored player below the protection threshold.")
                .define("protoHostileBelowThreshold", true);
        // This switch is separate from protoHostileBelowThreshold, so provocation pursuit can stay
        // on while automatic pursuit is off.
        PROTO_PROVOCATION_PURSUIT_ENABLED = builder
                .comment("Whether verbal or physical player provocation can anger a pre-eclosion Mind and trigger one immediate pursuit, independently of the low-affection automatic-pursuit switch.")
                .define("protoProvocationPursuitEnabled", true);
        ALLOW_MULTIPLE_MIND_GIRL_ROMANCE = builder
                .comment("Whether one player may complete the maximum-affection route with multiple Mind Girls and unlock the harem challenge.")
                .define("allowMultipleMindGirlRomance", true);
        // defineListAllowEmpty treats an empty list as valid, and each element is checked only for
        // being a String. IDs such as minecraft:speed are not matched against any registry here.
        BUFF_BLACKLIST = builder.comment("Blacklist for random buffs (e.g. minecraft:speed, minecraft:strength).").defineListAllowEmpty("buffBlacklist", List.of(), obj -> obj instanceof String);
        // The default list comes from SporeUnitCatalog.deployableUnitIds(), evaluated once when
        // this class initializes, so that catalog must be usable at that point. Once a file
        // exists, its stored list is what loads, not the catalog's current output.
        ALLOWED_SUMMONS = builder.comment("允许 AI 召唤的生物白名单。").defineListAllowEmpty("allowedSummons", SporeUnitCatalog.deployableUnitIds(), obj -> obj instanceof String);
        AFFECTION_AFFECTS_SUMMON = builder.comment("Affection changes summon count").define("affectionAffectsSummon", true);
        AFFECTION_AFFECTS_TRACKING = builder.comment("Affection changes tracking accuracy").define("affectionAffectsTracking", true);
        // The affection thresholds share the range 0 to 10000. Their defaults are 150 here, 100
        // for spore immunity, 200 for calamity rescue and 150 for lethal rescue. An affection of
        // 160 is above 150 and 100 but below 200, and the initial 50 is below all of them.
        YANDERE_AFFECTION_THRESHOLD = builder.comment("Yandere protection threshold (Trigger auto-defense)").defineInRange("yandereAffectionThreshold", 150, 0, 10000);
        // A toggle only; its effect depends on a Mind being active, as its description states, and
        // nothing in this spec links it to the affection thresholds.
        ENABLE_PLAYER_DEATH_DROP_RECOVERY = builder.comment("Allow an active Mind with a protective bond to return the player's exact death drops after respawn.")
                .define("enablePlayerDeathDropRecovery", true);
        SPORE_IMMUNITY_AFFECTION_THRESHOLD = builder.comment("好感度达到多少时，玩家将免疫孢子模组的负面状态。")
                .defineInRange("sporeImmunityAffectionThreshold", 100, 0, 10000);
        // Home protection is switched here, and its radius is set by homeProtectionRadius further
        // down in the same table.
        ENABLE_HOME_PROTECTION = builder.comment("是否启用玩家主动声明的家园保护。家园区域内，心智娘召唤的子体不得主动破坏建筑。")
                .define("enableHomeProtection", true);
        // The field is named ENABLE_SPORE_MOUNTS, but the key in the file is
        // enableSporeCalamityMounts. Search by the key when tracing a player's setting.
        ENABLE_SPORE_MOUNTS = builder.comment("好感度达到保护阈值后，是否允许空手右击友军灾厄生物进行骑乘。空中/水中坐骑使用空格上升、潜行下降、两键同时按下下马。")
                .define("enableSporeCalamityMounts", true);
        // Mount skills and first-person hiding are independent booleans; neither is checked
        // against enableSporeCalamityMounts here.
        ENABLE_MOUNT_SKILLS = builder.comment("是否允许玩家骑乘灾厄时使用其原生战斗技能。")
                .define("enableSporeMountSkills", true);
        HIDE_MOUNT_IN_FIRST_PERSON = builder.comment("第一人称骑乘时隐藏本地灾厄主体，避免大型模型遮挡视野；第三人称仍正常显示。默认关闭。")
                .define("hideSporeMountInFirstPerson", false);
        // Range 0 to 512 blocks, default 48; 0 is an accepted value.
        HOME_PROTECTION_RADIUS = builder.comment("玩家声明家园后，家园中心向外延伸的保护半径（格）。")
                .defineInRange("homeProtectionRadius", 48, 0, 512);
        // Defaults to true; the description ties it to the yandere threshold, which this spec does
        // not enforce.
        ENABLE_AUTO_PROTECT_SUMMON = builder.comment("Enable AI to proactively summon troops when player is attacked (Requires Yandere Affection).").define("enableAutoProtectSummon", true);
        CALAMITY_AFFECTION_THRESHOLD = builder.comment("Calamity rescue threshold").defineInRange("calamityAffectionThreshold", 200, 0, 10000);
        LETHAL_RESCUE_AFFECTION_THRESHOLD = builder.comment("Threshold for lethal damage rescue").defineInRange("lethalRescueAffectionThreshold", 150, 0, 10000);
        // Helper follow distance ranges from 2 to 128, default 12. The calamity guard stand-off
        // below has a floor of 8 and a default of 28, more than twice the helper default.
        HELPER_FOLLOW_DISTANCE = builder.comment("Helper follow distance").defineInRange("helperFollowDistance", 12, 2, 128);
        CALAMITY_GUARD_DISTANCE = builder
                .comment("Minimum stand-off distance used by large Calamity guards to avoid colliding with the player.")
                .defineInRange("calamityGuardDistance", 28, 8, 128);
        // Applies to aquatic Calamities only; the flag covers both summoning and guarding.
        REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES = builder
                .comment("Require aquatic Calamities to be summoned and guarded only in sufficiently deep water.")
                .define("requireDeepWaterForAquaticCalamities", true);
        // Range 0 to 3600 seconds with a default of 60; per its description, 0 disables idle
        // despawn entirely.
        HELPER_IDLE_DESPAWN_SECONDS = builder.comment("被召唤的战斗子体在没有敌人时，空闲多少秒后自动潜伏回地下。(设为0则永不自动遣散)").defineInRange("helperIdleDespawnSeconds", 60, 0, 3600);
        builder.pop();

        // The Tracking table covers player sampling, the hunting cycle and the Proto pursuit
        // settings.
        builder.push("Tracking");
        ENABLE_PLAYER_TRACKING = builder.comment("Enable player tracking").define("enablePlayerTracking", true);
        // With the defaults, a 300-second hunting cycle spans 30 of the 10-second tracking
        // samples. The hunting cycle cannot go below 30 seconds.
        TRACKING_SAMPLE_SECONDS = builder.comment("Tracking sample interval").defineInRange("trackingSampleSeconds", 10, 1, 3600);
        HUNTING_CYCLE_SECONDS = builder.comment("Hunting cycle interval").defineInRange("huntingCycleSeconds", 300, 30, 7200);
        // The base interval ranges from 10 to 3600 seconds. The active-unit cap of 1 to 16 below
        // always allows at least one pursuer.
        PROTO_PURSUIT_INTERVAL_SECONDS = builder
                .comment("Base interval in seconds between pre-eclosion Proto pursuit deployments; affection stages scale this interval.")
                .defineInRange("protoPursuitIntervalSeconds", 180, 10, 3600);
        PROTO_PURSUIT_MAX_UNITS = builder
                .comment("Maximum number of active pursuit units owned by one pre-eclosion Proto.")
                .defineInRange("protoPursuitMaxUnits", 3, 1, 16);
        // The default pool lists 20 entity IDs. Five of them, stalker, brute, berserker, ogre and
        // inquisitor, have no entry in the default unitBaseCosts list, so their price comes from
        // defaultUnitBaseCost, as that entry describes.
        PROTO_PURSUIT_UNITS = builder
                .comment(
                        "Dedicated entity IDs used by pre-eclosion Mind pursuit. This pool is independent "
                                + "from the ordinary AI allowedSummons whitelist."
                )
                .defineListAllowEmpty(
                        "protoPursuitUnits",
                        List.of(
                                "spore:scamper", "spore:inf_human", "spore:vigil",
                                "spore:clicker", "spore:leaper", "spore:spitter",
                                "spore:mound", "spore:knight", "spore:charger",
                                "spore:vanguard", "spore:braiomil", "spore:braurei",
                                "spore:delusioner", "spore:bloater", "spore:wendigo",
                                "spore:stalker", "spore:brute", "spore:berserker",
                                "spore:ogre", "spore:inquisitor"
                        ),
                        obj -> obj instanceof String
                );
        // Closes Tracking.
        builder.pop();

        builder.push("Personality");
        // No validator is attached; any string, including a very long prompt, is accepted.
        PERSONALITY = builder.comment("AI Personality prompt").define("personality", "");
        builder.pop();

        // The Hive table holds Mind count and revival, cooldowns, rescue and rebirth settings, and
        // it nests the teleport rescue table.
        builder.push("Hive");
        AUTO_CREATE_PROTO = builder.comment("Auto create Proto core").define("autoCreateProto", true);
        // The floor of 1 means the configured cap never forbids every Mind.
        MAX_MIND_COUNT = builder.comment(
                "Maximum number of Hivemind entities (Proto and humanoid forms combined) "
                        + "allowed in one server world."
        ).defineInRange("maxMindCount", 1, 1, 64);
        // Range 0 to 10; 0 is accepted.
        MAX_REVIVE_COUNT = builder.comment("Max revive count for Proto").defineInRange("maxReviveCount", 3, 0, 10);
        SUMMON_COOLDOWN = builder.comment("Cooldown for raids").defineInRange("summonCooldown", 6000, 20, 100000);
        // Whole minutes from 1 to 60, default 50. The autonomous war calamity cooldown in the War
        // table is a separate entry with its own range.
        CALAMITY_COOLDOWN_MINUTES = builder.comment("Cooldown for calamity cultivation").defineInRange("calamityCooldownMinutes", 50, 1, 60);
        LETHAL_RESCUE_MODE = builder.comment("Mode of rescue when dying").defineEnum("lethalRescueMode", RescueMode.TOTEM);
        // A double in minutes, so fractions load: the floor of 0.1 is six seconds, and 1440.0 is
        // one day.
        LETHAL_RESCUE_COOLDOWN_MINUTES = builder.comment("Cooldown for lethal rescue (minutes)").defineInRange("lethalRescueCooldownMinutes", 5.0, 0.1, 1440.0);
        // Both this and worldMindRebirthMinutes default to 20.0 minutes and allow 0.1 to 14400.0,
        // which is ten days. They are separate entries, and changing one does not move the other.
        PERMADEATH_REBIRTH_MINUTES = builder.comment("Cooldown for world rebirth after permadeath (minutes)").defineInRange("permadeath_rebirth_minutes", 20.0, 0.1, 14400.0);
        ENABLE_WORLD_MIND_REBIRTH = builder.comment(
                "永久死亡后，世界是否在等待时间结束后孕育一个全新的 MindId。"
        ).define("enableWorldMindRebirth", true);
        // The value type MindLifecycleRules.WorldRebirthMode comes from the same package; the
        // default is REPLACE_PERMADEAD.
        WORLD_MIND_REBIRTH_MODE = builder.comment(
                "REPLACE_PERMADEAD=补足死亡留下的生态空缺；"
                        + "WORLD_EMPTY_ONLY=只在世界没有任何活跃心智时再生。"
        ).defineEnum(
                "worldMindRebirthMode",
                MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD
        );
        WORLD_MIND_REBIRTH_MINUTES = builder.comment(
                "世界新心智再生等待分钟数。默认与旧 permadeath_rebirth_minutes "
                        + "的 20 分钟行为一致，但会生成全新 MindId。"
        ).defineInRange("worldMindRebirthMinutes", 20.0, 0.1, 14400.0);

        // Pushed inside Hive, so these keys live at Hive.Teleport_Rescue_Settings. The pop after
        // them returns to Hive, and the one after that closes Hive.
        builder.push("Teleport_Rescue_Settings");
        LETHAL_RESCUE_TELEPORT_DESTINATION = builder.comment("Destination for TELEPORT rescue mode").defineEnum("lethalRescueTeleportDest", TeleportDestination.HIVE_NEARBY);
        // Range 5 to 200 blocks, default 36.
        LETHAL_RESCUE_TELEPORT_RADIUS = builder.comment("Radius from core for HIVE_NEARBY destination").defineInRange("lethalRescueTeleportRadius", 36, 5, 200);
        // A double in minutes from 0.1 to 1440.0, default 10.0.
        HIBERNATION_MINUTES = builder.comment("Minutes of hibernation after teleport rescue").defineInRange("hibernationMinutes", 10.0, 0.1, 1440.0);
        builder.pop();

        builder.pop();

        // The Economy_Costs table holds point balances and nutrient prices; its
        // initialInfectionPoints is distinct from the same-named key under Affection.
        builder.push("Economy_Costs");
        // Starts at 500, with up to 5000 further points of allowed overdraft by default.
        INITIAL_INFECTION_POINTS = builder.comment("Initial global infection points").defineInRange("initialInfectionPoints", 500, 0, 1000000);
        MAX_OVERDRAFT_POINTS = builder.comment("Max allowed overdraft points").defineInRange("maxOverdraftPoints", 5000, 0, 100000);
        COST_SUMMON_ENCHANTER = builder.comment("Cost to summon helper").defineInRange("costSummonEnchanter", 150, 0, 10000);
        COST_ENCHANT_PER_LEVEL = builder.comment("Cost per enchant level").defineInRange("costEnchantPerLevel", 80, 0, 10000);
        COST_CALAMITY_BASE = builder.comment("Base cost for calamity rescue").defineInRange("costCalamityBase", 1000, 0, 100000);
        // Carries a translation key so config screens can label it; it defaults to true.
        PLAYER_CALAMITY_SKIP_CULTIVATION = builder
                .comment(
                        "Explicit player calamity requests pay the full summon cost and skip cultivation. "
                                + "Autonomous actions always retain Womb cultivation."
                )
                .translation("spore_ai.configuration.playerCalamitySkipCultivation")
                .define("playerCalamitySkipCultivation", true);
        // With the defaults, 2000 nutrients must be held before a womb is created, and growing 20
        // biomass points would bill another 2000 at 100 per point.
        CALAMITY_WOMB_MINIMUM_NUTRIENTS = builder
                .comment("Exact-Mind nutrient balance required before a Calamity Womb may be created; growth is billed separately.")
                .defineInRange("calamityWombMinimumNutrients", 2000, 0, 1000000);
        CALAMITY_NUTRIENT_PER_BIOMASS = builder
                .comment("Exact-Mind nutrients paid for each biomass point grown by a managed Calamity Womb.")
                .defineInRange("calamityNutrientPerBiomass", 100, 0, 100000);
        COST_BUFF_BASE = builder.comment("Base cost for granting buff").defineInRange("costBuffBase", 100, 0, 10000);
        COST_LETHAL_RESCUE = builder.comment("Cost for lethal damage rescue").defineInRange("costLethalRescue", 3000, 0, 1000000);
        COST_ITEM_MULTIPLIER = builder.comment("Cost multiplier for items").defineInRange("costItemMultiplier", 25, 0, 1000);
        // The floor of 1 keeps this fallback price positive even in an edited file.
        DEFAULT_UNIT_BASE_COST = builder
                .comment("Default positive nutrient base cost for a legal spore:* unit not explicitly listed in unitBaseCosts.")
                .defineInRange("defaultUnitBaseCost", 10, 1, 1_000_000);
        // The spec checks only that each element is a String; the entityId=cost format is parsed
        // elsewhere. An entry such as spore:knight=ten therefore loads here and is left to the
        // runtime parser.
        UNIT_BASE_COSTS = builder
                .comment("Per-entity Spore unit base costs in entityId=cost form. Malformed entries are ignored by the runtime price service; the last legal duplicate wins.")
                .defineListAllowEmpty(
                        "unitBaseCosts",
                        List.of(
                                "spore:scamper=2", "spore:inf_human=3", "spore:vigil=3",
                                "spore:clicker=3", "spore:leaper=5", "spore:spitter=5",
                                "spore:mound=6", "spore:knight=10", "spore:charger=10",
                                "spore:vanguard=12", "spore:braiomil=15", "spore:braurei=15",
                                "spore:delusioner=15", "spore:bloater=15", "spore:wendigo=25",
                                "spore:sieger=100", "spore:gazenbreacher=100",
                                "spore:hindenburg=100", "spore:howitzer=100",
                                "spore:hohlfresser=100", "spore:grakensenker=100",
                                "spore:stahlmorder=100", "spore:leviathan=100",
                                "spore:verfalldrache=100", "spore:umagi=100"
                        ),
                        obj -> obj instanceof String
                );
        // Empty by default. As with unitBaseCosts, elements are checked only for being Strings.
        UNIT_TACTICAL_ROLE_OVERRIDES = builder
                .comment("Optional per-deployable-unit tactical role overrides in stable entityId=ROLE form. Valid roles: CHEAP_SWARM, STANDARD, ELITE, ARTILLERY, PRIORITY. Invalid entries are ignored by the server resolver; the last legal duplicate wins.")
                .defineListAllowEmpty("unitTacticalRoleOverrides", List.of(), obj -> obj instanceof String);
        // A double from 0.0 to 100.0, default 1.0. 0.0 is accepted.
        COST_UNIT_MULTIPLIER = builder.comment("Cost multiplier for spawning units").defineInRange("costUnitMultiplier", 1.0, 0.0, 100.0);
        builder.pop();

        // The Mind_Kinetics table configures the resonance drive and hand cranks. At 4.0 stress
        // per nutrient, the default cap of 8000 is reached at 2000 nutrients.
        builder.push("Mind_Kinetics");
        MIND_DRIVE_STRESS_PER_NUTRIENT = builder
                .comment("Mind Resonance Drive stress capacity gained per exact-Mind nutrient.")
                .defineInRange("mindDriveStressPerNutrient", 4.0, 0.0, 1_000_000.0);
        // The cap can never be set below 256.
        MIND_DRIVE_MAX_STRESS_SU = builder
                .comment("Maximum total stress capacity supplied by one eligible Mind Resonance Drive.")
                .defineInRange("mindDriveMaxStressSU", 8000.0, 256.0, 1_000_000_000.0);
        // Stored under the snake_case key max_simultaneous_hand_cranks; the range is 1 to 6,
        // default 1.
        MAX_SIMULTANEOUS_HAND_CRANKS = builder
                .comment(
                        "Maximum real Create Hand Cranks assigned to one Mind Girl workgroup "
                                + "sharing one operating anchor."
                )
                .defineInRange("max_simultaneous_hand_cranks", 1, 1, 6);
        builder.pop();

        // Screen coordinates from 0 to 10000, both defaulting to 10.
        builder.push("Client_UI");
        UI_POS_X = builder.comment("UI panel X coordinate on screen").defineInRange("uiPosX", 10, 0, 10000);
        UI_POS_Y = builder.comment("UI panel Y coordinate on screen").defineInRange("uiPosY", 10, 0, 10000);
        builder.pop();

        // The section name contains non-ASCII text, and it becomes the table name in the file;
        // editing it moves all four entries to a new path.
        builder.push("Metamorphosis_羽化系统");
        ENABLE_METAMORPHOSIS = builder.comment("If true, enables the hidden story branch allowing the Hivemind to transform into a humanoid entity.")
                .define("enableMetamorphosis", true);
        // The floor of 100 means metamorphosis can never be configured to need less than 100
        // affection; the default is 200.
        METAMORPHOSIS_AFFECTION_REQ = builder.comment("Affection required to trigger the metamorphosis storyline.")
                .defineInRange("metamorphosisAffectionReq", 200, 100, 10000);
        // Duration is a double in minutes from 0.1 to 60.0, while cocoon health is an int from 100
        // to 100000.
        METAMORPHOSIS_COCOON_MINUTES = builder.comment("How many minutes the Blood Cocoon must be defended.")
                .defineInRange("metamorphosisCocoonMinutes", 3.0, 0.1, 60.0);
        METAMORPHOSIS_COCOON_HEALTH = builder.comment("Health of the Blood Cocoon during defense phase.")
                .defineInRange("metamorphosisCocoonHealth", 1500, 100, 100000);
        builder.pop();

        // The Mind Girl settings table also holds a nested relations table and three conflict
        // entries after it.
        builder.push("心智娘专属设定 (Mind Girl Settings)");

        // MindHumanizationConfig.register runs while this table is current, so any entry it
        // defines without pushing lands here. It must leave the builder at the same path depth it
        // found, or the mind_girl_* keys below would nest under its tables.
        MindHumanizationConfig.register(builder);
        // A double from 1.0 to 1000.0, default 100.0.
        MIND_GIRL_MAX_HEALTH = builder.comment("心智娘的最大血量 (默认: 100.0)")
                .defineInRange("mind_girl_max_health", 100.0, 1.0, 1000.0);
        MIND_GIRL_FOLLOW_SPEED = builder.comment("心智娘跟随玩家时的移动速度倍率 (默认: 1.25)")
                .defineInRange("mind_girl_follow_speed", 1.25, 0.5, 3.0);
        // The follow thresholds are range-checked separately: start 1.0 to 30.0, stop 1.0 to 15.0,
        // teleport 5.0 to 100.0. Their defaults of 2 less than 5 less than 12 are ordered, but a
        // file may set stop above start and still load.
        MIND_GIRL_START_FOLLOW_DIST = builder.comment("当玩家离开多少格后，心智娘开始移动跟随 (默认: 5.0)")
                .defineInRange("mind_girl_start_follow_dist", 5.0, 1.0, 30.0);
        MIND_GIRL_STOP_FOLLOW_DIST = builder.comment("心智娘靠近玩家到多少格时停止移动 (默认: 2.0)")
                .defineInRange("mind_girl_stop_follow_dist", 2.0, 1.0, 15.0);
        MIND_GIRL_TELEPORT_DIST = builder.comment("当玩家距离心智娘超过多少格时，她会直接空间跃迁(瞬移)到玩家身边 (默认: 12.0)")
                .defineInRange("mind_girl_teleport_dist", 12.0, 5.0, 100.0);
        // Whole blocks from 1 to 32, default 12.
        MIND_GIRL_FARM_RADIUS = builder
                .comment("Horizontal radius around a newly selected Mind Girl farming work anchor.")
                .defineInRange(
                        "mind_girl_farm_radius",
                        12,
                        1,
                        32
                );
        // With nine slots per page, the range 1 to 6 allows 9 to 54 slots, and the default of 3
        // gives 27.
        MIND_GIRL_INVENTORY_MAX_PAGES = builder
                .comment(
                        "Maximum nine-slot inventory pages a Mind Girl may unlock. Existing pages "
                                + "are never removed when this is lowered."
                )
                .defineInRange("mind_girl_inventory_max_pages", 3, 1, 6);
        ENABLE_TOTEM_PERMADEATH_RESCUE = builder.comment("If true, a dormant Mind Girl totem will shatter to save you from death, resulting in her permanent death.")
                .define("enableTotemPermadeathRescue", true);

        // At the defaults, healing 20 HP costs 200 nutrients. The 40-tick interval is two seconds
        // at Minecraft's 20 ticks per second.
        MIND_GIRL_AUTO_HEAL_ENABLED = builder.comment("Enable Mind Girl auto-healing by consuming nutrients.")
                .define("mind_girl_auto_heal_enabled", true);
        MIND_GIRL_AUTO_HEAL_COST = builder.comment("Nutrients cost per 1 HP healed.")
                .defineInRange("mind_girl_auto_heal_cost", 10, 1, 1000);
        MIND_GIRL_AUTO_HEAL_INTERVAL = builder.comment("Interval in ticks for auto-healing.")
                .defineInRange("mind_girl_auto_heal_interval", 40, 10, 1200);
        // Pushed inside the Mind Girl table, so these relation keys sit one level deeper than
        // their neighbours.
        builder.push("关系与冲突 (Mind Relations & Conflict)");
        ENABLE_MIND_CONFLICT_SYSTEM = builder.comment("Enable dynamic relations and conflicts between different MindIds. Disabling freezes updates but keeps saved relation records.")
                .define("enableMindConflictSystem", true);
        ENABLE_MIND_JEALOUSY = builder.comment("Enable jealousy-driven relation pressure between MindIds.")
                .define("enableMindJealousy", true);
        ENABLE_MIND_TERRITORIAL_CONFLICT = builder.comment("Enable territorial overlap pressure between MindIds.")
                .define("enableMindTerritorialConflict", true);
        ENABLE_MIND_CONFLICT_DIALOGUE = builder.comment("Allow relation state to influence conflict-related dialogue context.")
                .define("enableMindConflictDialogue", true);
        ENABLE_HOSTILE_BORDER_DEFENSE = builder.comment("Allow hostile MindIds to defend territorial borders when the conflict system is active.")
                .define("enableHostileBorderDefense", true);
        // At the defaults, 20 kills at 5 nutrients each fill the 100 cap within one 60-second
        // window. Per the descriptions, setting either the reward or the cap to 0 disables this
        // income.
        CONFLICT_KILL_NUTRIENTS = builder
                .comment("Hive nutrients for an ordinary Spore unit killing another Mind's ordinary "
                        + "Spore unit during active CONFLICT. Exact killer Mind only; 0 disables.")
                .defineInRange("conflictKillNutrients", 5, 0, 1_000_000);
        CONFLICT_KILL_NUTRIENT_CAP = builder
                .comment("Maximum kill nutrients per Mind per saved fixed window, shared across dimensions. 0 disables.")
                .defineInRange("conflictKillNutrientCap", 100, 0, 1_000_000);
        CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS = builder
                .comment("Length of each saved fixed kill-reward window, starting at its first eligible kill. Default 60 seconds.")
                .defineInRange("conflictKillNutrientWindowSeconds", 60, 1, 86_400);
        // A double from 0.0 to 3.0, default 1.0.
        CONFLICT_INTENSITY_MULTIPLIER = builder.comment("Scales relation value changes only; it does not change which event categories qualify for war.")
                .defineInRange("conflictIntensityMultiplier", 1.0, 0.0, 3.0);
        // Defaults are a core of 32 and a warning radius of 64; both radii are range-checked
        // separately, and the spec does not order them.
        CONFLICT_CORE_RADIUS = builder.comment("Core territorial radius used by Mind relation pressure calculations.")
                .defineInRange("conflictCoreRadius", 32, 0, 512);
        CONFLICT_WARNING_RADIUS = builder.comment("Outer warning radius for territorial overlap. Values below the core radius are normalized at runtime.")
                .defineInRange("conflictWarningRadius", 64, 0, 1024);
        // At 2 per minute, a tension of 85 needs 12.5 quiet minutes to fall to 60.
        CONFLICT_TENSION_DECAY_PER_MINUTE = builder.comment("How much relation tension decays per minute when no new pressure is applied.")
                .defineInRange("conflictTensionDecayPerMinute", 2.0, 0.0, 100.0);
        // Hostile defaults to 60 and war to 85. Both accept 1 to 100 independently, so the spec
        // does not keep war above hostile.
        CONFLICT_HOSTILE_THRESHOLD = builder.comment("Tension threshold for the HOSTILE relation state.")
                .defineInRange("conflictHostileThreshold", 60, 1, 100);
        CONFLICT_WAR_THRESHOLD = builder.comment("Tension threshold for war qualification after a qualifying hostile event.")
                .defineInRange("conflictWarThreshold", 85, 1, 100);
        CONFLICT_TRUCE_MINIMUM_MINUTES = builder.comment("Minimum truce duration before normal hostility may resume.")
                .defineInRange("conflictTruceMinimumMinutes", 5.0, 0.1, 1440.0);
        // Closes the relations table. The timeout and the two damage limits that follow therefore
        // sit directly in the Mind Girl table.
        builder.pop();
        // A double in minutes from 0.1 to 1440.0, default 5.0.
        CONFLICT_TIMEOUT_MINUTES = builder
                .comment("不同 MindId 发生真实敌对行为后，多少分钟没有新的攻击会恢复中立。")
                .defineInRange("conflictTimeoutMinutes", 5.0, 0.1, 1440.0);
        // At 0.4, ten points of ordinary hostile Spore damage reach a Mind Girl as four.
        MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = builder
                .comment("冲突状态下，敌对 Spore 普通伤害对心智娘的倍率。0=免疫，1=完整伤害。")
                .defineInRange("mindGirlSporeDamageMultiplier", 0.4, 0.0, 1.0);
        // At 0.15 with the default 100 maximum health, one direct or percentage attack removes at
        // most 15 health.
        MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP = builder
                .comment("敌对 Spore 的直接改血/百分比攻击单次最多削减心智娘最大生命值的比例。")
                .defineInRange("mindGirlSporeDirectDamageCap", 0.15, 0.0, 1.0);
        // Closes the Mind Girl table, returning to the root.
        builder.pop();

        // The War table covers campaign phases, pressure, deployment, nutrient tiers, AI strategy
        // budgets and theater limits.
        builder.push("War");
        ENABLE_WAR_CAMPAIGN_ESCALATION = builder
                .comment("Enable staged campaign escalation after an authoritative Mind relation enters CONFLICT.")
                .define("enableWarCampaignEscalation", true);
        // The per-phase minimums of 60, 120, 180 and 240 seconds add up to 600, the same as the
        // warCalamityMinTotalSeconds default, so with defaults neither limit is tighter.
        WAR_MOBILIZATION_MIN_SECONDS = builder
                .comment("Minimum seconds in MOBILIZATION before SKIRMISH can be promoted.")
                .defineInRange("warMobilizationMinSeconds", 60, 0, 86_400);
        // The promotion pressures rise from 10 to 35, 80 and 150 by default. Each is range-checked
        // alone from 0 to 1e6, so the spec does not keep them ascending.
        WAR_MOBILIZATION_PROMOTION_PRESSURE = builder
                .comment("Pressure required to promote MOBILIZATION to SKIRMISH.")
                .defineInRange("warMobilizationPromotionPressure", 10.0, 0.0, 1.0e6);
        WAR_SKIRMISH_MIN_SECONDS = builder
                .comment("Minimum seconds in SKIRMISH before BATTLE can be promoted.")
                .defineInRange("warSkirmishMinSeconds", 120, 0, 86_400);
        WAR_SKIRMISH_PROMOTION_PRESSURE = builder
                .comment("Pressure required to promote SKIRMISH to BATTLE.")
                .defineInRange("warSkirmishPromotionPressure", 35.0, 0.0, 1.0e6);
        WAR_BATTLE_MIN_SECONDS = builder
                .comment("Minimum seconds in BATTLE before ESCALATION can be promoted.")
                .defineInRange("warBattleMinSeconds", 180, 0, 86_400);
        WAR_BATTLE_PROMOTION_PRESSURE = builder
                .comment("Pressure required to promote BATTLE to ESCALATION.")
                .defineInRange("warBattlePromotionPressure", 80.0, 0.0, 1.0e6);
        WAR_ESCALATION_MIN_SECONDS = builder
                .comment("Minimum seconds in ESCALATION before CALAMITY can be promoted.")
                .defineInRange("warEscalationMinSeconds", 240, 0, 86_400);
        WAR_ESCALATION_PROMOTION_PRESSURE = builder
                .comment("Pressure required to promote ESCALATION to CALAMITY.")
                .defineInRange("warEscalationPromotionPressure", 150.0, 0.0, 1.0e6);
        // An int from 0 to 86400 seconds.
        WAR_CALAMITY_MIN_TOTAL_SECONDS = builder
                .comment("Minimum total campaign age before CALAMITY phase may be reached.")
                .defineInRange("warCalamityMinTotalSeconds", 600, 0, 86_400);
        // After 300 idle seconds, decay of 10 per minute takes 30 pressure away over the next
        // three idle minutes.
        WAR_IDLE_DECAY_DELAY_SECONDS = builder
                .comment("Seconds without meaningful combat before campaign pressure starts decaying.")
                .defineInRange("warIdleDecayDelaySeconds", 300, 0, 86_400);
        WAR_PRESSURE_DECAY_PER_MINUTE = builder
                .comment("Campaign pressure removed per idle minute after the decay delay.")
                .defineInRange("warPressureDecayPerMinute", 10.0, 0.0, 1.0e6);
        // Each default regression threshold sits below the promotion threshold into that phase,
        // leaving gaps of 5, 10, 20 and 30. For example, SKIRMISH reaches BATTLE at 80 but BATTLE
        // falls back only below 25.
        ENABLE_WAR_PHASE_REGRESSION = builder
                .comment("Allow quiet campaigns to regress one phase at a time using hysteresis thresholds.")
                .define("enableWarPhaseRegression", true);
        // At most one regression per 120 seconds by default; 0 is accepted.
        WAR_REGRESSION_COOLDOWN_SECONDS = builder
                .comment("Minimum seconds between campaign phase regressions.")
                .defineInRange("warRegressionCooldownSeconds", 120, 0, 86_400);
        WAR_REGRESSION_CALAMITY_PRESSURE = builder
                .comment("Pressure below which CALAMITY may regress to ESCALATION.")
                .defineInRange("warRegressionCalamityPressure", 120.0, 0.0, 1.0e6);
        WAR_REGRESSION_ESCALATION_PRESSURE = builder
                .comment("Pressure below which ESCALATION may regress to BATTLE.")
                .defineInRange("warRegressionEscalationPressure", 60.0, 0.0, 1.0e6);
        WAR_REGRESSION_BATTLE_PRESSURE = builder
                .comment("Pressure below which BATTLE may regress to SKIRMISH.")
                .defineInRange("warRegressionBattlePressure", 25.0, 0.0, 1.0e6);
        WAR_REGRESSION_SKIRMISH_PRESSURE = builder
                .comment("Pressure below which SKIRMISH may regress to MOBILIZATION.")
                .defineInRange("warRegressionSkirmishPressure", 5.0, 0.0, 1.0e6);
        // With the default weights, one core destruction (40) counts the same as eight unit kills
        // (5 each) or forty unit attacks (1 each).
        WAR_PRESSURE_UNIT_ATTACK = builder
                .comment("Pressure weight for an effective cross-Mind unit attack.")
                .defineInRange("warPressureUnitAttack", 1.0, 0.0, 1.0e6);
        WAR_PRESSURE_UNIT_KILL = builder
                .comment("Pressure weight for an authoritative cross-Mind unit kill.")
                .defineInRange("warPressureUnitKill", 5.0, 0.0, 1.0e6);
        WAR_PRESSURE_MIND_GIRL_ATTACK = builder
                .comment("Pressure weight for an attack against a rival Mind Girl.")
                .defineInRange("warPressureMindGirlAttack", 12.0, 0.0, 1.0e6);
        WAR_PRESSURE_CORE_ATTACK = builder
                .comment("Pressure weight for an attack against a rival Mind core.")
                .defineInRange("warPressureCoreAttack", 15.0, 0.0, 1.0e6);
        WAR_PRESSURE_CORE_DESTROYED = builder
                .comment("Pressure weight for authoritative rival core destruction.")
                .defineInRange("warPressureCoreDestroyed", 40.0, 0.0, 1.0e6);
        // At the defaults, one side can deploy up to 4 units every 30 seconds, which is 8 per
        // minute. A batch of 0 is accepted.
        WAR_DEPLOYMENT_INTERVAL_SECONDS = builder
                .comment("Minimum seconds between autonomous war deployment batches for one side of a campaign.")
                .defineInRange("warDeploymentIntervalSeconds", 30, 0, 86_400);
        WAR_DEPLOYMENT_MAX_BATCH = builder
                .comment("Maximum number of newly spawned units in one autonomous war deployment batch.")
                .defineInRange("warDeploymentMaxBatch", 4, 0, 64);
        // A double from 0.0 to 1.0, default 0.4; ten Spore damage against a core becomes four.
        MIND_CORE_SPORE_DAMAGE_MULTIPLIER = builder
                .comment("Normal Spore-caused damage multiplier against real Mind cores. Player and environment damage are unchanged.")
                .defineInRange("mindCoreSporeDamageMultiplier", 0.4, 0.0, 1.0);
        // With the defaults, autonomous core attacks are allowed in 30 of every 180 campaign
        // seconds, one sixth of the time.
        WAR_CORE_ASSAULT_WINDOW_SECONDS = builder
                .comment("Seconds per interval when autonomous accepted SIEGE_CORE plans may attack cores. Explicit player core orders still obey recovery protection.")
                .defineInRange("warCoreAssaultWindowSeconds", 30, 0, 3600);
        WAR_CORE_ASSAULT_INTERVAL_SECONDS = builder
                .comment("Campaign-clock interval between autonomous core assault windows; ordinary front battles continue between windows.")
                .defineInRange("warCoreAssaultIntervalSeconds", 180, 1, 86_400);
        // The grace lasts 180 seconds, and the withdrawal radius is 64 blocks; both allow 0.
        WAR_RECOVERY_GRACE_SECONDS = builder
                .comment("Seconds after either Mind core recovers during which both sides cannot target or damage the other core.")
                .defineInRange("warRecoveryGraceSeconds", 180, 0, 3600);
        WAR_RECOVERY_SAFE_RADIUS = builder
                .comment("Radius in blocks that autonomous rival units withdraw from a destroyed Mind core.")
                .defineInRange("warRecoverySafeRadius", 64, 0, 256);
        // The tier thresholds default to 20, 50, 100, 200 and 400 nutrients. Each accepts 0 to
        // 1000000 on its own, so ascending order is not enforced here.
        WAR_NUTRIENT_TIER_1 = builder
                .comment("Mind nutrient threshold for military Tier 1.")
                .defineInRange("warNutrientTier1", 20, 0, 1_000_000);
        WAR_NUTRIENT_TIER_2 = builder
                .comment("Mind nutrient threshold for military Tier 2.")
                .defineInRange("warNutrientTier2", 50, 0, 1_000_000);
        WAR_NUTRIENT_TIER_3 = builder
                .comment("Mind nutrient threshold for military Tier 3.")
                .defineInRange("warNutrientTier3", 100, 0, 1_000_000);
        WAR_NUTRIENT_TIER_4 = builder
                .comment("Mind nutrient threshold for military Tier 4.")
                .defineInRange("warNutrientTier4", 200, 0, 1_000_000);
        WAR_NUTRIENT_TIER_5 = builder
                .comment("Mind nutrient threshold for military Tier 5 / war calamity eligibility.")
                .defineInRange("warNutrientTier5", 400, 0, 1_000_000);
        // A toggle only; its description puts the phase and resource checks elsewhere.
        ENABLE_WAR_CALAMITIES = builder
                .comment("Allow autonomous WAR-purpose calamities after all phase/resource checks pass.")
                .define("enableWarCalamities", true);
        // The range of 1 to 120 minutes is wider than the 1 to 60 of calamityCooldownMinutes; both
        // default to 50.
        WAR_CALAMITY_COOLDOWN_MINUTES = builder
                .comment(
                        "Minutes between autonomous WAR calamity cultivations per Mind; "
                                + "independent of player-requested calamity cooldown."
                )
                .defineInRange("warCalamityCooldownMinutes", 50, 1, 120);
        // At the default of 2.0, a relation penalty of 10 becomes 20 when a truce is broken.
        BREAK_TRUCE_PENALTY_MULTIPLIER = builder
                .comment("Multiplier applied to relation penalties when an authorized declaration deliberately breaks TRUCE.")
                .defineInRange("breakTrucePenaltyMultiplier", 2.0, 0.0, 10.0);
        // Off by default. The five tier lists below are empty by default and are only checked for
        // String elements.
        ENABLE_ADVANCED_WAR_UNIT_TIERS = builder
                .comment("Enable server-defined overrides for WAR-only T1-T5 unit assignment.")
                .define("enableAdvancedWarUnitTiers", false);
        // Per the descriptions, an ID that appears in several tier lists takes the highest tier.
        WAR_TIER_1_UNITS = builder
                .comment("Advanced WAR Tier 1 entity IDs. Highest configured tier wins on duplicates.")
                .defineListAllowEmpty("warTier1Units", List.of(), obj -> obj instanceof String);
        WAR_TIER_2_UNITS = builder
                .comment("Advanced WAR Tier 2 entity IDs. Highest configured tier wins on duplicates.")
                .defineListAllowEmpty("warTier2Units", List.of(), obj -> obj instanceof String);
        WAR_TIER_3_UNITS = builder
                .comment("Advanced WAR Tier 3 entity IDs. Highest configured tier wins on duplicates.")
                .defineListAllowEmpty("warTier3Units", List.of(), obj -> obj instanceof String);
        WAR_TIER_4_UNITS = builder
                .comment("Advanced WAR Tier 4 entity IDs. Highest configured tier wins on duplicates.")
                .defineListAllowEmpty("warTier4Units", List.of(), obj -> obj instanceof String);
        WAR_TIER_5_UNITS = builder
                .comment("Advanced WAR Tier 5 entity IDs. Highest configured tier wins on duplicates.")
                .defineListAllowEmpty("warTier5Units", List.of(), obj -> obj instanceof String);
        // Defaults to true; the theater covers nodes, fronts, plans and detachments.
        ENABLE_STRATEGIC_WAR_THEATER = builder
                .comment("Enable strategic nodes, fronts, plans, and detachments for CONFLICT campaigns.")
                .define("enableStrategicWarTheater", true);
        // Defaults to false, so no provider strategy requests happen unless a server opts in.
        ENABLE_WAR_AI_STRATEGY = builder
                .comment(
                        "Allow the optional external AI provider to reconsider war strategy. "
                                + "When disabled, relations, campaigns, native targeting and deterministic "
                                + "deployments continue without WAR_STRATEGY token usage."
                )
                .define("enableWarAIStrategy", false);
        // Defaults to true; the two entries that follow set its step interval and its per-tick
        // campaign limit.
        ENABLE_BACKGROUND_WAR_SIMULATION = builder
                .comment("Advance bounded abstract war fronts while their chunks are unloaded.")
                .define("enableBackgroundWarSimulation", true);
        // An int from 5 to 3600 seconds, default 60.
        BACKGROUND_WAR_INTERVAL_SECONDS = builder
                .comment("Seconds between unloaded-front background simulation steps.")
                .defineInRange("backgroundWarIntervalSeconds", 60, 5, 3600);
        // From 1 to 64 campaigns per server tick, default 2.
        BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK = builder
                .comment("Maximum background campaigns processed during one server tick.")
                .defineInRange("backgroundWarMaxCampaignsPerTick", 2, 1, 64);
        // The value type WarBlockDamageMode comes from the same package; the default is
        // ENEMY_WAR_ASSETS_ONLY.
        WAR_BLOCK_DAMAGE_MODE = builder
                .comment("Block effects allowed for SporeAI theater actions.")
                .defineEnum(
                        "warBlockDamageMode",
                        WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY
                );
        // Blocks from 16 to 2048, default 256.
        WAR_SUPPLY_LINK_DISTANCE = builder
                .comment("Maximum block distance between candidate friendly supply nodes.")
                .defineInRange("warSupplyLinkDistance", 256, 16, 2048);
        // From 5 to 3600 seconds, default 60.
        WAR_NODE_CAPTURE_SECONDS = builder
                .comment("Seconds of sustained local control required to capture a non-core node.")
                .defineInRange("warNodeCaptureSeconds", 60, 5, 3600);
        // At the defaults of 3 fronts and 24 units per side per front, one campaign can have at
        // most 144 loaded detachment entities across both sides.
        WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN = builder
                .comment("Maximum simultaneous active fronts in one campaign.")
                .defineInRange("warMaxActiveFrontsPerCampaign", 3, 1, 16);
        WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT = builder
                .comment("Maximum loaded detachment entities per side on one front.")
                .defineInRange("warMaxLoadedUnitsPerSidePerFront", 24, 1, 128);
        // 0 is accepted. The default of 5 seconds groups one Mind's event burst into a single
        // decision.
        WAR_AI_EVENT_COALESCE_SECONDS = builder
                .comment(
                        "Seconds used to combine an exact Mind's burst of war events into one provider "
                                + "decision. Player orders remain immediate; increasing this reduces "
                                + "request bursts but delays autonomous reactions."
                )
                .defineInRange("warAiEventCoalesceSeconds", 5, 0, 60);
        // The default base of 300 seconds and the quiet backoff ceiling of 1800 seconds differ by
        // a factor of six.
        WAR_STRATEGY_DECISION_INTERVAL_SECONDS = builder
                .comment(
                        "Base seconds between autonomous strategy reconsiderations. Increasing this "
                                + "reduces WAR_STRATEGY token use but makes provider-guided changes less frequent."
                )
                .defineInRange("warStrategyDecisionIntervalSeconds", 300, 10, 3600);
        WAR_AI_QUIET_BACKOFF_MAX_SECONDS = builder
                .comment(
                        "Maximum seconds between provider reconsiderations while authoritative war "
                                + "facts remain unchanged. Increasing this reduces quiet-war token use."
                )
                .defineInRange("warAiQuietBackoffMaxSeconds", 1800, 10, 7200);
        // With both defaults reached, 24000 tokens over 12 requests averages 2000 tokens per
        // request. Either limit can be set to 0 separately.
        WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR = builder
                .comment(
                        "Maximum admitted WAR_STRATEGY provider requests per exact Mind in a rolling "
                                + "game-time hour. 0 disables this ceiling."
                )
                .defineInRange("warAiMaxRequestsPerMindPerHour", 12, 0, 10000);
        WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR = builder
                .comment(
                        "Maximum estimated and reconciled WAR_STRATEGY tokens per exact Mind in a "
                                + "rolling game-time hour. 0 disables this ceiling. External war AI "
                                + "can consume substantial tokens; disable enableWarAIStrategy to "
                                + "guarantee zero WAR_STRATEGY provider use."
                )
                .defineInRange("warAiTokenBudgetPerMindPerHour", 24_000, 0, 100_000_000);
        // Whole minutes from 1 to 1440, default 20.
        WAR_STALEMATE_MINUTES = builder
                .comment("Minutes without progress before a stalemate outcome becomes legal.")
                .defineInRange("warStalemateMinutes", 20, 1, 1440);
        // A double from 0.5 to 1.0. At 0.7, holding 7 of 10 supplied nodes meets the share.
        WAR_TERRITORIAL_VICTORY_SHARE = builder
                .comment("Supplied-node share required to apply territorial surrender pressure.")
                .defineInRange("warTerritorialVictoryShare", 0.7D, 0.5D, 1.0D);
        WAR_TERRITORIAL_VICTORY_HOLD_MINUTES = builder
                .comment("Minutes the required territorial share must be held continuously.")
                .defineInRange("warTerritorialVictoryHoldMinutes", 5, 1, 1440);
        // Closes War, returning to the root path.
        builder.pop();
        // Runs after the War pop, so any entry WarCoreRaidConfig defines without pushing lands at
        // the root. It must leave the path balanced before build.
        WarCoreRaidConfig.register(builder);

        // Freezes every definition above into the spec these handles belong to.
        SPEC = builder.build();
    }

    /**
     * These handles are declared after the static block that assigns them, which Java allows for
     * assignment by simple name. Each final must be assigned exactly once in that block. Their
     * declaration order has no effect on the file, whose layout follows the define calls.
     */
    public static final ForgeConfigSpec.ConfigValue<String> REPLY_LANGUAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AI;
    public static final ForgeConfigSpec.BooleanValue ENABLE_ACTIVE_CHAT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CHAT;
    public static final ForgeConfigSpec.EnumValue<MindReplyColor> MIND_REPLY_COLOR;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SUMMON;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MULTIPLAYER;
    public static final ForgeConfigSpec.BooleanValue DYNAMIC_FAVORED_PLAYER;
    /**
     * Defined in the DeepSeek table, like API_KEY, API_URL and MODEL below it.
     */
    public static final ForgeConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET;
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> API_URL;
    public static final ForgeConfigSpec.ConfigValue<String> MODEL;
    public static final ForgeConfigSpec.BooleanValue THINKING_ENABLED;
    public static final ForgeConfigSpec.IntValue REASONING_EFFORT;
    public static final ForgeConfigSpec.IntValue MEMORY_CONTEXT_LIMIT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MEMORY_PERSISTENCE;
    public static final ForgeConfigSpec.BooleanValue SHOW_FAILURE_REASON;
    public static final ForgeConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AFFECTION;
    /**
     * An IntValue, while the two affection bounds that follow are DoubleValues.
     */
    public static final ForgeConfigSpec.IntValue INITIAL_AFFECTION;
    public static final ForgeConfigSpec.DoubleValue MIN_AFFECTION;
    public static final ForgeConfigSpec.DoubleValue MAX_AFFECTION;
    public static final ForgeConfigSpec.BooleanValue LOCK_AFFECTION;
    public static final ForgeConfigSpec.BooleanValue MIND_GIRL_HOSTILE_BELOW_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue PROTO_HOSTILE_BELOW_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue PROTO_PROVOCATION_PURSUIT_ENABLED;
    public static final ForgeConfigSpec.IntValue PROTO_PURSUIT_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.IntValue PROTO_PURSUIT_MAX_UNITS;
    /**
     * The wildcard list type matches what defineListAllowEmpty returns; the same shape is used for
     * every list entry here.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PROTO_PURSUIT_UNITS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_MULTIPLE_MIND_GIRL_ROMANCE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BUFF_BLACKLIST;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALLOWED_SUMMONS;
    public static final ForgeConfigSpec.BooleanValue AFFECTION_AFFECTS_SUMMON;
    public static final ForgeConfigSpec.BooleanValue AFFECTION_AFFECTS_TRACKING;
    public static final ForgeConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PLAYER_DEATH_DROP_RECOVERY;
    public static final ForgeConfigSpec.IntValue SPORE_IMMUNITY_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOME_PROTECTION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SPORE_MOUNTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MOUNT_SKILLS;
    public static final ForgeConfigSpec.BooleanValue HIDE_MOUNT_IN_FIRST_PERSON;
    public static final ForgeConfigSpec.IntValue HOME_PROTECTION_RADIUS;
    public static final ForgeConfigSpec.IntValue CALAMITY_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.IntValue LETHAL_RESCUE_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.IntValue HELPER_FOLLOW_DISTANCE;
    public static final ForgeConfigSpec.IntValue CALAMITY_GUARD_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES;
    public static final ForgeConfigSpec.IntValue HELPER_IDLE_DESPAWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AUTO_PROTECT_SUMMON;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PLAYER_TRACKING;
    public static final ForgeConfigSpec.IntValue TRACKING_SAMPLE_SECONDS;
    public static final ForgeConfigSpec.IntValue HUNTING_CYCLE_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<String> PERSONALITY;
    public static final ForgeConfigSpec.IntValue THINK_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.BooleanValue AUTO_CREATE_PROTO;
    public static final ForgeConfigSpec.IntValue MAX_MIND_COUNT;
    public static final ForgeConfigSpec.IntValue MAX_REVIVE_COUNT;
    public static final ForgeConfigSpec.IntValue SUMMON_COOLDOWN;
    public static final ForgeConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES;
    public static final ForgeConfigSpec.IntValue MAX_OVERDRAFT_POINTS;
    public static final ForgeConfigSpec.IntValue INITIAL_INFECTION_POINTS;
    public static final ForgeConfigSpec.DoubleValue MIND_DRIVE_STRESS_PER_NUTRIENT;
    public static final ForgeConfigSpec.DoubleValue MIND_DRIVE_MAX_STRESS_SU;
    public static final ForgeConfigSpec.IntValue MAX_SIMULTANEOUS_HAND_CRANKS;
    public static final ForgeConfigSpec.EnumValue<RescueMode> LETHAL_RESCUE_MODE;
    public static final ForgeConfigSpec.DoubleValue LETHAL_RESCUE_COOLDOWN_MINUTES;
    /**
     * Kept alongside WORLD_MIND_REBIRTH_MINUTES below; the two are defined as separate entries.
     */
    public static final ForgeConfigSpec.DoubleValue PERMADEATH_REBIRTH_MINUTES;
    public static final ForgeConfigSpec.EnumValue<TeleportDestination> LETHAL_RESCUE_TELEPORT_DESTINATION;
    public static final ForgeConfigSpec.IntValue LETHAL_RESCUE_TELEPORT_RADIUS;
    public static final ForgeConfigSpec.DoubleValue HIBERNATION_MINUTES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WORLD_MIND_REBIRTH;
    /**
     * Generic over MindLifecycleRules.WorldRebirthMode, from the same package.
     */
    public static final ForgeConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode>
            WORLD_MIND_REBIRTH_MODE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MIND_REBIRTH_MINUTES;
    public static final ForgeConfigSpec.IntValue COST_SUMMON_ENCHANTER;
    public static final ForgeConfigSpec.IntValue COST_ENCHANT_PER_LEVEL;
    public static final ForgeConfigSpec.IntValue COST_CALAMITY_BASE;
    public static final ForgeConfigSpec.IntValue CALAMITY_WOMB_MINIMUM_NUTRIENTS;
    public static final ForgeConfigSpec.BooleanValue PLAYER_CALAMITY_SKIP_CULTIVATION;
    public static final ForgeConfigSpec.IntValue CALAMITY_NUTRIENT_PER_BIOMASS;
    public static final ForgeConfigSpec.IntValue COST_BUFF_BASE;
    public static final ForgeConfigSpec.IntValue COST_LETHAL_RESCUE;
    public static final ForgeConfigSpec.IntValue COST_ITEM_MULTIPLIER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> UNIT_BASE_COSTS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> UNIT_TACTICAL_ROLE_OVERRIDES;
    public static final ForgeConfigSpec.IntValue DEFAULT_UNIT_BASE_COST;
    public static final ForgeConfigSpec.DoubleValue COST_UNIT_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue UI_POS_X;
    public static final ForgeConfigSpec.IntValue UI_POS_Y;
    public static final ForgeConfigSpec.BooleanValue ENABLE_METAMORPHOSIS;
    public static final ForgeConfigSpec.IntValue METAMORPHOSIS_AFFECTION_REQ;
    public static final ForgeConfigSpec.DoubleValue METAMORPHOSIS_COCOON_MINUTES;
    public static final ForgeConfigSpec.IntValue METAMORPHOSIS_COCOON_HEALTH;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_MAX_HEALTH;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_FOLLOW_SPEED;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_START_FOLLOW_DIST;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_STOP_FOLLOW_DIST;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_TELEPORT_DIST;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_FARM_RADIUS;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_INVENTORY_MAX_PAGES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TOTEM_PERMADEATH_RESCUE;
    public static final ForgeConfigSpec.BooleanValue MIND_GIRL_AUTO_HEAL_ENABLED;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_AUTO_HEAL_COST;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_AUTO_HEAL_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_JEALOUSY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_TERRITORIAL_CONFLICT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_DIALOGUE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOSTILE_BORDER_DEFENSE;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENTS;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_CAP;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_INTENSITY_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue CONFLICT_CORE_RADIUS;
    public static final ForgeConfigSpec.IntValue CONFLICT_WARNING_RADIUS;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE;
    /**
     * Defined in the Mind Girl table, after the relations table has been popped.
     */
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TIMEOUT_MINUTES;
    public static final ForgeConfigSpec.IntValue CONFLICT_HOSTILE_THRESHOLD;
    public static final ForgeConfigSpec.IntValue CONFLICT_WAR_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TRUCE_MINIMUM_MINUTES;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MIND_CORE_SPORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue WAR_CORE_ASSAULT_WINDOW_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_CORE_ASSAULT_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_CAMPAIGN_ESCALATION;
    public static final ForgeConfigSpec.IntValue WAR_MOBILIZATION_MIN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_MOBILIZATION_PROMOTION_PRESSURE;
    public static final ForgeConfigSpec.IntValue WAR_SKIRMISH_MIN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_SKIRMISH_PROMOTION_PRESSURE;
    public static final ForgeConfigSpec.IntValue WAR_BATTLE_MIN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_BATTLE_PROMOTION_PRESSURE;
    public static final ForgeConfigSpec.IntValue WAR_ESCALATION_MIN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_ESCALATION_PROMOTION_PRESSURE;
    public static final ForgeConfigSpec.IntValue WAR_CALAMITY_MIN_TOTAL_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_IDLE_DECAY_DELAY_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_DECAY_PER_MINUTE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_PHASE_REGRESSION;
    public static final ForgeConfigSpec.IntValue WAR_REGRESSION_COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WAR_REGRESSION_CALAMITY_PRESSURE;
    public static final ForgeConfigSpec.DoubleValue WAR_REGRESSION_ESCALATION_PRESSURE;
    public static final ForgeConfigSpec.DoubleValue WAR_REGRESSION_BATTLE_PRESSURE;
    public static final ForgeConfigSpec.DoubleValue WAR_REGRESSION_SKIRMISH_PRESSURE;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_UNIT_ATTACK;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_UNIT_KILL;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_MIND_GIRL_ATTACK;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_CORE_ATTACK;
    public static final ForgeConfigSpec.DoubleValue WAR_PRESSURE_CORE_DESTROYED;
    public static final ForgeConfigSpec.IntValue WAR_DEPLOYMENT_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_DEPLOYMENT_MAX_BATCH;
    public static final ForgeConfigSpec.IntValue WAR_RECOVERY_GRACE_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_RECOVERY_SAFE_RADIUS;
    public static final ForgeConfigSpec.IntValue WAR_NUTRIENT_TIER_1;
    public static final ForgeConfigSpec.IntValue WAR_NUTRIENT_TIER_2;
    public static final ForgeConfigSpec.IntValue WAR_NUTRIENT_TIER_3;
    public static final ForgeConfigSpec.IntValue WAR_NUTRIENT_TIER_4;
    public static final ForgeConfigSpec.IntValue WAR_NUTRIENT_TIER_5;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_CALAMITIES;
    public static final ForgeConfigSpec.IntValue WAR_CALAMITY_COOLDOWN_MINUTES;
    public static final ForgeConfigSpec.DoubleValue BREAK_TRUCE_PENALTY_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_ADVANCED_WAR_UNIT_TIERS;
    /**
     * The five tier list handles match the five warTier*Units definitions one for one.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            WAR_TIER_1_UNITS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            WAR_TIER_2_UNITS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            WAR_TIER_3_UNITS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            WAR_TIER_4_UNITS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            WAR_TIER_5_UNITS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_STRATEGIC_WAR_THEATER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_AI_STRATEGY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BACKGROUND_WAR_SIMULATION;
    public static final ForgeConfigSpec.IntValue BACKGROUND_WAR_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.IntValue BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK;
    public static final ForgeConfigSpec.EnumValue<WarBlockDamageMode> WAR_BLOCK_DAMAGE_MODE;
    public static final ForgeConfigSpec.IntValue WAR_SUPPLY_LINK_DISTANCE;
    public static final ForgeConfigSpec.IntValue WAR_NODE_CAPTURE_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN;
    public static final ForgeConfigSpec.IntValue WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT;
    public static final ForgeConfigSpec.IntValue WAR_AI_EVENT_COALESCE_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_STRATEGY_DECISION_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_AI_QUIET_BACKOFF_MAX_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR;
    public static final ForgeConfigSpec.IntValue WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR;
    public static final ForgeConfigSpec.IntValue WAR_STALEMATE_MINUTES;
    public static final ForgeConfigSpec.DoubleValue WAR_TERRITORIAL_VICTORY_SHARE;
    /**
     * Last handle; it is defined in the War table just before that table is popped.
     */
    public static final ForgeConfigSpec.IntValue WAR_TERRITORIAL_VICTORY_HOLD_MINUTES;}
