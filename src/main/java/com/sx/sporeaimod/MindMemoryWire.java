package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Bodies of the memory frames, as UTF-8 JSON: the client's review (operations 1 and 2) and the
 * server's reply (kind 0 state, 1 preview, 2 applied, 3 failure).
 */
public final class MindMemoryWire {
    /** Largest body the frames carry (33 frames would allow more; the payloads cap it here). */
    static final int MAX_BYTES = 266240;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private MindMemoryWire() {}

    /** What the screen knows about the mind: its archive and whether a review may be sent. */
    public record State(MindMemoryArchive archive, boolean editable, boolean persistent, int capacity) {}

    public record Reply(int kind, String message, State state, int skippedHiveTurns) {}

    /**
     * An import request: the loaded archive, whether its conversation is taken, the chosen
     * candidate indexes and the content stamp of the archive the choice was made against.
     */
    public record Review(MindMemoryArchive incoming, boolean recent, List<Integer> selected, String baseStamp) {
        public Review {
            selected = List.copyOf(selected);
        }
    }

    /** Fails as stale when the mind's memory is no longer the one the review was built on. */
    public static void requireCurrent(Review review, MindMemoryArchive current) {
        if (!current.contentStamp().equals(review.baseStamp())) throw new MindMemoryFailure("stale");
    }

    public static byte[] encodeReview(Review review) {
        JsonObject json = new JsonObject();
        json.add("incoming", review.incoming().toJson());
        json.addProperty("recent", review.recent());
        JsonArray selected = new JsonArray();
        review.selected().forEach(selected::add);
        json.add("selected", selected);
        json.addProperty("stamp", review.baseStamp());
        return bytes(json);
    }

    public static Review decodeReview(byte[] data) {
        JsonObject json = MindMemoryArchive.object(parse(data));
        List<Integer> selected = new ArrayList<>();
        for (JsonElement index : MindMemoryArchive.array(json.get("selected"), MindMemoryArchive.MAX_READ_FACTS)) {
            selected.add(integer(index));
        }
        return new Review(MindMemoryArchive.fromJson(json.get("incoming")), bool(json.get("recent")),
                selected, MindMemoryArchive.string(json.get("stamp"), MindMemoryArchive.MAX_LABEL));
    }

    public static byte[] encodeReply(Reply reply) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", reply.kind());
        json.addProperty("message", reply.message());
        json.addProperty("skipped", reply.skippedHiveTurns());
        if (reply.state() != null) {
            JsonObject state = new JsonObject();
            state.add("archive", reply.state().archive().toJson());
            state.addProperty("editable", reply.state().editable());
            state.addProperty("persistent", reply.state().persistent());
            state.addProperty("capacity", reply.state().capacity());
            json.add("state", state);
        }
        return bytes(json);
    }

    public static Reply decodeReply(byte[] data) {
        JsonObject json = MindMemoryArchive.object(parse(data));
        int kind = integer(json.get("kind"));
        int skipped = integer(json.get("skipped"));
        String message = MindMemoryArchive.string(json.get("message"), 64);
        if (kind > 3 || skipped < 0 || !message.matches("[a-z_]+")) throw new MindMemoryFailure("invalid_file");
        State state = null;
        if (json.has("state")) {
            JsonObject s = MindMemoryArchive.object(json.get("state"));
            state = new State(MindMemoryArchive.fromJson(s.get("archive")), bool(s.get("editable")),
                    bool(s.get("persistent")), integer(s.get("capacity")));
        }
        return new Reply(kind, message, state, skipped);
    }

    static byte[] bytes(JsonElement json) {
        byte[] data = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new MindMemoryFailure("too_large");
        return data;
    }

    /** Strict parse of one JSON document in strict UTF-8; anything else is invalid_file. */
    static JsonElement parse(byte[] data) {
        if (data.length > MAX_BYTES) throw new MindMemoryFailure("too_large");
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new MindMemoryFailure("invalid_file");
            return element;
        } catch (MindMemoryFailure e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            // Malformed UTF-8 or JSON.
            throw new MindMemoryFailure("invalid_file");
        }
    }

    /** A non-negative whole number. */
    static int integer(JsonElement element) {
        if (element instanceof JsonPrimitive p && p.isNumber()) {
            try {
                int value = p.getAsBigDecimal().intValueExact();
                if (value >= 0) return value;
            } catch (ArithmeticException ignored) { }
        }
        throw new MindMemoryFailure("invalid_file");
    }

    static boolean bool(JsonElement element) {
        if (element instanceof JsonPrimitive p && p.isBoolean()) return p.getAsBoolean();
        throw new MindMemoryFailure("invalid_file");
    }
}
