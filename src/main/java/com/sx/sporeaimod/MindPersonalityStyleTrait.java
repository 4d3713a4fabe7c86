package com.sx.sporeaimod;

/** An extra style word for a mind (a preset such as 粘人, or the player's own) with its strength 0–100. */
public record MindPersonalityStyleTrait(String name, int strength) {
}
