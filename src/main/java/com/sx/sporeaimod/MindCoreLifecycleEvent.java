package com.sx.sporeaimod;

import java.util.UUID;

/** What a core's destruction did to its mind: lives left, or permanent death. */
public record MindCoreLifecycleEvent(UUID mindId, boolean permanentlyDead, int remainingLives) {
}
