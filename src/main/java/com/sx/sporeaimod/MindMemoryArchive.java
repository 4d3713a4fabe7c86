package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Text memory of one mind for one player: long-term facts (oldest first) and conversation turns
 * (oldest first), with the mind it came from, its name, export time and personality stamp.
 */
public record MindMemoryArchive(UUID sourceMindId, String sourceName, String exportedAt,
                                String personalityStamp, List<String> longTerm, List<Turn> conversation) {
    /** Long-term facts a mind keeps, the same cap as the controller's rememberLongTerm. */
    public static final int MAX_FACTS = 12;
    // Bounds for archives read from files or the wire; generous so any real snapshot passes.
    static final int MAX_READ_FACTS = 64, MAX_READ_TURNS = 256, MAX_TEXT = 8000, MAX_LABEL = 128;

    public record Turn(String speaker, String message) {
        public Turn {
            speaker = speaker == null ? "" : speaker;
            message = message == null ? "" : message;
        }
    }

    public MindMemoryArchive {
        Objects.requireNonNull(sourceMindId, "sourceMindId");
        sourceName = sourceName == null ? "" : sourceName;
        exportedAt = exportedAt == null ? "" : exportedAt;
        personalityStamp = personalityStamp == null ? "" : personalityStamp;
        longTerm = List.copyOf(longTerm);
        conversation = List.copyOf(conversation);
    }

    /** SHA-256 of the bytes as lowercase hex. */
    public static String hash(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stamp of the memory content: mind, personality stamp, facts and turns. Name and export time
     * are left out, so two snapshots of unchanged memory have the same stamp.
     */
    public String contentStamp() {
        JsonObject json = toJson();
        json.remove("name");
        json.remove("exportedAt");
        return hash(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("mind", sourceMindId.toString());
        json.addProperty("name", sourceName);
        json.addProperty("exportedAt", exportedAt);
        json.addProperty("personality", personalityStamp);
        JsonArray facts = new JsonArray();
        longTerm.forEach(facts::add);
        json.add("longTerm", facts);
        JsonArray turns = new JsonArray();
        for (Turn turn : conversation) {
            JsonObject t = new JsonObject();
            t.addProperty("speaker", turn.speaker());
            t.addProperty("message", turn.message());
            turns.add(t);
        }
        json.add("conversation", turns);
        return json;
    }

    /** Reads what toJson wrote; anything malformed or out of bounds fails as invalid_file. */
    static MindMemoryArchive fromJson(JsonElement element) {
        JsonObject json = object(element);
        UUID mind;
        try {
            mind = UUID.fromString(string(json.get("mind"), 36));
        } catch (IllegalArgumentException e) {
            throw new MindMemoryFailure("invalid_file");
        }
        List<String> facts = new ArrayList<>();
        for (JsonElement fact : array(json.get("longTerm"), MAX_READ_FACTS)) facts.add(string(fact, MAX_TEXT));
        List<Turn> turns = new ArrayList<>();
        for (JsonElement item : array(json.get("conversation"), MAX_READ_TURNS)) {
            JsonObject t = object(item);
            String speaker = string(t.get("speaker"), 16);
            // Speakers are upper-case tokens such as PLAYER.
            if (!speaker.matches("[A-Z_]+")) throw new MindMemoryFailure("invalid_file");
            turns.add(new Turn(speaker, string(t.get("message"), MAX_TEXT)));
        }
        return new MindMemoryArchive(mind, string(json.get("name"), MAX_LABEL),
                string(json.get("exportedAt"), MAX_LABEL), string(json.get("personality"), MAX_LABEL),
                facts, turns);
    }

    static JsonObject object(JsonElement element) {
        if (element == null || !element.isJsonObject()) throw new MindMemoryFailure("invalid_file");
        return element.getAsJsonObject();
    }

    static JsonArray array(JsonElement element, int max) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() > max) {
            throw new MindMemoryFailure("invalid_file");
        }
        return element.getAsJsonArray();
    }

    static String string(JsonElement element, int max) {
        if (!(element instanceof JsonPrimitive p) || !p.isString() || p.getAsString().length() > max) {
            throw new MindMemoryFailure("invalid_file");
        }
        return p.getAsString();
    }
}
