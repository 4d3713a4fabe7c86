package com.sx.sporeaimod.ai;

import java.util.Map;

/**
 * The messages the server sends with provider-profile snapshots and mutation results. Each known
 * message has a translation key the client shows instead; any other text is shown as sent.
 */
public final class ProviderUiMessage {
    public static final String LOADED = "Provider Profile 已同步。";
    public static final String SAVED = "Provider Profile 已保存。";
    public static final String DELETED = "Provider Profile 已删除。";
    public static final String NOT_FOUND = "Provider Profile 不存在。";
    public static final String INVALID_ID = "Profile ID 无效，只允许 1–64 位字母、数字、点、下划线或短横线。";
    public static final String INVALID_FIELDS = "名称、API URL（http/https）和模型不能为空。";
    public static final String API_KEY_REQUIRED = "新建 Provider Profile 必须填写 API Key。";
    public static final String NO_PERMISSION = "只有 OP 可以管理 Provider Profile。";
    public static final String SAVE_FAILED = "Provider Profile 配置文件写入失败。";

    private static final Map<String, String> KEYS = Map.of(
            LOADED, "spore_ai.provider_ui.loaded",
            SAVED, "spore_ai.provider_ui.saved",
            DELETED, "spore_ai.provider_ui.deleted",
            NOT_FOUND, "spore_ai.provider_ui.not_found",
            INVALID_ID, "spore_ai.provider_ui.invalid_id",
            INVALID_FIELDS, "spore_ai.provider_ui.invalid_fields",
            API_KEY_REQUIRED, "spore_ai.provider_ui.api_key_required",
            NO_PERMISSION, "spore_ai.provider_ui.no_permission",
            SAVE_FAILED, "spore_ai.provider_ui.save_failed");

    private ProviderUiMessage() {
    }

    /** The translation key of a known server message, or null. */
    public static String keyFor(String message) {
        return message == null ? null : KEYS.get(message);
    }
}
