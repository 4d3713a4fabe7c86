/*
 * Shows the mod's configuration tree from HiveConfig.SPEC as a paged list of buttons, one per
 * entry at the current level. Buttons for subsections open a nested instance of this screen or a
 * dedicated screen chosen by key, and buttons for leaf values open ValueEditor. ValueEditor parses
 * the typed text by the runtime type of the current value, checks it against the spec and writes
 * it through ForgeConfigUpdates. Each screen keeps its parent so that closing it goes back one
 * level.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;
import com.sx.sporeaimod.forge.TranslatableEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The entries list is built once in the constructor, while page and rowsPerPage are recomputed by
 * the layout method each time it runs.
 */
public class AIConfigurationSectionScreen extends Screen {
    private final Screen parent;
    private final String section;
    private final boolean rawSection;
    private final List<Map.Entry<String, Object>> entries;
    private int page;
    private int rowsPerPage;

    public AIConfigurationSectionScreen(Screen parent) {
        this(parent, "", false);
    }

    public AIConfigurationSectionScreen(Screen parent, String section, boolean rawSection) {
        // The title uses only the last dotted segment of the section, so a section "A.B" is titled
        // with label("B").
        super(section.isEmpty() ? Component.m_237113_("Spore AI") : label(section.substring(section.lastIndexOf('.') + 1)));
        this.parent = parent;
        this.section = section;
        this.rawSection = rawSection;
        // An empty section means the root, and any other section is looked up as a nested config
        // by its dotted path.
        UnmodifiableConfig start = section.isEmpty() ? HiveConfig.SPEC.getValues() : (UnmodifiableConfig) HiveConfig.SPEC.getValues().get(section);
        this.entries = new ArrayList<>(start.valueMap().entrySet());
        // coreRaid is hidden at the root and listed under War instead, while its own path stays
        // the top-level "coreRaid".
        if (section.isEmpty()) this.entries.removeIf(e -> "coreRaid".equals(e.getKey()));
        if ("War".equals(section)) {
            UnmodifiableConfig raid = (UnmodifiableConfig) HiveConfig.SPEC.getValues().get("coreRaid");
            if (raid != null) this.entries.add(Map.entry("coreRaid", raid));
        }
        // Sorting by key gives a stable alphabetical order, which the paging depends on.
        this.entries.sort(Comparator.comparing(Map.Entry::getKey));
        // aiProviderPreset is removed at every level, so it never gets a button.
        this.entries.removeIf(e -> "aiProviderPreset".equals(e.getKey()));
    }

    @Override
    protected void m_7856_() {
        // Each row takes 28 pixels and 90 are reserved for the title and footer: a height of 240
        // gives (240 - 90) / 28 = 5 rows, and very small heights still give 1.
        rowsPerPage = Math.max(1, (f_96544_ - 90) / 28);
        // Clamps the page after a resize, so 12 entries at 5 rows allow pages 0 to (12 - 1) / 5 =
        // 2, and an empty list gives page 0 because -1 / 5 truncates to 0.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / rowsPerPage));
        // Buttons are centred and at most 460 wide, with a margin of at least 16: a width of 400
        // gives left = 200 - 184 = 16, and a width of 600 gives left = 300 - 230 = 70.
        int left = f_96543_ / 2 - Math.min(230, f_96543_ / 2 - 16);
        int width = f_96543_ - left * 2;
        int end = Math.min(entries.size(), (page + 1) * rowsPerPage);
        for (int i = page * rowsPerPage; i < end; i++) {
            Map.Entry<String, Object> entry = entries.get(i);
            String key = entry.getKey();
            // coreRaid keeps its root path even when it is shown inside War, because that is where
            // it lives in the spec.
            String path = "coreRaid".equals(key) ? "coreRaid" : section.isEmpty() ? key : section + "." + key;
            int y = 38 + (i - page * rowsPerPage) * 28;
            // Leaf values show their current value after the name, and subsections show an arrow.
            String suffix = entry.getValue() instanceof ForgeConfigSpec.ConfigValue<?> value ? " : " + displayValue(value.get()) : "  >";
            Component text = "Personality".equals(key)
                    ? Component.m_237115_("spore_ai.text.586f852351b5")
                    : label(path.startsWith("coreRaid.") ? path : key).m_6881_().m_130946_(suffix);
            Button button = Button.m_253074_(text, b -> openEntry(key, path, entry.getValue()))
                    .m_252987_(left, y, width, 22).m_253136_();
            // A tooltip is added only for leaf values whose spec has a comment, and a
            // "<translationKey>.tooltip" translation is used in preference to the raw comment.
            if (entry.getValue() instanceof ForgeConfigSpec.ConfigValue) {
                ForgeConfigSpec.ValueSpec spec = HiveConfig.SPEC.getSpec().get(path);
                if (spec != null && spec.getComment() != null) {
                    String tooltipKey = spec.getTranslationKey() + ".tooltip";
                    button.m_257544_(Tooltip.m_257550_(I18n.m_118936_(tooltipKey) ? Component.m_237115_(tooltipKey) : Component.m_237113_(spec.getComment())));
                }
            }
            // The Personality button is disabled when no world is loaded, which matches the check
            // in openEntry.
            if ("Personality".equals(key) && this.f_96541_ != null && this.f_96541_.f_91073_ == null) {
                button.f_93623_ = false;
            }
            this.m_142416_(button);
        }
        Button prev = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
            // Changing the page re-runs the layout, which rebuilds the rows for the new page.
            this.page--;
            this.m_232761_();
        }).m_252987_(left, f_96544_ - 30, 36, 20).m_253136_());
        // Previous is enabled only after the first page, and next only while entries remain past
        // the current page.
        prev.f_93623_ = page > 0;
        Button next = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
            this.page++;
            this.m_232761_();
        }).m_252987_(f_96543_ - left - 36, f_96544_ - 30, 36, 20).m_253136_());
        next.f_93623_ = end < entries.size();
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
                .m_252987_(f_96543_ / 2 - 70, f_96544_ - 30, 140, 20).m_253136_());
    }

    /**
     * Values that implement TranslatableEnum show their translated name, and text longer than 64
     * characters is cut to 61 characters plus "...", so the result is exactly 64.
     */
    private static String displayValue(Object value) {
        String text = value instanceof TranslatableEnum translated ? translated.getTranslatedName().getString() : String.valueOf(value);
        return text.length() > 64 ? text.substring(0, 61) + "..." : text;
    }

    /**
     * Falls back to the raw name as literal text when no translation exists for
     * "spore_ai.configuration.<name>".
     */
    private static Component label(String name) {
        String key = "spore_ai.configuration." + name;
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(name);
    }

    /**
     * Subsections are sent by key to dedicated screens, and any other subsection opens a nested
     * instance of this screen at its path. Each new screen gets this screen as its parent.
     */
    private void openEntry(String key, String path, Object entry) {
        if (this.f_96541_ == null) return;
        if (entry instanceof UnmodifiableConfig) {
            // Economy_Costs opens the unit economy screen only when rawSection is false, and
            // otherwise it falls through to the generic listing.
            if ("DeepSeek".equals(key)) this.f_96541_.m_91152_(new AIConfigScreen(this));
            else if ("War".equals(key)) this.f_96541_.m_91152_(new WarConfigurationSectionScreen(this));
            else if ("Economy_Costs".equals(key) && !this.rawSection) this.f_96541_.m_91152_(new UnitEconomyConfigScreen(this));
            else if ("Personality".equals(key)) {
                if (this.f_96541_.f_91073_ != null) this.f_96541_.m_91152_(new MindPersonalityScreen());
            } else this.f_96541_.m_91152_(new AIConfigurationSectionScreen(this, path, false));
        } else if (entry instanceof ForgeConfigSpec.ConfigValue<?> value) {
            this.f_96541_.m_91152_(new ValueEditor(this, path, value));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the title centred at y 15, and the widgets last so
        // they appear on top.
        this.m_280273_(graphics);
        graphics.m_280653_(f_96547_, this.f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    /**
     * Edits a single leaf value as text and writes it only after it parses and passes the spec's
     * test.
     */
    private static final class ValueEditor extends Screen {
        private static final Gson GSON = new Gson();
        private final Screen parent;
        private final String path;
        private final ForgeConfigSpec.ConfigValue<?> value;
        private EditBox input;
        /**
         * Starts empty, so nothing appears under the input until a save fails.
         */
        private Component error = Component.m_237119_();

        ValueEditor(Screen parent, String path, ForgeConfigSpec.ConfigValue<?> value) {
            super(Component.m_237113_(path));
            this.parent = parent;
            this.path = path;
            this.value = value;
        }

        @Override
        protected void m_7856_() {
            input = new EditBox(this.f_96547_, 20, f_96544_ / 2 - 20, f_96543_ - 40, 22, this.f_96539_);
            // The length limit is raised so long JSON lists fit in the box.
            input.m_94199_(32767);
            Object current = value.get();
            // List values are shown as JSON arrays so that save can read them back with the JSON
            // parser.
            input.m_94144_(current instanceof List<?> ? GSON.toJson(current) : String.valueOf(current));
            this.m_142416_(input);
            this.m_264313_(input);
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> save()).m_252987_(f_96543_ / 2 - 105, f_96544_ - 35, 100, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_()).m_252987_(f_96543_ / 2 + 5, f_96544_ - 35, 100, 20).m_253136_());
        }

        private void save() {
            try {
                String text = input.m_94155_();
                Object current = value.get();
                Object parsed;
                if (current instanceof Boolean) {
                    // Only "true" or "false" in any case is accepted, because Boolean.parseBoolean
                    // alone would turn any other text into false.
                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) throw new IllegalArgumentException();
                    parsed = Boolean.parseBoolean(text);
                } else if (current instanceof Integer) {
                    parsed = Integer.valueOf(text);
                } else if (current instanceof Long) {
                    parsed = Long.valueOf(text);
                } else if (current instanceof Double) {
                    parsed = Double.valueOf(text);
                } else if (current instanceof Enum<?> enumValue) {
                    // Needs the exact constant name, case included, or valueOf throws and the
                    // error is shown.
                    parsed = Enum.valueOf(enumValue.getDeclaringClass(), text);
                } else if (current instanceof List<?>) {
                    List<Object> next = new ArrayList<>();
                    for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
                        // Only flat arrays of primitives are accepted: nested arrays, objects and
                        // JSON null elements are rejected.
                        if (!element.isJsonPrimitive()) throw new IllegalArgumentException();
                        JsonPrimitive primitive = element.getAsJsonPrimitive();
                        // Booleans and numbers keep their JSON type, and any other primitive
                        // becomes a string.
                        next.add(primitive.isBoolean() ? primitive.getAsBoolean() : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString());
                    }
                    parsed = next;
                } else {
                    // Any other value type is stored as the raw text.
                    parsed = text;
                }
                ForgeConfigSpec.ValueSpec spec = HiveConfig.SPEC.getSpec().get(path);
                // A missing spec or a value that fails the spec's own test is handled like a parse
                // error.
                if (spec == null || !spec.test(parsed)) throw new IllegalArgumentException();
                // The unchecked cast is needed to call set on a wildcard-typed value, and the
                // write runs inside ForgeConfigUpdates.save.
                ForgeConfigUpdates.save(HiveConfig.SPEC, () -> ((ForgeConfigSpec.ConfigValue<Object>) value).set(parsed));
                m_7379_();
            } catch (Exception invalid) {
                this.error = Component.m_237115_("spore_ai.text.c8d934fa2222");
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            this.m_280273_(graphics);
            graphics.m_280653_(f_96547_, this.f_96539_, f_96543_ / 2, 20, 0xFFFFFF);
            // A hint is shown under the input only when the value is a list.
            if (value.get() instanceof List<?>) graphics.m_280653_(f_96547_, Component.m_237115_("spore_ai.text.502a21006a9f"), f_96543_ / 2, f_96544_ / 2 + 15, 0xBBBBBB);
            graphics.m_280653_(f_96547_, error, f_96543_ / 2, f_96544_ / 2 + 32, 0xFF7777);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_86600_() {
            // Forwards the screen tick to the edit box.
            input.m_94120_();
        }

        @Override
        public void m_7379_() {
            // Going back without saving leaves the value unchanged.
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }
    }
}
