/*
 * Defines one server-to-client packet holding an entity id and registers its client handler. The
 * handler runs through enqueueWork, looks the id up in the current client world, and swings the
 * main hand of the living entity it finds.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** 灾厄（如 Sieger）的攻击动作同步：客户端让该实体挥动主手，播放它的攻击动画。 */
public final class SiegerAnimationPayloads {
    private SiegerAnimationPayloads() {
    }

    /** Server -> client: the calamity entityId attacks now. */
    public record Attack(int entityId) implements CustomPacketPayload {
        public static final Type<Attack> TYPE = new Type<>(new ResourceLocation("spore_ai", "sieger_attack_animation"));
        public static final StreamCodec<FriendlyByteBuf, Attack> STREAM_CODEC = CustomPacketPayload.codec(
                (attack, buf) -> buf.m_130130_(attack.entityId), buf -> new Attack(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Attack.TYPE, Attack.STREAM_CODEC, (attack, context) -> context.enqueueWork(() -> {
            Minecraft client = Minecraft.m_91087_();
            // Without a loaded world, or when the id is unknown or not a living entity, the packet
            // does nothing.
            if (client.f_91073_ != null && client.f_91073_.m_6815_(attack.entityId()) instanceof LivingEntity entity) {
                entity.m_6674_(InteractionHand.MAIN_HAND);
            }
        }));
    }
}
