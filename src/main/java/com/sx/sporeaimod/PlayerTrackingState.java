package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * What a mind observes of one player between samples: whether the player is running away from
 * it, whether a chat gave the player's location away, and whether the player keeps ignoring what
 * the mind says.
 */
public class PlayerTrackingState {
    public enum MovementState { IDLE, WALKING, RUNNING }

    // Sprinting covers about 5.6 blocks per second, walking about 4.3.
    private static final double RUNNING_SPEED = 4.8;
    private static final double WALKING_SPEED = 0.5;
    // Silence after the mind spoke that counts as ignoring it: one minute, longer with affection.
    private static final long BASE_PATIENCE_TICKS = 1200L;
    private static final Pattern COORDINATES = Pattern.compile("-?\\d{1,7}[\\s,，/]+-?\\d{1,3}[\\s,，/]+-?\\d{1,7}");
    private static final String[] LOCATION_WORDS = {"我在", "我的位置", "坐标", "来找我", "i'm at", "i am at", "my location", "coords"};

    private Vec3 origin;
    private Vec3 lastSamplePos;
    private long lastSampleTick;
    private MovementState movementState = MovementState.IDLE;
    private long lastHiveSpeechTick = Long.MIN_VALUE;
    private long lastPlayerActivityTick = Long.MIN_VALUE;
    private boolean ignoreCounted = true;
    private long patienceTicks = BASE_PATIENCE_TICKS;

    /** Where the mind is; movement is judged against it from the next sample on. */
    public void initializeOrigin(Vec3 hiveOrigin) {
        origin = hiveOrigin;
        lastSamplePos = null;
        movementState = MovementState.IDLE;
    }

    /** Running means moving fast and away from the mind (or fast at all while its place is unknown). */
    public void sample(ServerPlayer player, long now, Vec3 protoPos) {
        if (player == null) return;
        if (protoPos != null) origin = protoPos;
        Vec3 pos = player.m_20182_();
        if (lastSamplePos != null && now > lastSampleTick) {
            double dx = pos.f_82479_ - lastSamplePos.f_82479_;
            double dz = pos.f_82481_ - lastSamplePos.f_82481_;
            double speed = Math.sqrt(dx * dx + dz * dz) / ((now - lastSampleTick) / 20.0);
            boolean away = origin == null || pos.m_82554_(origin) > lastSamplePos.m_82554_(origin);
            movementState = speed >= RUNNING_SPEED && away ? MovementState.RUNNING
                    : speed >= WALKING_SPEED ? MovementState.WALKING : MovementState.IDLE;
        }
        lastSamplePos = pos;
        lastSampleTick = now;
    }

    public MovementState getMovementState() {
        return movementState;
    }

    /** The player answered; returns true when the message gives the player's location away. */
    public boolean onPlayerChat(ServerPlayer player, String message, long now) {
        markActive(now);
        if (message == null) return false;
        String lower = message.toLowerCase(Locale.ROOT);
        if (COORDINATES.matcher(lower).find()) return true;
        for (String word : LOCATION_WORDS) {
            if (lower.contains(word)) return true;
        }
        return false;
    }

    /** A major advancement means the player is busy, not ignoring the mind. */
    public void onAdvancement(ServerPlayer player, int intensity, long now) {
        if (intensity >= 7) markActive(now);
    }

    public void onHiveSpeech(long now) {
        lastHiveSpeechTick = now;
        ignoreCounted = false;
    }

    /** True once per unanswered speech, when the player stayed silent past the mind's patience. */
    public boolean isIgnoringHive(long now) {
        if (ignoreCounted || lastHiveSpeechTick == Long.MIN_VALUE) return false;
        if (lastPlayerActivityTick >= lastHiveSpeechTick || now - lastHiveSpeechTick < patienceTicks) return false;
        ignoreCounted = true;
        return true;
    }

    /** A fond mind waits longer for an answer (when affection affects tracking). */
    public void updateAffection(HiveAffection affection) {
        boolean affects;
        try {
            affects = HiveConfig.AFFECTION_AFFECTS_TRACKING == null || HiveConfig.AFFECTION_AFFECTS_TRACKING.get();
        } catch (RuntimeException notLoaded) {
            affects = true;
        }
        double value = affection == null ? 0.0 : Math.max(0.0, affection.get());
        patienceTicks = affects ? BASE_PATIENCE_TICKS + (long) (value * 12.0) : BASE_PATIENCE_TICKS;
    }

    private void markActive(long now) {
        lastPlayerActivityTick = now;
        ignoreCounted = true;
    }
}
