package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One war campaign between two Minds in CONFLICT. The pair is kept in the same order as
 * MindRelationRecord (by UUID text). Pressure drives the phase; exhaustion (0..100) and the
 * territorial hold ticks feed the outcome rules.
 */
public final class WarCampaignRecord {
    public static final int MAX_EXHAUSTION = 100;
    /** Marks "not holding the territorial share". */
    public static final long NOT_HOLDING = -1L;
    /** Exhaustion a side takes per lost unit and for its destroyed core. */
    private static final int EXHAUSTION_PER_UNIT_LOST = 1;
    private static final int EXHAUSTION_PER_CORE_DESTROYED = 25;

    private final UUID firstMindId;
    private final UUID secondMindId;
    private WarPhase phase = WarPhase.MOBILIZATION;
    private double pressure;
    private long startedTick;
    private long phaseSinceTick;
    private long lastMeaningfulCombatTick;
    private long lastRegressionTick = Long.MIN_VALUE / 4;
    private long lastBackgroundResolutionTick;
    private int firstExhaustion;
    private int secondExhaustion;
    private long firstHoldSince = NOT_HOLDING;
    private long secondHoldSince = NOT_HOLDING;

    private WarCampaignRecord(UUID mindA, UUID mindB) {
        if (mindA == null || mindB == null || mindA.equals(mindB)) {
            throw new IllegalArgumentException("A campaign needs two different Minds");
        }
        boolean ordered = mindA.toString().compareTo(mindB.toString()) < 0;
        this.firstMindId = ordered ? mindA : mindB;
        this.secondMindId = ordered ? mindB : mindA;
    }

    /** A fresh campaign in MOBILIZATION; every clock starts at now. */
    public static WarCampaignRecord start(UUID mindA, UUID mindB, long now) {
        WarCampaignRecord campaign = new WarCampaignRecord(mindA, mindB);
        campaign.startedTick = now;
        campaign.phaseSinceTick = now;
        campaign.lastMeaningfulCombatTick = now;
        campaign.lastBackgroundResolutionTick = now;
        return campaign;
    }

    public UUID campaignId() { return WarStrategyFactRules.campaignIdFor(firstMindId, secondMindId); }
    public String pairKey() { return MindConflictRules.pairKey(firstMindId, secondMindId); }
    public UUID firstMindId() { return firstMindId; }
    public UUID secondMindId() { return secondMindId; }
    public WarPhase phase() { return phase; }
    public double pressure() { return pressure; }
    public long startedTick() { return startedTick; }
    public long phaseSinceTick() { return phaseSinceTick; }
    public long lastMeaningfulCombatTick() { return lastMeaningfulCombatTick; }
    public long lastBackgroundResolutionTick() { return lastBackgroundResolutionTick; }

    public boolean involves(UUID mindId) {
        return firstMindId.equals(mindId) || secondMindId.equals(mindId);
    }

    /** The other side, or null for a Mind outside the campaign. */
    public UUID opponentOf(UUID mindId) {
        if (firstMindId.equals(mindId)) return secondMindId;
        if (secondMindId.equals(mindId)) return firstMindId;
        return null;
    }

    /** 0 for a Mind outside the campaign. */
    public int exhaustion(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstExhaustion;
        if (secondMindId.equals(mindId)) return secondExhaustion;
        return 0;
    }

    public void addExhaustion(UUID mindId, int delta) {
        if (firstMindId.equals(mindId)) firstExhaustion = clampExhaustion(firstExhaustion + delta);
        else if (secondMindId.equals(mindId)) secondExhaustion = clampExhaustion(secondExhaustion + delta);
    }

    /** NOT_HOLDING for a Mind outside the campaign or one below the victory share. */
    public long territorialHoldSince(UUID mindId) {
        if (firstMindId.equals(mindId)) return firstHoldSince;
        if (secondMindId.equals(mindId)) return secondHoldSince;
        return NOT_HOLDING;
    }

    public void setTerritorialHoldSince(UUID mindId, long tick) {
        if (firstMindId.equals(mindId)) firstHoldSince = tick;
        else if (secondMindId.equals(mindId)) secondHoldSince = tick;
    }

    public void setLastBackgroundResolutionTick(long tick) { this.lastBackgroundResolutionTick = tick; }

    public void markMeaningfulCombat(long now) {
        this.lastMeaningfulCombatTick = Math.max(lastMeaningfulCombatTick, now);
    }

    /**
     * Records an accepted cross-Mind act between the two sides: adds its pressure, stamps
     * meaningful combat and charges exhaustion to the side that lost a unit or its core. Returns
     * false for a Mind outside the campaign or an act that carries no pressure.
     */
    public boolean recordEvent(MindRelationEvent.Type type, UUID sourceMindId, UUID targetMindId,
                               WarTuning tuning, long now) {
        if (type == null || tuning == null || !involves(sourceMindId) || !involves(targetMindId)
                || sourceMindId.equals(targetMindId)) {
            return false;
        }
        double added = tuning.pressureFor(type);
        if (added <= 0.0D) return false;
        pressure += added;
        markMeaningfulCombat(now);
        if (type == MindRelationEvent.Type.UNIT_KILL) addExhaustion(targetMindId, EXHAUSTION_PER_UNIT_LOST);
        if (type == MindRelationEvent.Type.CORE_DESTROYED) addExhaustion(targetMindId, EXHAUSTION_PER_CORE_DESTROYED);
        return true;
    }

    /**
     * Advances the campaign clock by elapsedTicks: idle decay after the delay, then at most one
     * promotion or regression. Returns true when the phase changed.
     */
    public boolean tick(WarTuning tuning, long now, long elapsedTicks) {
        if (tuning == null) return false;
        long idleTicks = now - lastMeaningfulCombatTick;
        if (idleTicks > tuning.idleDecayDelaySeconds() * 20L && elapsedTicks > 0) {
            pressure = Math.max(0.0D, pressure - tuning.pressureDecayPerMinute() * elapsedTicks / 1200.0D);
        }
        if (!tuning.escalationEnabled()) return false;
        long inPhase = now - phaseSinceTick;
        if (phase != WarPhase.CALAMITY && inPhase >= tuning.minSecondsIn(phase) * 20L
                && pressure >= tuning.promotionPressure(phase)
                && (phase.next() != WarPhase.CALAMITY || now - startedTick >= tuning.calamityMinTotalSeconds() * 20L)) {
            phase = phase.next();
            phaseSinceTick = now;
            return true;
        }
        if (tuning.regressionEnabled() && phase != WarPhase.MOBILIZATION
                && now - lastRegressionTick >= tuning.regressionCooldownSeconds() * 20L
                && now - phaseSinceTick >= tuning.regressionCooldownSeconds() * 20L
                && pressure < tuning.regressionPressure(phase)) {
            phase = phase.previous();
            phaseSinceTick = now;
            lastRegressionTick = now;
            return true;
        }
        return false;
    }

    private static int clampExhaustion(int value) {
        return Math.max(0, Math.min(MAX_EXHAUSTION, value));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("first", firstMindId);
        tag.m_128362_("second", secondMindId);
        tag.m_128359_("phase", phase.name());
        tag.m_128347_("pressure", pressure);
        tag.m_128356_("started", startedTick);
        tag.m_128356_("phaseSince", phaseSinceTick);
        tag.m_128356_("lastCombat", lastMeaningfulCombatTick);
        tag.m_128356_("lastRegression", lastRegressionTick);
        tag.m_128356_("lastBackground", lastBackgroundResolutionTick);
        tag.m_128405_("firstExhaustion", firstExhaustion);
        tag.m_128405_("secondExhaustion", secondExhaustion);
        tag.m_128356_("firstHold", firstHoldSince);
        tag.m_128356_("secondHold", secondHoldSince);
        return tag;
    }

    /** Null when the tag does not name two different Minds. */
    public static WarCampaignRecord load(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("first") || !tag.m_128403_("second")) return null;
        UUID first = tag.m_128342_("first");
        UUID second = tag.m_128342_("second");
        if (first.equals(second)) return null;
        WarCampaignRecord campaign = new WarCampaignRecord(first, second);
        campaign.phase = WarPhase.parse(tag.m_128461_("phase"));
        campaign.pressure = Math.max(0.0D, tag.m_128459_("pressure"));
        campaign.startedTick = tag.m_128454_("started");
        campaign.phaseSinceTick = tag.m_128454_("phaseSince");
        campaign.lastMeaningfulCombatTick = tag.m_128454_("lastCombat");
        campaign.lastRegressionTick = tag.m_128454_("lastRegression");
        campaign.lastBackgroundResolutionTick = tag.m_128454_("lastBackground");
        campaign.firstExhaustion = clampExhaustion(tag.m_128451_("firstExhaustion"));
        campaign.secondExhaustion = clampExhaustion(tag.m_128451_("secondExhaustion"));
        campaign.firstHoldSince = tag.m_128441_("firstHold") ? tag.m_128454_("firstHold") : NOT_HOLDING;
        campaign.secondHoldSince = tag.m_128441_("secondHold") ? tag.m_128454_("secondHold") : NOT_HOLDING;
        return campaign;
    }

    // Small NBT helpers shared by the war records: a null id is simply not written.
    static void putId(CompoundTag tag, String key, UUID id) {
        if (id != null) tag.m_128362_(key, id);
    }

    static UUID id(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }
}
