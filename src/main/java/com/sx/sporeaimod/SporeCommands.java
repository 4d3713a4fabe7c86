/*
 * Registers two command trees on the dispatcher when Forge fires RegisterCommandsEvent: /sporeai,
 * whose subcommands are admin cheats and interventions on the caller's active mind, and
 * /sporemind, which covers viewing, binding and renaming minds, inspecting units, AI routing
 * profile selection and the rules for who may edit it. Most handlers first resolve the calling
 * player's active mind through MindIdentityManager. They then read or write persistent state in
 * HiveWorldData, MultiMindWorldData or MindAIAccessWorldData, fetched fresh on each call. Routing
 * changes go through MindAIProfileSelectionService with a revision number read just before the
 * call. Each handler reports its outcome as an int, mostly 1 or 0, though listMinds returns a
 * count.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public class SporeCommands {

    /**
     * Builds both command roots in one pass; ManualDispatchCommands.build() and
     * MindConflictCommands.build() attach their own subtrees, which these handlers do not depend
     * on.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both root literals are registered on this single dispatcher; /sporeai and /sporemind
        // share no nodes.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // ============================================================
        // 母巢指令系统入口（/sporeai ...）。
        // ============================================================
        d.register(Commands.m_82127_("sporeai")
                .then(ManualDispatchCommands.build())
                // --- 管理员作弊指令 ---
                .then(Commands.m_82127_("affection").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-100.0, 200.0))
                                .executes(ctx -> {
                                    // DoubleArgumentType bounds the value to -100..200, so the
                                    // parser rejects out-of-range input before this executor runs.
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    double val = DoubleArgumentType.getDouble(ctx, "value");
                                    // The in-memory mind object and the stored WorldData value are
                                    // written in that order. If any reflective step throws (no
                                    // getMind method, no affection field, no public set(double)),
                                    // the catch reports the message and the WorldData write is
                                    // skipped.
                                    try {
                                        // 反射修改 affection 实体缓存
                                        Method get = HivemindAIController.class.getDeclaredMethod("getMind", ServerPlayer.class);
                                        // getDeclaredMethod also finds non-public methods, and
                                        // setAccessible lets invoke call one regardless of its
                                        // visibility.
                                        get.setAccessible(true);
                                        // Passing null as the receiver only works because getMind
                                        // is invoked as a static method; an instance method would
                                        // throw here and land in the catch.
                                        Object mind = get.invoke(null, player);
                                        // getDeclaredField searches only the runtime class of the
                                        // mind object, not its superclasses.
                                        Field affField = mind.getClass().getDeclaredField("affection");
                                        affField.setAccessible(true);
                                        Object aff = affField.get(mind);
                                        // getMethod finds only public methods, inherited ones
                                        // included, and the lookup needs the primitive double
                                        // parameter type, not Double.
                                        Method set = aff.getClass().getMethod("set", double.class);
                                        // val is boxed for the reflective call and unboxed again
                                        // to match set(double).
                                        set.invoke(aff, val);

                                        // 同步覆盖 WorldData 中的存储值
                                        HiveWorldData hw = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                                        // The stored affection is keyed by both the active mind
                                        // and the player's UUID, so each player keeps a separate
                                        // value per mind.
                                        UUID mindId = MindIdentityManager.resolveActiveMind(player);
                                        hw.setStoredAffection(mindId, player.m_20148_(), val);

                                        // The feedback text is passed as a supplier lambda, so the
                                        // Component is built only when the message is actually
                                        // sent.
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("spore_ai.text.0ef7b00de44f", val), true);
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237110_("spore_ai.text.26fb6aeda0ae", e.getMessage()));
                                    }
                                    // Returns 1 even when the catch branch reported an error, so
                                    // the numeric result does not show whether the reflective
                                    // update succeeded.
                                    return 1;
                                })))
                .then(Commands.m_82127_("nutrients").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1000000))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    // The argument type limits the amount to 0..1,000,000.
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    HiveWorldData hw = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                                    // Overwrites the balance outright, keyed only by the player's
                                    // UUID and not by mind, unlike affection above.
                                    hw.setPlayerPoints(player.m_20148_(), amount);
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("spore_ai.text.25ee96764cd3", amount), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("hivepts").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1000000))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    // No direct setter is used. The current balance is read and
                                    // deducted in full, then the requested amount is added.
                                    // Example: a balance of 250 and a command amount of 40 deducts
                                    // 250 to reach 0, then adds 40, ending at 40. The read must
                                    // come before the deduction for this to zero the balance.
                                    HiveBrain.INSTANCE.deductInfectionPoints(player, HiveBrain.INSTANCE.infectionPoints(player), true);
                                    HiveBrain.INSTANCE.addInfectionPoints(player, amount);
                                    ctx.getSource().m_288197_(() -> Component.m_237110_("spore_ai.text.86836b85cc6c", amount), true);
                                    return 1;
                                })))
                // 重置思维与清除记忆
                .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // The wipe targets only the caller's currently active mind; other
                            // minds are untouched.
                            UUID mindId = MindIdentityManager.resolveActiveMind(player);
                            HivemindAIController.wipeMemoryAndReset(player.m_284548_(), mindId);
                            ctx.getSource().m_288197_(() -> Component.m_237115_("spore_ai.text.bdc96d100a76"), true);
                            return 1;
                        }))
                // 手动生成原基（summon_proto 为同义写法）。
                .then(Commands.m_82127_("summon_initial_mind").requires(s -> s.m_6761_(2))
                        .executes(ctx -> summonInitialMind(ctx.getSource())))
                .then(Commands.m_82127_("summon_proto").requires(s -> s.m_6761_(2))
                        .executes(ctx -> summonInitialMind(ctx.getSource())))
                // 多总脑紧急救援，只运行在明确指令里。
                .then(Commands.m_82127_("recover").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("mind", StringArgumentType.greedyString())
                                .executes(ctx -> MindEmergencyRecoveryService.recover(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "mind")))))
                        // 核心干预：脱离壳子召回少女
                        .then(Commands.m_82127_("recover_totem").requires(s -> s.m_6761_(2))
                                                        .executes(ctx -> {
                                    // A totem is issued only when the active mind's metamorphosis
                                    // state is STATE_HUMAN. Any other state goes to the final
                                    // error branch.
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    HiveWorldData hw = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
                                    UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
                                    if (hw.getMetaState(activeMindId) == MetamorphosisManager.STATE_HUMAN) {
                                        // 只有实体世界中不存在该 mindId 的少女实体，或其已处于休眠时，才允许签发图腾。
                                        boolean entityPresent = false;
                                        // Scans every loaded entity in every server level. The
                                        // inner break stops at the first HumanoidMindEntity with a
                                        // matching mind id, and the outer check ends the level
                                        // loop as well.
                                        for (ServerLevel sl : player.f_8924_.m_129785_()) {
                                            for (Entity e : sl.m_8583_()) {
                                                // ensureMindId is called on each candidate humanoid
                                                // entity so its id can be compared with the active
                                                // one.
                                                if (e instanceof HumanoidMindEntity && activeMindId.equals(MindIdentityManager.ensureMindId(e))) {
                                                    entityPresent = true;
                                                    break;
                                                }
                                            }
                                            if (entityPresent) break;
                                        }
                                        // Issues the totem either when no matching entity was
                                        // found or when the mind is already flagged dormant. In
                                        // the dormant case a loaded entity does not block issuing.
                                        if (!entityPresent || hw.isMindGirlDormant(activeMindId)) {
                                            // 1. 标记该心智的少女为休眠
                                            hw.setMindGirlDormant(activeMindId, true);
                                            // 2. 打造核心图腾
                                            ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
                                            // The tag stores both the dormant flag and the mind id
                                            // as a UUID string, tying the item to exactly one
                                            // mind.
                                            CompoundTag tag = new CompoundTag();
                                            tag.m_128379_("mind_girl_dormant", true);
                                            tag.m_128359_("mind_id", activeMindId.toString());
                                            totem.m_41751_(tag);
                                            // The display name is set to an italic translatable
                                            // component.
                                            totem.m_41714_(Component.m_237115_("spore_ai.text.0972b49dc06e").m_130940_(ChatFormatting.ITALIC));
                                            // 3. 放入管理员背包，放不下则丢出
                                            if (!player.m_150109_().m_36054_(totem)) {
                                                player.m_36176_(totem, false);
                                            }
                                            // Success feedback is sent only after the item is in
                                            // the inventory or has been dropped.
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("spore_ai.text.91949f9b9e5b"), true);
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237115_("spore_ai.text.72f4fe200f5c"));
                                        }
                                    } else {
                                        ctx.getSource().m_81352_(Component.m_237115_("spore_ai.text.4403dff5d98b"));
                                    }
                                    // Every branch, including both error branches, returns 1.
                                    return 1;
                                }))
                .then(Commands.m_82127_("summon_sacrificer").requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ServerLevel level = player.m_284548_();
                            // Looks the entity type up by resource id. If no type is registered
                            // under that id, nothing is spawned, no message is sent, and the
                            // command still returns 1.
                            EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation("spore:delusioner")).orElse(null);
                            if (type != null) {
                                // The entity is only created here; it does not enter the world
                                // until it is added near the end.
                                Entity spawned = type.m_20615_(level);
                                // Only a Mob result is configured and spawned. Any other entity
                                // type is silently discarded.
                                if (spawned instanceof Mob sacrificer) {
                                    // The full state is saved to a tag, the Variant key is
                                    // overwritten, and the tag is loaded back. This changes the
                                    // variant while keeping every other saved field as it was.
                                    CompoundTag tag = new CompoundTag();
                                    sacrificer.m_20240_(tag);
                                    tag.m_128405_("Variant", 0); // 强制生成为祭献者
                                    sacrificer.m_20258_(tag);

                                    Vec3 lookVec = player.m_20154_();
                                    // The spawn point is the player's position plus twice the look
                                    // vector's x and z, with y unchanged. Example: a player at
                                    // (10, 64, 5) looking straight along +x (look (1, 0, 0)) gives
                                    // (12, 64, 5). Looking steeply up or down shortens the
                                    // horizontal part, so the mob lands closer.
                                    Vec3 spawnPos = player.m_20182_().m_82520_(lookVec.f_82479_ * 2.0, 0.0, lookVec.f_82481_ * 2.0);
                                    // Yaw is the player's yaw plus 180 degrees so the mob faces
                                    // back toward the player, and pitch is 0.
                                    sacrificer.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180.0f, 0.0f);

                                    // The helper link to the player and the two string tags are
                                    // set before spawning, so the entity carries them from its
                                    // first tick.
                                    MindIdentityManager.markHelper(sacrificer, player);
                                    sacrificer.m_20049_("spore_sacrificer");
                                    sacrificer.m_20049_("spore_peaceful_helper");

                                    // 彻底剔除其攻击力与移动能力，作为死站桩
                                    var dmg = sacrificer.m_21051_(Attributes.f_22281_);
                                    // Each attribute lookup may return null if the mob lacks that
                                    // attribute, so every write is guarded. Damage and speed are
                                    // set to 0 and the third attribute to 1.0.
                                    if (dmg != null) dmg.m_22100_(0.0);
                                    var spd = sacrificer.m_21051_(Attributes.f_22279_);
                                    if (spd != null) spd.m_22100_(0.0);
                                    var kbRes = sacrificer.m_21051_(Attributes.f_22278_);
                                    if (kbRes != null) kbRes.m_22100_(1.0);

                                    // 强制盯着玩家看
                                    sacrificer.m_21563_().m_24960_(player, 360.0f, 360.0f);

                                    // The mob is added only after all configuration, so it enters
                                    // the level already tagged, linked and stripped.
                                    level.m_7967_(sacrificer);
                                    ctx.getSource().m_288197_(() -> Component.m_237115_("spore_ai.text.cf9bbe2ff52e"), true);
                                }
                            }
                            // Returns 1 whether or not anything was spawned.
                            return 1;
                        }))
        );

        // 多总脑指令：/sporemind（与 /sporeai 同级）。
        // 配置上限只在生成新总脑时限制。
        d.register(Commands.m_82127_("sporemind")
                .then(Commands.m_82127_("current")
                        .executes(ctx -> showCurrentMind(ctx.getSource())))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> listMinds(ctx.getSource())))
                .then(Commands.m_82127_("bind")
                        .then(Commands.m_82127_("nearest")
                                .executes(ctx -> bindNearestMind(ctx.getSource())))
                        .then(Commands.m_82129_("mind", StringArgumentType.greedyString())
                                .executes(ctx -> bindMind(ctx.getSource(), StringArgumentType.getString(ctx, "mind")))))
                .then(Commands.m_82127_("rename").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> renameMind(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.m_82127_("unit")
                        .then(Commands.m_82127_("inspect").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                        .executes(ctx -> inspectUnitAffiliation(
                                                ctx.getSource(),
                                                EntityArgument.m_91452_(ctx, "entity"))))))
                .then(MindConflictCommands.build())

                // 心智 AI Profile 配置命令，只选择服务器注册的 Profile ID。
                        .then(Commands.m_82127_("ai").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("current")
                        .executes(ctx -> showMindAIRouting(ctx.getSource())))
                .then(Commands.m_82127_("profiles")
                        .executes(ctx -> listMindAIProfiles(ctx.getSource())))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("providerProfile", StringArgumentType.word())
                                .then(Commands.m_82129_("requestProfile", StringArgumentType.word())
                                        .executes(ctx -> setMindAIRouting(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "providerProfile"),
                                                StringArgumentType.getString(ctx, "requestProfile"))))))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> clearMindAIRouting(ctx.getSource())))
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> reloadMindAIProfiles(ctx.getSource())))
                        // 心智 AI Profile 授权配置。
        .then(Commands.m_82127_("permission")
                .then(Commands.m_82127_("mode")
                        .then(Commands.m_82127_("op_only")
                                .executes(ctx -> setMindAIPermissionMode(ctx.getSource(), MindAIProfilePermissionMode.OP_ONLY)))
                        .then(Commands.m_82127_("global_allowlist")
                                .executes(ctx -> setMindAIPermissionMode(ctx.getSource(), MindAIProfilePermissionMode.GLOBAL_ALLOWLIST)))
                        .then(Commands.m_82127_("per_mind_allowlist")
                                .executes(ctx -> setMindAIPermissionMode(ctx.getSource(), MindAIProfilePermissionMode.PER_MIND_ALLOWLIST)))
                        .then(Commands.m_82127_("hybrid")
                                .executes(ctx -> setMindAIPermissionMode(ctx.getSource(), MindAIProfilePermissionMode.HYBRID))))
                .then(Commands.m_82127_("global")
                        .then(Commands.m_82127_("grant")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setGlobalMindAIEditor(
                                                ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), true))))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setGlobalMindAIEditor(
                                                ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), false)))))
                .then(Commands.m_82127_("mind")
                        .then(Commands.m_82127_("grant")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("mindId", StringArgumentType.word())
                                                .executes(ctx -> setPerMindAIEditor(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "mindId"),
                                                        true)))))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("mindId", StringArgumentType.word())
                                                .executes(ctx -> setPerMindAIEditor(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "mindId"),
                                                        false)))))
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> listMindAIPermissions(ctx.getSource())))
                        .then(Commands.m_82127_("check")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("mindId", StringArgumentType.word())
                                                .executes(ctx -> checkMindAIPermission(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "mindId")))))))))
        );
    }

    /**
     * All text comes from MindAffiliationInspection.describe, which gets the server, the source's
     * second argument and the target entity. This method only relays the result and always returns
     * 1.
     */
    private static int inspectUnitAffiliation(CommandSourceStack source, Entity entity) {
        Component description = MindAffiliationInspection.describe(
                source.m_81377_(), source.m_230896_(), entity);
        source.m_288197_(() -> description, false);
        return 1;
    }

    /**
     * Shows the active mind's stored provider and request profile IDs. A missing selection or a
     * blank ID is displayed as "global". Returns 0 when the caller has no active mind.
     */
    private static int showMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.dd90c831da26"));
            return 0;
        }
        HiveWorldData hive = HiveWorldData.get(source.m_81377_().m_129783_());
        MindAIRoutingSelection route = hive.getMindAIRoutingSelection(mindId);
        // A null route and a blank provider ID both fall back to the literal "global". The request
        // ID on the next line is handled the same way.
        String provider = route == null || route.providerProfileId().isBlank() ? "global" : route.providerProfileId();
        String request = route == null || route.requestProfileId().isBlank() ? "global" : route.requestProfileId();
        String mindName = hive.getMindName(mindId);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.aecbacc8f152", mindName, MindIdentityManager.shortId(mindId), provider, request), false);
        return 1;
    }

    /**
     * Reads the currently loaded catalog without reloading it. An empty key set is replaced by a
     * placeholder saying only global can be used.
     */
    private static int listMindAIProfiles(CommandSourceStack source) {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        String providers = catalog.providerProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)"
                : String.join(", ", catalog.providerProfiles().keySet());
        String requests = catalog.requestProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)"
                : String.join(", ", catalog.requestProfiles().keySet());
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.1463f9fe380f", providers), false);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.96018f85c022", requests), false);
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.9adfea6d189c"), false);
        return 1;
    }

    /**
     * Both IDs are normalized first, so aliases such as "global" become the empty string, which
     * means no override.
     */
    private static int setMindAIRouting(CommandSourceStack source,
                                        String providerProfile,
                                        String requestProfile) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.dd90c831da26"));
            return 0;
        }
        String providerId = normalizeAIProfileArgument(providerProfile);
        String requestId = normalizeAIProfileArgument(requestProfile);
        HiveWorldData hive = HiveWorldData.get(source.m_81377_().m_129783_());
        // The revision is read just before the mutation and passed along, so the service can
        // reject the change with STALE_REVISION if the stored revision has moved in between.
        long expectedRevision = hive.getMindAIRoutingRevision(mindId);
        MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(
                player, mindId, providerId, requestId, expectedRevision);
        if (!result.success()) {
            return sendMindAIRoutingMutationFailure(source, result);
        }
        // The empty string produced by normalization is shown to the user as "global".
        String providerDisplay = providerId.isBlank() ? "global" : providerId;
        String requestDisplay = requestId.isBlank() ? "global" : requestId;
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.f95d0f7889ea", providerDisplay, requestDisplay), true);
        return 1;
    }

    /**
     * Clearing is a mutation with two empty IDs, the same value normalizeAIProfileArgument returns
     * for "global". It follows the same revision and permission path as setMindAIRouting.
     */
    private static int clearMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.dd90c831da26"));
            return 0;
        }
        HiveWorldData hive = HiveWorldData.get(source.m_81377_().m_129783_());
        long expectedRevision = hive.getMindAIRoutingRevision(mindId);
        MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(
                player, mindId, "", "", expectedRevision);
        if (!result.success()) {
            return sendMindAIRoutingMutationFailure(source, result);
        }
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.37556613e132"), true);
        return 1;
    }

    /**
     * Turns each failure reason into a fixed red or yellow message and always returns 0.
     */
    private static int sendMindAIRoutingMutationFailure(CommandSourceStack source, MindAIProfileMutationResult result) {
        // The switch expression has no default, so adding a constant to the reason enum breaks
        // compilation until it gets a message. OK is listed only to complete the switch and maps
        // to a generic failure text.
        String message = switch (result.reason()) {
            case PROFILE_NOT_FOUND -> "§c[AI 路由] Profile 不存在。请使用 /sporemind ai profiles 查看可用 ID。";
            case STALE_REVISION -> "§e[AI 路由] 配置刚被其他管理员修改，请重新执行命令。";
            case ARCHIVED_MIND -> "§c[AI 路由] 归档心智为只读状态，不能修改 AI 配置。";
            case NO_PERMISSION -> "§c[AI 路由] 你没有修改这个心智 AI 配置的权限。";
            case MIND_NOT_FOUND -> "§c[AI 路由] 找不到这个心智。";
            case INVALID_REQUEST -> "§c[AI 路由] Profile ID 无效，只允许 1–64 位字母、数字、点、下划线或短横线。";
            case OK -> "§c[AI 路由] 未知修改失败。";
        };
        source.m_81352_(Component.m_237113_(message));
        return 0;
    }

    /**
     * Unlike listMindAIProfiles, this reloads the catalog first and then reports how many provider
     * and request profiles the reloaded catalog holds.
     */
    private static int reloadMindAIProfiles(CommandSourceStack source) {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingRuntime.reloadGlobalProfiles();
        int providerCount = catalog.providerProfiles().size();
        int requestCount = catalog.requestProfiles().size();
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.7143020c3ea3", providerCount, requestCount), true);
        return 1;
    }

    /**
     * Maps the aliases global and inherit (any case), "-" and 默认 to the empty string, meaning fall
     * back to the global profile. Any other value is returned as the service normalized it.
     * Example: "Inherit" becomes ""; "-" becomes "".
     */
    private static String normalizeAIProfileArgument(String value) {
        String clean = MindAIProfileSelectionService.normalizeProfileId(value);
        // The alias check runs on the normalized value, not the raw argument.
        if (clean.equalsIgnoreCase("global") || clean.equalsIgnoreCase("inherit")
                || clean.equals("-") || clean.equals("默认")) {
            return "";
        }
        return clean;
    }

    /**
     * Sets the mode and saves it right away, so the change persists in the config file instead of
     * living only in memory.
     */
    private static int setMindAIPermissionMode(CommandSourceStack source, MindAIProfilePermissionMode mode) {
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(mode);
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.save();
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.265f396f554a", mode.name()), true);
        return 1;
    }

    /**
     * The grant or revoke call returns whether anything changed. Every false result gets the same
     * error message, whatever the service's reason was.
     */
    private static int setGlobalMindAIEditor(CommandSourceStack source, ServerPlayer target, boolean grant)
            throws CommandSyntaxException {
        ServerPlayer actor = source.m_81375_();
        boolean changed = grant
                ? MindAIProfilePermissionService.grantGlobalEditor(actor, target.m_20148_())
                : MindAIProfilePermissionService.revokeGlobalEditor(actor, target.m_20148_());
        if (!changed) {
            source.m_81352_(Component.m_237115_("spore_ai.text.ebc7dc1872d1"));
            return 0;
        }
        Component action = grant ? Component.m_237115_("spore_ai.permission.granted") : Component.m_237115_("spore_ai.permission.revoked");
        // The action word is a translatable component embedded in the message, so grant and revoke
        // share one message key.
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.96a384aef543", action, target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * The mind is given as a query string and resolved first, so an unknown mind fails before the
     * permission service is called.
     */
    private static int setPerMindAIEditor(CommandSourceStack source,
                                          ServerPlayer target,
                                          String mindQuery,
                                          boolean grant)
            throws CommandSyntaxException {
        ServerPlayer actor = source.m_81375_();
        UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.m_81352_(Component.m_237110_("spore_ai.text.d74a6114ad0d", mindQuery));
            return 0;
        }
        boolean changed = grant
                ? MindAIProfilePermissionService.grantMindEditor(actor, mindId, target.m_20148_())
                : MindAIProfilePermissionService.revokeMindEditor(actor, mindId, target.m_20148_());
        if (!changed) {
            source.m_81352_(Component.m_237115_("spore_ai.text.aa4f555cceb9"));
            return 0;
        }
        HiveWorldData hive = HiveWorldData.get(source.m_81377_().m_129783_());
        Component action = grant ? Component.m_237115_("spore_ai.permission.granted") : Component.m_237115_("spore_ai.permission.revoked");
        // The confirmation includes the mind's stored name and short ID, looked up after the
        // change succeeded.
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.5cea2400e5ce", action, target.m_36316_().getName(), hive.getMindName(mindId), MindIdentityManager.shortId(mindId)), true);
        return 1;
    }

    private static int listMindAIPermissions(CommandSourceStack source) {
        ServerLevel overworld = source.m_81377_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // The global editors are copied into a list and sorted by UUID string so the output order
        // is stable between runs.
        List<UUID> globalEditors = new ArrayList<>(access.getGlobalEditors());
        globalEditors.sort(Comparator.comparing(UUID::toString));

        source.m_288197_(() -> Component.m_237110_("spore_ai.text.c9cdc5c45cbb", mode.name()), false);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.60d1962039e5",
                globalEditors.isEmpty() ? "(无)" : globalEditors.toString()), false);

        // Known and archived mind IDs are merged in a set, so a mind present in both is listed
        // once.
        Set<UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        List<UUID> sorted = new ArrayList<>(known);
        // Sorts by mind name, case-insensitively, then by UUID string, so minds with the same name
        // still come out in a fixed order.
        sorted.sort(Comparator.comparing((UUID id) -> hive.getMindName(id), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(UUID::toString));
        int listed = 0;
        for (UUID mindId : sorted) {
            List<UUID> editors = new ArrayList<>(access.getMindEditors(mindId));
            // Minds with no per-mind editors are left out. If none remain, the placeholder line
            // below is printed.
            if (editors.isEmpty()) {
                continue;
            }
            editors.sort(Comparator.comparing(UUID::toString));
            String line = "§7- " + hive.getMindName(mindId) + " §8#" + MindIdentityManager.shortId(mindId)
                    + " §7=> §f" + editors;
            source.m_288197_(() -> Component.m_237113_(line), false);
            listed++;
        }
        if (listed == 0) {
            source.m_288197_(() -> Component.m_237115_("spore_ai.text.e00382962b24"), false);
        }
        return 1;
    }

    /**
     * Shows each permission factor separately, but the final verdict comes only from canEdit. The
     * return value is 1 when that verdict allows editing and 0 otherwise.
     */
    private static int checkMindAIPermission(CommandSourceStack source, ServerPlayer target, String mindQuery) {
        UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.m_81352_(Component.m_237110_("spore_ai.text.3ad6c6d8542c", mindQuery));
            return 0;
        }
        ServerLevel overworld = source.m_81377_().m_129783_();
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // The OP column comes from canManagePermissions, not from a raw permission-level check.
        boolean op = MindAIProfilePermissionService.canManagePermissions(target);
        boolean global = access.isGlobalEditor(target.m_20148_());
        boolean perMind = access.isMindEditor(mindId, target.m_20148_());
        boolean allowed = MindAIProfilePermissionService.canEdit(target, mindId);
        String line = "§d[AI 权限] " + target.m_36316_().getName() + " -> #"
                + MindIdentityManager.shortId(mindId)
                + "：mode=" + mode.name()
                + ", OP=" + op
                + ", global=" + global
                + ", perMind=" + perMind
                + ", final=" + allowed;
        source.m_288197_(() -> Component.m_237113_(line), false);
        return allowed ? 1 : 0;
    }

    /**
     * Resolves a query to a mind ID drawn only from known and archived minds. It tries an exact
     * UUID first, then a short ID or name with an optional leading '#', and returns null for a
     * null source, a null query or a blank query.
     */
    private static UUID resolveKnownMindId(CommandSourceStack source, String query) {
        if (source == null || query == null || query.isBlank()) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(source.m_81377_().m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(source.m_81377_().m_129783_());
        Set<UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        String wanted = query.trim();
        try {
            // A query that parses as a UUID is never also tried as a name. If that UUID is not a
            // known mind, the result is null.
            UUID exact = UUID.fromString(wanted);
            return known.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
            // 继续按短 ID 或名字匹配。
        }
        // Strips one leading '#', so "#ab12" and "ab12" resolve the same way.
        if (wanted.startsWith("#")) {
            wanted = wanted.substring(1);
        }
        // Returns the first case-insensitive match on short ID or name. Because known is a
        // HashSet, which match wins among duplicate names is not fixed.
        for (UUID mindId : known) {
            if (MindIdentityManager.shortId(mindId).equalsIgnoreCase(wanted)
                    || hive.getMindName(mindId).equalsIgnoreCase(wanted)) {
                return mindId;
            }
        }
        return null;
    }

    /**
     * Shows the name from MindIdentityManager.getDisplayName, not the stored HiveWorldData name
     * that other handlers use.
     */
    private static int showCurrentMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.3ae81f006771"));
            return 0;
        }
        String name = MindIdentityManager.getDisplayName(source.m_81377_(), mindId);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.a7f9c9558f2c", name, MindIdentityManager.shortId(mindId)), false);
        return 1;
    }

    /**
     * Lists only minds whose entities are currently loaded, across every level, with dimension and
     * position. The header is sent before the scan, so it appears even when nothing is found.
     */
    private static int listMinds(CommandSourceStack source) {
        int count = 0;
        HiveWorldData data = HiveWorldData.get(source.m_81377_().m_129783_());
        source.m_288197_(() -> Component.m_237115_("spore_ai.text.baa9f35467df"), false);
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!MindIdentityManager.isMindEntity(entity)) {
                    continue;
                }
                // ensureMindId is called on each mind entity to get the UUID used for the name
                // lookup and short ID.
                UUID mindId = MindIdentityManager.ensureMindId(entity);
                String line = "§7- " + data.getMindName(mindId) + " §8#" + MindIdentityManager.shortId(mindId)
                        + " §7[" + level.m_46472_().m_135782_() + " " + entity.m_20183_().m_123344_() + "]";
                source.m_288197_(() -> Component.m_237113_(line), false);
                count++;
            }
        }
        if (count == 0) {
            source.m_81352_(Component.m_237115_("spore_ai.text.b093d15b80d4"));
        }
        // The command result is the number of listed entities, which is 0 when the error was
        // shown.
        return count;
    }

    private static int bindNearestMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // A null result means no mind could be bound, which is reported as an error with result 0.
        UUID mindId = MindIdentityManager.bindNearest(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.c8dee3742cbc"));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    private static int bindMind(CommandSourceStack source, String query) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        UUID mindId = MindIdentityManager.findMindByQuery(source.m_81377_(), query);
        // Both an unmatched query and a failed bind produce the same error, which includes the raw
        // query.
        if (mindId == null || !MindIdentityManager.bind(player, mindId)) {
            source.m_81352_(Component.m_237110_("spore_ai.text.a517d7062ad1", query));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    /**
     * Shared confirmation for both bind paths; it always returns 1.
     */
    private static int announceBinding(CommandSourceStack source, UUID mindId) {
        String name = MindIdentityManager.getDisplayName(source.m_81377_(), mindId);
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.2fbbf453b79a", name, MindIdentityManager.shortId(mindId)), false);
        return 1;
    }

    private static int renameMind(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The name is trimmed before validation. Example: "  Alpha  " is stored as "Alpha", and a
        // name of only spaces is rejected.
        String clean = name == null ? "" : name.trim();
        // The accepted length is 1..32 characters after trimming. This check runs before the
        // active mind is looked up.
        if (clean.isBlank() || clean.length() > 32) {
            source.m_81352_(Component.m_237115_("spore_ai.text.ce89ea1f2e9f"));
            return 0;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.3ae81f006771"));
            return 0;
        }
        HiveWorldData.get(source.m_81377_().m_129783_()).setMindName(mindId, clean);
            source.m_288197_(() -> Component.m_237110_("spore_ai.text.13b76ffac357", clean), true);
        return 1;
    }

    /**
     * Checks the mind cap before summoning. Example: with 3 mind entities and a maximum of 3, the
     * command is refused and returns 0.
     */
    private static int summonInitialMind(CommandSourceStack source) {
        int current = HiveBrain.INSTANCE.countMindEntities(source.m_81377_());
        int maximum = HiveConfig.MAX_MIND_COUNT.get();
        if (current >= maximum) {
            source.m_81352_(Component.m_237110_("spore_ai.text.18bf82bbfe6c", current, maximum));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        // The preferred spawn position is the command source's position converted to a block
        // position. HiveBrain may place the mind elsewhere or return null.
        BlockPos preferred = BlockPos.m_274446_(source.m_81371_());
        Mob proto = HiveBrain.INSTANCE.summonInitialMind(level, preferred);
        if (proto == null) {
            source.m_81352_(Component.m_237115_("spore_ai.text.797822610b62"));
            return 0;
        }

        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // Only a player source is bound to the new mind. A console or command block summons it
        // unbound.
        if (source.m_81373_() instanceof ServerPlayer player) {
            MindIdentityManager.bind(player, mindId);
        }
        // The count is read again after spawning, so the reported total includes the new mind.
        int updatedCount = HiveBrain.INSTANCE.countMindEntities(source.m_81377_());
        source.m_288197_(() -> Component.m_237110_("spore_ai.text.8777d37c396b", proto.m_20183_().m_123341_(), proto.m_20183_().m_123342_(), proto.m_20183_().m_123343_(), updatedCount, maximum, MindIdentityManager.shortId(mindId)), true);
        return 1;
    }
}
