// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (host, not served here): keeps a mob's goals by priority and runs them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final List<Entry> running = new ArrayList<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
    }

    /** The goals added, in order. */
    public List<Entry> goals() { return Collections.unmodifiableList(goals); }

    /** tick: stops goals that may not go on, starts usable ones whose flags are free or held by a lower priority, ticks the running. */
    public void tick() {
        List<Entry> sorted = new ArrayList<>(goals);
        sorted.sort(Comparator.comparingInt(Entry::priority));
        for (Entry e : sorted) if (running.contains(e) && !e.goal().m_8045_()) stop(e);
        for (Entry e : sorted) {
            if (running.contains(e) || running.stream().anyMatch(r -> shares(r, e) && r.priority() <= e.priority())
                    || !e.goal().m_8036_()) continue;
            for (Entry r : new ArrayList<>(running)) if (shares(r, e)) stop(r);
            running.add(e);
            e.goal().m_8056_();
        }
        for (Entry e : sorted) if (running.contains(e)) e.goal().m_8037_();
    }

    private void stop(Entry e) {
        running.remove(e);
        e.goal().m_8041_();
    }

    private static boolean shares(Entry a, Entry b) {
        return !Collections.disjoint(a.goal().m_7684_(), b.goal().m_7684_());
    }

    public record Entry(int priority, Goal goal) {
    }
}
