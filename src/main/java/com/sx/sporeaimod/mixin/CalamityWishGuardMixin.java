/*
 * Guards calamity wishes by running at the head of HivemindAIController.executeWishCalamity and
 * cancelling it with an empty result in two cases. The first is when the player's active mind is
 * still on calamity cooldown in HiveWorldData. The second is when a living mob of the requested
 * type, owned by the player as a helper, is already nearby. Any other input, including ids that
 * cannot be resolved to a registered entity type, lets the original method run.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityDeploymentService;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.SporeEntityCatalog;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HivemindAIController.class,remap = false)
public abstract class CalamityWishGuardMixin {

    @Inject(method = "executeWishCalamity", at = @At("HEAD"), cancellable = true)
    private static void sporeai$preventDuplicateCalamity(ServerPlayer player, String calamityId, boolean allowOverdraft, boolean playerChatOrigin, CallbackInfoReturnable<CalamityDeploymentService.Runtime.Result> cir) {
        // Null or blank input is left for the original method to handle.
        if (player == null || calamityId == null || calamityId.isBlank()) return;

        // Cooldown applies only when an active mind resolves; with none, the duplicate check still
        // runs.
        UUID mindUuid = MindIdentityManager.resolveActiveMind(player);
        if (mindUuid != null) {
            long now = player.m_284548_().m_46467_();
            HiveWorldData hiveData = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
            long cooldownUntil = hiveData.getCalamityCooldownUntil(mindUuid);
            if (now < cooldownUntil) {
                // Remaining ticks rounded up to whole seconds
                long remainingSeconds = Math.max(1L, (cooldownUntil - now + 19L) / 20L);
                player.m_5661_(Component.m_237110_(
                                "spore_ai.text.d13f32915f96", new Object[]{remainingSeconds})
                        .m_130940_(ChatFormatting.ITALIC), true);
                // Setting a return value on this cancellable injection skips the original method
                // body.
                cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
                return;
            }
        }

        String cleanId = SporeEntityCatalog.fuzzyMatchId(calamityId);
        if (cleanId == null || cleanId.isBlank()) return;
        cleanId = cleanId.trim().toLowerCase(Locale.ROOT);

        // Generic answers such as "yes" fall back to the sieger type.
        if (cleanId.equals("true") || cleanId.equals("yes") || cleanId.equals("calamity") || cleanId.contains("灾厄")) {
            cleanId = "spore:sieger";
        }
        // A bare id like "sieger" becomes "spore:sieger".
        if (!cleanId.contains(":")) {
            cleanId = "spore:" + cleanId;
        }

        ResourceLocation rl = ResourceLocation.m_135820_(cleanId);
        // Unparseable or unregistered ids are left to the original method.
        if (rl == null || !BuiltInRegistries.f_256780_.m_7804_(rl)) return;

        // The player's bounding box is grown by 128 blocks on every side.
        AABB searchBox = player.m_20191_().m_82400_(128.0);
        boolean alreadyActive = player.m_284548_().m_6443_(Mob.class, searchBox,
                e -> {
                    ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
                    // Only living mobs of exactly this type owned by this player count, so other
                    // players' mobs never block the wish.
                    return key != null && key.equals(rl) && e.m_6084_() && MindIdentityManager.isOwnedHelper(e, player);
                }).stream().findAny().isPresent();

        if (!alreadyActive) return;

        Component name = SporeEntityCatalog.displayName(cleanId);
        player.m_5661_(Component.m_237110_(
                        "spore_ai.text.225d32b44e7c", new Object[]{name})
                .m_130940_(ChatFormatting.ITALIC), true);
        cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
    }
}
