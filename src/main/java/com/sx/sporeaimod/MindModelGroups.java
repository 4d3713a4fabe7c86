package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 模型分组：OpenModelClient 的 ROOT 里的是心智娘模型，YSM custom 文件夹里的是其它模型。
 */
public final class MindModelGroups {
    public static final String MIND_PREFIX = "mind:";
    public static final String CUSTOM_PREFIX = "custom:";

    private MindModelGroups() {
    }

    public static boolean isMind(String model) {
        return model != null && model.startsWith(MIND_PREFIX);
    }

    /** Only a model that is currently on the list can be chosen. */
    public static boolean selectable(String model) {
        return model != null && !model.isEmpty() && OpenModelClient.models().contains(model);
    }

    public static List<String> filter(List<String> models, boolean mindGroup) {
        return models.stream().filter(model -> isMind(model) == mindGroup)
                .sorted(Comparator.comparing(MindModelGroups::label, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /** The file or folder name without its group prefix and its .ysm / .zip ending. */
    public static String label(String model) {
        String name = model.substring(model.indexOf(':') + 1);
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ysm") || lower.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }
}
