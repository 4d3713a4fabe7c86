// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (host, not served here): holds the levels, players, commands, advancements, tick count and world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Adds a level (new ServerLevel(server, key) does this itself). */
    public synchronized void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** overworld */
    public synchronized ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel */
    public synchronized ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getAllLevels */
    public synchronized Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server itself, in the overworld at spawn, permission 4 */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        Vec3 spawn = overworld == null ? new Vec3(0, 0, 0) : Vec3.m_82539_(overworld.m_220360_());
        return new CommandSourceStack(this, overworld, spawn, null, 4, false);
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    /** Queues a task for the server thread; tick() runs it. Safe from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick, as the host drives it: the tick count and each level's time advance, then queued tasks run. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : m_129785_()) level.tick();
        runTasks();
    }

    /** Runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Saves every level: its time, its entities and its dirty SavedData, to their files. */
    public void saveAll() {
        for (ServerLevel level : m_129785_()) level.save();
    }
}
