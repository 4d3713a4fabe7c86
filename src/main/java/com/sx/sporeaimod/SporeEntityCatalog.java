package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.sx.sporeaimod.ai.AIActionCapability;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Every spore:* entity the game registered (scanned once at common setup), matching of loose ids
 * and names to them, display names, and the unit catalogue handed to the AI.
 */
public final class SporeEntityCatalog {
    /** The catalogue text for the prompt, how many units it lists, and the unit the query named. */
    public record AiCatalogSelection(String text, int count, String explicitUnitId) {
        public AiCatalogSelection {
            text = text == null ? "" : text;
            explicitUnitId = explicitUnitId == null ? "" : explicitUnitId;
        }

        public AiCatalogSelection(String text, int count) {
            this(text, count, "");
        }
    }

    private static volatile List<String> scannedIds = List.of();

    private SporeEntityCatalog() {
    }

    /** Collects the spore:* ids of the entity registry, sorted. */
    public static void scan() {
        TreeSet<String> ids = new TreeSet<>();
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id != null && "spore".equals(id.m_135827_())) ids.add(id.toString());
        }
        scannedIds = List.copyOf(ids);
    }

    /**
     * The registered spore:* id a loose answer means: an exact id, a bare path ("Knight"), a
     * display name, or a unique id containing the text. Without a match the trimmed, lower-cased
     * text is returned as it is (so "true" stays "true"); null or blank gives "".
     */
    public static String fuzzyMatchId(String raw) {
        if (raw == null) return "";
        String text = raw.trim().toLowerCase(Locale.ROOT)
                .replace('：', ':').replaceAll("^[\"'`\\[(（【]+|[\"'`\\])）】]+$", "").trim();
        if (text.isEmpty()) return "";
        Set<String> known = knownIds();
        if (known.contains(text)) return text;
        String path = text.contains(":") ? text.substring(text.indexOf(':') + 1) : text;
        path = path.replace(' ', '_').replace('-', '_');
        if (known.contains("spore:" + path)) return "spore:" + path;
        for (String id : known) {
            String name = translatedName(id);
            if (name != null && name.toLowerCase(Locale.ROOT).equals(text)) return id;
        }
        if (path.length() >= 4) {
            String only = null;
            for (String id : known) {
                if (!id.substring(id.indexOf(':') + 1).contains(path)) continue;
                if (only != null) return text;
                only = id;
            }
            if (only != null) return only;
        }
        return text;
    }

    /** The entity's translated name where the registry knows it, else the id as plain text. */
    public static Component displayName(String id) {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        ResourceLocation loc = ResourceLocation.m_135820_(clean);
        if (loc == null || !BuiltInRegistries.f_256780_.m_7804_(loc)) return Component.m_237113_(clean);
        return Component.m_237115_(BuiltInRegistries.f_256780_.m_7745_(loc).m_20675_());
    }

    /** The first deployable unit a text names (by id, path or display name), or "". */
    public static String resolveAllowedUnitMention(String text) {
        List<String> mentioned = mentions(text, summonableIds());
        return mentioned.isEmpty() ? "" : mentioned.get(0);
    }

    /**
     * Up to limit units for the prompt: first those the query names, then, by capability, the
     * calamities (CALAMITY) and the deployable units (SUMMON, or no capability at all), cheapest
     * first with one of each tactical role ahead of the rest.
     */
    public static AiCatalogSelection selectAiCatalog(String query, int limit,
                                                    Set<AIActionCapability> capabilities) {
        int max = Math.max(1, limit);
        Set<AIActionCapability> caps = capabilities == null ? Set.of() : capabilities;
        boolean calamityAsked = caps.contains(AIActionCapability.CALAMITY);
        boolean summonAsked = caps.contains(AIActionCapability.SUMMON) || !calamityAsked;
        List<String> summonable = summonableIds();
        List<String> calamities = calamityIds();
        List<String> pool = new ArrayList<>();
        if (calamityAsked) pool.addAll(calamities);
        if (summonAsked) pool.addAll(summonable);

        LinkedHashSet<String> chosen = new LinkedHashSet<>(mentions(query, pool));
        String explicit = chosen.isEmpty() ? "" : chosen.iterator().next();
        if (calamityAsked) fill(chosen, calamities, max);
        if (summonAsked) {
            List<String> byCost = new ArrayList<>(summonable);
            byCost.sort(Comparator.comparingInt(UnitNutrientCostService::cost).thenComparing(id -> id));
            Set<UnitTacticalRole> seen = new LinkedHashSet<>();
            for (String id : byCost) {
                if (chosen.size() >= max) break;
                if (seen.add(UnitTacticalRoleResolver.effectiveRole(id))) chosen.add(id);
            }
            fill(chosen, byCost, max);
        }
        if (chosen.isEmpty()) return new AiCatalogSelection("", 0, "");

        StringBuilder text = new StringBuilder("========== 【孢子图鉴（unit / wish_calamity 只能填这里的精确实体ID）】 ==========\n");
        int count = 0;
        for (String id : chosen) {
            if (count >= max) break;
            boolean calamity = CalamityDeploymentService.isKnownCalamityId(id);
            String name = translatedName(id);
            text.append("- ").append(id);
            if (name != null) text.append("｜").append(name);
            if (calamity) {
                text.append("｜灾厄（填 wish_calamity）");
            } else {
                text.append("｜单价 ").append(HiveBrain.INSTANCE.getDeploymentCost(id)).append(" 养分｜")
                        .append(UnitTacticalRoleResolver.effectiveRole(id).name());
            }
            text.append('\n');
            count++;
        }
        return new AiCatalogSelection(text.toString(), count, explicit);
    }

    private static void fill(Set<String> chosen, List<String> source, int max) {
        for (String id : source) {
            if (chosen.size() >= max) return;
            chosen.add(id);
        }
    }

    /** Scanned ids together with the built-in deployable units. */
    private static Set<String> knownIds() {
        TreeSet<String> ids = new TreeSet<>(scannedIds);
        ids.addAll(SporeUnitCatalog.deployableUnitIds());
        return ids;
    }

    /** Deployable units the entity registry knows, in catalogue order. */
    private static List<String> summonableIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>(SporeUnitCatalog.deployableUnitIds());
        ids.addAll(scannedIds);
        return ids.stream().filter(SporeUnitCatalog::isDeployableUnit).filter(SporeEntityCatalog::registered).toList();
    }

    private static List<String> calamityIds() {
        return scannedIds.stream().filter(CalamityDeploymentService::isKnownCalamityId)
                .filter(SporeEntityCatalog::registered).toList();
    }

    private static boolean registered(String id) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc != null && BuiltInRegistries.f_256780_.m_7804_(loc);
    }

    /** The name the host's language gives the entity, or null while it is only the key. */
    private static String translatedName(String id) {
        Component name = displayName(id);
        String text = name.getString();
        if (text == null || text.isBlank() || text.equals(id)) return null;
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        if (loc != null && text.equals("entity." + loc.m_135827_() + "." + loc.m_135815_())) return null;
        return text;
    }

    /** Candidates named in the text, ordered by where they first appear. */
    private static List<String> mentions(String text, List<String> candidates) {
        if (text == null || text.isBlank()) return List.of();
        String lower = text.toLowerCase(Locale.ROOT);
        List<int[]> found = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String id : candidates) {
            int at = lower.indexOf(id);
            String path = id.substring(id.indexOf(':') + 1);
            var matcher = Pattern.compile("(?<![a-z0-9_])" + Pattern.quote(path) + "(?![a-z0-9_])").matcher(lower);
            if (matcher.find() && (at < 0 || matcher.start() < at)) at = matcher.start();
            String name = translatedName(id);
            if (name != null) {
                int byName = lower.indexOf(name.toLowerCase(Locale.ROOT));
                if (byName >= 0 && (at < 0 || byName < at)) at = byName;
            }
            if (at >= 0 && !ids.contains(id)) {
                found.add(new int[] {at, ids.size()});
                ids.add(id);
            }
        }
        found.sort(Comparator.comparingInt(entry -> entry[0]));
        return found.stream().map(entry -> ids.get(entry[1])).toList();
    }
}
