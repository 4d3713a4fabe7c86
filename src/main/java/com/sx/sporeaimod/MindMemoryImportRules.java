package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.Tag;

/** How a loaded memory file is merged into or replaces a mind's text memory. */
public final class MindMemoryImportRules {
    /** Keys of the stored player memory that hold the text memory (see saveMindToData). */
    private static final Set<String> TEXT_FIELDS = Set.of("LongTermMemories", "Conversation", "RecentMessages",
            "LastMessage");

    private MindMemoryImportRules() {}

    public enum Mode { MERGE, REPLACE }

    /** The archive the mind would have after the import, and the file's mind turns left out. */
    public record Plan(MindMemoryArchive result, int skippedHiveTurns) {}

    /**
     * Facts of the file that can be chosen. MERGE offers only facts the mind does not already know;
     * REPLACE offers all of them. Blank facts and repeats are dropped; the file's order is kept.
     */
    public static List<String> candidates(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode) {
        Set<String> seen = new HashSet<>();
        if (mode == Mode.MERGE) current.longTerm().forEach(fact -> seen.add(normalize(fact)));
        List<String> out = new ArrayList<>();
        for (String fact : incoming.longTerm()) {
            String clean = fact.trim();
            if (!clean.isEmpty() && seen.add(normalize(clean))) out.add(clean);
        }
        return out;
    }

    /**
     * MERGE keeps the mind's facts and appends the chosen ones; as in the mind's own memory the
     * oldest roll off past 12. REPLACE keeps only the chosen facts and refuses more than 12.
     * With recent, the file's turns are taken (after the mind's own for MERGE, instead of them for
     * REPLACE), keeping the newest `capacity`; without it MERGE keeps the mind's turns and REPLACE
     * clears them. Mind turns of a file from another mind or another personality are skipped.
     */
    public static Plan plan(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode, boolean recent,
                            List<Integer> selected, int capacity) {
        if (current == null || incoming == null || mode == null || selected == null || capacity < 1) {
            throw new MindMemoryFailure("invalid_file");
        }
        List<String> candidates = candidates(current, incoming, mode);
        Set<Integer> chosen = new LinkedHashSet<>();
        for (Integer index : selected) {
            if (index == null || index < 0 || index >= candidates.size() || !chosen.add(index)) {
                throw new MindMemoryFailure("invalid_file");
            }
        }
        List<String> facts = new ArrayList<>(mode == Mode.MERGE ? current.longTerm() : List.of());
        for (int i = 0; i < candidates.size(); i++) if (chosen.contains(i)) facts.add(candidates.get(i));
        if (mode == Mode.REPLACE && facts.size() > MindMemoryArchive.MAX_FACTS) {
            throw new MindMemoryFailure("too_many_facts");
        }
        facts = tail(facts, MindMemoryArchive.MAX_FACTS);

        List<MindMemoryArchive.Turn> turns = new ArrayList<>(mode == Mode.MERGE ? current.conversation() : List.of());
        int skipped = 0;
        if (recent) {
            boolean sameVoice = incoming.sourceMindId().equals(current.sourceMindId())
                    && incoming.personalityStamp().equals(current.personalityStamp());
            for (MindMemoryArchive.Turn turn : incoming.conversation()) {
                if (!"PLAYER".equals(turn.speaker()) && !sameVoice) skipped++;
                else turns.add(turn);
            }
        }
        return new Plan(new MindMemoryArchive(current.sourceMindId(), current.sourceName(), current.exportedAt(),
                current.personalityStamp(), facts, tail(turns, capacity)), skipped);
    }

    /**
     * The stored player memory after an import: the text fields as just saved, every other key
     * as it was before.
     */
    public static Map<String, Tag> overlayTextFields(Map<String, Tag> before, Map<String, Tag> after) {
        Map<String, Tag> out = new HashMap<>(before);
        for (String key : TEXT_FIELDS) {
            if (after.containsKey(key)) out.put(key, after.get(key));
            else out.remove(key);
        }
        return out;
    }

    private static <T> List<T> tail(List<T> list, int max) {
        return list.size() <= max ? list : new ArrayList<>(list.subList(list.size() - max, list.size()));
    }

    private static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
