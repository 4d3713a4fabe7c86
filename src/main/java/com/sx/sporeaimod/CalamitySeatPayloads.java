/*
 * Defines the Seat network payload, which carries an entity id, a UUID and a humanoid flag, and
 * registers it to travel in both directions. Each received payload is handled on the main thread:
 * on the server it goes to SporeRideManager.acceptHeadSeat with the sending player, and on the
 * client it goes to clientHeadSeat.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CalamitySeatPayloads {
    public record Seat(int entityId, UUID uuid, boolean humanoid) implements CustomPacketPayload {
        public static final Type<Seat> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "calamity_head_seat"));
        /**
         * The reader must take fields in the same order the writer puts them, which is entity id,
         * then UUID, then the humanoid flag.
         */
        public static final StreamCodec<FriendlyByteBuf, Seat> CODEC = CustomPacketPayload.codec(
                (seat, buf) -> { buf.m_130130_(seat.entityId); buf.m_130077_(seat.uuid); buf.writeBoolean(seat.humanoid); },
                buf -> new Seat(buf.m_130242_(), buf.m_130259_(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // The handler is queued with enqueueWork, and the kind of player in the context decides
        // which side handles the seat.
        registrar.playBidirectional(Seat.TYPE, Seat.CODEC, (seat, context) -> context.enqueueWork(() -> {
            Player rawPlayer = context.player();
            if (rawPlayer instanceof ServerPlayer player) {
                SporeRideManager.acceptHeadSeat(player, seat);
            } else {
                SporeRideManager.clientHeadSeat(seat);
            }
        }));
    }
}
