/*
 * Drives a per-mind transformation storyline kept in HiveWorldData, stepping a numeric state from
 * none through awaiting, ready and hatching to human. Offered items and an empty-hand interaction
 * raise a final question once three offering flags, an affection threshold and a rescue flag all
 * hold. A model reply classified by buildOverridePrompt and processMetaDecision moves the state to
 * ready or back to none. When the proto brain dies in the ready state, interceptProtoDeath
 * replaces it with a floating cocoon, and tickCocoon animates that cocoon each tick until the
 * hatch tick arrives and a new mind body is spawned in its place.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;

public class MetamorphosisManager {

    // Forces the particles to every player within 256 blocks, ignoring the client's particle settings.
    private static void sendGlobal(ServerLevel sl, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Players are checked one by one, so each call costs one distance test and possibly one
        // packet per player in the level.
        for (ServerPlayer p : sl.m_6907_()) {
            // 65536 is 256 squared, so comparing the squared distance avoids a square root; a
            // player exactly 256 blocks away is excluded.
            if (p.m_20275_(x, y, z) < 65536.0D) {
                sl.m_8624_(p, type, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Transitions shown here: NONE to AWAITING in triggerFinalQuestion, AWAITING to READY or NONE
     * in processMetaDecision, READY to HATCHING in interceptProtoDeath, HATCHING to HUMAN in
     * tickCocoon; repairIncompletePreparation drops AWAITING or READY back to NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_AWAITING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_HATCHING = 3;
    public static final int STATE_HUMAN = 4;

    /**
     * Decides which spore mobs the hatching mind swallows; mind entities are never taken, even
     * when they are spore entities.
     */
    private static boolean canAbsorbForMind(Mob entity, UUID transformingMindId) {
        if (entity == null || transformingMindId == null || !HiveBrain.isSporeEntity(entity)) return false;
        if (MindIdentityManager.isMindEntity(entity)) return false;
        UUID helperMindId = MindIdentityManager.getHelperMindId(entity);
        // A mob bound to a helper mind is absorbed only by that same mind, whatever tags it
        // carries.
        if (helperMindId != null) return transformingMindId.equals(helperMindId);
        // Unbound mobs are absorbed unless their tag set contains spore_helper.
        return !entity.m_19880_().contains("spore_helper");
    }

    /**
     * True only when all three per-mind offering flags are set; a null mind id yields false before
     * any lookup.
     */
    private static boolean hasAllOfferings(HiveWorldData data, UUID mindId) {
        return mindId != null
                && data.hasSacrificedTotem(mindId)
                && data.hasSacrificedStar(mindId)
                && data.hasSacrificedDragonEgg(mindId);
    }

    /**
     * Guards against a mind sitting in AWAITING or READY without all offerings, which callers run
     * before reading the state; HATCHING and HUMAN are left as they are.
     */
    private static void repairIncompletePreparation(HiveWorldData data, UUID mindId) {
        if (mindId == null || hasAllOfferings(data, mindId)) return;
        int state = data.getMetaState(mindId);
        if (state == STATE_AWAITING || state == STATE_READY) data.setMetaState(mindId, STATE_NONE);
    }

    /**
     * Records one of three offering items for the player's active mind and, once all three are
     * held, checks affection and rescue before asking the final question.
     */
    public static void onItemSacrificed(ServerPlayer player, ItemStack stack, HiveWorldData data, double currentAffection) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return;
        repairIncompletePreparation(data, mindId);
        // Any state other than NONE, including a question already pending, makes the offering a
        // no-op, so flags cannot change mid-storyline.
        if (data.getMetaState(mindId) != STATE_NONE) return;

        boolean isSacrificeItem = false;

        if (stack.m_150930_(Items.f_42747_)) {
            if (!data.hasSacrificedTotem(mindId)) {
                data.setSacrificedTotem(mindId, true);
                player.m_5661_(Component.m_237115_("spore_ai.text.a44a53b55158").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237115_("spore_ai.text.5549c5fc37e0").m_130940_(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        } else if (stack.m_150930_(Items.f_42686_)) {
            if (!data.hasSacrificedStar(mindId)) {
                data.setSacrificedStar(mindId, true);
                player.m_5661_(Component.m_237115_("spore_ai.text.1e7328340fa3").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237115_("spore_ai.text.8d22ef8d6b8e").m_130940_(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        } else if (stack.m_150930_(Items.f_42104_)) {
            if (!data.hasSacrificedDragonEgg(mindId)) {
                data.setSacrificedDragonEgg(mindId, true);
                player.m_5661_(Component.m_237115_("spore_ai.text.d3728a9ac2c3").m_130940_(ChatFormatting.ITALIC), false);
            } else {
                player.m_5661_(Component.m_237115_("spore_ai.text.1e353b664d84").m_130940_(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        }

        // Items other than the three leave no message and skip the completion checks.
        if (!isSacrificeItem) return;

        // Affection is checked before the rescue flag, so a player failing both sees only the
        // affection message.
        if (hasAllOfferings(data, mindId)) {
            if (currentAffection < HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get()) {
                player.m_5661_(Component.m_237115_("spore_ai.text.814308192f3e").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }
            if (!data.hasRescued(mindId)) {
                player.m_5661_(Component.m_237115_("spore_ai.text.76c5e27d1a4b").m_130940_(ChatFormatting.ITALIC), true);
                return;
            }

            triggerFinalQuestion(player, data, mindId);
        }
    }

    /**
     * Same gate as onItemSacrificed without consuming an item; it sends no failure messages and
     * returns true only when the question was raised.
     */
    public static boolean tryTriggerWithEmptyHand(ServerPlayer player, HiveWorldData data, double currentAffection) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return false;
        repairIncompletePreparation(data, mindId);
        if (data.getMetaState(mindId) != STATE_NONE) return false;

        // Affection passes at exactly the configured value, because the test is greater-or-equal.
        if (hasAllOfferings(data, mindId)
                && currentAffection >= HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get()
                && data.hasRescued(mindId)) {
            triggerFinalQuestion(player, data, mindId);
            return true;
        }

        return false;
    }

    /**
     * Raises the final question: sets AWAITING, plays a low-pitched sound at the player and sends
     * the question lines as system messages.
     */
    private static void triggerFinalQuestion(ServerPlayer player, HiveWorldData data, UUID mindId) {
        // The state is written before any message, so a reply that arrives after these lines is
        // classified under AWAITING.
        data.setMetaState(mindId, STATE_AWAITING);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 1.0F, 0.5F);

        if (data.hasSacrificedDragonEgg(mindId)) {
            player.m_5661_(Component.m_237115_("spore_ai.text.30f847f04b18").m_130940_(ChatFormatting.ITALIC), false);
        } else {
            player.m_5661_(Component.m_237115_("spore_ai.text.3435fe4c605d").m_130940_(ChatFormatting.ITALIC), false);
        }

        player.m_5661_(Component.m_237115_("spore_ai.text.17f696f09285").m_130940_(ChatFormatting.ITALIC), false);
        player.m_5661_(Component.m_237115_("spore_ai.text.21c8cd2e69f4").m_130940_(ChatFormatting.BOLD), false);
    }

    /**
     * Builds the model prompt for the storyline: fixed priority lines, a state-specific
     * instruction block, the recent conversation and a required JSON reply shape whose
     * meta_decision field feeds processMetaDecision.
     */
    public static String buildOverridePrompt(ServerPlayer player, ConversationMemory convMemory, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        StringBuilder override = new StringBuilder();
        override.append("【！！！！当前处于最高优先级命运剧情阶段！！！！】\n");
        override.append("不要理会玩家打怪或获得的普通物品！专注眼前的命运抉择！\n");
        override.append("你现在的状态：\n");

        // Only AWAITING asks the model to classify the player's reply as ACCEPT, COWARD or
        // BETRAYAL; READY and HATCHING only set the tone, and NONE or HUMAN add no state block.
        if (data.getMetaState(mindId) == STATE_AWAITING) {
            override.append("你刚刚向玩家提出了请求：是否愿意亲手击碎你丑陋的肉块核心，并保护你结茧羽化变成人。\n");
            override.append("现在，请阅读玩家刚才说的话，分析他的态度：\n");
            override.append("- 如果他坚定、愿意接纳你，请必须在返回的JSON中设置 \"meta_decision\": \"ACCEPT\"\n");
            override.append("- 如果他懦弱、退缩、犹豫不决，设置 \"meta_decision\": \"COWARD\"\n");
            override.append("- 如果他嘲讽你、把你当怪物，设置 \"meta_decision\": \"BETRAYAL\"\n");
        } else if (data.getMetaState(mindId) == STATE_READY) {
            override.append("你已经解除了防御，正在等待玩家拔剑击碎你的肉块核心！\n");
            override.append("请用极其期待、信任，又带点害怕的语气，催促他立刻对你挥剑！\n");
        } else if (data.getMetaState(mindId) == STATE_HATCHING) {
            override.append("你现在正在半空中的【猩红血茧】中痛苦地重塑人类身体！女族长的肃清大军正在疯狂攻击你的血茧！\n");
            override.append("请用极其虚弱、恐惧、痛苦的声音，哭求玩家保护好茧，绝对不能让茧被打破！\n");
        }

        // The conversation memory is rendered with a different speaker label once the mind is in
        // the human state.
        String moodSpeaker = data.getMetaState(mindId) == STATE_HUMAN ? "心智娘" : "心智";

        override.append("\n========== 最近对话 ==========\n")
                .append(convMemory.toPrompt(moodSpeaker))
                .append("\n【最终输出要求】\n")
                .append("只返回JSON：\n")
                .append("{\n")
                .append("  \"respond\": true,\n")
                .append("  \"response\": \"填入你的剧本台词\",\n")
                .append("  \"mood\": \"CALM\",\n")
                .append("  \"emotion_intensity\": 100,\n")
                .append("  \"meta_decision\": \"NONE\"\n")
                .append("}\n");

        return override.toString();
    }

    /**
     * Applies the model's meta_decision; it acts only while the active mind is in AWAITING, and
     * any value other than the three matched names, NONE included, leaves the state unchanged.
     */
    public static void processMetaDecision(String decision, ServerPlayer player, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // The comparisons below are case-insensitive, so accept or Accept behave like ACCEPT.
        if (mindId == null || data.getMetaState(mindId) != STATE_AWAITING) return;
        // If an offering flag was cleared while awaiting, the state drops to NONE and the decision
        // is discarded.
        if (!hasAllOfferings(data, mindId)) {
            repairIncompletePreparation(data, mindId);
            player.m_5661_(Component.m_237115_("spore_ai.text.4ef996a505f2"), false);
            return;
        }

        // Only ACCEPT reaches READY, the state interceptProtoDeath requires, and it grants the
        // promise_of_future advancement.
        if ("ACCEPT".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_READY);
            player.m_5661_(Component.m_237115_("spore_ai.text.7d8531cb2092").m_130940_(ChatFormatting.BOLD), true);
            HivemindAIController.grantAdvancement(player, "promise_of_future");

        } else if ("COWARD".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_NONE);
            // Both effects last 12000 ticks (ten minutes at 20 ticks per second) at amplifier 2,
            // the third level.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 12000, 2));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 12000, 2));
            player.m_5661_(Component.m_237115_("spore_ai.text.042b7b68d3d0").m_130940_(ChatFormatting.ITALIC), true);

        } else if ("BETRAYAL".equalsIgnoreCase(decision)) {
            // Betrayal resets to NONE with only a message, so the offerings stay recorded and the
            // question can be raised again.
            data.setMetaState(mindId, STATE_NONE);
            player.m_5661_(Component.m_237115_("spore_ai.text.955aeff028bf").m_130940_(ChatFormatting.OBFUSCATED), true);
        }
    }

    /**
     * Called on the proto brain's death; returns false to leave the death alone, or true after
     * replacing the brain with a cocoon and starting the hatch timer.
     */
    public static boolean interceptProtoDeath(ServerLevel level, Mob brain, HiveWorldData data) {
        // ensureMindId gives the brain an id if it has none, so the lookups below always have a
        // key.
        UUID transformingMindId = MindIdentityManager.ensureMindId(brain);
        repairIncompletePreparation(data, transformingMindId);
        // Both READY and the full offering set are required; repairIncompletePreparation has
        // already reset READY when an offering is missing.
        if (data.getMetaState(transformingMindId) != STATE_READY || !hasAllOfferings(data, transformingMindId)) return false;

        level.m_5594_(null, brain.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.m_5594_(null, brain.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 2.0F, 0.5F);

        // A count of 2 with zero spread puts both particles exactly one block above the brain.
        sendGlobal(level, ParticleTypes.f_123812_, brain.m_20185_(), brain.m_20186_() + 1.0D, brain.m_20189_(), 2, 0, 0, 0, 0);

        // Example: a brain at y 70 over ground at y 64 places the cocoon at max(70, 64) plus 25, y
        // 95.
        double groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, brain.m_146903_(), brain.m_146907_());
        IronGolem cocoon = EntityType.f_20460_.m_20615_(level);
        if (cocoon == null) return false;
        // The cocoon floats 25 blocks above the higher of the body and the ground.
        cocoon.m_7678_(brain.m_20185_(), Math.max(brain.m_20186_(), groundY) + 25.0D, brain.m_20189_(), 0, 0);

        cocoon.m_6593_(Component.m_237115_("spore_ai.text.b1dc79c1f1ca"));
        cocoon.m_20340_(false);
        cocoon.m_6842_(true);
        cocoon.m_21557_(true);
        cocoon.m_20242_(true);
        cocoon.m_20225_(true);
        cocoon.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 999999, 0, false, false, false));

        // The configured value is set both as the attribute's base and as current health, so the
        // cocoon starts at full configured health.
        double cHp = HiveConfig.METAMORPHOSIS_COCOON_HEALTH.get();
        cocoon.m_21051_(Attributes.f_22276_).m_22100_(cHp);
        cocoon.m_21153_((float) cHp);

        MindIdentityManager.setMindId(cocoon, transformingMindId);
        // The cocoon is added to the level before any state changes, so a failed add leaves the
        // mind in READY and the brain untouched.
        if (!level.m_7967_(cocoon)) return false;
        // Storing the cocoon's UUID and mind location lets tickCocoon find and verify the exact
        // cocoon on later ticks.
        data.setMetaState(transformingMindId, STATE_HATCHING);
        data.setCocoonEntityId(transformingMindId, cocoon.m_20148_());
        data.rememberMindLocation(transformingMindId, cocoon);

        // Minutes become ticks at 20 per second; a configured 5 gives 5 times 60 times 20, 6000
        // ticks after the current game time.
        long hatchTicks = (long) (HiveConfig.METAMORPHOSIS_COCOON_MINUTES.get() * 60 * 20);
        data.setCocoonHatchTick(transformingMindId, level.m_46467_() + hatchTicks);
        // The weather change is queued on the server's executor rather than run inside this death
        // handling.
        level.m_7654_().execute(() -> level.m_8606_(0, 6000, true, true));

        // The brain is removed only after the cocoon is in place, so a true result always means a
        // live cocoon replaced it.
        brain.m_146870_();
        return true;
    }

    /**
     * Runs once per server tick for a mind; while hatching it either draws the siege effects
     * around the cocoon or, once canHatch allows, spawns the new body and ends the cocoon.
     */
    public static void tickCocoon(ServerLevel level, HiveWorldData data, UUID mindId) {
        // Other states return at once, so calling this for every mind each tick is cheap.
        if (mindId == null || data.getMetaState(mindId) != STATE_HATCHING) return;
        long currentTick = level.m_46467_();

        UUID cocoonId = data.getCocoonEntityId(mindId);
        Entity e = cocoonId == null ? null : level.m_8791_(cocoonId);
        // A missing or dead cocoon returns without changing state, so the mind stays HATCHING and
        // the check repeats each tick.
        if (e == null || !e.m_6084_()) return;

        // An entity found under the stored UUID must also carry this mind's id before it is
        // treated as the cocoon.
        boolean exactCocoon = mindId.equals(MindIdentityManager.peekMindId(e));
        if (!exactCocoon) return;
        // The timing test is delegated to MindCocoonRecoveryRules with the current tick and the
        // stored hatch tick.
        if (MindCocoonRecoveryRules.canHatch(true, e.m_6084_(), exactCocoon, currentTick, data.getCocoonHatchTick(mindId))) {
            if (e == null) return;
            UUID cocoonMindId = MindIdentityManager.peekMindId(e);
            if (!mindId.equals(cocoonMindId)) return;
            double cx = e.m_20185_();
            double cy = e.m_20186_();
            double cz = e.m_20189_();
            double groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)cx, (int)cz);

            EntityType<?> girlType = Sporeai.MIND_GIRL.get();
            // A null body from the factory aborts the hatch and leaves the cocoon, so the next
            // tick tries again.
            Entity spawnedGirl = girlType.m_20615_(level);
            if (spawnedGirl == null) return;
            MindIdentityManager.setMindId(spawnedGirl, mindId);
            spawnedGirl.m_7678_(cx, cy, cz, 0, 0);
            // The new body starts at the cocoon's floating position with a downward motion of 0.2
            // blocks per tick.
            spawnedGirl.m_20334_(0, -0.2D, 0);
            // The body stage is advanced before the entity is added so syncBodyStage and the
            // insertion scope see the new stage.
            MindBodyStage previousBodyStage = data.getBodyStage(mindId);
            data.setBodyStage(mindId, MindBodyPresentation.afterFirstCocoon(previousBodyStage));
            if (spawnedGirl instanceof HumanoidMindEntity humanoid) humanoid.syncBodyStage();

            // The scope stays open only while the entity is added and closes through
            // try-with-resources even if the add fails.
            try (MindCocoonInsertionScope ignored = MindCocoonInsertionScope.enter(spawnedGirl)) {
                if (!level.m_7967_(spawnedGirl)) {
                    // A rejected add restores the previous body stage, keeping the data as if the
                    // hatch had not started.
                    data.setBodyStage(mindId, previousBodyStage);
                    return;
                }
            }

            // Clearing the cocoon id and writing -1 as hatch tick ends the HATCHING data, so later
            // ticks return at the state check.
            data.setMetaState(mindId, STATE_HUMAN);
            data.setCocoonEntityId(mindId, null);
            data.setCocoonHatchTick(mindId, -1L);
            data.rememberMindLocation(mindId, spawnedGirl);
            // These weather arguments are the reverse of the 0 and 6000 passed when the cocoon was
            // made.
            level.m_8606_(6000, 0, false, false);

            level.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_11860_, SoundSource.PLAYERS, 10.0F, 1.0F);
            level.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_11913_, SoundSource.HOSTILE, 10.0F, 1.0F);
            level.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_12090_, SoundSource.WEATHER, 15.0F, 0.8F);

            // The second burst uses 8000 particles with a 20-block spread centred on the cocoon.
            sendGlobal(level, ParticleTypes.f_123812_, cx, cy, cz, 80, 8.0D, 8.0D, 8.0D, 0);
            sendGlobal(level, ParticleTypes.f_123747_, cx, cy, cz, 8000, 20.0D, 20.0D, 20.0D, 1);

            // The column climbs from ground in steps of 2 up to 248 blocks, 125 layers of 50
            // random points within 8 blocks, each sent as two particle types.
            for (int h = 0; h < 250; h += 2) {
                double currentBaseY = groundY + h;
                for (int i = 0; i < 50; i++) {
                    double angle = Math.random() * 2.0 * Math.PI;
                    double dist = Math.random() * 8.0;
                    double rx = cx + Math.cos(angle) * dist;
                    double rz = cz + Math.sin(angle) * dist;
                    // With a count of zero the offset arguments act as a motion vector scaled by
                    // speed, so these points shoot upward at random speeds instead of spreading.
                    sendGlobal(level, ParticleTypes.f_123810_, rx, currentBaseY, rz, 0, 0, 6.0D + Math.random() * 10.0D, 0, 1.0D);
                    sendGlobal(level, ParticleTypes.f_123815_, rx, currentBaseY, rz, 0, 0, 8.0D + Math.random() * 10.0D, 0, 0.8D);
                }
            }

            // The absorption box spans 64 blocks each way horizontally, from 10 below ground to 64
            // above the cocoon.
            AABB sporeRange = new AABB(cx - 64, groundY - 10, cz - 64, cx + 64, cy + 64, cz + 64);
            List<Mob> nearbySpores = level.m_6443_(
                    Mob.class,
                    sporeRange,
                    entity -> canAbsorbForMind(entity, mindId)
            );

            // Each absorbed mob adds the deployment cost of its registry id; a mob with no id is
            // still removed but adds nothing.
            int absorbedNutrients = 0;
            for (Mob spore : nearbySpores) {
                ResourceLocation entId = BuiltInRegistries.f_256780_.m_7981_(spore.m_6095_());
                if (entId != null) absorbedNutrients += HiveBrain.INSTANCE.getDeploymentCost(entId.toString());
                sendGlobal(level, ParticleTypes.f_123746_, spore.m_20185_(), spore.m_20186_() + 1.0D, spore.m_20189_(), 60, 1.0D, 1.0D, 1.0D, 0.2D);
                sendGlobal(level, ParticleTypes.f_123784_, spore.m_20185_(), spore.m_20186_() + 1.0D, spore.m_20189_(), 100, 1.0D, 1.0D, 1.0D, 0.2D);
                level.m_5594_(null, spore.m_20183_(), SoundEvents.f_12555_, SoundSource.HOSTILE, 2.0F, 1.5F);
                spore.m_146870_();
            }
            // Infection points and the extra sound happen only when the summed cost is positive.
            if (absorbedNutrients > 0) {
                HiveBrain.INSTANCE.addInfectionPoints(level.m_7654_(), mindId, absorbedNutrients);
                level.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_215740_, SoundSource.HOSTILE, 5.0F, 0.8F);
            }

            // The cocoon is removed only after absorption, while its coordinates are still in use
            // above.
            e.m_146870_();
            for (ServerPlayer p : level.m_6907_()) {
                // Title timing is 20 ticks fade-in, 160 ticks shown and 40 ticks fade-out, sent to
                // every player in this level.
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 160, 40));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("spore_ai.text.0465b6d979c8").m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("spore_ai.text.47c473741af4").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            }

            // The success event runs for the mind, and the mind_girl_born advancement goes only to
            // the favoured player when one is found.
            HivemindPlayerEvents.triggerSuccessEvent(level, mindId);
            ServerPlayer master = HivemindAIController.getFavoredPlayer(level, mindId);
            if (master != null) HivemindAIController.grantAdvancement(master, "mind_girl_born");

        } else {
            // The visual centre bobs 0.2 blocks up and down with the game time, one full cycle
            // about every 63 ticks.
            double cx = e.m_20185_();
            double cy = e.m_20186_() + Math.sin(currentTick * 0.1D) * 0.2D;
            double cz = e.m_20189_();
            double groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)cx, (int)cz);

            // floatDist swings between -2 and 2, so the lower circle and the upper beam drift
            // toward and away from each other around 8 blocks from the centre.
            double floatDist = Math.sin(currentTick * 0.05D) * 2.0D;
            double heightAbove = 8.0D;
            double currentCircleY = (cy - heightAbove) + floatDist;
            double currentBeamY = (cy + heightAbove) - floatDist;

            // Both magic circles are sent once every 80 ticks, the lower drifting upward and the
            // upper downward.
            if (currentTick % 80 == 0) {
                sendGlobal(level, Sporeai.MAGIC_CIRCLE.get(), cx, currentCircleY, cz, 0, 0, 1.0D, 0, 1.0D);
                sendGlobal(level, Sporeai.MAGIC_CIRCLE.get(), cx, currentBeamY, cz, 0, 0, -1.0D, 0, 1.0D);
            }

            // The four diagonal anchors lie about 22.6 blocks out and the four axis anchors 22
            // blocks out, ringing the cocoon in eight directions.
            double[][] corners = {
                    {16, 16}, {-16, 16}, {16, -16}, {-16, -16},
                    {22, 0}, {-22, 0}, {0, 22}, {0, -22}
            };

            Vector3f pulseColor = new Vector3f(1.0f, 0.1f, 0.1f);
            DustParticleOptions glowingRedBeam = new DustParticleOptions(pulseColor, 3.5f);

            // Each anchor sits half a block above the ground at its column, so beams start at
            // terrain height.
            for (double[] offset : corners) {
                double sx = cx + offset[0], sz = cz + offset[1];
                double sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)sx, (int)sz) + 0.5D;

                sendGlobal(level, ParticleTypes.f_123756_, sx, sy, sz, 2, 0.5D, 0.5D, 0.5D, 0.0D);

                // The direction is left unnormalised, so progress 1.0 would land exactly on the
                // cocoon.
                double dirX = cx - sx;
                double dirY = cy - sy;
                double dirZ = cz - sz;

                // Example: at a tick where the time modulo 10 is 3, point 0 sits at 0.3 over 120,
                // 0.0025 of the way along, and every point slides a tenth of a slot each tick.
                int pointsCount = 120;
                for (int i = 0; i < pointsCount; i++) {
                    // Shifts along the beam each tick so the points appear to flow towards the cocoon.
                    double progress = ((double) i + (double)(currentTick % 10) / 10.0) / pointsCount;
                    if (progress > 1.0) progress -= 1.0;

                    double px = sx + dirX * progress;
                    double py = sy + dirY * progress;
                    double pz = sz + dirZ * progress;

                    sendGlobal(level, glowingRedBeam, px, py, pz, 1, 0.08D, 0.08D, 0.08D, 0.0D);

                    if (i % 4 == 0) {
                        sendGlobal(level, ParticleTypes.f_123810_, px, py, pz, 1, 0.05D, 0.05D, 0.05D, 0.02D);
                    }
                }

                // Six count-zero particles per anchor fly along 8 percent of the vector to the
                // cocoon plus a random sway of up to 0.1 on each axis.
                for (int i = 0; i < 6; i++) {
                    sendGlobal(
                            level,
                            ParticleTypes.f_123771_,
                            sx, sy, sz,
                            0,
                            dirX * 0.08D + (Math.random() - 0.5D) * 0.2D,
                            dirY * 0.08D + (Math.random() - 0.5D) * 0.2D,
                            dirZ * 0.08D + (Math.random() - 0.5D) * 0.2D,
                            0.8D
                    );
                }
            }

            // On even ticks twelve sources 30 degrees apart circle at a radius of 35 blocks,
            // turning 0.1 radian per tick.
            if (currentTick % 2 == 0) {
                for (int i = 0; i < 12; i++) {
                    double pathAngle = currentTick * 0.1D + i * (Math.PI * 2) / 12;
                    double spiralRadius = 35.0D;
                    double rx = cx + Math.cos(pathAngle) * spiralRadius;
                    double rz = cz + Math.sin(pathAngle) * spiralRadius;
                    double spawnY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)rx, (int)rz);

                    // Velocities are 4 percent of the vector to the cocoon, so sources farther
                    // below it rise faster.
                    double vy = (cy - spawnY) * 0.04D;
                    sendGlobal(level, ParticleTypes.f_123746_, rx, spawnY, rz, 0, (cx - rx) * 0.04D, vy, (cz - rz) * 0.04D, 0.5D);
                }
            }

            Vector3f bloodColor = new Vector3f(0.85f, 0.0f, 0.0f);
            DustParticleOptions coreDust = new DustParticleOptions(bloodColor, 5.0f);
            DustParticleOptions neonGlow = new DustParticleOptions(new Vector3f(1.0f, 0.3f, 0.3f), 3.0f);

            // The shell is centred one block above the bobbing centre and its radius pulses
            // between 4.1 and 4.9 blocks.
            double coreY = cy + 1.0D;
            double baseRadius = 4.5D;
            int density = 450;

            // Random points on a pulsing sphere shell plus one point inside it along the same direction.
            for (int i = 0; i < density; i++) {
                double phi = Math.random() * 2 * Math.PI;
                double costheta = Math.random() * 2 - 1;
                double sintheta = Math.sqrt(1 - costheta * costheta);

                // Picking phi uniformly and cos theta uniformly in -1 to 1 spreads the shell
                // points evenly over the sphere surface.
                double r = baseRadius + Math.sin(currentTick * 0.3D) * 0.4D;
                double px = cx + r * sintheta * Math.cos(phi);
                double py = coreY + r * costheta;
                double pz = cz + r * sintheta * Math.sin(phi);
                sendGlobal(level, coreDust, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);

                // The inner point reuses the same direction at a random fraction of the radius,
                // filling the sphere along rays.
                double innerRand = Math.random() * r;
                double ix = cx + innerRand * sintheta * Math.cos(phi);
                double iy = coreY + innerRand * costheta;
                double iz = cz + innerRand * sintheta * Math.sin(phi);
                sendGlobal(level, coreDust, ix, iy, iz, 1, 0.0D, 0.0D, 0.0D, 0.0D);

                if (i % 6 == 0) {
                    sendGlobal(level, neonGlow, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }

                if (i % 10 == 0) {
                    sendGlobal(level, ParticleTypes.f_123810_, px, py, pz, 1, 0.1D, 0.1D, 0.1D, 0.01D);
                }
            }

            // The looping sound plays every 15 ticks at volume 8, audible far from the cocoon.
            if (currentTick % 15 == 0) {
                level.m_5594_(null, BlockPos.m_274561_(cx, cy, cz), SoundEvents.f_215762_, SoundSource.HOSTILE, 8.0F, 0.8F);
            }

            // Every 40 ticks one bolt strikes the ground at a random spot up to 100 blocks from
            // the cocoon on each axis.
            if (currentTick % 40 == 0) {
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    // Offsets come from nextDouble minus 0.5 times 200, giving -100 to just under
                    // 100.
                    double lxOffset = (ThreadLocalRandom.current().nextDouble() - 0.5D) * 200.0D;
                    double lzOffset = (ThreadLocalRandom.current().nextDouble() - 0.5D) * 200.0D;
                    double lgY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)(cx+lxOffset), (int)(cz+lzOffset));
                    bolt.m_6027_(cx + lxOffset, lgY, cz + lzOffset);
                    bolt.m_20874_(true);
                    level.m_7967_(bolt);
                }
            }

            // Every 60 ticks spore mobs within the cocoon's box grown by 100 blocks are
            // retargeted, skipping mind entities and helpers like canAbsorbForMind does for
            // unbound mobs.
            if (currentTick % 60 == 0) {
                AABB area = e.m_20191_().m_82400_(100.0D);
                List<Mob> nearby = level.m_6443_(Mob.class, area, HiveBrain::isSporeEntity);
                for (Mob s : nearby) {
                    if (!MindIdentityManager.isMindEntity(s) && !s.m_19880_().contains("spore_helper")) {
                        // The cocoon is cast to LivingEntity, which the IronGolem spawned in
                        // interceptProtoDeath satisfies.
                        s.m_6710_((LivingEntity) e);
                    }
                }
            }

            // Every 160 ticks fifteen attackers are drawn from five ids, placed on the ground up
            // to 60 blocks away on each axis and aimed at the cocoon.
            if (currentTick % 160 == 0) {
                String[] spawnMobs = {"spore:knight", "spore:vanguard", "spore:braiomil", "spore:leaper", "spore:spitter"};
                for (int i = 0; i < 15; i++) {
                    String mId = spawnMobs[ThreadLocalRandom.current().nextInt(spawnMobs.length)];
                    double rx = cx + (ThreadLocalRandom.current().nextDouble() - 0.5D) * 120.0D;
                    double rz = cz + (ThreadLocalRandom.current().nextDouble() - 0.5D) * 120.0D;
                    double rgY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)rx, (int)rz);
                    // Ids missing from the registry or types whose entity is not a Mob are skipped
                    // without replacement, so fewer than fifteen may appear.
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(mId));
                    if (type != null) {
                        Entity mob = type.m_20615_(level);
                        if (mob instanceof Mob m) {
                            m.m_7678_(rx, rgY, rz, 0, 0);
                            m.m_6710_((LivingEntity) e);
                            level.m_7967_(m);
                        }
                    }
                }
            }
        }
    }

    // The cocoon is an invisible iron golem; players may not damage it.
    public static boolean protectCocoonFromPlayer(Entity target, Entity attacker) {
        // Only player attackers give true; any other attacker, or a target that is not such an
        // iron golem, gives false.
        if (target instanceof IronGolem golem && golem.m_20145_()) return attacker instanceof Player;
        return false;
    }
}
