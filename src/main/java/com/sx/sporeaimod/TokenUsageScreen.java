/*
 * Shows the token usage report that the server sends back and lets the player export it and open
 * it in a browser. request() clears the client snapshot held by TokenUsagePayloads and sends a
 * Request carrying the value from beginClientRequest(). m_86600_ watches that shared snapshot for
 * a new instance, then clears the notice and relabels the mind selector. renderForm reads the same
 * snapshot on every frame. It filters the entries by the selected mind and adds lines for totals,
 * input/output split, cache rate, coverage, per-route usage and advice. Closing the screen clears
 * the snapshot again.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TokenUsageScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private Button refresh;
    private int refreshTicks;
    /**
     * Text shown in place of the report while no snapshot exists, such as "offline" or "loading".
     */
    private Component notice = Component.m_237119_();
    private Button mindSelector;
    /**
     * Holds "all", "unattributed" or a UUID string, which is the form the entry filter and
     * cycleMind compare against.
     */
    private String selectedMind = "all";
    /**
     * Last snapshot instance seen by m_86600_, compared by reference so each new reply is handled
     * once.
     */
    private TokenUsagePayloads.Snapshot observedSnapshot;
    public TokenUsageScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.tokens.title"));
        this.parent = parent;
    }
    /**
     * Passing the mind id through UUID parsing brings it to canonical string form. A null or
     * malformed id fails the parse and falls back to "all".
     */
    public TokenUsageScreen(Screen parent, String mindId) {
        this(parent);
        try {
            this.selectedMind = UUID.fromString(mindId).toString();
        } catch (Exception ignored) {
            this.selectedMind = "all";
        }
    }

    @Override
    protected int formWidth() {
        return 480;
    }

    @Override
    protected int formHeight() {
        return 362;
    }
    @Override
    protected void initForm() {
        // The refresh button is kept in a field so m_86600_ can disable it during the cooldown.
        this.refresh = m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.tokens.refresh"),
                button -> request()).m_252987_(24, 316, 132, 22).m_253136_());
        m_142416_(Button.m_253074_(
                        Component.m_237115_("spore_ai.tokens.web"), button -> openWeb())
                .m_252987_(166, 316, 150, 22).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                button -> m_7379_()).m_252987_(326, 316, 130, 22).m_253136_());
        // The label always starts as "all", even when a mind was preselected; updateMindLabel
        // corrects it once a snapshot arrives.
        mindSelector = m_142416_(Button.m_253074_(text("all"), button -> cycleMind())
                .m_252987_(24, 60, 432, 20).m_253136_());
        request();
    }
    /**
     * Cycles through "all", each mind in snapshot order, then "unattributed", and does nothing
     * without an authorized snapshot. An unknown selection has indexOf -1, so it moves to index 0.
     * With two minds the list has 4 ids, so from "unattributed" at index 3 it goes to (3+1)%4 = 0,
     * "all".
     */
    private void cycleMind() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        if (snapshot == null || !snapshot.authorized()) return;
        List<String> ids = new ArrayList<>(List.of("all"));
        snapshot.minds().forEach(mind -> ids.add(mind.id().toString()));
        ids.add("unattributed");
        selectedMind = ids.get((ids.indexOf(selectedMind) + 1) % ids.size());
        updateMindLabel();
    }
    private void updateMindLabel() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // A mind is shown as its name plus the first eight characters of its UUID. The raw id is
        // used when there is no snapshot or the mind is not listed.
        Component label = selectedMind.equals("all") ? text("all")
                : selectedMind.equals("unattributed") ? text("unattributed")
                : Component.m_237113_(snapshot == null ? selectedMind : snapshot.minds().stream()
                .filter(mind -> mind.id().toString().equals(selectedMind))
                .map(mind -> mind.name() + " #" + mind.id().toString().substring(0, 8))
                .findFirst()
                .orElse(selectedMind));
        // The label is trimmed to 410 wide so it fits inside the 432-wide button.
        mindSelector.m_93666_(Component.m_237113_(f_96547_.m_92834_(label.getString(), 410)));
    }
    private void request() {
        // The snapshot is cleared first so the notice replaces stale figures until the reply
        // lands.
        TokenUsagePayloads.clearClientSnapshot();
        // Without a connection only the offline notice is set, and the refresh button stays
        // enabled.
        if (f_96541_ == null || f_96541_.m_91403_() == null) {
            notice = text("offline");
            return;
        }
        notice = text("loading");
        // Refresh stays disabled for the next 40 calls of m_86600_.
        refreshTicks = 40;
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(
                TokenUsagePayloads.beginClientRequest()));
    }
    @Override
    public void m_86600_() {
        if (refreshTicks > 0) refreshTicks--;
        refresh.f_93623_ = refreshTicks == 0;
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // Clearing the snapshot to null also updates observedSnapshot but leaves the notice alone.
        if (snapshot != observedSnapshot) {
            observedSnapshot = snapshot;
            if (snapshot != null) {
                notice = Component.m_237119_();
                updateMindLabel();
            }
        }
    }
    private void openWeb() {
        try {
            TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
            // A missing or unauthorized snapshot exports empty lists. Any exception while writing
            // or opening the file leaves the export_failed notice.
            Path path = TokenUsageWebExport.write(f_96541_.f_91069_.toPath(),
                    snapshot != null && snapshot.authorized() ? snapshot.entries() : List.of(),
                    snapshot != null && snapshot.authorized() ? snapshot.minds() : List.of());
            Util.m_137581_().m_137648_(path.toUri());
            notice = text("opened");
        } catch (Exception failure) {
            notice = text("export_failed");
        }
    }
    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        graphics.m_280509_(8, 8, 472, 354, 0xF21A1714);
        graphics.m_280509_(8, 8, 472, 11, 0xFF9E5544);
        graphics.m_280653_(f_96547_, f_96539_, 240, 24, 0xFFE0D1AE);
        graphics.m_280653_(f_96547_, text("scope"), 240, 42, 0xFFACA985);
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        List<Component> lines = new ArrayList<>();
        if (snapshot == null) {
            lines.add(notice);
        } else if (!snapshot.authorized()) {
            lines.add(text("denied"));
        } else {
            // "all" keeps every entry. Entries with no mind id match only "unattributed", and the
            // rest match by UUID string.
            List<TokenUsageLedger.Entry> entries = snapshot.entries().stream()
                    .filter(entry -> selectedMind.equals("all")
                            || (entry.mindId() == null
                            ? selectedMind.equals("unattributed") : entry.mindId().toString().equals(selectedMind)))
                    .toList();
            TokenUsageLedger.Summary summary = TokenUsageLedger.summarize(entries);
            lines.add(text("totals", number(summary.requests()), number(summary.total())));
            lines.add(text("split", number(summary.input()), number(summary.output())));
            // The dash avoids dividing by zero. For example, 300 cache hits out of 1200 cache
            // input shows "25.0%", which is also below the 0.5 threshold that adds cache_advice.
            lines.add(text("cache", summary.cacheInput() == 0 ? "—"
                    : String.format(Locale.ROOT, "%.1f%%", 100D * summary.cacheHit() / summary.cacheInput())));
            lines.add(text("coverage", summary.completeRequests(), summary.requests()));
            // Starting at -1 lets a route whose total is 0 still be reported. The strict
            // comparison keeps the earlier route in enum order on ties.
            AIRequestRoute top = null;
            long highest = -1;
            for (AIRequestRoute route : AIRequestRoute.values()) {
                List<TokenUsageLedger.Entry> values = entries.stream()
                        .filter(entry -> entry.route() == route).toList();
                if (values.isEmpty()) continue;
                TokenUsageLedger.Summary sum = TokenUsageLedger.summarize(values);
                lines.add(text("route", Component.m_237115_("spore_ai.tokens.route." + route.name()),
                        sum.requests(), number(sum.total())));
                if (sum.total() > highest) {
                    top = route;
                    highest = sum.total();
                }
            }
            if (top != null) {
                lines.add(text("largest", Component.m_237115_(
                        "spore_ai.tokens.route." + top.name())));
            }
            if (summary.completeRequests() < summary.requests()) lines.add(text("missing"));
            if (summary.cacheInput() > 0
                    && (double) summary.cacheHit() / summary.cacheInput() < 0.5) {
                lines.add(text("cache_advice"));
            }
            if (summary.requests() == 0) lines.add(text("empty"));
        }
        lines.add(text("limits"));
        int y = 90;
        graphics.m_280588_(22, 86, 458, 290);
        // Each line wraps at 422 wide, and every wrapped part moves y down by 12.
        for (Component line : lines) {
            for (FormattedCharSequence part : f_96547_.m_92923_(line, 422)) {
                graphics.m_280649_(f_96547_, part, 28, y, 0xFFE2D9C4, false);
                y += 12;
            }
        }
        graphics.m_280618_();
        // The notice appears here only alongside a report; without a snapshot it is already the
        // first report line.
        if (snapshot != null) graphics.m_280614_(f_96547_, notice, 24, 296, 0xFFB7B891, false);
        renderFormWidgets(graphics, mouseX, mouseY, tick);
    }
    private static String number(long value) {
        // Locale.ROOT fixes the grouping separator, so 1234567 always prints as "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }
    private static Component text(String key, Object... values) {
        return Component.m_237110_("spore_ai.tokens." + key, values);
    }
    @Override
    public void m_7379_() {
        // Clearing the snapshot here keeps a later screen from showing this reply as its own.
        TokenUsagePayloads.clearClientSnapshot();
        f_96541_.m_91152_(parent);
    }
    @Override
    public boolean m_7043_() {
        return false;
    }

}
