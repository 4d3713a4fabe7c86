package com.sx.sporeaimod.ai;

/** World actions a player's text asks for, as detected by PromptRouter. */
public enum AIActionCapability {
    SUMMON,
    CALAMITY,
    ENCHANT,
    RECALL,
    CEASEFIRE
}
