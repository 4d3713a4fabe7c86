// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress (host, not served here): which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        for (String c : advancement.criteria()) criteria.put(c, false);
    }

    /** isDone: every criterion granted */
    public synchronized boolean m_8193_() {
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    /** grantProgress */
    public synchronized boolean m_8196_(String criterion) {
        return criteria.replace(criterion, false, true);
    }

    /** revokeProgress */
    public synchronized boolean m_8209_(String criterion) {
        return criteria.replace(criterion, true, false);
    }

    /** getRemainingCriteria (a copy) */
    public synchronized Iterable<String> m_8219_() {
        return select(false);
    }

    /** getCompletedCriteria (a copy) */
    public synchronized Iterable<String> m_8220_() {
        return select(true);
    }

    private List<String> select(boolean done) {
        List<String> out = new ArrayList<>();
        criteria.forEach((c, d) -> { if (d == done) out.add(c); });
        return out;
    }
}
