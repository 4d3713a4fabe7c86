/*
 * Wires the provider-profile editor's five packets: three client-to-server requests (list, upsert,
 * delete) and two server-to-client updates stored in MindAIProviderProfileClientState. Every
 * server handler defers its work with enqueueWork and ignores senders that are not a ServerPlayer.
 * Upsert and delete go through mutate, which runs the config change only for a player passing
 * canManagePermissions. It then always sends a fresh snapshot followed by the result.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.ProviderUiMessage;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Provider Profile 编辑器的服务端处理：只有 OP 可以读取和修改，修改写进 MindAIRoutingProfileConfig 的配置文件。
 * 每次修改先回最新快照、再回结果，编辑器据此选中刚保存的档案并显示结果。
 */
public final class MindAIProviderProfileNetworking {
    private MindAIProviderProfileNetworking() {
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToServer(MindAIProviderProfilePayloads.RequestProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.RequestProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) sendSnapshot(player);
                }));
        registrar.playToServer(MindAIProviderProfilePayloads.UpsertProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.UpsertProviderProfilePayload.STREAM_CODEC,
                (p, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    // The change is wrapped in a supplier so that it does not run here; mutate
                    // decides whether to call it.
                    mutate(player, () -> MindAIRoutingProfileConfig.upsertProvider(p.profileId(), p.displayName(),
                            p.publicModelName(), p.providerPreset(), p.apiUrl(), p.apiKey(), p.model()));
                }));
        registrar.playToServer(MindAIProviderProfilePayloads.DeleteProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.DeleteProviderProfilePayload.STREAM_CODEC,
                (p, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    mutate(player, () -> MindAIRoutingProfileConfig.deleteProvider(p.profileId()));
                }));
        registrar.playToClient(MindAIProviderProfilePayloads.SyncProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.SyncProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MindAIProviderProfileClientState.applySnapshot(payload)));
        registrar.playToClient(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.TYPE,
                MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MindAIProviderProfileClientState.applyResult(payload)));
    }

    private static void mutate(ServerPlayer player,
                               Supplier<MindAIRoutingProfileConfig.ProviderMutation> change) {
        // Permission is checked before change.get(), so a non-op never reaches upsertProvider or
        // deleteProvider and instead gets a NO_PERMISSION mutation built here.
        MindAIRoutingProfileConfig.ProviderMutation mutation = MindAIProfilePermissionService.canManagePermissions(player)
                ? change.get()
                : new MindAIRoutingProfileConfig.ProviderMutation(false, "NO_PERMISSION", ProviderUiMessage.NO_PERMISSION);
        // The snapshot goes out before the result, so when the result arrives the client already
        // holds the list the change produced. A refused player gets the empty, canManage=false
        // snapshot first.
        sendSnapshot(player);
        PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload(
                mutation.success(), mutation.reasonCode(), mutation.message()));
    }

    private static void sendSnapshot(ServerPlayer player) {
        // A non-op gets an empty list with canManage false rather than no reply, so the editor can
        // show the NO_PERMISSION message.
        if (!MindAIProfilePermissionService.canManagePermissions(player)) {
            PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                    false, ProviderUiMessage.NO_PERMISSION, List.of()));
            return;
        }
        List<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = new ArrayList<>();
        for (MindAIRoutingProfileCatalog.ProviderProfile p : MindAIRoutingProfileConfig.get().providerProfiles().values()) {
            // Only hasApiKey is copied, never the key itself, so the snapshot tells whether a key
            // is stored without sending it.
            profiles.add(new MindAIProviderProfilePayloads.AdminProviderProfile(p.id(), p.displayName(),
                    p.publicModelName(), p.providerPreset(), p.apiUrl(), p.model(), p.hasApiKey()));
        }
        PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                true, ProviderUiMessage.LOADED, profiles));
    }
}
