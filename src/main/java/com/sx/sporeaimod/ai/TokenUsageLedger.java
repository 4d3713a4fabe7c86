package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * Token usage of the model requests since the server started, one entry per answered request, kept
 * in memory (the newest MAX_ENTRIES). Fed by DeepSeekClient from the reply's "usage" object.
 */
public final class TokenUsageLedger {
    public static final int MAX_ENTRIES = 10_000;

    /**
     * One request. mindId is null for requests not made for a mind. complete is false when the
     * reply carried no usage counts. cacheHit/cacheMiss split input where the provider reports it
     * (both 0 otherwise).
     */
    public record Entry(long epochMillis, UUID mindId, AIRequestRoute route, String model, long input,
                        long output, long cacheHit, long cacheMiss, boolean complete) {
        public long total() {
            return input + output;
        }
    }

    /** cacheInput: the input tokens of the requests that reported their cache split. */
    public record Summary(long requests, long completeRequests, long input, long output, long total,
                          long cacheInput, long cacheHit) {
    }

    /** A mind's display name for the usage views. */
    public record MindLabel(UUID id, String name) {
    }

    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();

    private TokenUsageLedger() {
    }

    /** Records one answered request; usage is the reply's "usage" object, or null. */
    public static Entry record(UUID mindId, AIRequestRoute route, String model, JsonObject usage) {
        long input = number(usage, "prompt_tokens");
        long output = number(usage, "completion_tokens");
        long hit = number(usage, "prompt_cache_hit_tokens");
        long miss = number(usage, "prompt_cache_miss_tokens");
        // OpenAI-style providers report only the cached part.
        if (hit == 0 && miss == 0 && usage != null && usage.get("prompt_tokens_details") instanceof JsonObject details) {
            hit = number(details, "cached_tokens");
            miss = hit > 0 ? Math.max(0, input - hit) : 0;
        }
        boolean complete = usage != null && usage.has("prompt_tokens") && usage.has("completion_tokens");
        Entry entry = new Entry(System.currentTimeMillis(), mindId,
                route == null ? AIRequestRoute.DIALOGUE : route, model == null ? "" : model,
                input, output, hit, miss, complete);
        synchronized (ENTRIES) {
            ENTRIES.addLast(entry);
            while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
        }
        return entry;
    }

    /** All entries, oldest first. */
    public static List<Entry> entries() {
        synchronized (ENTRIES) {
            return List.copyOf(ENTRIES);
        }
    }

    public static Summary summarize(List<Entry> entries) {
        long requests = 0, complete = 0, input = 0, output = 0, cacheInput = 0, cacheHit = 0;
        for (Entry entry : entries) {
            requests++;
            if (entry.complete()) complete++;
            input += entry.input();
            output += entry.output();
            if (entry.cacheHit() + entry.cacheMiss() > 0) {
                cacheInput += entry.cacheHit() + entry.cacheMiss();
                cacheHit += entry.cacheHit();
            }
        }
        return new Summary(requests, complete, input, output, input + output, cacheInput, cacheHit);
    }

    private static long number(JsonObject object, String key) {
        if (object == null) return 0;
        JsonElement value = object.get(key);
        try {
            return value == null || value.isJsonNull() ? 0 : Math.max(0, value.getAsLong());
        } catch (RuntimeException notNumber) {
            return 0;
        }
    }
}
