package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 服务端切换心智娘主行为的唯一入口；只有她偏爱且已建立保护性羁绊的玩家可以下令。
 */
public final class MindPrimaryBehaviorService {
    private MindPrimaryBehaviorService() {
    }

    /**
     * The body in the player's level with this entity id, or null when it is missing, dead, or the
     * player may not command it (the same rule as opening her bag).
     */
    public static HumanoidMindEntity authorizedBody(ServerPlayer player, int entityId) {
        if (player == null || !(player.m_9236_().m_6815_(entityId) instanceof HumanoidMindEntity body)
                || !body.m_6084_() || !(body.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        UUID mindId = MindIdentityManager.peekMindId(body);
        if (mindId == null) return null;
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        return favored != null && favored.m_20148_().equals(player.m_20148_())
                && HivemindAIController.hasProtectiveBond(player, mindId) ? body : null;
    }

    public static boolean switchAuthorized(ServerPlayer player, int entityId, MindPrimaryBehavior behavior) {
        HumanoidMindEntity body = authorizedBody(player, entityId);
        if (body == null || behavior == null) return false;
        apply(body, behavior);
        return true;
    }

    static void apply(HumanoidMindEntity body, MindPrimaryBehavior behavior) {
        MindPrimaryBehavior previous = body.getPrimaryBehavior();
        // Leaving CRANK always releases the crank.
        if (behavior != MindPrimaryBehavior.CRANK) body.setCrankWorking(false);
        if (behavior.farming()) {
            MindFarmWorkArea area = body.getFarmWorkArea();
            // 从非养殖行为切入、没有工作区或工作区在别的维度时，以当前位置重新定锚。
            if (!previous.farming() || area == null || !area.dimension().equals(body.m_9236_().m_46472_())) {
                body.setFarmWorkArea(new MindFarmWorkArea(body.m_9236_().m_46472_(), body.m_20183_(),
                        HiveConfig.MIND_GIRL_FARM_RADIUS.get()));
            }
        } else {
            body.clearFarmWorkArea();
        }
        body.setPrimaryBehavior(behavior);
        // STANDBY is the old "sit"; every other behaviour stands up.
        body.setSitting(behavior == MindPrimaryBehavior.STANDBY);
        body.m_21573_().m_26573_();
    }
}
