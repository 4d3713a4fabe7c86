package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure layout math for scrollable text panels: rows, scroll clamping, thumb and on-screen boxes.
 */
public final class MindTextViewport {
    public record Layout(List<Row> rows, int height) {
    }

    /** Line number {@code line} of block number {@code block}, placed at {@code y} in content space. */
    public record Row(int block, int line, int y) {
    }

    public record Thumb(int top, int height) {
    }

    public record Box(int x, int y, int width, int height) {
    }

    // The thumb never gets shorter than this, so it stays grabbable over long content.
    private static final int MIN_THUMB = 8;

    private MindTextViewport() {
    }

    /**
     * Stacks the blocks' lines top to bottom; {@code gap} pixels separate consecutive non-empty
     * blocks. Two blocks of 2 and 1 lines at height 9 with gap 3 give rows at 0, 9, 21 and height 30.
     */
    public static Layout layout(List<Integer> lineCounts, int lineHeight, int gap) {
        List<Row> rows = new ArrayList<>();
        int y = 0;
        for (int block = 0; block < lineCounts.size(); block++) {
            int count = Math.max(0, lineCounts.get(block));
            if (count == 0) {
                continue;
            }
            if (!rows.isEmpty()) {
                y += gap;
            }
            for (int line = 0; line < count; line++) {
                rows.add(new Row(block, line, y));
                y += lineHeight;
            }
        }
        return new Layout(List.copyOf(rows), y);
    }

    /** Clamps a requested offset to 0..(content - viewport); content that fits always gives 0. */
    public static int scroll(int requested, int contentHeight, int viewportHeight) {
        int max = Math.max(0, contentHeight - viewportHeight);
        return Math.max(0, Math.min(max, requested));
    }

    /**
     * Thumb size is proportional to the visible share of the content; its top moves from 0 to the
     * bottom of the track as the scroll goes from 0 to its maximum.
     */
    public static Thumb thumb(int contentHeight, int viewportHeight, int scroll) {
        if (viewportHeight <= 0) {
            return new Thumb(0, 0);
        }
        if (contentHeight <= viewportHeight) {
            return new Thumb(0, viewportHeight);
        }
        int height = Math.min(viewportHeight, Math.max(MIN_THUMB,
                (int) ((long) viewportHeight * viewportHeight / contentHeight)));
        int max = contentHeight - viewportHeight;
        int top = (int) ((long) (viewportHeight - height) * scroll(scroll, contentHeight, viewportHeight) / max);
        return new Thumb(top, height);
    }

    /**
     * Keeps a box on a screen of the given size: the size is capped at the screen, then the
     * position is pushed back inside. A 100 wide box at x 250 on a 300 wide screen moves to 200.
     */
    public static Box box(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        int w = Math.max(0, Math.min(width, screenWidth));
        int h = Math.max(0, Math.min(height, screenHeight));
        int bx = Math.max(0, Math.min(x, screenWidth - w));
        int by = Math.max(0, Math.min(y, screenHeight - h));
        return new Box(bx, by, w, h);
    }
}
