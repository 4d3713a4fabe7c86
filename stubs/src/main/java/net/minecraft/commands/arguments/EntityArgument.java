// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (host, not served here): an entity/player selector argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** entity() */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    /** player() */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Entity entity = context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.mayMatchMany()) {
            reader.setCursor(start);
            // For player() this message still says "entity", where Minecraft reports "Only one
            // player is allowed, but the provided selector allows more than one".
            throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
        }
        if (playersOnly && !selector.playersOnly() && !selector.isSelf()) {
            reader.setCursor(start);
            throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }
}
