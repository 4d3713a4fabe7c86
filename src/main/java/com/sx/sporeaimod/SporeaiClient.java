/*
 * Client-side setup for the mod. The constructor registers a config screen factory, mod-bus
 * listeners for renderers, key mappings, particles and menu screens, and game-bus listeners for
 * input, ticks, GUI drawing, living-entity rendering and logout. ClientData is a static cache that
 * applyMindList and the apply* payload methods fill, and that the HUD panel and the navigation
 * banner read on every GUI render. Key presses send payloads to the server through
 * PacketDistributor. While a mind is being navigated to, the tick handler asks for a fresh mind
 * list every 20 ticks, and applyMindList then updates the coordinates the banner shows.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Instances are created only through init; the one instance owns the navigation tick counter,
 * while key mappings and HUD state are static so other classes can read them.
 */
public final class SporeaiClient {

    /**
     * Number of END-phase client ticks between mind-list requests while a mind navigation target
     * is set.
     */
    private static final int NAVIGATION_REFRESH_INTERVAL_TICKS = 20;

    // --- 按键绑定 ---
    // 悬浮窗显示开关 (默认 U 键)
    public static final KeyMapping TOGGLE_UI = new KeyMapping(
            "key.spore_ai.mind_monitor", GLFW.GLFW_KEY_U, "key.categories.spore_ai");

    // 心智选择界面 (默认 I 键)
    public static final KeyMapping SELECT_MIND = new KeyMapping(
            "key.spore_ai.select_mind", GLFW.GLFW_KEY_I, "key.categories.spore_ai");
    /**
     * Default J; the key press only sends a payload when the player is the manual rider of their
     * current vehicle.
     */
    public static final KeyMapping MOUNT_SKILL = new KeyMapping(
            "key.spore_ai.mount_skill", GLFW.GLFW_KEY_J, "key.categories.spore_ai");

    // 记录悬浮窗是否开启
    public static boolean showUI = false;
    /**
     * Counts up only while mind navigation is active and is reset to zero whenever the tick
     * handler finds navigation inactive.
     */
    private int navigationRefreshTicks = 0;

    /**
     * Every listener is registered in the constructor, so calling init a second time would
     * register each handler twice.
     */
    public static void init(IEventBus modEventBus) {
        new SporeaiClient(modEventBus);
    }

    private SporeaiClient(IEventBus modEventBus) {
        // The config screen factory gets the parent screen, so the AI configuration screen can
        // return to it.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, parent) -> new AIConfigurationSectionScreen(parent)
                )
        );
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::onKeyRegister);
        modEventBus.addListener(this::registerParticleProviders);
        modEventBus.addListener(this::registerScreens);
        // Passes whether the mod with id "create" is loaded, so the compat loader decides what to
        // register.
        CreateCompatLoader.registerClient(ModList.get().isLoaded("create"), modEventBus);

        // These handlers go on the game event bus, while the ones above go on the mod bus passed
        // to init.
        MinecraftForge.EVENT_BUS.addListener(this::onKeyInput);
        MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(this::onRenderGui);
        MinecraftForge.EVENT_BUS.addListener(this::onRenderLivingPre);
        MinecraftForge.EVENT_BUS.addListener(this::onClientLogout);
    }

    // --- 核心数据缓存 ---
    public static class ClientData {
        /**
         * Defaults apply until the first sync arrives; applyMindList resets several of them when
         * there is no active mind.
         */
        public static double affection = 50.0;
        public static int hivePoints = 0;
        public static int playerPoints = 0;
        public static String mindName = "心智";
        public static String mindId = "";
        public static String mindUuid = "";
        public static int mindCount = 0;
        public static boolean detailedIdentity = false;
        public static boolean humanForm = false;
        public static String targetPos = "未找到 (可能已战死或休眠)";
        /**
         * Held as an immutable copy; viewedMindIndex is -1 when nothing is selected.
         */
        public static List<Sporeai.MindListEntry> minds = List.of();
        public static int viewedMindIndex = -1;
        public static String activeMindUuid = "";
        public static String navigationMindUuid = "";
        /**
         * Never set together with navigationMindUuid: setting a war target clears the mind UUID,
         * and choosing a mind clears the war target.
         */
        private static WarOverviewTrackingRules.Selectable warNavigationTarget;
        /**
         * The server tick and client tick are recorded at the same moment so countdownText can
         * extrapolate remaining time between list updates.
         */
        public static long mindListSnapshotServerTick = 0L;
        public static long mindListSnapshotClientTick = 0L;
        /**
         * All four maps are keyed by exact mind UUID; a newer payload for the same UUID replaces
         * the older one.
         */
        private static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> mindAIProfiles =
                new HashMap<>();
        private static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> mindAIProfileResults =
                new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.SyncMindPersonalityPayload> mindPersonalities =
                new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.MindPersonalityResultPayload> mindPersonalityResults =
                new HashMap<>();

        /**
         * Replaces the mind list and tries to keep the user's viewed selection and navigation
         * target consistent with the new list.
         */
        public static void applyMindList(
                List<Sporeai.MindListEntry> entries,
                String activeUuid,
                int privatePlayerPoints,
                long serverGameTime
        ) {
            // The viewed UUID is read before the list is replaced, so the selection survives
            // reordering.
            String viewedUuid = viewedMind() == null ? "" : viewedMind().mindUuid();
            // A null list becomes empty, and the copy keeps later changes to the caller's list out
            // of the cache.
            minds = entries == null ? List.of() : List.copyOf(entries);
            activeMindUuid = activeUuid == null ? "" : activeUuid;
            playerPoints = privatePlayerPoints;
            mindCount = minds.size();
            mindListSnapshotServerTick = serverGameTime;
            mindListSnapshotClientTick = currentClientGameTime();

            int preserved = indexOf(viewedUuid);
            int activeIndex = indexOf(activeMindUuid);
            // Priority is the previously viewed mind, then the active mind, then the first entry,
            // then -1; e.g. if viewed "b" moved to index 2, the index becomes 2, and if "b" is
            // gone and the active mind is at 0, it becomes 0.
            viewedMindIndex = preserved >= 0 ? preserved : activeIndex >= 0 ? activeIndex : minds.isEmpty() ? -1 : 0;
            Sporeai.MindListEntry navigationTarget = navigationMind();
            // Navigation is dropped when its mind no longer appears in the list, or is archived or
            // permanently dead.
            if (!navigationMindUuid.isBlank()
                    && (navigationTarget == null || navigationTarget.archived() || navigationTarget.permanentlyDead())) {
                navigationMindUuid = "";
            }

            // With no active mind, the HUD fields get placeholders and mindUuid is emptied, so the
            // toggle payload then carries an empty UUID.
            if (activeMindUuid.isBlank()) {
                mindName = "无可用心智";
                mindId = "";
                mindUuid = "";
                hivePoints = 0;
                affection = 0.0;
                humanForm = false;
                targetPos = "未连接";
            }
        }

        public static void applyMindAIProfile(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
            // Payloads with a blank mind UUID are dropped so they never land under an empty key.
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfiles.put(payload.mindUuid(), payload);
        }

        public static void applyMindAIProfileResult(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfileResults.put(payload.mindUuid(), payload);
        }

        /**
         * Returns null for a null or blank UUID, and also when no profile has been received for
         * it.
         */
        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) return null;
            return mindAIProfiles.get(exactMindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) return null;
            return mindAIProfileResults.get(exactMindUuid);
        }

        public static void clearMindAIProfileResult(String exactMindUuid) {
            // Only null is ignored here; any other string, even blank, is simply removed if
            // present.
            if (exactMindUuid != null) mindAIProfileResults.remove(exactMindUuid);
        }

        public static void applyMindPersonality(MindPersonalityPayloads.SyncMindPersonalityPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalities.put(payload.mindUuid(), payload);
        }

        public static void applyMindPersonalityResult(MindPersonalityPayloads.MindPersonalityResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalityResults.put(payload.mindUuid(), payload);
        }

        public static MindPersonalityPayloads.SyncMindPersonalityPayload mindPersonality(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) return null;
            return mindPersonalities.get(exactMindUuid);
        }

        public static MindPersonalityPayloads.MindPersonalityResultPayload mindPersonalityResult(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) return null;
            return mindPersonalityResults.get(exactMindUuid);
        }

        public static void clearMindPersonalityResult(String exactMindUuid) {
            if (exactMindUuid != null) mindPersonalityResults.remove(exactMindUuid);
        }

        public static Sporeai.MindListEntry viewedMind() {
            // The bounds check returns null instead of throwing when the index is -1 or left over
            // from a longer list.
            return viewedMindIndex >= 0 && viewedMindIndex < minds.size() ? minds.get(viewedMindIndex) : null;
        }

        public static void cycleViewedMind(int direction) {
            // Wrapping and the empty-list case are left to MindUiRules.cycleViewedIndex.
            viewedMindIndex = MindUiRules.cycleViewedIndex(viewedMindIndex, minds.size(), direction);
        }

        /**
         * Acts as a toggle: the same UUID again clears navigation and a different one switches to
         * it, e.g. "a" then "a" gives "", "a" then "b" gives "b"; null or blank always clears.
         */
        public static void toggleNavigation(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) {
                navigationMindUuid = "";
                return;
            }
            navigationMindUuid = exactMindUuid.equals(navigationMindUuid) ? "" : exactMindUuid;
            // Starting mind navigation drops any war target; navigationText would otherwise keep
            // showing the war banner, since it checks that first.
            if (!navigationMindUuid.isBlank()) warNavigationTarget = null;
        }

        public static boolean isNavigating(String exactMindUuid) {
            return exactMindUuid != null && exactMindUuid.equals(navigationMindUuid);
        }

        /**
         * Linear search over the current list; returns null when the UUID is no longer present.
         */
        public static Sporeai.MindListEntry navigationMind() {
            if (navigationMindUuid.isBlank()) return null;
            for (Sporeai.MindListEntry entry : minds) {
                if (navigationMindUuid.equals(entry.mindUuid())) return entry;
            }
            return null;
        }

        public static String navigationText() {
            // A war target wins over mind navigation; an empty result means no banner is drawn.
            String war = warNavigationText();
            if (!war.isEmpty()) return war;
            Sporeai.MindListEntry entry = navigationMind();
            Minecraft mc = Minecraft.m_91087_();
            if (entry == null || mc.f_91074_ == null) return "";
            // The player's dimension id is passed as a string so MindUiRules can compare it with
            // the entry's stored dimension.
            String playerDimension = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            return MindHudText.navigation(MindUiRules.navigationText(
                    entry.locationKind(),
                    entry.locationDimension(),
                    entry.locationX(),
                    entry.locationY(),
                    entry.locationZ(),
                    playerDimension,
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_()
            ), SporeaiClient::localized);
        }

        public static void setWarNavigationTarget(WarOverviewTrackingRules.Selectable target) {
            // Clearing navigationMindUuid also stops the periodic mind-list requests in
            // onClientTick.
            warNavigationTarget = target;
            navigationMindUuid = "";
        }

        public static void clearWarNavigationTarget() {
            warNavigationTarget = null;
        }

        public static String warNavigationText() {
            Minecraft mc = Minecraft.m_91087_();
            WarOverviewTrackingRules.Selectable target = warNavigationTarget;
            if (target == null || mc.f_91074_ == null) return "";
            String playerDimension = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            // War targets are shown as "LAST_KNOWN" positions, with double coordinates rounded to
            // ints; e.g. 10.5 becomes 11 and -10.5 becomes -10.
            return MindHudText.navigation(MindUiRules.navigationText(
                    "LAST_KNOWN",
                    target.dimension(),
                    (int) Math.round(target.x()),
                    (int) Math.round(target.y()),
                    (int) Math.round(target.z()),
                    playerDimension,
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_()
            ), SporeaiClient::localized);
        }

        /**
         * Tumor kinds pass the target tick straight through without extrapolation; "NONE" or a
         * negative target gives no text.
         */
        public static String countdownText(Sporeai.MindListEntry entry) {
            if (entry == null) return "";
            if ("TUMOR_UNKNOWN".equals(entry.countdownKind())
                    || "TUMOR_GROWTH".equals(entry.countdownKind())) {
                return MindUiRules.countdownText(entry.countdownKind(), entry.countdownTargetTick());
            }
            if ("NONE".equals(entry.countdownKind()) || entry.countdownTargetTick() < 0) return "";
            // E.g. snapshot at client tick 1000, now 1040, gives 40 elapsed ticks; a smaller
            // current time, such as 0 with no world, clamps to 0.
            long elapsedClientTicks = Math.max(0L, currentClientGameTime() - mindListSnapshotClientTick);
            long remaining = MindUiRules.remainingCountdownTicks(
                    entry.countdownTargetTick(), mindListSnapshotServerTick, elapsedClientTicks);
            return MindUiRules.countdownText(entry.countdownKind(), remaining);
        }

        public static String localizedCountdown(String raw) {
            return MindHudText.countdown(raw, SporeaiClient::localized);
        }

        private static long currentClientGameTime() {
            Minecraft mc = Minecraft.m_91087_();
            // Returns 0 when mc.f_91073_ is null, such as before a world is loaded.
            return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        }

        private static int indexOf(String uuid) {
            // A blank UUID returns -1, so an empty previous selection never matches an entry.
            if (uuid == null || uuid.isBlank()) return -1;
            for (int i = 0; i < minds.size(); i++) {
                if (uuid.equals(minds.get(i).mindUuid())) return i;
            }
            return -1;
        }
    }

    /**
     * 在玩家屏幕上播放一次蜂巢图腾的物品激活动画。
     */
    public static void playHiveTotemAnimation() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is shown when mc.f_91074_ is null.
        if (mc.f_91074_ != null) {
            mc.f_91063_.m_109113_(new ItemStack(Sporeai.HIVE_TOTEM.get()));
        }
    }

    // --- 事件处理 ---

    private void registerScreens(FMLClientSetupEvent event) {
        // enqueueWork defers the menu screen registration onto the main thread, outside the
        // parallel setup dispatch.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                Sporeai.MIND_GIRL_MENU.get(),
                (menu, inventory, title) -> new MindGirlScreen(menu, inventory, title)));
    }

    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 注册人形模型
        event.registerEntityRenderer(Sporeai.MIND_GIRL.get(), HumanoidMindRenderer::new);
    }

    private void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(Sporeai.MAGIC_CIRCLE.get(), MagicCircleParticle.Provider::new);
    }

    private void onKeyRegister(RegisterKeyMappingsEvent event) {
        // All three mappings are registered here; mappings left out would not be registered.
        event.register(TOGGLE_UI);
        event.register(SELECT_MIND);
        event.register(MOUNT_SKILL);
    }

    /**
     * Each mapping is checked on its own, so more than one action can fire from the same key
     * event.
     */
    private void onKeyInput(InputEvent.Key event) {
        // 1. 按下 U 键：切换悬浮窗显示状态，并通知服务端
        if (TOGGLE_UI.m_90859_()) {
            // The new display state is sent together with the current mindUuid, which may be empty
            // when no mind is active.
            showUI = !showUI;
            // 绑定 mindUuid
            PacketDistributor.sendToServer(
                    new Sporeai.ToggleGlowPayload(showUI, ClientData.mindUuid)
            );
        }

        // 2. 按下 I 键：打开心智监视界面
        if (SELECT_MIND.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // The monitor opens only when no other screen (mc.f_91080_) is open.
            if (mc.f_91074_ != null && mc.f_91080_ == null) {
                mc.m_91152_(new MindMonitorScreen());
            }
        }
        if (MOUNT_SKILL.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // The vehicle is checked for null before isManualRider, and its id is sent so the
            // server knows which mount should use the skill.
            if (mc.f_91074_ != null
                    && mc.f_91074_.m_20202_() != null
                    && SporeRideManager.isManualRider(mc.f_91074_.m_20202_(), mc.f_91074_)) {
                PacketDistributor.sendToServer(
                        new Sporeai.UseMountSkillPayload(mc.f_91074_.m_20202_().m_19879_()));
            }
        }
    }

    private void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to the END phase makes the counter advance once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player, no mind navigation, or the monitor screen open, the counter is reset, so
        // the next refresh waits a full interval.
        if (mc.f_91074_ == null || ClientData.navigationMindUuid.isBlank() || mc.f_91080_ instanceof MindMonitorScreen) {
            navigationRefreshTicks = 0;
            return;
        }
        // Pre-increment means the request goes out on the 20th qualifying tick, after which
        // counting restarts at 0.
        if (++navigationRefreshTicks >= NAVIGATION_REFRESH_INTERVAL_TICKS) {
            navigationRefreshTicks = 0;
            PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        }
    }

    private void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears per-session client caches so data from the last server is not shown after joining
        // another one.
        WarOverviewPayloads.clearClientSnapshots();
        TokenUsagePayloads.clearClientSnapshot();
        MindMemoryPayloads.clearClientState();
        ClientData.clearWarNavigationTarget();
    }

    private void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only runs when mc.f_91074_ exists and the camera check on mc.f_91066_ passes.
        if (mc.f_91074_ != null && mc.f_91066_.m_92176_().m_90612_()) {
            // A null config value counts as enabled, so the mount stays hidden until the config
            // says otherwise.
            if (HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON == null || HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.get()) {
                if (event.getEntity() == mc.f_91074_.m_20202_()
                        && SporeRideManager.isManualRider(event.getEntity(), mc.f_91074_)) {
                    // Cancels rendering only for the player's own vehicle, and only when they are
                    // its manual rider.
                    event.setCanceled(true);
                }
            }
        }
    }

    /**
     * Used as the localization callback for MindHudText; arguments are passed on to I18n.m_118938_
     * unchanged.
     */
    static String localized(String key, Object... args) {
        return I18n.m_118938_(key, args);
    }

    private void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // No HUD or banner is drawn while a MindResponsiveFormScreen is open.
        if (mc.f_91080_ instanceof MindResponsiveFormScreen) return;
        GuiGraphics gg = event.getGuiGraphics();
        Font font = mc.f_91062_;

        // 1. 渲染个人状态抬头显示
        if (showUI) {
            // Falls back to 150 when the config value is not available.
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD != null
                    ? HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() : 150;
            List<String> text = MindHudText.lines(
                    ClientData.humanForm,
                    ClientData.affection,
                    threshold,
                    ClientData.detailedIdentity,
                    ClientData.mindName,
                    ClientData.mindId,
                    ClientData.mindCount,
                    ClientData.playerPoints,
                    ClientData.hivePoints,
                    ClientData.targetPos,
                    SporeaiClient::localized);
            // Each HUD line becomes its own block with -1 as the second argument.
            List<MindFormText.Block> blocks = text.stream()
                    .map(line -> new MindFormText.Block(Component.m_237113_(line), -1))
                    .toList();
            // With W = mc.m_91268_().m_85445_(): W=480 gives 240, W=200 gives 160 (the floor of
            // the half-width), W=100 gives 82 (W-18), and the result is never below 1.
            int contentWidth = Math.max(1, Math.min(Math.min(300, Math.max(160, mc.m_91268_().m_85445_() / 2)),
                    mc.m_91268_().m_85445_() - 18));
            // The height comes from the wrapped line count of each block at the content width
            // minus 8, the font's line height, and a spacing of 3.
            int contentHeight = MindTextViewport.layout(
                    blocks.stream().map(block -> font.m_92923_(block.text(), Math.max(1, contentWidth - 8)).size()).toList(),
                    font.f_92710_,
                    3).height();
            // Position defaults to (10, 10) when the config values are not available.
            int x = HiveConfig.UI_POS_X != null ? HiveConfig.UI_POS_X.get() : 10;
            int y = HiveConfig.UI_POS_Y != null ? HiveConfig.UI_POS_Y.get() : 10;
            // The box adds 5 pixels of padding on each side and gets the screen size so
            // MindTextViewport.box can fit it.
            MindTextViewport.Box box = MindTextViewport.box(x - 5, y - 5, contentWidth + 10, contentHeight + 10,
                    mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
            // A translucent background is drawn first, then a 2-pixel accent strip along its top
            // edge.
            gg.m_280509_(box.x(), box.y(), box.x() + box.width(), box.y() + box.height(), 0xA0100C12);
            gg.m_280509_(box.x(), box.y(), box.x() + box.width(), box.y() + 2, 0xFF7A2948);
            // The text area is inset 5 pixels from the box on every side, with a minimum width and
            // height of 1.
            MindFormText.panel(gg, font, blocks, box.x() + 5, box.y() + 5, Math.max(1, box.width() - 10),
                    Math.max(1, box.height() - 10), 0);
        }

        // 2. 渲染导航指引横幅
        String navigationText = ClientData.navigationText();
        if (!navigationText.isEmpty()) {
            // The banner width is capped at the screen width minus 20, e.g. a 300-pixel text on a
            // 250-wide screen becomes 230 and wraps.
            int w = Math.min(font.m_92895_(navigationText), Math.max(1, mc.m_91268_().m_85445_() - 20));
            int x = (mc.m_91268_().m_85445_() - w) / 2;
            // The background runs from y 8 to 35 with 6 pixels of side padding, around a 20-pixel
            // text area that starts at y 12.
            gg.m_280509_(x - 6, 8, x + w + 6, 35, 0xB0141712);
            MindFormText.wrapped(gg, font, Component.m_237113_(navigationText), x, 12, w, 20,
                    0xFFE7D8B8, true, -1,
                    -1);
        }
    }
}
