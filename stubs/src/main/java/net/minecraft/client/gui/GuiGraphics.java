// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (host, not served here): nothing is drawn; every text goes to the buffer source's list, fills are ignored.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawn text at its left edge (centred texts are recorded where they start). */
    public record Text(String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Everything drawn through this buffer source so far, also by other graphics sharing it. */
    public List<Text> texts() {
        return bufferSource.texts;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        scissors.push(new int[] {minX, minY, maxX, maxY});
    }

    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** Returns the x just past the text, as the real call does. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        bufferSource.texts.add(new Text(text, x, y, color));
        return x + font.m_92895_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        return m_280056_(font, plain.toString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** Wraps to width and draws the lines one font line apart. */
    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }
}
