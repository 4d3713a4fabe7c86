// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (host, not served here): who runs a command, where, with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                              int permissionLevel, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    /** A player running a command with the given permission level (0 = normal, 2 = op, 4 = owner). */
    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this(player.f_8924_, player.m_284548_(), player.m_20182_(), player, permissionLevel, false);
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: delivered to the player source as a system chat message. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // Minecraft also reports to operators and the server log when allowLogging is set; this
        // stub ignores allowLogging, so only a player source hears the message.
        if (!silent && entity instanceof ServerPlayer player) player.m_213846_(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // Minecraft sends the failure styled red; this stub sends it unstyled.
        if (!silent && entity instanceof ServerPlayer player) player.m_213846_(message);
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getPlayer */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }

    /** withLevel */
    public CommandSourceStack m_81327_(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, position, entity, permissionLevel, silent);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int newPermission) {
        return new CommandSourceStack(server, level, position, entity, newPermission, silent);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, true);
    }
}
