// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (host, not served here): where drawing goes; here it collects the drawn text.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    /** Keeps every text drawn through it, in order; the host reads them after a frame. */
    class BufferSource implements MultiBufferSource {
        public final List<GuiGraphics.Text> texts = new ArrayList<>();

        /** Ends the batch; collected text stays readable. */
        public void m_109911_() {
        }
    }
}
