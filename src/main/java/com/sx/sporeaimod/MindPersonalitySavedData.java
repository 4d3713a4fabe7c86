/*
 * Stores each mind's personality as server world data, keyed by mind UUID. Reads go through entry,
 * which returns the shared EMPTY defaults for a null or unknown id, so the getters never return a
 * null entry. Both writers build a new Entry from the old one, changing only their part, and hand
 * it to put. put ignores unchanged content, otherwise raises the revision by one and records the
 * change. The save method writes each entry as an NBT compound, and load reads the entries back,
 * clamping axes and strengths to 0–100 and turning unknown legacy names into NONE.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each mind's personality (axes, style traits, advanced script, reply colour override) and what it
 * did with the legacy global personality text, with a revision that grows on every saved change. A
 * mind with no entry has the canonical default, no traits, no script, no override and revision 0.
 */
public final class MindPersonalitySavedData extends SavedData {
    public static final String NAME = "spore_ai_mind_personality";

    /** NONE: no legacy text; AVAILABLE: one to import or dismiss; IMPORTED / DISMISSED: done. */
    public enum LegacyImportState {
        NONE,
        AVAILABLE,
        IMPORTED,
        DISMISSED
    }

    /**
     * Immutable record of one mind. Record equality compares every field, lists by content, and
     * put relies on this to detect writes that change nothing.
     */
    private record Entry(long revision, MindPersonalityProfile profile, List<MindPersonalityStyleTrait> traits,
                         String script, HiveConfig.MindReplyColor replyColor, LegacyImportState legacy) {
    }

    /**
     * Default returned for unknown ids; EMPTY itself is never placed in the map, and it reads as
     * revision 0.
     */
    private static final Entry EMPTY = new Entry(0L, MindPersonalityProfile.canonicalDefault(), List.of(), "", null,
            LegacyImportState.NONE);

    private final Map<UUID, Entry> entries = new HashMap<>();

    public static MindPersonalitySavedData get(ServerLevel level) {
        // Loads the stored data under NAME through load on first access, or starts empty through
        // the constructor.
        return level.m_8895_().m_164861_(MindPersonalitySavedData::load, MindPersonalitySavedData::new, NAME);
    }

    private Entry entry(UUID mindId) {
        return mindId == null ? EMPTY : entries.getOrDefault(mindId, EMPTY);
    }

    public long revision(UUID mindId) {
        return entry(mindId).revision();
    }

    public MindPersonalityProfile profile(UUID mindId) {
        return entry(mindId).profile();
    }

    public List<MindPersonalityStyleTrait> styleTraits(UUID mindId) {
        return entry(mindId).traits();
    }

    public String advancedScript(UUID mindId) {
        return entry(mindId).script();
    }

    /** The mind's reply colour override, or null. */
    public HiveConfig.MindReplyColor replyColor(UUID mindId) {
        return entry(mindId).replyColor();
    }

    /** IMPORTED or DISMISSED once the mind dealt with the legacy text, else NONE. */
    public LegacyImportState legacyDecision(UUID mindId) {
        return entry(mindId).legacy();
    }

    /** Stores the personality; returns false (nothing changes) when it equals the stored one. */
    public boolean update(UUID mindId, MindPersonalityProfile profile, List<MindPersonalityStyleTrait> traits,
                          String script, HiveConfig.MindReplyColor replyColor) {
        Entry old = entry(mindId);
        // Keeps the stored legacy decision and the old revision so that put compares content only.
        // The trait list is copied, so later changes to the caller's list cannot reach the stored
        // entry.
        return put(mindId, new Entry(old.revision(), profile, List.copyOf(traits), script, replyColor, old.legacy()));
    }

    public boolean setLegacyDecision(UUID mindId, LegacyImportState decision) {
        Entry old = entry(mindId);
        // Changes only the legacy decision and keeps every personality field as stored.
        return put(mindId, new Entry(old.revision(), old.profile(), old.traits(), old.script(), old.replyColor(), decision));
    }

    /** Forgets a deleted mind's personality. */
    public void remove(UUID mindId) {
        // Only a removal that actually found an entry records a change.
        if (mindId != null && entries.remove(mindId) != null) m_77762_();
    }

    private boolean put(UUID mindId, Entry next) {
        // next still carries the old revision, so equality here means the content is unchanged. A
        // null id or a no-op returns false and leaves the revision alone. For example, the first
        // real edit of a mind with no entry compares against EMPTY (revision 0) and stores
        // revision 1.
        if (mindId == null || next.equals(entry(mindId))) return false;
        entries.put(mindId, new Entry(next.revision() + 1, next.profile(), next.traits(), next.script(),
                next.replyColor(), next.legacy()));
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each entry becomes one compound; the key names written here must match those read in
        // load.
        ListTag minds = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag m = new CompoundTag();
            m.m_128362_("Mind", id);
            m.m_128356_("Revision", e.revision());
            MindPersonalityProfile p = e.profile();
            m.m_128405_("Yandere", p.yandere());
            m.m_128405_("Tsundere", p.tsundere());
            m.m_128405_("Aloof", p.aloof());
            m.m_128405_("Gentle", p.gentle());
            m.m_128405_("SharpTongue", p.sharpTongue());
            m.m_128405_("Dominant", p.dominant());
            m.m_128405_("FungalTone", p.fungalTone());
            ListTag traits = new ListTag();
            for (MindPersonalityStyleTrait t : e.traits()) {
                CompoundTag tt = new CompoundTag();
                tt.m_128359_("Name", t.name());
                tt.m_128405_("Strength", t.strength());
                traits.add(tt);
            }
            m.m_128365_("Traits", traits);
            m.m_128359_("Script", e.script());
            // A missing override is stored as an empty name.
            m.m_128359_("ReplyColor", e.replyColor() == null ? "" : e.replyColor().name());
            m.m_128359_("Legacy", e.legacy().name());
            minds.add(m);
        });
        tag.m_128365_("Minds", minds);
        return tag;
    }

    private static MindPersonalitySavedData load(CompoundTag tag) {
        MindPersonalitySavedData data = new MindPersonalitySavedData();
        // Only compound elements of the Minds list are read.
        ListTag minds = tag.m_128437_("Minds", Tag.TAG_COMPOUND);
        for (int i = 0; i < minds.size(); i++) {
            CompoundTag m = minds.m_128728_(i);
            // An element without a Mind id is skipped.
            if (!m.m_128403_("Mind")) continue;
            MindPersonalityProfile p = new MindPersonalityProfile(axis(m, "Yandere"), axis(m, "Tsundere"),
                    axis(m, "Aloof"), axis(m, "Gentle"), axis(m, "SharpTongue"), axis(m, "Dominant"),
                    axis(m, "FungalTone"));
            List<MindPersonalityStyleTrait> traits = new ArrayList<>();
            ListTag list = m.m_128437_("Traits", Tag.TAG_COMPOUND);
            for (int j = 0; j < list.size(); j++) {
                CompoundTag tt = list.m_128728_(j);
                // Trait names are taken as stored, with strengths clamped; the names are not
                // checked against the customization rules here.
                traits.add(new MindPersonalityStyleTrait(tt.m_128461_("Name"), axis(tt, "Strength")));
            }
            LegacyImportState legacy;
            // An unknown legacy name loads as NONE instead of failing the whole load.
            try {
                legacy = LegacyImportState.valueOf(m.m_128461_("Legacy"));
            } catch (IllegalArgumentException unknown) {
                legacy = LegacyImportState.NONE;
            }
            // The saved revision is kept, so revisions keep counting up after a reload.
            data.entries.put(m.m_128342_("Mind"), new Entry(m.m_128454_("Revision"), p, List.copyOf(traits),
                    m.m_128461_("Script"), MindReplyColorRules.parseOverride(m.m_128461_("ReplyColor")), legacy));
        }
        return data;
    }

    private static int axis(CompoundTag tag, String key) {
        // Clamps into 0–100: a stored 140 loads as 100, and a stored -5 loads as 0.
        return Math.max(0, Math.min(100, tag.m_128451_(key)));
    }
}
