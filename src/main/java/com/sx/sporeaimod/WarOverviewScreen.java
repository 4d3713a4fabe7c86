/*
 * Shows a scrollable, read-only war summary for one mind and lets the player pick a campaign and a
 * tracking target. Each request sends mindId and selectedCampaignId through PacketDistributor.
 * Answers are polled from WarOverviewPayloads.clientSnapshot: any new object is recorded in
 * observedSnapshot, but only one whose requestedCampaignId matches the current selection becomes
 * currentSnapshot. Text rows, tracking targets and button states are all derived from
 * currentSnapshot, campaignChoices, trackingIndex and scrollOffset. updateControls dereferences
 * the buttons, so m_7856_ must build them before m_86600_ or a campaign change runs.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Read-only compact battlefield dashboard with explicit campaign selection. */
public final class WarOverviewScreen extends Screen {
    private final UUID mindId;
    /**
     * Null until the first adopted snapshot or a campaign choice fills it; requests sent while
     * null carry null as the campaign.
     */
    private UUID selectedCampaignId;
    /**
     * Can fall outside the target list after a change, so every read goes through Math.floorMod.
     */
    private int trackingIndex;
    private int scrollOffset;
    private int refreshTicks;
    /**
     * Last snapshot object seen, matched or not; it lets m_86600_ skip one it has already handled.
     */
    private WarOverviewPayloads.Snapshot observedSnapshot;
    /**
     * Only a snapshot that answers the selected campaign; null means the screen shows the loading
     * text.
     */
    private WarOverviewPayloads.Snapshot currentSnapshot;
    private List<WarOverviewPayloads.CampaignChoice> campaignChoices = List.of();
    private WarButton trackButton;
    private WarButton previousTargetButton;
    private WarButton nextTargetButton;
    private WarButton previousCampaignButton;
    private WarButton nextCampaignButton;

    public WarOverviewScreen(UUID mindId) {
        super(Component.m_237115_("spore_ai.war_overview.title"));
        this.mindId = mindId;
    }

    @Override
    protected void m_7856_() {
        observedSnapshot = WarOverviewPayloads.clientSnapshot(mindId);
        requestOverview();
        int left = panelLeft();
        int top = panelTop();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Three equal buttons with 16-pixel margins and 8-pixel gaps, e.g. width 440 gives 130
        // each, at left+16, left+154 and left+292.
        int controlWidth = (panelWidth - 48) / 3;
        previousCampaignButton = m_142416_(new WarButton(left + 16, top + 40, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.campaign.previous"), this::selectPreviousCampaign, false));
        m_142416_(new WarButton(left + 24 + controlWidth, top + 40, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.refresh"), this::requestOverview, false));
        nextCampaignButton = m_142416_(new WarButton(left + 32 + controlWidth * 2, top + 40, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.campaign.next"), this::selectNextCampaign, false));
        m_142416_(new WarButton(this.f_96543_ / 2 - 45, top + panelHeight - 29, 90, 20,
                Component.m_237115_("spore_ai.war_overview.close"), this::m_7379_, false));
        previousTargetButton = m_142416_(new WarButton(left + 16, top + panelHeight - 63, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.track.previous"), this::selectPreviousTrackingTarget, false));
        trackButton = m_142416_(new WarButton(left + 24 + controlWidth, top + panelHeight - 63, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.track.selected"), this::trackSelectedTarget, true));
        nextTargetButton = m_142416_(new WarButton(left + 32 + controlWidth * 2, top + panelHeight - 63, controlWidth, 20,
                Component.m_237115_("spore_ai.war_overview.track.next"), this::selectNextTrackingTarget, false));
        // The ▲ and ▼ buttons clamp scrollOffset to the range 0 to maxScroll().
        m_142416_(new WarButton(left + panelWidth - 31, top + 73, 17, 17, Component.m_237113_("▲"), () -> scrollOffset = Math.max(0, scrollOffset - 1), false));
        m_142416_(new WarButton(left + panelWidth - 31, top + panelHeight - 124, 17, 17, Component.m_237113_("▼"), () -> scrollOffset = Math.min(maxScroll(), scrollOffset + 1), false));
        // The lists are still empty here, so the target and campaign buttons start disabled.
        updateControls();
    }

    @Override
    public void m_86600_() {
        // Adopt a new snapshot only when it answers the currently selected campaign.
        WarOverviewPayloads.Snapshot incoming = WarOverviewPayloads.clientSnapshot(mindId);
        // The check is by identity, so a snapshot counts as new only when a different object is
        // returned.
        if (incoming != null && incoming != observedSnapshot) {
            observedSnapshot = incoming;
            if (Objects.equals(selectedCampaignId, incoming.requestedCampaignId())) {
                // The old target's id is read before currentSnapshot is replaced, so the same
                // front or node stays selected if it is still listed.
                List<WarOverviewTrackingRules.Selectable> previousTargets = trackingTargets();
                UUID previousTargetId = previousTargets.isEmpty() ? null
                        : targetId(previousTargets.get(Math.floorMod(trackingIndex, previousTargets.size())));
                currentSnapshot = incoming;
                campaignChoices = incoming.campaignChoices();
                // A request sent with no campaign adopts whatever campaign the server answered
                // with, and later refreshes name it.
                if (selectedCampaignId == null) selectedCampaignId = incoming.campaignId();
                trackingIndex = 0;
                // Searches for the first target with the old id, falling back to index 0 when it
                // is gone or none was selected.
                for (int i = 0; i < incoming.trackingTargets().size(); i++) {
                    if (Objects.equals(previousTargetId, targetId(incoming.trackingTargets().get(i)))) {
                        trackingIndex = i;
                        break;
                    }
                }
                scrollOffset = Math.min(scrollOffset, maxScroll());
            }
        }
        // requestOverview resets the counter, so an automatic refresh follows 40 calls after the
        // last request, manual ones included.
        if (++refreshTicks >= 40) requestOverview();
        updateControls();
    }

    private void requestOverview() {
        refreshTicks = 0;
        PacketDistributor.sendToServer(new WarOverviewPayloads.Request(mindId, selectedCampaignId));
    }

    private void selectPreviousCampaign() { selectCampaign(-1); }

    private void selectNextCampaign() { selectCampaign(1); }

    /**
     * With choices [A,B,C] and B selected, -1 gives A and -1 from A wraps to C. An unknown or null
     * selection jumps to the first choice in either direction. With duplicate ids, the last match
     * wins.
     */
    private void selectCampaign(int direction) {
        if (campaignChoices.isEmpty()) return;
        int current = -1;
        for (int i = 0; i < campaignChoices.size(); i++) {
            if (campaignChoices.get(i).campaignId().equals(selectedCampaignId)) current = i;
        }
        int next = current < 0 ? 0
                : Math.floorMod(current + direction, campaignChoices.size());
        selectedCampaignId = campaignChoices.get(next).campaignId();
        // Clearing the snapshot shows loading and empties the targets until an answer for the new
        // campaign arrives, since m_86600_ ignores answers to older requests.
        currentSnapshot = null;
        trackingIndex = 0;
        scrollOffset = 0;
        requestOverview();
        updateControls();
    }

    private void updateControls() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        trackButton.f_93623_ = !targets.isEmpty();
        previousTargetButton.f_93623_ = nextTargetButton.f_93623_ = targets.size() > 1;
        boolean missingSelection = campaignChoices.stream().noneMatch(choice -> choice.campaignId().equals(selectedCampaignId));
        // A single choice still enables both buttons when it is not the selected one, so the
        // player can switch to it.
        previousCampaignButton.f_93623_ = nextCampaignButton.f_93623_ = campaignChoices.size() > 1 || (!campaignChoices.isEmpty() && missingSelection);
    }

    private int panelWidth() { return Math.min(440, this.f_96543_ - 24); }
    private int panelHeight() { return Math.min(320, this.f_96544_ - 18); }
    private int panelLeft() { return (this.f_96543_ - panelWidth()) / 2; }
    private int panelTop() { return (this.f_96544_ - panelHeight()) / 2; }
    /**
     * Rows are 16 pixels high below 181 pixels of chrome, e.g. height 320 gives 8. At least one
     * row is kept, even on very short screens.
     */
    private int visibleRows() { return Math.max(1, (panelHeight() - 181) / 16); }
    private int maxScroll() {
        // Counts wrapped rows, not lines, e.g. 20 rows with 8 visible allows an offset of up to
        // 12.
        return currentSnapshot == null ? 0 : Math.max(0, displayRows(currentSnapshot.lines()).size() - visibleRows());
    }

    private record DisplayRow(FormattedCharSequence text, int color) {}

    private List<DisplayRow> displayRows(List<WarOverviewLine> lines) {
        List<DisplayRow> rows = new ArrayList<>();
        int textWidth = Math.max(40, panelWidth() - 68);
        for (WarOverviewLine line : lines) {
            // Keys are tested in this order, so a key containing both "relation" and "phase" takes
            // the relation colour.
            int color = line.key().contains("relation") ? -1727867
                    : line.key().contains("phase") ? -1390720
                    : line.key().contains("commands") ? -4533360
                    : -1712695;
            // A long line gives several rows; each piece returned for textWidth becomes a row in
            // the line's colour.
            for (FormattedCharSequence text : f_96547_.m_92923_(lineComponent(line), textWidth)) {
                rows.add(new DisplayRow(text, color));
            }
        }
        return rows;
    }

    private static Component lineComponent(WarOverviewLine line) {
        // The commands line takes all its args as one joined argument. Other lines pass one
        // argument per arg, keyed when translatableKey is set and raw text otherwise.
        Object[] args = "spore_ai.war_overview.commands".equals(line.key())
                ? new Object[]{renderCommandLabels(line.args())}
                : line.args().stream().map(arg -> arg.translatableKey() == null
                        ? Component.m_237113_(arg.raw())
                        : Component.m_237115_(arg.translatableKey())).toArray();
        return Component.m_237110_(line.key(), args);
    }

    private void selectPreviousTrackingTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        if (!targets.isEmpty()) trackingIndex = Math.floorMod(trackingIndex - 1, targets.size());
    }

    private void selectNextTrackingTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        if (!targets.isEmpty()) trackingIndex = Math.floorMod(trackingIndex + 1, targets.size());
    }

    private void trackSelectedTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        if (targets.isEmpty()) return;
        WarOverviewTrackingRules.Selectable selected = targets.get(Math.floorMod(trackingIndex, targets.size()));
        SporeaiClient.ClientData.setWarNavigationTarget(selected);
        // The chat message is skipped if the client or player is null, but the navigation target
        // is already set.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(Component.m_237110_("spore_ai.war_overview.track.started",
                    new Object[]{selected.dimension(), Math.round(selected.x()), Math.round(selected.y()), Math.round(selected.z())}), true);
        }
        // m_7379_ is the same action wired to the close button, so tracking also leaves the
        // screen.
        m_7379_();
    }

    private List<WarOverviewTrackingRules.Selectable> trackingTargets() {
        return currentSnapshot == null ? List.of() : currentSnapshot.trackingTargets();
    }

    private static UUID targetId(WarOverviewTrackingRules.Selectable target) {
        // Fronts are identified by frontId and nodes by nodeId; m_86600_ uses this to keep the
        // selection across snapshots.
        return target.isFront() ? target.frontId() : target.nodeId();
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // The dimmed backdrop is drawn by the render method itself.
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        int right = left + panelWidth();
        int bottom = top + panelHeight();
        // The panel layers are filled before the super call, so the buttons drawn there appear on
        // top of them.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -1207959552);
        graphics.m_280509_(left - 3, top - 3, right + 3, bottom + 3, -11392737);
        graphics.m_280509_(left, top, right, bottom, -266197212);
        graphics.m_280509_(left + 1, top + 1, right - 1, top + 33, -13294305);
        graphics.m_280509_(left + 1, top + 32, right - 1, top + 34, -6593465);
        graphics.m_280509_(left + 12, bottom - 72, right - 12, bottom - 71, -10063799);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 12, -797790);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        List<WarOverviewLine> lines = currentSnapshot == null ? List.of() : currentSnapshot.lines();
        // A null snapshot means no answer yet, while an adopted snapshot with no lines means not
        // at war.
        if (lines.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_(currentSnapshot == null
                    ? "spore_ai.war_overview.loading" : "spore_ai.war_overview.not_at_war"),
                    this.f_96543_ / 2, top + 80, -3359323);
        } else {
            List<DisplayRow> rows = displayRows(lines);
            // Clamped again on each draw because panel size, and so maxScroll, follows the current
            // screen size.
            scrollOffset = Math.min(scrollOffset, maxScroll());
            // Rows are drawn between m_280588_, given the list area bounds, and m_280618_ below.
            graphics.m_280588_(left + 14, top + 73, right - 36, bottom - 105);
            int y = top + 76;
            for (int index = scrollOffset; index < Math.min(rows.size(), scrollOffset + visibleRows()); index++) {
                DisplayRow row = rows.get(index);
                // Stripes follow the absolute row index, so a row keeps its shade while scrolling.
                graphics.m_280509_(left + 15, y - 2, right - 38, y + 13, index % 2 == 0 ? -1724039118 : -1723645127);
                graphics.m_280649_(this.f_96547_, row.text(), left + 22, y + 2, row.color(), false);
                y += 16;
            }
            graphics.m_280618_();
            // Shows a 1-based range, e.g. offset 12 with 8 visible rows of 20 shows "13–20 / 20".
            graphics.m_280653_(this.f_96547_, Component.m_237113_((scrollOffset + 1) + "–"
                    + Math.min(rows.size(), scrollOffset + visibleRows()) + " / " + rows.size()), this.f_96543_ / 2, bottom - 99, -5395055);
        }
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        Component tracking = Component.m_237115_("spore_ai.war_overview.track.none");
        if (!targets.isEmpty()) {
            int index = Math.floorMod(trackingIndex, targets.size());
            WarOverviewTrackingRules.Selectable selected = targets.get(index);
            Component kind = Component.m_237115_(selected.isFront()
                    ? "spore_ai.war_overview.track.front" : "spore_ai.war_overview.track.node");
            tracking = Component.m_237110_("spore_ai.war_overview.track.current", new Object[]{index + 1, targets.size(), kind})
                    .m_7220_(Component.m_237113_(" · " + selected.dimension() + " "
                            + Math.round(selected.x()) + ", " + Math.round(selected.y()) + ", " + Math.round(selected.z())));
        }
        // The tracking line is cut to fit 32 pixels less than the panel width, so long dimension
        // names do not spill out.
        graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(tracking.getString(), panelWidth() - 32),
                this.f_96543_ / 2, bottom - 84, -1582920);
    }

    private static Component renderCommandLabels(List<WarOverviewLine.Arg> commands) {
        // A null or empty list renders a dash instead of an empty argument.
        if (commands == null || commands.isEmpty()) return Component.m_237113_("—");
        MutableComponent joined = Component.m_237119_();
        for (WarOverviewLine.Arg command : commands) {
            // The separator is added only when the joined text is non-empty, so a label rendering
            // as empty text gets no comma before the next one.
            if (!joined.getString().isEmpty()) joined.m_7220_(Component.m_237113_(", "));
            joined.m_7220_(command.translatableKey() == null ? Component.m_237113_(command.raw())
                    : Component.m_237115_(command.translatableKey()));
        }
        return joined;
    }

    @Override
    public boolean m_7043_() { return false; }

    private static final class WarButton extends AbstractButton {
        private final Runnable action;
        private final boolean primary;
        private WarButton(int x, int y, int width, int height, Component label, Runnable action, boolean primary) {
            super(x, y, width, height, label);
            this.action = action;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            // Runs the action only while f_93623_ is set, the flag updateControls uses to disable
            // buttons.
            if (this.f_93623_) this.action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // A disabled button never shows hover, and primary, set only for the track button,
            // picks its own fill colours.
            boolean hovered = this.f_93623_ && this.m_198029_();
            int fill = !this.f_93623_ ? -14078936 : hovered ? primary ? -8826828 : -11510981 : primary ? -10798293 : -13353937;
            int edge = !this.f_93623_ ? -11512245 : hovered ? -998263 : primary ? -4753581 : -8681641;
            // Fills the body first, then draws one-pixel lines on the top, bottom, left and right
            // edges.
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, fill);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, edge);
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, edge);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.f_93619_, edge);
            graphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, edge);
            this.m_280372_(graphics, Minecraft.m_91087_().f_91062_, 4, this.f_93623_ ? -792883 : -7564412);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) { this.m_168802_(output); }
    }
}
