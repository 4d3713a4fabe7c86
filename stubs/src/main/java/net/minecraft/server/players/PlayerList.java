// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (host, not served here): the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins (the host calls this). */
    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** A player leaves (the host calls this). */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return List.copyOf(players);
    }

    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** broadcastSystemMessage: to every player, on the action bar when overlay is set */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) {
            if (overlay) p.m_5661_(message, true); else p.m_213846_(message);
        }
    }
}
