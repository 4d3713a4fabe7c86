/*
 * Client-side container screen for a humanoid mind entity. It draws a panelled layout of cards,
 * slot frames and a 3D model of the entity that follows the mouse, with text for health, armor, an
 * affection value and a paged bag. Buttons built at setup either switch to other screens or send
 * payloads to the server to toggle armor, change bag page or upgrade the bag. Server results are
 * not returned to the button handlers. Instead, each tick the screen polls a client-side snapshot
 * keyed by the entity's UUID, which drives feedback text, a highlight timer and the enabled state
 * of the bag buttons.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class MindGirlScreen extends AbstractContainerScreen<MindGirlMenu> {
    /**
     * Pixel offsets relative to the panel origin. The two action buttons share row 66: armor sits
     * at x 72 and behavior at 72 + 35 + 4 = 111, leaving a 4 px gap.
     */
    private static final int PORTRAIT_LEFT = 28;
    private static final int PORTRAIT_RIGHT = 68;
    private static final int INFO_CARD_LEFT = 72;
    private static final int INFO_CARD_RIGHT = 150;
    private static final int INFO_CARD_TOP = 18;
    private static final int INFO_CARD_BOTTOM = 86;
    private static final int ACTION_ROW_Y = 66;
    private static final int ACTION_BUTTON_WIDTH = 35;
    private static final int ACTION_BUTTON_GAP = 4;
    private static final int ACTION_BUTTON_HEIGHT = 17;
    /**
     * Packed colour ints passed directly to the fill and text calls below.
     */
    private static final int MAIN_PANEL_BACKGROUND = -792356;
    private static final int HEADER_ACCENT = -8699822;
    private static final int TEXT_PRIMARY = -13686736;
    private static final int TEXT_SECONDARY = -9018006;
    private static final int CARD_BACKGROUND = -1583674;
    private static final int CARD_BORDER = -4617083;
    private static final int SLOT_BACKGROUND = -11917262;
    private static final int SLOT_INNER = -14412774;
    private static final int HEADER_TEXT = -2840;

    private TransparentButton armorButton;
    private TransparentButton previousPageButton;
    private TransparentButton nextPageButton;
    private TransparentButton upgradeButton;
    /**
     * Compared by reference in the tick method, so any newly stored snapshot object counts as a
     * fresh result even if its contents match the previous one.
     */
    private MindGirlInventoryPayloads.Snapshot lastInventorySnapshot;
    private Component inventoryFeedback = Component.m_237119_();
    /**
     * Both counters are set from a new snapshot and count down once per tick to zero: feedback
     * text is drawn while feedbackTicks > 0, and the upgrade button is highlighted while
     * highlightTicks > 0.
     */
    private int feedbackTicks;
    private int highlightTicks;

    /**
     * These two fields serve as panel width and height throughout the drawing code and for
     * centring labels (176 / 2 = 88).
     */
    public MindGirlScreen(MindGirlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 216;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        Component behaviorName = Component.m_237115_("gui.spore_ai.mind_girl.behavior");
        TransparentButton behavior = new TransparentButton(
                this.f_97735_ + INFO_CARD_LEFT + ACTION_BUTTON_WIDTH + ACTION_BUTTON_GAP, this.f_97736_ + ACTION_ROW_Y,
                ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                Component.m_237115_("gui.spore_ai.mind_girl.behavior.short"),
                () -> {
                    // The entity is read again on each press, and nothing happens if the menu
                    // holds none.
                    if (this.f_97732_.getEntity() == null)
                        return;
                    HumanoidMindEntity entity = this.f_97732_.getEntity();
                    // Passes this screen plus the entity's id, UUID, current primary behavior and
                    // combat mode to the behavior screen.
                    Minecraft.m_91087_().m_91152_(new MindCrankBehaviorScreen(this, entity.m_19879_(), entity.m_20148_(),
                            entity.getPrimaryBehavior(), entity.getCombatMode()));
                });
        // The tooltip joins the behavior name and its description with a line break.
        behavior.m_257544_(Tooltip.m_257550_(behaviorName.m_6881_().m_130946_("\n")
                .m_7220_(Component.m_237115_("gui.spore_ai.mind_girl.behavior.tooltip"))));
        this.m_142416_(behavior);

        // Small 16x14 button just right of the info card, at x 150 + 2.
        TransparentButton humanization = new TransparentButton(this.f_97735_ + INFO_CARD_RIGHT + 2, this.f_97736_ + INFO_CARD_TOP, 16, 14,
                Component.m_237115_("spore_ai.humanization.short"),
                () -> {
                    // Both the entity and the client player must exist; otherwise the press is
                    // ignored.
                    if (this.f_97732_.getEntity() == null || Minecraft.m_91087_().f_91074_ == null) return;
                    int entityId = this.f_97732_.getEntity().m_19879_();
                    UUID bodyUuid = this.f_97732_.getEntity().m_20148_();
                    Minecraft.m_91087_().f_91074_.m_6915_();
                    Minecraft.m_91087_().m_91152_(new MindHumanizationScreen(entityId, bodyUuid));
                });
        humanization.m_257544_(Tooltip.m_257550_(Component.m_237115_("spore_ai.humanization.title")));
        this.m_142416_(humanization);

        // The lambda reads armorButton only when pressed, after the assignment has completed. It
        // flips the flag locally, relabels the button, then sends the new value so the label and
        // the payload agree.
        armorButton = this.m_142416_(new TransparentButton(
                this.f_97735_ + INFO_CARD_LEFT, this.f_97736_ + ACTION_ROW_Y, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                this.getArmorComponent(),
                () -> {
                    if (this.f_97732_.getEntity() == null)
                        return;
                    boolean show = !this.f_97732_.getEntity().isShowArmor();
                    this.f_97732_.getEntity().setShowArmor(show);
                    armorButton.m_93666_(this.getArmorComponent());
                    PacketDistributor.sendToServer(new Sporeai.ToggleArmorPayload(this.f_97732_.getEntity().m_19879_(), show));
                }));
        armorButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.spore_ai.mind_girl.armor.tooltip")));
        // The page arrows sit at x 60 and x 102 on row 100, flanking the page label centred at x
        // 88.
        previousPageButton = this.m_142416_(new TransparentButton(
                this.f_97735_ + PORTRAIT_LEFT + 32, this.f_97736_ + 100, 14, 8, Component.m_237115_("gui.spore_ai.mind_girl.bag.previous"),
                () -> requestPage(this.f_97732_.currentPage() - 1)));
        nextPageButton = this.m_142416_(new TransparentButton(
                this.f_97735_ + PORTRAIT_LEFT + 74, this.f_97736_ + 100, 14, 8, Component.m_237115_("gui.spore_ai.mind_girl.bag.next"),
                () -> requestPage(this.f_97732_.currentPage() + 1)));
        // 12x9 upgrade button; its enabled state, highlight and tooltip are refreshed every tick.
        upgradeButton = this.m_142416_(new TransparentButton(
                this.f_97735_ + INFO_CARD_RIGHT + 6, this.f_97736_ + 91, 12, 9, Component.m_237115_("gui.spore_ai.mind_girl.bag.upgrade"), this::requestUpgrade));
        // Asks for the current page at setup so a snapshot reaches the client for the first tick
        // poll.
        requestInitialInventorySnapshot();
    }


    /**
     * Sends the menu's id field, entity id, UUID and current page. It is skipped when no entity is
     * present.
     */
    private void requestInitialInventorySnapshot() {
        if (this.f_97732_.getEntity() == null) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.PageRequest(
                this.f_97732_.f_38840_, this.f_97732_.getEntity().m_19879_(), this.f_97732_.getEntity().m_20148_(), this.f_97732_.currentPage()));
    }

    /**
     * A destination is sent only if it lies in [0, unlockedPages) and differs from the current
     * page. With current 0 and 2 unlocked pages, next sends 1, while previous (-1) is dropped.
     */
    private void requestPage(int destination) {
        if (this.f_97732_.getEntity() == null || destination == this.f_97732_.currentPage()
                || destination < 0 || destination >= this.f_97732_.unlockedPages()) return;
        if (destination == this.f_97732_.currentPage() || destination >= this.f_97732_.unlockedPages()) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.PageRequest(
                this.f_97732_.f_38840_, this.f_97732_.getEntity().m_19879_(), this.f_97732_.getEntity().m_20148_(), destination));
    }

    /**
     * Requires the stack from m_142621_ to be the mind storage module. The request carries the
     * client's current unlocked page count.
     */
    private void requestUpgrade() {
        if (this.f_97732_.getEntity() == null
                || !this.f_97732_.m_142621_().m_150930_(Sporeai.MIND_STORAGE_MODULE.get())) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.UpgradeRequest(
                this.f_97732_.f_38840_, this.f_97732_.getEntity().m_19879_(), this.f_97732_.getEntity().m_20148_(), this.f_97732_.unlockedPages()));
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (feedbackTicks > 0) feedbackTicks--;
        if (highlightTicks > 0) highlightTicks--;
        if (this.f_97732_.getEntity() != null) {
            MindGirlInventoryPayloads.Snapshot snapshot = MindGirlInventoryPayloads.clientSnapshot(this.f_97732_.getEntity().m_20148_());
            // A null snapshot or the same object as last time leaves the feedback untouched.
            if (snapshot != null && snapshot != lastInventorySnapshot) {
                lastInventorySnapshot = snapshot;
                // The result key picks the translation suffix. A "page" result gets 0 ticks, so
                // page switches show no message, while every other key shows for 60 ticks.
                inventoryFeedback = Component.m_237115_("gui.spore_ai.mind_girl.bag.result." + snapshot.resultKey());
                feedbackTicks = snapshot.resultKey().equals("page") ? 0 : 60;
                // The upgrade button flashes for 20 ticks only when the snapshot reports success
                // and its key is "success".
                if (snapshot.success() && snapshot.resultKey().equals("success")) highlightTicks = 20;
            }
        }
        // Example: 3 unlocked pages with a configured maximum of 3 gives true, which disables the
        // upgrade button and swaps its tooltip.
        boolean maximum = this.f_97732_.unlockedPages() >= this.f_97732_.configuredMaximumPages();
        previousPageButton.f_93623_ = this.f_97732_.currentPage() > 0;
        // Next is enabled only while another unlocked page exists: with current 1 and 2 unlocked
        // pages, 1 + 1 < 2 is false.
        nextPageButton.f_93623_ = this.f_97732_.currentPage() + 1 < this.f_97732_.unlockedPages();
        upgradeButton.f_93623_ = !maximum && this.f_97732_.m_142621_().m_150930_(Sporeai.MIND_STORAGE_MODULE.get());
        upgradeButton.setHighlighted(highlightTicks > 0);
        // The tooltip is rebuilt each tick so it follows the maximum state.
        upgradeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(maximum ? "gui.spore_ai.mind_girl.bag.maximum.tooltip"
                : "gui.spore_ai.mind_girl.bag.upgrade.tooltip")));
    }

    /**
     * Returns an empty label when the menu holds no entity, and otherwise the action the armor
     * button would perform.
     */
    private Component getArmorComponent() {
        if (this.f_97732_.getEntity() == null)
            return Component.m_237119_();
        return Component.m_237115_(this.f_97732_.getEntity().isShowArmor() ? "gui.spore_ai.mind_girl.armor.hide"
                : "gui.spore_ai.mind_girl.armor.show");
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, MAIN_PANEL_BACKGROUND);
        drawBorder(guiGraphics, this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, HEADER_ACCENT);
        guiGraphics.m_280509_(this.f_97735_ + 2, this.f_97736_ + 2, this.f_97735_ + this.f_97726_ - 2, this.f_97736_ + 15, HEADER_ACCENT);

        fillPanel(guiGraphics, this.f_97735_ + 5, this.f_97736_ + 16, this.f_97735_ + PORTRAIT_LEFT - 1, this.f_97736_ + PORTRAIT_RIGHT + 24, CARD_BACKGROUND);
        fillPanel(guiGraphics, this.f_97735_ + PORTRAIT_LEFT, this.f_97736_ + INFO_CARD_TOP, this.f_97735_ + INFO_CARD_LEFT - 4, this.f_97736_ + INFO_CARD_BOTTOM, CARD_BACKGROUND);
        fillPanel(guiGraphics, this.f_97735_ + INFO_CARD_LEFT, this.f_97736_ + INFO_CARD_TOP, this.f_97735_ + INFO_CARD_RIGHT, this.f_97736_ + INFO_CARD_BOTTOM, CARD_BACKGROUND);
        fillPanel(guiGraphics, this.f_97735_ + INFO_CARD_RIGHT - 1, this.f_97736_ + 16, this.f_97735_ + this.f_97726_ - 5, this.f_97736_ + 92, CARD_BACKGROUND);
        fillPanel(guiGraphics, this.f_97735_ + 5, this.f_97736_ + 99, this.f_97735_ + this.f_97726_ - 5, this.f_97736_ + 128, CARD_BACKGROUND);
        fillPanel(guiGraphics, this.f_97735_ + 5, this.f_97736_ + 136, this.f_97735_ + this.f_97726_ - 5, this.f_97736_ + this.f_97727_ - 1, CARD_BACKGROUND);
        guiGraphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 92, this.f_97735_ + this.f_97726_ - 8, this.f_97736_ + 93, CARD_BORDER);

        // Slots failing m_6659_ get no frame.
        for (Slot slot : this.f_97732_.f_38839_) {
            if (!slot.m_6659_())
                continue;

            // Each frame starts one pixel outside the slot position: an 18x18 outer square with a
            // 16x16 inner fill.
            int sx = this.f_97735_ + slot.f_40220_ - 1;
            int sy = this.f_97736_ + slot.f_40221_ - 1;
            guiGraphics.m_280509_(sx, sy, sx + 18, sy + 18, SLOT_BACKGROUND);
            guiGraphics.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_INNER);
        }

        // The model is anchored at panel x 48, y 82 with scale 25.
        if (this.f_97732_.getEntity() != null)
            renderEntityModel(guiGraphics, this.f_97735_ + 48, this.f_97736_ + 82, 25, mouseX, mouseY, this.f_97732_.getEntity());
    }

    /**
     * Fills the rectangle, then outlines it with the card border colour.
     */
    private static void fillPanel(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.m_280509_(left, top, right, bottom, color);
        drawBorder(graphics, left, top, right, bottom, CARD_BORDER);
    }

    /**
     * Four 1 px strips drawn inside the given bounds, so the outline never extends past right or
     * bottom.
     */
    private static void drawBorder(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }

    private void renderEntityModel(GuiGraphics guiGraphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
        // atan of the mouse offset over 40 keeps both angles within ±π/2. A mouse 40 px left of x
        // gives atan(1) ≈ 0.785, so body yaw becomes 180 + 15.7 and head yaw 180 + 31.4. Pitch is
        // measured from 50 px above the anchor.
        float yawAngle = (float) Math.atan((double) ((x - mouseX) / 40.0F));
        float pitchAngle = (float) Math.atan((double) ((y - 50 - mouseY) / 40.0F));
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85837_((double) x, (double) y, 50.0D);
        // The negative z scale flips depth, and the π rotation about Z turns the model upright.
        guiGraphics.m_280168_().m_85841_((float) scale, (float) scale, (float) (-scale));
        Quaternionf pose = new Quaternionf().rotateZ(3.1415927F);
        // pitchAngle * 20 is treated as degrees and converted to radians.
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitchAngle * 20.0F * 0.017453292F);
        pose.mul(cameraOrientation);
        guiGraphics.m_280168_().m_252781_(pose);
        // The entity's rotation fields are saved here and restored after drawing, so the temporary
        // pose applies only to this frame.
        float yBodyRot = entity.f_20883_;
        float yRot = entity.m_146908_();
        float xRot = entity.m_146909_();
        float yHeadRotO = entity.f_20886_;
        float yHeadRot = entity.f_20885_;
        entity.f_20883_ = 180.0F + yawAngle * 20.0F;
        entity.m_146922_(180.0F + yawAngle * 40.0F);
        entity.m_146926_(-pitchAngle * 20.0F);
        // Head yaw and its previous value both follow the new body yaw, so no interpolation
        // between old and new head rotation shows.
        entity.f_20885_ = entity.m_146908_();
        entity.f_20886_ = entity.m_146908_();
        // Model-specific light directions are set here, then replaced with GUI 3D lighting once
        // the model is drawn.
        RenderSystem.setShaderLights(new Vector3f(1.0F, 1.0F, -1.0F).normalize(),
                new Vector3f(-1.0F, -1.0F, 1.0F).normalize());
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // The dispatcher's camera gets the inverse of the pitch rotation. Its boolean flag is set
        // to false for this draw and back to true afterwards.
        cameraOrientation.conjugate();
        dispatcher.m_252923_(cameraOrientation);
        dispatcher.m_114468_(false);
        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
        dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, guiGraphics.m_280168_(), bufferSource, 15728880);
        // The buffered vertices are drawn before the pose stack is popped, while the pushed
        // transform is still in place.
        bufferSource.m_109911_();
        dispatcher.m_114468_(true);
        guiGraphics.m_280168_().m_85849_();
        RenderSystem.setupGui3DDiffuseLighting(new Vector3f(0.2F, 1.0F, -0.7F).normalize(),
                new Vector3f(-0.2F, 1.0F, 0.7F).normalize());
        // Restores every field saved above in the same state it had before drawing.
        entity.f_20883_ = yBodyRot;
        entity.m_146922_(yRot);
        entity.m_146926_(xRot);
        entity.f_20886_ = yHeadRotO;
        entity.f_20885_ = yHeadRot;
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 5, HEADER_TEXT);
        if (this.f_97732_.getEntity() != null) {
            float hp = this.f_97732_.getEntity().m_21223_();
            float maxHp = this.f_97732_.getEntity().m_21233_();
            int armor = this.f_97732_.getEntity().m_21230_();
            guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.spore_ai.mind_girl.health",
                    (int) Math.ceil((double) hp), (int) Math.ceil((double) maxHp)), INFO_CARD_LEFT + 4, 23, TEXT_PRIMARY, false);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.spore_ai.mind_girl.armor", armor),
                    INFO_CARD_LEFT + 4, 35, TEXT_PRIMARY, false);
            // Locale.ROOT keeps the decimal point fixed, so 3.0 never appears as 3,0, and the
            // value always shows one decimal place.
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.spore_ai.mind_girl.affection",
                            String.format(Locale.ROOT, "%.1f", SporeaiClient.ClientData.affection)),
                    INFO_CARD_LEFT + 4, 47, TEXT_PRIMARY, false);
            // The fused line appears if any equipped, non-empty stack's item registry namespace
            // equals "spore", and the loop stops at the first match.
            boolean hasSporeArmor = false;
            for (ItemStack stack : this.f_97732_.getEntity().m_6168_()){
                if (!stack.m_41619_() &&
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_().equals("spore"))
                { hasSporeArmor = true;
                break;
                }
            }
            if (hasSporeArmor) {
                guiGraphics.m_280614_(this.f_96547_,
                                Component.m_237115_("gui.spore_ai.mind_girl.armor.fused"),
                                INFO_CARD_LEFT + 4, 56, HEADER_ACCENT, false);
            }
        }
        Component bag = Component.m_237115_("gui.spore_ai.mind_girl.bag");
        guiGraphics.m_280614_(this.f_96547_, bag, 8, 93, TEXT_SECONDARY, false);
        // Capacity counts 9 per page: 2 unlocked pages and a maximum of 5 show 18 and 45. It is
        // placed 4 px after the bag label's width.
        guiGraphics.m_280614_(this.f_96547_,
                Component.m_237110_("gui.spore_ai.mind_girl.bag.capacity",
                        this.f_97732_.unlockedPages() * 9, this.f_97732_.configuredMaximumPages() * 9),
                12 + this.f_96547_.m_92852_(bag), 93, TEXT_SECONDARY, false);
        // The page label is 1-based, so current page 0 of 2 reads as 1 of 2.
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("gui.spore_ai.mind_girl.bag.page",
                this.f_97732_.currentPage() + 1, this.f_97732_.unlockedPages()), this.f_97726_ / 2, 100, TEXT_PRIMARY);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, 8, 129, TEXT_SECONDARY, false);
        // The feedback text is right-aligned to end 8 px from the panel's right edge.
        if (feedbackTicks > 0) guiGraphics.m_280614_(this.f_96547_, inventoryFeedback,
                this.f_97726_ - 8 - this.f_96547_.m_92852_(inventoryFeedback), 129, HEADER_ACCENT, false);
    }

    /**
     * Flat button whose Runnable fires on press. Its fill and outline change while hovered per
     * m_198029_ or while highlighted, and its label greys out when f_93623_ is false.
     */
    private static class TransparentButton extends AbstractButton {
        private final Runnable onPress;
        private boolean highlighted;

        public TransparentButton(int x, int y, int w, int h, Component text, Runnable onPress) {
            super(x, y, w, h, text);
            this.onPress = onPress;
        }

        @Override
        public void m_5691_() {
            this.onPress.run();
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The hover and highlight states look identical, which lets the upgrade flash reuse
            // the hover styling.
            int bgColor = this.m_198029_() || highlighted ? -991792 : -2045509;
            int outlineColor = this.m_198029_() || highlighted ? HEADER_ACCENT : CARD_BORDER;
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_,bgColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,this.m_252907_() + 1, outlineColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, outlineColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.f_93619_, outlineColor);
            guiGraphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(),this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, outlineColor);

            int textColor = this.f_93623_ ? TEXT_PRIMARY : -6649201;
            // The label is drawn with a 4 px inner margin in the colour chosen from the enabled
            // state.
            this.m_280372_(guiGraphics, Minecraft.m_91087_().f_91062_, 4, textColor);
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            // Narration falls back to the superclass's default output.
            this.m_168802_(narrationElementOutput);
        }
    }
}
