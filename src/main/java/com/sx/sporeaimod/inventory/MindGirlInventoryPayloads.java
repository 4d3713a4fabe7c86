/*
 * Defines three payloads and wires their handlers. A client page or upgrade request names a
 * container id, entity id and body UUID. The server acts on the player's open MindGirlMenu only
 * when all three match, and answers with a Snapshot whose page counts are read after the action
 * ran. When nothing matches, the reply has zero pages and the key unavailable. The client applies
 * a non-zero Snapshot to its own matching menu and keeps every Snapshot in a per-UUID map that
 * clientSnapshot reads.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.MindGirlMenu;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * 心智娘背包翻页与扩容的网络包。请求只作用于玩家当前打开、且容器 ID 与身体都对得上的 MindGirlMenu；
 * 服务端回一份页数快照，客户端把页数交给打开的菜单，并按身体 UUID 缓存结果供界面显示提示。
 */
public final class MindGirlInventoryPayloads {
    /** Client: the latest result per body UUID. */
    private static final Map<UUID, Snapshot> CLIENT = new ConcurrentHashMap<>();

    private MindGirlInventoryPayloads() {
    }

    /**
     * page is passed as received to menu.showPage, and the string it returns becomes the reply's
     * resultKey.
     */
    public record PageRequest(int containerId, int entityId, UUID entityUuid, int page) implements CustomPacketPayload {
        public static final Type<PageRequest> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_girl_bag_page"));
        /**
         * The encoder and decoder must handle the fields in the same order; the decoder relies on
         * Java evaluating constructor arguments left to right.
         */
        public static final StreamCodec<FriendlyByteBuf, PageRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    buf.m_130130_(r.containerId);
                    buf.m_130130_(r.entityId);
                    buf.m_130077_(r.entityUuid);
                    buf.m_130130_(r.page);
                },
                buf -> new PageRequest(buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** seenPages: the unlocked page count the client showed when the player clicked. */
    public record UpgradeRequest(int containerId, int entityId, UUID entityUuid, int seenPages)
            implements CustomPacketPayload {
        /**
         * seenPages is forwarded unchanged to menu.upgrade together with the player.
         */
        public static final Type<UpgradeRequest> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_girl_bag_upgrade"));
        /**
         * Uses the same field order on both ends as PageRequest.
         */
        public static final StreamCodec<FriendlyByteBuf, UpgradeRequest> STREAM_CODEC = CustomPacketPayload.codec(
                (r, buf) -> {
                    buf.m_130130_(r.containerId);
                    buf.m_130130_(r.entityId);
                    buf.m_130077_(r.entityUuid);
                    buf.m_130130_(r.seenPages);
                },
                buf -> new UpgradeRequest(buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** resultKey: page, invalid_page, success, stale, maximum, no_module or unavailable (pages 0 then). */
    public record Snapshot(int containerId, int entityId, UUID entityUuid, int page, int unlockedPages,
                           int maximumPages, boolean success, String resultKey) implements CustomPacketPayload {
        /**
         * success is derived on the server by comparing resultKey with the action's success key,
         * not sent by the requester.
         */
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_girl_bag_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = CustomPacketPayload.codec(
                (s, buf) -> {
                    buf.m_130130_(s.containerId);
                    buf.m_130130_(s.entityId);
                    buf.m_130077_(s.entityUuid);
                    buf.m_130130_(s.page);
                    buf.m_130130_(s.unlockedPages);
                    buf.m_130130_(s.maximumPages);
                    buf.writeBoolean(s.success);
                    // The same 32-character limit is used for writing and reading; a longer key
                    // makes writing fail.
                    buf.m_130072_(s.resultKey, 32);
                },
                buf -> new Snapshot(buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.m_130242_(),
                        buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.m_130136_(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(PageRequest.TYPE, PageRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer gets no reply at all.
            if (!(context.player() instanceof ServerPlayer player)) return;
            MindGirlMenu menu = openMenu(player, r.containerId(), r.entityId(), r.entityUuid());
            // Page requests count as successful only when showPage returned exactly "page".
            reply(player, r.containerId(), r.entityId(), r.entityUuid(), menu,
                    menu == null ? "unavailable" : menu.showPage(r.page()), "page");
        }));
        registrar.playToServer(UpgradeRequest.TYPE, UpgradeRequest.STREAM_CODEC, (r, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            MindGirlMenu menu = openMenu(player, r.containerId(), r.entityId(), r.entityUuid());
            // For upgrades only "success" sets success true; any other returned key, such as stale
            // or maximum, is sent with success false.
            reply(player, r.containerId(), r.entityId(), r.entityUuid(), menu,
                    menu == null ? "unavailable" : menu.upgrade(player, r.seenPages()), "success");
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC, (s, context) -> context.enqueueWork(() -> {
            Minecraft client = Minecraft.m_91087_();
            // A reply with zero unlocked pages never touches the menu, and a snapshot for another
            // container or body is ignored by the menu check.
            if (s.unlockedPages() > 0 && client.f_91074_ != null && client.f_91074_.f_36096_ instanceof MindGirlMenu menu
                    && menu.matches(s.containerId(), s.entityId(), s.entityUuid())) {
                menu.applyPages(s.page(), s.unlockedPages(), s.maximumPages());
            }
            // The snapshot is cached even when it was not applied, so the screen can still show a
            // failure. Entries are replaced per body and never removed here.
            CLIENT.put(s.entityUuid(), s);
        }));
    }

    private static MindGirlMenu openMenu(ServerPlayer player, int containerId, int entityId, UUID entityUuid) {
        // All three ids must match, so a request that reaches a menu later opened for another body
        // finds nothing.
        return entityUuid != null && player.f_36096_ instanceof MindGirlMenu menu
                && menu.matches(containerId, entityId, entityUuid) ? menu : null;
    }

    private static void reply(ServerPlayer player, int containerId, int entityId, UUID entityUuid, MindGirlMenu menu,
                              String resultKey, String successKey) {
        // Without a UUID there is no key for the client cache, so no reply is sent.
        if (entityUuid == null) return;
        // Example: an upgrade returning stale while the menu shows page 2 of 3 unlocked, with a
        // maximum of 4, replies with 2, 3, 4, false and stale.
        PacketDistributor.sendToPlayer(player, menu == null
                ? new Snapshot(containerId, entityId, entityUuid, 0, 0, 0, false, resultKey)
                : new Snapshot(containerId, entityId, entityUuid, menu.currentPage(), menu.unlockedPages(),
                        menu.configuredMaximumPages(), successKey.equals(resultKey), resultKey));
    }

    /** Client: the latest result for this body, or null. */
    public static Snapshot clientSnapshot(UUID entityUuid) {
        // A null UUID returns null before the lookup, because ConcurrentHashMap rejects null keys.
        return entityUuid == null ? null : CLIENT.get(entityUuid);
    }
}
