/*
 * Client screen for viewing and editing one mind's personality: seven 0–100 axis sliders and a
 * reply colour on one page, up to six weighted style traits, an advanced script and legacy-import
 * actions on the other. The user picks a mind from SporeaiClient.ClientData.minds, and
 * commitCandidateMind requests its data. m_86600_ then polls ClientData for the server's snapshot
 * and operation result, passing them to applySnapshot and handleServerResult. Every mutation
 * carries expectedRevision from the last applied snapshot, and the State field decides which
 * controls updateButtonState enables.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Two pages share the form: BASE and CUSTOM widgets sit at the same coordinates, so
 * updateButtonState must hide one set whenever the state or the page changes.
 */
public final class MindPersonalityScreen extends MindResponsiveFormScreen {
    /**
     * Lifecycle of the edit session. Only READY_EDITABLE lets save, reset, import, dismiss, adding
     * or removing styles and slider edits proceed. LOADING, SAVING and STALE wait for a result or
     * a new snapshot. DIRTY_CONFIRM replaces the bottom row with the three switch buttons.
     */
    private enum State {
        NO_TARGET,
        LOADING,
        READY_READ_ONLY,
        READY_EDITABLE,
        SAVING,
        STALE,
        DIRTY_CONFIRM,
        ERROR
    }

    /**
     * Set by togglePage; it chooses which of the overlapping widget groups is visible.
     */
    private enum Page {
        BASE,
        CUSTOM
    }

    /**
     * Sixteen built-in style names, offered by presetButton in this order. Each one is also a case
     * in displayBuiltin, so the button and slider labels show a translated name.
     */
    private static final List<String> STYLE_PRESETS = List.of(
            "粘人", "腹黑", "元气", "慵懒", "天然呆", "爱撒娇", "大小姐", "阴郁",
            "害羞", "活泼", "成熟", "依赖", "克制", "偏执", "戏谑", "认真");
    /**
     * Strength given to a newly added style trait, on the same 0–100 scale as the sliders.
     */
    private static final int DEFAULT_STYLE_STRENGTH = 70;

    /**
     * Mind currently being viewed. An empty string means there is no target, and most actions
     * return early on isBlank().
     */
    private String targetMindUuid = "";
    /**
     * Candidate picked while unsaved edits existed. It is held during DIRTY_CONFIRM until
     * saveAndSwitch, discardAndSwitch or cancelTargetSwitch consumes or drops it.
     */
    private String pendingTargetMindUuid = "";
    /**
     * Target to switch to once the save in flight reports success. It is cleared on every failure
     * path, so a rejected save does not switch.
     */
    private String switchAfterSaveUuid = "";
    /**
     * Index into SporeaiClient.ClientData.minds for the selector; -1 means no candidate.
     * refreshCandidateIndex keeps it inside the list as the list changes.
     */
    private int candidateMindIndex = -1;
    private State state = State.NO_TARGET;
    private Page page = Page.BASE;
    private int presetIndex = 0;

    /**
     * Last server snapshot applied for the target. isDirty compares against it, and
     * restoreAuthoritativeValues reverts to it.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload authoritativeSnapshot;
    /**
     * Set to the same object as authoritativeSnapshot in applySnapshot. m_86600_ compares by
     * reference against it, so a cached payload object is applied once rather than on every call.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload observedSnapshot;
    /**
     * Revision of the applied snapshot, sent with every set, reset, import and dismiss request. It
     * returns to 0 when the target changes.
     */
    private long expectedRevision = 0L;
    /**
     * Text of the status line drawn in renderForm. It is replaced on each transition and on
     * validation failures.
     */
    private String statusMessage = Component.m_237115_("spore_ai.text.202335539db5").getString();

    private PersonalityButton candidateButton;
    private PersonalityButton selectButton;
    private PersonalityButton pageButton;
    private IntSlider yandereSlider;
    private IntSlider tsundereSlider;
    private IntSlider aloofSlider;
    private IntSlider gentleSlider;
    private IntSlider sharpTongueSlider;
    private IntSlider dominantSlider;
    private IntSlider fungalToneSlider;
    private PersonalityButton replyColorButton;
    /**
     * 0 means no colour override; k > 0 selects HiveConfig.MindReplyColor.values()[k - 1].
     */
    private int replyColorIndex;

    private PersonalityButton presetButton;
    private PersonalityButton addPresetButton;
    private EditBox customStyleEdit;
    private PersonalityButton addCustomButton;
    /**
     * Six parallel slots: styleNames[i] names the trait shown by styleStrengthSliders[i] and
     * removed by styleRemoveButtons[i]. A blank name marks an empty slot, which setCustomState
     * hides and currentStyleTraits skips.
     */
    private final String[] styleNames = new String[6];
    private final IntSlider[] styleStrengthSliders = new IntSlider[6];
    private final PersonalityButton[] styleRemoveButtons = new PersonalityButton[6];
    private EditBox advancedScriptEdit;
    private PersonalityButton importLegacyButton;
    private MindFormButton memoryButton;
    private PersonalityButton dismissLegacyButton;

    private PersonalityButton saveButton;
    private PersonalityButton resetButton;
    private PersonalityButton backButton;
    private PersonalityButton saveSwitchButton;
    private PersonalityButton discardSwitchButton;
    private PersonalityButton cancelSwitchButton;

    public MindPersonalityScreen() {
        super(Component.m_237115_("spore_ai.text.3ac3b09c5201"));
        // Slots start as empty strings rather than null, so the isBlank checks on styleNames work
        // before any trait is applied.
        Arrays.fill(styleNames, "");
    }

    @Override
    protected int formWidth() {
        return 476;
    }

    @Override
    protected int formHeight() {
        return 422;
    }

    @Override
    protected void initForm() {
        // renderForm uses the same origin. For a 480-pixel-high window, top = max(4, 240 - 203) =
        // 37; on short windows the max stops the form from starting above y = 4.
        int left = this.f_96543_ / 2 - 230;
        int top = Math.max(4, this.f_96544_ / 2 - 203);

        // The selector only steps forward; browseCandidate wraps past the last mind back to the
        // first.
        candidateButton = m_142416_(new PersonalityButton(left + 22, top + 36, 312, 22,
                Component.m_237115_("spore_ai.text.ee71643ed7d4"), () -> browseCandidate(1), false));
        selectButton = m_142416_(new PersonalityButton(left + 344, top + 36, 94, 22,
                Component.m_237115_("spore_ai.text.761c5f9de0b2"), this::selectCandidateMind, true));
        // The label given here is replaced in updateButtonState according to the current page.
        pageButton = m_142416_(new PersonalityButton(left + 22, top + 136, 416, 20,
                Component.m_237115_("spore_ai.text.25b973fd161b"), this::togglePage, false));

        // Each axis slider starts at its literal value, but applyProfileToControls overwrites all
        // of them with MindPersonalityProfile.canonicalDefault() at the end of initForm.
        yandereSlider = m_142416_(new IntSlider(left + 22, top + 162, 200, 20,
                Component.m_237115_("spore_ai.text.5e02931aaee0").getString(), 0, 100, 85, this::onLocalAxisChanged));
        tsundereSlider = m_142416_(new IntSlider(left + 238, top + 162, 200, 20,
                Component.m_237115_("spore_ai.text.b30766abd85e").getString(), 0, 100, 35, this::onLocalAxisChanged));
        aloofSlider = m_142416_(new IntSlider(left + 22, top + 188, 200, 20,
                Component.m_237115_("spore_ai.text.b586f559c740").getString(), 0, 100, 15, this::onLocalAxisChanged));
        gentleSlider = m_142416_(new IntSlider(left + 238, top + 188, 200, 20,
                Component.m_237115_("spore_ai.text.123e218b573a").getString(), 0, 100, 40, this::onLocalAxisChanged));
        sharpTongueSlider = m_142416_(new IntSlider(left + 22, top + 214, 200, 20,
                Component.m_237115_("spore_ai.text.322e38868113").getString(), 0, 100, 25, this::onLocalAxisChanged));
        dominantSlider = m_142416_(new IntSlider(left + 238, top + 214, 200, 20,
                Component.m_237115_("spore_ai.text.3aed4d9c8ada").getString(), 0, 100, 20, this::onLocalAxisChanged));
        fungalToneSlider = m_142416_(new IntSlider(left + 22, top + 240, 200, 20,
                Component.m_237115_("spore_ai.text.5b1ec1c26f04").getString(), 0, 100, 60, this::onLocalAxisChanged));
        replyColorButton = m_142416_(new PersonalityButton(left + 238, top + 240, 200, 20,
                Component.m_237115_("spore_ai.text.28fdb0c01ea7"), this::cycleReplyColor, false));

        // presetButton, the custom-style editor and the style rows occupy the same area as the
        // axis sliders; setAxisState and setCustomState show one group at a time.
        presetButton = m_142416_(new PersonalityButton(left + 22, top + 162, 130, 20,
                Component.m_237110_("spore_ai.text.eb387a094071", displayBuiltin(STYLE_PRESETS.get(0))),
                this::cyclePreset, false));
        addPresetButton = m_142416_(new PersonalityButton(left + 158, top + 162, 78, 20,
                Component.m_237115_("spore_ai.text.c8808b8f9ded"), this::addSelectedPreset, true));
        customStyleEdit = m_142416_(new EditBox(this.f_96547_, left + 246, top + 162, 120, 20,
                Component.m_237115_("spore_ai.text.b2757619559c")));
        customStyleEdit.m_94199_(16);
        addCustomButton = m_142416_(new PersonalityButton(left + 372, top + 162, 66, 20,
                Component.m_237115_("spore_ai.text.451755e3831f"), this::addCustomStyle, true));

        // Six rows, 19 pixels apart starting at top + 190, so the last row starts at top + 285.
        // Each lambda captures its own final index, so removeStyle and onStyleStrengthChanged act
        // on the right slot.
        for (int i = 0; i < 6; i++) {
            final int index = i;
            int rowY = top + 190 + i * 19;
            styleStrengthSliders[i] = m_142416_(new IntSlider(left + 22, rowY, 340, 17,
                    Component.m_237115_("spore_ai.text.1bfde6b7ea27").getString(), 0, 100, 0,
                    () -> onStyleStrengthChanged(index)));
            styleRemoveButtons[i] = m_142416_(new PersonalityButton(left + 370, rowY, 68, 17,
                    Component.m_237115_("spore_ai.text.6135d4159e89"), () -> removeStyle(index), false));
        }

        // The script editor shares top + 312 with memoryButton, which is shown only on the BASE
        // page.
        advancedScriptEdit = m_142416_(new EditBox(this.f_96547_, left + 22, top + 312, 416, 20,
                Component.m_237115_("spore_ai.text.f742e8f504fa")));
        advancedScriptEdit.m_94199_(320);
        importLegacyButton = m_142416_(new PersonalityButton(left + 22, top + 338, 200, 20,
                Component.m_237115_("spore_ai.text.300883703ce9"), this::importLegacyPersonality, true));
        dismissLegacyButton = m_142416_(new PersonalityButton(left + 238, top + 338, 200, 20,
                Component.m_237115_("spore_ai.text.b3276c80c098"), this::dismissLegacyPersonality, false));

        // Save, reset and back share the row at top + 374 with the three switch buttons.
        // updateButtonState shows the switch buttons only during DIRTY_CONFIRM and the other three
        // the rest of the time.
        saveButton = m_142416_(new PersonalityButton(left + 22, top + 374, 150, 22,
                Component.m_237115_("spore_ai.text.4940db23ade2"), this::savePersonality, true));
        resetButton = m_142416_(new PersonalityButton(left + 180, top + 374, 110, 22,
                Component.m_237115_("spore_ai.text.ba2e93e73037"), this::resetPersonality, false));
        backButton = m_142416_(new PersonalityButton(left + 298, top + 374, 140, 22,
                Component.m_237115_("spore_ai.text.684e697456e4"), this::m_7379_, false));

        saveSwitchButton = m_142416_(new PersonalityButton(left + 22, top + 374, 128, 22,
                Component.m_237115_("spore_ai.text.c9c8c4221161"), this::saveAndSwitch, true));
        discardSwitchButton = m_142416_(new PersonalityButton(left + 158, top + 374, 170, 22,
                Component.m_237115_("spore_ai.text.b05cc3804daf"), this::discardAndSwitch, false));
        cancelSwitchButton = m_142416_(new PersonalityButton(left + 336, top + 374, 102, 22,
                Component.m_237115_("spore_ai.text.2cd0f3be8738"), this::cancelTargetSwitch, false));

        // The lambda checks the target, dirtiness and the snapshot itself rather than relying on
        // the button's flags. targetMindUuid must parse with UUID.fromString, which throws
        // IllegalArgumentException otherwise.
        memoryButton = m_142416_(new MindFormButton(left + 22, top + 312, 416, 20,
                Component.m_237115_("spore_ai.memory.entry"), () -> {
                    if (!targetMindUuid.isBlank() && !isDirty() && authoritativeSnapshot != null) {
                        Minecraft.m_91087_().m_91152_(new MindMemoryScreen(this,
                                UUID.fromString(targetMindUuid), authoritativeSnapshot.mindName()));
                    }
                }, false));

        // The candidate index is settled before updateButtonState labels the selector. The
        // controls get defaults before any snapshot arrives, and the mind-list request asks for
        // the list this screen reads from SporeaiClient.ClientData.minds.
        refreshCandidateIndex();
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(List.of(), "");
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        updateButtonState();
    }

    /**
     * Polls the client caches on each call. It keeps the candidate index valid, consumes a pending
     * operation result for the target, and applies a snapshot that is a different object from the
     * last one applied. Widget flags are recomputed at the end.
     */
    @Override
    public void m_86600_() {
        refreshCandidateIndex();
        if (!targetMindUuid.isBlank()) {
            MindPersonalityPayloads.MindPersonalityResultPayload result =
                    SporeaiClient.ClientData.mindPersonalityResult(targetMindUuid);
            // The result is handled before the snapshot lookup below. That lookup re-reads
            // targetMindUuid, so after a successful save-and-switch it already uses the new
            // target.
            if (result != null) {
                handleServerResult(result);
                SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
            }
            MindPersonalityPayloads.SyncMindPersonalityPayload snapshot =
                    SporeaiClient.ClientData.mindPersonality(targetMindUuid);
            // This compares references, not equals, so a new payload object is applied even when
            // its values match. Applying it replaces any unsaved local edits with the snapshot's
            // values.
            if (snapshot != null && snapshot != observedSnapshot) {
                applySnapshot(snapshot);
            }
        }
        updateButtonState();
    }

    /**
     * Blocked during DIRTY_CONFIRM, where pageButton is also hidden. Switching pages keeps all
     * edited values, because the widgets of both pages stay in place.
     */
    private void togglePage() {
        if (state == State.DIRTY_CONFIRM) return;
        page = page == Page.BASE ? Page.CUSTOM : Page.BASE;
        updateButtonState();
    }

    /**
     * Steps the selector by direction with wraparound: with three minds, index 2 and direction 1
     * give floorMod(3, 3) = 0. floorMod also keeps a negative direction in range. An unset index
     * jumps to 0 instead of stepping.
     */
    private void browseCandidate(int direction) {
        if (state == State.DIRTY_CONFIRM) return;
        List<Sporeai.MindListEntry> minds = SporeaiClient.ClientData.minds;
        if (minds.isEmpty()) {
            candidateMindIndex = -1;
            updateButtonState();
            return;
        }
        if (candidateMindIndex < 0) {
            candidateMindIndex = 0;
        } else {
            candidateMindIndex = Math.floorMod(candidateMindIndex + direction, minds.size());
        }
        updateButtonState();
    }

    /**
     * Retargets to the shown candidate. Picking the current target or a blank UUID does nothing.
     * If the current target has unsaved edits, the choice goes into DIRTY_CONFIRM instead of
     * switching at once.
     */
    private void selectCandidateMind() {
        Sporeai.MindListEntry candidate = candidateMind();
        if (candidate == null) return;
        String candidateMindUuid = candidate.mindUuid();
        if (candidateMindUuid == null || candidateMindUuid.isBlank() || candidateMindUuid.equals(targetMindUuid)) {
            return;
        }
        if (!targetMindUuid.isBlank() && isDirty()) {
            pendingTargetMindUuid = candidateMindUuid;
            state = State.DIRTY_CONFIRM;
            statusMessage = Component.m_237115_("spore_ai.text.608a317f43b4").getString();
            updateButtonState();
            return;
        }
        commitCandidateMind(candidateMindUuid);
    }

    /**
     * Makes candidateMindUuid the target and resets everything tied to the previous one: pending
     * switches, both snapshots, the revision and all control values. A cached snapshot is applied
     * at once if ClientData holds one, which moves the state out of LOADING. A fresh request is
     * sent anyway so the server's current data follows.
     */
    private void commitCandidateMind(String candidateMindUuid) {
        if (candidateMindUuid == null || candidateMindUuid.isBlank()) return;
        targetMindUuid = candidateMindUuid;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        state = State.LOADING;
        statusMessage = Component.m_237115_("spore_ai.text.81bac2df5571").getString();
        authoritativeSnapshot = null;
        observedSnapshot = null;
        expectedRevision = 0L;
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(List.of(), "");
        // Clearing any stored result stops m_86600_ from handling a reply that belonged to an
        // earlier operation on this mind.
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        MindPersonalityPayloads.SyncMindPersonalityPayload cached =
                SporeaiClient.ClientData.mindPersonality(targetMindUuid);
        if (cached != null) {
            applySnapshot(cached);
        }
        PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
        updateButtonState();
    }

    /**
     * Ignores snapshots for any other mind, so a late reply for a previous target never reaches
     * the controls. Otherwise the snapshot becomes the new baseline and every value is copied into
     * the controls; setIntValue does not run onChanged, so this does not count as an edit. The
     * state then becomes READY_READ_ONLY or READY_EDITABLE.
     */
    private void applySnapshot(MindPersonalityPayloads.SyncMindPersonalityPayload snapshot) {
        if (snapshot == null || targetMindUuid.isBlank() || !targetMindUuid.equals(snapshot.mindUuid())) {
            return;
        }
        observedSnapshot = snapshot;
        authoritativeSnapshot = snapshot;
        expectedRevision = snapshot.revision();
        yandereSlider.setIntValue(snapshot.yandere());
        tsundereSlider.setIntValue(snapshot.tsundere());
        aloofSlider.setIntValue(snapshot.aloof());
        gentleSlider.setIntValue(snapshot.gentle());
        sharpTongueSlider.setIntValue(snapshot.sharpTongue());
        dominantSlider.setIntValue(snapshot.dominant());
        fungalToneSlider.setIntValue(snapshot.fungalTone());
        setReplyColor(snapshot.replyColor());
        applyCustomizationToControls(snapshot.styleTraits(), snapshot.advancedScript());
        // A fresh baseline ends any pending switch, since the state below becomes a ready state.
        pendingTargetMindUuid = "";
        if (snapshot.archived() || !snapshot.editable()) {
            state = State.READY_READ_ONLY;
            // Archived takes priority over non-editable when choosing the read-only message.
            statusMessage = snapshot.archived()
                    ? Component.m_237115_("spore_ai.text.4be985c8bde8").getString()
                    : Component.m_237115_("spore_ai.text.b6da6bbdbf34").getString();
        } else {
            state = State.READY_EDITABLE;
            statusMessage = Component.m_237115_("spore_ai.text.58348f0ee57a").getString();
        }
        updateButtonState();
    }

    /**
     * Validates locally first, then sends the traits and script taken from the validation result
     * rather than the raw controls. A failed validation keeps READY_EDITABLE and drops any
     * save-and-switch target, so that switch never happens. A null reply colour is sent as an
     * empty string.
     */
    private void savePersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE) return;
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(currentStyleTraits(), advancedScriptEdit.m_94155_());
        if (!validation.valid()) {
            switchAfterSaveUuid = "";
            statusMessage = validationMessage(validation.error());
            updateButtonState();
            return;
        }
        // SAVING disables editing until handleServerResult or a new snapshot sets another state.
        state = State.SAVING;
        statusMessage = Component.m_237115_("spore_ai.text.1f3c5c59838f").getString();
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.SetMindPersonalityPayload(targetMindUuid,
                yandereSlider.intValue(), tsundereSlider.intValue(), aloofSlider.intValue(),
                gentleSlider.intValue(), sharpTongueSlider.intValue(), dominantSlider.intValue(),
                fungalToneSlider.intValue(), validation.styleTraits(), validation.advancedScript(),
                currentReplyColor() == null ? "" : currentReplyColor().name(), expectedRevision));
        updateButtonState();
    }

    /**
     * Sends a reset with the current revision. Unlike import and dismiss, it is allowed while
     * edits are unsaved; those edits are replaced when the next snapshot is applied.
     */
    private void resetPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE) return;
        state = State.SAVING;
        statusMessage = Component.m_237115_("spore_ai.text.2b9c6319f862").getString();
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ResetMindPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    /**
     * Requires a clean form and a snapshot that offers legacy import, the same conditions
     * setCustomState uses for migrationReady. dismissLegacyPersonality below follows the same
     * pattern with a different payload.
     */
    private void importLegacyPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE || isDirty()
                || authoritativeSnapshot == null || !authoritativeSnapshot.legacyImportAvailable()) return;
        state = State.SAVING;
        statusMessage = Component.m_237115_("spore_ai.text.33927e618a3f").getString();
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ImportLegacyPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    private void dismissLegacyPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE || isDirty()
                || authoritativeSnapshot == null || !authoritativeSnapshot.legacyImportAvailable()) return;
        state = State.SAVING;
        statusMessage = Component.m_237115_("spore_ai.text.ead1cdd6b4b9").getString();
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.DismissLegacyPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    /**
     * Moves the pending target into switchAfterSaveUuid and leaves DIRTY_CONFIRM through
     * restoreReadyState, because savePersonality returns early unless the state is READY_EDITABLE.
     * The actual switch happens in handleServerResult after the save succeeds.
     */
    private void saveAndSwitch() {
        if (state != State.DIRTY_CONFIRM || pendingTargetMindUuid.isBlank()) return;
        String nextTarget = pendingTargetMindUuid;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = nextTarget;
        restoreReadyState();
        savePersonality();
    }

    /**
     * Drops the unsaved edits by retargeting directly; commitCandidateMind resets every control,
     * so none of the old edits survive.
     */
    private void discardAndSwitch() {
        if (state != State.DIRTY_CONFIRM || pendingTargetMindUuid.isBlank()) return;
        String nextTarget = pendingTargetMindUuid;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        commitCandidateMind(nextTarget);
    }

    /**
     * Returns to the current target's ready state with the edits kept. No request is sent.
     */
    private void cancelTargetSwitch() {
        if (state != State.DIRTY_CONFIRM) return;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        restoreReadyState();
        statusMessage = Component.m_237115_("spore_ai.text.f44e3e95ebe7").getString();
        updateButtonState();
    }

    /**
     * Routes a result for the current target. On success it either performs a queued switch or
     * stays in SAVING until the refreshed snapshot reaches applySnapshot. Every failure clears
     * queued switches and reverts the controls to the baseline. STALE_REVISION and permission or
     * archive failures also request the data again; all other failures end in ERROR with a message
     * chosen by reason code.
     */
    private void handleServerResult(MindPersonalityPayloads.MindPersonalityResultPayload result) {
        if (result == null || targetMindUuid.isBlank() || !targetMindUuid.equals(result.mindUuid())) {
            return;
        }
        if (result.success()) {
            if (!switchAfterSaveUuid.isBlank()) {
                String nextTarget = switchAfterSaveUuid;
                switchAfterSaveUuid = "";
                commitCandidateMind(nextTarget);
                return;
            }
            // The state stays SAVING after success; m_86600_ moves it to a ready state once a new
            // snapshot object appears in ClientData.
            state = State.SAVING;
            statusMessage = Component.m_237115_("spore_ai.text.672303a0eac0").getString();
            return;
        }
        // equals is called on the literal, so a null reason code passes these checks and reaches
        // the switch below.
        if ("STALE_REVISION".equals(result.reasonCode())) {
            switchAfterSaveUuid = "";
            pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            state = State.STALE;
            statusMessage = Component.m_237115_("spore_ai.text.b0480649512d").getString();
            PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
            return;
        }
        if ("NO_PERMISSION".equals(result.reasonCode()) || "ARCHIVED_MIND".equals(result.reasonCode())) {
            switchAfterSaveUuid = "";
            pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            // This path uses LOADING rather than ERROR and waits for the re-requested snapshot.
            // applySnapshot turns that snapshot into READY_READ_ONLY when it is archived or not
            // editable.
            state = State.LOADING;
            statusMessage = Component.m_237115_("spore_ai.text.ea0aebf7cd63").getString();
            PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
            return;
        }
        switchAfterSaveUuid = "";
        pendingTargetMindUuid = "";
        restoreAuthoritativeValues();
        state = State.ERROR;
        // A switch on a String throws NullPointerException for null, so the reason code must be
        // non-null here. Codes not listed get a generic message with the raw code appended.
        statusMessage = switch (result.reasonCode()) {
            case "MIND_NOT_FOUND" -> Component.m_237115_("spore_ai.text.8c414e6f0937").getString();
            case "INVALID_REQUEST" -> Component.m_237115_("spore_ai.text.8d81dfa6f371").getString();
            case "INVALID_STYLE_TRAIT" -> Component.m_237115_("spore_ai.text.8f0b42c11fcf").getString();
            case "TOO_MANY_STYLE_TRAITS" -> Component.m_237115_("spore_ai.text.db46702fa2ae").getString();
            case "DUPLICATE_STYLE_TRAIT" -> Component.m_237115_("spore_ai.text.aa0fa468cf13").getString();
            case "INVALID_ADVANCED_SCRIPT" -> Component.m_237115_("spore_ai.text.9cbb17d20af6").getString();
            default -> Component.m_237115_("spore_ai.text.6ade7baf8737").getString() + result.reasonCode();
        };
    }

    /**
     * Recomputes the ready state from the baseline with the same archived/editable rule as
     * applySnapshot, or NO_TARGET when nothing is loaded. It changes neither the values nor the
     * message.
     */
    private void restoreReadyState() {
        if (targetMindUuid.isBlank() || authoritativeSnapshot == null) {
            state = State.NO_TARGET;
        } else if (authoritativeSnapshot.archived() || !authoritativeSnapshot.editable()) {
            state = State.READY_READ_ONLY;
        } else {
            state = State.READY_EDITABLE;
        }
    }

    /**
     * Reverts every control and expectedRevision to the baseline. Without a baseline it returns
     * and the controls keep whatever they hold.
     */
    private void restoreAuthoritativeValues() {
        if (authoritativeSnapshot == null) return;
        yandereSlider.setIntValue(authoritativeSnapshot.yandere());
        tsundereSlider.setIntValue(authoritativeSnapshot.tsundere());
        aloofSlider.setIntValue(authoritativeSnapshot.aloof());
        gentleSlider.setIntValue(authoritativeSnapshot.gentle());
        sharpTongueSlider.setIntValue(authoritativeSnapshot.sharpTongue());
        dominantSlider.setIntValue(authoritativeSnapshot.dominant());
        fungalToneSlider.setIntValue(authoritativeSnapshot.fungalTone());
        setReplyColor(authoritativeSnapshot.replyColor());
        applyCustomizationToControls(authoritativeSnapshot.styleTraits(), authoritativeSnapshot.advancedScript());
        expectedRevision = authoritativeSnapshot.revision();
    }

    /**
     * Compares every edited value with the baseline. It returns false before a snapshot exists or
     * before initForm has created the widgets.
     */
    private boolean isDirty() {
        if (authoritativeSnapshot == null || yandereSlider == null || advancedScriptEdit == null) return false;
        // Traits are compared as lists, so order matters: the same traits in a different slot
        // order count as a change.
        List<MindPersonalityStyleTrait> currentTraits = currentStyleTraits();
        String currentScript = advancedScriptEdit.m_94155_();
        return yandereSlider.intValue() != authoritativeSnapshot.yandere()
                || tsundereSlider.intValue() != authoritativeSnapshot.tsundere()
                || aloofSlider.intValue() != authoritativeSnapshot.aloof()
                || gentleSlider.intValue() != authoritativeSnapshot.gentle()
                || sharpTongueSlider.intValue() != authoritativeSnapshot.sharpTongue()
                || dominantSlider.intValue() != authoritativeSnapshot.dominant()
                || fungalToneSlider.intValue() != authoritativeSnapshot.fungalTone()
                || currentReplyColor() != MindReplyColorRules.parseOverride(authoritativeSnapshot.replyColor())
                || !currentTraits.equals(authoritativeSnapshot.styleTraits())
                || !currentScript.equals(authoritativeSnapshot.advancedScript());
    }

    private void onLocalAxisChanged() {
        markLocalChanged();
    }

    /**
     * Cycles through values().length + 1 positions, with 0 meaning no override. If the enum had
     * four constants, index 4 would step to floorMod(5, 5) = 0.
     */
    private void cycleReplyColor() {
        if (state != State.READY_EDITABLE) return;
        replyColorIndex = Math.floorMod(replyColorIndex + 1, HiveConfig.MindReplyColor.values().length + 1);
        updateReplyColorLabel();
        markLocalChanged();
    }

    /**
     * Index 0 maps to null; any other index selects values() one lower, so index 1 is the first
     * constant.
     */
    private HiveConfig.MindReplyColor currentReplyColor() {
        return replyColorIndex == 0
                ? null
                : HiveConfig.MindReplyColor.values()[replyColorIndex - 1];
    }

    /**
     * Inverse of currentReplyColor: ordinal + 1, or 0 when parseOverride yields null.
     */
    private void setReplyColor(String raw) {
        HiveConfig.MindReplyColor color = MindReplyColorRules.parseOverride(raw);
        replyColorIndex = color == null ? 0 : color.ordinal() + 1;
        updateReplyColorLabel();
    }

    private void updateReplyColorLabel() {
        if (replyColorButton == null) return;
        HiveConfig.MindReplyColor color = currentReplyColor();
        replyColorButton.m_93666_(Component.m_237110_("spore_ai.text.75bcf3c6ca6b",
                color == null ? Component.m_237115_("spore_ai.text.804fede622ee").getString() : color.name()));
    }

    /**
     * Slider changes on an empty slot do not count as an edit.
     */
    private void onStyleStrengthChanged(int index) {
        if (index < 0 || index >= styleNames.length || styleNames[index].isBlank()) return;
        markLocalChanged();
    }

    /**
     * Updates the status line only in READY_EDITABLE, choosing between the two edit messages. In
     * any other state the existing message stays. Widget flags are recomputed either way.
     */
    private void markLocalChanged() {
        if (state == State.READY_EDITABLE) {
            statusMessage = isDirty()
                    ? Component.m_237115_("spore_ai.text.45f7530733fa").getString()
                    : Component.m_237115_("spore_ai.text.f372c21f3ba7").getString();
        }
        updateButtonState();
    }

    /**
     * Maps each built-in trait or descriptor word to its translation key and returns anything else
     * unchanged, such as user-typed custom styles. It covers the sixteen presets plus nine further
     * words. Six of those nine reuse the slider label keys from initForm.
     */
    private static String displayBuiltin(String value) {
        return switch (value) {
            case "粘人" -> Component.m_237115_("spore_ai.text.9f323e3589b7").getString();
            case "腹黑" -> Component.m_237115_("spore_ai.text.937421b44abe").getString();
            case "元气" -> Component.m_237115_("spore_ai.text.05197455d542").getString();
            case "慵懒" -> Component.m_237115_("spore_ai.text.ca09e9897668").getString();
            case "天然呆" -> Component.m_237115_("spore_ai.text.86c7b8aed809").getString();
            case "爱撒娇" -> Component.m_237115_("spore_ai.text.ec6a5d711fd0").getString();
            case "大小姐" -> Component.m_237115_("spore_ai.text.55d8c325d997").getString();
            case "阴郁" -> Component.m_237115_("spore_ai.text.d2fa0f03a1d2").getString();
            case "害羞" -> Component.m_237115_("spore_ai.text.573b6344531f").getString();
            case "活泼" -> Component.m_237115_("spore_ai.text.f8f871f64247").getString();
            case "成熟" -> Component.m_237115_("spore_ai.text.1613904bfacd").getString();
            case "依赖" -> Component.m_237115_("spore_ai.text.776740486540").getString();
            case "克制" -> Component.m_237115_("spore_ai.text.1228949e418e").getString();
            case "偏执" -> Component.m_237115_("spore_ai.text.63752e3211bf").getString();
            case "戏谑" -> Component.m_237115_("spore_ai.text.82a4ed988633").getString();
            case "认真" -> Component.m_237115_("spore_ai.text.c8051ef2e9c0").getString();
            case "病娇" -> Component.m_237115_("spore_ai.text.5e02931aaee0").getString();
            case "傲娇" -> Component.m_237115_("spore_ai.text.b30766abd85e").getString();
            case "高冷" -> Component.m_237115_("spore_ai.text.b586f559c740").getString();
            case "温柔" -> Component.m_237115_("spore_ai.text.123e218b573a").getString();
            case "毒舌" -> Component.m_237115_("spore_ai.text.322e38868113").getString();
            case "强势" -> Component.m_237115_("spore_ai.text.3aed4d9c8ada").getString();
            case "重真菌感" -> Component.m_237115_("spore_ai.text.027999a4df08").getString();
            case "明显真菌感" -> Component.m_237115_("spore_ai.text.ac6bc1faa05d").getString();
            case "均衡" -> Component.m_237115_("spore_ai.text.2588b5b9bacc").getString();
            default -> value;
        };
    }

    /**
     * Steps presetIndex with wraparound (15 goes to 0) and relabels presetButton. It does not
     * check state, so browsing presets works on a read-only mind while adding one does not.
     */
    private void cyclePreset() {
        if (STYLE_PRESETS.isEmpty()) return;
        presetIndex = Math.floorMod(presetIndex + 1, STYLE_PRESETS.size());
        if (presetButton != null) {
            presetButton.m_93666_(Component.m_237110_("spore_ai.text.eb387a094071", displayBuiltin(STYLE_PRESETS.get(presetIndex))));
        }
    }

    private void addSelectedPreset() {
        if (STYLE_PRESETS.isEmpty()) return;
        addStyle(STYLE_PRESETS.get(presetIndex));
    }

    /**
     * The text box is cleared only when addStyle accepts the name, so a rejected entry stays for
     * correction.
     */
    private void addCustomStyle() {
        if (customStyleEdit == null) return;
        String raw = customStyleEdit.m_94155_();
        if (addStyle(raw)) {
            customStyleEdit.m_94144_("");
        }
    }

    /**
     * Builds a candidate list from the current traits plus the normalized name at strength 70 and
     * validates it with an empty script, so only trait problems can reject it. On success the
     * validated list is written back to all six rows, which also renormalizes existing names. On
     * failure the controls are untouched and the status shows the reason.
     */
    private boolean addStyle(String raw) {
        if (state != State.READY_EDITABLE) return false;
        String normalized = MindPersonalityCustomizationRules.normalizeStyleName(raw);
        List<MindPersonalityStyleTrait> candidate = new ArrayList<>(currentStyleTraits());
        candidate.add(new MindPersonalityStyleTrait(normalized, DEFAULT_STYLE_STRENGTH));
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(candidate, "");
        if (!validation.valid()) {
            statusMessage = validationMessage(validation.error());
            updateButtonState();
            return false;
        }
        applyStyleTraitsToControls(validation.styleTraits());
        markLocalChanged();
        return true;
    }

    /**
     * Shifts later slots up by one and blanks the last, so filled slots stay contiguous. For names
     * [A, B, C, '', '', ''], removing index 0 gives [B, C, '', '', '', ''], and B and C keep their
     * strengths.
     */
    private void removeStyle(int index) {
        if (state != State.READY_EDITABLE || index < 0 || index >= styleNames.length) return;
        for (int i = index; i < styleNames.length - 1; i++) {
            styleNames[i] = styleNames[i + 1];
            // The loop runs upward, so each next slider is read before it becomes the destination
            // on the following pass.
            int strength = styleStrengthSliders[i + 1] == null
                    ? 0
                    : styleStrengthSliders[i + 1].intValue();
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel(styleNames[i].isBlank()
                        ? Component.m_237115_("spore_ai.text.1bfde6b7ea27").getString()
                        : displayBuiltin(styleNames[i]));
                styleStrengthSliders[i].setIntValue(strength);
            }
        }
        int last = styleNames.length - 1;
        styleNames[last] = "";
        if (styleStrengthSliders[last] != null) {
            styleStrengthSliders[last].setLabel(Component.m_237115_("spore_ai.text.1bfde6b7ea27").getString());
            styleStrengthSliders[last].setIntValue(0);
        }
        markLocalChanged();
    }

    /**
     * Reads the filled slots in order into an unmodifiable list; blank slots are skipped, so gaps
     * produce no entries.
     */
    private List<MindPersonalityStyleTrait> currentStyleTraits() {
        List<MindPersonalityStyleTrait> result = new ArrayList<>();
        for (int i = 0; i < styleNames.length; i++) {
            String name = styleNames[i] == null ? "" : styleNames[i];
            if (name.isBlank() || styleStrengthSliders[i] == null) continue;
            result.add(new MindPersonalityStyleTrait(name, styleStrengthSliders[i].intValue()));
        }
        return List.copyOf(result);
    }

    private void applyCustomizationToControls(List<MindPersonalityStyleTrait> traits, String script) {
        applyStyleTraitsToControls(traits);
        if (advancedScriptEdit != null) {
            advancedScriptEdit.m_94144_(script == null ? "" : script);
        }
    }

    /**
     * Clears all six rows, then fills them from at most the first six traits with normalized
     * names; any further traits are dropped. A null entry leaves its slot blank while later traits
     * keep their positions.
     */
    private void applyStyleTraitsToControls(List<MindPersonalityStyleTrait> traits) {
        Arrays.fill(styleNames, "");
        for (int i = 0; i < styleStrengthSliders.length; i++) {
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel(Component.m_237115_("spore_ai.text.1bfde6b7ea27").getString());
                styleStrengthSliders[i].setIntValue(0);
            }
        }
        if (traits == null) return;
        int count = Math.min(6, traits.size());
        for (int i = 0; i < count; i++) {
            MindPersonalityStyleTrait trait = traits.get(i);
            if (trait == null) continue;
            String name = MindPersonalityCustomizationRules.normalizeStyleName(trait.name());
            styleNames[i] = name;
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel(name.isBlank()
                        ? Component.m_237115_("spore_ai.text.1bfde6b7ea27").getString()
                        : displayBuiltin(name));
                styleStrengthSliders[i].setIntValue(trait.strength());
            }
        }
    }

    /**
     * Exhaustive switch over the Error constants without a default, so adding a constant to
     * MindPersonalityCustomizationRules.Error breaks compilation here until a case is added.
     */
    private String validationMessage(MindPersonalityCustomizationRules.Error error) {
        return switch (error) {
            case NONE -> Component.m_237115_("spore_ai.text.8dea0e1844d7").getString();
            case INVALID_STYLE_TRAIT -> Component.m_237115_("spore_ai.text.f081481ddbf4").getString();
            case TOO_MANY_STYLE_TRAITS -> Component.m_237115_("spore_ai.text.bd64c09bf6ab").getString();
            case DUPLICATE_STYLE_TRAIT -> Component.m_237115_("spore_ai.text.ef547b640708").getString();
            case INVALID_ADVANCED_SCRIPT -> Component.m_237115_("spore_ai.text.1a8d1e28fc45").getString();
        };
    }

    /**
     * Returns the live slider values, not the saved baseline, and canonicalDefault() before the
     * widgets exist. Both the preview and the description use it.
     */
    private MindPersonalityProfile currentProfile() {
        if (yandereSlider == null) {
            return MindPersonalityProfile.canonicalDefault();
        }
        return new MindPersonalityProfile(
                yandereSlider.intValue(), tsundereSlider.intValue(), aloofSlider.intValue(),
                gentleSlider.intValue(), sharpTongueSlider.intValue(), dominantSlider.intValue(),
                fungalToneSlider.intValue());
    }

    private void applyProfileToControls(MindPersonalityProfile profile) {
        if (profile == null || yandereSlider == null) return;
        yandereSlider.setIntValue(profile.yandere());
        tsundereSlider.setIntValue(profile.tsundere());
        aloofSlider.setIntValue(profile.aloof());
        gentleSlider.setIntValue(profile.gentle());
        sharpTongueSlider.setIntValue(profile.sharpTongue());
        dominantSlider.setIntValue(profile.dominant());
        fungalToneSlider.setIntValue(profile.fungalTone());
    }

    /**
     * Combines the baseline's affection stage and form context with the unsaved slider values, so
     * the preview follows edits before they are saved.
     */
    private String previewSummary() {
        if (targetMindUuid.isBlank()) {
            return Component.m_237115_("spore_ai.text.6bf1a1058deb").getString();
        }
        if (authoritativeSnapshot == null) {
            return Component.m_237115_("spore_ai.text.eab055ea954a").getString();
        }
        MindPersonalityProfile p = currentProfile();
        return Component.m_237110_("spore_ai.personality.localized_preview",
                authoritativeSnapshot.affectionStage(), formContext().name(), p.yandere(), p.tsundere(),
                p.aloof(), p.gentle(), p.sharpTongue(), p.dominant(), p.fungalTone()).getString();
    }

    /**
     * Describes the live profile and style traits, then translates each headline piece. Splitting
     * on ' · ' with limit -1 keeps empty pieces, so 'A · B' becomes two pieces that pass through
     * displayBuiltin and are joined again with the same separator. The summary is rebuilt from the
     * translated headline; original.summary() is not used.
     */
    private MindPersonalityDescriptor.Description currentDescription() {
        String affectionStage = authoritativeSnapshot == null ? "" : authoritativeSnapshot.affectionStage();
        MindPersonalityDescriptor.Description original = MindPersonalityDescriptor.describe(
                currentProfile(), currentStyleTraits(), affectionStage, formContext());
        String headline = Arrays.stream(original.headline().split(" · ", -1))
                .map(MindPersonalityScreen::displayBuiltin)
                .collect(Collectors.joining(" · "));
        return new MindPersonalityDescriptor.Description(headline,
                Component.m_237110_("spore_ai.personality.localized_summary", headline).getString());
    }

    /**
     * Derives the form from the baseline. No snapshot or an archived one gives BODY_UNAVAILABLE,
     * and human form takes priority next. A body stage containing any of five words gives
     * BODY_UNAVAILABLE; matching is by substring after Locale.ROOT upper-casing, so 'dormant_seed'
     * counts. Everything else is PROTO.
     */
    private MindPersonalityPromptPolicy.FormContext formContext() {
        if (authoritativeSnapshot == null || authoritativeSnapshot.archived()) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        if (authoritativeSnapshot.humanForm()) {
            return MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        }
        String body = authoritativeSnapshot.bodyStage().toUpperCase(Locale.ROOT);
        if (body.contains("DORMANT") || body.contains("DEAD") || body.contains("REMNANT")
                || body.contains("RECOVERY") || body.contains("UNLOADED")) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        return MindPersonalityPromptPolicy.FormContext.PROTO;
    }

    /**
     * Keeps candidateMindIndex valid as the list changes. An unset index starts from
     * ClientData.viewedMindIndex clamped into range: with three minds, 5 gives 2 and -1 gives 0. A
     * set index past the end of a shrunken list moves to the last entry, and an empty list resets
     * it to -1.
     */
    private void refreshCandidateIndex() {
        List<Sporeai.MindListEntry> minds = SporeaiClient.ClientData.minds;
        if (minds.isEmpty()) {
            candidateMindIndex = -1;
        } else if (candidateMindIndex < 0) {
            candidateMindIndex = Math.min(Math.max(0, SporeaiClient.ClientData.viewedMindIndex), minds.size() - 1);
        } else if (candidateMindIndex >= minds.size()) {
            candidateMindIndex = minds.size() - 1;
        }
    }

    /**
     * Returns null whenever the index is unset or out of range; callers treat that as no
     * candidate.
     */
    private Sporeai.MindListEntry candidateMind() {
        List<Sporeai.MindListEntry> minds = SporeaiClient.ClientData.minds;
        if (candidateMindIndex < 0 || candidateMindIndex >= minds.size()) return null;
        return minds.get(candidateMindIndex);
    }

    /**
     * Recomputes every widget's flags from state, page and dirtiness. f_93624_ takes the
     * visibility value and f_93623_ the activity value, as the parameters of setAxisState show.
     * PersonalityButton presses do nothing unless f_93623_ is set.
     */
    private void updateButtonState() {
        Sporeai.MindListEntry candidate = candidateMind();
        boolean confirming = state == State.DIRTY_CONFIRM;
        boolean editable = state == State.READY_EDITABLE;
        boolean basePage = page == Page.BASE;
        boolean customPage = page == Page.CUSTOM;

        if (memoryButton != null) {
            memoryButton.f_93624_ = basePage && !confirming;
            // These match the checks inside the memoryButton lambda, so the button is active
            // exactly when pressing it would open the memory screen.
            memoryButton.f_93623_ = !confirming && !isDirty() && authoritativeSnapshot != null
                    && (state == State.READY_EDITABLE || state == State.READY_READ_ONLY);
        }

        if (candidateButton != null) {
            candidateButton.f_93623_ = !confirming && !SporeaiClient.ClientData.minds.isEmpty();
            candidateButton.m_93666_(Component.m_237113_(candidateLabel(candidate)));
        }
        if (selectButton != null) {
            // Enabled only for a candidate that differs from the current target, matching the
            // early return in selectCandidateMind.
            selectButton.f_93623_ = !confirming && candidate != null
                    && !candidate.mindUuid().isBlank()
                    && !candidate.mindUuid().equals(targetMindUuid);
        }
        if (pageButton != null) {
            pageButton.f_93624_ = !confirming;
            pageButton.f_93623_ = !confirming;
            pageButton.m_93666_(Component.m_237113_(basePage
                    ? Component.m_237115_("spore_ai.text.dbb4c67567f9").getString()
                    : Component.m_237115_("spore_ai.text.aea7c37b5e5f").getString()));
        }
        setAxisState(basePage && !confirming, editable && basePage && !confirming);
        setCustomState(customPage && !confirming, editable && customPage && !confirming);
        if (saveButton != null) {
            saveButton.f_93624_ = !confirming;
            // Save needs actual changes; reset needs only the editable state.
            saveButton.f_93623_ = editable && isDirty();
        }
        if (resetButton != null) {
            resetButton.f_93624_ = !confirming;
            resetButton.f_93623_ = editable;
        }
        if (backButton != null) {
            backButton.f_93624_ = !confirming;
            backButton.f_93623_ = !confirming;
        }
        if (saveSwitchButton != null) {
            saveSwitchButton.f_93624_ = confirming;
            saveSwitchButton.f_93623_ = confirming;
        }
        if (discardSwitchButton != null) {
            discardSwitchButton.f_93624_ = confirming;
            discardSwitchButton.f_93623_ = confirming;
        }
        if (cancelSwitchButton != null) {
            cancelSwitchButton.f_93624_ = confirming;
            cancelSwitchButton.f_93623_ = confirming;
        }
    }

    private void setAxisState(boolean visible, boolean active) {
        for (IntSlider slider : new IntSlider[]{yandereSlider, tsundereSlider, aloofSlider,
                gentleSlider, sharpTongueSlider, dominantSlider, fungalToneSlider}) {
            if (slider == null) continue;
            slider.f_93624_ = visible;
            slider.f_93623_ = active;
        }
        if (replyColorButton != null) {
            replyColorButton.f_93624_ = visible;
            replyColorButton.f_93623_ = active;
        }
    }

    private void setCustomState(boolean visible, boolean editable) {
        if (presetButton != null) {
            presetButton.f_93624_ = visible;
            // Cycling presets stays active on a read-only mind; the add buttons also need
            // editable.
            presetButton.f_93623_ = visible;
        }
        if (addPresetButton != null) {
            addPresetButton.f_93624_ = visible;
            addPresetButton.f_93623_ = visible && editable;
        }
        if (customStyleEdit != null) {
            customStyleEdit.f_93624_ = visible;
            // Edit boxes get visible && editable through m_94186_, so they stay on screen but take
            // no input on a read-only mind.
            customStyleEdit.m_94186_(visible && editable);
        }
        if (addCustomButton != null) {
            addCustomButton.f_93624_ = visible;
            addCustomButton.f_93623_ = visible && editable;
        }
        // Only filled slots show their slider and remove button, so empty rows leave nothing on
        // screen.
        for (int i = 0; i < styleNames.length; i++) {
            boolean rowVisible = visible && styleNames[i] != null && !styleNames[i].isBlank();
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].f_93624_ = rowVisible;
                styleStrengthSliders[i].f_93623_ = rowVisible && editable;
            }
            if (styleRemoveButtons[i] != null) {
                styleRemoveButtons[i].f_93624_ = rowVisible;
                styleRemoveButtons[i].f_93623_ = rowVisible && editable;
            }
        }
        if (advancedScriptEdit != null) {
            advancedScriptEdit.f_93624_ = visible;
            advancedScriptEdit.m_94186_(visible && editable);
        }
        // Import and dismiss need the same conditions their handlers check: editable, an import
        // offered by the baseline, and no unsaved edits.
        boolean migrationReady = visible && editable && authoritativeSnapshot != null
                && authoritativeSnapshot.legacyImportAvailable() && !isDirty();
        if (importLegacyButton != null) {
            importLegacyButton.f_93624_ = visible;
            importLegacyButton.f_93623_ = migrationReady;
        }
        if (dismissLegacyButton != null) {
            dismissLegacyButton.f_93624_ = visible;
            dismissLegacyButton.f_93623_ = migrationReady;
        }
    }

    /**
     * Shows the name plus a short id, using the first eight UUID characters when shortId is blank.
     * The suffix marks whether this candidate is the current target.
     */
    private String candidateLabel(Sporeai.MindListEntry candidate) {
        if (candidate == null) {
            return Component.m_237115_("spore_ai.text.38f0a0618d7c").getString();
        }
        String shortId = candidate.shortId().isBlank() ? shortUuid(candidate.mindUuid()) : candidate.shortId();
        String suffix = candidate.mindUuid().equals(targetMindUuid)
                ? Component.m_237115_("spore_ai.text.26148509273c").getString()
                : Component.m_237115_("spore_ai.text.a643ae87c331").getString();
        return Component.m_237115_("spore_ai.text.e3eb6295c108").getString() + candidate.name() + " #" + shortId + suffix;
    }

    /**
     * Prefers the snapshot's name. Before a named snapshot arrives it shows 'Mind #' plus the
     * shortened UUID.
     */
    private String targetLabel() {
        if (targetMindUuid.isBlank()) {
            return Component.m_237115_("spore_ai.text.f633d3602b4a").getString();
        }
        if (authoritativeSnapshot != null && !authoritativeSnapshot.mindName().isBlank()) {
            return authoritativeSnapshot.mindName() + " #" + authoritativeSnapshot.shortId();
        }
        return "Mind #" + shortUuid(targetMindUuid);
    }

    /**
     * Returns the first eight characters, the whole string when it has eight or fewer, and an
     * empty string for null.
     */
    private static String shortUuid(String uuid) {
        if (uuid == null) return "";
        return uuid.length() <= 8 ? uuid : uuid.substring(0, 8);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // The form panel draws its own background in renderForm.
    }

    /**
     * Exhaustive over State, so a new State constant needs a case here before this compiles.
     */
    private String stateText() {
        return switch (state) {
            case NO_TARGET -> Component.m_237115_("spore_ai.text.f633d3602b4a").getString();
            case LOADING -> Component.m_237115_("spore_ai.text.465c03b272ea").getString();
            case READY_READ_ONLY -> Component.m_237115_("spore_ai.text.3b5ec3533b0e").getString();
            case READY_EDITABLE -> Component.m_237115_("spore_ai.text.f558463f1f3f").getString();
            case SAVING -> Component.m_237115_("spore_ai.text.a1a1720d3eb5").getString();
            case STALE -> Component.m_237115_("spore_ai.text.3264f267f8d5").getString();
            case DIRTY_CONFIRM -> Component.m_237115_("spore_ai.text.43e6c5264b07").getString();
            case ERROR -> Component.m_237115_("spore_ai.text.0bc1fb72ae1b").getString();
        };
    }

    /**
     * Draws the 460-by-406 panel from the same origin as initForm. The text follows: target and
     * state on one line, the description, the script and import line, and the status message.
     * Page-specific text comes next and the widgets come last, so they paint over the panel.
     */
    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.f_96543_ / 2 - 230;
        int top = Math.max(4, this.f_96544_ / 2 - 203);
        int right = left + 460;
        int bottom = top + 406;

        graphics.m_280509_(left, top, right, bottom, -535554286);
        graphics.m_280509_(left, top, right, top + 3, -7586514);
        graphics.m_280509_(left, bottom - 3, right, bottom, -11774930);
        graphics.m_280509_(left + 12, top + 60, right - 12, top + 132, -1239080678);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 9, -1582920);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("spore_ai.text.a5921615bd04"),
                this.f_96543_ / 2, top + 22, -6445702);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("spore_ai.text.07836a347a3d", targetLabel()), left + 22, top + 64, -2520205, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("spore_ai.text.8e7752dc078a", stateText()), left + 334, top + 64,
                state == State.ERROR || state == State.STALE ? -1865096 : -4209265, false);
        MindPersonalityDescriptor.Description description = currentDescription();
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("spore_ai.text.578346368f95", description.headline()),
                left + 22, top + 80, -4142963, false);
        // The summary is cut to 406 wide by the font call, so it ends at left + 428, inside the
        // panel's right edge.
        String descriptorSummary = this.f_96547_.m_92834_(description.summary(), 406);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(descriptorSummary), left + 22, top + 94, -6445702, false);
        boolean advancedScriptEnabled = advancedScriptEdit != null
                && !advancedScriptEdit.m_94155_().isBlank();
        // Shows '-' until a snapshot is loaded.
        String importState = authoritativeSnapshot == null ? "-" : authoritativeSnapshot.legacyImportState().name();
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("spore_ai.text.193f14678caa",
                        advancedScriptEnabled
                                ? Component.m_237115_("spore_ai.text.dfb802238b38").getString()
                                : Component.m_237115_("spore_ai.text.f95ea7f4c063").getString(),
                        importState),
                left + 22, top + 108, -7366544, false);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(statusMessage), this.f_96543_ / 2, top + 122,
                state == State.ERROR || state == State.STALE ? -1865096 : -4673898);

        if (page == Page.BASE) {
            // Base-page text sits below the last axis row, which starts at top + 240.
            String preview = this.f_96547_.m_92834_(previewSummary(), 406);
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("spore_ai.text.0219b83418b3", preview), left + 22, top + 274, -4673898, false);
            if (authoritativeSnapshot != null) {
                graphics.m_280614_(this.f_96547_,
                        Component.m_237110_("spore_ai.text.69c4fe776d2f",
                                authoritativeSnapshot.affectionStage(), authoritativeSnapshot.bodyStage(),
                                expectedRevision),
                        left + 22, top + 290, -7366544, false);
            }
        } else {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("spore_ai.text.c768a918eca1"),
                    left + 22, top + 300, -4209265, false);
            String script = advancedScriptEdit == null ? "" : advancedScriptEdit.m_94155_();
            // Counts code points, so a character outside the Basic Multilingual Plane counts as
            // one. Above 160 the counter switches to the alert colour.
            int scriptCount = script.codePointCount(0, script.length());
            int counterColor = scriptCount > 160 ? -1865096 : -7366544;
            graphics.m_280614_(this.f_96547_, Component.m_237113_(scriptCount + "/160"),
                    right - 62, top + 300, counterColor, false);
        }
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("spore_ai.text.28ec475e6073"),
                this.f_96543_ / 2, top + 362, -9472162);

        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * backButton calls this; it replaces this screen with MindMonitorScreen.
     */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(new MindMonitorScreen());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Slider that keeps an integer between min and max alongside the base class's fraction
     * f_93577_. setIntValue moves it without running onChanged, while user movement goes through
     * m_5697_, which runs onChanged only when the rounded integer changes.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private String label;
        private final int min;
        private final int max;
        private final Runnable onChanged;
        private int integerValue;

        private IntSlider(int x, int y, int width, int height, String label, int min, int max, int initial,
                          Runnable onChanged) {
            // The normalized initial value goes to the superclass, and f_93577_ is set again from
            // the clamped integer so both agree; m_5695_ then builds the first label.
            super(x, y, width, height, Component.m_237119_(), normalize(initial, min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            this.integerValue = clamp(initial, min, max);
            this.f_93577_ = normalize(this.integerValue, min, max);
            this.m_5695_();
        }

        int intValue() {
            return integerValue;
        }

        void setIntValue(int value) {
            this.integerValue = clamp(value, min, max);
            this.f_93577_ = normalize(this.integerValue, min, max);
            this.m_5695_();
        }

        void setLabel(String label) {
            this.label = label == null ? "" : label;
            this.m_5695_();
        }

        @Override
        protected void m_5695_() {
            String safeLabel = label == null ? "" : label;
            // Label and value are joined by a full-width colon, e.g. 'name：85'.
            this.m_93666_(Component.m_237113_(safeLabel + "：" + integerValue));
        }

        @Override
        protected void m_5697_() {
            // Maps the fraction back to an integer: with min 0 and max 100, 0.425 gives
            // Math.round(42.5) = 43. Clamping covers fractions outside 0 to 1.
            int next = clamp((int) Math.round(min + (max - min) * f_93577_), min, max);
            // An unchanged integer only refreshes the label, so dragging within one step never
            // marks the form as edited.
            if (next == integerValue) {
                m_5695_();
                return;
            }
            integerValue = next;
            m_5695_();
            if (onChanged != null) {
                onChanged.run();
            }
        }

        /**
         * Returns the fraction of the range, e.g. 85 in 0..100 gives 0.85. A zero or inverted
         * range gives 0 instead of dividing by zero.
         */
        private static double normalize(int value, int min, int max) {
            if (max <= min) return 0.0;
            return (double) (clamp(value, min, max) - min) / (double) (max - min);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Button with its own flat rendering; primary only changes its colours. A press runs onPress
     * only while f_93623_ is set, which is how updateButtonState disables actions.
     */
    private static final class PersonalityButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private PersonalityButton(int x, int y, int width, int height, Component message,
                                  Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            if (this.f_93623_) {
                onPress.run();
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Highlighting needs both m_198029_ and the active flag, so an inactive button never
            // shows the highlighted colours.
            boolean highlighted = this.m_198029_() && this.f_93623_;
            int background = !this.f_93623_
                    ? -1440471777
                    : highlighted
                    ? (primary ? -294767318 : -581607883)
                    : (primary ? -582145758 : -868992733);
            int border = !this.f_93623_
                    ? -11119029
                    : highlighted ? -2055820 : (primary ? -6599109 : -9142455);
            // Fills the body, then draws 1-pixel top, bottom, left and right edges in the border
            // colour.
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_, background);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                    this.m_252907_() + 1, border);
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1,
                    this.m_252907_() + this.f_93619_, border);
            graphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(),
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            // The text colour also depends on the active flag.
            this.m_280372_(graphics, Minecraft.m_91087_().f_91062_, 4, this.f_93623_ ? -1516350 : -8026760);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            this.m_168802_(output);
        }
    }
}
