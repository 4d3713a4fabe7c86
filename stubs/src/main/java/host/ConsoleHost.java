// Stand-in for the game itself (Minecraft 1.20.1 with Forge 47, single player): a console example that loads the
// mod as Forge does, plays the server and the client in one process, and reads one player action a line.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Usage: {@code ConsoleHost [gameDir]}, then one action a line on standard input:
 * {@code /<command>}, {@code say <text>}, {@code tick <n>}, {@code key <U|I|J>}, {@code config}, {@code screen}, {@code click <i>}, {@code slot <i>},
 * {@code type <i> <text>}, {@code esc}, {@code give <item id> [count]}, {@code use [entity]}, {@code use <x> <y> <z>},
 * {@code hit <entity> [amount]}, {@code sneak on|off}, {@code entities}, {@code quit}.
 * What reaches the player (chat, action bar, titles) is printed after each action. {@code slot <i>} is a left click
 * on a slot of the open menu (pick up, put down or swap with the cursor). Quitting saves the mod's saved
 * data under {@code gameDir/world/data} and the level's time and entities; a start on the same game dir reads them back.
 */
public final class ConsoleHost {
    public static final String PLAYER_NAME = "Steve";
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    private final PrintStream out;
    private final List<KeyMapping> keys = new ArrayList<>();
    private final ClassLoader loader;
    private int chatSeen;
    private int actionBarSeen;
    private int titlesSeen;
    private int clientChatSeen;
    private int clientActionBarSeen;

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.run(line)) {
            // one action a line
        }
        host.stop();
        System.exit(0);
    }

    public ConsoleHost(Path gameDir, PrintStream out) throws Exception {
        this.out = out;
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        Bootstrap.m_135870_();
        SporeModEntries.register();
        ModList.get().setLoaded("spore", true);
        AllBlocks.register();
        ModList.get().setLoaded("create", true);
        minecraft = new Minecraft(gameDir.toFile());
        loader = ConsoleHost.class.getClassLoader();
        if (!(loader instanceof MixinApplier)) {
            throw new IllegalStateException("the mod's mixins need -Djava.system.class.loader=host.MixinApplier");
        }
        LivingEntity.eventHooks = new ForgeLivingHooks();

        // Forge: construct the mod, register its subscribers, fire the mod-bus lifecycle.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) type.getDeclaredConstructor().newInstance();
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                subscriber.bus().bus().get().register(type);
            }
        }
        modBus.post(new RegisterEvent());
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.suppliers()));
        // Only COMMON configs load here; Forge also loads CLIENT configs while the client loads,
        // and SERVER configs when a world's server starts.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(keys));
        // The client's resource load: each entity renderer is built, each sprite-set particle gets its texture list.
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        for (EntityRendererProvider<?> provider : renderers.values()) provider.create(new EntityRendererProvider.Context());
        Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> spriteParticles = new HashMap<>();
        modBus.post(new RegisterParticleProvidersEvent(spriteParticles));
        for (Map.Entry<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> entry : spriteParticles.entrySet()) {
            entry.getValue().create(spriteSet(ForgeRegistries.PARTICLE_TYPES.getKey(entry.getKey())));
        }
        modBus.post(new FMLClientSetupEvent());

        // The integrated server with its dimensions, its advancements and its commands.
        server = new MinecraftServer(gameDir.resolve("world"));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        loadAdvancements();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // One operator logs in at a fixed spot; the client sees the same world.
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        player = new ServerPlayer(server, overworld, profile);
        player.setPermissionLevel(2);
        player.m_6034_(0.5, Level.FLAT_GROUND_Y, 0.5);
        server.m_6846_().add(player);
        overworld.m_7967_(player);
        SimpleChannel.clientConnection = () -> player;
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        clientLevel.mirror = overworld;
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = new LocalPlayer(clientLevel, player.m_20183_(), profile);
        // The two sides tell each other when a menu closes.
        player.clientMenuClosed = minecraft.f_91074_::clientSideCloseContainer;
        minecraft.f_91074_.serverMenuClosed = player::doCloseContainer;
        // Forge's openScreen: the open menu closes, the new server menu (synced to the client as it changes), then the
        // client's own copy built from the extra data, and its screen.
        NetworkHooks.screenOpener = (sp, provider, extra) -> {
            int id = sp.f_36096_.f_38840_ % 100 + 1;
            if (sp.f_36096_ != sp.f_36095_) sp.m_6915_();
            sp.f_36096_ = provider.m_7208_(id, sp.m_150109_(), sp);
            sp.f_36096_.setSynchronizer(this::syncMenu);
            FriendlyByteBuf buf = new FriendlyByteBuf();
            extra.accept(buf);
            MenuType type = sp.f_36096_.m_6772_();
            minecraft.f_91074_.f_36096_ = type.create(id, minecraft.f_91074_.m_150109_(), buf);
            syncMenu();
            minecraft.m_91152_(MenuScreens.create(type, minecraft.f_91074_.f_36096_, minecraft.f_91074_.m_150109_(), provider.m_5446_()));
        };
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        settle();
        flush();
    }

    /** Runs one action line; false on quit. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
        String[] words = trimmed.split("\\s+");
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "say" -> say(trimmed.substring(3).trim());
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "key" -> key(words[1]);
                case "screen" -> screen();
                case "click" -> click(widget(words[1]));
                case "type" -> type(widget(words[1]), trimmed.split("\\s+", 3).length > 2 ? trimmed.split("\\s+", 3)[2] : "");
                case "slot" -> slot(Integer.parseInt(words[1]));
                case "esc" -> {
                    if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7379_();
                }
                // The mods list's Config button: the factory the mod registered builds its screen over the open one.
                case "config" -> minecraft.m_91152_(ModLoadingContext.get()
                        .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                        .orElseThrow().screenFunction().apply(minecraft, minecraft.f_91080_));
                case "give" -> give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "use" -> {
                    if (words.length > 3) useOn(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                    else use(words.length > 1 ? entity(words[1]) : null);
                }
                case "hit" -> hit(entity(words[1]), words.length > 2 ? Float.parseFloat(words[2]) : 1.0F);
                case "sneak" -> player.m_20260_("on".equals(words[1]));
                case "entities" -> entities();
                default -> {
                    if (!trimmed.startsWith("/")) throw new IllegalArgumentException("unknown action: " + words[0]);
                    CommandSourceStack source = new CommandSourceStack(player, player.m_20310_(2) ? 2 : 0);
                    server.m_129892_().m_230957_(source, trimmed);
                }
            }
        } catch (RuntimeException e) {
            out.println("[host] " + e);
        }
        settle();
        flush();
        return true;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private void say(String text) {
        ServerChatEvent event = new ServerChatEvent(player, text, Component.m_237113_(text));
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            server.m_6846_().m_240416_(Component.m_237113_("<" + PLAYER_NAME + "> ").m_7220_(event.getMessage()), false);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.tick();
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity.m_213877_()) continue;
                    boolean isPlayer = entity instanceof ServerPlayer;
                    if (isPlayer) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, (ServerPlayer) entity));
                    entity.m_8119_();
                    if (isPlayer) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, (ServerPlayer) entity));
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            syncClient();
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            settle();
        }
    }

    private void key(String name) {
        String wanted = "key.keyboard." + name.toLowerCase(Locale.ROOT);
        for (KeyMapping mapping : keys) {
            if (mapping.key == glfwKey(name)) {
                mapping.press();
                // Only keys that some mapping uses post InputEvent.Key, and only as a press
                // (action 1); Minecraft posts it for every key and posts the release too.
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(mapping.key, 0, 1, 0));
                return;
            }
        }
        throw new IllegalArgumentException("no key mapping on " + wanted);
    }

    private static int glfwKey(String name) {
        // GLFW's key codes for letters are their upper-case ASCII codes.
        return name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : -1;
    }

    private void screen() {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            out.println("[screen] none (HUD)");
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        } else {
            out.println("[screen] " + screen.getClass().getSimpleName() + ": " + screen.f_96539_.getString());
            for (int i = 0; i < screen.children.size(); i++) {
                AbstractWidget widget = screen.children.get(i);
                String label = widget.m_6035_().getString();
                if (widget instanceof EditBox box) label += " = " + box.m_94155_();
                out.println("[widget " + i + "] " + widget.getClass().getSimpleName() + " \"" + label + "\""
                        + (widget.f_93623_ && widget.f_93624_ ? "" : " (inactive)"));
            }
            if (screen instanceof AbstractContainerScreen<?> menuScreen) {
                AbstractContainerMenu menu = menuScreen.f_97732_;
                for (int i = 0; i < menu.f_38839_.size(); i++) {
                    ItemStack stack = menu.f_38839_.get(i).m_7993_();
                    if (!stack.m_41619_() && menu.f_38839_.get(i).m_6659_()) out.println("[slot " + i + "] " + stack(stack));
                }
                if (!menu.m_142621_().m_41619_()) out.println("[cursor] " + stack(menu.m_142621_()));
            }
            screen.renderWithTooltip(graphics, -1, -1, 0.0F);
        }
        for (GuiGraphics.Text text : buffers.texts) out.println("[text] " + text.text());
    }

    private AbstractWidget widget(String index) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen.children.get(Integer.parseInt(index));
    }

    private static void click(AbstractWidget widget) {
        // The click goes straight to the widget at its centre with button 0, not through the
        // screen's mouseClicked as Minecraft's mouse handler sends it, and no release follows.
        widget.m_6375_(widget.m_252754_() + widget.f_93618_ / 2.0, widget.m_252907_() + widget.f_93619_ / 2.0, 0);
    }

    /** Types into a text box; on a slider, the text is the position (0..1) to click at. */
    private static void type(AbstractWidget widget, String text) {
        if (widget instanceof AbstractSliderButton) {
            double at = Double.parseDouble(text);
            widget.m_6375_(widget.m_252754_() + 4 + at * (widget.f_93618_ - 8), widget.m_252907_() + widget.f_93619_ / 2.0, 0);
            return;
        }
        if (widget instanceof EditBox box) box.setFocused(true);
        text.codePoints().forEach(cp -> {
            for (char c : Character.toChars(cp)) widget.m_5534_(c, 0);
        });
    }

    private static String stack(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " x" + stack.m_41613_();
    }

    /** A left click on a shown slot of the open menu: the client sends it, the server's menu acts, the client's follows. */
    private void slot(int index) {
        if (!(minecraft.f_91080_ instanceof AbstractContainerScreen<?>)) throw new IllegalStateException("no menu is open");
        if (!player.f_36096_.f_38839_.get(index).m_6659_()) throw new IllegalArgumentException("slot " + index + " is not shown");
        // The server menu acts first and the client copy changes only through syncMenu;
        // Minecraft's client applies the click to its own menu before it sends it.
        player.f_36096_.leftClick(index);
        player.f_36096_.m_38946_();
    }

    /** The server sends its menu's cursor and the slots the client keeps its own copy of (the player's inventory). */
    private void syncMenu() {
        AbstractContainerMenu menu = player.f_36096_, copy = minecraft.f_91074_.f_36096_;
        if (copy.f_38840_ != menu.f_38840_) return;
        copy.m_142503_(menu.m_142621_().m_41777_());
        // Only slots backed by the player's inventory are copied; Minecraft's server sends every
        // slot of the menu, while here the client copy's other slots are never updated.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.f_38839_.get(i);
            if (slot.f_40218_ == player.m_150109_()) copy.f_38839_.get(i).m_5852_(slot.m_7993_().m_41777_());
        }
    }

    private void give(String id, int count) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    private void use(Entity target) {
        ItemStack held = player.m_21205_();
        if (target == null) {
            // Only Forge's event is posted; the held item's own use, which Minecraft calls when
            // the event is not cancelled, never runs.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND, held));
        } else if (!MinecraftForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target, held))) {
            target.m_6096_(player, InteractionHand.MAIN_HAND);
        }
    }

    /** Right-click on a block, as Minecraft does: Forge's event, then the block's use; on an empty spot a held block item places its block. */
    private void useOn(BlockPos pos) {
        ItemStack held = player.m_21205_();
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, held))) return;
        if (!state.m_60795_()) {
            // Minecraft skips the block's use for a sneaking player holding items and tries the
            // held item's useOn when the block does not consume the click; here a non-air block
            // always gets the click and the item never does.
            state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82539_(pos), Direction.UP, pos, false));
        } else if (held.m_41720_() instanceof BlockItem item) {
            BlockState placed = item.m_40614_().m_49966_();
            // The block's default state goes at pos itself; Minecraft's BlockItem places the state
            // getStateForPlacement picks, beside the clicked face unless the clicked block is
            // replaceable.
            level.m_7731_(pos, placed, 3);
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player))) level.m_7731_(pos, state, 3);
            else held.m_41774_(1);
        }
    }

    private void hit(Entity target, float amount) {
        // Damage comes from a player-attack source at the given amount; Minecraft's attack first
        // posts Forge's AttackEntityEvent and scales the damage by weapon, attack strength and
        // enchantments.
        target.m_6469_(player.m_9236_().m_269111_().m_269075_(player), amount);
    }

    private Entity entity(String index) {
        Entity entity = player.m_9236_().m_6815_(Integer.parseInt(index));
        if (entity == null) throw new IllegalArgumentException("no entity " + index);
        return entity;
    }

    private void entities() {
        for (Entity entity : player.m_284548_().m_8583_()) {
            String health = entity instanceof LivingEntity living ? String.format(Locale.ROOT, " health=%.1f", living.m_21223_()) : "";
            out.println(String.format(Locale.ROOT, "[entity %d] %s \"%s\" at %.1f %.1f %.1f%s tags=%s",
                    entity.m_19879_(), BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), entity.m_7755_().getString(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), health, entity.m_19880_()));
        }
    }

    /** The client player follows the server player, as the integrated server's packets would make it. */
    private void syncClient() {
        LocalPlayer local = minecraft.f_91074_;
        local.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        local.m_146922_(player.m_146908_());
        if (local.m_20202_() != player.m_20202_()) {
            local.m_8127_();
            if (player.m_20202_() != null) local.m_20329_(player.m_20202_());
        }
    }

    /**
     * Waits until the work the mod runs off the server thread (its model requests on the common pool) is done, then
     * runs the tasks it handed back to the server, so that each action's effects are printed with it.
     */
    private void settle() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        ForkJoinPool pool = ForkJoinPool.commonPool();
        while ((pool.getQueuedSubmissionCount() > 0 || pool.getQueuedTaskCount() > 0 || modWorkRunning())
                && System.nanoTime() < deadline) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        server.runTasks();
    }

    private static boolean modWorkRunning() {
        for (var thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.sx.sporeaimod.")) return true;
            }
        }
        return false;
    }

    /** Prints what reached the player since the last action. */
    private void flush() {
        List<Component> chat = player.chatMessages();
        for (; chatSeen < chat.size(); chatSeen++) out.println("[chat] " + chat.get(chatSeen).getString());
        List<Component> bar = player.actionBarMessages();
        for (; actionBarSeen < bar.size(); actionBarSeen++) out.println("[action bar] " + bar.get(actionBarSeen).getString());
        List<Component> titles = player.titleMessages();
        for (; titlesSeen < titles.size(); titlesSeen++) out.println("[title] " + titles.get(titlesSeen).getString());
        // What the client shows by itself (LocalPlayer.displayClientMessage) goes to the same chat and action bar.
        List<Component> clientChat = minecraft.f_91074_.chatMessages();
        for (; clientChatSeen < clientChat.size(); clientChatSeen++) out.println("[chat] " + clientChat.get(clientChatSeen).getString());
        List<Component> clientBar = minecraft.f_91074_.actionBarMessages();
        for (; clientActionBarSeen < clientBar.size(); clientActionBarSeen++) out.println("[action bar] " + clientBar.get(clientActionBarSeen).getString());
        out.flush();
    }

    /** Every class of the mod, found where its mods.toml lies, loaded (not initialised) through the mixin loader. */
    private List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : modResources(".class")) {
            String className = name.substring(0, name.length() - 6).replace('/', '.');
            if (name.startsWith("host/") || MixinApplier.isMixin(loader, className)) continue;
            classes.add(Class.forName(className, false, loader));
        }
        return classes;
    }

    /**
     * Minecraft's particle engine: the texture list assets/&lt;namespace&gt;/particles/&lt;name&gt;.json of a particle with a
     * sprite set, each texture a png under textures/particle; a missing list or texture fails the load.
     */
    private SpriteSet spriteSet(ResourceLocation particle) throws IOException {
        String list = "assets/" + particle.m_135827_() + "/particles/" + particle.m_135815_() + ".json";
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (var stream = loader.getResourceAsStream(list)) {
            if (stream == null) throw new IllegalStateException("Missing texture list for particle " + particle);
            JsonObject json = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (var texture : json.getAsJsonArray("textures")) {
                ResourceLocation id = new ResourceLocation(texture.getAsString());
                if (loader.getResource("assets/" + id.m_135827_() + "/textures/particle/" + id.m_135815_() + ".png") == null) {
                    throw new IllegalStateException("Missing texture " + id + " for particle " + particle);
                }
                sprites.add(new TextureAtlasSprite(id));
            }
        }
        return (age, lifetime) -> sprites.get(age * (sprites.size() - 1) / lifetime);
    }

    /** Minecraft loads the data packs' advancements; each criterion here is awarded by the mod's code. */
    private void loadAdvancements() throws IOException, URISyntaxException {
        for (String name : modResources(".json")) {
            String[] parts = name.split("/");
            // Only files directly under data/<namespace>/advancements are taken and only their
            // criterion names are read; Minecraft also loads advancements in subfolders, with the
            // folder in the id.
            if (parts.length != 4 || !"data".equals(parts[0]) || !"advancements".equals(parts[2])) continue;
            try (var stream = loader.getResourceAsStream(name)) {
                JsonObject json = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - 5));
                server.m_129889_().add(new Advancement(id, new ArrayList<>(json.getAsJsonObject("criteria").keySet())));
            }
        }
    }

    /** Names of the mod's resources with the given ending, relative to the root that holds META-INF/mods.toml. */
    private List<String> modResources(String ending) throws IOException, URISyntaxException {
        URL marker = loader.getResource("META-INF/mods.toml");
        if (marker == null) throw new IllegalStateException("the mod is not on the class path");
        List<String> names = new ArrayList<>();
        if ("jar".equals(marker.getProtocol())) {
            try (var jar = ((JarURLConnection) marker.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(ending)).forEach(names::add);
            }
        } else {
            Path root = Path.of(marker.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(ending))
                        .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        return names;
    }

    /** Forge's hooks into living damage, death and targeting: the events are posted, and a cancelled one stops it. */
    private static final class ForgeLivingHooks implements LivingEntity.EventHooks {
        @Override
        public float onHurt(LivingEntity entity, DamageSource source, float amount) {
            LivingHurtEvent event = new LivingHurtEvent(entity, source, amount);
            return MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
        }

        @Override
        public boolean onDeath(LivingEntity entity, DamageSource source) {
            return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
        }

        @Override
        public boolean onChangeTarget(LivingEntity entity, LivingEntity newTarget) {
            return MinecraftForge.EVENT_BUS.post(new LivingChangeTargetEvent(entity, newTarget));
        }
    }
}
