package com.sx.sporeaimod;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * 網路孢子智腦控制器
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    
    private static void executeWishCatchAnimal(ServerPlayer player, String animalIdRaw, boolean allowDebt, PlayerMind mind) {
        String cleanId = animalIdRaw.trim().toLowerCase(Locale.ROOT);
        // Ids given without a namespace are read in the "minecraft" namespace.
        if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;
        
        ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
        // The parse result may be null, and a well-formed id must also exist in the entity
        // registry.
        if (loc == null || !BuiltInRegistries.f_256780_.m_7804_(loc)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.cd1fdad6807b", cleanId));
            return;
        }

        int cost = 50; 
        // Points are taken here, before the hunter and prey are created.
        if (!tryDeductPoints(player, cost, allowDebt)) {
            sendSystemFailure(player, Component.m_237110_("spore_ai.text.2a5051d7f0b6", cost));
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        
        String[] hunters = {"spore:scamper", "spore:leaper"};
        String chosenHunter = hunters[ThreadLocalRandom.current().nextInt(hunters.length)];
        EntityType<?> hunterType = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(chosenHunter));
        
        if (hunterType != null) {
            Entity hEntity = hunterType.m_20615_(level);
            if (hEntity instanceof Mob hunter) {
                // The hunter faces opposite to the player's yaw.
                hunter.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                MindIdentityManager.markHelper(hunter, player);
                hunter.m_20049_("spore_courier");
                makeDeliveryProp(hunter);
                hunter.m_21563_().m_24960_(player, 360.0F, 360.0F);
                
                level.m_7967_(hunter);
                spawnEmergeEffect(level, spawnPos, hunter);
                // Drop any older entry for this UUID first, so each hunter is tracked once.
                mind.tempMinions.removeIf(m -> m.entityId.equals(hunter.m_20148_()));
                // The despawn time is absolute game time, 60 ticks (3 seconds) after spawning.
                mind.tempMinions.add(new TempMinion(hunter.m_20148_(), level.m_46467_() + 60L));

                // Either the prey is brought in alive and weakened, or only its remains are dropped
                boolean bringLive = ThreadLocalRandom.current().nextDouble() < 0.7;
                if (bringLive) {
                    EntityType<?> targetType = BuiltInRegistries.f_256780_.m_7745_(loc);
                    if (targetType != null) {
                        Entity tEntity = targetType.m_20615_(level);
                        if (tEntity instanceof LivingEntity targetEntity) {
                            targetEntity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), 0.0f);
                            level.m_7967_(targetEntity);
                            
                            float maxH = targetEntity.m_21233_();
                            // Leaves 30% of max health but never below 1, e.g. max 10 gives 3 and
                            // max 2 gives 1 rather than 0.6.
                            targetEntity.m_21153_(Math.max(1.0F, maxH * 0.3F));
                            // Both effects last 200 ticks (10 seconds); amplifier 4 is level V.
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, false, false, false));
                            targetEntity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, false));
                            
                            level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 20, 0.3, 0.3, 0.3, 0.1);
                            player.m_5661_(Component.m_237115_("spore_ai.text.c7a514b02d5e").m_130940_(ChatFormatting.ITALIC), true);
                        }
                    }
                } else {
                    Item meatDrop = Items.f_42579_;
                    // Plain substring tests on the full id, so a modded id containing one of these
                    // words also matches; the first match wins, otherwise the default item stays.
                    if (cleanId.contains("pig")) meatDrop = Items.f_42485_;
                    else if (cleanId.contains("sheep")) meatDrop = Items.f_42658_;
                    else if (cleanId.contains("chicken")) meatDrop = Items.f_42581_;
                    else if (cleanId.contains("rabbit")) meatDrop = Items.f_42697_;
                    
                    // The upper bound is exclusive: 2 to 4 of the chosen item, and 1 or 2 bones
                    // below.
                    int count = ThreadLocalRandom.current().nextInt(2, 5);
                    ItemStack meatStack = new ItemStack(meatDrop, count);
                    ItemStack boneStack = new ItemStack(Items.f_42500_, ThreadLocalRandom.current().nextInt(1, 3));

                    ItemEntity meatItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, meatStack);
                    ItemEntity boneItem = new ItemEntity(level, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, boneStack);

                    level.m_7967_(meatItem);
                    level.m_7967_(boneItem);
                    level.m_8767_(ParticleTypes.f_123798_, spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_, 40, 0.3, 0.3, 0.3, 0.2);
                    level.m_5594_(null, BlockPos.m_274446_(spawnPos), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5f, 0.5f);
                    
                    player.m_5661_(Component.m_237115_("spore_ai.text.4dc269773531").m_130940_(ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    /**
     * Links a spawned helper's UUID to the game time when it should be removed.
     */
    private static final class TempMinion {
        final UUID entityId; final long despawnTime;
        TempMinion(UUID id, long t) { entityId=id; despawnTime=t; }
    }
}
