package com.sx.sporeaimod;

/**
 * How a body stage moves on when a cocoon hatches.
 */
public final class MindBodyPresentation {
    private MindBodyPresentation() {
    }

    /** Hatching the first cocoon gives the humanoid body; a later stage is never set back. */
    public static MindBodyStage afterFirstCocoon(MindBodyStage previous) {
        if (previous == null || previous.ordinal() < MindBodyStage.HUMANOID.ordinal()) {
            return MindBodyStage.HUMANOID;
        }
        return previous;
    }
}
