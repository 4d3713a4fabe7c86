/*
 * Builds the relations paragraph injected into one Mind's AI prompt, in Chinese. build keeps
 * relations that involve the given Mind and whose opponent is not archived, then drops calm ones.
 * It sorts what remains by severity and tension and writes one line per opponent. Each line
 * carries stage, tension, territorial pressure, this Mind's attitude and jealousy, any remaining
 * truce time and the latest major event. The label, number and minutes helpers only format values
 * for that text.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/** The block of relation facts a Mind's AI prompt carries about the other Minds. */
public final class MindRelationContextBuilder {
    private MindRelationContextBuilder() {
    }

    /**
     * One line per relation that is not plain calm (NEUTRAL with no tension, jealousy or grudge),
     * most severe first; archived opponents are left out. Empty when there is nothing to say.
     */
    public static String build(UUID mindId, Collection<MindRelationRecord> relations, Collection<UUID> archivedMindIds,
                               Function<UUID, String> nameOf, long gameTime) {
        // Null or empty input yields "" so callers can append the result unconditionally.
        if (mindId == null || relations == null || relations.isEmpty()) return "";
        List<MindRelationRecord> shown = new ArrayList<>();
        for (MindRelationRecord relation : relations) {
            if (relation == null) continue;
            // other returns null for a record that does not involve this Mind, and such records
            // are skipped.
            UUID other = other(relation, mindId);
            if (other == null || (archivedMindIds != null && archivedMindIds.contains(other))) continue;
            // Any one threshold breaks calm. For example, NEUTRAL with tension exactly 1.0, or
            // attitude exactly -1.0, is still shown.
            boolean calm = relation.state() == MindRelationState.NEUTRAL && relation.tension() < 1.0
                    && relation.jealousyToward(mindId, other) < 1.0
                    && relation.attitudeToward(mindId, other) > -1.0;
            if (!calm) shown.add(relation);
        }
        if (shown.isEmpty()) return "";
        // Higher severity comes first and ties fall to higher tension. A CONFLICT precedes any
        // HOSTILE, and between two HOSTILE relations tension 7 comes before 3.2.
        shown.sort(Comparator.comparingInt((MindRelationRecord r) -> severity(r.state())).reversed()
                .thenComparing(Comparator.comparingDouble(MindRelationRecord::tension).reversed()));
        StringBuilder text = new StringBuilder("【你与其他同根心智的关系】");
        for (MindRelationRecord relation : shown) {
            UUID other = other(relation, mindId);
            String name = nameOf == null ? null : nameOf.apply(other);
            // A missing or blank name falls back to "#" plus the first 8 characters of the
            // opponent's UUID.
            if (name == null || name.isBlank()) name = "#" + other.toString().substring(0, 8);
            text.append("\n- ").append(name).append("：").append(label(relation.state()))
                    .append("（紧张度 ").append(number(relation.tension()))
                    .append("，领地压力 ").append(number(relation.territorialPressure()))
                    .append("，你对她的态度 ").append(number(relation.attitudeToward(mindId, other)))
                    .append("，你的嫉妒 ").append(number(relation.jealousyToward(mindId, other)))
                    .append("）");
            // The remaining truce time is only written while truceUntil is still in the future.
            if (relation.state() == MindRelationState.TRUCE && relation.truceUntil() > gameTime) {
                text.append("，停战还剩 ").append(minutes(relation.truceUntil() - gameTime)).append(" 分钟");
            }
            List<MajorRelationEvent> events = relation.majorEvents();
            if (!events.isEmpty()) {
                // The last element of majorEvents is taken as the newest. It is attributed to "你"
                // when this Mind was the source, and otherwise to the opponent's name.
                MajorRelationEvent latest = events.get(events.size() - 1);
                String who = mindId.equals(latest.sourceMindId()) ? "你" : name;
                text.append("；最近：").append(who).append(" ").append(latest.reason())
                        .append("（").append(minutes(Math.max(0L, gameTime - latest.gameTime()))).append(" 分钟前）");
            }
        }
        return text.toString();
    }

    private static UUID other(MindRelationRecord relation, UUID mindId) {
        if (mindId.equals(relation.firstMindId())) return relation.secondMindId();
        if (mindId.equals(relation.secondMindId())) return relation.firstMindId();
        return null;
    }

    /**
     * TRUCE ranks above UNEASY but below HOSTILE, so a truce sorts ahead of mere unease.
     */
    private static int severity(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> 1;
            case UNEASY -> 2;
            case TRUCE -> 3;
            case HOSTILE -> 4;
            case CONFLICT -> 5;
        };
    }

    private static String label(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    /**
     * Whole values print without decimals and others with one, using the root locale: 3.0 gives
     * "3", 2.46 gives "2.5".
     */
    private static String number(double value) {
        return Math.rint(value) == value ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * 1200 ticks make a minute, so 3000 ticks give "2.5".
     */
    private static String minutes(long ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 1200.0);
    }
}
