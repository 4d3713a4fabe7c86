/*
 * Splits byte payloads into numbered frames of at most 8192 bytes and sends them in either
 * direction over one payload type. The client sends operation frames to the server, and the server
 * answers with REPLY frames. Each Frame is validated in its compact constructor, both when it is
 * built for sending and when it is decoded. On the client, one shared inbox is told about each
 * request before its frames go out, collects incoming REPLY frames, and hands finished replies out
 * through poll.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Chunked memory-file frames exchanged between client and server. */
public final class MindMemoryPayloads {
    public static final int SNAPSHOT = 0;
    public static final int MERGE = 1;
    public static final int REPLACE = 2;
    public static final int COMMIT = 3;
    public static final int CANCEL = 4;
    public static final int REPLY = 6;
    /**
     * Single client-side inbox shared by sendToServer, the client receive handler, poll and
     * clearClientState.
     */
    private static final MindMemoryInbox CLIENT = new MindMemoryInbox();

    private MindMemoryPayloads() {}

    public record Frame(UUID request, UUID mind, int operation, int index, int total, byte[] data)
            implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(new ResourceLocation(
                "spore_ai", "mind_memory_frame"));
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC =
                CustomPacketPayload.codec((f, b) -> {
                    b.m_130077_(f.request); b.m_130077_(f.mind); b.m_130130_(f.operation);
                    b.m_130130_(f.index); b.m_130130_(f.total);
                    b.m_130087_(f.data);
                }, b -> new Frame(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.m_130242_(),
                        b.m_130242_(), b.m_130101_(8192)));
        public Frame {
            // Valid frames have a total of 1 to 33 and an index below that total; anything else,
            // including an operation above REPLY, raises invalid_file.
            if (request == null || mind == null || operation < 0 || operation > REPLY || index < 0
                    || total < 1 || total > 33 || index >= total || data == null
                    || data.length > 8192) throw new MindMemoryFailure("invalid_file");
            // The array is cloned so later changes to the caller's buffer cannot alter a built
            // frame.
            data = data.clone();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        // Server frames are handled in enqueued work, and senders that are not a ServerPlayer are
        // ignored.
        registrar.playToServer(Frame.TYPE, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) MindMemoryServer.receive(player, frame);
        }));
        registrar.playToClient(Frame.TYPE, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> {
            // The client keeps only REPLY frames and stamps each one with the current millisecond
            // time.
            if (frame.operation() == REPLY) CLIENT.accept(frame.request(), frame.mind(),
                    frame.index(), frame.total(), frame.data(), System.currentTimeMillis());
        }));
    }

    private static void frames(UUID request, UUID mind, int op, byte[] data,
                               Consumer<Frame> send) {
        // 266240 bytes is 32.5 frames of 8192, so any accepted payload needs at most 33 frames,
        // matching the constructor's limit.
        if (data.length > 266240) throw new MindMemoryFailure("too_large");
        // Rounds up and never goes below one, so an empty array is sent as a single empty frame,
        // and 8193 bytes becomes frames of 8192 and 1.
        int count = Math.max(1, (data.length + 8192 - 1) / 8192);
        for (int i = 0; i < count; i++) {
            send.accept(new Frame(request, mind, op, i, count,
                    Arrays.copyOfRange(data, i * 8192, Math.min(data.length, (i + 1) * 8192))));
        }
    }

    public static void sendToServer(UUID request, UUID mind, int op, byte[] data) {
        // The request is registered with the client inbox before any frame is sent.
        CLIENT.begin(request, mind);
        frames(request, mind, op, data, PacketDistributor::sendToServer);
    }

    public static void reply(ServerPlayer player, UUID request, UUID mind,
                             MindMemoryWire.Reply reply) {
        // The encoded reply is chunked the same way under REPLY and sent to a single player.
        frames(request, mind, REPLY, MindMemoryWire.encodeReply(reply),
                f -> PacketDistributor.sendToPlayer(player, f));
    }
    public static MindMemoryWire.Reply poll() { return CLIENT.poll(); }
    public static void clearClientState() { CLIENT.clear(); }
}
