/*
 * Builds a form for choosing an AI provider preset or a custom endpoint, with an API key and a
 * reply language, and writes the choices to HiveConfig. initForm creates every widget at y = 0,
 * then load copies the stored config into them and refreshLayout positions and shows or hides
 * them. The provider and customMode fields drive the layout, the provider-button highlight, the
 * summary rows and the saved preset. Selecting a preset or leaving custom mode overwrites the URL
 * and model boxes with that preset's values. Saving or cancelling returns to the parent screen.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class AIConfigScreen extends MindResponsiveFormScreen {
    /**
     * Upper bound on the panel width; narrow windows shrink the panel instead (see initForm).
     */
    private static final int PANEL_WIDTH = 420;
    /**
     * Panel heights for preset mode and custom mode; refreshLayout and renderForm pick one of them
     * from customMode.
     */
    private static final int SIMPLE_HEIGHT = 404;
    private static final int ADVANCED_HEIGHT = 458;
    private static final int ACCENT = -6406344;
    private static final int ACCENT_BRIGHT = -3052968;
    private static final int PANEL = -333771508;
    private static final int BORDER = -10802907;
    private static final int TEXT = -860720;
    private static final int MUTED = -3295831;
    private final Screen parent;
    private EditBox apiKeyBox;
    private EditBox apiUrlBox;
    private EditBox modelBox;
    private EditBox replyLanguageBox;
    private ProviderButton deepSeekButton;
    private ProviderButton zhipuButton;
    private ProviderButton volcengineButton;
    private ProviderButton openAiButton;
    private ProviderButton geminiButton;
    private ProviderButton qwenButton;
    private StyledButton modeButton;
    private StyledButton saveButton;
    private StyledButton cancelButton;
    private StyledButton tokenUsageButton;
    /**
     * Preset id shared by the buttons, load, save and the render code; after load it can also hold
     * "custom" when an AUTO config matched no known host.
     */
    private String provider = "deepseek";
    private boolean customMode;
    private int panelX;
    private int panelY;
    private int panelWidth;
    /**
     * Starts empty; renderForm tests the empty string to choose between the scope notice and this
     * error.
     */
    private Component saveError = Component.m_237119_();

    public AIConfigScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.ai_setup.title"));
        this.parent = parent;
    }

    /**
     * Reported to the base class; 444 is PANEL_WIDTH plus 24.
     */
    @Override
    protected int formWidth() {
        return 444;
    }

    /**
     * 514 is ADVANCED_HEIGHT plus 56.
     */
    @Override
    protected int formHeight() {
        return 514;
    }

    @Override
    protected void initForm() {
        // Keeps a 12 px margin on each side when the window is narrow, e.g. width 300 gives
        // panelWidth 276 and panelX 12.
        panelWidth = Math.min(PANEL_WIDTH, this.f_96543_ - 24);
        panelX = (this.f_96543_ - panelWidth) / 2;
        int contentX = panelX + 24;
        int contentWidth = panelWidth - 48;
        int providerGap = 6;
        // Three buttons with two 6 px gaps across the content width, e.g. contentWidth 372 gives
        // (372 - 12) / 3 = 120 px per button.
        int providerWidth = (contentWidth - providerGap * 2) / 3;

        // Two rows of three, where this row and the openAi row share x positions; y stays 0 until
        // refreshLayout sets the row tops.
        deepSeekButton = m_142416_(new ProviderButton(
                contentX, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.deepseek"),
                "deepseek", () -> selectPreset("deepseek")));
        zhipuButton = m_142416_(new ProviderButton(
                contentX + providerWidth + providerGap, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.zhipu"),
                "zhipu", () -> selectPreset("zhipu")));
        volcengineButton = m_142416_(new ProviderButton(
                contentX + (providerWidth + providerGap) * 2, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.volcengine"),
                "volcengine", () -> selectPreset("volcengine")));
        openAiButton = m_142416_(new ProviderButton(
                contentX, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.openai"),
                "openai", () -> selectPreset("openai")));
        geminiButton = m_142416_(new ProviderButton(
                contentX + providerWidth + providerGap, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.gemini"),
                "gemini", () -> selectPreset("gemini")));
        qwenButton = m_142416_(new ProviderButton(
                contentX + (providerWidth + providerGap) * 2, 0, providerWidth, 30,
                Component.m_237115_("spore_ai.ai_setup.provider.qwen"),
                "qwen", () -> selectPreset("qwen")));

        // Key box limit is 512 characters; its hint is swapped per provider in refreshLayout.
        apiKeyBox = new EditBox(this.f_96547_, contentX, 0, contentWidth, 22,
                Component.m_237115_("spore_ai.ai_setup.api_key"));
        apiKeyBox.m_94199_(512);
        apiKeyBox.m_257771_(Component.m_237115_("spore_ai.ai_setup.api_key.hint"));
        m_142416_(apiKeyBox);

        apiUrlBox = new EditBox(this.f_96547_, contentX, 0, contentWidth, 22,
                Component.m_237115_("spore_ai.ai_setup.api_url"));
        apiUrlBox.m_94199_(512);
        apiUrlBox.m_257771_(Component.m_237115_("spore_ai.ai_setup.api_url.hint"));
        m_142416_(apiUrlBox);

        modelBox = new EditBox(this.f_96547_, contentX, 0, contentWidth, 22,
                Component.m_237115_("spore_ai.ai_setup.model"));
        modelBox.m_94199_(256);
        modelBox.m_257771_(Component.m_237115_("spore_ai.ai_setup.model.hint"));
        m_142416_(modelBox);

        // Blank label at first; refreshLayout writes "show" or "hide custom" text from customMode.
        modeButton = m_142416_(new StyledButton(
                contentX, 0, contentWidth, 24, Component.m_237119_(), false, this::toggleCustomMode));
        modeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("spore_ai.ai_setup.custom.tooltip")));

        int actionGap = 8;
        // Save and cancel split the content width around an 8 px gap.
        int actionWidth = (contentWidth - actionGap) / 2;
        saveButton = m_142416_(new StyledButton(
                contentX, 0, actionWidth, 24, Component.m_237115_("spore_ai.ai_setup.save"), true, this::save));
        cancelButton = m_142416_(new StyledButton(
                contentX + actionWidth + actionGap, 0, actionWidth, 24,
                Component.m_237115_("spore_ai.ai_setup.cancel"), false, this::closeToParent));
        // Opens the token usage screen with this screen as its parent, so it can come back here.
        tokenUsageButton = m_142416_(new StyledButton(
                contentX, 0, contentWidth, 22, Component.m_237115_("spore_ai.tokens.title"), false,
                () -> Minecraft.m_91087_().m_91152_(new TokenUsageScreen(this))));

        replyLanguageBox = m_142416_(new EditBox(this.f_96547_, contentX, 0, contentWidth, 22,
                Component.m_237115_("spore_ai.ai_setup.reply_language")));
        // At most 24 characters; save passes the text through ReplyLanguagePolicy.normalize before
        // storing it.
        replyLanguageBox.m_94199_(24);
        replyLanguageBox.m_257544_(Tooltip.m_257550_(Component.m_237115_("spore_ai.ai_setup.reply_language.hint")));
        // load must run before refreshLayout because the layout depends on the provider and
        // customMode it sets, and refreshLayout reads panelX, which was set above.
        load();
        refreshLayout();
        m_264313_(apiKeyBox);
    }

    /**
     * Leaves custom mode and overwrites the hidden URL and model boxes, so any custom values typed
     * earlier are discarded.
     */
    private void selectPreset(String selectedProvider) {
        provider = selectedProvider;
        customMode = false;
        apiUrlBox.m_94144_(url(provider));
        modelBox.m_94144_(model(provider));
        refreshLayout();
    }

    /**
     * Entering custom mode keeps the current preset URL and model as editable starting values;
     * leaving it resets them to the preset of the current provider.
     */
    private void toggleCustomMode() {
        customMode = !customMode;
        if (!customMode) {
            apiUrlBox.m_94144_(url(provider));
            modelBox.m_94144_(model(provider));
        }
        refreshLayout();
    }

    private void refreshLayout() {
        int panelHeight = customMode ? ADVANCED_HEIGHT : SIMPLE_HEIGHT;
        // Centres the panel with 32 px reserved below it for the token usage button, but never
        // above y = 10. With height 480, preset mode gives (480 - 404 - 32) / 2 = 22, while custom
        // mode gives -5, which is clamped to 10.
        panelY = Math.max(10, (this.f_96544_ - panelHeight - 32) / 2);
        int contentX = panelX + 24;
        // Placed 6 px under the panel's bottom edge, so it moves when the panel height changes.
        tokenUsageButton.m_264152_(contentX, panelY + panelHeight + 6);
        deepSeekButton.m_253211_(panelY + 72);
        zhipuButton.m_253211_(panelY + 72);
        volcengineButton.m_253211_(panelY + 72);
        openAiButton.m_253211_(panelY + 108);
        geminiButton.m_253211_(panelY + 108);
        qwenButton.m_253211_(panelY + 108);

        // In preset mode the URL and model boxes are hidden and not editable, yet save still
        // writes their preset values.
        apiUrlBox.m_94194_(customMode);
        modelBox.m_94194_(customMode);
        apiUrlBox.m_94186_(customMode);
        modelBox.m_94186_(customMode);
        // Each branch sets absolute y values for the mode, save and cancel buttons, so the +48
        // shift below does not pile up over repeated calls. In preset mode the save row ends at
        // 308 + 48 = 356, and in custom mode at 370 + 48 = 418.
        if (customMode) {
            apiUrlBox.m_264152_(contentX, panelY + 168);
            modelBox.m_264152_(contentX, panelY + 220);
            apiKeyBox.m_264152_(contentX, panelY + 272);
            modeButton.m_264152_(contentX, panelY + 326);
            saveButton.m_253211_(panelY + 370);
            cancelButton.m_253211_(panelY + 370);
        } else {
            apiKeyBox.m_264152_(contentX, panelY + 234);
            modeButton.m_264152_(contentX, panelY + 266);
            saveButton.m_253211_(panelY + 308);
            cancelButton.m_253211_(panelY + 308);
        }
        // The reply-language row sits in the 48 px gap opened by the shift below, at 274 in preset
        // mode and 312 in custom mode.
        replyLanguageBox.m_264152_(contentX, panelY + (customMode ? 312 : 274));
        // Push the buttons below the reply language row
        modeButton.m_253211_(modeButton.m_252907_() + 48);
        saveButton.m_253211_(saveButton.m_252907_() + 48);
        cancelButton.m_253211_(cancelButton.m_252907_() + 48);
        modeButton.m_93666_(Component.m_237115_(customMode ? "spore_ai.ai_setup.custom.hide" : "spore_ai.ai_setup.custom"));
        // Refreshed here because the hint depends on both the provider and customMode.
        apiKeyBox.m_257771_(apiKeyHint());
    }

    /**
     * Reads the stored values first, so a CUSTOM or unmatched AUTO config keeps its URL and model
     * as saved.
     */
    private void load() {
        apiKeyBox.m_94144_(HiveConfig.API_KEY.get());
        replyLanguageBox.m_94144_(HiveConfig.REPLY_LANGUAGE.get());
        apiUrlBox.m_94144_(HiveConfig.API_URL.get());
        modelBox.m_94144_(HiveConfig.MODEL.get());
        // AUTO infers the provider from the stored URL; a result of "custom" switches to custom
        // mode.
        switch (HiveConfig.AI_PROVIDER_PRESET.get()) {
            case DEEPSEEK -> provider = "deepseek";
            case ZHIPU_GLM -> provider = "zhipu";
            case VOLCENGINE_DOUBAO -> provider = "volcengine";
            case OPENAI -> provider = "openai";
            case GOOGLE_GEMINI -> provider = "gemini";
            case ALIBABA_QWEN -> provider = "qwen";
            case CUSTOM -> customMode = true;
            case AUTO -> {
                provider = detectProvider(apiUrlBox.m_94155_());
                customMode = "custom".equals(provider);
            }
        }
        // For any preset, the stored URL and model are replaced by the preset constants shown in
        // the summary rows.
        if (!customMode) {
            apiUrlBox.m_94144_(url(provider));
            modelBox.m_94144_(model(provider));
        }
    }

    /**
     * Writes every field inside one callback given to ForgeConfigUpdates.save together with the
     * spec. A RuntimeException keeps the screen open with an error message; only a completed save
     * returns to the parent.
     */
    private void save() {
        try {
            ForgeConfigUpdates.save(HiveConfig.SPEC, () -> {
                HiveConfig.REPLY_LANGUAGE.set(ReplyLanguagePolicy.normalize(replyLanguageBox.m_94155_()));
                // In preset mode, a provider of "custom" (left over from AUTO detection) maps to
                // DEEPSEEK through preset's default case, which matches the DeepSeek URL that
                // url() put in the box.
                HiveConfig.AI_PROVIDER_PRESET.set(customMode ? HiveConfig.AIProviderPreset.CUSTOM : preset(provider));
                // Key, URL and model are trimmed; the reply language is normalized instead.
                HiveConfig.API_KEY.set(apiKeyBox.m_94155_().trim());
                HiveConfig.API_URL.set(apiUrlBox.m_94155_().trim());
                HiveConfig.MODEL.set(modelBox.m_94155_().trim());
            });
        } catch (RuntimeException failure) {
            saveError = Component.m_237115_("spore_ai.config.save_error");
            return;
        }
        closeToParent();
    }

    private void closeToParent() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Closing, for example with Escape, returns to the parent without saving.
     */
    @Override
    public void m_7379_() {
        closeToParent();
    }

    /**
     * Enter saves only when no text box has focus, so Enter typed inside a box is left to the
     * default key handling.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER
                && !apiKeyBox.m_93696_()
                && !apiUrlBox.m_93696_()
                && !modelBox.m_93696_()
                && !replyLanguageBox.m_93696_()
        ) {
            save();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Maps a preset id to the config enum; any unmatched id, including "deepseek" and "custom",
     * becomes DEEPSEEK.
     */
    private static HiveConfig.AIProviderPreset preset(String value) {
        return switch (value) {
            case "zhipu" -> HiveConfig.AIProviderPreset.ZHIPU_GLM;
            case "volcengine" -> HiveConfig.AIProviderPreset.VOLCENGINE_DOUBAO;
            case "openai" -> HiveConfig.AIProviderPreset.OPENAI;
            case "gemini" -> HiveConfig.AIProviderPreset.GOOGLE_GEMINI;
            case "qwen" -> HiveConfig.AIProviderPreset.ALIBABA_QWEN;
            default -> HiveConfig.AIProviderPreset.DEEPSEEK;
        };
    }

    /**
     * Case-insensitive substring matching, checked in order, so a URL containing both "deepseek"
     * and "api.openai.com" yields "deepseek". A null or unmatched URL gives "custom".
     */
    private static String detectProvider(String value) {
        String lower = value == null ? "" : value.toLowerCase();
        if (lower.contains("deepseek")) {
            return "deepseek";
        }
        if (lower.contains("bigmodel.cn")) {
            return "zhipu";
        }
        if (lower.contains("volces.com") || lower.contains("volcengine.com")) {
            return "volcengine";
        }
        if (lower.contains("api.openai.com")) {
            return "openai";
        }
        if (lower.contains("generativelanguage.googleapis.com")) {
            return "gemini";
        }
        if (lower.contains("dashscope.aliyuncs.com") || lower.contains("maas.aliyuncs.com")) {
            return "qwen";
        }
        return "custom";
    }

    /**
     * Preset endpoint for each id; an unknown id gets the DeepSeek endpoint, the same fallback
     * used in preset and model.
     */
    private static String url(String value) {
        return switch (value) {
            case "zhipu" -> "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case "volcengine" -> "https://ark.cn-beijing.volces.com/api/v3";
            case "openai" -> "https://api.openai.com/v1/chat/completions";
            case "gemini" -> "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
            case "qwen" -> "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            default -> "https://api.deepseek.com/chat/completions";
        };
    }

    private static String model(String value) {
        return switch (value) {
            case "zhipu" -> "glm-5.2";
            case "volcengine" -> "doubao-seed-character-260628";
            case "openai" -> "gpt-5-mini";
            case "gemini" -> "gemini-3.7-flash";
            case "qwen" -> "qwen-plus";
            default -> "deepseek-chat";
        };
    }

    /**
     * Translation key for the status pill; an unknown id falls back to the DeepSeek label.
     */
    private Component providerName() {
        return Component.m_237115_(switch (provider) {
            case "zhipu" -> "spore_ai.ai_setup.provider.zhipu";
            case "volcengine" -> "spore_ai.ai_setup.provider.volcengine";
            case "openai" -> "spore_ai.ai_setup.provider.openai";
            case "gemini" -> "spore_ai.ai_setup.provider.gemini";
            case "qwen" -> "spore_ai.ai_setup.provider.qwen";
            default -> "spore_ai.ai_setup.provider.deepseek";
        });
    }

    /**
     * Only openai, gemini and qwen have their own hint keys; zhipu, volcengine and custom mode use
     * the generic hint.
     */
    private Component apiKeyHint() {
        if (customMode) {
            return Component.m_237115_("spore_ai.ai_setup.api_key.hint");
        }
        return Component.m_237115_(switch (provider) {
            case "openai" -> "spore_ai.ai_setup.api_key.hint.openai";
            case "gemini" -> "spore_ai.ai_setup.api_key.hint.gemini";
            case "qwen" -> "spore_ai.ai_setup.api_key.hint.qwen";
            default -> "spore_ai.ai_setup.api_key.hint";
        });
    }

    /**
     * Draws the panel and decorations first, then the widgets, then labels and text last so they
     * sit on top. The y offsets here mirror those in refreshLayout and must change with them.
     */
    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With a world loaded, a flat overlay covers the screen; otherwise the standard screen
        // background is drawn.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 940180227);
        } else {
            this.m_280273_(graphics);
        }
        int panelHeight = customMode ? ADVANCED_HEIGHT : SIMPLE_HEIGHT;
        graphics.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, -871955966);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 3, ACCENT);
        graphics.m_280509_(panelX + panelWidth / 3, panelY, panelX + panelWidth * 2 / 3, panelY + 3, ACCENT_BRIGHT);
        graphics.m_280509_(panelX + 1, panelY + 3, panelX + panelWidth - 1, panelY + 4, 1717250341);
        graphics.m_280509_(panelX, panelY + 4, panelX + 1, panelY + panelHeight, BORDER);
        graphics.m_280509_(panelX + panelWidth - 1, panelY + 4, panelX + panelWidth, panelY + panelHeight, BORDER);

        drawMyceliumDecorations(graphics, panelHeight);
        graphics.m_280509_(panelX + 24, panelY + 145, panelX + panelWidth - 24, panelY + 146, 1716199453);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 17, TEXT);
        drawCenteredClipped(graphics, Component.m_237115_("spore_ai.ai_setup.subtitle"), panelY + 36, MUTED);

        int contentX = panelX + 24;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.provider"), contentX, panelY + 58, TEXT, false);
        if (customMode) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.api_url"), contentX, panelY + 154, TEXT, false);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.model"), contentX, panelY + 206, TEXT, false);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.api_key"), contentX, panelY + 258, TEXT, false);
            drawStatusPill(graphics, Component.m_237115_("spore_ai.ai_setup.custom.status"), panelY + 358, -2056043);
        } else {
            // Summary rows show url(provider) and model(provider) directly; in preset mode these
            // equal the hidden box contents.
            drawStatusPill(graphics, Component.m_237110_("spore_ai.ai_setup.preset.status", providerName()), panelY + 155, -2050179);
            drawSummaryRow(graphics, Component.m_237115_("spore_ai.ai_setup.current_endpoint"), url(provider), panelY + 177);
            drawSummaryRow(graphics, Component.m_237115_("spore_ai.ai_setup.current_model"), model(provider), panelY + 195);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.api_key"), contentX, panelY + 220, TEXT, false);
        }
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.ai_setup.reply_language"), contentX,
                panelY + (customMode ? 298 : 260), TEXT, false);
        // Shows the scope notice until a save fails; after that the error text replaces it in a
        // different colour.
        drawCenteredClipped(graphics,
                saveError.getString().isEmpty() ? Component.m_237115_("spore_ai.ai_setup.global_scope") : saveError,
                panelY + (customMode ? 402 : 342), saveError.getString().isEmpty() ? -2056043 : -34953);
    }

    /**
     * Cuts the text to the content width (panelWidth - 48) and centres it on the screen, which is
     * also the panel's centre.
     */
    private void drawCenteredClipped(GuiGraphics graphics, Component value, int y, int color) {
        String clipped = this.f_96547_.m_92834_(value.getString(), panelWidth - 48);
        graphics.m_280137_(this.f_96547_, clipped, this.f_96543_ / 2, y, color);
    }

    /**
     * Pill width is the text width plus 16, capped at the content width; e.g. text 100 px wide
     * gives a 116 px pill starting at screenWidth / 2 - 58.
     */
    private void drawStatusPill(GuiGraphics graphics, Component value, int y, int color) {
        int pillWidth = Math.min(this.f_96547_.m_92852_(value) + 16, panelWidth - 48);
        int x = this.f_96543_ / 2 - pillWidth / 2;
        graphics.m_280509_(x, y - 3, x + pillWidth, y + 12, 1714756119);
        graphics.m_280509_(x, y - 3, x + 2, y + 12, ACCENT);
        graphics.m_280653_(this.f_96547_, value, this.f_96543_ / 2, y, color);
    }

    /**
     * The value starts 68 px after the label and is clipped so that it stops 28 px short of the
     * panel's right edge, leaving panelWidth - 128 px, e.g. 292 px for a 420 px panel.
     */
    private void drawSummaryRow(GuiGraphics graphics, Component label, String value, int y) {
        int labelX = panelX + 32;
        int valueX = labelX + 68;
        drawBox(graphics, labelX - 8, y - 4, panelWidth - 48, 16, 1713048587, 1717250341);
        graphics.m_280509_(labelX - 8, y - 4, labelX - 6, y + 12, ACCENT);
        graphics.m_280614_(this.f_96547_, label, labelX, y, MUTED, false);
        String clipped = this.f_96547_.m_92834_(value, panelX + panelWidth - 28 - valueX);
        graphics.m_280056_(this.f_96547_, clipped, valueX, y, TEXT, false);
    }

    /**
     * The veins on the right mirror those on the left around right = panelX + panelWidth - 9. The
     * long verticals end 24 px above the panel bottom, so they stretch in custom mode.
     */
    private void drawMyceliumDecorations(GuiGraphics graphics, int panelHeight) {
        int vein = 1429935893;
        int node = -1720501710;
        graphics.m_280509_(panelX + 8, panelY + 44, panelX + 9, panelY + panelHeight - 24, vein);
        graphics.m_280509_(panelX + 8, panelY + 82, panelX + 18, panelY + 83, vein);
        graphics.m_280509_(panelX + 17, panelY + 82, panelX + 18, panelY + 108, vein);
        graphics.m_280509_(panelX + 8, panelY + 202, panelX + 17, panelY + 203, vein);
        graphics.m_280509_(panelX + 16, panelY + 185, panelX + 17, panelY + 203, vein);
        int right = panelX + panelWidth - 9;
        graphics.m_280509_(right, panelY + 44, right + 1, panelY + panelHeight - 24, vein);
        graphics.m_280509_(right - 9, panelY + 82, right + 1, panelY + 83, vein);
        graphics.m_280509_(right - 9, panelY + 82, right - 8, panelY + 108, vein);
        graphics.m_280509_(right - 8, panelY + 202, right + 1, panelY + 203, vein);
        graphics.m_280509_(right - 8, panelY + 185, right - 7, panelY + 203, vein);

        // Offsets are relative to the panel; each one marks a vein end or joint and is drawn as a
        // 3x3 square from -1 to +2 around it.
        int[][] spores = {
                {8, 43}, {17, 81}, {16, 107}, {8, 201}, {16, 184},
                {panelWidth - 10, 43}, {panelWidth - 19, 81}, {panelWidth - 19, 107},
                {panelWidth - 10, 201}, {panelWidth - 18, 184}
        };
        for (int[] spore : spores) {
            graphics.m_280509_(panelX + spore[0] - 1, panelY + spore[1] - 1,
                    panelX + spore[0] + 2, panelY + spore[1] + 2, node);
        }
    }

    /**
     * Non-static so it can read the screen's provider and customMode when drawing its highlight.
     */
    private final class ProviderButton extends AbstractButton {
        private final String id;
        private final Runnable onPress;

        private ProviderButton(int x, int y, int width, int height, Component message, String id, Runnable onPress) {
            super(x, y, width, height, message);
            this.id = id;
            this.onPress = onPress;
        }

        @Override
        public void m_5691_() {
            onPress.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // In custom mode no provider button is highlighted, even though provider keeps its
            // value.
            boolean selected = !customMode && id.equals(provider);
            int background = selected ? -866508514 : m_198029_() ? -1438769122 : -1726477300;
            int border = selected ? ACCENT_BRIGHT : m_198029_() ? -6401721 : BORDER;
            drawBox(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, background, border);
            // Label uses a 4 px inset and turns white when selected.
            m_280372_(graphics, AIConfigScreen.this.f_96547_, 4, selected ? 0xFFFFFFFF : TEXT);
            if (selected) {
                graphics.m_280509_(m_252754_() + 8, m_252907_() + f_93619_ - 3,
                        m_252754_() + f_93618_ - 8, m_252907_() + f_93619_ - 1, ACCENT_BRIGHT);
                graphics.m_280509_(m_252754_() + 4, m_252907_() + 4, m_252754_() + 6, m_252907_() + 6, -2050179);
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * Static, so it takes its font from the Minecraft instance rather than from the screen; accent
     * selects the save-button palette.
     */
    private static final class StyledButton extends AbstractButton {
        private final boolean accent;
        private final Runnable onPress;

        private StyledButton(int x, int y, int width, int height, Component message, boolean accent, Runnable onPress) {
            super(x, y, width, height, message);
            this.accent = accent;
            this.onPress = onPress;
        }

        @Override
        public void m_5691_() {
            onPress.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int background = accent
                    ? (m_198029_() ? ACCENT : -9032921)
                    : (m_198029_() ? -1437981150 : -1726477300);
            int border = accent ? ACCENT_BRIGHT : m_198029_() ? -6401721 : BORDER;
            drawBox(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, background, border);
            // The label colour depends on whether the button is active, not on hover.
            m_280372_(graphics, Minecraft.m_91087_().f_91062_, 4,
                    f_93623_ ? 0xFFFFFFFF : -7634546);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * Fills the background, then draws a 1 px border over its edges, so the border stays inside
     * the given width and height.
     */
    private static void drawBox(GuiGraphics graphics, int x, int y, int width, int height, int background, int border) {
        graphics.m_280509_(x, y, x + width, y + height, background);
        graphics.m_280509_(x, y, x + width, y + 1, border);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, border);
        graphics.m_280509_(x, y, x + 1, y + height, border);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, border);
    }
}
