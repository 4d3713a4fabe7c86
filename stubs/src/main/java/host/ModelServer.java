// Stand-in for the model service (an OpenAI-style chat-completions server), which can't be had here: a small
// server on 127.0.0.1 that answers each request with a decision computed from the request itself.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The decision's "response" quotes the player's latest line found in the prompt; where that line holds a JSON
 * object, that object is the decision, so a tester can ask for any action. A prompt without a player line (a login,
 * a hit, a death, radar or an ambient thought) is answered by quoting its latest event notice. "usage" counts the
 * request's and the reply's tokens. A request without a bearer key is refused with 401, as a real service does.
 */
public final class ModelServer {
    private static final String PLAYER_LINE = "玩家说：“";
    private static final String DIALOGUE = "最近对话 ==========\n";
    private static final String EVENTS = "最新发生的客观事件 (请结合上下文评估是否需要回应) ==========\n";

    private final HttpServer server;

    public ModelServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ModelServer server = new ModelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        server.start();
        System.out.println("model stand-in on http://127.0.0.1:" + server.port() + "/v1/chat/completions");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("method not allowed"));
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(exchange, 401, error("missing api key"));
            return;
        }
        String prompt;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder text = new StringBuilder();
            for (JsonElement message : request.getAsJsonArray("messages")) {
                text.append(message.getAsJsonObject().get("content").getAsString()).append('\n');
            }
            prompt = text.toString();
        } catch (RuntimeException e) {
            send(exchange, 400, error("bad request"));
            return;
        }
        String content = decide(prompt);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        int in = tokens(prompt);
        int out = tokens(content);
        usage.addProperty("prompt_tokens", in);
        usage.addProperty("completion_tokens", out);
        usage.addProperty("total_tokens", in + out);
        JsonObject reply = new JsonObject();
        reply.addProperty("object", "chat.completion");
        reply.add("choices", choices);
        reply.add("usage", usage);
        send(exchange, 200, reply.toString());
    }

    /** The decision for a prompt, as the JSON text the model would answer. */
    static String decide(String prompt) {
        String line = latestPlayerLine(prompt);
        JsonObject decision = new JsonObject();
        if (line == null) {
            String event = lastLine(prompt, EVENTS);
            decision.addProperty("respond", event != null);
            decision.addProperty("response", event == null ? "" : "“" + event.replaceFirst("^- ", "") + "”");
            return decision.toString();
        }
        int open = line.indexOf('{');
        int close = line.lastIndexOf('}');
        if (open >= 0 && close > open) {
            try {
                return JsonParser.parseString(line.substring(open, close + 1)).getAsJsonObject().toString();
            } catch (RuntimeException notJson) {
                // An ordinary line with braces is quoted like any other.
            }
        }
        decision.addProperty("respond", true);
        decision.addProperty("response", "“" + line + "”");
        return decision.toString();
    }

    private static String latestPlayerLine(String prompt) {
        int start = prompt.lastIndexOf(PLAYER_LINE);
        if (start < 0) return unansweredTurn(prompt);
        start += PLAYER_LINE.length();
        int lineEnd = prompt.indexOf('\n', start);
        String rest = prompt.substring(start, lineEnd < 0 ? prompt.length() : lineEnd);
        int end = rest.lastIndexOf('”');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** Without a chat event (the metamorphosis prompts), the recent dialogue's last turn when it is the player's. */
    private static String unansweredTurn(String prompt) {
        String last = lastLine(prompt, DIALOGUE);
        return last != null && last.startsWith("玩家: ") ? last.substring(4) : null;
    }

    /** The last line of the prompt's last section under the given header (up to a blank line); null without one. */
    private static String lastLine(String prompt, String header) {
        int at = prompt.lastIndexOf(header);
        if (at < 0) return null;
        String last = null;
        for (String line : prompt.substring(at + header.length()).split("\n")) {
            if (line.isBlank()) break;
            last = line;
        }
        return last;
    }

    /** Each CJK character, each run of letters or digits and each other symbol counts as one token. */
    static int tokens(String text) {
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            boolean cjk = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            boolean word = !cjk && Character.isLetterOrDigit(cp);
            if (word) {
                if (!inWord) count++;
            } else if (!Character.isWhitespace(cp)) {
                count++;
            }
            inWord = word;
        }
        return count;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
