package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * Blocking client of an OpenAI-style chat-completions endpoint (DeepSeek by default). Callers run it
 * off the server thread. The reply body is returned as it is; the caller reads
 * choices[0].message.content.
 */
public final class DeepSeekClient {
    /** The text answered instead of a request when no API key is set; the caller checks for it. */
    private static final String NO_API_KEY = "API KEY没有设置";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Where a request goes and under which model and key. */
    private record Endpoint(String url, String model, String apiKey) {
    }

    private DeepSeekClient() {
    }

    /**
     * Sends prompt as one user message with the plan's options and returns the reply body. A
     * non-2xx answer or a transport failure throws. Answered requests are recorded in
     * TokenUsageLedger under options.route().
     */
    public static String ask(UUID mindId, String prompt, TokenRoutingIntegrationRules.RequestOptions options) {
        TokenRoutingIntegrationRules.RequestOptions opts = options != null ? options
                : TokenRoutingIntegrationRules.RequestOptions.forRoute(AIRequestRoute.DIALOGUE, Integer.MAX_VALUE);
        Endpoint endpoint = endpointFor(mindId);
        if (endpoint.apiKey().isBlank()) return NO_API_KEY;

        JsonObject body = new JsonObject();
        body.addProperty("model", endpoint.model());
        JsonArray messages = new JsonArray();
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", prompt == null ? "" : prompt);
        messages.add(user);
        body.add("messages", messages);
        body.addProperty("temperature", opts.temperature());
        body.addProperty("max_tokens", opts.maxTokens());
        body.addProperty("stream", false);
        if (opts.jsonObject()) {
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            body.add("response_format", format);
        }

        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint.url()))
                .timeout(Duration.ofSeconds(opts.timeoutSeconds()))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + endpoint.apiKey())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("AI request interrupted", e);
        }
        String reply = response.body() == null ? "" : response.body();
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " from " + endpoint.url() + ": "
                    + (reply.length() > 300 ? reply.substring(0, 300) : reply));
        }
        TokenUsageLedger.record(mindId, opts.route(), endpoint.model(), usageOf(reply));
        return reply;
    }

    /**
     * The mind's selected provider profile (MindAIRoutingRuntime), else HiveConfig's apiUrl / model /
     * apiKey (section DeepSeek).
     */
    private static Endpoint endpointFor(UUID mindId) {
        MindAIRoutingProfileCatalog.ProviderProfile p = MindAIRoutingRuntime.global().provider(mindId);
        if (p != null) return new Endpoint(p.apiUrl().trim(), p.model().trim(), p.apiKey().trim());
        return new Endpoint(HiveConfig.API_URL.get().trim(), HiveConfig.MODEL.get().trim(),
                HiveConfig.API_KEY.get().trim());
    }

    private static JsonObject usageOf(String reply) {
        try {
            JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
            return json.get("usage") instanceof JsonObject usage ? usage : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }
}
