/*
 * A client screen for binding a mind resonance drive to one of the candidate minds it offers,
 * built from server snapshots. receive either opens a new screen or, when one for the same drive
 * position is already open, swaps in the snapshot, clears the waiting state, drops a selection no
 * longer among the candidates and calls m_232761_. m_7856_ sizes the panel to the window, pages
 * the candidate list, and disables the candidate and action buttons while a request is pending.
 * send starts a 200-tick wait that m_86600_ counts down, and a timeout is marked if no snapshot
 * arrives in time. A clicked candidate stays local until Connect sends it.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindDriveBindingScreen extends Screen {
    private MindDriveBindingPayloads.Snapshot snapshot;
    private UUID selected;
    private int pageIndex;
    private int pendingTicks;
    private boolean timedOut;
    private int left, top, panelWidth, panelHeight;
    private MindDrivePage page;

    public MindDriveBindingScreen(MindDriveBindingPayloads.Snapshot snapshot) {
        super(Component.m_237115_("block.spore_ai.mind_resonance_drive"));
        this.snapshot = snapshot;
        // The initial selection is the currently bound mind, which may be null.
        this.selected = snapshot.boundMindId();
    }

    public static void receive(MindDriveBindingPayloads.Snapshot snapshot) {
        if (snapshot == null) return;
        Minecraft client = Minecraft.m_91087_();
        // An openScreen snapshot always replaces the current screen. Other snapshots only update
        // an open screen for the same drive, and are otherwise dropped.
        if (snapshot.openScreen()) {
            client.m_91152_(new MindDriveBindingScreen(snapshot));
        } else if (client.f_91080_ instanceof MindDriveBindingScreen screen
                   && screen.snapshot.drivePos().equals(snapshot.drivePos())) {
            screen.snapshot = snapshot;
            screen.pendingTicks = 0;
            screen.timedOut = false;
            if (screen.selected != null && snapshot.candidates().stream()
                    .noneMatch(candidate -> candidate.mindId().equals(screen.selected))) {
                screen.selected = null;
            }
            screen.m_232761_();
        }
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("screen.spore_ai.mind_drive." + key, args);
    }

    @Override
    protected void m_7856_() {
        // The width is clamped to 180 to 340. For example, a 300-wide window gives 276.
        panelWidth = Math.max(180, Math.min(340, f_96543_ - 24));
        // The row count is clamped to 1 to 8. A 300-high window gives (300-170)/22 = 5 rows and a
        // panel height of 260.
        int rows = Math.max(1, Math.min(8, (f_96544_ - 170) / 22));
        panelHeight = 150 + rows * 22;
        left = (f_96543_ - panelWidth) / 2;
        top = Math.max(4, (f_96544_ - panelHeight) / 2);
        page = MindDrivePage.of(snapshot.candidates().size(), pageIndex, rows);
        // pageIndex is replaced with the page's own index, so the < and > arithmetic starts from
        // that value.
        pageIndex = page.index();
        for (int index = page.start(); index < page.end(); index++) {
            MindDriveBindingPayloads.Candidate candidate = snapshot.candidates().get(index);
            boolean chosen = candidate.mindId().equals(selected);
            // Shows the first 8 characters of the UUID and marks the chosen candidate with "> ".
            // The text is trimmed by m_92834_ to panelWidth minus 20.
            String label = (chosen ? "> " : "") + candidate.displayName() + "  #"
                    + candidate.mindId().toString().substring(0, 8);
            Button button = m_142416_(Button.m_253074_(
                            Component.m_237113_(f_96547_.m_92834_(label, panelWidth - 20)),
                            clicked -> {
                                selected = candidate.mindId();
                                m_232761_();
                            })
                    .m_252987_(left, top + 70 + (index - page.start()) * 22, panelWidth, 20)
                    .m_253136_());
            button.f_93623_ = pendingTicks == 0;
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    candidate.displayName() + "\n" + candidate.mindId())));
        }
        // The navigation row sits just below the last candidate row.
        int navY = top + 72 + rows * 22;
        addButton(Component.m_237113_("<"), left, navY, 28,
                () -> { pageIndex--; m_232761_(); }, page.index() > 0);
        addButton(Component.m_237113_(">"), left + panelWidth - 28, navY, 28,
                () -> { pageIndex++; m_232761_(); }, page.index() + 1 < page.pages());
        // Four action buttons share the width with 4-pixel gaps. At width 340 each is (340-12)/4 =
        // 82.
        int buttonWidth = (panelWidth - 12) / 4;
        int actionY = navY + 24;
        addButton(text("refresh"), left, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.RefreshRequest(snapshot.drivePos())),
                true);
        addButton(directionLabel(), left + buttonWidth + 4, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.ToggleDirectionRequest(snapshot.drivePos())),
                true);
        addButton(text("connect"), left + (buttonWidth + 4) * 2, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.BindRequest(snapshot.drivePos(), selected)),
                selected != null && !selected.equals(snapshot.boundMindId()));
        addButton(text("unbind"), left + (buttonWidth + 4) * 3, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.UnbindRequest(snapshot.drivePos())),
                snapshot.boundMindId() != null);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(left + panelWidth - 64, actionY + 24, 64, 20).m_253136_());
    }

    private Component directionLabel() {
        return text(snapshot.reversed() ? "direction.reverse" : "direction.forward");
    }

    private void addButton(Component label, int x, int y, int buttonWidth,
                           Runnable action, boolean enabled) {
        Button button = m_142416_(Button.m_253074_(label, ignored -> action.run())
                .m_252987_(x, y, buttonWidth, 20).m_253136_());
        button.f_93623_ = enabled && pendingTicks == 0;
    }

    private void send(CustomPacketPayload request) {
        // Waits 200 ticks for a reply. receive clears this early when a matching snapshot arrives.
        pendingTicks = 200;
        timedOut = false;
        PacketDistributor.sendToServer(request);
        m_232761_();
    }

    @Override
    public void m_86600_() {
        // The counter only decrements while positive. Reaching zero marks a timeout and calls
        // m_232761_ so the buttons are enabled again.
        if (pendingTicks > 0 && --pendingTicks == 0) {
            timedOut = true;
            m_232761_();
        }
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 4, 0xEF191C18);
        graphics.m_280509_(left - 8, top - 8, left + panelWidth + 8, top - 5, 0xFF9E7750);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top, 0xFFE3C995);
        // If the bound mind is not among the candidates, "#" plus the first 8 UUID characters is
        // shown instead of a name.
        String bound = snapshot.boundMindId() == null
                ? text("unbound").getString()
                : snapshot.candidates().stream()
                .filter(c -> c.mindId().equals(snapshot.boundMindId()))
                .map(MindDriveBindingPayloads.Candidate::displayName).findFirst()
                .orElse("#" + snapshot.boundMindId().toString().substring(0, 8));
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(text("bound", bound).getString(), panelWidth), left, top + 18, 0xFFDFD8C2);
        // The message priority is waiting, then timeout, then the server's result key. The line
        // turns reddish unless the result is SUCCESS and no timeout occurred.
        Component result = pendingTicks > 0 ? text("waiting")
                : timedOut ? text("timeout")
                : text("result." + snapshot.result().toLowerCase(Locale.ROOT));
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(result.getString(), panelWidth), left, top + 32,
                timedOut || !"SUCCESS".equals(snapshot.result()) ? 0xFFED9B84 : 0xFFA8B899);
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(text("hint").getString(), panelWidth), left, top + 48, 0xFFAAA797);
        if (snapshot.candidates().isEmpty()) {
            graphics.m_280653_(f_96547_, text("empty"), f_96543_ / 2, top + 76, 0xFFAAA797);
        }
        // The page number is shown 1-based next to the page count and total candidates.
        graphics.m_280653_(f_96547_, text("page", page.index() + 1, page.pages(),
                        snapshot.candidates().size()), f_96543_ / 2,
                top + panelHeight - 74, 0xFFAAA797);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
