/*
 * Builds a screen for choosing which model is used, either by default or by one nearby
 * HumanoidMindEntity, with a cycling target button, an on/off toggle, a paged model list split
 * into two groups by MindModelGroups, and a preview panel on the right. A null target means the
 * default choice, which is read and written through OpenModelClient; a UUID target keeps its
 * choice in MindAppearanceSelections. Each button action updates fields such as target, page,
 * candidate or note before calling m_232761_, and m_7856_ derives every label and enabled state
 * from those fields. The preview is closed whenever the candidate, group or model list changes,
 * and again in m_7861_.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.fml.loading.FMLPaths;

public class MindAppearanceScreen extends Screen {
    private final Screen parent;
    /**
     * Owned by this screen and closed here whenever what it shows could be out of date.
     */
    private final NativeYsmMindBridge.Preview preview = new NativeYsmMindBridge.Preview();
    private UUID target;
    private int page;
    private int left, listWidth, right, rightWidth;
    private String note = "";
    private String candidate = "";
    private boolean mindGroup = true;
    /**
     * Makes the candidate start from the saved selection only once, so later layout passes keep
     * the user's pick.
     */
    private boolean first = true;
    private float yaw = 18, zoom = 1;

    public MindAppearanceScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.text.500bf4fe3f29"));
        this.parent = parent;
        // Starts with the mind entity in the current entity hit, if there is one. Otherwise target
        // stays null and the default choice is edited.
        if (Minecraft.m_91087_().f_91077_ instanceof EntityHitResult hit && hit.m_82443_() instanceof HumanoidMindEntity mind) target = mind.m_20148_();
    }

    private List<HumanoidMindEntity> targets() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return List.of();
        // Sorting by UUID string gives a stable order, so the target button cycles the same way on
        // each layout pass.
        return mc.f_91073_.m_45976_(HumanoidMindEntity.class, mc.f_91074_.m_20191_().m_82400_(32D)).stream().sorted(Comparator.comparing(e -> e.m_20148_().toString())).toList();
    }

    private String selection() {
        // With no target, an empty string stands for a disabled default. With a target, the
        // per-entity choice is returned.
        return target == null ? (OpenModelClient.enabled() ? OpenModelClient.selected() : "") : MindAppearanceSelections.selected(target);
    }

    private void button(String text, int x, int y, int w, Runnable action) {
        this.m_142416_(Button.m_253074_(Component.m_237113_(text), b -> action.run()).m_252987_(x, y, w, 20).m_253136_());
    }

    /**
     * Clearing candidate lets m_7856_ fill it with the first entry of the newly chosen group.
     */
    private void group(boolean value) {
        mindGroup = value;
        page = 0;
        candidate = "";
        preview.close();
        this.m_232761_();
    }

    @Override
    protected void m_7856_() {
        // Example: a width of 500 gives total 476, left 12, listWidth 230, right 258 and
        // rightWidth 230.
        int total = Math.min(720, this.f_96543_ - 24);
        left = (this.f_96543_ - total) / 2;
        listWidth = (total - 16) / 2;
        right = left + listWidth + 16;
        rightWidth = total - listWidth - 16;
        if (first) {
            first = false;
            candidate = selection();
            // A saved model that is no longer selectable is dropped. Otherwise the group follows
            // that model so it appears in the list.
            if (!MindModelGroups.selectable(candidate)) candidate = "";
            if (!candidate.isEmpty()) mindGroup = MindModelGroups.isMind(candidate);
        }
        List<HumanoidMindEntity> nearby = targets();
        // A target that has left the 32-block box is shown with a fallback label instead of a
        // name.
        String label = target == null ? Component.m_237115_("spore_ai.text.5c150b3d2c17").getString() : nearby.stream().filter(e -> e.m_20148_().equals(target)).findFirst().map(MindAppearanceSelections::name).orElse(Component.m_237115_("spore_ai.text.770990003d14").getString());
        button(this.f_96547_.m_92834_(Component.m_237115_("spore_ai.text.4d2d25a2888d").getString() + label + "  ›", total - 12), left, 36, total, () -> {
            int index = -1;
            for (int i = 0; i < nearby.size(); i++) if (nearby.get(i).m_20148_().equals(target)) index = i;
            // An index of -1 (null or missing target) moves to the first nearby mind, and stepping
            // past the last one returns to null. With two minds the cycle is null, e0, e1, null.
            target = index + 1 < nearby.size() ? nearby.get(index + 1).m_20148_() : null;
            note = "";
            this.m_232761_();
        });
        boolean enabled = !selection().isEmpty();
        button(enabled ? Component.m_237115_("spore_ai.text.2dd5f2b83034").getString() : Component.m_237115_("spore_ai.text.0d9a2adf4a34").getString(), left, 60, listWidth, () -> {
            // Turning a target on copies the default model to it, and turning it off stores an
            // empty choice.
            if (target == null) OpenModelClient.enabled(!enabled); else MindAppearanceSelections.choose(target, enabled ? "" : OpenModelClient.selected());
            this.m_232761_();
        });
        Button inherit = Button.m_253074_(Component.m_237115_("spore_ai.text.9211060bacb9"), b -> { MindAppearanceSelections.inherit(target); note = Component.m_237115_("spore_ai.text.43f42a17b3b1").getString(); this.m_232761_(); }).m_252987_(right, 60, rightWidth, 20).m_253136_();
        // Inheriting is only meaningful for a specific entity, so the button is inactive for the
        // default target.
        inherit.f_93623_ = target != null;
        this.m_142416_(inherit);

        int half = (listWidth - 4) / 2;
        button((mindGroup ? "● " : "") + Component.m_237115_("spore_ai.text.f7a552b9fd68").getString(), left, 84, half, () -> group(true));
        button((!mindGroup ? "● " : "") + Component.m_237115_("spore_ai.text.f3b10872512e").getString(), left + half + 4, 84, listWidth - half - 4, () -> group(false));

        List<String> entries = MindModelGroups.filter(OpenModelClient.models(), mindGroup);
        // Rows that fit between the top controls and the bottom bar. A height of 300 gives
        // (300-178)/24 = 5. Ceiling division then gives 3 pages for 12 entries.
        int count = Math.max(1, (this.f_96544_ - 178) / 24);
        int pages = Math.max(1, (entries.size() + count - 1) / count);
        // Pulls page back into range when a reload or group switch shrinks the list.
        page = Math.min(page, pages - 1);
        if (candidate.isEmpty() && !entries.isEmpty()) candidate = entries.get(0);
        for (int i = page * count, shown = 0; i < Math.min(entries.size(), (page + 1) * count); i++, shown++) {
            String model = entries.get(i);
            // The arrow marks the previewed candidate and the tick marks the saved selection, and
            // the two can differ.
            String name = (model.equals(candidate) ? "› " : "") + (model.equals(selection()) ? "✓ " : "") + MindModelGroups.label(model);
            button(this.f_96547_.m_92834_(name, listWidth - 12), left, 110 + shown * 24, listWidth, () -> {
                candidate = model;
                preview.close();
                note = Component.m_237115_("spore_ai.text.4089d11ee34a").getString();
                this.m_232761_();
            });
        }

        button(Component.m_237115_("spore_ai.text.aee887434131").getString(), left, this.f_96544_ - 54, half, () -> { OpenModelClient.reload(); preview.close(); this.m_232761_(); });
        // Wraps from the last page back to the first.
        button((page + 1) + "/" + pages + "  ›", left + half + 4, this.f_96544_ - 54, listWidth - half - 4, () -> { page = (page + 1) % pages; this.m_232761_(); });
        Button apply = Button.m_253074_(Component.m_237113_(candidate.equals(selection()) ? Component.m_237115_("spore_ai.text.3fc49045ab09").getString() : Component.m_237115_("spore_ai.text.38d76f80e9ce").getString()), b -> {
            if (target == null) OpenModelClient.choose(candidate); else MindAppearanceSelections.choose(target, candidate);
            note = Component.m_237115_("spore_ai.text.0a848efd2fa8").getString();
            this.m_232761_();
        }).m_252987_(right, this.f_96544_ - 54, rightWidth, 20).m_253136_();
        // Applying is blocked while the chosen group has no models to offer.
        apply.f_93623_ = !candidate.isEmpty();
        this.m_142416_(apply);

        button(Component.m_237115_("spore_ai.text.34b3cac2a496").getString(), left, this.f_96544_ - 28, half, () -> {
            // The directory is created first so that opening it cannot fail on a missing folder.
            // Any exception only sets the note.
            try { Path p = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom"); Files.createDirectories(p); Util.m_137581_().m_137644_(p.toFile()); } catch (Exception ex) { note = Component.m_237115_("spore_ai.text.8ed61e57ec3d").getString(); }
        });
        button(Component.m_237115_("spore_ai.text.316d799edd5a").getString(), left + half + 4, this.f_96544_ - 28, listWidth - half - 4, () -> Util.m_137581_().m_137644_(OpenModelClient.ROOT.toFile()));
        button(Component.m_237115_("spore_ai.text.c0b3fbff51cc").getString(), right, this.f_96544_ - 28, rightWidth, this::m_7379_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        super.m_88315_(g, mx, my, partial);
        g.m_280509_(right, 84, right + rightWidth, this.f_96544_ - 76, 0xB018202C);
        g.m_280137_(this.f_96547_, candidate.isEmpty() ? Component.m_237115_("spore_ai.text.e078060f5244").getString() : this.f_96547_.m_92834_(MindModelGroups.label(candidate), rightWidth - 12), right + rightWidth / 2, 90, 0xFFE8C4D6);
        if (!candidate.isEmpty()) {
            g.m_280588_(right + 2, 104, right + rightWidth - 2, this.f_96544_ - 94);
            String message = "";
            // The finally makes m_280618_ run even if render throws, so the m_280588_ bracket
            // stays balanced. Scale example: height 300 and rightWidth 230 give min(51, 95.8) =
            // 51, times zoom.
            try { message = preview.render(g, candidate, right + rightWidth / 2, this.f_96544_ - 98, Math.max(12, Math.min((this.f_96544_ - 198) / 2F, rightWidth / 2.4F)) * zoom, yaw); } finally { g.m_280618_(); }
            // Example: a height of 300 places the message at max(120, 185-35) = 150.
            if (!message.isEmpty()) g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(message, rightWidth - 10), right + rightWidth / 2, Math.max(120, (this.f_96544_ + 70) / 2 - 35), 0xFFBAC8D8);
            g.m_280137_(this.f_96547_, Component.m_237115_("spore_ai.text.1ec95dff1bb7").getString(), right + rightWidth / 2, this.f_96544_ - 87, 0xFF96A6B8);
        }
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFE8C4D6);
        g.m_280137_(this.f_96547_, Component.m_237115_("spore_ai.text.b4cb99f40002").getString(), this.f_96543_ / 2, 23, 0xFFAAB8C8);
        g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(note.isEmpty() ? Component.m_237115_("spore_ai.text.d2b85751c81b").getString() : note, this.f_96543_ - 20), this.f_96543_ / 2, this.f_96544_ - 65, 0xFF98DCA5);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Uses the same rectangle as the preview area. Only left-button drags inside it turn the
        // model, and returning true consumes the event.
        if (button == 0 && x >= right && x < right + rightWidth && y >= 104 && y < this.f_96544_ - 94) { yaw += (float) dx; return true; }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double x, double y, double dy) {
        // Each scroll unit changes zoom by 0.1, clamped to 0.3–2.5.
        if (x >= right && x < right + rightWidth && y >= 104 && y < this.f_96544_ - 94) { zoom = Math.max(0.3F, Math.min(2.5F, zoom + (float) dy * 0.1F)); return true; }
        return super.m_6050_(x, y, dy);
    }

    @Override
    public void m_7861_() {
        // Releases the preview before delegating to the superclass.
        preview.close();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Returns to the screen that opened this one; the last bottom button calls this too.
     */
    @Override
    public void m_7379_() { this.f_96541_.m_91152_(parent); }
}
