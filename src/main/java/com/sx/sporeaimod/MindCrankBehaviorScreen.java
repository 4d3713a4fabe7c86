/*
 * A client screen that lets the player pick a primary behavior for one mind body, cycle its combat
 * mode and, for the CRANK behavior, start or stop work in a chosen direction. Behavior and combat
 * changes go to the server at once. Each tick the screen then re-reads two cached snapshots, one
 * for general behavior and one for crank status, and ignores any snapshot whose body UUID differs
 * from the one it was opened with. These snapshots decide which buttons are active and what the
 * right-hand panel shows. Fresh snapshots are requested on init, whenever CRANK is chosen and
 * every 40 ticks.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class MindCrankBehaviorScreen extends MindResponsiveFormScreen {
    private static final int PANEL_BACKGROUND = 0xFFF3E8DC;
    private static final int SIDEBAR_BACKGROUND = 0xFFE8D6CC;
    private static final int HEADER_ACCENT = 0xFF7B4052;
    private static final int DIVIDER = 0xFFD2B6AF;
    private static final int TEXT_PRIMARY = 0xFF2F2830;
    private static final int TEXT_MUTED = 0xFF6F6268;
    private static final int BUTTON_BACKGROUND = 0xFFE9DDD3;
    private static final int BUTTON_HOVER = 0xFFF5C8D3;
    private static final int BUTTON_SELECTED = 0xFFD8A6B3;
    private static final int BUTTON_DISABLED = 0xFFD1C8C3;
    private final Screen parent;
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * The local choice is set optimistically on click, but a matching behavior snapshot overwrites
     * it, so the server's value wins.
     */
    private MindPrimaryBehavior selectedBehavior;
    /**
     * Cycles through 0 to 3 and also forms the suffix of the combat label key.
     */
    private int combatMode;
    private final MindCrankDirectionSelection directionSelection =
            new MindCrankDirectionSelection();
    /**
     * This is the last crank snapshot for this body. It stays null until one arrives, and while it
     * is null the CRANK panel shows a loading line and Start stays disabled.
     */
    private MindCrankBehaviorPayloads.Snapshot snapshot;
    private final EnumMap<MindPrimaryBehavior, PanelButton> behaviorButtons =
            new EnumMap<>(MindPrimaryBehavior.class);
    private PanelButton combatButton;
    private PanelButton startButton;
    private PanelButton stopButton;
    private PanelButton directionButton;
    /**
     * This counter is never reset, so the 40-tick polling keeps counting across re-inits.
     */
    private int refreshTicks;
    public MindCrankBehaviorScreen(Screen parent, int entityId, UUID bodyUuid,
                                   MindPrimaryBehavior selectedBehavior, int combatMode) {
        super(Component.m_237115_("gui.spore_ai.behavior.title"));
        this.parent = parent;
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
        // A null behavior falls back to STANDBY, because later code calls name() on it and
        // compares it without null checks.
        this.selectedBehavior = selectedBehavior == null
                ? MindPrimaryBehavior.STANDBY : selectedBehavior;
        this.combatMode = combatMode;
    }

    @Override protected int formWidth() { return 356; }
    @Override protected int formHeight() { return 260; }

    @Override
    protected void initForm() {
        // The panel is 340 wide and centred, so its origin is half the width minus 170. Its top is
        // clamped to at least 8. renderForm computes the same origin, and the two must stay in
        // sync or the buttons will drift off the drawn panel.
        int x = f_96543_ / 2 - 170;
        int y = Math.max(8, f_96544_ / 2 - 122);
        // Behavior buttons are spaced 26 pixels apart in the sidebar, from offset 42 down to 146.
        addBehaviorButton(x, y, 42, MindPrimaryBehavior.FOLLOW);
        addBehaviorButton(x, y, 68, MindPrimaryBehavior.STANDBY);
        addBehaviorButton(x, y, 94, MindPrimaryBehavior.CRANK);
        addBehaviorButton(x, y, 120, MindPrimaryBehavior.PLANT);
        addBehaviorButton(x, y, 146, MindPrimaryBehavior.HARVEST);

        combatButton = m_142416_(new PanelButton(
                x + 10, y + 178, 92, 22, combatLabel(), () -> {
            // For example, mode 3 wraps to 0. The new mode is sent without waiting for a reply,
            // and the label is updated locally straight away.
            combatMode = (combatMode + 1) % 4;
            PacketDistributor.sendToServer(
                    new Sporeai.ChangeCombatModePayload(entityId, combatMode));
            combatButton.m_93666_(combatLabel());
        }, false));
        directionButton = m_142416_(new PanelButton(
                x + 116, y + 186, 68, 20, directionLabel(), () -> {
                    directionSelection.toggle();
                    directionButton.m_93666_(directionLabel());
                }, false));
        startButton = m_142416_(new PanelButton(x + 190, y + 186, 68, 20,
                Component.m_237115_("gui.spore_ai.behavior.start"), this::start, true));
        stopButton = m_142416_(new PanelButton(x + 264, y + 186, 68, 20,
                Component.m_237115_("gui.spore_ai.behavior.stop"), this::stop, false));
        m_142416_(new PanelButton(x + 240, y + 214, 92, 20,
                Component.m_237115_("gui.spore_ai.behavior.back"), this::back, false));
        // Cached snapshots are applied first so the buttons start in the right state, and then
        // fresh ones are requested.
        updateSnapshot();
        updateBehaviorSnapshot();
        request();
    }
    private void addBehaviorButton(int x, int y, int yOffset, MindPrimaryBehavior behavior) {
        PanelButton button = m_142416_(new PanelButton(
                x + 10, y + yOffset, 92, 22, behaviorLabel(behavior),
                () -> selectBehavior(behavior), behavior == selectedBehavior));
        behaviorButtons.put(behavior, button);
    }

    private void selectBehavior(MindPrimaryBehavior behavior) {
        selectedBehavior = behavior;
        refreshBehaviorButtons();
        PacketDistributor.sendToServer(
                new MindBehaviorPayloads.SetPrimary(entityId, behavior.networkId()));
        // Only CRANK triggers an extra request, because its panel depends on the crank snapshot.
        if (behavior == MindPrimaryBehavior.CRANK) {
            request();
        }
    }

    private void refreshBehaviorButtons() {
        behaviorButtons.forEach((behavior, button) -> button.setSelected(behavior == selectedBehavior));
    }
    private void request() {
        PacketDistributor.sendToServer(new MindBehaviorPayloads.Request(entityId));
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Request(entityId));
    }
    private void start() {
        // Nothing is sent without a known primary position. The Start button is also disabled in
        // that case by updateSnapshot.
        if (snapshot == null || snapshot.primaryPos() == null) return;
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Start(entityId, snapshot.primaryPos(), directionSelection.backwards()));
    }
    private void stop() { PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Stop(entityId)); }
    private void back() { this.f_96541_.m_91152_(parent); }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }
    /**
     * Runs each tick to re-apply the cached snapshots. The counter is pre-incremented, so after
     * the request sent by init the next poll happens on the 40th tick.
     */
    @Override public void m_86600_() {
        updateSnapshot();
        updateBehaviorSnapshot();
        // Poll the server for fresh state every 40 ticks.
        if (++refreshTicks % 40 == 0) request();
    }

    private void updateBehaviorSnapshot() {
        MindBehaviorPayloads.Snapshot latest = MindBehaviorPayloads.clientSnapshot(entityId);
        // Snapshots for another body are skipped. A behavior id that fromNetworkId cannot map
        // leaves the current selection unchanged.
        if (latest == null || !bodyUuid.equals(latest.bodyUuid())) return;
        MindPrimaryBehavior.fromNetworkId(latest.behaviorId()).ifPresent(behavior -> {
            selectedBehavior = behavior;
            refreshBehaviorButtons();
        });
    }

    private void updateSnapshot() {
        MindCrankBehaviorPayloads.Snapshot latest = MindCrankBehaviorClientState.get(entityId);
        if (latest != null && bodyUuid.equals(latest.bodyUuid())) {
            snapshot = latest;
            // Passes the direction selection the primary position as the value m_121878_ returns
            // (or null), the server's backwards flag and whether the crank is WORKING, so the
            // local toggle can be reconciled with server state.
            directionSelection.reconcile(snapshot.primaryPos() == null
                            ? null : snapshot.primaryPos().m_121878_(), snapshot.backwards(),
                    "WORKING".equals(snapshot.state()));
        }
        // This can run before initForm has created the buttons, and then it only stores the
        // snapshot.
        if (startButton == null) return;
        boolean crankSelected = selectedBehavior == MindPrimaryBehavior.CRANK;
        startButton.f_93624_ = crankSelected;
        stopButton.f_93624_ = crankSelected;
        directionButton.f_93624_ = crankSelected;

        // Start needs CRANK selected, a primary position and state AVAILABLE. Stop needs state
        // WORKING. Direction can change only when not working and a primary position exists. For
        // example, with INSUFFICIENT_CAPACITY and a known position, Start and Stop are disabled
        // but Direction stays enabled.
        boolean available = crankSelected && snapshot != null && snapshot.primaryPos() != null && "AVAILABLE".equals(snapshot.state());
        boolean working = crankSelected && snapshot != null && "WORKING".equals(snapshot.state());
        startButton.f_93623_ = available;
        stopButton.f_93623_ = working;
        directionButton.f_93623_ = crankSelected && !working
                && snapshot != null && snapshot.primaryPos() != null;
        // The label is rebuilt every tick because reconcile may have flipped the direction.
        directionButton.m_93666_(directionLabel());
    }

    private Component behaviorLabel(MindPrimaryBehavior behavior) {
        // Builds the key from the enum name, so HARVEST becomes gui.spore_ai.behavior.harvest.
        return Component.m_237115_("gui.spore_ai.behavior."
                + behavior.name().toLowerCase(Locale.ROOT));
    }

    private Component combatLabel() {
        // The mode number picks the inner key. For example, mode 2 inserts
        // gui.spore_ai.behavior.combat.2 into the combat template.
        return Component.m_237110_("gui.spore_ai.behavior.combat", Component.m_237115_("gui.spore_ai.behavior.combat." + combatMode));
    }

    private Component directionLabel() {
        return Component.m_237115_(directionSelection.backwards()
                ? "gui.spore_ai.behavior.reverse" : "gui.spore_ai.behavior.forward");
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics g) {}

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // This is the same origin as initForm, so the drawn rectangles line up with the buttons.
        int x = f_96543_ / 2 - 170;
        int y = Math.max(8, f_96544_ / 2 - 122);
        g.m_280509_(x, y, x + 340, y + 244, PANEL_BACKGROUND);
        g.m_280509_(x, y + 30, x + 108, y + 234, SIDEBAR_BACKGROUND);
        g.m_280509_(x, y, x + 340, y + 3, HEADER_ACCENT);
        g.m_280509_(x + 108, y + 30, x + 110, y + 234, DIVIDER);
        g.m_280653_(f_96547_, f_96539_, x + 170, y + 11, HEADER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.spore_ai.behavior.list"),
                x + 12, y + 28, TEXT_MUTED, false);
        int tx = x + 120;
        // The description key is derived from the selected behavior's name, the same way as the
        // button labels.
        g.m_280554_(f_96547_, Component.m_237115_("gui.spore_ai.behavior.description."
                        + selectedBehavior.name().toLowerCase(Locale.ROOT)),
                tx, y + 36, 205, TEXT_PRIMARY);
        // CRANK is selected but no matching snapshot has arrived yet, so a loading line is shown
        // instead of details.
        if (selectedBehavior == MindPrimaryBehavior.CRANK && snapshot == null) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.spore_ai.behavior.loading"),
                    tx, y + 42, TEXT_MUTED, false);
        } else if (selectedBehavior == MindPrimaryBehavior.CRANK) {
            g.m_280614_(
                    f_96547_, Component.m_237110_("gui.spore_ai.behavior.selected", snapshot.mindName()),
                    tx, y + 54, TEXT_PRIMARY, false);
            // The state string is lower-cased into a key, so WORKING becomes
            // gui.spore_ai.behavior.state.working. stateColor picks the colour for the raw value.
            g.m_280614_(
                    f_96547_,
                    Component.m_237110_(
                            "gui.spore_ai.behavior.state",
                            Component.m_237115_(
                                    "gui.spore_ai.behavior.state." + snapshot.state().toLowerCase(Locale.ROOT))),
                    tx,
                    y + 68,
                    stateColor(snapshot.state()),
                    false);
            g.m_280614_(
                    f_96547_, Component.m_237110_("gui.spore_ai.behavior.primary", formatPos(snapshot.primaryPos())),
                    tx, y + 84, TEXT_PRIMARY, false);
            g.m_280614_(
                    f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.anchor", formatPos(snapshot.operatingPos())),
                    tx,
                    y + 98,
                    TEXT_PRIMARY,
                    false);
            g.m_280614_(
                    f_96547_, Component.m_237110_("gui.spore_ai.behavior.members", snapshot.members().size()),
                    tx, y + 112, TEXT_PRIMARY, false);
            g.m_280614_(
                    f_96547_, Component.m_237110_("gui.spore_ai.behavior.maximum", snapshot.configuredMaximum()),
                    tx, y + 126, TEXT_PRIMARY, false);
            g.m_280614_(f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.capacity",
                            formatCapacity(snapshot.requiredCapacitySU()),
                            formatCapacity(snapshot.currentCapacitySU())),
                    tx, y + 140, TEXT_PRIMARY, false);
            int memberY = y + 154;
            // At most two members are listed. With five members, entries 1 and 2 are shown,
            // followed by a more_members line carrying 3.
            for (int index = 0; index < snapshot.members().size() && index < 2; index++) {
                g.m_280056_(f_96547_, (index + 1) + ". " + formatPos(snapshot.members().get(index)), tx + 8, memberY + index * 12, TEXT_MUTED, false);
            }
            if (snapshot.members().size() > 2) {
                g.m_280614_(f_96547_, Component.m_237110_("gui.spore_ai.behavior.more_members",
                        snapshot.members().size() - 2), tx + 8, memberY + 24, TEXT_MUTED, false);
            }
        } else if (selectedBehavior == MindPrimaryBehavior.PLANT
                || selectedBehavior == MindPrimaryBehavior.HARVEST) {
            // The farm panel reads the behavior cache directly. Anchor and radius fall back to
            // null and 0 unless the snapshot belongs to this body, and with no snapshot at all the
            // state is shown as RESELECT.
            MindBehaviorPayloads.Snapshot behaviorSnapshot
                    = MindBehaviorPayloads.clientSnapshot(entityId);
            BlockPos anchor =
                    behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmAnchor() : null;
            int radius =
                    behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmRadius() : 0;
            String state = behaviorSnapshot == null ? "RESELECT"
                    : behaviorSnapshot.farmState();
            g.m_280614_(f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.farm.anchor",
                            formatPos(anchor)), tx, y + 62, TEXT_PRIMARY, false);
            g.m_280614_(f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.farm.radius", radius),
                    tx, y + 78, TEXT_PRIMARY, false);
            // READY is drawn in green and any other farm state in orange.
            g.m_280614_(f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.farm.state",
                            Component.m_237115_("gui.spore_ai.behavior.farm.state."
                                    + state.toLowerCase(Locale.ROOT))), tx, y + 94,
                    "READY".equals(state) ? 0xFF3D7A57 : 0xFFA4662C, false);
            g.m_280554_(f_96547_,
                    Component.m_237115_(selectedBehavior == MindPrimaryBehavior.PLANT
                            ? "gui.spore_ai.behavior.farm.hint.plant"
                            : "gui.spore_ai.behavior.farm.hint.harvest"),
                    tx, y + 112, 205, TEXT_MUTED);
        }
        // Widgets are drawn after the panel so they sit on top of it.
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }
    /**
     * A null position prints a dash.
     */
    private static String formatPos(BlockPos pos) { return pos == null ? "—" : pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_(); }
    private static String formatCapacity(double value) {
        // NaN or infinite values print a dash. Other values are rounded to whole units, so 1234.6
        // becomes "1235 SU".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.0f SU", value) : "—";
    }

    /**
     * Any state not listed here, including unknown ones, is drawn in red.
     */
    private static int stateColor(String state) {
        return switch (state) {
            case "AVAILABLE" -> 0xFF3D7A57;
            case "WORKING" -> 0xFF376D8C;
            case "INSUFFICIENT_CAPACITY" -> 0xFFA4662C;
            default -> 0xFFA24444;
        };
    }

    /**
     * A flat, custom-drawn button. Its action runs only while f_93623_ is true, and that flag also
     * picks the disabled colours.
     */
    private static final class PanelButton extends AbstractButton {
        private final Runnable action;
        private boolean selected;

        private PanelButton(int x, int y, int width, int height, Component label,
                            Runnable action, boolean selected) {
            super(x, y, width, height, label);
            this.action = action;
            this.selected = selected;
        }

        private void setSelected(boolean selected) { this.selected = selected; }
        @Override public void m_5691_() { if (f_93623_) action.run(); }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Hover highlighting applies only to enabled buttons. The background priority is
            // disabled, then hover, then selected, then normal. The border priority is selected,
            // then hover, then divider.
            boolean hover = m_198029_() && f_93623_;
            int background = !f_93623_ ? BUTTON_DISABLED
                    : hover ? BUTTON_HOVER : selected ? BUTTON_SELECTED : BUTTON_BACKGROUND;
            int border = selected ? HEADER_ACCENT : hover ? 0xFFB85F78 : DIVIDER;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                    m_252907_() + f_93619_, background);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                    m_252907_() + 1, border);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1,
                    m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            // Disabled buttons draw their label in the muted colour.
            m_280372_(g, Minecraft.m_91087_().f_91062_, 4,
                    f_93623_ ? TEXT_PRIMARY : TEXT_MUTED);
        }

        @Override protected void m_168797_(NarrationElementOutput o) { m_168802_(o); }
    }
}
