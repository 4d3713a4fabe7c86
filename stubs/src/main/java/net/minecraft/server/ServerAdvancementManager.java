// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager (host, not served here): the server's advancements by id; the host adds them.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();

    public synchronized void add(Advancement advancement) {
        byId.put(advancement.m_138327_(), advancement);
    }

    /** getAdvancement */
    public synchronized Advancement m_136041_(ResourceLocation id) {
        return byId.get(id);
    }
}
