package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /sporeai dispatch &lt;unit&gt; [count]: the player sends units of the active mind by hand. It goes
 * through the same summon as an AI decision (HiveBrain.executeAction with a unit) and under the
 * same conditions: the mind may act in the world for this player, it is a Proto or a mind girl
 * (meta state 0 or 4), and affection has reached the yandere threshold. The unit must be
 * deployable; the batch (1 to 8) is paid up front.
 */
public final class ManualDispatchCommands {
    private ManualDispatchCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("dispatch")
                .then(Commands.m_82129_("unit", StringArgumentType.greedyString())
                        .executes(ctx -> dispatch(ctx.getSource(), StringArgumentType.getString(ctx, "unit"))));
    }

    /** The argument is a unit id or name, optionally followed by a count: "spore:knight 3". */
    private static int dispatch(CommandSourceStack source, String argument) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String text = argument == null ? "" : argument.trim();
        int count = 1;
        int space = text.lastIndexOf(' ');
        if (space > 0 && text.substring(space + 1).matches("\\d{1,3}")) {
            count = Integer.parseInt(text.substring(space + 1));
            text = text.substring(0, space).trim();
        }
        String unit = SporeEntityCatalog.fuzzyMatchId(text);
        if (unit.isBlank()) {
            source.m_81352_(Component.m_237113_("请指定要派遣的单位，例如 /sporeai dispatch spore:knight 3"));
            return 0;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            source.m_81352_(Component.m_237113_("当前没有可以替你行动的心智。"));
            return 0;
        }
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        int metaState = data.getMetaState(mindId);
        if (metaState != MetamorphosisManager.STATE_NONE && metaState != MetamorphosisManager.STATE_HUMAN) {
            source.m_81352_(Component.m_237113_("心智正处于化形过程中，无法派遣子体。"));
            return 0;
        }
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        if (HivemindAIController.getAffection(player, mindId) < threshold) {
            source.m_81352_(Component.m_237110_("spore_ai.text.5f1f0ead8804", threshold));
            return 0;
        }
        String id = unit.contains(":") ? unit : "spore:" + unit.toLowerCase(Locale.ROOT);
        HiveBrain.INSTANCE.executeAction(player, "REINFORCE", "", id, count, 0, null,
                HiveBrain.INSTANCE.state(player, mindId), null, null, null);
        return 1;
    }
}
