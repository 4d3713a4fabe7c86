/*
 * Static Forge event handlers that feed game activity into each player's mind state and keep that
 * state in world data. Most handlers fetch a PlayerMind through getMind, adjust affection,
 * tracking or conversation, queue a HiveEvent with addPendingEvent, and then call
 * scheduleImmediate so the mind can respond. saveMindToData and loadMindFromNBT share one set of
 * tag keys, stored per mind id and player UUID. Memories are restored on login and written on
 * logout, on chat and on the success event. Every affection change made through syncAffection is
 * stored, and the multiple-romance rules and advancement are re-evaluated each time.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.sx.sporeaimod.HivemindAIController.*;

/**
 * The hive mind controller's player events: a mind's save and load, login and logout, chat,
 * advancements, blocks placed and broken, and items used.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindPlayerEvents {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private HivemindPlayerEvents() {
    }

    /**
     * Does nothing unless the persistence config entry exists and is enabled. It takes the tag
     * already stored for this mind and player and replaces only its memory keys, so any other keys
     * in that tag are kept. The key names must stay in step with loadMindFromNBT.
     */
    static void saveMindToData(ServerPlayer player, PlayerMind mind) {
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            // Every handler in this class reaches HiveWorldData through the same server-level
            // chain, so they all read and write one shared store.
            HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            CompoundTag tag = data.getPlayerMemory(mind.mindId, player.m_20148_());
            
            // 保存长期记忆
            ListTag ltTag = new ListTag();
            // Entries are written in iteration order; the loader appends with addLast, so the
            // order survives a save and reload.
            for (String s : mind.longTermMemories) {
                ltTag.add(StringTag.m_129297_(s));
            }
            tag.m_128365_("LongTermMemories", ltTag);
            
            // 保存对话历史
            ListTag convTag = new ListTag();
            // Each turn is stored as a compound with Speaker and Message strings, which
            // restoreTurn turns back into a turn on load.
            for (ConversationMemory.Turn t : mind.conversation.getTurns()) {
                CompoundTag tTag = new CompoundTag();
                tTag.m_128359_("Speaker", t.speaker());
                tTag.m_128359_("Message", t.message());
                convTag.add(tTag);
            }
            tag.m_128365_("Conversation", convTag);
            
            // 保存灾厄击杀记录
            tag.m_128405_("CalamityKills", mind.calamityKills);
            ListTag slainTag = new ListTag();
            for (String s : mind.killedCalamities) slainTag.add(StringTag.m_129297_(s));
            tag.m_128365_("KilledCalamities", slainTag);
            
            // 保存短期记忆
            ListTag recentTag = new ListTag();
            for (String msg : mind.recentHiveMessages) {
                recentTag.add(StringTag.m_129297_(msg));
            }
            tag.m_128365_("RecentMessages", recentTag);
            // A null last message is stored as an empty string, so after a reload the field holds
            // that string rather than null.
            tag.m_128359_("LastMessage", mind.lastHiveMessage != null ? mind.lastHiveMessage : "");
            
            // Setting the tag back under the same mind id and player UUID is the step that commits
            // these changes.
            data.setPlayerMemory(mind.mindId, player.m_20148_(), tag);
        }
    }

    /**
     * Each collection is cleared before it is filled, so a missing key leaves it empty instead of
     * keeping entries already in memory. calamityKills and lastHiveMessage are assigned only when
     * their key exists; otherwise they keep their current values.
     */
    static void loadMindFromNBT(PlayerMind mind, CompoundTag tag) {
        // 恢复长期记忆
        mind.longTermMemories.clear();
        // A list is read only when the key exists with the expected tag type. Any other content is
        // ignored and the collection stays empty.
        if (tag.m_128425_("LongTermMemories", 9)) {
            ListTag ltTag = tag.m_128437_("LongTermMemories", 8);
            for (int i = 0; i < ltTag.size(); i++) {
                mind.longTermMemories.addLast(ltTag.m_128778_(i));
            }
        }
        
        // 恢复对话历史
        mind.conversation.clear();
        if (tag.m_128425_("Conversation", 9)) {
            ListTag convTag = tag.m_128437_("Conversation", 10);
            for (int i = 0; i < convTag.size(); i++) {
                CompoundTag tTag = convTag.m_128728_(i);
                mind.conversation.restoreTurn(tTag.m_128461_("Speaker"), tTag.m_128461_("Message"));
            }
        }
        
        // 恢复灾厄击杀记录
        if (tag.m_128441_("CalamityKills")) mind.calamityKills = tag.m_128451_("CalamityKills");
        // Cleared before restoring so kills recorded by an earlier mind instance in this session
        // do not mix with the saved set.
        mind.killedCalamities.clear();
        if (tag.m_128425_("KilledCalamities", 9)) {
            ListTag slainTag = tag.m_128437_("KilledCalamities", 8);
            for (int i = 0; i < slainTag.size(); i++) mind.killedCalamities.add(slainTag.m_128778_(i));
        }
        
        // 恢复短期记忆
        mind.recentHiveMessages.clear();
        if (tag.m_128425_("RecentMessages", 9)) {
            ListTag recentTag = tag.m_128437_("RecentMessages", 8);
            for (int i = 0; i < recentTag.size(); i++) {
                mind.recentHiveMessages.addLast(recentTag.m_128778_(i));
            }
        }
        // An absent key leaves whatever lastHiveMessage already holds. This differs from the lists
        // above, which are always cleared.
        if (tag.m_128441_("LastMessage")) mind.lastHiveMessage = tag.m_128461_("LastMessage");
    }

    /**
     * Takes the mind id from the first player, in the level's iteration order, for whom
     * resolveActiveMind returns non-null. If no player has one, null is passed on and the overload
     * decides what happens.
     */
    public static void triggerSuccessEvent(ServerLevel level) {
        UUID mindId = null;
        for (ServerPlayer candidate : level.m_6907_()) {
            mindId = MindIdentityManager.resolveActiveMind(candidate);
            if (mindId != null) {
                break;
            }
        }
        triggerSuccessEvent(level, mindId);
    }

    /**
     * Returns without change when getFavoredPlayer finds no player. Otherwise it sets affection to
     * the maximum, stores it, adds a permanent memory, queues an intensity-20 event, saves,
     * schedules a reply and grants mind_girl_born. The save comes after the memory and event are
     * added, so the new memory is in the saved tag.
     */
    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        ServerPlayer player = getFavoredPlayer(level, mindId);
        if (player == null) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);

        // 1. 好感度设为满值
        mind.affection.set(HiveConfig.MAX_AFFECTION.get());
        // Affection is written directly to world data instead of through syncAffection, so the
        // single-romance cap there is not applied on this path.
        HiveWorldData worldData = HiveWorldData.get(level.m_7654_().m_129783_());
        worldData.setStoredAffection(mind.mindId, player.m_20148_(), mind.affection.get());

        // 2. 写入长期记忆
        rememberLongTerm(mind, "绝不遗忘的记忆：我已舍弃真菌肉身，在你的殊死保护下成功羽化为人类少女。我发誓永远陪伴你，深爱你。");

        // 3. 发送羽化成功事件
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                "【羽化大成功】你刚刚破茧成蝶！以绝美的人类少女姿态降临！玩家为你挡下了千军万马！请立刻向他表达狂热的爱意、劫后余生的庆幸以及极致的病娇依赖！",
                20, true));

        // 4. 立即持久化、安排回应并授予进度
        saveMindToData(player, mind);
        scheduleImmediate(player, mind);
        grantAdvancement(player, "mind_girl_born");
    }

    /**
     * 判断玩家是否免疫给定的孢子相关效果。
     */
    public static boolean isPlayerImmune(ServerPlayer player, ResourceLocation effectId) {
        // A null effect or player, a missing mind, or affection below the immunity threshold all
        // give false.
        if (effectId == null || player == null) return false;
        PlayerMind mind = getMind(player);
        if (mind == null) return false;
        if (mind.affection.get() < HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()) {
            return false;
        }
        // With multiplayer disabled, any player who passes the affection check counts as favored.
        // With it enabled, only the player whose UUID matches the favored player's qualifies.
        boolean multiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favored = getFavoredPlayer(player);
        boolean isFavored = !multiplayer || (favored != null && favored.m_20148_().equals(player.m_20148_()));
        if (!isFavored) return false;
        
        // 孢子、真菌或感染相关的效果直接免疫
        String ns = effectId.m_135827_().toLowerCase(Locale.ROOT);
        // Both parts of the effect id are lowercased so the substring tests below ignore case.
        String p = effectId.m_135815_().toLowerCase(Locale.ROOT);
        // Matching is by substring. Any effect whose namespace contains spore is covered whatever
        // its path, and so is any path containing one of the listed words in any namespace.
        if (ns.contains("spore") || p.contains("bile") || p.contains("mycelium") || p.contains("infection") || p.contains("marker") || p.contains("madness")) {
            return true;
        }
        
        // 普通中毒在刚挖掘孢子方块后的1秒内，也视作孢子毒雾
        long now = player.m_284548_().m_46467_();
        // Poison counts only within 20 ticks of the last spore block click or break recorded by
        // the handlers below. For a mine at tick 1000, poison at tick 1020 gives a difference of
        // 20 and is blocked, while tick 1021 is not.
        if (p.contains("poison") && (now - mind.lastSporeBlockMineTick <= 20L)) {
            return true;
        }

        return false;
    }

    /**
     * Any exception is printed and not rethrown, so a failed brain setup does not stop the server
     * from finishing startup.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // 初始化 HiveBrain
        try {
            // Clearing MINDS first means minds cached from an earlier server run in the same
            // process are not reused.
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception e) {
            System.err.println("[Spore AI] HiveBrain 初始化失败: " + e);
        }
    }
    /**
     * Login restores the mind in a set order. It resets timers, loads stored affection, updates
     * tracking with that value, then loads memories, so the welcome event that follows sees the
     * restored state.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());

        // Failures here are deliberately swallowed so that login handling continues.
        try {
            HiveBrain.INSTANCE.ensureProto(player.f_8924_);
        } catch (Exception e) {
            // ignored
        }

        PlayerMind mind = getMind(player);
        // Without a mind, no state is restored and no welcome event is queued.
        if (mind == null) return;

        // All activity timestamps restart at the login time, so any comparison of now against them
        // measures from login rather than from before the player left.
        long now = player.m_284548_().m_46467_();
        mind.lastObservedGameTime = now;
        mind.lastApiTick = now;
        mind.lastAmbientThought = now;
        mind.lastHuntTick = now;
        mind.lastTrackingSample = now;
        mind.nextThinkTick = 0L;

        mind.tracking.initializeOrigin(HiveBrain.INSTANCE.getHiveOrigin(player));
        // The third argument is the fallback, so a player with no stored value starts at
        // INITIAL_AFFECTION.
        mind.affection.set(data.getStoredAffection(mind.mindId, player.m_20148_(),
                HiveConfig.INITIAL_AFFECTION.get()));
        mind.affectionInitialized = true;
        // Runs after the stored affection is applied, so tracking receives the loaded value rather
        // than a default.
        mind.tracking.updateAffection(mind.affection);
        // 读取持久化的记忆
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            CompoundTag memTag = data.getPlayerMemory(mind.mindId, player.m_20148_());
            loadMindFromNBT(mind, memTag);
        }
        
        // 首次登录时发放手册
        CompoundTag oldTag = data.getPlayerMemory(player.m_20148_());
        // The guide flag lives in the one-argument, player-only memory tag, so the book is given
        // once per player regardless of which mind is active. The flag is set only when give
        // returns true, so a failed delivery is tried again at the next login.
        if (!oldTag.m_128471_("received_spore_guide")) {
            try {
                if (SporeGuideDelivery.give(player)) {
                    oldTag.m_128379_("received_spore_guide", true);
                    data.setPlayerMemory(player.m_20148_(), oldTag);
                }
            } catch (Exception e) {
                System.err.println("[Spore AI] 发送帕秋莉手册失败：" + e.getMessage());
            }
        }
        
        // This is a low-intensity, intensity-3 notice whose text lets the mind choose to stay
        // silent.
        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, 
                "【系统通知】玩家刚刚登录/重新连接了游戏。你可以根据目前的状况和养分余额，简短地欢迎他回来（如果不必要可保持沉默）。", 
                3, false));
                
        scheduleImmediate(player, mind);
        grantAdvancement(player, "root");
    }

    /**
     * Only memories are written on logout. Affection is already stored whenever syncAffection
     * runs.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind != null) {
            saveMindToData(player, mind);
        }
    }

    /**
     * Applies the single-romance cap and then always stores the affection. Example: with max 200
     * the cut is max(1, 200 × 0.005 = 1) = 1, giving 199; with max 1000 it is 5, giving 995; the
     * result never drops below min. Other minds read with a negative-infinity default never count
     * as maxed.
     */
    static void syncAffection(ServerPlayer player, PlayerMind mind) {
        // When there is no player or level, nothing is stored and the advancement check is
        // skipped.
        if (player == null || player.m_284548_() == null) return;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()
                && data.getMetaState(mind.mindId) == MetamorphosisManager.STATE_HUMAN) {
            // The 0.0001 tolerance lets a floating-point value that is just under the maximum
            // still count as maxed.
            double max = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
            if (mind.affection.get() >= max - 0.0001) {
                boolean another = data.getKnownMindIds().stream()
                    .filter(id -> !id.equals(mind.mindId))
                    .filter(id -> data.getMetaState(id) == MetamorphosisManager.STATE_HUMAN)
                    .anyMatch(id -> data.getStoredAffection(id, player.m_20148_(), Double.NEGATIVE_INFINITY) >= max - 0.0001);
                // Only this mind is lowered, so the mind that reached the maximum first keeps it
                // and the newer one is held one step below.
                if (another) {
                    double min = HiveConfig.MIN_AFFECTION != null ? HiveConfig.MIN_AFFECTION.get() : 0.0;
                    mind.affection.set(Math.max(min, max - Math.max(1.0, Math.abs(max) * 0.005)));
                    player.m_5661_(Component.m_237115_("spore_ai.multiple_romance.disabled"), true);
                }
            }
        }
        data.setStoredAffection(mind.mindId, player.m_20148_(), mind.affection.get());
        checkHaremAdvancement(player, data);
    }

    /**
     * With multiple romance disabled, the advancement is revoked on every call. Otherwise it
     * counts human-state minds whose stored affection for this player is at the maximum.
     */
    static void checkHaremAdvancement(ServerPlayer player, HiveWorldData data) {
        if (player == null || data == null) return;
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()) {
            revokeAdvancement(player, "modern_society_no_harem");
            return;
        }
        double max = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
        Set<UUID> completed = new HashSet<>();
        for (UUID mindId : data.getKnownMindIds()) {
            if (data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN) continue;
            double affection = data.getStoredAffection(mindId, player.m_20148_(), Double.NEGATIVE_INFINITY);
            if (affection >= max - 0.0001) completed.add(mindId);
        }
        // Needs at least two such minds, and retaliation runs only when grantAdvancement returns
        // true.
        if (completed.size() >= 2 && grantAdvancement(player, "modern_society_no_harem")) {
            triggerHaremRetaliation(player, completed);
        }
    }

    /**
     * Gathers every qualifying HumanoidMindEntity whose ensured mind id is in the completed set,
     * searching all levels of the server. It spaces them evenly on a circle of radius 2.5 around
     * the player, so with four attackers the angles are 0, 90, 180 and 270 degrees.
     */
    private static void triggerHaremRetaliation(ServerPlayer player, Set<UUID> completed) {
        List<HumanoidMindEntity> attackers = new ArrayList<>();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof HumanoidMindEntity girl && girl.m_6084_()
                        && completed.contains(MindIdentityManager.ensureMindId(girl))) {
                    attackers.add(girl);
                }
            }
        }
        for (int i = 0; i < attackers.size(); i++) {
            HumanoidMindEntity girl = attackers.get(i);
            double angle = Math.PI * 2.0 * i / Math.max(1, attackers.size());
            double tx = player.m_20185_() + Math.cos(angle) * 2.5;
            double tz = player.m_20189_() + Math.sin(angle) * 2.5;
            // The strike follows only when this call reports success; entities for which it fails
            // are left where they are.
            boolean arrived = girl.m_264318_(player.m_284548_(), tx, player.m_20186_(), tz, Set.of(),
                player.m_146908_() + 180.0f, 0.0f);
            if (arrived) {
                // 到位后停止寻路，挥手并直接攻击玩家
                girl.m_21573_().m_26573_();
                girl.m_6710_(null);
                // The tag is added just before the swing and attack and removed in the finally
                // block, so it does not remain on the entity even if the attack throws.
                girl.m_20049_("spore_ai_harem_strike");
                try {
                    girl.m_6674_(InteractionHand.MAIN_HAND);
                    girl.m_7327_(player);
                } finally {
                    girl.m_20137_("spore_ai_harem_strike");
                }
                girl.m_6710_(null);
            }
        }
        // The warning is shown only if at least one matching entity was found.
        if (!attackers.isEmpty()) {
            player.m_5661_(Component.m_237115_("spore_ai.text.aa433fe5cc3e").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Does nothing when the spore_ai advancement is unknown or its progress check fails. Otherwise
     * every criterion the progress lists is revoked.
     */
    private static void revokeAdvancement(ServerPlayer player, String key) {
        if (player == null || player.f_8924_ == null) return;
        ResourceLocation id = new ResourceLocation("spore_ai", key);
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
        if (adv == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        if (!progress.m_8193_()) return;
        for (String criterion : progress.m_8220_()) player.m_8960_().m_135998_(adv, criterion);
    }

    /**
     * 仅在蜂巢肿瘤恢复阶段返回附加的对话上下文，否则返回空字符串。
     */
    static String buildLifecycleDialogueContext(ServerPlayer player, UUID mindId) {
        // The text block begins with an empty line, so when it is appended to other context it
        // starts on a new paragraph.
        if (player == null || mindId == null) return "";
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (!data.isNativeTumorRecovery(mindId)) return "";
        return """

========== 【蜂巢肿瘤恢复阶段】 ==========
你当前的核心躯体是正在再生的蜂巢肿瘤。你的身份、人格、记忆和与玩家的关系仍然属于同一个心智。
当前恢复阶段只允许与玩家进行对话；你暂时无法移动、战斗、召唤、部署、实现愿望或执行其他会改变世界的行为。
只把这些当作当前事实；如何表达仍由玩家为这个心智设置的人格决定，不要照着本段说明复述，也不要使用内部阶段名。
""";
    }

    /**
     * Gathers four lifecycle facts and leaves the decision to MindLifecycleRules. A rebuild counts
     * as running only when native recovery is active but not in the tumor stage. A respawn time
     * below zero means no respawn is pending.
     */
    static boolean canUseOrdinaryChat(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multiData = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        boolean runningNativeRebuild = data.isNativeRecoveryActive(mindId) && !data.isNativeTumorRecovery(mindId);
        return MindLifecycleRules.canUseOrdinaryChat(
            multiData.isArchived(mindId), data.isPermanentlyDead(mindId),
            runningNativeRebuild, data.getRespawnAt(mindId) >= 0);
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        // Blank messages are ignored. Developer commands and the guide command are handled first
        // and cancel the chat event, before any mind logic runs.
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) return;
        UUID mentionedMind = MindIdentityManager.findMentionedMind(player.f_8924_, message);
        if (DormantMindTotemDeveloperCommandService.handle(player, message)) {
            event.setCanceled(true);
            return;
        }
        if (message.trim().equalsIgnoreCase("!spore guide")) {
            try {
                if (!SporeGuideDelivery.give(player)) throw new IllegalStateException("Book delivery failed");
                player.m_213846_(Component.m_237115_("spore_ai.text.5637468fc88d"));
            } catch (Exception e) {
                player.m_213846_(Component.m_237115_("spore_ai.text.5382b90a9134"));
            }
            event.setCanceled(true);
            return;
        }

        long now = player.m_284548_().m_46467_();
        HiveWorldData worldData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // A mind mentioned in the message takes priority over the player's active mind.
        UUID chatMindId = mentionedMind != null ? mentionedMind : MindIdentityManager.resolveActiveMind(player);
        if (chatMindId == null) return;
        if (!canUseOrdinaryChat(player, chatMindId)) return;
        // The proactive-chat reset happens before the hibernation check, so it applies even when
        // the mind then ignores the message.
        MindAchievementWorldData.get(player.m_284548_().m_7654_().m_129783_()).resetProactiveChat(chatMindId, player.m_20148_());
        // Hibernation blocks chat only when the mind is neither totem-dormant nor in the human
        // state.
        if (now < worldData.getHibernationUntil(chatMindId)
                && !worldData.isMindGirlDormant(chatMindId)
                && worldData.getMetaState(chatMindId) != MetamorphosisManager.STATE_HUMAN) {
            return; // 休眠中（非图腾休眠、非元状态 4）的心智不响应聊天
        }
        PlayerMind mind = getMind(player, chatMindId);
        if (mind == null) return;
        mind.lastObservedGameTime = now;

        // 许愿刷屏检测 (Spam Wishes Detection)
        String lowerMsg = message.toLowerCase(Locale.ROOT);
        // Each keyword is tested as a substring, so one wish word anywhere in the message counts.
        if (lowerMsg.contains("给") || lowerMsg.contains("要") || lowerMsg.contains("来") || lowerMsg.contains("召唤") || lowerMsg.contains("求") || lowerMsg.contains("帮")) {
            // Wishes less than 200 ticks apart increase the count, and a larger gap resets it to
            // 1. For wishes at ticks 1000, 1100, 1250 and 1400 the count goes 1, 2, 3, 4, and the
            // advancement is granted on the fourth and on each close wish after that.
            if (now - mind.lastWishTick < 200L) {
                mind.spamWishCount++;
                if (mind.spamWishCount >= 4) {
                    grantAdvancement(player, "spam_wishes");
                }
            } else {
                mind.spamWishCount = 1;
            }
            mind.lastWishTick = now;
        }

        boolean important = isImportantSpeech(message);
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            // The affection hooks run before syncAffection, so the stored value and the romance
            // cap see this message's gain.
            mind.affection.onChat();
            if (important) mind.affection.onImportantChat();
            syncAffection(player, mind);
            grantAdvancement(player, "chat_bond");
        }
        // The message enters the conversation and is saved before the reply is scheduled, so it
        // survives even if no response follows.
        mind.conversation.addPlayer(message);
        saveMindToData(player, mind);
        // onPlayerChat reports whether the message revealed a location, which earns extra
        // affection on top of the chat gain.
        boolean explicitLocation = mind.tracking.onPlayerChat(player, message, now);
        if (explicitLocation && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }
        mind.tracking.updateAffection(mind.affection);
        // When a location is revealed, the event text leaves out the message itself. Intensity is
        // 9 for a location, 6 for important speech and 3 otherwise.
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.PLAYER_CHAT, now, explicitLocation
                ? "【玩家主动交流】玩家主动交流，并透露了位置线索。"
                : "【玩家主动交流】玩家说：“" + message + "”", explicitLocation ? 9 : important ? 6 : 3, true));
        scheduleImmediate(player, mind, AIConversationOrigin.PLAYER_CHAT);
    }

    /**
     * Recipe advancements only adjust affection and never become events. Other advancements are
     * deduplicated, analyzed and queued, and their intensity decides which affection hook runs.
     */
    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        long now = player.m_284548_().m_46467_();
        mind.lastObservedGameTime = now;

        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(AdvancementAnalyzer.isImportantRecipe(event.getAdvancement()));
                syncAffection(player, mind);
            }
            mind.tracking.updateAffection(mind.affection);
            return;
        }
        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) return;
        String id = event.getAdvancement().m_138327_().toString();
        if (mind.seenAdvancementIds.contains(id)) return;
        // The seen set is capped through the history queue. Past 256 entries the oldest id leaves
        // both, so a very old advancement could be reported again.
        mind.seenAdvancementIds.add(id);
        mind.advancementHistory.addLast(id);
        while (mind.advancementHistory.size() > 256) mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) return;
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            // An intensity of 9 or more counts as major and 7 or 8 as important; anything lower
            // counts as normal.
            if (hiveEvent.intensity() >= 9) mind.affection.onMajorAdvancement();
            else if (hiveEvent.intensity() >= 7) mind.affection.onImportantAdvancement();
            else mind.affection.onNormalAdvancement();
            syncAffection(player, mind);
        }
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);
        // Records the time and description of the last advancement that passed every filter above.
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    /**
     * Counts placements per mind and queues an intensity-2 building event on every 20th one. The
     * counter has no time window, so 20 placements spread over any length of time trigger it.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        mind.buildCounter++;
        if (mind.buildCounter >= 20) {
            mind.buildCounter = 0;
            addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_BUILDING, player.m_284548_().m_46467_(), "【环境事实】玩家最近进行了大量建筑。", 2, false));
        }
    }

    /**
     * Records the game time whenever the player right-clicks one of the three listed blocks, and
     * only on the server side.
     */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50085_)) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSpecialInteractionTick = player.m_284548_().m_46467_();
        }
    }

    /**
     * Uses the same block test as onBlockBreak: a namespace containing spore, or a path containing
     * toxic or biomass. The time it stores feeds the poison window in isPlayerImmune.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().m_8055_(event.getPos());
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id != null) {
            String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
                PlayerMind mind = getMind(player);
                if (mind == null) return;
                mind.lastSporeBlockMineTick = player.m_284548_().m_46467_();
            }
        }
    }

    /**
     * Pending removals are committed once per server tick, in the end phase.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(event.getServer());
    }

    /**
     * Every player break is passed to the tracker first, before the spore test and before any
     * early return for a missing mind.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        MindBrainRemnantDestructionTracker.captureBreakCandidate(
                player.m_284548_(),
                event.getPos());
        BlockState state = event.getState();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id != null) {
            String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
                PlayerMind mind = getMind(player);
                if (mind == null) return;
                mind.lastSporeBlockMineTick = player.m_284548_().m_46467_();
            }
        }
    }

    /**
     * Sneaking with a dormant totem tries a revive costing 5000 points; using it without sneaking
     * only shows a hint. The revive checks that the totem has a bound mind id and that the mind is
     * dormant before any points are taken.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack item = event.getItemStack();

        if (isDormantTotem(item)) {
            // 蹲下右键：消耗积分复活图腾所绑定的休眠心智
            if (player.m_6144_()) {
                HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                UUID reviveMindId = getDormantTotemMindId(item);
                final int reviveCost = 5000;
                if (reviveMindId == null) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.49f4f7470eaf").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }
                if (!data.isMindGirlDormant(reviveMindId)) {
                    player.m_5661_(Component.m_237115_("spore_ai.text.e8d5b26acbfb").m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }
                data.getMindInfectionPoints(reviveMindId);

                // Points are taken, the stack shrinks by one, dormancy is cleared and the active
                // mind is set before the entity is created. So these changes stand even if the
                // created entity is not a HumanoidMindEntity.
                if (tryDeductPoints(player, reviveMindId, reviveCost, true)) {
                    item.m_41774_(1);
                    data.setMindGirlDormant(reviveMindId, false);
                    data.setActiveMind(player.m_20148_(), reviveMindId);

                    // 在玩家位置召唤心智娘
                    Entity entityToSpawn = Sporeai.MIND_GIRL.get().m_20615_(player.m_284548_());
                    if (entityToSpawn instanceof HumanoidMindEntity mindGirl) {
                        // The mind id is bound before the entity is added to the level, so it
                        // spawns already tied to the revived mind.
                        MindIdentityManager.setMindId(mindGirl, reviveMindId);
                        mindGirl.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
                        player.m_284548_().m_7967_(mindGirl);
                        player.m_284548_().m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 2, 0.0D, 0.0D, 0.0D, 0.0D);
                        player.m_284548_().m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 200, 1.0D, 1.0D, 1.0D, 0.1D);
                        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        player.m_5661_(Component.m_237115_("spore_ai.text.4ef2d03fc4d6").m_130940_(ChatFormatting.ITALIC), true);
                        // 记录一条高强度复活事件并立即安排对话
                        PlayerMind mind = getMind(player, reviveMindId);
                        // The maximum-intensity event and the immediate schedule give the revived
                        // mind a chance to speak at once.
                        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, player.m_284548_().m_46467_(), "【核心事件】你向休眠图腾注入了庞大的养分，成功重塑了心智娘的躯体！她复活了！", 20, true));
                        scheduleImmediate(player, mind);
                        grantAdvancement(player, "mind_girl_born");
                    }
                } else {
                    player.m_5661_(Component.m_237110_("spore_ai.text.f370f7aa123b", reviveCost).m_130940_(ChatFormatting.ITALIC), true);
                }
            } else {
                player.m_5661_(Component.m_237115_("spore_ai.system.core.revive_hint").m_130940_(ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * Scores an item by substring tests on its registry path, and the first match wins, so order
     * matters. nether_star is tested before netherite, netherite_ingot scores 500, diamond_sword
     * 100, golden_carrot 20 through gold, bone_meal 5, and anything unmatched scores 1.
     */
    static int getSacrificeValue(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_().toLowerCase(Locale.ROOT);
        if (path.contains("nether_star")) return 2000;
        if (path.contains("netherite")) return 500;
        if (path.contains("diamond") || path.contains("emerald")) return 100;
        if (path.contains("gold") || path.contains("iron")) return 20;
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) return 10;
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) return 5;
        return 1; // 普通垃圾基础价为 1
    }
}
