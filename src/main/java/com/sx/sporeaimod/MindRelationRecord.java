package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The relation between two Minds. The pair is stored in a fixed order (by UUID text), so
 * (A, B) and (B, A) name the same record; attitude and jealousy are kept per direction.
 * Tension, territorial pressure and jealousy run 0..100, attitude -100..100.
 */
public final class MindRelationRecord {
    /** History is capped; the oldest entries go first. */
    private static final int MAX_MAJOR_EVENTS = 32;
    /** The same act between the same sides within this window updates the last entry instead of adding one. */
    private static final long MAJOR_EVENT_MERGE_TICKS = 20L * 30L;
    /** CONFLICT entered by events stays war-qualified this long; the admin war command uses the same span. */
    private static final long WAR_QUALIFICATION_TICKS = 1_800L;
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    private final UUID firstMindId;
    private final UUID secondMindId;
    private MindRelationState state = MindRelationState.NEUTRAL;
    private double tension;
    private double territorialPressure;
    private double attitudeFirstToSecond;
    private double attitudeSecondToFirst;
    private double jealousyFirstToSecond;
    private double jealousySecondToFirst;
    private long warQualifiedUntil;
    private long truceUntil;
    private long lastHostileTick;
    private long lastStateChangeTick;
    private final List<MajorRelationEvent> majorEvents = new ArrayList<>();

    public MindRelationRecord(UUID mindA, UUID mindB) {
        if (mindA == null || mindB == null || mindA.equals(mindB)) {
            throw new IllegalArgumentException("A relation needs two different Minds");
        }
        boolean ordered = mindA.toString().compareTo(mindB.toString()) < 0;
        this.firstMindId = ordered ? mindA : mindB;
        this.secondMindId = ordered ? mindB : mindA;
    }

    public UUID firstMindId() { return firstMindId; }
    public UUID secondMindId() { return secondMindId; }
    public MindRelationState state() { return state; }
    public double tension() { return tension; }
    public double territorialPressure() { return territorialPressure; }
    public long warQualifiedUntil() { return warQualifiedUntil; }
    public long truceUntil() { return truceUntil; }
    public long lastHostileTick() { return lastHostileTick; }
    public long lastStateChangeTick() { return lastStateChangeTick; }

    /** Oldest first; read-only. */
    public List<MajorRelationEvent> majorEvents() {
        return Collections.unmodifiableList(majorEvents);
    }

    public void setState(MindRelationState state) { this.state = state == null ? MindRelationState.NEUTRAL : state; }
    public void setTension(double value) { this.tension = clamp(value, 0.0, 100.0); }
    public void setTerritorialPressure(double value) { this.territorialPressure = clamp(value, 0.0, 100.0); }
    public void setWarQualifiedUntil(long tick) { this.warQualifiedUntil = tick; }
    public void setTruceUntil(long tick) { this.truceUntil = tick; }
    public void setLastHostileTick(long tick) { this.lastHostileTick = tick; }
    public void setLastStateChangeTick(long tick) { this.lastStateChangeTick = tick; }

    /** How `from` feels about `to`; 0 for a Mind outside the pair. */
    public double attitudeToward(UUID from, UUID to) {
        if (isForward(from, to)) return attitudeFirstToSecond;
        if (isForward(to, from)) return attitudeSecondToFirst;
        return 0.0;
    }

    public void setAttitudeToward(UUID from, UUID to, double value) {
        double v = clamp(value, -100.0, 100.0);
        if (isForward(from, to)) attitudeFirstToSecond = v;
        else if (isForward(to, from)) attitudeSecondToFirst = v;
    }

    /** How jealous `from` is of `to`. */
    public double jealousyToward(UUID from, UUID to) {
        if (isForward(from, to)) return jealousyFirstToSecond;
        if (isForward(to, from)) return jealousySecondToFirst;
        return 0.0;
    }

    public void setJealousyToward(UUID from, UUID to, double value) {
        double v = clamp(value, 0.0, 100.0);
        if (isForward(from, to)) jealousyFirstToSecond = v;
        else if (isForward(to, from)) jealousySecondToFirst = v;
    }

    public void addMajorEvent(MajorRelationEvent event) {
        if (event == null) return;
        if (!majorEvents.isEmpty()) {
            MajorRelationEvent last = majorEvents.get(majorEvents.size() - 1);
            if (last.reason().equals(event.reason())
                    && Objects.equals(last.sourceMindId(), event.sourceMindId())
                    && Objects.equals(last.targetMindId(), event.targetMindId())
                    && event.gameTime() - last.gameTime() >= 0
                    && event.gameTime() - last.gameTime() < MAJOR_EVENT_MERGE_TICKS) {
                majorEvents.remove(majorEvents.size() - 1);
            }
        }
        majorEvents.add(event);
        while (majorEvents.size() > MAX_MAJOR_EVENTS) majorEvents.remove(0);
    }

    // ---------------------------------------------------------------------
    // Events and time
    // ---------------------------------------------------------------------

    /**
     * Moves the record by one event. Returns false when the event is refused: system disabled,
     * a Mind outside the pair, an intrusion with territory switched off, hostility inside a
     * running truce, a ceasefire outside CONFLICT, or a truce break outside TRUCE.
     */
    public boolean applyEvent(MindRelationEvent event, MindConflictTuning tuning) {
        if (event == null || event.type() == null || tuning == null || !tuning.enabled()) return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        if (!(isForward(source, target) || isForward(target, source))) return false;
        long now = event.gameTime();
        MindRelationEvent.Type type = event.type();
        double k = Math.max(0.0, tuning.intensity());

        if (type == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            if (state != MindRelationState.CONFLICT) return false;
            // Half the tension goes with the ceasefire; both sides warm up a little.
            setTension(tension * 0.5);
            setAttitudeToward(source, target, attitudeToward(source, target) + 5.0 * k);
            setAttitudeToward(target, source, attitudeToward(target, source) + 5.0 * k);
            enterTruce(tuning, now);
            addMajorEvent(new MajorRelationEvent(type.name(), source, target, event.playerId(), now));
            return true;
        }

        if (type == MindRelationEvent.Type.BREAK_TRUCE) {
            if (state != MindRelationState.TRUCE) return false;
            setAttitudeToward(target, source, attitudeToward(target, source) - 15.0 * k);
            setTension(Math.max(tension, tuning.warThreshold()));
            lastHostileTick = now;
            enterConflict(now);
            addMajorEvent(new MajorRelationEvent(type.name(), source, target, event.playerId(), now));
            return true;
        }

        // A running truce holds: no hostility counts until its minimum time is over.
        if (state == MindRelationState.TRUCE && now < truceUntil) return false;
        if (type == MindRelationEvent.Type.INTRUSION && !tuning.territoryEnabled()) return false;

        Effect effect = effectOf(type);
        setTension(tension + effect.tension() * k);
        setTerritorialPressure(territorialPressure + effect.territory() * k);
        setAttitudeToward(target, source, attitudeToward(target, source) - effect.attitude() * k);
        // With jealousy switched off, siding still strains the pair but breeds no jealousy.
        if (tuning.jealousyEnabled()) {
            setJealousyToward(target, source, jealousyToward(target, source) + effect.jealousy() * k);
        }
        if (type.hostile()) lastHostileTick = now;

        MindRelationState next;
        if (state == MindRelationState.CONFLICT) {
            next = MindRelationState.CONFLICT;
            // Every further qualifying act renews the qualification window.
            if (type.qualifiesForWar()) warQualifiedUntil = now + WAR_QUALIFICATION_TICKS;
        } else if (type.qualifiesForWar() && tension >= tuning.warThreshold()) {
            next = MindRelationState.CONFLICT;
        } else {
            next = calmState(tuning);
        }
        if (next == MindRelationState.CONFLICT && state != MindRelationState.CONFLICT) {
            enterConflict(now);
        } else if (next != state) {
            setStateAt(next, now);
        }
        addMajorEvent(new MajorRelationEvent(type.name(), source, target, event.playerId(), now));
        return true;
    }

    /**
     * Advances timers by elapsedTicks: decay while no hostility is fresh, CONFLICT cooling down
     * after the timeout, TRUCE ending after its minimum time. Returns whether anything changed.
     */
    public boolean tick(MindConflictTuning tuning, long now, long elapsedTicks) {
        if (tuning == null || !tuning.enabled() || elapsedTicks <= 0L) return false;
        boolean changed = false;
        // Decay starts once a full minute has passed without a hostile act.
        if (now - lastHostileTick >= TICKS_PER_MINUTE) {
            double decay = tuning.tensionDecayPerMinute() * elapsedTicks / (double) TICKS_PER_MINUTE;
            if (decay > 0.0) {
                double before = tension + territorialPressure + jealousyFirstToSecond + jealousySecondToFirst;
                setTension(tension - decay);
                setTerritorialPressure(territorialPressure - decay);
                jealousyFirstToSecond = clamp(jealousyFirstToSecond - decay, 0.0, 100.0);
                jealousySecondToFirst = clamp(jealousySecondToFirst - decay, 0.0, 100.0);
                changed = before != tension + territorialPressure + jealousyFirstToSecond + jealousySecondToFirst;
            }
        }
        switch (state) {
            case CONFLICT -> {
                if (now - lastHostileTick >= tuning.conflictTimeoutTicks() && now >= warQualifiedUntil) {
                    warQualifiedUntil = 0L;
                    setStateAt(calmState(tuning), now);
                    changed = true;
                }
            }
            case TRUCE -> {
                if (now >= truceUntil) {
                    truceUntil = 0L;
                    setStateAt(calmState(tuning), now);
                    changed = true;
                }
            }
            default -> {
                MindRelationState next = calmState(tuning);
                if (next != state) {
                    setStateAt(next, now);
                    changed = true;
                }
                if (warQualifiedUntil != 0L && now >= warQualifiedUntil) {
                    warQualifiedUntil = 0L;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** The state tension alone gives outside war and truce; UNEASY starts at half the hostile threshold. */
    private MindRelationState calmState(MindConflictTuning tuning) {
        if (tension >= tuning.hostileThreshold()) return MindRelationState.HOSTILE;
        if (tension >= tuning.hostileThreshold() / 2.0) return MindRelationState.UNEASY;
        return MindRelationState.NEUTRAL;
    }

    private void enterConflict(long now) {
        setStateAt(MindRelationState.CONFLICT, now);
        warQualifiedUntil = now + WAR_QUALIFICATION_TICKS;
        truceUntil = 0L;
    }

    private void enterTruce(MindConflictTuning tuning, long now) {
        setStateAt(MindRelationState.TRUCE, now);
        warQualifiedUntil = 0L;
        truceUntil = now + tuning.truceMinimumTicks();
    }

    private void setStateAt(MindRelationState next, long now) {
        state = next;
        lastStateChangeTick = now;
    }

    /** Base changes at intensity 1; attitude and jealousy are felt by the target toward the source. */
    private record Effect(double tension, double territory, double attitude, double jealousy) { }

    private static Effect effectOf(MindRelationEvent.Type type) {
        return switch (type) {
            case INTRUSION -> new Effect(3.0, 6.0, 1.0, 0.0);
            case UNIT_ATTACK -> new Effect(2.0, 0.0, 1.0, 0.0);
            case UNIT_KILL -> new Effect(8.0, 0.0, 3.0, 0.0);
            case MIND_GIRL_ATTACK -> new Effect(20.0, 0.0, 10.0, 0.0);
            case CORE_ATTACK -> new Effect(15.0, 0.0, 8.0, 0.0);
            case CORE_DESTROYED -> new Effect(40.0, 0.0, 25.0, 0.0);
            // Jealousy settlement scales this by magnitude / 10, so jealousy rises by the magnitude.
            case PLAYER_SIDED -> new Effect(4.0, 0.0, 2.0, 10.0);
            default -> new Effect(0.0, 0.0, 0.0, 0.0);
        };
    }

    // ---------------------------------------------------------------------
    // NBT (saved inside MultiMindWorldData)
    // ---------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("First", firstMindId);
        tag.m_128362_("Second", secondMindId);
        tag.m_128359_("State", state.name());
        tag.m_128347_("Tension", tension);
        tag.m_128347_("Territory", territorialPressure);
        tag.m_128347_("AttitudeFirstToSecond", attitudeFirstToSecond);
        tag.m_128347_("AttitudeSecondToFirst", attitudeSecondToFirst);
        tag.m_128347_("JealousyFirstToSecond", jealousyFirstToSecond);
        tag.m_128347_("JealousySecondToFirst", jealousySecondToFirst);
        tag.m_128356_("WarQualifiedUntil", warQualifiedUntil);
        tag.m_128356_("TruceUntil", truceUntil);
        tag.m_128356_("LastHostileTick", lastHostileTick);
        tag.m_128356_("LastStateChangeTick", lastStateChangeTick);
        ListTag events = new ListTag();
        for (MajorRelationEvent event : majorEvents) events.add(event.save());
        tag.m_128365_("MajorEvents", events);
        return tag;
    }

    /** Returns null when the tag does not name two different Minds. */
    public static MindRelationRecord load(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("First") || !tag.m_128403_("Second")) return null;
        UUID first = tag.m_128342_("First");
        UUID second = tag.m_128342_("Second");
        if (first.equals(second)) return null;
        MindRelationRecord record = new MindRelationRecord(first, second);
        record.state = MindRelationState.byName(tag.m_128461_("State"));
        record.setTension(tag.m_128459_("Tension"));
        record.setTerritorialPressure(tag.m_128459_("Territory"));
        // Directions are stored in the record's own order, which the constructor restores.
        record.attitudeFirstToSecond = clamp(tag.m_128459_("AttitudeFirstToSecond"), -100.0, 100.0);
        record.attitudeSecondToFirst = clamp(tag.m_128459_("AttitudeSecondToFirst"), -100.0, 100.0);
        record.jealousyFirstToSecond = clamp(tag.m_128459_("JealousyFirstToSecond"), 0.0, 100.0);
        record.jealousySecondToFirst = clamp(tag.m_128459_("JealousySecondToFirst"), 0.0, 100.0);
        record.warQualifiedUntil = tag.m_128454_("WarQualifiedUntil");
        record.truceUntil = tag.m_128454_("TruceUntil");
        record.lastHostileTick = tag.m_128454_("LastHostileTick");
        record.lastStateChangeTick = tag.m_128454_("LastStateChangeTick");
        ListTag events = tag.m_128437_("MajorEvents", 10);
        for (int i = 0; i < events.size(); i++) {
            MajorRelationEvent event = MajorRelationEvent.load(events.m_128728_(i));
            if (event != null) record.majorEvents.add(event);
        }
        return record;
    }

    private boolean isForward(UUID from, UUID to) {
        return firstMindId.equals(from) && secondMindId.equals(to);
    }

    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
