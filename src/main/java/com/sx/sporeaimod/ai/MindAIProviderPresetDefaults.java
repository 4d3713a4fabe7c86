/*
 * Maps a provider preset key to its default chat-completions endpoint and default model name. Both
 * lookups normalise the key the same way through key(), so an unknown, blank or null preset falls
 * through to the default branch of each switch.
 */
package com.sx.sporeaimod.ai;

import java.util.Locale;

/**
 * Default chat-completions endpoint and model of each provider preset (lower-case preset key, as
 * the AI setup screen names them). Unknown keys get the DeepSeek values.
 */
public final class MindAIProviderPresetDefaults {
    private MindAIProviderPresetDefaults() {
    }

    public static String apiUrl(String preset) {
        // Matching ignores case and surrounding spaces, so a padded, mixed-case key picks the same
        // branch as its lower-case form.
        return switch (key(preset)) {
            case "zhipu" -> "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case "volcengine" -> "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
            case "openai" -> "https://api.openai.com/v1/chat/completions";
            case "gemini" -> "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
            case "qwen" -> "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            default -> "https://api.deepseek.com/chat/completions";
        };
    }

    public static String model(String preset) {
        // Uses the same keys as apiUrl; a preset added to only one of the two switches gets the
        // default from the other.
        return switch (key(preset)) {
            case "zhipu" -> "glm-5.2";
            case "volcengine" -> "doubao-seed-character-260628";
            case "openai" -> "gpt-5-mini";
            case "gemini" -> "gemini-3.7-flash";
            case "qwen" -> "qwen-plus";
            default -> "deepseek-chat";
        };
    }

    private static String key(String preset) {
        // Null becomes the empty string, which no case matches, so it takes the default.
        return preset == null ? "" : preset.trim().toLowerCase(Locale.ROOT);
    }
}
