// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarrationElementOutput (host, not served here): narration target; nothing is narrated here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
