/*
 * Per-entity model choices for mind-girl bodies, held in memory and mirrored to a JSON object that
 * maps entity UUID text to a model id. The map is loaded lazily on first use and the whole file is
 * rewritten after every change. Every method that touches the map is synchronized, which also
 * guards the one-time load.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 客户端为单个心智娘实体选的模型。没有单独设定的实体继承客户端自己的选择（OpenModelClient）；
 * 空字符串表示对这个实体关闭模型。保存在 config/spore_ai/mind_appearance.json。
 */
public final class MindAppearanceSelections {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("spore_ai/mind_appearance.json");
    private static Map<UUID, String> choices;

    private MindAppearanceSelections() {
    }

    public static synchronized String selected(UUID entity) {
        String own = choices().get(entity);
        // An entity's own choice wins even when it is empty, so "" switches the model off for that
        // entity whatever the client-wide setting is.
        if (own != null) return own;
        return OpenModelClient.enabled() ? OpenModelClient.selected() : "";
    }

    public static synchronized void choose(UUID entity, String model) {
        // A null model is stored as "", which reads as switched off, not as inheriting.
        choices().put(entity, model == null ? "" : model);
        save();
    }

    /** Drops the entity's own choice, so it follows the client's selection again. */
    public static synchronized void inherit(UUID entity) {
        if (entity != null && choices().remove(entity) != null) save();
    }

    public static String name(HumanoidMindEntity entity) {
        return entity.m_7755_().getString() + " #" + entity.m_20148_().toString().substring(0, 8);
    }

    private static Map<UUID, String> choices() {
        // The file is read only once. Any failure, such as a missing file, bad JSON, a key that is
        // not a UUID or a value that is not a string, leaves an empty map, so no half-read entries
        // survive and the file is not read again.
        if (choices == null) {
            choices = new HashMap<>();
            try {
                JsonObject json = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(entry -> choices.put(UUID.fromString(entry.getKey()), entry.getValue().getAsString()));
            } catch (IOException | RuntimeException missingOrBroken) {
                choices.clear();
            }
        }
        return choices;
    }

    private static void save() {
        JsonObject json = new JsonObject();
        choices.forEach((entity, model) -> json.addProperty(entity.toString(), model));
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Kept for this session.
        }
    }
}
