/*
 * Tracks which model the client picked for itself and lists the models found on disk. Two folders
 * are scanned into one list of prefixed ids, mind models ahead of custom ones; the list is built
 * on first use and replaced only by reload. The enabled flag and the selected id are read from a
 * JSON file on the first accessor call and written back after every change. All public methods are
 * synchronized on the class, so the lazy load, the changes and the save never interleave.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 客户端自己的模型选择与可用模型列表。模型来自两个文件夹：本模组的 ROOT（心智娘模型）与
 * Yes Steve Model 的 custom 文件夹（其它模型）；文件夹、.ysm 与 .zip 都算一个模型。
 * 模型 ID 为 "mind:名字" 或 "custom:名字"。选择与开关保存在 config/spore_ai/open_model.json。
 */
public final class OpenModelClient {
    public static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("spore_ai/models");
    private static final Path CUSTOM = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom");
    private static final Path STATE = FMLPaths.CONFIGDIR.get().resolve("spore_ai/open_model.json");

    /**
     * Stays null until the first models() or reload() call; reload replaces it with an
     * unmodifiable copy, so callers never see a half-built list.
     */
    private static List<String> models;
    /**
     * Set before the file is read, so a missing or broken file is tried only once per session and
     * later calls keep the in-memory values.
     */
    private static boolean stateLoaded;
    private static boolean enabled;
    private static String selected = "";

    private OpenModelClient() {
    }

    public static synchronized boolean enabled() {
        loadState();
        return enabled;
    }

    public static synchronized void enabled(boolean value) {
        loadState();
        enabled = value;
        saveState();
    }

    public static synchronized String selected() {
        loadState();
        return selected;
    }

    /** Picks the client's own model and switches it on; a blank id switches it off. */
    public static synchronized void choose(String model) {
        loadState();
        selected = model == null ? "" : model;
        // Blank and enabled go together: choose("custom:a") switches the model on, while
        // choose(null) or choose("") stores "" and switches it off.
        enabled = !selected.isEmpty();
        saveState();
    }

    /** The models found at the last (re)load, mind models first, each group by name. */
    public static synchronized List<String> models() {
        if (models == null) reload();
        return models;
    }

    public static synchronized void reload() {
        List<String> found = new ArrayList<>();
        scan(ROOT, MindModelGroups.MIND_PREFIX, found);
        scan(CUSTOM, MindModelGroups.CUSTOM_PREFIX, found);
        models = List.copyOf(found);
    }

    private static void scan(Path folder, String prefix, List<String> into) {
        // A missing folder contributes nothing, and the other folder's models are still listed.
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> entries = Files.list(folder)) {
            entries.filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        // Names starting with a dot are skipped; the extension test uses the
                        // lower-cased name, so "A.YSM" counts, but the id keeps the file name's
                        // original case.
                        return !name.startsWith(".") && (Files.isDirectory(path) || name.endsWith(".ysm") || name.endsWith(".zip"));
                    })
                    .map(path -> prefix + path.getFileName())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(into::add);
        } catch (IOException unreadable) {
            // An unreadable folder simply offers no models.
        }
    }

    private static void loadState() {
        if (stateLoaded) return;
        stateLoaded = true;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(STATE, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "enabled" key reads as false, and a missing "selected" key reads as ""; a
            // read, parse or type error resets both in the catch below.
            enabled = json.has("enabled") && json.get("enabled").getAsBoolean();
            selected = json.has("selected") ? json.get("selected").getAsString() : "";
        } catch (IOException | RuntimeException missingOrBroken) {
            enabled = false;
            selected = "";
        }
    }

    private static void saveState() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("selected", selected);
        try {
            // Creates the parent folder first so the very first save on a fresh config directory
            // can succeed.
            Files.createDirectories(STATE.getParent());
            Files.writeString(STATE, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The choice still holds for this session.
        }
    }
}
