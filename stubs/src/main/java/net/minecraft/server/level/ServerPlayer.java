// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (host, not served here): a player on the server with its connection, advancements, respawn point and open menu; titles sent to it are read back from its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private final PlayerAdvancements advancements;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private String language = "en_us";

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements(this);
    }

    /** The host's part of the connection: the client is told when the server closes the menu. */
    public Runnable clientMenuClosed = () -> {
    };

    /** tick: as Minecraft's, the open menu's changes go to the client, and a menu no longer valid closes. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) m_6915_();
    }

    /** closeContainer: the client's screen closes and the menu is removed */
    @Override
    public void m_6915_() {
        clientMenuClosed.run();
        doCloseContainer();
    }

    /** doCloseContainer: the menu is removed (its carried stack goes back) and the inventory menu is open again */
    public void doCloseContainer() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    /** Forge's client language code, e.g. "en_us". */
    public String getLanguage() { return language; }

    private int permissionLevel;
    /** hasPermissions: the player's op level (0 = normal, 2 = op) is at least level. */
    public boolean m_20310_(int level) { return permissionLevel >= level; }
    /** The host sets the player's op level. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** getAdvancements */
    public PlayerAdvancements m_8960_() { return advancements; }

    /** getRespawnPosition: null until one is set. */
    public BlockPos m_8961_() { return respawnPosition; }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    /** teleportTo(level, x, y, z, yRot, xRot) */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_264318_(level, x, y, z, Set.of(), yRot, xRot);
    }

    /** Title and subtitle texts sent to this player, oldest first. */
    public List<Component> titleMessages() {
        List<Component> out = new ArrayList<>();
        for (Packet packet : f_8906_.sentPackets()) {
            if (packet instanceof ClientboundSetTitleTextPacket title) {
                out.add(title.text());
            } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
                out.add(subtitle.text());
            }
        }
        return out;
    }
}
