/*
 * Keeps named home positions per player UUID and saves them with the world. setHome replaces the
 * player's home of the same name, removeNearest deletes the closest home in the player's current
 * dimension within 64 blocks, and the two NBT methods flatten the map into one list of entries and
 * rebuild it. get() routes every level to one stored instance, so homes from all dimensions share
 * a single map.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** The homes players named in chat ("这里是我家"), per player, in any dimension. */
public class PlayerHomeSavedData extends SavedData {
    private static final String DATA_NAME = "spore_ai_player_homes";
    /** "忘掉这里" forgets the nearest home within this many blocks. */
    private static final double FORGET_RADIUS = 64.0;

    public record Home(String name, String dimension, BlockPos pos) {
    }

    private final Map<UUID, List<Home>> homes = new HashMap<>();

    public static PlayerHomeSavedData get(ServerLevel level) {
        // Uses the level reached through the server when both the server and that level exist,
        // otherwise the level passed in, so callers from any dimension share one store.
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        return overworld.m_8895_().m_164861_(PlayerHomeSavedData::load, PlayerHomeSavedData::new, DATA_NAME);
    }

    /** Records (or moves) the player's home of that name to the position. */
    public Home setHome(ServerPlayer player, String name, BlockPos pos) {
        // A null or blank name becomes "主基地"; other names are trimmed, so " 家 " and "家" are the
        // same home.
        String clean = name == null || name.isBlank() ? "主基地" : name.trim();
        Home home = new Home(clean, dimensionOf(player), pos);
        List<Home> list = homes.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        // Dropping the same-named entry first keeps names unique per player, so setting an
        // existing name moves that home instead of adding a second one.
        list.removeIf(existing -> existing.name().equals(clean));
        list.add(home);
        m_77762_();
        return home;
    }

    /** Forgets the player's nearest home in this dimension, if one lies within reach. */
    public boolean removeNearest(ServerPlayer player) {
        List<Home> list = homes.get(player.m_20148_());
        if (list == null || list.isEmpty()) return false;
        String dimension = dimensionOf(player);
        Home nearest = null;
        // Distances are compared squared, so the 64-block radius becomes 4096 and a home 70 blocks
        // away is never picked.
        double best = FORGET_RADIUS * FORGET_RADIUS;
        for (Home home : list) {
            if (!home.dimension().equals(dimension)) continue;
            // Measures to the horizontal centre of the block (x + 0.5, z + 0.5) at its bottom y.
            double distance = player.m_20275_(home.pos().m_123341_() + 0.5, home.pos().m_123342_(),
                    home.pos().m_123343_() + 0.5);
            // "<=" accepts a home exactly at the radius, and of equally distant homes the later
            // one in the list wins.
            if (distance <= best) {
                best = distance;
                nearest = home;
            }
        }
        if (nearest == null) return false;
        list.remove(nearest);
        // An emptied list is dropped so a player with no homes leaves no empty entry behind.
        if (list.isEmpty()) homes.remove(player.m_20148_());
        m_77762_();
        return true;
    }

    private static String dimensionOf(ServerPlayer player) {
        return player.m_284548_().m_46472_().m_135782_().toString();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        homes.forEach((player, playerHomes) -> {
            for (Home home : playerHomes) {
                CompoundTag entry = new CompoundTag();
                // Each home becomes its own entry carrying the player UUID, so load rebuilds the
                // per-player lists by grouping; the position is packed into a single long.
                entry.m_128362_("Player", player);
                entry.m_128359_("Name", home.name());
                entry.m_128359_("Dimension", home.dimension());
                entry.m_128356_("Pos", home.pos().m_121878_());
                list.add(entry);
            }
        });
        tag.m_128365_("Homes", list);
        return tag;
    }

    public static PlayerHomeSavedData load(CompoundTag tag) {
        PlayerHomeSavedData data = new PlayerHomeSavedData();
        ListTag list = tag.m_128437_("Homes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without a Player UUID are skipped; names are not deduplicated here, so
            // duplicates in the stored list load as they are.
            if (!entry.m_128403_("Player")) continue;
            data.homes.computeIfAbsent(entry.m_128342_("Player"), id -> new ArrayList<>())
                    .add(new Home(entry.m_128461_("Name"), entry.m_128461_("Dimension"),
                            BlockPos.m_122022_(entry.m_128454_("Pos"))));
        }
        return data;
    }
}
