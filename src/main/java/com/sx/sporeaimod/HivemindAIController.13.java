package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.PromptRouteDecision;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * triggerTick is an absolute game time in this scout's level.
     */
    private static final class ActiveScout {
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick; // 到达该游戏刻时触发

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    /**
     * despawnTime is an absolute game tick.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    /**
     * Only proactive ambient chats count, and only once affection has reached the yandere
     * threshold. The achievement is granted only when the world data reports the chat as recorded.
     */
    private static void recordProactiveChatSuccess(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || origin != AIConversationOrigin.PROACTIVE_AMBIENT) {
            return;
        }
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            return;
        }
        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(
                        player.m_284548_().m_7654_().m_129783_());
        if (achievementData.recordProactiveChat(
                mind.mindId,
                player.m_20148_(),
                player.m_284548_().m_46467_())) {
            MindAchievementService.grantToPlayer(
                    player,
                    "proactive_chat_streak");
        }
    }

    private static boolean executeDecision(ServerPlayer player,
                                           PlayerMind mind,
                                           HiveBrain.BrainState state,
                                           String aiResponse,
                                           MindDialogueRules.Capability capability,
                                           PromptRouteDecision routeDecision,
                                           boolean worldActionsAllowed) {
        // This overload fixes the origin to EVENT_DRIVEN and passes false, an empty string and
        // null for the remaining arguments.
        return executeDecision(player, mind, state, aiResponse, capability, routeDecision,
                worldActionsAllowed, false, AIConversationOrigin.EVENT_DRIVEN, "", null);
    }

    private static void executeDispatchScout(ServerPlayer player, Vec3 target, PlayerMind mind) {
        ServerLevel level = player.m_284548_();

        // 从目标上方向下找到地面，直接在此生成侦察兵
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(target.f_82479_, target.f_82480_ + 2.0, target.f_82481_);
        // The ground search starts 2 blocks above the target and steps down while the block at
        // mpos has an empty collision shape, stopping at the world's minimum height. sy is one
        // above the first solid block. For example, a target at y 64 over ground at 62 starts at
        // 66, stops at 62, and gives sy 63.
        while (mpos.m_123342_() > level.m_141937_()
                && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
            mpos.m_122173_(Direction.DOWN);
        }
        double sy = mpos.m_123342_() + 1.0;

        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        if (vigilType == null) return;
        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob scout)) return;

        // The variant is set by saving the mob to a tag, overwriting Variant and loading the tag
        // back, which keeps the other saved fields.
        CompoundTag tag = new CompoundTag();
        scout.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        scout.m_20258_(tag);

        scout.m_7678_(target.f_82479_, sy, target.f_82481_, 0.0F, 0.0F);
        MindIdentityManager.markHelper(scout, player);
        scout.m_20049_("spore_scout");
        level.m_7967_(scout);

        // 播放出现效果
        spawnEmergeEffect(level, new Vec3(target.f_82479_, sy, target.f_82481_), scout);

        // 登记倒计时，60 游戏刻后触发
        long triggerTick = level.m_46467_() + 60L;
        // The entry stores the original target, not the ground height sy. It fires 60 ticks after
        // spawning.
        mind.activeScouts.add(new ActiveScout(scout.m_20148_(), level, target, triggerTick));
    }

    /**
     * Four units are each drawn uniformly from the three types and placed within ±3 blocks of the
     * target on X and Z, then dropped to ground. An unregistered or non-Mob type is skipped
     * without a replacement, so fewer than four may appear. The message is sent either way.
     */
    private static void triggerAssaultWave(ServerLevel level, Vec3 target, ServerPlayer player) {
        level.m_5594_(null, BlockPos.m_274446_(target), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.4F);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            double rx = target.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = target.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;

            BlockPos rPos = BlockPos.m_274561_(rx, target.f_82480_ + 2.0, rz);
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rPos.m_123341_(), rPos.m_123342_(), rPos.m_123343_());
            while (mpos.m_123342_() > level.m_141937_() && level.m_8055_(mpos).m_60812_(level, mpos).m_83281_()) {
                mpos.m_122173_(Direction.DOWN);
            }
            double sy = mpos.m_123342_() + 1.0;

            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(unit));
            if (type != null) {
                Entity spawned = type.m_20615_(level);
                if (spawned instanceof Mob mob) {
                    mob.m_7678_(rx, sy, rz, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
                    MindIdentityManager.markHelper(mob, player);
                    level.m_7967_(mob);
                    spawnEmergeEffect(level, new Vec3(rx, sy, rz), mob);
                }
            }
        }
        player.m_213846_(Component.m_237115_("spore_ai.text.448760f72ab8").m_130940_(ChatFormatting.ITALIC));
    }

    /**
     * Clears the target, zeroes attack damage and movement speed, and sets knockback resistance to
     * 1. Attributes the mob does not have are skipped.
     */
    private static void makeDeliveryProp(Mob mob) {
        mob.m_6710_(null);
        mob.m_20049_("spore_peaceful_helper");
        var damage = mob.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22100_(0.0D);

        var speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(0.0D);

        var knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null) knockback.m_22100_(1.0D);
    }

    /**
     * 获取物品的点数消耗
     */
    private static int getItemCost(Item item) {
        // Tiers match substrings of the registry path and are checked highest first.
        // "golden_apple" matches "gold" and costs 2 × the multiplier, while
        // "enchanted_golden_apple" is caught by the first branch and costs 8 × the multiplier.
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) {
            baseCost = 8;
        } else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) {
            baseCost = 4;
        } else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) {
            baseCost = 2;
        }
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    /**
     * The cost is 1 point while the mind is hibernating and the enchanter summon cost otherwise.
     * Overdraft is never allowed here.
     */
    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        boolean isHibernating = player.m_284548_().m_46467_() < data.getHibernationUntil(mind.mindId);
        int cost = isHibernating ? 1 : HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, false)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.f09af025158f", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob sacrificer)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        sacrificer.m_20240_(tag);
        tag.m_128405_("Variant", 0);
        sacrificer.m_20258_(tag);

        sacrificer.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(sacrificer, player);
        sacrificer.m_20049_("spore_sacrificer");
        makeDeliveryProp(sacrificer);
        sacrificer.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(sacrificer);

        // 登记为临时随从，1200 游戏刻后消失
        mind.tempMinions.removeIf(m -> m.entityId.equals(sacrificer.m_20148_()));
        mind.tempMinions.add(new TempMinion(sacrificer.m_20148_(), level.m_46467_() + 1200L));

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, sacrificer);
    }

    /**
     * 确保附魔者可用：已存在则续期，否则召唤新的。
     */
    private static boolean ensureEnchanterAvailable(ServerPlayer player, PlayerMind mind, boolean allowOverdraft) {
        if (player == null || mind == null) return false;
        long now = player.m_284548_().m_46467_();

        // 查询附近已有的附魔者
        AABB encBox = player.m_20191_().m_82400_(64.0);
        // Every owned enchanter within 64 blocks has its countdown reset to now + 1200 ticks and
        // its idle counter set to 0. No points are charged for renewal.
        List<Mob> existingEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        if (!existingEnchanters.isEmpty()) {
            // 已存在则续期 60 秒
            long despawnAt = now + 1200L;
            mind.enchanterActiveUntil = despawnAt;

            for (Mob enc : existingEnchanters) {
                mind.tempMinions.removeIf(m -> m.entityId.equals(enc.m_20148_()));
                mind.tempMinions.add(new TempMinion(enc.m_20148_(), despawnAt));
                mind.helperIdleTicks.put(enc.m_20148_(), 0);
            }
            return true;
        }

        // 若还没有，唤醒新的
        executeSummonEnchanter(player, allowOverdraft, mind);
        // 验证是否成功生成
        List<Mob> spawnedEnchanters = player.m_284548_().m_6443_(Mob.class, encBox,
                mob -> mob.m_19880_().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        // The result comes from a fresh search after the summon attempt, so a failed deduction or
        // spawn returns false.
        return !spawnedEnchanters.isEmpty();
    }

    /**
     * 召回玩家周围 128 格内可召回的单位
     */
    private static void recallOwnedHelpers(ServerPlayer player, PlayerMind mind) {
        // The search box extends 128 blocks beyond the player's bounding box in every direction.
        AABB searchBox = player.m_20191_().m_82400_(128.0);

        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        // Recall only runs when this mind is the player's active mind and that mind may perform
        // world actions. Otherwise nothing is recalled and no message is shown.
        if (!mind.mindId.equals(activeMind) || !MindActionAuthority.canExecuteWorldActions(player, activeMind)) return;
        // favored holds only when the favored player returned for the active mind is this same
        // player object.
        boolean favored = getFavoredPlayer(player.m_284548_(), activeMind) == player;
        List<Mob> helpers = player.m_284548_().m_6443_(Mob.class, searchBox,
                mob -> {
                    String id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString();
                    // A mob tagged as a war detachment never counts as ordinary. Otherwise,
                    // ordinary means a deployable unit or spore:scent. The mob must also be alive
                    // and pass MindRecallRules.
                    boolean ordinaryUnit = !mob.getPersistentData().m_128403_("spore_ai_war_detachment")
                            && (SporeUnitCatalog.isDeployableUnit(id)
                            || "spore:scent".equals(id));
                    return mob.m_6084_() && MindRecallRules.canRecall(
                            activeMind,
                            MindAffiliationManager.getAffiliatedMindId(mob),
                            MindIdentityManager.isOwnedHelper(mob, player),
                            favored,
                            ordinaryUnit,
                            MindIdentityManager.isMindEntity(mob));
                });

        int countDismissed = 0;
        // There are three paths. Core-raid units cancel their raid task and retire. Owned helpers
        // go through dismissHelper. Any other eligible mob has its target cleared and is removed
        // directly. Each one adds one to the count.
        for (Mob helper : helpers) {
            if (helper.getPersistentData().m_128403_("spore_ai_core_raid_task")) {
                MultiMindWorldData.get(player.f_8924_.m_129783_())
                        .cancelWarCoreRaidTask(
                                helper.getPersistentData().m_128342_("spore_ai_core_raid_task"),
                                WarCoreRaidEndReason.PLAYER_CANCELLED);
                WarCoreRaidScoutLifecycle.retire(
                        helper,
                        player.m_284548_().m_46467_(),
                        false);
            } else if (MindIdentityManager.isOwnedHelper(helper, player)) {
                dismissHelper(player, helper, mind);
            } else {
                helper.m_6710_(null);
                helper.m_146870_();
            }
            countDismissed++;
        }

        // 重置附魔者在线状态与最近召唤记录
        mind.enchanterActiveUntil = 0L;
        mind.lastSummonUnit = "";
        mind.lastSummonTick = -1000000L;

        if (countDismissed > 0) {
            player.m_5661_(Component.m_237110_("spore_ai.system.recall.done", countDismissed)
                    .m_130940_(ChatFormatting.ITALIC), true);
        } else {
            player.m_5661_(Component.m_237115_("spore_ai.system.recall.none")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * This follows the same flow as the sacrificer, with variant 1, the spore_enchanter tag and an
     * optional overdraft. enchanterActiveUntil matches the minion deadline.
     */
    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.59886c4ab012", cost));
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:delusioner"));
        if (type == null) return;

        Entity spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob enchanter)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        enchanter.m_20240_(tag);
        tag.m_128405_("Variant", 1);
        enchanter.m_20258_(tag);

        enchanter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(enchanter, player);
        enchanter.m_20049_("spore_enchanter");
        makeDeliveryProp(enchanter);
        enchanter.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(enchanter);

        // 附魔者存在 60 秒
        mind.tempMinions.removeIf(m -> m.entityId.equals(enchanter.m_20148_()));
        mind.tempMinions.add(new TempMinion(enchanter.m_20148_(), level.m_46467_() + 1200L));
        mind.enchanterActiveUntil = level.m_46467_() + 1200L;

        // 播放出现效果
        spawnEmergeEffect(level, spawnPos, enchanter);
    }

    private static void executeWishItem(ServerPlayer player, String itemStr, int count, boolean allowOverdraft) {
        // A bare name gets the minecraft namespace, so "diamond" becomes "minecraft:diamond".
        // Unparsable or unregistered ids fail before any points are deducted.
        String cleanItem = itemStr.trim();
        if (!cleanItem.contains(":")) cleanItem = "minecraft:" + cleanItem;
        ResourceLocation itemLoc = ResourceLocation.m_135820_(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.f_257033_.m_7804_(itemLoc)) {
            sendSystemFailure(player, Component.m_237115_("spore_ai.text.3c4ba1715fd8"));
            return;
        }

        Item itemObj = BuiltInRegistries.f_257033_.m_7745_(itemLoc);
        // The count is clamped to between 1 and the item's max stack size, so 0 or a negative
        // count gives 1 and 100 diamonds gives 64. The cost is per item after clamping: 64
        // diamonds cost 4 × 64 × the multiplier.
        int finalCount = Math.max(1, Math.min(count, itemObj.m_7968_().m_41741_()));
        int totalCost = getItemCost(itemObj) * finalCount;

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.5f4be2f05249", totalCost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

        // 生成送货的信使
        EntityType<?> vigilType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"));
        if (vigilType == null) return;

        Entity spawned = vigilType.m_20615_(level);
        if (!(spawned instanceof Mob courier)) return;

        // 设置外观变体
        CompoundTag tag = new CompoundTag();
        courier.m_20240_(tag);
        tag.m_128405_("Variant", 2);
        courier.m_20258_(tag);

        courier.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
        MindIdentityManager.markHelper(courier, player);
        courier.m_20049_("spore_courier");
        makeDeliveryProp(courier);
        courier.m_21563_().m_24960_(player, 360f, 360f);
        level.m_7967_(courier);

        // 生成所需物品
        ItemStack stack = new ItemStack(itemObj, finalCount);
        ItemEntity itemEntity = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_, stack);

        // 朝玩家眼睛的方向抛出
        Vec3 throwDir = player.m_146892_().m_82492_(spawnPos.f_82479_, spawnPos.f_82480_ + 1.5, spawnPos.f_82481_).m_82541_().m_82490_(0.35);
        itemEntity.m_20334_(throwDir.f_82479_, throwDir.f_82480_ + 0.3, throwDir.f_82481_);
        itemEntity.m_32010_(10);
        level.m_7967_(itemEntity);

        // 播放出现效果，并有一定概率立一块写着抱怨的告示牌
        spawnEmergeEffect(level, spawnPos, courier);
        // There is a 20% chance. The sign replaces whatever block is at the courier's spawn
        // position.
        if (ThreadLocalRandom.current().nextDouble() < 0.20) {
            BlockPos signPos = BlockPos.m_274446_(spawnPos);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);

            // 随机选取一组告示牌文字
            String[][] complaints = {
                    {"spore_ai.text.f7fa18ddd3d0", "spore_ai.text.48e90bc739e5", "spore_ai.text.99ca46b4c417", "spore_ai.text.f96b7a0e0b23"},
                    {"spore_ai.text.570de3cc3f37", "spore_ai.text.9e5403f2cbf0", "spore_ai.text.22be6114fdc4", "spore_ai.text.5c0e16362133"},
                    {"spore_ai.text.6d066dbf2007", "spore_ai.text.1897f2555621", "spore_ai.text.55a29643f810", "spore_ai.text.d4694b4b1d62"},
                    {"spore_ai.text.05c72a0395e5", "spore_ai.text.e1afe420c7d6", "spore_ai.text.f34f5fc63665", "spore_ai.text.944bd38f43f4"}
            };
            String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];

            try {
                // Sign text is written with one /data command per line index 0 to 3, run from the
                // server source at permission level 4 with output suppressed. An exception stops
                // the remaining lines without any message, and the sign stays placed.
                CommandSourceStack source = player.f_8924_.m_129893_().m_81327_(level).m_81325_(4).m_81324_();
                for (int i = 0; i < selectedComplaint.length; i++) {
                    String signCmd = String.format(Locale.ROOT,
                            "data modify block %d %d %d front_text.messages[%d] set value '{\"translate\":\"%s\"}'",
                            signPos.m_123341_(), signPos.m_123342_(), signPos.m_123343_(), i, selectedComplaint[i]);
                    player.f_8924_.m_129892_().m_230957_(source, signCmd);
                }
            } catch (Exception ignored) {
            }
        }

        // 信使 400 游戏刻后消失
        UUID courierMindId = MindIdentityManager.getHelperMindId(courier);
        // The countdown goes on the mind the courier is marked to, or on getMind(player) when
        // there is none. If no mind is found, the courier gets no despawn entry.
        PlayerMind courierMind = courierMindId == null ? getMind(player) : getMind(player, courierMindId);
        if (courierMind == null) {
            return;
        }
        courierMind.tempMinions.removeIf(m -> m.entityId.equals(courier.m_20148_()));
        courierMind.tempMinions.add(new TempMinion(courier.m_20148_(), level.m_46467_() + 400L));
    }
}
