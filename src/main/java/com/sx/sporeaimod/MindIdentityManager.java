package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Which entity is which mind. A mind's body (Proto, mind girl, cocoon, tumour) carries its MindId in
 * its persistent data; helpers carry the MindId they serve and the player who commands them. Each
 * player talks to one active mind, bound by hand or, in a world with a single living mind, by default.
 */
public final class MindIdentityManager {
    public static final String MIND_ID_KEY = "spore_ai_mind_id";
    public static final String HELPER_MIND_KEY = "spore_ai_helper_mind_id";
    public static final String HELPER_OWNER_KEY = "spore_ai_helper_owner";
    /** Persistent flag of a mind's hive tumour (its core while it regrows). */
    public static final String HIVE_TUMOR_KEY = "spore_ai_hive_tumor";
    public static final String HELPER_TAG = "spore_helper";

    private MindIdentityManager() {
    }

    // ---------------------------------------------------------------- mind bodies

    public static boolean isMindEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof HumanoidMindEntity || isProto(entity)) return true;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(MIND_ID_KEY) && !data.m_128403_(HELPER_MIND_KEY);
    }

    public static boolean isHiveTumor(Entity entity) {
        if (entity == null || !isMindEntity(entity)) return false;
        if (entity.getPersistentData().m_128471_(HIVE_TUMOR_KEY)) return true;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && id.m_135815_().contains("tumor");
    }

    private static boolean isProto(Entity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore:proto".equals(id.toString());
    }

    /** The MindId the entity carries, or null; never assigns one. */
    public static UUID peekMindId(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(MIND_ID_KEY) ? data.m_128342_(MIND_ID_KEY) : null;
    }

    /** The entity's MindId; a body without one gets a new id, registered as a known mind. */
    public static UUID ensureMindId(Entity entity) {
        if (entity == null) return null;
        UUID mindId = peekMindId(entity);
        if (mindId == null) {
            mindId = UUID.randomUUID();
            setMindId(entity, mindId);
        } else {
            register(entity, mindId);
        }
        return mindId;
    }

    public static void setMindId(Entity entity, UUID mindId) {
        if (entity == null || mindId == null) return;
        entity.getPersistentData().m_128362_(MIND_ID_KEY, mindId);
        register(entity, mindId);
    }

    private static void register(Entity entity, UUID mindId) {
        MinecraftServer server = entity.m_20194_();
        if (server != null && server.m_129783_() != null) HiveWorldData.get(server.m_129783_()).registerMind(mindId);
    }

    /** The loaded, living body of the mind (Proto or mind girl first, then cocoon or tumour). */
    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return null;
        Entity fallback = null;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!entity.m_6084_() || !mindId.equals(peekMindId(entity)) || !isMindEntity(entity)) continue;
                if (entity instanceof HumanoidMindEntity || isProto(entity)) return entity;
                if (fallback == null) fallback = entity;
            }
        }
        return fallback;
    }

    /**
     * Mind girls loaded without an id take the id of the humanoid mind that has no other body
     * loaded (worlds saved before ids existed); any other one gets an id of its own.
     */
    public static void repairLoadedMindGirlIdentities(MinecraftServer server) {
        if (server == null) return;
        List<HumanoidMindEntity> missing = new ArrayList<>();
        List<UUID> loaded = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof HumanoidMindEntity girl) || !girl.m_6084_()) continue;
                UUID id = peekMindId(girl);
                if (id == null) missing.add(girl);
                else loaded.add(id);
            }
        }
        if (missing.isEmpty()) return;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        for (HumanoidMindEntity girl : missing) {
            UUID owner = null;
            for (UUID id : data.getKnownMindIds()) {
                if (data.getMetaState(id) == MetamorphosisManager.STATE_HUMAN && !loaded.contains(id) && !multi.isArchived(id)
                        && !data.isPermanentlyDead(id)) {
                    owner = id;
                    break;
                }
            }
            UUID assigned = owner != null ? owner : UUID.randomUUID();
            setMindId(girl, assigned);
            loaded.add(assigned);
        }
    }

    // ---------------------------------------------------------------- active mind per player

    /** The mind this player talks to, or null (disconnected, nothing bound, or bound mind gone). */
    public static UUID resolveActiveMind(ServerPlayer player) {
        if (player == null || player.f_8924_ == null) return null;
        MinecraftServer server = player.f_8924_;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        UUID playerId = player.m_20148_();
        if (multi.isPlayerDisconnected(playerId)) return null;
        UUID bound = data.getActiveMind(playerId);
        if (bound != null) return isLiving(data, multi, bound) ? bound : null;
        // Nothing bound yet: the only living mind, else the world's primary mind, becomes the binding.
        UUID only = null;
        int living = 0;
        UUID primary = null;
        for (UUID id : data.getKnownMindIds()) {
            if (!isLiving(data, multi, id)) continue;
            living++;
            only = id;
            if (data.isPrimaryMind(id)) primary = id;
        }
        UUID chosen = living == 1 ? only : primary;
        if (chosen != null) data.setActiveMind(playerId, chosen);
        return chosen;
    }

    public static boolean bind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null || player.f_8924_ == null) return false;
        MinecraftServer server = player.f_8924_;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        if (!data.getKnownMindIds().contains(mindId) && findMindEntity(server, mindId) == null) return false;
        if (!isLiving(data, multi, mindId)) return false;
        data.registerMind(mindId);
        data.setActiveMind(player.m_20148_(), mindId);
        multi.clearPlayerDisconnected(player.m_20148_());
        return true;
    }

    /** Binds the nearest loaded mind body in the player's level; null when there is none. */
    public static UUID bindNearest(ServerPlayer player) {
        if (player == null) return null;
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (!entity.m_6084_() || !isMindEntity(entity)) continue;
            double distance = entity.m_20280_(player);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        if (nearest == null) return null;
        UUID mindId = ensureMindId(nearest);
        return bind(player, mindId) ? mindId : null;
    }

    // ---------------------------------------------------------------- names and lookup

    /** The first 8 characters of the id, e.g. 123e4567. */
    public static String shortId(UUID mindId) {
        return mindId == null ? "" : mindId.toString().substring(0, 8);
    }

    public static String getDisplayName(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return "心智";
        return HiveWorldData.get(server.m_129783_()).getMindName(mindId);
    }

    /** The mind's name while several minds live, else just 心智 / 心智娘. */
    public static String getContextualDisplayName(MinecraftServer server, UUID mindId, boolean humanForm) {
        if (shouldShowIdentityDetails(server)) return getDisplayName(server, mindId);
        return humanForm ? "心智娘" : "心智";
    }

    /** Names and ids only matter once more than one mind is alive in the world. */
    public static boolean shouldShowIdentityDetails(MinecraftServer server) {
        if (server == null) return false;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        int living = 0;
        for (UUID id : data.getKnownMindIds()) {
            if (isLiving(data, multi, id) && ++living > 1) return true;
        }
        return false;
    }

    /** A living mind by full id, short id (with or without '#') or name; null if none or several. */
    public static UUID findMindByQuery(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) return null;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        String wanted = query.trim();
        try {
            UUID exact = UUID.fromString(wanted);
            return data.getKnownMindIds().contains(exact) && isLiving(data, multi, exact) ? exact : null;
        } catch (IllegalArgumentException notUuid) {
            // short id or name
        }
        if (wanted.startsWith("#")) wanted = wanted.substring(1);
        UUID found = null;
        for (UUID id : data.getKnownMindIds()) {
            if (!isLiving(data, multi, id)) continue;
            if (shortId(id).equalsIgnoreCase(wanted) || data.getMindName(id).equalsIgnoreCase(wanted)) {
                if (found != null) return null;
                found = id;
            }
        }
        return found;
    }

    /** The living mind a chat message names ("#shortid" or its name); the longest name wins. */
    public static UUID findMentionedMind(MinecraftServer server, String text) {
        if (server == null || text == null || text.isBlank()) return null;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        String lower = text.toLowerCase(Locale.ROOT);
        UUID found = null;
        int foundLength = 0;
        for (UUID id : data.getKnownMindIds()) {
            if (!isLiving(data, multi, id)) continue;
            String name = data.getMindName(id).toLowerCase(Locale.ROOT);
            int length = 0;
            if (name.length() >= 2 && lower.contains(name)) length = name.length();
            else if (lower.contains("#" + shortId(id))) length = 1;
            if (length > foundLength) {
                found = id;
                foundLength = length;
            }
        }
        return found;
    }

    private static boolean isLiving(HiveWorldData data, MultiMindWorldData multi, UUID mindId) {
        return !multi.isArchived(mindId) && !data.isPermanentlyDead(mindId);
    }

    // ---------------------------------------------------------------- helpers

    /** Marks a helper of the player's active mind, commanded by that player. */
    public static void markHelper(Entity helper, ServerPlayer player) {
        if (helper == null || player == null) return;
        markHelperForMind(helper, resolveActiveMind(player), player.m_20148_());
    }

    public static void markHelperForMind(Entity helper, UUID mindId, UUID ownerPlayerId) {
        if (helper == null) return;
        helper.m_20049_(HELPER_TAG);
        CompoundTag data = helper.getPersistentData();
        if (mindId != null) data.m_128362_(HELPER_MIND_KEY, mindId);
        if (ownerPlayerId != null) data.m_128362_(HELPER_OWNER_KEY, ownerPlayerId);
    }

    public static UUID getHelperMindId(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(HELPER_MIND_KEY) ? data.m_128342_(HELPER_MIND_KEY) : null;
    }

    public static UUID getHelperOwnerPlayerId(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(HELPER_OWNER_KEY) ? data.m_128342_(HELPER_OWNER_KEY) : null;
    }

    public static boolean isOwnedHelper(Entity entity, ServerPlayer player) {
        return player != null && player.m_20148_().equals(getHelperOwnerPlayerId(entity));
    }

    public static boolean isHelperForMind(Entity entity, UUID mindId) {
        return mindId != null && mindId.equals(getHelperMindId(entity));
    }
}
