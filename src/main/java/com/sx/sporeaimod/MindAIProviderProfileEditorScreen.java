/*
 * Client form for listing, creating, editing and deleting AI provider profiles, driven by the
 * snapshot held in MindAIProviderProfileClientState. Opening the form clears any pending result,
 * applies the cached snapshot and asks the server for fresh profiles. Each tick compares the
 * state's generation counter with the last one seen; when it changed, the form shows the mutation
 * result as status and re-applies the snapshot. The profile index picks which profile fills the
 * fields, with -1 meaning a new profile prefilled with DeepSeek defaults. Save and delete only
 * send payloads and rely on the next snapshot to update the list.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderPresetDefaults;
import com.sx.sporeaimod.ai.ProviderUiMessage;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindAIProviderProfileEditorScreen extends MindResponsiveFormScreen {
    /**
     * Sets the cycle order of the preset button, which wraps from CUSTOM back to DEEPSEEK; entries
     * must match the upper-case names that normalizePreset returns.
     */
    private static final List<String> PRESETS = List.of(
            "DEEPSEEK",
            "ZHIPU",
            "VOLCENGINE",
            "OPENAI",
            "GEMINI",
            "QWEN",
            "CUSTOM"
    );

    private final Screen parent;
    /**
     * Copy of the last snapshot's profile list; it stays empty until a snapshot has been applied.
     */
    private List<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = List.of();
    /**
     * Position in profiles of the profile being edited; -1 is new-profile mode, where the id box
     * is editable and delete is disabled.
     */
    private int profileIndex = -1;
    private String preset = "DEEPSEEK";
    /**
     * Last generation read from the client state; it starts at -1, so the first tick that sees a
     * different generation applies the snapshot.
     */
    private long observedGeneration = -1L;
    private String status = Component.m_237115_("spore_ai.text.889b166f5727").getString();
    /**
     * Id of the profile just saved; the next applied snapshot selects it by id and then clears it,
     * so the editor stays on that profile even if its position in the list moved.
     */
    private String desiredProfileId = "";

    private EditBox idBox;
    private EditBox displayNameBox;
    private EditBox publicModelBox;
    private EditBox apiUrlBox;
    private EditBox modelBox;
    private EditBox keyBox;
    private MindFormButton profileButton;
    private MindFormButton presetButton;
    private MindFormButton saveButton;
    private MindFormButton deleteButton;

    public MindAIProviderProfileEditorScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.text.618fe448feef"));
        this.parent = parent;
    }

    @Override
    protected int formWidth() {
        return 436;
    }

    @Override
    protected int formHeight() {
        return 424;
    }

    /**
     * Offsets are relative to a panel centred horizontally and placed 200 above the vertical
     * centre, but never less than 6 from the top; renderForm repeats the same math so labels line
     * up with widgets. The widgets are created before applySnapshot because loadSelection and
     * setEditable return early while idBox is null.
     */
    @Override
    protected void initForm() {
        int left = this.f_96543_ / 2 - 210;
        int top = Math.max(6, this.f_96544_ / 2 - 200);
        int fieldX = left + 132;
        int fieldW = 252;

        this.profileButton = this.m_142416_(new MindFormButton(left + 26, top + 86, 358, 22, Component.m_237115_("spore_ai.text.ca1bd86e0915"), this::cycleProfile, false));
        this.idBox = edit(fieldX, top + 114, fieldW, 64, Component.m_237115_("spore_ai.text.fffadcd03430").getString());
        this.displayNameBox = edit(fieldX, top + 142, fieldW, 128, Component.m_237115_("spore_ai.text.b454c6bcf91e").getString());
        this.publicModelBox = edit(fieldX, top + 170, fieldW, 256, Component.m_237115_("spore_ai.text.a268e587e667").getString());
        this.presetButton = this.m_142416_(new MindFormButton(fieldX, top + 198, fieldW, 22, Component.m_237119_(), this::cyclePreset, false));
        this.apiUrlBox = edit(fieldX, top + 226, fieldW, 512, Component.m_237115_("spore_ai.text.d7a1d32b8680").getString());
        this.modelBox = edit(fieldX, top + 254, fieldW, 256, Component.m_237115_("spore_ai.text.ab4c7b00b817").getString());
        this.keyBox = edit(fieldX, top + 282, fieldW, 1024, Component.m_237115_("spore_ai.text.dd8078f0ef43").getString());

        this.saveButton = this.m_142416_(new MindFormButton(left + 26, top + 315, 162, 24, Component.m_237115_("spore_ai.text.23643e6dc79a"), this::save, false));
        this.deleteButton = this.m_142416_(new MindFormButton(left + 196, top + 315, 110, 24, Component.m_237115_("spore_ai.text.40656e5e4aa9"), this::delete, false));
        this.m_142416_(new MindFormButton(left + 314, top + 315, 70, 24, Component.m_237115_("spore_ai.text.572cf45ba436"), this::m_7379_, false));

        // Drops any result left from an earlier visit, so it is not shown as status on the first
        // generation change.
        MindAIProviderProfileClientState.clearResult();
        applySnapshot(MindAIProviderProfileClientState.snapshot());
        // The reply lands in the client state and is picked up by the tick method through the
        // generation counter.
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.RequestProviderProfilesPayload());
        refreshWidgets();
    }

    /**
     * Creates a 20-pixel-tall box with the given length limit and placeholder hint, adds it to the
     * screen and returns it.
     */
    private EditBox edit(int x, int y, int w, int maxLength, String hint) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237113_(hint));
        box.m_94199_(maxLength);
        MindFormText.hint(box, this.f_96547_, Component.m_237113_(hint));
        this.m_142416_(box);
        return box;
    }

    @Override
    public void m_86600_() {
        // Re-applying only on a generation change keeps the tick from overwriting fields the user
        // is typing in.
        long generation = MindAIProviderProfileClientState.generation();
        if (generation == this.observedGeneration) return;
        this.observedGeneration = generation;
        MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result = MindAIProviderProfileClientState.result();
        if (result != null) {
            // Falls back to the raw reason code when the server sent no message text.
            this.status = result.message().isBlank() ? result.reasonCode() : serverMessage(result.message());
            MindAIProviderProfileClientState.clearResult();
        }
        applySnapshot(MindAIProviderProfileClientState.snapshot());
    }

    /**
     * A null snapshot leaves everything as it is. Without manage rights the list is still
     * replaced, but the fields are not reloaded and every input is disabled.
     */
    private void applySnapshot(MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot) {
        if (snapshot == null) return;
        this.profiles = snapshot.profiles() == null ? List.of() : List.copyOf(snapshot.profiles());
        if (!snapshot.canManage()) {
            this.status = snapshot.message().isBlank() ? Component.m_237115_("spore_ai.text.4822cb8f9fcf").getString() : serverMessage(snapshot.message());
            setEditable(false);
            return;
        }
        // The server message replaces the status only while the current status starts with one
        // specific translated prefix, so text from a result or from local validation is not
        // overwritten.
        if (!snapshot.message().isBlank() && this.status.startsWith(Component.m_237115_("spore_ai.text.2d1341db7717").getString())) {
            this.status = serverMessage(snapshot.message());
        }
        // A pending saved id wins, and if that id is absent the index is left as it was. Otherwise
        // an index past the end is reset, for example index 3 with two profiles becomes 0, and
        // with no profiles it becomes -1.
        if (!this.desiredProfileId.isBlank()) {
            int found = indexOf(this.desiredProfileId);
            if (found >= 0) this.profileIndex = found;
            this.desiredProfileId = "";
        } else if (this.profileIndex >= this.profiles.size()) {
            this.profileIndex = this.profiles.isEmpty() ? -1 : 0;
        }
        loadSelection();
        setEditable(true);
    }

    /**
     * Messages known to ProviderUiMessage are shown as their translated text; any other message is
     * shown unchanged.
     */
    private static String serverMessage(String message) {
        String key = ProviderUiMessage.keyFor(message);
        return key == null ? message : Component.m_237115_(key).getString();
    }

    /**
     * Steps -1, 0, 1, … up to the last index and then back to -1, so the new-profile slot appears
     * once per round; with two profiles the sequence is -1, 0, 1, -1.
     */
    private void cycleProfile() {
        if (this.profiles.isEmpty()) this.profileIndex = -1;
        else if (this.profileIndex < 0) this.profileIndex = 0;
        else if (this.profileIndex + 1 >= this.profiles.size()) this.profileIndex = -1;
        else this.profileIndex++;
        loadSelection();
    }

    /**
     * Does nothing before the form's widgets exist. For an existing profile the id box is locked,
     * because the id is what the upsert is keyed on.
     */
    private void loadSelection() {
        if (this.idBox == null) return;
        if (this.profileIndex >= 0 && this.profileIndex < this.profiles.size()) {
            MindAIProviderProfilePayloads.AdminProviderProfile p = this.profiles.get(this.profileIndex);
            this.idBox.m_94144_(p.profileId());
            this.idBox.m_94186_(false);
            this.displayNameBox.m_94144_(p.displayName());
            this.publicModelBox.m_94144_(p.publicModelName());
            this.preset = normalizePreset(p.providerPreset());
            this.apiUrlBox.m_94144_(p.apiUrl());
            this.modelBox.m_94144_(p.model());
            // The stored key is never put in the box; its hint instead says whether the profile
            // already has a key.
            this.keyBox.m_94144_("");
            MindFormText.hint(this.keyBox, this.f_96547_, Component.m_237113_(p.hasApiKey() ? Component.m_237115_("spore_ai.text.ad3da5b5ee26").getString() : Component.m_237115_("spore_ai.text.3e1f9acb6b1a").getString()));
        } else {
            // Also turns any out-of-range index into -1, so later code can treat -1 as new-profile
            // mode.
            this.profileIndex = -1;
            this.idBox.m_94186_(true);
            this.idBox.m_94144_("");
            this.displayNameBox.m_94144_("");
            this.publicModelBox.m_94144_("");
            this.preset = "DEEPSEEK";
            this.apiUrlBox.m_94144_(MindAIProviderPresetDefaults.apiUrl("deepseek"));
            this.modelBox.m_94144_(MindAIProviderPresetDefaults.model("deepseek"));
            this.keyBox.m_94144_("");
            MindFormText.hint(this.keyBox, this.f_96547_, Component.m_237115_("spore_ai.text.4427a2f7b1cd"));
        }
        refreshWidgets();
    }

    private void cyclePreset() {
        // An unknown preset gives indexOf -1, and floorMod(0, 7) = 0 then selects DEEPSEEK. CUSTOM
        // keeps whatever URL and model were typed.
        int i = PRESETS.indexOf(this.preset);
        this.preset = PRESETS.get(Math.floorMod(i + 1, PRESETS.size()));
        if (!"CUSTOM".equals(this.preset)) {
            String key = this.preset.toLowerCase(Locale.ROOT);
            this.apiUrlBox.m_94144_(MindAIProviderPresetDefaults.apiUrl(key));
            this.modelBox.m_94144_(MindAIProviderPresetDefaults.model(key));
            // Copies the model into the public model box only when that box is still blank, so a
            // chosen public name survives preset changes.
            if (this.publicModelBox.m_94155_().isBlank()) this.publicModelBox.m_94144_(this.modelBox.m_94155_());
        }
        refreshWidgets();
    }

    /**
     * Id, display name, API URL and model must be non-blank after trimming; only the id is sent
     * trimmed.
     */
    private void save() {
        String id = this.idBox.m_94155_().trim();
        if (id.isBlank() || this.displayNameBox.m_94155_().trim().isBlank()
                || this.apiUrlBox.m_94155_().trim().isBlank() || this.modelBox.m_94155_().trim().isBlank()) {
            this.status = Component.m_237115_("spore_ai.text.679880bcd82c").getString();
            return;
        }
        // A key is required only for a new profile; for an existing profile the key box may be
        // left empty.
        if (this.profileIndex < 0 && this.keyBox.m_94155_().trim().isBlank()) {
            this.status = Component.m_237115_("spore_ai.text.cbcfa29ca745").getString();
            return;
        }
        // Remembered so that the snapshot answering this save reselects the saved profile by id.
        this.desiredProfileId = id;
        this.status = Component.m_237115_("spore_ai.text.010caa59b0f9").getString();
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(
                id,
                displayNameBox.m_94155_(),
                publicModelBox.m_94155_(),
                preset,
                apiUrlBox.m_94155_(),
                keyBox.m_94155_(),
                modelBox.m_94155_()));
    }

    /**
     * Needs an existing profile to be selected; the id is read before the index is reset.
     */
    private void delete() {
        if (this.profileIndex < 0 || this.profileIndex >= this.profiles.size()) {
            this.status = Component.m_237115_("spore_ai.text.72b6e9060c9d").getString();
            return;
        }
        String id = this.profiles.get(this.profileIndex).profileId();
        this.status = Component.m_237115_("spore_ai.text.2137782827c4").getString();
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.DeleteProviderProfilePayload(id));
        // The index goes to -1 at once, but the fields and button labels are only reloaded when
        // the next snapshot is applied.
        this.profileIndex = -1;
        this.desiredProfileId = "";
    }

    /**
     * Even when editing is enabled, the id box is only editable in new-profile mode and delete is
     * only active for an existing profile.
     */
    private void setEditable(boolean enabled) {
        if (this.idBox == null) return;
        this.idBox.m_94186_(enabled && this.profileIndex < 0);
        this.displayNameBox.m_94186_(enabled);
        this.publicModelBox.m_94186_(enabled);
        this.apiUrlBox.m_94186_(enabled);
        this.modelBox.m_94186_(enabled);
        this.keyBox.m_94186_(enabled);
        if (this.profileButton != null) this.profileButton.f_93623_ = enabled;
        if (this.presetButton != null) this.presetButton.f_93623_ = enabled;
        if (this.saveButton != null) this.saveButton.f_93623_ = enabled;
        if (this.deleteButton != null) this.deleteButton.f_93623_ = enabled && this.profileIndex >= 0;
    }

    /**
     * Label shows the selected profile's display name, or its id when the name is blank, or a
     * fixed text in new-profile mode.
     */
    private void refreshWidgets() {
        if (this.profileButton == null) return;
        String name = this.profileIndex >= 0 && this.profileIndex < this.profiles.size()
                ? (this.profiles.get(this.profileIndex).displayName().isBlank() ? this.profiles.get(this.profileIndex).profileId() : this.profiles.get(this.profileIndex).displayName())
                : Component.m_237115_("spore_ai.text.76e025a95831").getString();
        this.profileButton.m_93666_(Component.m_237110_("spore_ai.text.06abe5f83a09", new Object[]{name}));
        this.presetButton.m_93666_(Component.m_237110_("spore_ai.text.5384a74c5603", new Object[]{presetLabel(preset)}));
        this.deleteButton.f_93623_ = this.profileIndex >= 0;
    }

    /**
     * Linear scan that returns the first profile whose id equals the argument, or -1 when none
     * does.
     */
    private int indexOf(String profileId) {
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).profileId().equals(profileId)) return i;
        }
        return -1;
    }

    /**
     * Left empty, so this hook draws nothing; the panel background is drawn in renderForm.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    /**
     * Draws a 420×408 panel from the same origin as initForm, then places each label at its
     * widget's y plus 6.
     */
    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.f_96543_ / 2 - 210;
        int top = Math.max(6, this.f_96544_ / 2 - 200);
        int right = left + 420;
        int bottom = top + 408;
        graphics.m_280509_(left, top, right, bottom, -266725613);
        graphics.m_280509_(left, top, right, top + 3, -7586514);
        graphics.m_280509_(left, bottom - 3, right, bottom, -11774930);
        MindFormText.wrapped(graphics, this.f_96547_, this.f_96539_, left + 26, top + 10, 358, 10, -1582920, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, this.f_96547_, Component.m_237115_("spore_ai.text.9552ed7aecb5"), left + 26, top + 25, 358, 27, -3040378, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, this.f_96547_, Component.m_237115_("spore_ai.text.39dbc9e82c16"), left + 26, top + 55, 358, 27, -6445702, true, mouseX, mouseY);

        drawLabel(graphics, Component.m_237115_("spore_ai.text.75f2321523a1").getString(), left + 26, idBox.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.a98585871c53").getString(), left + 26, displayNameBox.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.b7263a0aed76").getString(), left + 26, publicModelBox.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.033ed5945254").getString(), left + 26, presetButton.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.d94c3fb87662").getString(), left + 26, apiUrlBox.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.c98e118e0a43").getString(), left + 26, modelBox.m_252907_() + 6);
        drawLabel(graphics, Component.m_237115_("spore_ai.text.09d8bbd868f3").getString(), left + 26, keyBox.m_252907_() + 6);
        // The status colour is chosen by whether the status contains any of three translated
        // substrings.
        MindFormText.wrapped(graphics, this.f_96547_, Component.m_237113_(this.status), left + 26, top + 345, 358, 14, !this.status.contains(Component.m_237115_("spore_ai.text.28384d7afd2e").getString()) && !this.status.contains(Component.m_237115_("spore_ai.text.2c08cddfb13b").getString()) && !this.status.contains(Component.m_237115_("spore_ai.text.ba8bd7c8c974").getString()) ? -4209265 : -1865096, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, this.f_96547_, Component.m_237115_("spore_ai.text.6d10776b789d"), left + 26, top + 362, 358, 36, -6445702, true, mouseX, mouseY);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y) {
        // Text is wrapped into a 96×24 area raised 4 pixels, and -1 mouse coordinates are passed
        // so no hover applies.
        MindFormText.wrapped(graphics, this.f_96547_, Component.m_237113_(text), x, y - 4, 96, 24, -3620955, false, -1, -1);
    }

    /**
     * Null becomes DEEPSEEK, known aliases are mapped after trimming and upper-casing, and
     * anything else becomes CUSTOM; for example " doubao " becomes VOLCENGINE.
     */
    private static String normalizePreset(String value) {
        String normalized = value == null ? "DEEPSEEK" : value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN", "CUSTOM" -> normalized;
            case "ZHIPU_GLM" -> "ZHIPU";
            case "DOUBAO", "VOLCENGINE_DOUBAO" -> "VOLCENGINE";
            case "GOOGLE_GEMINI" -> "GEMINI";
            case "ALIBABA_QWEN" -> "QWEN";
            default -> "CUSTOM";
        };
    }

    /**
     * Any value not listed, DEEPSEEK included, is labelled DeepSeek.
     */
    private static String presetLabel(String value) {
        return switch (value) {
            case "ZHIPU" -> Component.m_237115_("spore_ai.text.3777d3667de2").getString();
            case "VOLCENGINE" -> Component.m_237115_("spore_ai.text.5ff8a765c260").getString();
            case "OPENAI" -> "OpenAI";
            case "GEMINI" -> "Google Gemini";
            case "QWEN" -> Component.m_237115_("spore_ai.text.648c6590fb64").getString();
            case "CUSTOM" -> Component.m_237115_("spore_ai.text.fb6a833abc98").getString();
            default -> "DeepSeek";
        };
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
