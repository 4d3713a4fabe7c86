package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a mind's style traits and advanced script, on the client before saving and on the server
 * before storing: at most 6 traits, each named by 1–16 letters, digits, spaces, '-', '_' or '·' with
 * a strength 0–100 and no name twice (ignoring case); a one-line script of at most 160 characters
 * without control or formatting codes. Names and script are normalised (trimmed, runs of whitespace
 * made one space).
 */
public final class MindPersonalityCustomizationRules {
    public static final int MAX_STYLE_TRAITS = 6;
    public static final int MAX_STYLE_NAME_LENGTH = 16;
    public static final int MAX_ADVANCED_SCRIPT_LENGTH = 160;

    public enum Error {
        NONE,
        INVALID_STYLE_TRAIT,
        TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT,
        INVALID_ADVANCED_SCRIPT
    }

    /** styleTraits and advancedScript are the normalised values (to be saved when valid). */
    public record Validation(boolean valid, Error error, List<MindPersonalityStyleTrait> styleTraits,
                             String advancedScript) {
    }

    private MindPersonalityCustomizationRules() {
    }

    public static String normalizeStyleName(String raw) {
        return collapse(raw);
    }

    public static Validation validate(List<MindPersonalityStyleTrait> traits, String advancedScript) {
        List<MindPersonalityStyleTrait> clean = new ArrayList<>();
        String script = collapse(advancedScript);
        List<MindPersonalityStyleTrait> input = traits == null ? List.of() : traits;
        if (input.size() > MAX_STYLE_TRAITS) return fail(Error.TOO_MANY_STYLE_TRAITS, clean, script);
        Set<String> seen = new HashSet<>();
        for (MindPersonalityStyleTrait trait : input) {
            if (trait == null) return fail(Error.INVALID_STYLE_TRAIT, clean, script);
            String name = normalizeStyleName(trait.name());
            if (!validName(name) || trait.strength() < 0 || trait.strength() > 100) {
                return fail(Error.INVALID_STYLE_TRAIT, clean, script);
            }
            if (!seen.add(name.toLowerCase(Locale.ROOT))) return fail(Error.DUPLICATE_STYLE_TRAIT, clean, script);
            clean.add(new MindPersonalityStyleTrait(name, trait.strength()));
        }
        if (script.codePointCount(0, script.length()) > MAX_ADVANCED_SCRIPT_LENGTH
                || script.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§')) {
            return fail(Error.INVALID_ADVANCED_SCRIPT, clean, script);
        }
        return new Validation(true, Error.NONE, List.copyOf(clean), script);
    }

    private static boolean validName(String name) {
        int length = name.codePointCount(0, name.length());
        return length >= 1 && length <= MAX_STYLE_NAME_LENGTH
                && name.codePoints().allMatch(c -> Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '·');
    }

    private static Validation fail(Error error, List<MindPersonalityStyleTrait> traits, String script) {
        return new Validation(false, error, List.copyOf(traits), script);
    }

    private static String collapse(String raw) {
        return raw == null ? "" : raw.strip().replaceAll("\\s+", " ");
    }
}
