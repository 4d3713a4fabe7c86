package com.sx.sporeaimod;

import net.minecraft.client.gui.screens.Screen;

/**
 * The "War" section of the config: the section's values, with the top-level "coreRaid" section
 * listed among them (AIConfigurationSectionScreen merges it in for "War").
 */
public class WarConfigurationSectionScreen extends AIConfigurationSectionScreen {
    public WarConfigurationSectionScreen(Screen parent) {
        super(parent, "War", false);
    }
}
