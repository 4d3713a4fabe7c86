package com.sx.sporeaimod.ai;

/**
 * A mind's chosen provider and request profile ids. A blank id inherits the global setting
 * (HiveConfig's API URL, model and key; the request plan's own limits).
 */
public record MindAIRoutingSelection(String providerProfileId, String requestProfileId) {
    public static final MindAIRoutingSelection INHERIT = new MindAIRoutingSelection("", "");

    public MindAIRoutingSelection {
        providerProfileId = providerProfileId == null ? "" : providerProfileId.trim();
        requestProfileId = requestProfileId == null ? "" : requestProfileId.trim();
    }

    public boolean inheritsAll() {
        return providerProfileId.isEmpty() && requestProfileId.isEmpty();
    }
}
