/*
 * Shows one mind at a time from the client's mind list. From here the player can browse the list,
 * connect to a mind, recall it, track it, rename or delete it, and open related screens. Every
 * read goes through SporeaiClient.ClientData (the list, the viewed index, cached AI profiles, the
 * navigation set), and every action is sent to the server as a payload. The tick handler asks for
 * a fresh list snapshot every 20 ticks and calls updateButtonState each tick, so buttons follow
 * server data. Two-press rename and delete flows keep their state in editingMindUuid and
 * pendingDeleteUuid, and renderForm and onFormScroll share infoScroll and infoHeight.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class MindMonitorScreen extends MindResponsiveFormScreen {
    /**
     * Ticks between mind-list requests: at the standard 20 client ticks per second, the list
     * refreshes about once a second.
     */
    private static final int MIND_LIST_REFRESH_INTERVAL_TICKS = 20;
    /**
     * Pixel offset into the info panel, kept within range by MindTextViewport.scroll against
     * infoHeight and the 110-pixel viewport; browse resets it to 0 so a new mind starts at the
     * top.
     */
    private int infoScroll;
    /**
     * Content height that MindFormText.panel returned on the last render; it stays 0 until the
     * first frame, so scrolling before then has no room to move.
     */
    private int infoHeight;
    private FungalButton previousButton;
    private FungalButton nextButton;
    private FungalButton connectButton;
    private FungalButton recallMindGirlButton;
    private FungalButton aiButton;
    private FungalButton personalityButton;
    private FungalButton navigationButton;
    private FungalButton renameButton;
    private FungalButton cancelRenameButton;
    private FungalButton deleteButton;
    private EditBox nameEdit;
    /**
     * UUID string of the mind whose name is being edited, or empty when no edit is open; comparing
     * it with the viewed mind is what puts the screen into edit mode.
     */
    private String editingMindUuid = "";
    /**
     * UUID string of the mind whose delete is armed and waiting for the second press; browsing,
     * starting a rename and sending the delete all clear it.
     */
    private String pendingDeleteUuid = "";
    /**
     * Ticks counted since the last list request; initForm resets it to 0.
     */
    private int mindListRefreshTicks;
    private FungalButton warOverviewButton;
    private FungalButton appearanceButton;

    public MindMonitorScreen() {
        super(Component.m_237115_("spore_ai.mind_monitor.title"));
    }

    @Override
    protected int formWidth() {
        // Size reported to the base class; the panel renderForm draws is 332 by 256, 16 pixels
        // smaller in each dimension.
        return 348;
    }

    @Override
    protected int formHeight() {
        return 272;
    }

    @Override
    protected void initForm() {
        // The panel is centred on screen, e.g. a width of 854 gives left = 427 - 166 = 261;
        // renderForm and onFormScroll repeat these offsets and must stay in step with this method.
        int left = f_96543_ / 2 - 166;
        int top = f_96544_ / 2 - 128;
        // Actions sit in two rows, the first at top + 192 and the second 31 pixels below it.
        int actionsY = top + 192;
        previousButton = m_142416_(new FungalButton(
                left + 12, actionsY, 78, 24,
                Component.m_237115_("spore_ai.mind_monitor.previous"), () -> browse(-1), false));
        // Starts at width 67; updateButtonState widens it to 140 when the recall button is hidden,
        // so it then reaches left + 236 and fills the recall slot.
        connectButton = m_142416_(new FungalButton(
                left + 96, actionsY, 67, 24,
                Component.m_237115_("spore_ai.text.bc7ae014b26c"),
                this::connectViewedMind, true));
        recallMindGirlButton = m_142416_(new FungalButton(
                left + 169, actionsY, 67, 24,
                Component.m_237115_("spore_ai.mind_monitor.recall_mind_girl"),
                this::recallViewedMindGirl, true));
        nextButton = m_142416_(new FungalButton(
                left + 242, actionsY, 78, 24,
                Component.m_237115_("spore_ai.mind_monitor.next"), () -> browse(1), false));
        aiButton = m_142416_(new FungalButton(
                left + 12, actionsY + 31, 54, 22,
                Component.m_237115_("spore_ai.text.4336ed2f9fad"), this::openMindAIProfile, false));
        personalityButton = m_142416_(new FungalButton(
                left + 86, actionsY + 31, 72, 22,
                Component.m_237115_("spore_ai.text.dfd043710634"), this::openMindPersonality, false));
        warOverviewButton = m_142416_(new FungalButton(
                left + 218, actionsY + 31, 50, 22,
                Component.m_237115_("spore_ai.mind_monitor.war_overview"),
                this::openWarOverview, false));
        // The gap between the AI and personality buttons opens the appearance screen.
        appearanceButton = m_142416_(new FungalButton(left + 70, actionsY + 31, 12, 22, Component.m_237113_("✦"),
                () -> Minecraft.m_91087_().m_91152_(new MindAppearanceScreen(this)), false));
        // Covers the strip from left + 12 to left + 158, where the AI, appearance and personality
        // buttons sit; updateButtonState shows it only while editing and hides those three then.
        cancelRenameButton = m_142416_(new FungalButton(
                left + 12, actionsY + 31, 146, 22,
                Component.m_237115_("spore_ai.text.ad561dd42de4"), this::cancelRename, false));
        navigationButton = m_142416_(new FungalButton(
                left + 164, actionsY + 31, 50, 22,
                Component.m_237115_("spore_ai.text.f594726b1a22"),
                this::toggleNavigationForViewedMind, false));
        renameButton = m_142416_(new FungalButton(
                left + 272, actionsY + 31, 48, 22,
                Component.m_237115_("spore_ai.text.0d1df206edf0"),
                this::renameViewedMind, false));
        // Occupies the same slot as the rename button. Rename shows only for non-archived minds
        // and delete only for archived ones, so at most one of the two is visible.
        deleteButton = m_142416_(new FungalButton(
                left + 272, actionsY + 31, 48, 22,
                Component.m_237115_("spore_ai.text.408bf95406ab"),
                this::deleteViewedMind, false));
        // Sits over the name line at top + 43 and stays hidden until a rename starts.
        nameEdit = m_142416_(new EditBox(
                f_96547_, left + 86, top + 43, 216, 20,
                Component.m_237115_("spore_ai.text.4abc687eafea")));
        // Names typed into the field are capped at 32 characters.
        nameEdit.m_94199_(32);
        nameEdit.f_93624_ = false;
        mindListRefreshTicks = 0;
        // Fetches the list and the viewed mind's AI profile at once instead of waiting 20 ticks,
        // so the labels fill in quickly.
        requestMindListSnapshot();
        requestViewedMindAIProfile();
        updateButtonState();
    }

    private void browse(int delta) {
        // The rename is closed first so an open editor does not carry over to the next mind.
        cancelRename();
        // A delta of -1 or +1 moves the viewed index through the list.
        SporeaiClient.ClientData.cycleViewedMind(delta);
        infoScroll = 0;
        pendingDeleteUuid = "";
        // The new mind's profile is requested so the AI button label and the AI summary line can
        // update.
        requestViewedMindAIProfile();
        updateButtonState();
    }

    private void connectViewedMind() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // The action is dropped unless the current entry allows connecting, even if the button was
        // pressed.
        if (target != null && target.connectable()) {
            PacketDistributor.sendToServer(new Sporeai.ConnectMindPayload(target.mindUuid()));
        }
    }

    private void recallViewedMindGirl() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // Only recallable entries send a recall request.
        if (target != null && target.recallable()) {
            PacketDistributor.sendToServer(new Sporeai.RecallMindGirlPayload(target.mindUuid()));
        }
    }

    private void toggleNavigationForViewedMind() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        if (target == null) return;
        boolean wasTracking = SporeaiClient.ClientData.isNavigating(target.mindUuid());
        // The toggle changes client-side state only; switching tracking off never reaches the
        // server.
        SporeaiClient.ClientData.toggleNavigation(target.mindUuid());
        // Only tell the server when tracking has just been switched on
        if (!wasTracking && SporeaiClient.ClientData.isNavigating(target.mindUuid())) {
            PacketDistributor.sendToServer(new Sporeai.StartMindTrackingPayload(target.mindUuid()));
        }
        updateButtonState();
    }

    private void openMindAIProfile() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        if (target == null) return;
        // The profile is requested before the profile screen opens, so the data can arrive while
        // it shows.
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(target.mindUuid()));
        Minecraft.m_91087_().m_91152_(new MindAIProfileScreen(target.mindUuid(), target.name()));
    }

    private void openMindPersonality() {
        Minecraft.m_91087_().m_91152_(new MindPersonalityScreen());
    }

    private void openWarOverview() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        if (target == null) return;
        UUID uuid;
        try {
            // The UUID is stored as a string, so a malformed value makes the button do nothing
            // instead of opening the screen.
            uuid = UUID.fromString(target.mindUuid());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new WarOverviewScreen(uuid));
    }

    private void requestViewedMindAIProfile() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // Does nothing while no mind is being viewed.
        if (target != null) {
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(target.mindUuid()));
        }
    }

    private void requestMindListSnapshot() {
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
    }

    private void renameViewedMind() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // Exits early if there is no viewed mind, it cannot be renamed, or the editor has not been
        // created yet.
        if (target == null || !target.renameable() || nameEdit == null) return;
        // First press opens the name editor, second press submits it
        if (!target.mindUuid().equals(editingMindUuid)) {
            editingMindUuid = target.mindUuid();
            nameEdit.m_94144_(target.name());
            nameEdit.f_93624_ = true;
            pendingDeleteUuid = "";
            updateButtonState();
            return;
        }
        String name = MindUiRules.normalizeMindName(nameEdit.m_94155_());
        // If the name is blank after normalizing, the press is ignored and the editor stays open.
        if (name.isEmpty()) return;
        PacketDistributor.sendToServer(new Sporeai.RenameMindPayload(target.mindUuid(), name));
        // The editor closes right after sending; the name on display still comes from the list
        // entry.
        editingMindUuid = "";
        nameEdit.m_94144_("");
        nameEdit.f_93624_ = false;
        updateButtonState();
    }

    private void cancelRename() {
        editingMindUuid = "";
        // nameEdit is only created in initForm, so the null check lets this run before that.
        if (nameEdit != null) {
            nameEdit.m_94144_("");
            nameEdit.f_93624_ = false;
        }
        updateButtonState();
    }

    private void deleteViewedMind() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // Only archived minds can be deleted.
        if (target == null || !target.archived()) return;
        // First press asks for confirmation, second press deletes
        if (!target.mindUuid().equals(pendingDeleteUuid)) {
            pendingDeleteUuid = target.mindUuid();
            updateButtonState();
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.DeleteMindPayload(target.mindUuid(), true));
        // Disarming resets the button to its first-press label.
        pendingDeleteUuid = "";
    }

    @Override
    public void m_86600_() {
        // Runs every tick so visibility, enabled state and labels follow list and profile updates
        // from the server.
        updateButtonState();
        // Pre-increment: the first periodic request goes out on the 20th tick after initForm, then
        // every 20 ticks.
        if (++mindListRefreshTicks >= MIND_LIST_REFRESH_INTERVAL_TICKS) {
            mindListRefreshTicks = 0;
            requestMindListSnapshot();
        }
    }

    private void updateButtonState() {
        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        // The previous and next buttons are enabled only when there are two or more minds.
        boolean multiple = SporeaiClient.ClientData.minds.size() > 1;
        // Edit mode needs the viewed mind to still match editingMindUuid and still be renameable.
        boolean editing = target != null && target.renameable() && target.mindUuid().equals(editingMindUuid);
        boolean convertedHuman = target != null && target.recallable() && !editing;
        if (!editing && !editingMindUuid.isEmpty()) editingMindUuid = "";
        if (previousButton != null) previousButton.f_93623_ = multiple;
        if (nextButton != null) nextButton.f_93623_ = multiple;
        if (connectButton != null) {
            // The width is 67 when the recall button shares the row and 140 otherwise.
            connectButton.m_93674_(convertedHuman ? 67 : 140);
            // Enabled only for a connectable mind that is not already active, and never while
            // editing.
            connectButton.f_93623_ = target != null && target.connectable() && !target.active() && !editing;
            // The label follows the first case that matches: no mind, active, connectable,
            // otherwise.
            connectButton.m_93666_(Component.m_237113_(target == null
                    ? Component.m_237115_("spore_ai.text.c92ff6d7f78f").getString()
                    : target.active() ? Component.m_237115_("spore_ai.text.5be0323e8adc").getString()
                    : target.connectable() ? Component.m_237115_("spore_ai.text.bc7ae014b26c").getString()
                    : Component.m_237115_("spore_ai.text.1e4822e0f8d0").getString()));
        }
        if (recallMindGirlButton != null) {
            recallMindGirlButton.f_93624_ = target != null && target.recallable() && !editing;
            // The recall button's enabled state always matches its visibility.
            recallMindGirlButton.f_93623_ = recallMindGirlButton.f_93624_;
        }
        if (warOverviewButton != null) {
            warOverviewButton.f_93624_ = !editing;
            warOverviewButton.f_93623_ = !editing && target != null;
        }
        if (nameEdit != null) {
            nameEdit.f_93624_ = editing;
            nameEdit.m_94186_(editing);
        }
        if (aiButton != null) {
            aiButton.f_93624_ = !editing;
            aiButton.f_93623_ = target != null;
            // The profile stays null until the server's response is cached, and until then the
            // button shows the plain label.
            MindAIProfilePayloads.SyncMindAIProfilePayload profile = target == null
                    ? null
                    : SporeaiClient.ClientData.mindAIProfile(target.mindUuid());
            aiButton.m_93666_(Component.m_237113_(profile != null && profile.editable() && !profile.archived()
                    ? Component.m_237115_("spore_ai.text.e3ce49ba838f").getString()
                    : Component.m_237115_("spore_ai.text.4336ed2f9fad").getString()));
        }
        if (appearanceButton != null) appearanceButton.f_93624_ = !editing;
        if (personalityButton != null) {
            personalityButton.f_93624_ = !editing;
            personalityButton.f_93623_ = !editing && target != null;
        }
        if (cancelRenameButton != null) {
            cancelRenameButton.f_93624_ = editing;
            cancelRenameButton.f_93623_ = editing;
        }
        if (navigationButton != null) {
            navigationButton.f_93624_ = !editing;
            // Tracking is offered only for minds that are neither archived nor permanently dead;
            // the label picks the unavailable, tracking or start text.
            boolean canNavigate = target != null && !target.archived() && !target.permanentlyDead();
            navigationButton.f_93623_ = navigationButton.f_93624_ && canNavigate;
            navigationButton.m_93666_(Component.m_237113_(!canNavigate
                    ? Component.m_237115_("spore_ai.text.0953c01667c5").getString()
                    : SporeaiClient.ClientData.isNavigating(target.mindUuid())
                    ? Component.m_237115_("spore_ai.text.6e2aebeea18a").getString()
                    : Component.m_237115_("spore_ai.text.f594726b1a22").getString()));
        }
        if (renameButton != null) {
            renameButton.f_93624_ = target != null && !target.archived();
            // Outside edit mode this is always true; while editing, the submit button stays
            // disabled until the normalized text is non-empty.
            boolean renameNameValid = !editing || nameEdit != null && !MindUiRules.normalizeMindName(nameEdit.m_94155_()).isEmpty();
            // target cannot be null here because visibility is false for a null target and the &&
            // stops before target.renameable().
            renameButton.f_93623_ = renameButton.f_93624_ && target.renameable() && renameNameValid;
            renameButton.m_93666_(Component.m_237113_(editing
                    ? Component.m_237115_("spore_ai.text.3618e327563f").getString()
                    : target != null && target.renameable()
                    ? Component.m_237115_("spore_ai.text.0d1df206edf0").getString()
                    : Component.m_237115_("spore_ai.text.61037768bb80").getString()));
        }
        if (deleteButton != null) {
            deleteButton.f_93624_ = target != null && target.archived() && !editing;
            deleteButton.f_93623_ = deleteButton.f_93624_;
            // The label switches to the confirm text once the delete is armed for this mind.
            deleteButton.m_93666_(Component.m_237113_(target != null && target.mindUuid().equals(pendingDeleteUuid)
                    ? Component.m_237115_("spore_ai.text.5494574e01c2").getString()
                    : Component.m_237115_("spore_ai.text.408bf95406ab").getString()));
        }
    }

    /**
     * Overridden with an empty body, so this inherited drawing hook does nothing on this screen.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    protected void renderForm(GuiGraphics g, int mx, int my, float a) {
        // Same geometry as initForm: a 332 by 256 panel centred on the screen.
        int left = f_96543_ / 2 - 166;
        int top = f_96544_ / 2 - 128;
        int right = left + 332;
        int bottom = top + 256;
        // Fills the panel body, top and bottom bands and side edges, then the inner info area from
        // top + 40 to top + 177.
        g.m_280509_(left, top, right, bottom, -652994798);
        g.m_280509_(left, top, right, top + 3, -7586514);
        g.m_280509_(left, bottom - 3, right, bottom, -11774930);
        g.m_280509_(left, top, left + 2, bottom, -865258968);
        g.m_280509_(right - 2, top, right, bottom, -867412946);
        g.m_280509_(left + 10, top + 40, right - 10, top + 177, -1239080678);
        MindFormText.wrapped(g, f_96547_, f_96539_, left + 12, top + 11, 308, 10, -1582920, true, mx, my);
        MindFormText.wrapped(g, f_96547_,
                Component.m_237115_("spore_ai.text.8ed8ca573a22"),
                left + 12, top + 25, 308, 20, -6445702, true, mx, my);

        Sporeai.MindListEntry target = SporeaiClient.ClientData.viewedMind();
        if (target == null) {
            MindFormText.wrapped(g, f_96547_, Component.m_237115_("spore_ai.text.c92ff6d7f78f"),
                    left + 28, top + 88, 276, 30, -4673898, true, mx, my);
            MindFormText.wrapped(g, f_96547_,
                    Component.m_237115_("spore_ai.text.99dd6a380ad8"),
                    left + 28, top + 122, 276, 30, -8419479, true, mx, my);
        } else {
            // Worked out again here rather than read from updateButtonState, so this frame
            // reflects the current entry.
            boolean editing = target.renameable() && target.mindUuid().equals(editingMindUuid);
            // With detailed identity on, the short id is added after the name.
            Component saved = SporeaiClient.ClientData.detailedIdentity
                    ? Component.m_237113_(target.name() + "  #" + target.shortId())
                    : Component.m_237113_(target.name());
            // While editing, the name line shows a prompt and the edit box lies over it.
            Component name = editing ? Component.m_237115_("spore_ai.text.85f2efaaf316") : saved;
            MindFormText.wrapped(g, f_96547_, name, left + 28, top + 49,
                    276, 10, -2520205, !editing, mx, my);
            // Falls back to 150 when the config value is not available.
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD != null
                    ? HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() : 150;
            // Affection as a share of the threshold, limited to 0–100: 75 of 150 gives 50, 300 of
            // 150 gives 200 and is capped at 100, and a threshold of 0 divides by 1 instead.
            int affectionPercent = Math.max(0, Math.min(100, (int) Math.round(target.affection() / Math.max(1.0, threshold) * 100.0)));
            List<MindFormText.Block> blocks = new ArrayList<>();
            blocks.add(new MindFormText.Block(Component.m_237110_("spore_ai.text.6f814ba11be3",statusText(target.status()), relationText(target.relationToActive())), relationColor(target.relationToActive())));
            blocks.add(new MindFormText.Block(Component.m_237110_("spore_ai.text.ef5c4bbada4e",target.remainingLives(), target.maxLives()), -2513297));
            String countdown = SporeaiClient.ClientData.countdownText(target);
            countdown = SporeaiClient.ClientData.localizedCountdown(countdown);
            // The countdown block is added only when the localized text is non-empty.
            if (!countdown.isEmpty()) blocks.add(new MindFormText.Block(Component.m_237113_(countdown), -2513297));
            blocks.add(new MindFormText.Block(Component.m_237113_(SporeaiClient.localized("spore_ai.text.158c4f389187",target.affection(), affectionPercent)), -1914955));
            blocks.add(new MindFormText.Block(Component.m_237110_("spore_ai.text.66e37df9e2e4",target.mindNutrients()), -4142963));
            blocks.add(new MindFormText.Block(Component.m_237110_("spore_ai.text.b29eaa2c5fde",SporeaiClient.ClientData.playerPoints), -4142963));
            blocks.add(new MindFormText.Block(Component.m_237110_("spore_ai.text.83ca4ebf11e5",MindHudText.position(target.position(), SporeaiClient::localized)), -4673898));
            blocks.add(new MindFormText.Block(Component.m_237113_("AI: "
                    + aiSummary(SporeaiClient.ClientData.mindAIProfile(target.mindUuid()))), -5195907));
            // Draws the blocks in a 276 by 110 viewport at the current offset and returns their
            // full height.
            infoHeight = MindFormText.panel(g, f_96547_, blocks, left + 28, top + 64,
                    276, 110, infoScroll);
            // Limits the offset again in case the content got shorter since the last frame.
            infoScroll = MindTextViewport.scroll(infoScroll, infoHeight, 110);
            // A 1-based position such as "2 / 5", with active and tracking markers added when they
            // apply.
            String position = SporeaiClient.localized("spore_ai.text.6ed1a479ff01",
                    SporeaiClient.ClientData.viewedMindIndex + 1,
                    SporeaiClient.ClientData.minds.size(),
                    target.active() ? SporeaiClient.localized("spore_ai.text.6718ba6f4afe") : "",
                    SporeaiClient.ClientData.isNavigating(target.mindUuid())
                    ? SporeaiClient.localized("spore_ai.text.56c1d426a5ed") : "");
            String rawPosition = position;
            // Shortened to fit 308 pixels; the unshortened copy feeds the tooltip below.
            position = MindFormText.fit(f_96547_, position, 308);
            g.m_280653_(f_96547_, Component.m_237113_(position), f_96543_ / 2, top + 180, -7366544);
            // Show the full line as a tooltip when it had to be shortened
            if (!position.equals(rawPosition) && mx >= left + 12 && mx < left + 320 && my >= top + 180 && my < top + 190) {
                m_257404_(Component.m_237113_(rawPosition));
            }
        }
        // Widgets are drawn last so they sit on top of the panel and text.
        renderFormWidgets(g, mx, my, a);
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = f_96543_ / 2 - 166;
        int top = f_96544_ / 2 - 128;
        // Handles only vertical scrolling inside the info viewport (left + 28 to 304, top + 64 to
        // 174); anything else returns false so the event goes elsewhere.
        if (mouseX < left + 28 || mouseX >= left + 304 || mouseY < top + 64 || mouseY >= top + 174 || scrollY == 0.0) {
            return false;
            }
        // Each notch moves three lines; with a line height of 9, one notch up lowers the offset by
        // 27 pixels, and the result is kept in range.
        infoScroll = MindTextViewport.scroll(infoScroll - (int) Math.signum(scrollY) * f_96547_.f_92710_ * 3,
                infoHeight, 110);
        return true;
    }

    /**
     * A thin subclass that passes every argument, including the primary flag, straight to
     * MindFormButton.
     */
    private static final class FungalButton extends MindFormButton {
        private FungalButton(
                int x,
                int y,
                int width,
                int height,
                Component label,
                Runnable action,
                boolean primary
        ) {
            super(x, y, width, height, label, action, primary);
        }
    }

    private static String aiSummary(MindAIProfilePayloads.SyncMindAIProfilePayload profile) {
        // With no cached profile, a placeholder text is returned.
        if (profile == null) return Component.m_237115_("spore_ai.text.346ff60e6c7c").getString();
        if (!profile.providerPublicModelName().isBlank()) {
            // When a model name exists, a fallback provider label stands in for a blank display
            // name, giving "provider · model".
            String provider = profile.providerDisplayName().isBlank()
                    ? Component.m_237115_("spore_ai.text.40ec2146876f").getString() : profile.providerDisplayName();
            return provider + " · " + profile.providerPublicModelName();
        }
        if (!profile.providerDisplayName().isBlank()) return profile.providerDisplayName();
        // If neither a model nor a provider name is present, a fallback text is returned.
        return Component.m_237115_("spore_ai.text.739c5adf511f").getString();
    }

    private static String statusText(String status) {
        // Known server status strings map to their translation keys; any other value shows the
        // literal "Proto".
        return switch (status) {
            case "UNLOADED" -> Component.m_237115_("spore_ai.monitor.status.UNLOADED").getString();
            case "HUMAN" -> Component.m_237115_("spore_ai.monitor.status.HUMAN").getString();
            case "PENDING_RESPAWN" -> Component.m_237115_("spore_ai.monitor.status.PENDING_RESPAWN").getString();
            case "TUMOR_RECOVERY" -> Component.m_237115_("spore_ai.monitor.status.TUMOR_RECOVERY").getString();
            case "REMNANT_RECOVERY" -> Component.m_237115_("spore_ai.monitor.status.REMNANT_RECOVERY").getString();
            case "DORMANT_CORE" -> Component.m_237115_("spore_ai.monitor.status.DORMANT_CORE").getString();
            case "PERMANENTLY_DEAD" -> Component.m_237115_("spore_ai.monitor.status.PERMANENTLY_DEAD").getString();
            case "ARCHIVED" -> Component.m_237115_("spore_ai.monitor.status.ARCHIVED").getString();
            default -> "Proto";
        };
    }

    private static String relationText(String relation) {
        // A null relation is treated as NO_ACTIVE, which falls through to the default text.
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "SELF" -> Component.m_237115_("spore_ai.text.8e8021bc1026").getString();
            case "TRUCE" -> Component.m_237115_("spore_ai.text.534324382164").getString();
            case "NEUTRAL" -> Component.m_237115_("spore_ai.text.c38b401e2062").getString();
            case "UNEASY" -> Component.m_237115_("spore_ai.text.bc95c7b5b70f").getString();
            case "HOSTILE" -> Component.m_237115_("spore_ai.text.8db6397674db").getString();
            case "CONFLICT" -> Component.m_237115_("spore_ai.text.7b29b22454c8").getString();
            default -> Component.m_237115_("spore_ai.text.93ae902da0d3").getString();
        };
    }

    private static int relationColor(String relation) {
        // Uses the same relation strings as relationText, but picks the text colour instead;
        // unknown and null values share the default colour.
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "CONFLICT" -> -2069665;
            case "HOSTILE" -> -2520205;
            case "UNEASY" -> -2513297;
            case "TRUCE" -> -6310006;
            case "NEUTRAL" -> -4601958;
            default -> -4673898;
        };
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While renaming, no key reaches the SELECT_MIND mapping: Enter and Escape end the edit,
        // and every other key goes to the name field.
        if (nameEdit != null && nameEdit.f_93624_) {
            // Enter / keypad Enter submits the new name, Escape cancels editing
            if (key == 257 || key == 335) {
                renameViewedMind();
                return true;
            }
            if (key == 256) {
                cancelRename();
                return true;
            }
        } else if (SporeaiClient.SELECT_MIND.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // All other keys go to the base class for normal handling.
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps a single-player game from pausing while this screen is open.
        return false;
    }
}
