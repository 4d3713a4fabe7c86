package com.sx.sporeaimod;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads what an earned advancement means to the hive: recipe unlocks (affection only), technical
 * ones to ignore, and how strong the rest are (1 to 10), judged by the advancement id.
 */
public final class AdvancementAnalyzer {
    /** Vanilla milestones by path; anything else counts 5, or 3 for the first story steps. */
    private static final Map<String, Integer> INTENSITY = Map.ofEntries(
            Map.entry("end/kill_dragon", 10),
            Map.entry("end/respawn_dragon", 9),
            Map.entry("nether/create_full_beacon", 9),
            Map.entry("nether/all_effects", 9),
            Map.entry("nether/all_potions", 9),
            Map.entry("adventure/kill_all_mobs", 9),
            Map.entry("adventure/adventuring_time", 9),
            Map.entry("husbandry/balanced_diet", 9),
            Map.entry("husbandry/complete_catalogue", 9),
            Map.entry("nether/summon_wither", 8),
            Map.entry("nether/create_beacon", 8),
            Map.entry("end/elytra", 8),
            Map.entry("adventure/totem_of_undying", 8),
            Map.entry("story/enter_the_end", 8),
            Map.entry("story/cure_zombie_villager", 7),
            Map.entry("story/enter_the_nether", 7),
            Map.entry("story/mine_diamond", 7),
            Map.entry("story/enchant_item", 7),
            Map.entry("nether/obtain_ancient_debris", 7),
            Map.entry("nether/find_fortress", 7),
            Map.entry("end/enter_end_gateway", 7),
            Map.entry("story/mine_stone", 3),
            Map.entry("story/upgrade_tools", 3),
            Map.entry("story/smelt_iron", 3));

    private static final String[] IMPORTANT_RECIPE_WORDS = {
            "diamond", "netherite", "beacon", "enchanting_table", "anvil", "brewing_stand", "end_crystal",
            "conduit", "respawn_anchor", "shulker_box"};

    private AdvancementAnalyzer() {
    }

    public static boolean isRecipeAdvancement(Advancement advancement) {
        ResourceLocation id = idOf(advancement);
        return id != null && id.m_135815_().startsWith("recipes/");
    }

    /** Recipes of rare materials and late-game blocks. */
    public static boolean isImportantRecipe(Advancement advancement) {
        ResourceLocation id = idOf(advancement);
        if (id == null) return false;
        String path = id.m_135815_();
        for (String word : IMPORTANT_RECIPE_WORDS) {
            if (path.contains(word)) return true;
        }
        return false;
    }

    /** Tab roots, this mod's own achievements, and ids without a path are not reported. */
    public static boolean shouldIgnore(Advancement advancement) {
        ResourceLocation id = idOf(advancement);
        if (id == null) return true;
        String path = id.m_135815_();
        return path.isEmpty() || path.equals("root") || path.endsWith("/root")
                || "spore_ai".equals(id.m_135827_());
    }

    /** The event for the hive, or null for recipes and ignored advancements. */
    public static HiveEvent analyze(Advancement advancement, long gameTime) {
        if (isRecipeAdvancement(advancement) || shouldIgnore(advancement)) return null;
        ResourceLocation id = idOf(advancement);
        String path = id.m_135815_();
        int intensity = "minecraft".equals(id.m_135827_()) ? INTENSITY.getOrDefault(path, 5) : 5;
        String weight = intensity >= 9 ? "这是极其罕见的重大里程碑。"
                : intensity >= 7 ? "这是一次重要的成长。" : "这是一次普通的进展。";
        String description = "【成就事件】玩家刚刚获得了进度 " + id + "。" + weight
                + "只有与当前对话相关时才需要回应。";
        // Major milestones are urgent, so a second one close behind is not deduplicated away.
        return new HiveEvent(HiveEvent.Type.PLAYER_ADVANCEMENT, gameTime, description, intensity, intensity >= 9);
    }

    private static ResourceLocation idOf(Advancement advancement) {
        return advancement == null ? null : advancement.m_138327_();
    }
}
