package com.sx.sporeaimod;

import java.util.Objects;

/**
 * 摇柄方向的本地选择。玩家可以在开工前自行切换；服务器报告正在工作、或目标摇柄换了位置时，以服务器的方向为准。
 */
public final class MindCrankDirectionSelection {
    private boolean backwards;
    private boolean synced;
    private Long primaryPos;

    public boolean backwards() {
        return backwards;
    }

    public void toggle() {
        backwards = !backwards;
    }

    /** primaryPos is the packed block position of the crank, or null when there is none. */
    public void reconcile(Long primaryPos, boolean serverBackwards, boolean working) {
        if (!synced || working || !Objects.equals(primaryPos, this.primaryPos)) {
            backwards = serverBackwards;
        }
        synced = true;
        this.primaryPos = primaryPos;
    }
}
