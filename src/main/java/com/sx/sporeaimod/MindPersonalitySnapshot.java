package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * What a player sees of a mind's personality. replyColor is null when the mind uses the global
 * colour. affectionStage is this player's stage with the mind; bodyStage names the body's state
 * (DEAD, DORMANT, RECOVERY, UNLOADED mean no usable body); humanForm: the mind girl form.
 */
public record MindPersonalitySnapshot(UUID mindId, String mindName, String shortId, long revision,
                                      MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                                      String advancedScript, HiveConfig.MindReplyColor replyColor,
                                      boolean archived, boolean editable,
                                      MindPersonalitySavedData.LegacyImportState legacyImportState,
                                      String affectionStage, String bodyStage, boolean humanForm) {
    public MindPersonalitySnapshot {
        styleTraits = List.copyOf(styleTraits);
    }

    /** The legacy text can be imported or dismissed by this player now. */
    public boolean legacyImportAvailable() {
        return editable && legacyImportState == MindPersonalitySavedData.LegacyImportState.AVAILABLE;
    }
}
