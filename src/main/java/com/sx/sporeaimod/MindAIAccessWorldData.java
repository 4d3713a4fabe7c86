/*
 * Stores two access lists in the overworld's saved data: a global set of player ids, and a map
 * from each mind to its own set of player ids. Every mutator returns whether anything changed and
 * marks the data dirty only in that case, so a save follows only real edits. Getters return
 * copies, so callers cannot change the stored state. A mind's entry is dropped when its last
 * editor is revoked, and load skips empty sets, so empty entries never appear in memory or in the
 * save.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Who may edit the AI profiles of minds besides operators: global editors (every mind) and
 * editors of single minds. Which of the two lists counts is the permission mode's business.
 */
public class MindAIAccessWorldData extends SavedData {
    private static final String DATA_NAME = "spore_ai_ai_access";

    /**
     * LinkedHashSet keeps the order in which players were granted, and that order is also the
     * order written on save.
     */
    private final Set<UUID> globalEditors = new LinkedHashSet<>();
    private final Map<UUID, Set<UUID>> mindEditors = new HashMap<>();

    public static MindAIAccessWorldData get(ServerLevel level) {
        // When the server and its overworld are reachable, this always resolves to the overworld,
        // so every dimension shares one instance. Otherwise it falls back to the level that was
        // passed in.
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        return overworld.m_8895_().m_164861_(MindAIAccessWorldData::load, MindAIAccessWorldData::new, DATA_NAME);
    }

    public Set<UUID> getGlobalEditors() {
        // The set is copied before it is wrapped, so the returned view does not change when
        // players are granted or revoked later.
        return Collections.unmodifiableSet(new LinkedHashSet<>(globalEditors));
    }

    public Set<UUID> getMindEditors(UUID mindId) {
        Set<UUID> editors = mindEditors.get(mindId);
        // An unknown mind returns an empty immutable set, never null.
        return editors == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(editors));
    }

    public boolean isGlobalEditor(UUID playerId) {
        return playerId != null && globalEditors.contains(playerId);
    }

    public boolean isMindEditor(UUID mindId, UUID playerId) {
        Set<UUID> editors = mindEditors.get(mindId);
        return editors != null && playerId != null && editors.contains(playerId);
    }

    /** @return true when the grant was new */
    public boolean grantGlobalEditor(UUID playerId) {
        // Null is rejected before the set is touched. A repeated grant returns false and leaves
        // the dirty flag unset.
        return playerId != null && changed(globalEditors.add(playerId));
    }

    public boolean revokeGlobalEditor(UUID playerId) {
        return playerId != null && changed(globalEditors.remove(playerId));
    }

    public boolean grantMindEditor(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return false;
        return changed(mindEditors.computeIfAbsent(mindId, id -> new LinkedHashSet<>()).add(playerId));
    }

    public boolean revokeMindEditor(UUID mindId, UUID playerId) {
        Set<UUID> editors = mindEditors.get(mindId);
        if (editors == null || playerId == null || !editors.remove(playerId)) return false;
        // Dropping the emptied set makes an unknown mind and a mind with no editors look the same,
        // in memory and on save.
        if (editors.isEmpty()) mindEditors.remove(mindId);
        return changed(true);
    }

    /**
     * This is the only place that marks the data dirty, which keeps every mutator in step with
     * persistence.
     */
    private boolean changed(boolean changed) {
        if (changed) m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("GlobalEditors", writeIds(globalEditors));
        ListTag minds = new ListTag();
        mindEditors.forEach((mindId, editors) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Mind", mindId);
            entry.m_128365_("Editors", writeIds(editors));
            minds.add(entry);
        });
        tag.m_128365_("MindEditors", minds);
        return tag;
    }

    public static MindAIAccessWorldData load(CompoundTag tag) {
        MindAIAccessWorldData data = new MindAIAccessWorldData();
        // Type 10 is the NBT compound tag id, so only compound entries in the list are read.
        readIds(tag.m_128437_("GlobalEditors", 10), data.globalEditors);
        ListTag minds = tag.m_128437_("MindEditors", 10);
        for (int i = 0; i < minds.size(); i++) {
            CompoundTag entry = minds.m_128728_(i);
            // An entry without a Mind id is skipped, so one bad entry does not fail the whole
            // load.
            if (!entry.m_128403_("Mind")) continue;
            Set<UUID> editors = new LinkedHashSet<>();
            readIds(entry.m_128437_("Editors", 10), editors);
            if (!editors.isEmpty()) data.mindEditors.put(entry.m_128342_("Mind"), editors);
        }
        return data;
    }

    private static ListTag writeIds(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            list.add(entry);
        }
        return list;
    }

    private static void readIds(ListTag list, Set<UUID> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without an Id are skipped, and duplicate ids collapse into one in the target
            // set.
            if (entry.m_128403_("Id")) into.add(entry.m_128342_("Id"));
        }
    }
}
