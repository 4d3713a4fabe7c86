/*
 * Builds the language-model prompt for one player-and-mind pair, sends it asynchronously and
 * applies the reply back on the server thread, and carries out summon and animal-catch wishes.
 * think skips a mind whose request is still in flight, snapshots pending events, routes the
 * request, and picks memories and catalog entries before calling buildPrompt. The reply is applied
 * only if the mind object, its memory revision, its personality revision and its active-mind
 * status still match what was captured at send time. Failures push back retries exponentially
 * through fields on PlayerMind. Public helpers expose conversation and personality context, record
 * delivered speech and push a stats packet to the client.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.network.PacketDistributor;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import static com.sx.sporeaimod.HivemindAIController.*;
import static com.sx.sporeaimod.HivemindDecisions.*;
import static com.sx.sporeaimod.HivemindPlayerEvents.*;
import static com.sx.sporeaimod.HivemindSpawning.*;

/**
 * The hive mind controller's thinking: the prompt, the request to the model, the conversation
 * context, stats sync, summoned units and caught animals.
 */
public final class HivemindThinking {

    private HivemindThinking() {
    }

    /**
     * Produces one of two shapes. In the awaiting, ready and hatching states it produces a
     * metamorphosis override. Otherwise it builds a fixed-rules part and then appends
     * dynamicContext, so the behaviour rules and the JSON schema come before the per-request
     * facts.
     */
    private static String buildPrompt(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
                                      MindDialogueRules.Capability capability,
                                      TokenRoutingIntegrationRules.RequestPlan requestPlan,
                                      List<HiveEvent> requestEvents, List<String> selectedMemories,
                                      String catalogText) {
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metamorphosisState = worldData.getMetaState(mind.mindId);
        // 化形流程中的状态 1~3 使用覆盖提示词，截掉其原有的输出要求后再拼接身份、人格与输出格式
        if (metamorphosisState == MetamorphosisManager.STATE_AWAITING
                || metamorphosisState == MetamorphosisManager.STATE_READY
                || metamorphosisState == MetamorphosisManager.STATE_HATCHING) {
            String basePrompt = MetamorphosisManager.buildOverridePrompt(player, mind.conversation, worldData);
            // Everything from the first output-requirements heading onward is cut, and the heading
            // is re-added at the end with this request plan's schema. If the heading is missing,
            // the whole override text is kept.
            int outputMarker = basePrompt.indexOf("\n【最终输出要求】");
            if (outputMarker >= 0) {
                basePrompt = basePrompt.substring(0, outputMarker);
            }
            basePrompt = basePrompt + MindDialogueIdentityFacts.participants(
                    worldData.getMindName(mind.mindId), player.m_7755_().getString());
            // Only the awaiting state asks the model to fill meta_decision with ACCEPT, NEUTRAL or
            // REJECT.
            if (metamorphosisState == MetamorphosisManager.STATE_AWAITING) {
                basePrompt = basePrompt + "\n\n========== 【★绝对指令：隐藏成就与玩家态度判定】 ==========\n";
                basePrompt = basePrompt + "无论先前的规则如何，你现在正处于询问玩家是否允许你【化形为人】的阶段。\n";
                basePrompt = basePrompt + "为了系统能正确触发成就判定，你必须在 JSON 的 `meta_decision` 字段中填写以下命令之一：\n";
                basePrompt = basePrompt + "1. 若玩家明确同意：填入 `ACCEPT`。\n";
                basePrompt = basePrompt + "2. 若玩家态度模棱两可（如“随便”、“无所谓”、“都行”、“随便你”）：务必填入 `NEUTRAL`。\n";
                basePrompt = basePrompt + "3. 若玩家明确拒绝甚至恶语相向（如“滚”、“不要”、“不需要”、“恶心”）：务必填入 `REJECT`。\n";
                basePrompt = basePrompt + "（注意：请确保输出包含上述内容的有效 JSON 格式）";
            }
            basePrompt = basePrompt + "\n\n" + renderMindPersonalityContext(player, mind, worldData, metamorphosisState, false);
            return basePrompt + "\n\n【最终输出要求】\n只返回JSON：\n" + requestPlan.schema();
        }

        StringBuilder prompt = new StringBuilder();
        StringBuilder dynamicContext = new StringBuilder(); // 动态事实暂存池

        // ==========================================
        // 第一部分：语气基调与生理状态指令
        // ==========================================
        boolean isDormant = worldData.isMindGirlDormant(mind.mindId);
        // currentName labels the mind's turns in the conversation transcript and follows the same
        // human test as the fact block below.
        String currentName = (metamorphosisState == MetamorphosisManager.STATE_HUMAN) ? "心智娘" : "心智";

        // A human-form record gets either dormant-core facts or embodied mind-girl facts. Every
        // other state gets the generic hive identity and the MindId ownership rules.
        if(metamorphosisState == MetamorphosisManager.STATE_HUMAN) {
            if (isDormant) {
                prompt.append("【核心休眠事实】\n");
                prompt.append("你的物理躯体在之前的战斗中已被摧毁；当前只剩【休眠的心智核心（图腾）】。\n");
                prompt.append("你现在没有可活动身体，无法移动或战斗，只能通过精神链接与玩家说话。\n");
                prompt.append("重塑心智娘躯体需要玩家向休眠核心注入5000点养分。\n");
                prompt.append("休眠状态只提供这些生命周期事实；不安、期待、依赖、疏离等表达必须受当前好感阶段与当前 MindId 的人格配置约束。\n");
            } else {
                prompt.append("【心智娘形态事实】\n");
                prompt.append("你已经完成羽化，当前拥有一具可活动的【人类少女】形态身体（粉白长发、赤足、猩红菌丝纱裙）。\n");
                prompt.append("你现在以物理实体存在于玩家附近，可以移动、跟随并进行当前实体能力允许的身体互动；专属面板能够控制你的既有功能。\n");
                prompt.append("Proto 阶段“没有人形身体”的限制已经解除，但这次羽化本身不自动授予任何亲昵称呼、恋爱关系或固定人格强度。\n");
                prompt.append("对玩家的依恋、占有、温柔、高冷、傲娇、毒舌或支配感，必须由当前好感阶段与当前 MindId 的人格配置共同决定。\n");
                prompt.append("真菌出身仍是客观身份；不要因为拥有人形就伪造或抹除已有的生命周期、MindId 和世界事实。\n");
            }
        } else {
            prompt.append("你是女性蜂巢心智，通常自称“心智”；拥有人形时自称“心智娘”。\n");
            prompt.append("你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind）。\n");
            prompt.append("面对玩家时的表达风格与强度由当前 MindId 的独立人格配置和当前好感阶段共同决定；不要使用固定的全局人格配方覆盖它们。\n");
            prompt.append(" 【世界事实，绝对不能搞错】\n");
            prompt.append(" 世界中可以同时存在多个彼此独立的蜂巢心智。只有明确携带与你相同 MindId 血统或归属的孢子实体，才是你的子体。\n");
            prompt.append(" 其他 MindId 的 Proto、心智娘和孢子单位不属于你；它们可能中立、冲突或停战。玩家也可能拥有由某个心智部署并授权指挥的 Helper。\n");
            prompt.append(" 与你 MindId 相同的 Proto 才是你的身体核心；绝不能把其他心智的经历、好感、记忆、养分或愿望说成自己的。\n");
        }

        // Name and short id are given only when shouldShowIdentityDetails allows it. Otherwise a
        // single simplified identity line is added.
        if (MindIdentityManager.shouldShowIdentityDetails(player.f_8924_)) {
            String mindName = worldData.getMindName(mind.mindId);
            dynamicContext.append("\n========== 【当前独立心智身份】 ==========\n");
            dynamicContext.append("你的名字是：").append(mindName)
                    .append("；身份编号：#").append(MindIdentityManager.shortId(mind.mindId)).append("。\n");
            dynamicContext.append("你拥有独立于其他心智的记忆、好感度、愿望与守卫。不得冒充、代替或引用其他心智的私有记忆。\n");
        } else {
            dynamicContext.append("\n【简化身份显示】当前观测中只有一个存续心智，因此界面隐藏编号；MindId 归属边界仍然有效。自称心智；人形时自称心智娘。\n");
        }

        boolean multiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer savedCompanion = getFavoredPlayer(player.m_284548_(), mind.mindId);
        // In single-player mode the speaker always counts as the companion. In multiplayer it
        // counts only when the favoured player's UUID matches the speaker's, and a missing
        // favoured player means no match. The value is read only inside the multiplayer block.
        boolean speakingPlayerIsCompanion = !multiplayer
                || (savedCompanion != null && savedCompanion.m_20148_().equals(player.m_20148_()));
        dynamicContext.append(MindDialogueIdentityFacts.participants(
                worldData.getMindName(mind.mindId), player.m_7755_().getString()));
        if (multiplayer) {
            dynamicContext.append("\n========== 【多人联机：服务器关系事实】 ==========\n");
            dynamicContext.append("当前正在对你说话的交互者是：").append(player.m_7755_().getString()).append("\n");
            if (savedCompanion != null) {
                dynamicContext.append("服务器当前记录的偏好/契约对象是：").append(savedCompanion.m_7755_().getString()).append("\n");
                if (speakingPlayerIsCompanion) {
                    dynamicContext.append("当前交互者与该服务器记录一致；这只是已知关系事实，不自动提升好感阶段、亲密称呼或任何人格轴强度。\n");
                } else {
                    dynamicContext.append("当前交互者与服务器记录的偏好对象不同；仍按此玩家与当前 MindId 的真实关系阶段和人格配置回应，不得因此强制套用冷漠、傲慢或毒舌人格。\n");
                }
            }
        }

        dynamicContext.append(buildLifecycleDialogueContext(player, mind.mindId));
        // The relation facts MindConflictManager keeps for this mind (empty when all is calm).
        if (MindConflictTuning.fromConfig().dialogueEnabled()) {
            dynamicContext.append(MindRelationContextCache.get(mind.mindId)).append("\n");
        }

        // ==========================================
        // 获取存活状态、性格数值与记忆
        // ==========================================
        dynamicContext.append(worldData.getLifeStatus(mind.mindId)).append("\n").append(worldData.deathPrompt(mind.mindId));
        dynamicContext.append(mind.affection.toPrompt());
        dynamicContext.append(renderMindPersonalityContext(player, mind, worldData, metamorphosisState, isDormant));
        dynamicContext.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt(currentName));

        long requestServerTime = player.m_284548_().m_46467_();
        String playerRequest = latestPlayerText(mind.conversation);
        // The summon follow-up block appears only when the route is ACTION with SUMMON, and
        // hasRecentSummonContext accepts the latest player line. It tells the model to reuse
        // lastSummonUnit.
        boolean firstActionIsSummon = requestPlan.decision().route() == AIRequestRoute.ACTION
                && requestPlan.decision().capabilities().contains(AIActionCapability.SUMMON);
        boolean activeSummonWindow = firstActionIsSummon
                && hasRecentSummonContext(mind, requestServerTime, playerRequest);
        if (activeSummonWindow) {
            dynamicContext.append("\n========== 【最近召唤续接】 ==========\n");
            dynamicContext.append("上一轮实际成功召唤的精确实体ID：").append(mind.lastSummonUnit).append("。")
                          .append("如果玩家本轮只是在补充数量或说‘再来几只’，必须沿用这个 unit；")
                          .append("若玩家明确指定了新兵种，则以新请求为准。\n");
        }

        dynamicContext.append("\n========== 长期记忆 ==========\n");
        // Memories here are the already-selected subset, at most four, not the mind's whole
        // long-term list.
        if (selectedMemories.isEmpty()) {
            dynamicContext.append("暂无与当前请求相关的长期记忆。\n");
        } else {
            for (String memory : selectedMemories) dynamicContext.append("- ").append(memory).append('\n');
        }

        dynamicContext.append("\n========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========\n");
        if (requestEvents.isEmpty()) {
            dynamicContext.append("没有新的明确事件。\n");
        } else {
            for (HiveEvent event : requestEvents) dynamicContext.append("- ").append(event.description()).append('\n');
        }

        // ==========================================
        // 动作黑名单强制锁与最终输出结构
        // ==========================================
        if (!capability.executeActions()) {
            prompt.append("\n========== 【后台心智 dialogue-only 强制边界】 ==========\n");
            prompt.append("当前事件属于你，但你不是玩家当前连接的 ActiveMind。你可以以自己的身份回应、形成自己的长期记忆，并只调整你与该玩家的私有关系。\n");
            prompt.append("你绝对不能执行召唤、派遣、侦察、攻击、撤退、召回、给予物品或 Buff、附魔、灾厄、猎杀、捕捉、化形决定、隐藏成就等任何世界动作。\n");
            prompt.append("所有动作和愿望字段必须保持默认空值；action 必须为 OBSERVE，meta_decision 必须为 NONE。不得要求或暗示系统切换 ActiveMind。\n");
        } else if (requestPlan.includeCatalog()) {
            prompt.append("\n").append(catalogText).append("\n");
        }

        prompt.append("\n========== 【行为与诚实准则（极其重要）】 ==========\n");
        // The ACTION route gets the numbered action rules. Rule 1 depends on the auto-protect
        // config, where a null entry counts as off. Other routes get three short dialogue-only
        // rules.
        if (requestPlan.decision().route() == AIRequestRoute.ACTION) {
            boolean autoProtect = HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get();
            if (autoProtect) {
                prompt.append("1. 【召唤机制限制】：对于普通的【客观事件】（如获得成就、遇到普通怪物），**绝对禁止**自动召唤生物（保持 unit 为空）。但是，如果系统提示“【护主紧急事件】玩家遭到外部敌对生物攻击”，你可以主动挑选合适的保镖或战斗单位填入 `unit` 字段，并在 `count` 字段填写数量（1~5只），派遣过去保护玩家！\n");
            } else {
                prompt.append("1. 【绝对禁止因事件自动爆兵】：**只有在玩家明确用语言向你请求时，你才能使用 `unit` 字段！** 任何系统提示的【客观事件】（包含获得成就、遇到怪物甚至被攻击），都**绝对禁止**你因此在 JSON 里自动填入对应怪物的 ID 进行召唤！\n");
            }
            prompt.append("2. 【拒绝机械播报与强行尬聊】：当看到玩家获得成就或发生系统事件时，你**必须**将其与上方的【最近对话】串联起来。如果该事件与当前对话上下文毫无关联，且你觉得没必要搭理他，请直接在 JSON 中输出 `\"respond\": false` 保持沉默！绝对不要像系统广播一样生硬地念出成就名！\n");
            prompt.append("3. 【战术智能选兵】：当玩家明确提出需求（如“需要保镖”、“火力洗地”）时，请进行智能模糊匹配，挑选图鉴中最完美的生物ID填入 `unit`，在 `count` 填入数量（默认1）。若为灾厄级Boss则填入 `wish_calamity`。\n");
            prompt.append("4. 【功能性子体精准识别】：当玩家要求召唤“祭祀体”、“祭祀者”或“献祭”时，请直接将 `wish_summon_sacrificer` 设为 true；要求“附魔师”时设 `wish_summon_enchanter` 为 true。警告：绝对不要去 `unit` 字段里瞎填诸如 inf_evoker(菌染唤魔者) 之类的战斗生物来冒充祭祀者！调用此功能时尽量保持 `unit` 为空！\n");
            prompt.append("5. 【只提交动作意图】：可以用 JSON 字段请求世界动作，但 response 不得宣称资源够不够、是否扣款或动作是否完成；最终结果由服务器系统反馈。\n");
            prompt.append("6. 【禁止空头支票】：如果你愿意尝试给玩家派遣怪物、送物品或给 Buff，必须在 JSON 中填入对应字段；只能表达愿意尝试，不能声称结果。\n");
            prompt.append("7. 【一键召回子体】：当玩家在聊天中命令你“撤退”、“让它们走”、“把怪物收回去”、“遣散”等，要求你撤走召唤的生物或灾厄时，请将 JSON 中的 `recall_helpers` 设置为 `true`。\n");
            prompt.append("8. 【随机沉浸式食物互动】：当玩家索要食物（如“饿了”、“要吃肉”）时，你绝不能派战斗子体去帮他“打猎”（子体会发呆，很蠢）。你必须在以下两种方式中**随机**挑一种：\n");
            prompt.append("   方式一（直接施舍）：在 wish_item 填入熟食（如 minecraft:cooked_beef），并在对话中嘲讽他连饭都吃不上。\n");
            prompt.append("   方式二（派遣狩猎）：在 wish_catch_animal 填入目标猎物（如 minecraft:pig、minecraft:cow 或 minecraft:sheep），底层的狩猎子体将会破土而出，为玩家带回猎物（可能是活的，也可能是被咬碎的生肉残骸）。你必须在对话中戏谑他：“我让小的们去给你找吃的了，至于带回来的是死是活，凑合吃吧！”绝对不能一声不吭地乱刷怪。\n");
            prompt.append("\n9. 【系统隐藏指令 (meta_decision)】：对于某些特殊互动，你可以直接调用底层硬编码成就。目前可选指令：\n");
            prompt.append("   - 如果玩家主动在聊天中要求你向他问好/打招呼/卖萌（如“说句Ciallo听听”），请在 `meta_decision` 中填入 `CIALLO`。\n");
            prompt.append("   - 若不符合上述特殊情况，请在 `meta_decision` 填入 `NONE`。\n");
        } else {
            prompt.append("1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n");
            prompt.append("2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n");
            prompt.append("3. 若客观事件与最近对话无关，可将 respond 设为 false。\n");
        }
        prompt.append("\n【最终输出】\n只返回JSON：\n").append(requestPlan.schema()).append("\n");
        // dynamicContext goes after the schema, so the per-request facts close the prompt.
        prompt.append(dynamicContext);
        return prompt.toString();
    }

    /**
     * Chooses the body form. It is unavailable when dormant, recovering as a native tumor, or
     * hatching; mind girl when human; otherwise proto. Dormancy wins over human state, so a
     * dormant human record renders BODY_UNAVAILABLE. The reply-language directive is built from
     * the config and the player's client language.
     */
    private static String renderMindPersonalityContext(ServerPlayer player, PlayerMind mind, HiveWorldData worldData,
                                                       int metaState, boolean isDormant) {
        MindPersonalitySavedData store = MindPersonalitySavedData
                .get(player.f_8924_.m_129783_());
        MindPersonalityProfile profile = store.profile(mind.mindId);
        List<MindPersonalityStyleTrait> traits = store.styleTraits(mind.mindId);
        String reviewedScript = store.advancedScript(mind.mindId);
        MindPersonalityPromptPolicy.FormContext form;
        if (isDormant || worldData.isNativeTumorRecovery(mind.mindId) || metaState == MetamorphosisManager.STATE_HATCHING) {
            form = MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        } else if (metaState == MetamorphosisManager.STATE_HUMAN) {
            form = MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        } else {
            form = MindPersonalityPromptPolicy.FormContext.PROTO;
        }
        return MindPersonalityPromptPolicy.render(profile, traits, reviewedScript,
                mind.affection.stage(), form) + "\n"
                + ReplyLanguagePolicy.directive(HiveConfig.REPLY_LANGUAGE.get(),
                player.getLanguage());
    }

    /**
     * Capability comes from comparing the player's currently active mind with this mind.
     */
    static void think(ServerPlayer player, PlayerMind mind) {
        think(player, mind, MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mind.mindId));
    }

    /**
     * The origin is stored on the mind and read by the three-argument overload. A null origin is
     * stored as EVENT_DRIVEN, and a null mind returns without doing anything.
     */
    static void think(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (mind == null)
            return;
        mind.nextConversationOrigin = origin == null
                ? AIConversationOrigin.EVENT_DRIVEN
                : origin;
        think(player, mind);
    }

    static void think(ServerPlayer player, PlayerMind mind, MindDialogueRules.Capability capability) {
        if (!canUseOrdinaryChat(player, mind.mindId)) {
            return;
        }
        // aiRequestInFlight works as a per-mind lock. It is set before any async work and cleared
        // when fetching the brain state fails, in the finally block of the response handler, and
        // in the exception handler.
        if (mind.aiRequestInFlight)
            return;
        AIConversationOrigin origin = mind.nextConversationOrigin;
        // The stored origin is reset to EVENT_DRIVEN straight away, so a given origin applies to
        // one request only.
        mind.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        mind.aiRequestInFlight = true;

        // The snapshot is handed to consume only after executeDecision succeeds. Events that
        // arrive while the request is out are not part of it.
        final List<HiveEvent> requestEvents = PendingEventBatchRules.snapshot(mind.pendingEvents);
        HiveBrain.BrainState brain;
        try {
            brain = HiveBrain.INSTANCE.state(player, mind.mindId);
        } catch (Exception e) {
            mind.aiRequestInFlight = false;
            return;
        }

        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        boolean requestWorldActionsAllowed = capability.executeActions()
                && MindActionAuthority.canExecuteWorldActions(player, mind.mindId);
        int metaState = worldData.getMetaState(mind.mindId);
        // Metamorphosis states awaiting, ready and hatching always ask the router for the strong
        // route.
        boolean requireStrongRoute = metaState == MetamorphosisManager.STATE_AWAITING
                || metaState == MetamorphosisManager.STATE_READY || metaState == MetamorphosisManager.STATE_HATCHING;
        List<String> requestEventDescriptions = requestEvents.stream()
                .map(HiveEvent::description)
                .toList();
        boolean hasCurrentPlayerChat = requestEvents.stream()
                .anyMatch(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        // A PLAYER_CHAT event in the batch overrides the stored origin. Only then is the latest
        // player line used as routing text; otherwise that text is empty.
        AIConversationOrigin conversationOrigin = hasCurrentPlayerChat
                ? AIConversationOrigin.PLAYER_CHAT
                : (origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin);
        String currentPlayerText = hasCurrentPlayerChat
                ? latestPlayerText(mind.conversation)
                : "";
        // The protection flag needs world actions allowed, auto-protect enabled, and at least one
        // event description containing the protection marker.
        boolean protectionEvent = requestWorldActionsAllowed
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null
                && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get()
                && requestEventDescriptions.stream()
                .anyMatch(description -> description.contains("【护主紧急事件】"));
        PromptRouter.RouteInput routeInput = new PromptRouter.RouteInput(
                requireStrongRoute,
                requestWorldActionsAllowed,
                protectionEvent,
                currentPlayerText,
                requestEventDescriptions);
        PromptRouteDecision rawRoutingDecision = PromptRouter.route(routeInput);
        String botName = metaState == MetamorphosisManager.STATE_HUMAN ? "心智娘" : "心智";
        String promptConversation = mind.conversation.toPrompt(botName);
        long routingNow = player.m_284548_().m_46467_();
        PendingActionRoutingCoordinator.Result routingResult =
                PendingActionRoutingCoordinator.resolve(
                        rawRoutingDecision,
                        mind.pendingAction,
                        requestWorldActionsAllowed,
                        hasCurrentPlayerChat,
                        routingNow,
                        currentPlayerText,
                        promptConversation);
        // The coordinator's next transaction replaces pendingAction before the request is sent, so
        // it stays updated even if the request later fails or is discarded.
        mind.pendingAction = routingResult.nextTransaction();
        PromptRouteDecision effectiveRouteDecision = routingResult.decision();
        List<String> availableMemories = List.copyOf(mind.longTermMemories);
        // At most 4 memories are chosen from a copy of the list, taken so the selection isn't
        // affected by later changes to the list.
        List<String> memorySnapshot = LongTermMemorySelector.select(
                availableMemories,
                currentPlayerText,
                requestEventDescriptions,
                promptConversation,
                effectiveRouteDecision.route(),
                4);
        boolean recentSummonSlotFollowUp =
                effectiveRouteDecision.capabilities().contains(AIActionCapability.SUMMON)
                        && hasRecentSummonContext(mind, routingNow, currentPlayerText);
        // The catalog is only considered when world actions are allowed and the routing rules
        // require it. Otherwise an empty selection with count 0 is used.
        boolean availableCatalogAsset = requestWorldActionsAllowed
                && TokenRoutingIntegrationRules.requiresCatalog(
                effectiveRouteDecision,
                currentPlayerText,
                protectionEvent);
        // The catalog query joins the player text, the last summoned unit (only for a quantity
        // follow-up) and all event descriptions. At most 6 entries are selected.
        String catalogQuery = String.join(" ",
                currentPlayerText,
                recentSummonSlotFollowUp ? mind.lastSummonUnit : "",
                String.join(" ", requestEventDescriptions));
        int catalogLimit = 6;
        SporeEntityCatalog.AiCatalogSelection selectedCatalog = availableCatalogAsset
                ? SporeEntityCatalog.selectAiCatalog(
                catalogQuery,
                catalogLimit,
                effectiveRouteDecision.capabilities())
                : new SporeEntityCatalog.AiCatalogSelection("", 0);
        // The plan's schema and options depend on the route, catalog size, available and chosen
        // memory counts, and the per-mind token cap.
        TokenRoutingIntegrationRules.RequestPlan requestPlan =
                TokenRoutingIntegrationRules.composeResolved(
                        routeInput,
                        effectiveRouteDecision,
                        selectedCatalog.count(),
                        availableMemories.size(),
                        memorySnapshot.size(),
                        MindAIRoutingRuntime.global().tokenCap(mind.mindId));

        String prompt = buildPrompt(player, mind, brain, capability, requestPlan,
                requestEvents, memorySnapshot, selectedCatalog.text());
        // Revisions are captured now and compared when the reply arrives. Each online player whose
        // active mind is this one contributes their own mind's memory revision for
        // executeDecision.
        long personalityRequestRevision = MindPersonalitySavedData
                .get(player.f_8924_.m_129783_())
                .revision(mind.mindId);
        long requestMemoryRevision = mind.memoryRevision.value();
        Map<UUID, Long> audienceMemoryRevisions = new HashMap<>();
        for (ServerPlayer candidate : player.f_8924_.m_6846_().m_11314_()) {
            if (!mind.mindId.equals(MindIdentityManager.resolveActiveMind(candidate))) {
                continue;
            }
            PlayerMind audienceMind = getMind(candidate, mind.mindId);
            if (audienceMind != null) {
                audienceMemoryRevisions.put(
                        candidate.m_20148_(), audienceMind.memoryRevision.value());
            }
        }

        // The model call runs on the common async pool. Its result is handed back to the server
        // thread through execute, so every change to PlayerMind and world state happens on the
        // server thread.
        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(mind.mindId, prompt,
                requestPlan.options())).thenAccept(resp -> player.f_8924_.execute(() -> {
            try {
                // The reply is silently dropped, without counting a failure, in any of these
                // cases: the mind was invalidated, its memory revision moved, MINDS now holds a
                // different object for this mind and player, ordinary chat is no longer allowed,
                // the personality revision changed, or an action-capable request no longer matches
                // the active mind.
                boolean requestStillValid = !mind.invalidated
                        && mind.memoryRevision.accepts(requestMemoryRevision, mind.invalidated)
                        && MINDS.get(new MindPlayerKey(mind.mindId, player.m_20148_())) == mind
                        && canUseOrdinaryChat(player, mind.mindId)
                        && MindPersonalitySavedData.get(player.f_8924_.m_129783_())
                        .revision(mind.mindId) == personalityRequestRevision
                        && (!capability.executeActions()
                        || mind.mindId.equals(MindIdentityManager.resolveActiveMind(player)));
                // World-action permission must hold both when the request was sent and when the
                // reply is applied.
                boolean responseWorldActionsAllowed = requestWorldActionsAllowed
                        && MindActionAuthority.canExecuteWorldActions(player, mind.mindId);
                if (requestStillValid) {
                    // A false result is logged as an empty or invalid JSON failure. A true result
                    // consumes the snapshot events and clears the backoff.
                    if (executeDecision(player, mind, brain, resp, capability,
                            effectiveRouteDecision,
                            responseWorldActionsAllowed,
                            hasCurrentPlayerChat,
                            conversationOrigin,
                            selectedCatalog.explicitUnitId(),
                            audienceMemoryRevisions)) {
                        PendingEventBatchRules.consume(mind.pendingEvents, requestEvents);
                        resetAiFailureBackoff(mind);
                    } else {
                        recordAiFailure(player, mind, "空响应或无效JSON");
                    }
                }
            } finally {
                mind.aiRequestInFlight = false;
            }
        })).exceptionally(e -> {
            // The lock is released on the server thread. A failure counts toward backoff only if
            // the memory revision still accepts this request. The log line is printed on whichever
            // thread ran the handler.
            player.f_8924_.execute(() -> {
                mind.aiRequestInFlight = false;
                if (mind.memoryRevision.accepts(requestMemoryRevision, mind.invalidated)) {
                    recordAiFailure(player, mind, "请求异常");
                }
            });
            System.err.println("[Spore AI] AI请求失败：" + e.getMessage());
            return null;
        });
    }

    /**
     * Walks turns from newest to oldest and returns the first PLAYER message. It returns an empty
     * string for a null conversation or when there is no player turn.
     */
    private static String latestPlayerText(ConversationMemory conversation) {
        if (conversation == null) {
            return "";
        }
        Iterator<ConversationMemory.Turn> iterator =
                conversation.getTurns().descendingIterator();
        while (iterator.hasNext()) {
            ConversationMemory.Turn turn = iterator.next();
            if ("PLAYER".equals(turn.speaker())) {
                return turn.message();
            }
        }
        return "";
    }

    /**
     * Returns an empty string for a null player, a null id or an unknown mind. Mind turns are
     * labelled by whether the record is in human form.
     */
    public static String recentConversationPrompt(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null)
            return "";
        PlayerMind mind = getMind(player, mindId);
        if (mind == null)
            return "";
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        String targetBotName = metaState == MetamorphosisManager.STATE_HUMAN ? "心智娘" : "心智";
        return mind.conversation.toPrompt(targetBotName);
    }

    /** Exposes the same personality context used by ordinary replies. */
    public static String speechPersonalityContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return "";
        }
        HiveWorldData worldData = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = worldData.getMetaState(mindId);
        return renderMindPersonalityContext(
                player, mind, worldData, metaState,
                worldData.isMindGirlDormant(mindId));
    }

    /** Records speech delivered by the mind into its conversation history. */
    public static void recordDeliveredSpeech(
            ServerPlayer player, UUID mindId, String speech) {
        // Blank speech is ignored. The trimmed text is added to the conversation, stored as the
        // last message, and appended to a recent list kept at 6 entries, so a seventh entry drops
        // the oldest. The mind is then saved.
        if (player == null || mindId == null
                || speech == null || speech.isBlank()) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return;
        }
        String deliveredSpeech = speech.trim();
        mind.conversation.addHive(deliveredSpeech);
        mind.lastHiveMessage = deliveredSpeech;
        mind.recentHiveMessages.addLast(deliveredSpeech);
        while (mind.recentHiveMessages.size() > 6) {
            mind.recentHiveMessages.removeFirst();
        }
        saveMindToData(player, mind);
    }

    /**
     * Holds only within 1200 ticks (60 seconds) after the last successful summon, and never for a
     * game time earlier than it. The normalized player text must be non-blank, at most 80
     * characters, and mention a count: digits or Chinese numerals followed by a measure word, or
     * one of four quantity phrases. For example, with lastSummonTick 1000, a text like 3只 passes
     * at tick 2100 but fails at tick 2300.
     */
    private static boolean hasRecentSummonContext(PlayerMind mind, long now, String playerText) {
        if (mind == null || mind.lastSummonUnit == null || mind.lastSummonUnit.isBlank())
            return false;
        if (now < mind.lastSummonTick || now - mind.lastSummonTick > 1200L)
            return false;
        String text = normalizeText(playerText);
        if (text.isBlank() || text.length() > 80)
            return false;
        return text.matches(".*([0-9]+|[零一二两三四五六七八九十百]+)(只|个).*")
                || text.contains("几只") || text.contains("多少只") || text.contains("再来点") || text.contains("多来点");
    }

    public static void syncMindStats(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return;
        }
        // Loaded mind-girl identities are repaired before the entity lookup, so the search below
        // sees current ids.
        MindIdentityManager.repairLoadedMindGirlIdentities(player.f_8924_);
        HiveWorldData w = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        PlayerMind m = getMind(player, mindId);

        Entity foundMind = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        // Mind-girl status is true if the found entity is humanoid or the record says human. It
        // only chooses the placeholder text and the fallback name.
        boolean isMindGirl = foundMind instanceof HumanoidMindEntity || w.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;

        String posStr = isMindGirl ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
        // A found entity refreshes the remembered location and is shown as the dimension path plus
        // truncated coordinates. Otherwise the last known position string is used when present,
        // else the placeholder.
        if (foundMind != null) {
            w.rememberMindLocation(mindId, foundMind);
            posStr = String.format("[%s] X:%d Y:%d Z:%d",
                    foundMind.m_9236_().m_46472_().m_135782_().m_135815_(), (int) foundMind.m_20185_(),
                    (int) foundMind.m_20186_(), (int) foundMind.m_20189_());
        } else {
            String lastPos = w.getLastKnownMindPosition(mindId);
            if (lastPos != null) {
                posStr = lastPos;
            }
        }

        boolean showDebug = MindIdentityManager.shouldShowIdentityDetails(player.f_8924_);
        String visibleName = showDebug ? w.getMindName(mindId) : (isMindGirl ? "心智娘" : "心智");
        // The known-mind count is sent as at least 1. The real name is sent only when identity
        // details are shown; otherwise a generic form name is used.
        PacketDistributor.sendToPlayer(player, new Sporeai.SyncStatsPayload(
                m.affection.get(),
                w.getMindInfectionPoints(mindId),
                w.getPlayerPoints(player.m_20148_()),
                visibleName,
                MindIdentityManager.shortId(mindId),
                mindId.toString(),
                Math.max(1, w.getKnownMindIds().size()),
                showDebug,
                isMindGirl, posStr));
    }

    private static void resetAiFailureBackoff(PlayerMind mind) {
        mind.consecutiveAiFailures = 0;
        mind.aiRetryNotBeforeTick = 0L;
    }

    /**
     * The failure count is capped at 8. The delay is 15 seconds doubled per extra failure, with
     * the shift capped at 5, so failures 1 to 6 give 15, 30, 60, 120, 240 and 480 seconds, and
     * later ones stay at 480, under the 600 cap. Delays are stored in ticks at 20 per second; for
     * example, a third failure at tick 1000 sets 1000 + 1200 = 2200.
     */
    private static void recordAiFailure(ServerPlayer player, PlayerMind mind, String reason) {
        if (player == null || mind == null || mind.invalidated) {
            return;
        }
        mind.consecutiveAiFailures = Math.min(8, mind.consecutiveAiFailures + 1);
        long baseDelaySeconds = 15L << Math.min(5, mind.consecutiveAiFailures - 1);
        long delaySeconds = Math.min(600L, baseDelaySeconds);
        mind.aiRetryNotBeforeTick = player.m_284548_().m_46467_() + delaySeconds * 20L;
        System.err.println("[Spore AI] " + reason + "，连续失败 " + mind.consecutiveAiFailures
                + " 次；暂停重试 " + delaySeconds + " 秒，防止重复消耗 API 额度。");
    }

    /**
     * The id is lowercased and gets the spore namespace when it has none, so " Leaper " becomes
     * spore:leaper. It must pass the deployable-unit check and exist in the entity registry.
     */
    static void executeSummonUnit(ServerPlayer player, String unitId, int count,
                                          boolean allowOverdraft, boolean playerChatOrigin) {
        String cleanId = unitId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "spore:" + cleanId;
        }

        if (!SporeUnitCatalog.isDeployableUnit(cleanId)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.daf1e35ee905", cleanId));
            return;
        }

        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        if (loc != null && BuiltInRegistries.f_256780_.m_7804_(loc)) {
            int baseCost = HiveBrain.INSTANCE.getDeploymentCost(cleanId);
            // Each unit costs its configured amount, or 10 when that is not positive. The count is
            // clamped to 1 to 8 and the full cost is deducted before spawning: for example, 12
            // requested at cost 25 gives 8 units for 200 points.
            if (baseCost <= 0)
                baseCost = 10;

            int actualCount = Math.max(1, Math.min(count, 8));
            int totalCost = baseCost * actualCount;

            if (!tryDeductPoints(player, totalCost, allowOverdraft)) {
                sendSystemFailure(player, Component.m_237110_("spore_ai.text.400b5e740659", totalCost, SporeEntityCatalog.displayName(cleanId)));
                return;
            }

            ServerLevel level = player.m_284548_();
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(loc);
            if (type == null)
                return;

            int spawnedCount = 0;
            for (int i = 0; i < actualCount; i++) {
                // Each unit appears 2.5 to 5.5 blocks ahead of the player, facing back toward them
                // (yaw + 180).
                double dist = 2.5 + Math.random() * 3.0;
                Vec3 spawnPos = getSafeSpawnPosNear(level, player, dist);

                Entity entity = type.m_20615_(level);
                if (entity instanceof Mob mob) {
                    mob.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180f, 0f);
                    MindIdentityManager.markHelper(mob, player);

                    LivingEntity attacker = player.m_21188_();
                    // The last attacker is targeted if it is alive and within 32 blocks. Otherwise
                    // the mob targets the player's last hurt mob, if that is alive.
                    boolean attackerValid = attacker != null && attacker.m_6084_() && attacker.m_20270_(player) < 32.0;
                    if (attackerValid) {
                        mob.m_6710_(attacker);
                    } else if (player.m_21214_() != null && player.m_21214_().m_6084_()) {
                        mob.m_6710_(player.m_21214_());
                    }

                    // Only entities the level accepts get the effect and are counted; a refused
                    // one is discarded. Summons that came from player chat report each deployed
                    // unit, with its helper mind id, to the achievement manager.
                    if (level.m_7967_(mob)) {
                        spawnEmergeEffect(level, spawnPos, mob);
                        spawnedCount++;
                        if (playerChatOrigin) {
                            UUID deployedMindId =
                                    MindIdentityManager.getHelperMindId(mob);
                            MindWarAchievementManager
                                    .onPersonalCombatSupportDeployed(
                                            level, deployedMindId, cleanId, 1,
                                            level.m_46467_());
                        }
                    } else {
                        mob.m_146870_();
                    }
                }
            }

            // The unit and tick are stored on the mind returned by getMind(player), which feeds
            // hasRecentSummonContext for quantity follow-ups.
            if (spawnedCount > 0) {
                PlayerMind summonMind = getMind(player);
                if (summonMind != null) {
                    summonMind.lastSummonUnit = cleanId;
                    summonMind.lastSummonTick = level.m_46467_();
                }
                player.m_5661_(Component.m_237110_("spore_ai.text.4c58aba48333", spawnedCount,
                        SporeEntityCatalog.displayName(cleanId)).m_130940_(ChatFormatting.ITALIC), true);
            } else {
                sendSystemFailure(player, Component.m_237115_("spore_ai.text.78856663ed30"));
            }
        } else {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.97f9633b98cc", cleanId));
        }
    }
    
    static void executeWishCatchAnimal(ServerPlayer player, String animalIdRaw, boolean allowDebt, PlayerMind mind) {
        String cleanId = animalIdRaw.trim().toLowerCase(Locale.ROOT);
        // An id without a namespace gets minecraft, so pig becomes minecraft:pig.
        if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;
        
        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        // The parse result may be null, and a well-formed id must also exist in the entity
        // registry.
        // The prey must be a living creature, or the live delivery below would bring nothing.
        if (loc == null || !BuiltInRegistries.f_256780_.m_7804_(loc)
                || !(BuiltInRegistries.f_256780_.m_7745_(loc).m_20615_(player.m_284548_()) instanceof LivingEntity)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.cd1fdad6807b", cleanId));
            return;
        }

        // A fixed 50 points is deducted before the hunter spawns, whichever outcome follows.
        int cost = 50; 
        if (!tryDeductPoints(player, cost, allowDebt)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.2a5051d7f0b6", cost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        
        // One of two hunters is picked at random. It is tagged as a courier, made a delivery prop
        // and turned to look at the player. Any earlier temp-minion entry with the same UUID is
        // replaced by one expiring 60 ticks from now.
        String[] hunters = {"spore:scamper", "spore:leaper"};
        String chosenHunter = hunters[ThreadLocalRandom.current().nextInt(hunters.length)];
        EntityType<?> hunterType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(chosenHunter));
        
        if (hunterType != null) {
            Entity hEntity = hunterType.m_20615_(level);
            if (hEntity instanceof Mob hunter) {
                hunter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                MindIdentityManager.markHelper(hunter, player);
                hunter.m_20049_("spore_courier");
                makeDeliveryProp(hunter);
                hunter.m_21563_().m_24960_(player, 360.0F, 360.0F);
                
                level.m_7967_(hunter);
                spawnEmergeEffect(level, spawnPos, hunter);
                mind.tempMinions.removeIf(m -> m.entityId.equals(hunter.m_20148_()));
                mind.tempMinions.add(new TempMinion(hunter.m_20148_(), level.m_46467_() + 60L));

                // Either the prey is brought in alive and weakened, or only its remains are dropped
                boolean bringLive = ThreadLocalRandom.current().nextDouble() < 0.7;
                // About 70% of catches bring the prey alive at the same spot. Its health is set to
                // 30% of max but never below 1, so max 10 becomes 3, and it gets two hidden
                // 200-tick effects.
                if (bringLive) {
                    EntityType<?> targetType = BuiltInRegistries.f_256780_.m_7745_(loc);
                    if (targetType != null) {
                        Entity tEntity = targetType.m_20615_(level);
                        if (tEntity instanceof LivingEntity targetEntity) {
                            targetEntity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), 0.0f);
                            level.m_7967_(targetEntity);
                            
                            float maxH = targetEntity.m_21233_();
                            targetEntity.m_21153_(Math.max(1.0F, maxH * 0.3F));
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, false, false, false));
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, false));
                            
                            level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 20, 0.3, 0.3, 0.3, 0.1);
                            player.m_5661_(Component.m_237115_("spore_ai.text.c7a514b02d5e").m_130940_(ChatFormatting.ITALIC), true);
                        }
                    }
                } else {
                    // The meat item comes from the first matching substring of the id and keeps
                    // the default item otherwise. Any id containing pig, including one from
                    // another namespace, matches the pig branch.
                    Item meatDrop = Items.f_42579_;
                    if (cleanId.contains("pig")) meatDrop = Items.f_42485_;
                    else if (cleanId.contains("sheep")) meatDrop = Items.f_42658_;
                    else if (cleanId.contains("chicken")) meatDrop = Items.f_42581_;
                    else if (cleanId.contains("rabbit")) meatDrop = Items.f_42697_;
                    
                    // The upper bounds are exclusive, so 2 to 4 meat and 1 to 2 bones drop.
                    int count = ThreadLocalRandom.current().nextInt(2, 5);
                    ItemStack meatStack = new ItemStack(meatDrop, count);
                    ItemStack boneStack = new ItemStack(Items.f_42500_, ThreadLocalRandom.current().nextInt(1, 3));

                    ItemEntity meatItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, meatStack);
                    ItemEntity boneItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, boneStack);

                    level.m_7967_(meatItem);
                    level.m_7967_(boneItem);
                    level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 40, 0.3, 0.3, 0.3, 0.2);
                    level.m_5594_(null, BlockPos.m_274446_(spawnPos), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5f, 0.5f);
                    
                    player.m_5661_(Component.m_237115_("spore_ai.text.4dc269773531").m_130940_(ChatFormatting.ITALIC), true);
                }
            }
        }
    }
}
