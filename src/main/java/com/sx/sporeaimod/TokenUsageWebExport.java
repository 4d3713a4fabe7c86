/*
 * Builds an HTML report of token usage from ledger entries and writes it to
 * spore_ai/token_usage.html under the game directory, creating the folder if needed. Mind ids are
 * first mapped to names. Two summary tables follow: one by route, with an "All" row first, and one
 * by mind. Both get their totals from TokenUsageLedger.summarize. A per-request table comes last,
 * built by walking the entry list from its end.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the token usage snapshot as a self-contained HTML page, spore_ai/token_usage.html under the
 * game directory, for the system browser.
 */
public final class TokenUsageWebExport {
    /**
     * Formats in the system default zone, both for the page's "Written" stamp and for each
     * request's time.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private TokenUsageWebExport() {
    }

    public static Path write(Path gameDir, List<TokenUsageLedger.Entry> entries,
                             List<TokenUsageLedger.MindLabel> minds) throws IOException {
        // When two labels share an id, the later one in minds wins. Ids with no label are handled
        // in mindName.
        Map<UUID, String> names = new HashMap<>();
        for (TokenUsageLedger.MindLabel mind : minds) names.put(mind.id(), mind.name());

        StringBuilder html = new StringBuilder(4096);
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Spore AI token usage</title><style>")
                .append("body{font-family:sans-serif;background:#1a1714;color:#e2d9c4;margin:2em}")
                .append("table{border-collapse:collapse;margin-bottom:2em}td,th{border:1px solid #5a4d40;padding:4px 8px}")
                .append("td.n{text-align:right}th{background:#9e5544}</style></head><body>")
                .append("<h1>Spore AI token usage</h1><p>Written ").append(TIME.format(Instant.now()))
                .append(". Counts since the server started, as reported by the provider.</p>");

        // A LinkedHashMap keeps insertion order, so "All" is the first row and routes follow in
        // enum declaration order. A route with no entries gets no row.
        Map<String, List<TokenUsageLedger.Entry>> byRoute = new LinkedHashMap<>();
        byRoute.put("All", entries);
        for (AIRequestRoute route : AIRequestRoute.values()) {
            List<TokenUsageLedger.Entry> values = entries.stream().filter(e -> e.route() == route).toList();
            if (!values.isEmpty()) byRoute.put(route.name(), values);
        }
        summaryTable(html, "By route", byRoute);

        // The key is the display label, so rows appear in the order each mind is first met in
        // entries. Entries with a null mind id share the "unattributed" row.
        Map<String, List<TokenUsageLedger.Entry>> byMind = new LinkedHashMap<>();
        for (TokenUsageLedger.Entry entry : entries) {
            byMind.computeIfAbsent(mindName(entry.mindId(), names), key -> new ArrayList<>()).add(entry);
        }
        summaryTable(html, "By mind", byMind);

        html.append("<h2>Requests (newest first)</h2><table><tr><th>Time</th><th>Mind</th><th>Route</th><th>Model</th>")
                .append("<th>Input</th><th>Output</th><th>Cache hit</th><th>Usage reported</th></tr>");
        // Walks from the last entry to the first, which the heading calls newest first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            TokenUsageLedger.Entry e = entries.get(i);
            // Route names go in unescaped; mind names and model strings pass through escape.
            html.append("<tr><td>").append(TIME.format(Instant.ofEpochMilli(e.epochMillis())))
                    .append("</td><td>").append(escape(mindName(e.mindId(), names)))
                    .append("</td><td>").append(e.route().name())
                    .append("</td><td>").append(escape(e.model()))
                    .append("</td>").append(cell(e.input())).append(cell(e.output())).append(cell(e.cacheHit()))
                    .append("<td>").append(e.complete() ? "yes" : "no").append("</td></tr>");
        }
        html.append("</table></body></html>\n");

        // The same file is overwritten on every call. createDirectories does nothing when the
        // folder already exists.
        Path file = gameDir.resolve("spore_ai").resolve("token_usage.html");
        Files.createDirectories(file.getParent());
        Files.writeString(file, html.toString(), StandardCharsets.UTF_8);
        return file;
    }

    private static void summaryTable(StringBuilder html, String title, Map<String, List<TokenUsageLedger.Entry>> groups) {
        html.append("<h2>").append(title).append("</h2><table><tr><th></th><th>Requests</th><th>With usage</th>")
                .append("<th>Input</th><th>Output</th><th>Total</th><th>Cache hit</th></tr>");
        for (Map.Entry<String, List<TokenUsageLedger.Entry>> group : groups.entrySet()) {
            // Cache hit is the percentage cacheHit / cacheInput; for example, 300 of 1200 gives
            // "25.0%". A dash is shown when cacheInput is 0, which skips the division.
            TokenUsageLedger.Summary s = TokenUsageLedger.summarize(group.getValue());
            html.append("<tr><th>").append(escape(group.getKey())).append("</th>")
                    .append(cell(s.requests())).append(cell(s.completeRequests())).append(cell(s.input()))
                    .append(cell(s.output())).append(cell(s.total())).append("<td class=\"n\">")
                    .append(s.cacheInput() == 0 ? "—"
                            : String.format(Locale.ROOT, "%.1f%%", 100D * s.cacheHit() / s.cacheInput()))
                    .append("</td></tr>");
        }
        html.append("</table>");
    }

    /**
     * The label is the name plus the first 8 characters of the UUID text, for example "Alpha
     * #1f2e3d4c". An unknown or blank name becomes "?", and a null id becomes "unattributed".
     */
    private static String mindName(UUID id, Map<UUID, String> names) {
        if (id == null) return "unattributed";
        String name = names.get(id);
        return (name == null || name.isBlank() ? "?" : name) + " #" + id.toString().substring(0, 8);
    }

    private static String cell(long value) {
        // "%,d" under Locale.ROOT groups thousands with commas, so 1234567 becomes "1,234,567".
        return "<td class=\"n\">" + String.format(Locale.ROOT, "%,d", value) + "</td>";
    }

    private static String escape(String text) {
        // "&" is replaced first so the entities produced by the later replacements are not escaped
        // twice. Null becomes an empty cell.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
