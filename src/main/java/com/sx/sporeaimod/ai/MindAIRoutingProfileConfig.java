/*
 * Loads, caches and rewrites the server's JSON profile catalogue. get() and reload() fill a static
 * cached catalogue. upsertProvider and deleteProvider build a new catalogue from the cached one
 * and hand it to write(), which serialises it through a temporary file and makes it the cache only
 * once the file is in place. The public methods that touch the cache or the file are synchronized
 * on the class, so edits and reloads cannot interleave. Provider edits carry request profiles over
 * unchanged.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;

/**
 * The server's profile catalogue, kept in config/spore_ai-ai-profiles.json:
 * <pre>
 * {"providerProfiles": {"&lt;id&gt;": {"displayName", "publicModelName", "providerPreset", "apiUrl", "model", "apiKey"}},
 *  "requestProfiles":  {"&lt;id&gt;": {"displayName", "maxOutputTokensCap"}}}
 * </pre>
 * Provider profiles are also written here by the in-game editor (ops); request profiles are edited in
 * the file and picked up by /sporemind ai reload. A missing file is an empty catalogue.
 */
public final class MindAIRoutingProfileConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String FILE_NAME = "spore_ai-ai-profiles.json";
    /**
     * matches() tests the whole id, so an id with a space or more than 64 characters fails.
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    /** The outcome of an editor change; message is one of ProviderUiMessage's. */
    public record ProviderMutation(boolean success, String reasonCode, String message) {
        static ProviderMutation fail(String reasonCode, String message) {
            return new ProviderMutation(false, reasonCode, message);
        }
    }

    /**
     * Null until the first get() or reload(); every later path sets it, so it never returns to
     * null.
     */
    private static MindAIRoutingProfileCatalog catalog;

    private MindAIRoutingProfileConfig() {
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** 1–64 letters, digits, '.', '_' or '-'. */
    public static boolean isValidProfileId(String id) {
        return id != null && PROFILE_ID.matcher(id).matches();
    }

    /** The current catalogue, read from the file on first use. */
    public static synchronized MindAIRoutingProfileCatalog get() {
        // Later calls return the cache, so hand edits to the file show up only after reload().
        return catalog != null ? catalog : reload();
    }

    /** Reads the file again. A file that cannot be read keeps the previous catalogue. */
    public static synchronized MindAIRoutingProfileCatalog reload() {
        Path path = file();
        // A missing file resets the cache to empty even after an earlier load, whereas a read or
        // parse failure keeps the old cache.
        if (!Files.exists(path)) {
            catalog = MindAIRoutingProfileCatalog.EMPTY;
            return catalog;
        }
        try {
            // A non-object root makes getAsJsonObject throw, and malformed JSON also throws a
            // RuntimeException; both land in the catch.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object(root, "providerProfiles").entrySet()) {
                // Bad entries are skipped one at a time, so one invalid id does not drop the rest.
                if (!isValidProfileId(e.getKey()) || !e.getValue().isJsonObject()) {
                    LOGGER.warn("Skipping provider profile '{}' in {}", e.getKey(), path);
                    continue;
                }
                JsonObject p = e.getValue().getAsJsonObject();
                // Missing or non-primitive fields become empty strings through text(); the preset
                // is stored in its normalised form.
                providers.put(e.getKey(), new MindAIRoutingProfileCatalog.ProviderProfile(e.getKey(),
                        text(p, "displayName"), text(p, "publicModelName"), normalizePreset(text(p, "providerPreset")),
                        text(p, "apiUrl"), text(p, "model"), text(p, "apiKey")));
            }
            Map<String, MindAIRoutingProfileCatalog.RequestProfile> requests = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object(root, "requestProfiles").entrySet()) {
                if (!isValidProfileId(e.getKey()) || !e.getValue().isJsonObject()) {
                    LOGGER.warn("Skipping request profile '{}' in {}", e.getKey(), path);
                    continue;
                }
                JsonObject r = e.getValue().getAsJsonObject();
                // A non-numeric cap makes getAsInt throw, which aborts the whole reload and keeps
                // the previous catalogue. Negative caps are clamped, e.g. -50 becomes 0, meaning
                // no cap.
                int cap = r.has("maxOutputTokensCap") ? r.get("maxOutputTokensCap").getAsInt() : 0;
                requests.put(e.getKey(), new MindAIRoutingProfileCatalog.RequestProfile(e.getKey(),
                        text(r, "displayName"), Math.max(0, cap)));
            }
            // The constructor copies both maps into sorted maps, so the file's entry order is not
            // kept.
            catalog = new MindAIRoutingProfileCatalog(providers, requests);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}: {}", path, e.toString());
            // Only a failure on the first load falls back to empty; later failures keep serving
            // the last good catalogue.
            if (catalog == null) catalog = MindAIRoutingProfileCatalog.EMPTY;
        }
        return catalog;
    }

    /**
     * Creates or replaces a provider profile. A blank apiKey keeps the stored key of an existing
     * profile; a new profile needs one. The caller checks the player's right to manage profiles.
     */
    public static synchronized ProviderMutation upsertProvider(String id, String displayName, String publicModelName,
                                                               String preset, String apiUrl, String apiKey, String model) {
        // The id is trimmed before validation, so " a.b " is stored as "a.b".
        String cleanId = id == null ? "" : id.trim();
        if (!isValidProfileId(cleanId)) return ProviderMutation.fail("INVALID_REQUEST", ProviderUiMessage.INVALID_ID);
        // Fields are trimmed and cut to a fixed length before any check, e.g. a 600-character URL
        // is cut to 512 and must then still parse as an http(s) URL with a host.
        String name = clip(displayName, 128);
        String url = clip(apiUrl, 512);
        String cleanModel = clip(model, 256);
        if (name.isEmpty() || cleanModel.isEmpty() || !isHttpUrl(url)) {
            return ProviderMutation.fail("INVALID_REQUEST", ProviderUiMessage.INVALID_FIELDS);
        }
        // This may read the file on first use. Because the class lock is held, nothing else can
        // change the cache between here and write().
        MindAIRoutingProfileCatalog current = get();
        MindAIRoutingProfileCatalog.ProviderProfile old = current.provider(cleanId);
        String key = clip(apiKey, 1024);
        // An empty key means "keep the stored one", so this method cannot clear the key of an
        // existing profile.
        if (key.isEmpty()) {
            if (old == null || !old.hasApiKey()) {
                return ProviderMutation.fail("API_KEY_REQUIRED", ProviderUiMessage.API_KEY_REQUIRED);
            }
            key = old.apiKey();
        }
        // The change is made on a mutable copy; the cached catalogue stays as it was if the write
        // fails.
        Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>(current.providerProfiles());
        providers.put(cleanId, new MindAIRoutingProfileCatalog.ProviderProfile(cleanId, name, clip(publicModelName, 256),
                normalizePreset(preset), url, cleanModel, key));
        return write(new MindAIRoutingProfileCatalog(providers, current.requestProfiles()), ProviderUiMessage.SAVED);
    }

    public static synchronized ProviderMutation deleteProvider(String id) {
        MindAIRoutingProfileCatalog current = get();
        String cleanId = id == null ? "" : id.trim();
        // A null or blank id makes provider() return null, so it is reported as not found.
        if (current.provider(cleanId) == null) {
            return ProviderMutation.fail("PROFILE_NOT_FOUND", ProviderUiMessage.NOT_FOUND);
        }
        Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>(current.providerProfiles());
        providers.remove(cleanId);
        return write(new MindAIRoutingProfileCatalog(providers, current.requestProfiles()), ProviderUiMessage.DELETED);
    }

    /** Writes the whole catalogue (through a temporary file) and makes it current. */
    private static ProviderMutation write(MindAIRoutingProfileCatalog next, String message) {
        JsonObject root = new JsonObject();
        JsonObject providers = new JsonObject();
        next.providerProfiles().forEach((id, p) -> {
            JsonObject o = new JsonObject();
            o.addProperty("displayName", p.displayName());
            o.addProperty("publicModelName", p.publicModelName());
            o.addProperty("providerPreset", p.providerPreset());
            o.addProperty("apiUrl", p.apiUrl());
            o.addProperty("model", p.model());
            o.addProperty("apiKey", p.apiKey());
            providers.add(id, o);
        });
        JsonObject requests = new JsonObject();
        next.requestProfiles().forEach((id, r) -> {
            JsonObject o = new JsonObject();
            o.addProperty("displayName", r.displayName());
            o.addProperty("maxOutputTokensCap", r.maxOutputTokensCap());
            requests.add(id, o);
        });
        root.add("providerProfiles", providers);
        root.add("requestProfiles", requests);
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            // The temporary file sits beside the target, so the move stays within one directory.
            Path tmp = path.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            try {
                // The atomic move is tried first so that readers see either the old file or the
                // new one; where the file system refuses it, a plain replacing move is used
                // instead.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // On failure the cache keeps the old catalogue, matching the target file, which was
            // not replaced.
            LOGGER.error("Could not write {}: {}", path, e.toString());
            return ProviderMutation.fail("SAVE_FAILED", ProviderUiMessage.SAVE_FAILED);
        }
        // The cache is replaced only after the file is in place.
        catalog = next;
        return new ProviderMutation(true, "OK", message);
    }

    /** Preset names as the editor uses them; the longer config names map onto them, the rest is CUSTOM. */
    public static String normalizePreset(String value) {
        // Aliases are matched after trimming and upper-casing; anything unlisted, including a
        // blank value, becomes CUSTOM.
        String v = value == null || value.isBlank() ? "CUSTOM" : value.trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN" -> v;
            case "ZHIPU_GLM" -> "ZHIPU";
            case "DOUBAO", "VOLCENGINE_DOUBAO" -> "VOLCENGINE";
            case "GOOGLE_GEMINI" -> "GEMINI";
            case "ALIBABA_QWEN" -> "QWEN";
            default -> "CUSTOM";
        };
    }

    private static boolean isHttpUrl(String url) {
        try {
            URI uri = URI.create(url);
            // A URL without a scheme has a null scheme, which is treated as empty and rejected;
            // "https:/v1" has a scheme but no host and also fails.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String clip(String value, int max) {
        String v = value == null ? "" : value.trim();
        return v.length() > max ? v.substring(0, max) : v;
    }

    private static JsonObject object(JsonObject root, String name) {
        // A missing or non-object section reads as empty, so a file with only one section still
        // loads.
        return root.get(name) instanceof JsonObject o ? o : new JsonObject();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Numbers and booleans come back as their text; null, arrays and objects become empty.
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }
}
