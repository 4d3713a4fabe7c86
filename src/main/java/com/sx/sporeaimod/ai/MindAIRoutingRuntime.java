package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveWorldData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resolves which provider a mind's requests go to. The selection itself is saved in HiveWorldData;
 * this keeps a per-mind copy for the request threads, filled on first use and replaced when a change
 * is saved. clear drops a mind's copy (a dead mind's AI is suspended, a new mind starts clean).
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindAIRoutingRuntime {
    private static final MindAIRoutingRuntime GLOBAL = new MindAIRoutingRuntime();

    private final Map<UUID, MindAIRoutingSelection> selections = new ConcurrentHashMap<>();
    private volatile MinecraftServer server;

    private MindAIRoutingRuntime() {
    }

    public static MindAIRoutingRuntime global() {
        return GLOBAL;
    }

    /** Reads the profile file again; every mind resolves against the new catalogue. */
    public static MindAIRoutingProfileCatalog reloadGlobalProfiles() {
        return MindAIRoutingProfileConfig.reload();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        GLOBAL.selections.clear();
        GLOBAL.server = event.getServer();
        MindAIRoutingProfileConfig.reload();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GLOBAL.selections.clear();
        GLOBAL.server = null;
    }

    public void clear(UUID mindId) {
        if (mindId != null) selections.remove(mindId);
    }

    /** Called after a selection was saved for the mind. */
    public void update(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId != null) selections.put(mindId, selection == null ? MindAIRoutingSelection.INHERIT : selection);
    }

    /** The mind's selection (INHERIT when none is saved or no server runs). */
    public MindAIRoutingSelection selection(UUID mindId) {
        if (mindId == null) return MindAIRoutingSelection.INHERIT;
        MinecraftServer current = server;
        if (current == null || current.m_129783_() == null) return MindAIRoutingSelection.INHERIT;
        return selections.computeIfAbsent(mindId, id -> {
            MindAIRoutingSelection saved = HiveWorldData.get(current.m_129783_()).getMindAIRoutingSelection(id);
            return saved == null ? MindAIRoutingSelection.INHERIT : saved;
        });
    }

    /** The provider profile the mind selected, or null to use the global HiveConfig endpoint. */
    public MindAIRoutingProfileCatalog.ProviderProfile provider(UUID mindId) {
        return MindAIRoutingProfileConfig.get().provider(selection(mindId).providerProfileId());
    }

    /** The output token cap of the mind's request profile; Integer.MAX_VALUE when it inherits or the profile sets none. */
    public int tokenCap(UUID mindId) {
        MindAIRoutingProfileCatalog.RequestProfile p = MindAIRoutingProfileConfig.get().request(selection(mindId).requestProfileId());
        return p == null || p.maxOutputTokensCap() <= 0 ? Integer.MAX_VALUE : p.maxOutputTokensCap();
    }
}
