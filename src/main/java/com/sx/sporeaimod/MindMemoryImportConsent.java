package com.sx.sporeaimod;

import java.util.UUID;

/**
 * The player's yes to one reviewed import: valid once, only for the preview and mode it was given
 * for, and never after the confirm screen was cancelled.
 */
public final class MindMemoryImportConsent {
    private final UUID previewId;
    private final MindMemoryImportRules.Mode mode;
    private boolean cancelled, used;

    public MindMemoryImportConsent(UUID previewId, MindMemoryImportRules.Mode mode) {
        this.previewId = previewId;
        this.mode = mode;
    }

    public UUID previewId() { return previewId; }
    public MindMemoryImportRules.Mode mode() { return mode; }

    public void cancel() { cancelled = true; }

    /** True at most once: when the screen still shows this preview, in this mode, and is idle. */
    public boolean confirm(UUID currentPreview, MindMemoryImportRules.Mode currentMode, boolean busy) {
        if (cancelled || used || busy || previewId == null || !previewId.equals(currentPreview)
                || mode != currentMode) return false;
        used = true;
        return true;
    }
}
