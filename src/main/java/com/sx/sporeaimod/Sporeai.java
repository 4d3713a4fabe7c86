/*
 * Sets up the spore_ai Forge mod and acts as its network hub. The constructor attaches deferred
 * registers for two items, the mind_girl entity type, a particle type and a menu type to the mod
 * event bus. It also adds the setup and attribute listeners, loads the common config and starts
 * client init only on the client. Common setup calls registerPayloads, whose server-bound handlers
 * resolve the sending ServerPlayer, parse a mind UUID, check world data, call a service and reply
 * with a result payload, a snapshot or a fresh list from sendMindList. Each nested record reads
 * its fields in the order its write emits them, so reader and writer must change together.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.creative.SporeAICreativeTabs;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.inventory.MindStorageModuleItem;
import com.sx.sporeaimod.kinetics.MindNutrientPower;
import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * Forge constructs this class once for mod id spore_ai. The static registry holders are used by
 * the rest of the mod, while the instance itself keeps only mindKinetics.
 */
@Mod("spore_ai")
public class Sporeai {
    /**
     * Holds whatever CreateCompatLoader returns when told whether a mod with id create is loaded.
     * If present, its register hook gets the mod bus in the constructor. Nothing else in this
     * class reads the field, so an empty value only skips that hook.
     */
    public final Optional<MindNutrientPower.Factory> mindKinetics;
    public static final Logger LOGGER = LogUtils.getLogger();

    // --- 注册中心 ---
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "spore_ai");
    /**
     * Like every holder in this class, get() only works after the owning DeferredRegister has been
     * attached to the mod bus and Forge has run the matching registry event. Calling it earlier,
     * for example from a static initializer or the constructor, throws.
     */
    public static final RegistryObject<Item> HIVE_TOTEM = ITEMS.register("hive_totem", () -> new Item(new Item.Properties()));
    /**
     * The supplier runs during the item registry event, so the MindStorageModuleItem is created
     * then rather than when this class loads. The value 16 is passed to m_41487_ on its
     * properties.
     */
    public static final RegistryObject<Item> MIND_STORAGE_MODULE = ITEMS.register(
            "mind_storage_module",
            () -> new MindStorageModuleItem(new Item.Properties().m_41487_(16))
    );

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "spore_ai");
    /**
     * The builder takes HumanoidMindEntity::new in MobCategory.CREATURE, the values 0.6F, 1.8F and
     * 10, and the string mind_girl. The attribute set is not part of the type;
     * onEntityAttributeCreation supplies it through this same holder.
     */
    public static final RegistryObject<EntityType<HumanoidMindEntity>> MIND_GIRL =
            ENTITY_TYPES.register("mind_girl", () -> EntityType.Builder.<HumanoidMindEntity>m_20704_(HumanoidMindEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("mind_girl"));

    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "spore_ai");
    public static final RegistryObject<SimpleParticleType> MAGIC_CIRCLE = PARTICLE_TYPES.register("magic_circle", () -> new SimpleParticleType(false));

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "spore_ai");
    /**
     * IForgeMenuType.create gives a menu type whose client factory also receives the extra buffer
     * the server writes when opening the menu. The data read in the factory below comes from that
     * buffer.
     */
    public static final RegistryObject<MenuType<MindGirlMenu>> MIND_GIRL_MENU = MENUS.register("mind_girl_menu",
            () -> IForgeMenuType.create((windowId, inv, data) -> {
                // The client rebuilds MindGirlMenu by reading an int and then m_130259_() from
                // that buffer. Whatever server code opens this menu must write those two values in
                // this exact order, or the client reads the wrong data.
                return new MindGirlMenu(windowId, inv, data.readInt(), data.m_130259_());
            }));

    /**
     * Everything here must be attached during construction. Forge fires registry and setup events
     * only after mod constructors run, and a register or listener added later would miss them.
     */
    public Sporeai() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // ModList reports whether the create mod is loaded, and the loader receives only that flag
        // to decide what it returns.
        this.mindKinetics = CreateCompatLoader.load(ModList.get().isLoaded("create"));
        // ifPresent lets startup continue when the loader returns empty. When a factory is
        // returned, its registrations go onto the same mod bus as the registers below.
        this.mindKinetics.ifPresent(kinetics -> kinetics.register(modEventBus));
        // The method references bind this instance, so commonSetup and onEntityAttributeCreation
        // run on the object Forge constructed.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::onEntityAttributeCreation);

        SporeAICreativeTabs.register(modEventBus);
        WarTheaterRegistration.register(modEventBus);

        // Attaching each DeferredRegister here lets Forge create its entries during the registry
        // events. A register left unattached would leave its holders empty, and their get() would
        // fail.
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        // HiveConfig.SPEC is registered as the COMMON config. Values such as
        // HiveConfig.INITIAL_AFFECTION, which sendMindList reads, come from it once the config has
        // loaded.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);

        // The nested supplier keeps SporeaiClient from being class-loaded unless the physical side
        // is the client. A dedicated server therefore never resolves client-only classes from this
        // constructor.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SporeaiClient.init(modEventBus));
    }

    /**
     * Runs during Forge's common setup. Payloads are registered directly in the handler, while the
     * entity catalog scan is queued.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("🍄 孢子心智 AI 模块正在加载...");

        registerPayloads();

        // enqueueWork defers SporeEntityCatalog.scan until Forge runs queued work on the main
        // thread after the parallel setup phase, instead of running it on a worker thread.
        event.enqueueWork(SporeEntityCatalog::scan);
    }

    private void onEntityAttributeCreation(final EntityAttributeCreationEvent event) {
        // Forge expects each living entity type to receive an attribute set through this event.
        // The builder from HumanoidMindEntity.createAttributes() is finished with m_22265_() and
        // stored under MIND_GIRL.get(). The holder can be resolved here because entity types are
        // registered before this event fires.
        event.put(MIND_GIRL.get(), HumanoidMindEntity.createAttributes().m_22265_());
    }

    // --- 网络包注册 ---
    private void registerPayloads() {
        // The feature-specific payload classes register their own types on the shared registrar
        // first. The types below have their records in this class or in the profile and
        // personality payload holders. Every handler written here runs its body inside
        // ctx.enqueueWork rather than directly in the lambda.
        PayloadRegistrar registrar = PayloadRegistrar.get();
        MindAIProviderProfileNetworking.registerPayloads(registrar);
        MindHumanizationPayloads.register(registrar);
        MindDriveBindingPayloads.register(registrar);
        MindCrankBehaviorPayloads.register(registrar);
        MindBehaviorPayloads.register(registrar);
        MindGirlInventoryPayloads.register(registrar);
        WarOverviewPayloads.register(registrar);
        TokenUsagePayloads.register(registrar);
        MindMemoryPayloads.register(registrar);
        SiegerAnimationPayloads.register(registrar);
        MindAppearanceIdentity.register(registrar);
        CalamitySeatPayloads.register(registrar);

        // 1. 同步状态包 (Server -> Client)
        registrar.playToClient(
                SyncStatsPayload.TYPE,
                SyncStatsPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.syncStats(payload))
        );

        // Carries the list built by sendMindList. The cycle, request, recall, connect, rename and
        // delete handlers below all end by sending one, so the client's list refreshes even when
        // its request was refused.
        registrar.playToClient(
                SyncMindListPayload.TYPE,
                SyncMindListPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.syncMindList(payload))
        );

        // Sent by the request handler from a found snapshot, and by the set handler whenever the
        // mutation result carries a snapshot.
        registrar.playToClient(
                MindAIProfilePayloads.SyncMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.syncAIProfile(payload))
        );
        // A result payload carries the raw mindUuid string the client sent, a success flag and a
        // reason enum name. The client can pair the reply with its request even when that string
        // did not parse.
        registrar.playToClient(
                MindAIProfilePayloads.MindAIProfileResultPayload.TYPE,
                MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.aiProfileResult(payload))
        );
        // Personality data follows the same request, then result, then snapshot pattern as the AI
        // profile payloads above.
        registrar.playToClient(
                MindPersonalityPayloads.SyncMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SyncMindPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.syncPersonality(payload))
        );
        registrar.playToClient(
                MindPersonalityPayloads.MindPersonalityResultPayload.TYPE,
                MindPersonalityPayloads.MindPersonalityResultPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.personalityResult(payload))
        );
        // TriggerAnimPayload has no fields, so the handler is a bare method reference and the
        // client call gets no data from the packet.
        registrar.playToClient(
                TriggerAnimPayload.TYPE,
                TriggerAnimPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(ClientPayloadHandlers::triggerAnimation)
        );
        // Hands the vehicle id, rider id and mounted flag to ClientPayloadHandlers.syncMount.
        registrar.playToClient(
                SyncMountPayload.TYPE,
                SyncMountPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.syncMount(payload))
        );

        // 2. 坐下姿态请求 (Client -> Server)
        registrar.playToServer(
                ToggleSitPayload.TYPE,
                ToggleSitPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Only a ServerPlayer sender is passed on; any other value leaves the mind
                    // untouched.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        // sit true maps to MindPrimaryBehavior.STANDBY and false maps to FOLLOW.
                        // The entity id and the sender go to switchAuthorized together.
                        MindPrimaryBehaviorService.switchAuthorized(
                                serverPlayer,
                                payload.entityId(),
                                payload.sit() ? MindPrimaryBehavior.STANDBY : MindPrimaryBehavior.FOLLOW
                        );
                    }
                })
        );

        registrar.playToServer(
                UseMountSkillPayload.TYPE,
                UseMountSkillPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        // The client supplies only the vehicle's entity id. useMountedSkill
                        // receives it along with the sender taken from the packet context.
                        SporeRideManager.useMountedSkill(serverPlayer, payload.vehicleId());
                    }
                })
        );

        // 3. 模式切换请求 (Client -> Server)
        registrar.playToServer(
                ChangeCombatModePayload.TYPE,
                ChangeCombatModePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if(player != null) {
                        // Only the player the mind trusts (as for the sit toggle) commands her body.
                        Entity entity = player instanceof ServerPlayer sp ? MindPrimaryBehaviorService.authorizedBody(sp, payload.entityId()) : null;
                        // A non-ServerPlayer sender, a null from authorizedBody, or a body that is
                        // not a HumanoidMindEntity all fall through with no change. Otherwise,
                        // mode goes to setCombatMode as the raw int read from the packet.
                        if (entity instanceof HumanoidMindEntity mind) {
                            mind.setCombatMode(payload.mode());
                        }
                    }
                })
        );

        // 4. 盔甲开关请求 (Client -> Server)
        registrar.playToServer(
                ToggleArmorPayload.TYPE,
                ToggleArmorPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if(player != null) {
                        // Only the player the mind trusts (as for the sit toggle) commands her body.
                        Entity entity = player instanceof ServerPlayer sp ? MindPrimaryBehaviorService.authorizedBody(sp, payload.entityId()) : null;
                        // Same gate as the combat mode handler: only an authorized
                        // HumanoidMindEntity has its armor display set from payload.show().
                        if (entity instanceof HumanoidMindEntity mind) {
                            mind.setShowArmor(payload.show());
                        }
                    }
                })
        );

        // 5. 泛光/视野开关请求 (Client -> Server)
        registrar.playToServer(
                ToggleGlowPayload.TYPE,
                ToggleGlowPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Does two jobs in one pass over the world. It clears the f_19619_ effect from
                    // the mind the client last highlighted, and it applies or clears that effect
                    // on the sender's active mind.
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        // resolveActiveMind may return null; in that case favored stays null and
                        // only the previous-mind clearing below can happen.
                        UUID activeMindId = MindIdentityManager.resolveActiveMind(sp);
                        UUID previousMindId = null;
                        // An empty or malformed previousMindId makes fromString throw. The catch
                        // leaves previousMindId null, so no previous mind is cleared.
                        try {
                            previousMindId = UUID.fromString(payload.previousMindId());
                        } catch (IllegalArgumentException ignored) {}

                        ServerPlayer favored = activeMindId == null
                                ? null
                                : HivemindAIController.getFavoredPlayer(sp.m_284548_(), activeMindId);
                        // Only the player HivemindAIController reports as favored for the active
                        // mind may change its effect, compared by UUID. Any other sender still
                        // gets the previous mind cleared.
                        boolean maySeeActiveMind = favored != null && favored.m_20148_().equals(p.m_20148_());
                        HiveWorldData data = HiveWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                        // isHuman chooses which entity counts as the body: a HumanoidMindEntity in
                        // the human state, otherwise a spore:proto mob.
                        boolean isHuman = activeMindId != null && data.getMetaState(activeMindId) == MetamorphosisManager.STATE_HUMAN;

                        // Walks each ServerLevel from sp.f_8924_.m_129785_() and each entity from
                        // m_8583_(), so the work per toggle grows with the entity count across all
                        // levels. The previous mind is cleared in whichever level it is found.
                        for (ServerLevel sl : sp.f_8924_.m_129785_()) {
                            for (Entity e : sl.m_8583_()) {
                                // Clearing runs before the authority check below. Switching minds
                                // therefore removes the old highlight even when the sender is not
                                // favored for the new one.
                                if (previousMindId != null
                                        && MindIdentityManager.isMindEntity(e)
                                        && previousMindId.equals(MindIdentityManager.ensureMindId(e))
                                        && e instanceof LivingEntity previous) {
                                    previous.m_21195_(MobEffects.f_19619_);
                                }
                                // Past this point favored was non-null, which required
                                // activeMindId to be non-null, so the activeMindId.equals calls
                                // below never see null.
                                if (!maySeeActiveMind) continue;

                                // Keep the glow pinned to this specific player/session mind entity.
                                boolean isTarget = false;
                                if (isHuman) {
                                    // In human form only a HumanoidMindEntity whose mind id
                                    // matches qualifies; proto mobs carrying the same id are
                                    // skipped.
                                    if (e instanceof HumanoidMindEntity && activeMindId.equals(MindIdentityManager.ensureMindId(e))) isTarget = true;
                                } else {
                                    if (e instanceof Mob m) {
                                        // The mob's type key is looked up in
                                        // BuiltInRegistries.f_256780_ and compared as a string
                                        // with spore:proto. Only that type qualifies, and the mind
                                        // id must still match.
                                        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(m.m_6095_());
                                        if (id != null && "spore:proto".equals(id.toString())
                                                && activeMindId.equals(MindIdentityManager.ensureMindId(m))) {
                                            isTarget = true;
                                        }
                                    }
                                }
                                if (isTarget && e instanceof LivingEntity le) {
                                    if (payload.glow()) {
                                        // The effect instance uses duration -1, amplifier 0 and
                                        // three false flags. When payload.glow() is false the
                                        // effect is removed instead; entities that are not the
                                        // target are left untouched.
                                        le.m_7292_(new MobEffectInstance(MobEffects.f_19619_, -1, 0, false, false, false));
                                    } else {
                                        le.m_21195_(MobEffects.f_19619_);
                                    }
                                }
                            }
                        }
                    }
                })
        );

        // 6. 切换灵魂请求 (Client -> Server)
        registrar.playToServer(
                CycleMindPayload.TYPE,
                CycleMindPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // payload.direction() is never read in this handler.
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        // 不切换，只回发心智列表
                        sendMindList(sp);
                    }
                })
        );

        // 6. 主动请求灵魂列表 (Client -> Server)
        registrar.playToServer(RequestMindListPayload.TYPE, RequestMindListPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Besides the reply, sendMindList stores the current location of each mind whose
            // entity it finds, so even this plain request updates world data.
            if (p instanceof ServerPlayer sp) sendMindList(sp);
        }));
        registrar.playToServer(RecallMindGirlPayload.TYPE, RecallMindGirlPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) {
                // parseUuid may return null here. Unlike the tracking handler, there is no early
                // return, so recallAuthorized receives the null and its result still produces a
                // message.
                UUID targetId = parseUuid(payload.mindUuid());
                MindGirlRecallResult result = MindGirlRecallService.recallAuthorized(sp, targetId);
                // The translation key is built from the result's enum name lowercased with
                // Locale.ROOT, which keeps the key the same under any default locale. A constant
                // named SOME_CASE would give spore_ai.mind_girl_recall.some_case.
                sp.m_213846_(Component.m_237115_(
                                "spore_ai.mind_girl_recall." + result.name().toLowerCase(Locale.ROOT)));
                // The list is resent after every recall attempt, so the recallable flags reflect
                // the new state.
                sendMindList(sp);
            }
        }));
        registrar.playToServer(StartMindTrackingPayload.TYPE, StartMindTrackingPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) {
                UUID targetId = parseUuid(payload.mindUuid());
                // A blank or malformed id ends the request with no reply at all.
                if (targetId == null) return;
                HiveWorldData data = HiveWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                MultiMindWorldData multiData = MultiMindWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                // The mind must be known to HiveWorldData, not archived and not permanently dead.
                // Each failing check returns silently.
                if (!data.getKnownMindIds().contains(targetId)
                        || multiData.isArchived(targetId)
                        || data.isPermanentlyDead(targetId)) {
                    return;
                }
                Entity entity = MindIdentityManager.findMindEntity(sp.f_8924_, targetId);
                // A missing entity, or one whose m_6084_() is false, also ends the request
                // silently.
                if (entity == null || !entity.m_6084_()) return;
                // Compares the dimension keys of the mind entity's level and the sender's level.
                // Only a mismatch grants the cross_dimension_tracking achievement, and nothing is
                // sent back in any case.
                if (!entity.m_9236_().m_46472_().equals(sp.m_284548_().m_46472_())) {
                    MindAchievementService.grantToPlayer(sp, "cross_dimension_tracking");
                }
            }
        }));
        registrar.playToServer(
                MindAIProfilePayloads.RequestMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        // A malformed id is answered with INVALID_REQUEST before the selection
                        // service is asked.
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindAIProfilePayloads.MindAIProfileResultPayload(
                                    payload.mindUuid(), false, MindAIProfileMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        MindAIProfileSnapshot snapshot =
                                MindAIProfileSelectionService.snapshot(sp, targetId);
                        // A null snapshot is reported as MIND_NOT_FOUND. A found one is converted
                        // by fromSnapshot and sent as a sync payload, not as a result payload.
                        if (snapshot == null) {
                            PacketDistributor.sendToPlayer(sp, new MindAIProfilePayloads.MindAIProfileResultPayload(
                                    payload.mindUuid(), false, MindAIProfileMutationResult.Reason.MIND_NOT_FOUND.name()));
                            return;
                        }
                        PacketDistributor.sendToPlayer(sp, MindAIProfilePayloads.fromSnapshot(snapshot));
                    }
                })
        );
        registrar.playToServer(
                MindAIProfilePayloads.SetMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindAIProfilePayloads.MindAIProfileResultPayload(
                                    payload.mindUuid(), false, MindAIProfileMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        // mutateSelection receives both profile ids and the revision the client
                        // last saw. Its success flag and reason are relayed unchanged.
                        MindAIProfileMutationResult result =
                                MindAIProfileSelectionService.mutateSelection(
                                        sp, targetId, payload.providerProfileId(), payload.requestProfileId(), payload.expectedRevision());
                        // The result always goes out first and the snapshot second, so the client
                        // handles the outcome before applying the refreshed state. A failed
                        // mutation can still carry a snapshot, and that is sent too.
                        PacketDistributor.sendToPlayer(sp, new MindAIProfilePayloads.MindAIProfileResultPayload(
                                payload.mindUuid(), result.success(), result.reason().name()));
                        if (result.snapshot() != null) {
                            PacketDistributor.sendToPlayer(sp, MindAIProfilePayloads.fromSnapshot(result.snapshot()));
                        }
                    }
                })
        );
        registrar.playToServer(
                MindPersonalityPayloads.RequestMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.RequestMindPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        // Mirrors the AI profile request: a null snapshot becomes MIND_NOT_FOUND,
                        // otherwise fromSnapshot builds the sync payload.
                        MindPersonalitySnapshot snapshot = MindPersonalityService.snapshot(sp, targetId);
                        if (snapshot == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.MIND_NOT_FOUND.name()));
                            return;
                        }
                        PacketDistributor.sendToPlayer(sp, MindPersonalityPayloads.fromSnapshot(snapshot));
                    }
                })
        );
        registrar.playToServer(
                MindPersonalityPayloads.SetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SetMindPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        // The seven trait values are copied by position, so the constructor's
                        // parameter order must stay yandere, tsundere, aloof, gentle, sharpTongue,
                        // dominant, fungalTone.
                        MindPersonalityProfile requested = new MindPersonalityProfile(
                                payload.yandere(), payload.tsundere(), payload.aloof(),
                                payload.gentle(), payload.sharpTongue(), payload.dominant(), payload.fungalTone());
                        // Style traits and the advanced script pass through unchanged. replyColor
                        // is first turned into an override by MindReplyColorRules.parseOverride,
                        // and expectedRevision goes along as with the profile mutation.
                        MindPersonalityMutationResult result = MindPersonalityService.mutate(
                                sp, targetId, requested, payload.styleTraits(), payload.advancedScript(),
                                MindReplyColorRules.parseOverride(payload.replyColor()), payload.expectedRevision());
                        // Same ordering as the other mutations: result first, then a snapshot
                        // whenever one is present.
                        PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                payload.mindUuid(), result.success(), result.reason().name()));
                        if (result.snapshot() != null) {
                            PacketDistributor.sendToPlayer(sp, MindPersonalityPayloads.fromSnapshot(result.snapshot()));
                        }
                    }
                })
        );
        registrar.playToServer(
                MindPersonalityPayloads.ResetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.ResetMindPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        MindPersonalityMutationResult result =
                                MindPersonalityService.reset(sp, targetId, payload.expectedRevision());
                        PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                payload.mindUuid(), result.success(), result.reason().name()));
                        if (result.snapshot() != null) {
                            PacketDistributor.sendToPlayer(sp, MindPersonalityPayloads.fromSnapshot(result.snapshot()));
                        }
                    }
                })
        );
        registrar.playToServer(
                MindPersonalityPayloads.ImportLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.ImportLegacyPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        MindPersonalityMutationResult result =
                                MindPersonalityService.importLegacy(sp, targetId, payload.expectedRevision());
                        PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                payload.mindUuid(), result.success(), result.reason().name()));
                        if (result.snapshot() != null) {
                            PacketDistributor.sendToPlayer(sp, MindPersonalityPayloads.fromSnapshot(result.snapshot()));
                        }
                    }
                })
        );
        registrar.playToServer(
                MindPersonalityPayloads.DismissLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.DismissLegacyPersonalityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        if (targetId == null) {
                            PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                    payload.mindUuid(), false, MindPersonalityMutationResult.Reason.INVALID_REQUEST.name()));
                            return;
                        }
                        MindPersonalityMutationResult result =
                                MindPersonalityService.dismissLegacy(sp, targetId, payload.expectedRevision());
                        PacketDistributor.sendToPlayer(sp, new MindPersonalityPayloads.MindPersonalityResultPayload(
                                payload.mindUuid(), result.success(), result.reason().name()));
                        if (result.snapshot() != null) {
                            PacketDistributor.sendToPlayer(sp, MindPersonalityPayloads.fromSnapshot(result.snapshot()));
                        }
                    }
                })
        );

        // 7. 确认连接 (Client -> Server)
        registrar.playToServer(
                ConnectMindPayload.TYPE,
                ConnectMindPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) {
                        UUID targetId = parseUuid(payload.mindUuid());
                        // bind is only attempted for a parsed id. connected stays false for a null
                        // id or when bind returns false.
                        boolean connected = targetId != null && MindIdentityManager.bind(sp, targetId);
                        // Stats are pushed only after a successful bind, but the list goes out
                        // either way so the client sees the active mind it actually has.
                        if (connected) HivemindThinking.syncMindStats(sp, targetId);
                        sendMindList(sp);
                    }
                })
        );

        registrar.playToServer(
                RenameMindPayload.TYPE,
                RenameMindPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    // Non-server senders get no reply at all here, not even a list.
                    if (!(p instanceof ServerPlayer sp)) {
                        return;
                    }
                    UUID targetId = parseUuid(payload.mindUuid());
                    HiveWorldData data = HiveWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                    MultiMindWorldData multiData = MultiMindWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                    // The name is normalized before the empty check, so input that normalizes to
                    // an empty string is ignored rather than stored.
                    String next = MindUiRules.normalizeMindName(payload.newName());
                    // canRenameMind is the same check that sets each list entry's renameable flag,
                    // so the server enforces exactly what the list shows.
                    if (targetId != null && !next.isEmpty() && canRenameMind(sp, data, multiData, targetId)) {
                        data.setMindName(targetId, next);
                    }
                    // The list is resent whether or not the name changed, so a refused rename
                    // shows the stored name again.
                    sendMindList(sp);
                })
        );

        registrar.playToServer(
                DeleteMindPayload.TYPE,
                DeleteMindPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    Player p = ctx.player();
                    if (!(p instanceof ServerPlayer sp)) {
                        return;
                    }
                    UUID targetId = parseUuid(payload.mindUuid());
                    MultiMindWorldData multiData = MultiMindWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                    HiveWorldData data = HiveWorldData.get(sp.m_284548_().m_7654_().m_129783_());
                    // MindUiRules.canDelete gets four inputs: whether the mind is archived, the
                    // client's confirmed flag, whether the sender may manage permissions, and
                    // whether the sender is the stored favored player. Only when it returns true
                    // is the mind's data purged.
                    if (targetId != null && MindUiRules.canDelete(multiData.isArchived(targetId), payload.confirmed(),
                            MindAIProfilePermissionService.canManagePermissions(sp),
                            sp.m_20148_().equals(data.getFavoredPlayer(targetId)))) {
                        MindDataPurgeService.purgeArchivedMind(sp.m_284548_(), targetId);
                    }
                    // The list refresh follows every delete request, so a purged mind disappears
                    // from the client's list right away.
                    sendMindList(sp);
                })
        );
    }

    /**
     * Turns a client string into a UUID or null. Null, empty and whitespace-only input return null
     * before parsing, and the IllegalArgumentException from malformed text is caught. Callers
     * therefore only test for null; for example, "  " and "abc" both give null.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Shared by the rename handler and sendMindList, so the renameable flag shown to the client
     * and the actual rename gate cannot disagree.
     */
    private static boolean canRenameMind(
            ServerPlayer sp,
            HiveWorldData data,
            MultiMindWorldData multiData,
            UUID mindId
    ) {
        // Any missing argument means no rename; this also covers a null id coming from parseUuid.
        if (sp == null || data == null || multiData == null || mindId == null) {
            return false;
        }
        // A mind counts as known if either store lists it. An id in neither is refused before any
        // favored-player lookup.
        boolean knownMind = data.getKnownMindIds().contains(mindId) || multiData.getArchivedMindIds().contains(mindId);
        if (!knownMind) {
            return false;
        }
        // The per-mind favored player is the owner. A primary mind with none stored falls back to
        // the current favored player and then to the first master. A non-primary mind with none
        // stays null, so the ownership argument below is false.
        UUID favoredPlayer = data.getFavoredPlayer(mindId);
        if (favoredPlayer == null && data.isPrimaryMind(mindId)) {
            favoredPlayer = data.getCurrentFavored();
            if (favoredPlayer == null) {
                favoredPlayer = data.getFirstMaster();
            }
        }
        // The inputs are archived state, permission, and whether the resolved owner equals the
        // sender's UUID; MindUiRules.canRename combines them.
        return MindUiRules.canRename(
                multiData.isArchived(mindId),
                MindAIProfilePermissionService.canManagePermissions(sp),
                favoredPlayer != null && favoredPlayer.equals(sp.m_20148_()));
    }

    /**
     * Builds one player's full mind list from HiveWorldData and MultiMindWorldData on the level it
     * calls overworld, then sends it as a single payload.
     */
    private static void sendMindList(ServerPlayer sp) {
        ServerLevel overworld = sp.m_284548_().m_7654_().m_129783_();
        HiveWorldData data = HiveWorldData.get(overworld);
        MultiMindWorldData multiData = MultiMindWorldData.get(overworld);

        // Known and archived ids are merged through a HashSet, so a mind present in both appears
        // only once.
        Set<UUID> ids = new HashSet<>(data.getKnownMindIds());
        ids.addAll(multiData.getArchivedMindIds());
        List<UUID> sorted = new ArrayList<>(ids);
        // Sorts by name ignoring case, then by the UUID string, which makes the order stable for
        // equal names. Names Beta, alpha and Alpha sort as alpha and Alpha in UUID-string order,
        // then Beta.
        sorted.sort(Comparator.comparing((UUID id) -> data.getMindName(id), String.CASE_INSENSITIVE_ORDER).thenComparing(UUID::toString));

        // A player marked disconnected in MultiMindWorldData is treated as having no active mind.
        // Every entry's active flag is then false and its relationToActive is NO_ACTIVE.
        UUID active = multiData.isPlayerDisconnected(sp.m_20148_())
                ? null
                : data.getActiveMind(sp.m_20148_());
        List<MindListEntry> entries = new ArrayList<>();
        for (UUID id : sorted) {
            boolean archived = multiData.isArchived(id);
            boolean dead = data.isPermanentlyDead(id);
            // findMindEntity is given sp.f_8924_ and the id. A null result blocks connecting and
            // recall, and the location falls back to stored data.
            Entity entity = MindIdentityManager.findMindEntity(sp.f_8924_, id);
            boolean connectable = MindUiRules.canConnect(entity != null, archived, dead);
            boolean renameable = canRenameMind(sp, data, multiData, id);
            // Recall needs a live HumanoidMindEntity that is not archived, not dead, not dormant
            // and not in either native recovery state. An entity of another mind type is never
            // recallable.
            boolean recallable = entity instanceof HumanoidMindEntity
                    && entity.m_6084_()
                    && !archived
                    && !dead
                    && !data.isMindGirlDormant(id)
                    && !data.isNativeTumorRecovery(id)
                    && !data.isNativeRecoveryActive(id);

            // humanForm compares the stored meta state with MetamorphosisManager.STATE_HUMAN; it
            // feeds both the status text and the entry.
            boolean humanForm = data.getMetaState(id) == MetamorphosisManager.STATE_HUMAN;
            long respawnAt = data.getRespawnAt(id);
            // The status string comes from the stored flags plus whether an entity was found, so
            // the same mind can show a different status when its chunk is unloaded.
            String status = MindUiRules.lifecycleStatus(
                    archived, dead, data.isMindGirlDormant(id), data.isNativeRecoveryActive(id),
                    data.isNativeTumorRecovery(id), respawnAt, entity != null, humanForm);
            String locationKind = "NONE";
            String locationDimension = "";
            int locationX = 0;
            int locationY = 0;
            int locationZ = 0;
            if (entity != null) {
                // Each list build refreshes the stored location of every mind found with an
                // entity. The LAST_KNOWN fallback therefore reflects the latest list request that
                // saw the body.
                data.rememberMindLocation(id, entity);
                locationKind = "LIVE_ENTITY";
                // The dimension is the string form of the entity level's key location, and the
                // coordinates are the three components of m_20183_().
                locationDimension = entity.m_9236_().m_46472_().m_135782_().toString();
                locationX = entity.m_20183_().m_123341_();
                locationY = entity.m_20183_().m_123342_();
                locationZ = entity.m_20183_().m_123343_();
            } else {
                // With no entity, the stored location is used as LAST_KNOWN. If none is stored
                // either, the entry keeps NONE, an empty dimension and 0, 0, 0.
                HiveWorldData.MindLocation lastKnown = data.getLastKnownMindLocation(id);
                if (lastKnown != null) {
                    locationKind = "LAST_KNOWN";
                    locationDimension = lastKnown.dimension();
                    locationX = lastKnown.x();
                    locationY = lastKnown.y();
                    locationZ = lastKnown.z();
                }
            }
            // The position text comes from its own stored value, separate from the structured
            // location above, with a fixed fallback text when none exists.
            String position = data.getLastKnownMindPosition(id);
            if (position == null) {
                position = "未找到（可能处于残块、肿瘤或未加载区块）";
            }
            long rebirthTick = data.getRebirthTick(id);
            String countdownKind = "NONE";
            long countdownTargetTick = -1L;
            // The countdown branches are checked in order: archived with a rebirth tick, then
            // tumor recovery, then a core respawn tick, otherwise NONE with -1. A mind in tumor
            // recovery that also has a respawnAt therefore reports the tumor countdown.
            if (archived && rebirthTick >= 0L) {
                countdownKind = "WORLD_REBIRTH";
                countdownTargetTick = rebirthTick;
            } else if (!archived && !dead && data.isNativeTumorRecovery(id)) {
                // Unlike the other branches, this value is a remaining tick count from
                // MindTumorGrowthSnapshot, not a stored target tick. A negative result is marked
                // TUMOR_UNKNOWN and still sent as is.
                long nativeRemaining = MindTumorGrowthSnapshot
                        .remainingTicks(sp.f_8924_, id);
                countdownKind = nativeRemaining < 0L ? "TUMOR_UNKNOWN" : "TUMOR_GROWTH";
                countdownTargetTick = nativeRemaining;
            } else if (!archived && !dead && respawnAt >= 0L) {
                // CORE_RESPAWN carries the stored respawnAt tick itself, the same value that was
                // passed to lifecycleStatus above.
                countdownKind = "CORE_RESPAWN";
                countdownTargetTick = respawnAt;
            }
            // The relation is NO_ACTIVE without an active mind, SELF for the active mind itself,
            // and otherwise the enum name from MindConflictManager.relationState measured from the
            // active mind.
            String relationToActive = active == null
                    ? "NO_ACTIVE"
                    : id.equals(active) ? "SELF"
                    : MindConflictManager.relationState(overworld, active, id).name();
            // Arguments are positional and must follow MindListEntry's component order. Affection
            // is looked up per sender, with HiveConfig.INITIAL_AFFECTION as the default.
            entries.add(new MindListEntry(
                    id.toString(),
                    MindIdentityManager.shortId(id),
                    data.getMindName(id),
                    status,
                    data.getStoredAffection(id, sp.m_20148_(), HiveConfig.INITIAL_AFFECTION.get()),
                    data.getMindInfectionPoints(id),
                    humanForm,
                    position,
                    locationKind,
                    locationDimension,
                    locationX,
                    locationY,
                    locationZ,
                    connectable,
                    archived,
                    dead,
                    id.equals(active),
                    renameable,
                    recallable,
                    data.getRemainingLives(id),
                    data.getMaxLives(id),
                    countdownKind,
                    countdownTargetTick,
                    relationToActive
            ));
        }

        // The active id is sent as an empty string when there is none. The player's points and a
        // long from overworld.m_46467_() go along as serverGameTime.
        PacketDistributor.sendToPlayer(sp, new SyncMindListPayload(
                entries,
                active == null ? "" : active.toString(),
                data.getPlayerPoints(sp.m_20148_()),
                overworld.m_46467_()
        ));
    }

    // --- 网络包定义 ---

    public record SyncStatsPayload(double affection, int hivePoints, int playerPoints, String mindName, String mindId, String mindUuid, int mindCount, boolean detailedIdentity, boolean humanForm, String targetPos) implements CustomPacketPayload {
        /**
         * The spore_ai:sync_stats id must match on both sides, and STREAM_CODEC pairs write with
         * the buffer constructor.
         */
        public static final Type<SyncStatsPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "sync_stats"));
        public static final StreamCodec<FriendlyByteBuf, SyncStatsPayload> STREAM_CODEC = CustomPacketPayload.codec(SyncStatsPayload::write, SyncStatsPayload::new);
        public SyncStatsPayload(FriendlyByteBuf buf) {
            // Reads a double, two ints, three strings, mindCount through m_130242_(), two booleans
            // and a final string, in the same order write uses. Adding a field means changing both
            // in step.
            this(buf.readDouble(), buf.readInt(), buf.readInt(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130277_());
        }
        public void write(FriendlyByteBuf buf) {
            // The strings are written with no null default, unlike MindListEntry. mindCount uses
            // m_130130_, which pairs with m_130242_ on the read side.
            buf.writeDouble(affection); buf.writeInt(hivePoints); buf.writeInt(playerPoints); buf.m_130070_(mindName); buf.m_130070_(mindId); buf.m_130070_(mindUuid); buf.m_130130_(mindCount); buf.writeBoolean(detailedIdentity); buf.writeBoolean(humanForm); buf.m_130070_(targetPos);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One row of the mind list. It is not a payload itself and travels only inside
     * SyncMindListPayload, which writes a count followed by each entry.
     */
    public record MindListEntry(
            String mindUuid,
            String shortId,
            String name,
            String status,
            double affection,
            int mindNutrients,
            boolean humanForm,
            String position,
            String locationKind,
            String locationDimension,
            int locationX,
            int locationY,
            int locationZ,
            boolean connectable,
            boolean archived,
            boolean permanentlyDead,
            boolean active,
            boolean renameable,
            boolean recallable,
            int remainingLives,
            int maxLives,
            String countdownKind,
            long countdownTargetTick,
            String relationToActive
    ) {
        public MindListEntry(FriendlyByteBuf buf) {
            // Reads twenty-four values in exactly the order write emits them. remainingLives and
            // maxLives use m_130242_() to match their m_130130_ writes, while nutrients and
            // coordinates use fixed-width ints.
            this(
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130277_(),
                    buf.readLong(),
                    buf.m_130277_()
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130070_(mindUuid);
            buf.m_130070_(shortId);
            buf.m_130070_(name);
            buf.m_130070_(status);
            buf.writeDouble(affection);
            buf.writeInt(mindNutrients);
            buf.writeBoolean(humanForm);
            buf.m_130070_(position);
            // Only the location, countdown and relation strings get null defaults. NONE, empty and
            // NO_ACTIVE are the values sendMindList uses when nothing applies.
            buf.m_130070_(locationKind == null ? "NONE" : locationKind);
            buf.m_130070_(locationDimension == null ? "" : locationDimension);
            buf.writeInt(locationX);
            buf.writeInt(locationY);
            buf.writeInt(locationZ);
            buf.writeBoolean(connectable);
            buf.writeBoolean(archived);
            buf.writeBoolean(permanentlyDead);
            buf.writeBoolean(active);
            buf.writeBoolean(renameable);
            buf.writeBoolean(recallable);
            // Lives are clamped on write: a negative remainingLives goes out as 0, and a maxLives
            // of 0 or less goes out as 1. For example, -2 of 0 is sent as 0 of 1.
            buf.m_130130_(Math.max(0, remainingLives));
            buf.m_130130_(Math.max(1, maxLives));
            buf.m_130070_(countdownKind == null ? "NONE" : countdownKind);
            // countdownTargetTick keeps its sign, so -1 for NONE and a negative TUMOR_UNKNOWN
            // count both reach the client unchanged.
            buf.writeLong(countdownTargetTick);
            buf.m_130070_(relationToActive == null ? "NO_ACTIVE" : relationToActive);
        }
    }

    /**
     * Carries the sorted entries together with the active id, the sender's points and the
     * serverGameTime taken when the list was built.
     */
    public record SyncMindListPayload(List<MindListEntry> entries, String activeMindUuid, int playerPoints, long serverGameTime) implements CustomPacketPayload {
        public static final Type<SyncMindListPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "sync_mind_list"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindListPayload> STREAM_CODEC = CustomPacketPayload.codec(SyncMindListPayload::write, SyncMindListPayload::new);

        public SyncMindListPayload(FriendlyByteBuf buf) {
            // The constructor reads the entries first, then the active id, points and game time,
            // matching write.
            this(readEntries(buf), buf.m_130277_(), buf.readInt(), buf.readLong());
        }

        private static List<MindListEntry> readEntries(FriendlyByteBuf buf) {
            // The count read from the buffer is clamped before the ArrayList is sized. A negative
            // value becomes 0, and one above 256 becomes 256.
            int count = Math.max(0, Math.min(256, buf.m_130242_()));
            List<MindListEntry> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                result.add(new MindListEntry(buf));
            }
            // List.copyOf returns an unmodifiable list, so client handlers cannot change the
            // received entries in place.
            return List.copyOf(result);
        }

        public void write(FriendlyByteBuf buf) {
            // The count goes out first through m_130130_, then each entry writes itself in list
            // order.
            buf.m_130130_(entries.size());
            for (MindListEntry entry : entries) {
                entry.write(buf);
            }
            // An empty string means no active mind, matching what sendMindList passes when active
            // is null.
            buf.m_130070_(activeMindUuid == null ? "" : activeMindUuid);
            buf.writeInt(playerPoints);
            buf.writeLong(serverGameTime);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data: write emits nothing and the buffer constructor reads nothing, so the type
     * id alone signals the request.
     */
    public record RequestMindListPayload() implements CustomPacketPayload {
        public static final Type<RequestMindListPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "request_mind_list"));
        public static final StreamCodec<FriendlyByteBuf, RequestMindListPayload> STREAM_CODEC = CustomPacketPayload.codec(RequestMindListPayload::write, RequestMindListPayload::new);
        public RequestMindListPayload(FriendlyByteBuf buf) { this(); }
        public void write(FriendlyByteBuf buf) {}
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The 36-character cap on both read and write equals the length of a canonical UUID string, so
     * a well-formed id always fits. null is sent as an empty string, which parseUuid turns into
     * null on the server.
     */
    public record StartMindTrackingPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<StartMindTrackingPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "start_mind_tracking"));
        public static final StreamCodec<FriendlyByteBuf, StartMindTrackingPayload> STREAM_CODEC =
                CustomPacketPayload.codec(StartMindTrackingPayload::write, StartMindTrackingPayload::new);

        public StartMindTrackingPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid == null ? "" : mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Uses the same 36-character cap and the same null-to-empty rule as StartMindTrackingPayload.
     */
    public record RecallMindGirlPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RecallMindGirlPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "recall_mind_girl"));
        public static final StreamCodec<FriendlyByteBuf, RecallMindGirlPayload> STREAM_CODEC =
                CustomPacketPayload.codec(RecallMindGirlPayload::write, RecallMindGirlPayload::new);

        public RecallMindGirlPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid == null ? "" : mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Unlike the tracking and recall payloads, the id string here is read and written without an
     * explicit length cap.
     */
    public record ConnectMindPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<ConnectMindPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "connect_mind"));
        public static final StreamCodec<FriendlyByteBuf, ConnectMindPayload> STREAM_CODEC = CustomPacketPayload.codec(ConnectMindPayload::write, ConnectMindPayload::new);
        public ConnectMindPayload(FriendlyByteBuf buf) { this(buf.m_130277_()); }
        public void write(FriendlyByteBuf buf) { buf.m_130070_(mindUuid == null ? "" : mindUuid); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The id keeps the 36-character cap, and the new name is capped at 32 on both read and write.
     * The server still normalizes the name before storing it.
     */
    public record RenameMindPayload(String mindUuid, String newName) implements CustomPacketPayload {
        public static final Type<RenameMindPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "rename_mind"));
        public static final StreamCodec<FriendlyByteBuf, RenameMindPayload> STREAM_CODEC =
                CustomPacketPayload.codec(RenameMindPayload::write, RenameMindPayload::new);

        public RenameMindPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130136_(32));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid == null ? "" : mindUuid, 36);
            buf.m_130072_(newName == null ? "" : newName, 32);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * confirmed is the client's acknowledgement flag and goes to MindUiRules.canDelete alongside
     * the server-side checks. The id string has no explicit cap.
     */
    public record DeleteMindPayload(String mindUuid, boolean confirmed) implements CustomPacketPayload {
        public static final Type<DeleteMindPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "delete_mind"));
        public static final StreamCodec<FriendlyByteBuf, DeleteMindPayload> STREAM_CODEC =
                CustomPacketPayload.codec(DeleteMindPayload::write, DeleteMindPayload::new);

        public DeleteMindPayload(FriendlyByteBuf buf) {
            this(buf.m_130277_(), buf.readBoolean());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130070_(mindUuid == null ? "" : mindUuid);
            buf.writeBoolean(confirmed);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Both entity ids go through m_130130_ and come back through m_130242_, the same pairing the
     * mind list uses for lives.
     */
    public record SyncMountPayload(int vehicleId, int riderId, boolean mounted) implements CustomPacketPayload {
        public static final Type<SyncMountPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "sync_mount"));
        public static final StreamCodec<FriendlyByteBuf, SyncMountPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMountPayload::write, SyncMountPayload::new);

        public SyncMountPayload(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(vehicleId);
            buf.m_130130_(riderId);
            buf.writeBoolean(mounted);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only the vehicle id is sent; the acting player comes from the packet context, not the
     * payload.
     */
    public record UseMountSkillPayload(int vehicleId) implements CustomPacketPayload {
        public static final Type<UseMountSkillPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "use_mount_skill"));
        public static final StreamCodec<FriendlyByteBuf, UseMountSkillPayload> STREAM_CODEC =
                CustomPacketPayload.codec(UseMountSkillPayload::write, UseMountSkillPayload::new);

        public UseMountSkillPayload(FriendlyByteBuf buf) {
            this(buf.m_130242_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(vehicleId);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * entityId is a fixed-width int here, unlike the mount payloads, and sit picks STANDBY or
     * FOLLOW in the handler.
     */
    public record ToggleSitPayload(int entityId, boolean sit) implements CustomPacketPayload {
        public static final Type<ToggleSitPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "toggle_sit"));
        public static final StreamCodec<FriendlyByteBuf, ToggleSitPayload> STREAM_CODEC = CustomPacketPayload.codec(ToggleSitPayload::write, ToggleSitPayload::new);
        public ToggleSitPayload(FriendlyByteBuf buf) { this(buf.readInt(), buf.readBoolean()); }
        public void write(FriendlyByteBuf buf) { buf.writeInt(entityId); buf.writeBoolean(sit); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Both the entity id and the mode travel as fixed-width ints through writeInt and readInt.
     */
    public record ChangeCombatModePayload(int entityId, int mode) implements CustomPacketPayload {
        public static final Type<ChangeCombatModePayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "change_combat_mode"));
        public static final StreamCodec<FriendlyByteBuf, ChangeCombatModePayload> STREAM_CODEC = CustomPacketPayload.codec(ChangeCombatModePayload::write, ChangeCombatModePayload::new);
        public ChangeCombatModePayload(FriendlyByteBuf buf) { this(buf.readInt(), buf.readInt()); }
        public void write(FriendlyByteBuf buf) { buf.writeInt(entityId); buf.writeInt(mode); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The entity id and the show flag are written in the same order the buffer constructor reads
     * them.
     */
    public record ToggleArmorPayload(int entityId, boolean show) implements CustomPacketPayload {
        public static final Type<ToggleArmorPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "toggle_armor"));
        public static final StreamCodec<FriendlyByteBuf, ToggleArmorPayload> STREAM_CODEC = CustomPacketPayload.codec(ToggleArmorPayload::write, ToggleArmorPayload::new);
        public ToggleArmorPayload(FriendlyByteBuf buf) { this(buf.readInt(), buf.readBoolean()); }
        public void write(FriendlyByteBuf buf) { buf.writeInt(entityId); buf.writeBoolean(show); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * previousMindId is the string form of the mind the client last highlighted. null is sent as
     * an empty string, which the glow handler fails to parse, so no previous mind is cleared.
     */
    public record ToggleGlowPayload(boolean glow, String previousMindId) implements CustomPacketPayload {
        public static final Type<ToggleGlowPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "toggle_glow"));
        public static final StreamCodec<FriendlyByteBuf, ToggleGlowPayload> STREAM_CODEC = CustomPacketPayload.codec(ToggleGlowPayload::write, ToggleGlowPayload::new);
        public ToggleGlowPayload(FriendlyByteBuf buf) { this(buf.readBoolean(), buf.m_130277_()); }
        public void write(FriendlyByteBuf buf) { buf.writeBoolean(glow); buf.m_130070_(previousMindId == null ? "" : previousMindId); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * write reduces direction to -1 for any negative value and to 1 otherwise, including 0, and
     * sends it as one byte. For example, -5 goes out as -1 and 0 goes out as 1.
     */
    public record CycleMindPayload(int direction) implements CustomPacketPayload {
        public static final Type<CycleMindPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "cycle_mind"));
        public static final StreamCodec<FriendlyByteBuf, CycleMindPayload> STREAM_CODEC = CustomPacketPayload.codec(CycleMindPayload::write, CycleMindPayload::new);
        public CycleMindPayload(FriendlyByteBuf buf) { this(buf.readByte()); }
        public void write(FriendlyByteBuf buf) { buf.writeByte(direction < 0 ? -1 : 1); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Another empty marker payload; the client handler reacts to the type alone.
     */
    public record TriggerAnimPayload() implements CustomPacketPayload {
        public static final Type<TriggerAnimPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "trigger_anim"));
        public static final StreamCodec<FriendlyByteBuf, TriggerAnimPayload> STREAM_CODEC = CustomPacketPayload.codec(TriggerAnimPayload::write, TriggerAnimPayload::new);
        public TriggerAnimPayload(FriendlyByteBuf buf) { this(); }
        public void write(FriendlyByteBuf buf) {}
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
