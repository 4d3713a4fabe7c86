/*
 * Implements a companion mob whose sitting, combat-mode, armor-visibility, body-stage, crank and
 * primary-behavior values live in synced entity data, while meal state, the farm area and the
 * inventory live in fields that m_7380_ writes and m_7378_ reads back. On the server, m_8119_ runs
 * these steps in order: body-stage sync, humanization, hostile-target refresh, max-health sync,
 * armor auto-equip, armor effects copied from a fake player, void rescue, then the meal countdown
 * or meal choice with a points-based fallback heal. A meal stashes the main-hand item in
 * eatingReturnStack, and restoreEatingItem hands it back. The inner goals read the same synced
 * state to follow, wander and pick targets.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.behavior.MindFarmGoal;
import com.sx.sporeaimod.behavior.MindFarmStatus;
import com.sx.sporeaimod.behavior.MindFarmWorkArea;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import com.sx.sporeaimod.tacz.MindInventoryItemHandler;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * 人形心智体实体。
 * 负责日常跟随、进食、战斗、背包、装备、身体阶段与养殖模式状态同步。
 */
public class HumanoidMindEntity extends PathfinderMob {
    // 静坐/战斗模式/装备可见性/身体阶段/摇柄工作/主行为的同步数据。
    private static final EntityDataAccessor<Boolean> DATA_SITTING_ID = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Combat mode starts at 1. MindTargetGoal treats 0 as no targeting. Mode 2 and above also
     * accepts master.m_21214_(), and mode 3 also accepts any Enemy.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT_MODE_ID = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_ARMOR_ID = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Body stage and primary behavior are synced as enum names and parsed back with
     * fromStoredName. syncBodyStage overwrites the stage from HiveWorldData on every server
     * update, so a locally set value would not last.
     */
    private static final EntityDataAccessor<String> DATA_BODY_STAGE = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> DATA_CRANK_WORKING_ID = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_PRIMARY_BEHAVIOR = SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Its slot limit is not fixed. The constructor passes unlockedInventorySlots as a callback, so
     * the unlocked count follows the page count stored in world data for this mind.
     */
    private final MindGirlExpandableInventory inventory;
    /** 通过 Forge Capability 对外提供心智背包 IItemHandler。 */
    private LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> new MindInventoryItemHandler(this));
    // 进食过程倒计时、待回复量，以及吞咽结束后需要恢复的临时物品。
    private int eatingTicks = 0;
    /**
     * Set to 1.5 times the food value when a meal starts, and applied only when eatingTicks counts
     * down to zero. An aborted meal zeroes it without healing.
     */
    private float pendingHeal = 0.0f;
    /**
     * Set to 100 after a finished meal. Meal choice in m_8119_ waits until it is back to zero.
     */
    private int eatCooldownTicks = 0;
    /**
     * Holds the main-hand item moved aside for a meal; empty means nothing is stashed. It is saved
     * with the entity, dropped on death and handed back by restoreEatingItem.
     */
    private ItemStack eatingReturnStack = ItemStack.f_41583_;
    // 用于计算盔甲效果的心智专属假玩家。
    private FakePlayer armorDummy = null;
    // 正在把盔甲效果转移到本体时为 true，供效果免疫规则判断。
    private boolean applyingArmorEffect = false;
    /**
     * Null when no farm area is set. m_7378_ clears it first and rebuilds it only from
     * FarmDimension, FarmAnchor and an optional FarmRadius.
     */
    private MindFarmWorkArea farmWorkArea;
    /**
     * Set only through attachFarmGoal. While it is null, getFarmStatus reports IDLE.
     */
    private MindFarmGoal farmGoal;

    public HumanoidMindEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // A method reference rather than a number, so the unlocked slot count is worked out again
        // each time the inventory calls it, and it picks up later page changes in world data.
        this.inventory = new MindGirlExpandableInventory(this::unlockedInventorySlots);
    }

    public MindGirlExpandableInventory getMindInventory() {
        return this.inventory;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        // The item handler is exposed only while m_6084_() is true and m_213877_() is false.
        // Otherwise callers get an empty optional, even though the cached one still exists.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.m_6084_() && !this.m_213877_()
                    ? this.inventoryCapability.cast()
                    : LazyOptional.empty();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.inventoryCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Builds a new LazyOptional, because an invalidated one stays invalid. Each new one wraps
        // a fresh MindInventoryItemHandler over this entity.
        this.inventoryCapability = LazyOptional.of(() -> new MindInventoryItemHandler(this));
    }

    private int unlockedInventorySlots() {
        // Outside a ServerLevel, or while peekMindId returns null, the inventory falls back to 9
        // unlocked slots. Otherwise the page count is read from the world data of the server's
        // m_129783_ level and converted by MindGirlInventoryCapacity.slotsForPages.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return 9;
        }
        UUID mindId = MindIdentityManager.peekMindId(this);
        if (mindId == null) {
            return 9;
        }
        int pages = HiveWorldData.get(serverLevel.m_7654_().m_129783_()).getMindGirlInventoryPages(mindId);
        return MindGirlInventoryCapacity.slotsForPages(pages);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults for a new entity: standing, combat mode 1, armor shown, HUMANOID stage, crank
        // idle and FOLLOW. m_7378_ replaces a default only when the saved tag holds that key.
        this.f_19804_.m_135372_(DATA_SITTING_ID, false);
        this.f_19804_.m_135372_(DATA_COMBAT_MODE_ID, 1);
        this.f_19804_.m_135372_(DATA_SHOW_ARMOR_ID, true);
        this.f_19804_.m_135372_(DATA_BODY_STAGE, MindBodyStage.HUMANOID.name());
        this.f_19804_.m_135372_(DATA_CRANK_WORKING_ID, false);
        this.f_19804_.m_135372_(DATA_PRIMARY_BEHAVIOR, MindPrimaryBehavior.FOLLOW.name());
    }

    public boolean isSitting() {
        return this.f_19804_.m_135370_(DATA_SITTING_ID);
    }

    public void setSitting(boolean sitting) {
        this.f_19804_.m_135381_(DATA_SITTING_ID, sitting);
    }

    public int getCombatMode() {
        return this.f_19804_.m_135370_(DATA_COMBAT_MODE_ID);
    }

    public void setCombatMode(int mode) {
        this.f_19804_.m_135381_(DATA_COMBAT_MODE_ID, mode);
    }

    public boolean isShowArmor() {
        return this.f_19804_.m_135370_(DATA_SHOW_ARMOR_ID);
    }

    public void setShowArmor(boolean show) {
        this.f_19804_.m_135381_(DATA_SHOW_ARMOR_ID, show);
    }

    public boolean isCrankWorking() {
        return this.f_19804_.m_135370_(DATA_CRANK_WORKING_ID);
    }

    public void setCrankWorking(boolean working) {
        // Writes only when the value differs, so repeated calls with the same flag leave the
        // synced entry untouched.
        if (this.f_19804_.m_135370_(DATA_CRANK_WORKING_ID) != working) {
            this.f_19804_.m_135381_(DATA_CRANK_WORKING_ID, working);
        }
    }


    public MindPrimaryBehavior getPrimaryBehavior() {
        return MindPrimaryBehavior.fromStoredName(this.f_19804_.m_135370_(DATA_PRIMARY_BEHAVIOR));
    }

    public void setPrimaryBehavior(MindPrimaryBehavior behavior) {
        // A null behavior throws here, so the synced string is never built from a null.
        this.f_19804_.m_135381_(DATA_PRIMARY_BEHAVIOR, Objects.requireNonNull(behavior).name());
    }

    public MindFarmWorkArea getFarmWorkArea() {
        return this.farmWorkArea;
    }

    public void setFarmWorkArea(MindFarmWorkArea workArea) {
        // Null is rejected here; clearFarmWorkArea is the only way to unset the area.
        this.farmWorkArea = Objects.requireNonNull(workArea);
    }

    public void clearFarmWorkArea() {
        this.farmWorkArea = null;
    }

    public MindFarmStatus getFarmStatus() {
        return this.farmGoal == null ? MindFarmStatus.IDLE : this.farmGoal.status();
    }

    public void attachFarmGoal(MindFarmGoal farmGoal) {
        this.farmGoal = farmGoal;
    }

    public boolean isEating() {
        return this.eatingTicks > 0;
    }

    public MindBodyStage getBodyStage() {
        return MindBodyStage.fromStoredName(this.f_19804_.m_135370_(DATA_BODY_STAGE));
    }

    public void syncBodyStage() {
        // Does nothing off the server or before the mind has an id. m_8119_ calls this on every
        // server update, so a stage change in HiveWorldData reaches the synced value on the next
        // update.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        UUID mindId = MindIdentityManager.peekMindId(this);
        if (mindId == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(serverLevel.m_7654_().m_129783_());
        this.f_19804_.m_135381_(DATA_BODY_STAGE, data.getBodyStage(mindId).name());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base attribute values. The first one, 100, matches the fallback that m_8119_ uses when
        // it syncs the same attribute from MIND_GIRL_MAX_HEALTH, and that sync replaces it
        // whenever the configured value differs.
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.35D).m_22268_(Attributes.f_22277_, 64.0D).m_22268_(Attributes.f_22281_, 20.0D).m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22284_, 0.0D).m_22268_(Attributes.f_22285_, 0.0D);
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // Besides the synced flags, the meal in progress (ticks, pending heal, cooldown and
        // stashed stack) is written, so a reload resumes the countdown where it stopped.
        this.inventory.saveInventory(compound);
        compound.m_128379_("IsSitting", this.isSitting());
        compound.m_128405_("CombatMode", this.getCombatMode());
        compound.m_128379_("ShowArmor", this.isShowArmor());
        compound.m_128405_("EatingTicks", this.eatingTicks);
        compound.m_128350_("PendingHeal", this.pendingHeal);
        compound.m_128405_("EatCooldownTicks", this.eatCooldownTicks);
        compound.m_128365_("EatingReturnStack", this.eatingReturnStack.m_41739_(new CompoundTag()));
        compound.m_128359_("PrimaryBehavior", this.getPrimaryBehavior().name());
        // The farm keys are written only when an area exists. Without them, m_7378_ leaves
        // farmWorkArea null.
        if (this.farmWorkArea != null) {
            compound.m_128359_("FarmDimension", this.farmWorkArea.dimension().m_135782_().toString());
            compound.m_128356_("FarmAnchor", this.farmWorkArea.anchor().m_121878_());
            compound.m_128405_("FarmRadius", this.farmWorkArea.radius());
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        this.inventory.loadInventory(compound);
        // Each synced flag is replaced only when its key exists, so an older tag keeps the
        // defaults from m_8097_.
        if (compound.m_128441_("IsSitting")) {
            this.setSitting(compound.m_128471_("IsSitting"));
        }
        if (compound.m_128441_("PrimaryBehavior")) {
            this.setPrimaryBehavior(MindPrimaryBehavior.fromStoredName(compound.m_128461_("PrimaryBehavior")));
        } else {
            // 没有 PrimaryBehavior 的存档：静坐映射为 STANDBY，否则为 FOLLOW。
            this.setPrimaryBehavior(compound.m_128471_("IsSitting") ? MindPrimaryBehavior.STANDBY : MindPrimaryBehavior.FOLLOW);
        }
        if (compound.m_128441_("CombatMode")) {
            this.setCombatMode(compound.m_128451_("CombatMode"));
        }
        if (compound.m_128441_("ShowArmor")) {
            this.setShowArmor(compound.m_128471_("ShowArmor"));
        }
        this.eatingTicks = compound.m_128451_("EatingTicks");
        this.pendingHeal = compound.m_128457_("PendingHeal");
        this.eatCooldownTicks = compound.m_128451_("EatCooldownTicks");
        // The main-hand item stashed during a meal is saved with her, so a reload mid-meal keeps it.
        this.eatingReturnStack = ItemStack.m_41712_(compound.m_128469_("EatingReturnStack"));
        // Cleared first, so an area from an earlier load never survives when the tag lacks the
        // farm keys or the dimension id parses to null.
        this.farmWorkArea = null;
        if (compound.m_128441_("FarmDimension") && compound.m_128441_("FarmAnchor")) {
            ResourceLocation dimensionId = ResourceLocation.m_135820_(compound.m_128461_("FarmDimension"));
            if (dimensionId != null) {
                // A saved radius is clamped to 1..32, so 50 becomes 32 and 0 becomes 1. A tag
                // without FarmRadius gets 12.
                int radius = compound.m_128441_("FarmRadius")
                        ? Math.max(1, Math.min(32, compound.m_128451_("FarmRadius")))
                        : 12;
                this.farmWorkArea = new MindFarmWorkArea(
                        ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                        BlockPos.m_122022_(compound.m_128454_("FarmAnchor")),
                        radius);
            }
        }
    }

    @Override
    protected void m_7472_(DamageSource damageSource, int lootingLevel, boolean recentlyHit) {
        super.m_7472_(damageSource, lootingLevel, recentlyHit);
        // 背包内容与进食时暂存的原主手物品随本体一并掉落。
        for (ItemStack itemstack : this.inventory.allContentsForDrop()) {
            this.m_19983_(itemstack);
        }
        if (!this.eatingReturnStack.m_41619_()) {
            this.m_19983_(this.eatingReturnStack.m_41777_());
            this.eatingReturnStack = ItemStack.f_41583_;
        }
    }

    /**
     * Returns null unless all four armor slots hold items. Otherwise it classifies the set by
     * registry ids, checked in the order spore, netherite, diamond, generic. Example: four ids
     * that start with spore: and also contain netherite give spore; a diamond helmet with iron
     * boots gives generic.
     */
    private String getArmorSetMaterial() {
        boolean hasHead = !m_6844_(EquipmentSlot.HEAD).m_41619_();
        boolean hasChest = !m_6844_(EquipmentSlot.CHEST).m_41619_();
        boolean hasLegs = !m_6844_(EquipmentSlot.LEGS).m_41619_();
        boolean hasFeet = !m_6844_(EquipmentSlot.FEET).m_41619_();
        if (!hasHead || !hasChest || !hasLegs || !hasFeet) {
            return null;
        }
        
        boolean allSpore = true, allNetherite = true, allDiamond = true;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = m_6844_(slot);
            String name = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            if (!name.startsWith("spore:")) allSpore = false;
            if (!name.contains("netherite")) allNetherite = false;
            if (!name.contains("diamond")) allDiamond = false;
        }
        if (allSpore) return "spore";
        if (allNetherite) return "netherite";
        if (allDiamond) return "diamond";
        return "generic";
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // The old stack and the old set class must be read before super replaces the slot, because
        // both are compared with the new state afterwards.
        ItemStack oldStack = this.m_6844_(slot);
        String oldArmorSet = getArmorSetMaterial();

        super.m_8061_(slot, stack);

        // Dialogue runs only when f_19797_ is past 20, the item type actually changes and the new
        // stack is not empty. Removing gear, or swapping in an identical item, stays silent.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 20 && oldStack.m_41720_() != stack.m_41720_() && !stack.m_41619_()) {
            // ensureMindId is used here. Callers of peekMindId elsewhere must handle a null result
            // themselves.
            ServerPlayer master = HivemindAIController.getFavoredPlayer((ServerLevel) this.m_9236_(), MindIdentityManager.ensureMindId(this));
            if (master != null) {
                String dialogue = null;
                // A hand slot always yields a line chosen by weapon class. An armor slot speaks
                // only when the four-piece set class appears or changes; for example, adding the
                // last of four diamond pieces turns null into diamond.
                if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) {
                    if (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem || stack.m_41720_() instanceof TridentItem) {
                        dialogue = "§d[心智娘] 只要是主人视线所及的敌人，我都会用它斩断！";
                    } else if (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem) {
                        dialogue = "§d[心智娘] 无论虫子逃得多远，我的准星都不会偏离。";
                    } else if (stack.m_41720_() instanceof ShieldItem) {
                        dialogue = "§d[心智娘] 放心吧主人，我会成为您最坚不可摧的盾牌。";
                    } else {
                        dialogue = "§d[心智娘] 谢谢主人的恩赐...我会好好珍惜的。";
                    }
                } else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                    String newArmorSet = getArmorSetMaterial();
                    if (newArmorSet != null && !newArmorSet.equals(oldArmorSet)) {
                        if ("spore".equals(newArmorSet)) {
                            dialogue = "§d[心智娘] 啊...同源的生物质...它们与我的血肉完美融合成了完整的武装，主人的品味真好。";
                        } else if ("netherite".equals(newArmorSet)) {
                            dialogue = "§d[心智娘] 如此沉重幽暗的全套重甲...穿上它，我就能替主人挡下更致命的伤害了吧。";
                        } else if ("diamond".equals(newArmorSet)) {
                            dialogue = "§d[心智娘] 闪闪发光的全套晶石...这是主人送给我的定情信物吗？我会永远穿在身上的！";
                        } else {
                            dialogue = "§d[心智娘] 只要是沾染了主人气味的全套防具，我都喜欢，我会一直穿着它们的。";
                        }
                    }
                }

                if (dialogue != null) {
                    master.m_5661_(Component.m_237113_(dialogue).m_130940_(ChatFormatting.ITALIC), false);
                }
            }
        }
    }


    protected void m_8099_() {
        // FollowMasterGoal and MindFarmGoal share priority 2, below melee at 1. FollowMasterGoal
        // and MindRandomStrollGoal start only under the FOLLOW behavior.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.5D, true));
        this.f_21345_.m_25352_(2, new FollowMasterGoal(this));
        this.f_21345_.m_25352_(2, new MindFarmGoal(this));
        this.f_21345_.m_25352_(3, new MindRandomStrollGoal(this));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        // A single target goal holds every combat-mode and master rule in its predicate.
        this.f_21346_.m_25352_(1, new MindTargetGoal(this));
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    public boolean m_21532_() {
        return true;
    }

    public boolean m_142535_(float f, float m, DamageSource s) {
        return false;
    }

    public boolean m_6090_() {
        return true;
    }

    public void m_7601_(BlockState state, Vec3 travelVector) {
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // 忽略孢子、陷阱、仙人掌、浆果丛、窒息与挤压造成的伤害
        String msgId = source.m_19385_().toLowerCase(Locale.ROOT);
        if (msgId.contains("spore") || msgId.contains("trap") || msgId.contains("cactus")
                || msgId.contains("sweetberrybush") || msgId.contains("inwall") || msgId.contains("cramming")) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effectInstance) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effectInstance.m_19544_());
        // The rule receives the namespace, the path and applyingArmorEffect, so the same effect
        // can be judged differently when it arrives as an armor copy from tickArmorSetBonuses.
        if (id != null && MindGirlEffectImmunityRules.shouldReject(id.m_135827_(), id.m_135815_(), this.applyingArmorEffect)) {
            return false;
        }
        return super.m_7301_(effectInstance);
    }

    /**
     * 开始进食：暂存原主手物品，把食物放入主手并开始 32 tick 的进食计时。
     */
    private void beginEating(ItemStack foodToEat) {
        ItemStack currentMain = this.m_6844_(EquipmentSlot.MAINHAND);
        // Stashes only when nothing is stashed yet, so a second call during a meal cannot replace
        // the original item with food.
        if (!currentMain.m_41619_() && this.eatingReturnStack.m_41619_()) {
            this.eatingReturnStack = currentMain.m_41777_();
        }
        // super.m_8061_ skips this class's override, so putting food in the hand sends no
        // equipment dialogue.
        super.m_8061_(EquipmentSlot.MAINHAND, foodToEat);
        // Matches the countdown in m_8119_, which plays a sound when 30, 24, 18, 12, 6 and 0 ticks
        // remain, six times in all.
        this.eatingTicks = 32;
        this.m_6672_(InteractionHand.MAIN_HAND);
    }

    private void restoreEatingItem() {
        if (this.eatingReturnStack.m_41619_()) {
            return;
        }
        // The field is cleared before inserting, so the stack exists in only one place. Whatever
        // insertUnlocked cannot fit is dropped at the entity.
        ItemStack pending = this.eatingReturnStack.m_41777_();
        this.eatingReturnStack = ItemStack.f_41583_;
        pending = this.inventory.insertUnlocked(pending);
        if (!pending.m_41619_()) {
            this.m_19983_(pending);
        }
    }

    /**
     * 公开中断入口：把当前主手中的进食物品写回解锁格；放不下时掉落到世界，随后恢复原主手物品。
     */
    public void abortCurrentEating() {
        if (this.eatingTicks <= 0) {
            return;
        }
        // The food is copied before the hand is cleared, and pendingHeal is zeroed so no heal
        // follows. The food returns to the unlocked slots, or is dropped, before the stashed item
        // is handed back the same way.
        ItemStack interruptedFood = this.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
        super.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_5810_();
        this.eatingTicks = 0;
        this.pendingHeal = 0.0f;
        if (!interruptedFood.m_41619_()) {
            ItemStack remainder = this.inventory.insertUnlocked(interruptedFood);
            if (!remainder.m_41619_()) {
                this.m_19983_(remainder);
            }
        }
        this.restoreEatingItem();
    }

    private void autoEquipArmor() {
        // Picks the first unlocked stack that is armor for an empty equipment slot; occupied slots
        // are never replaced.
        int armorIndex = this.inventory.findUnlocked(stack -> {
            Item item = stack.m_41720_();
            if (item instanceof ArmorItem armorItem) {
                return this.m_6844_(armorItem.m_266204_().m_266308_()).m_41619_();
            }
            return false;
        });
        if (armorIndex < 0) {
            return;
        }
        ItemStack stack = this.inventory.m_8020_(armorIndex);
        ArmorItem armor = (ArmorItem) stack.m_41720_();
        // Goes through the override, so equipping can trigger set dialogue. One piece is equipped
        // per call, and m_8119_ calls this every 20 counts while not eating, so four pieces take
        // four calls.
        this.m_8061_(armor.m_266204_().m_266308_(), stack.m_41777_());
        // The slot is emptied after the copy is equipped, so the piece is never in both places.
        this.inventory.m_6836_(armorIndex, ItemStack.f_41583_);
        this.inventory.m_6596_();
        this.m_9236_().m_5594_(null, this.m_20183_(),
                SoundEvents.f_11675_,
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private void tickArmorSetBonuses() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;

        // One fake player keyed to this entity's UUID. It is created again whenever the stored one
        // belongs to another level.
        if (armorDummy == null || armorDummy.m_9236_() != serverLevel) {
            armorDummy = FakePlayerFactory.get(serverLevel,
                    new GameProfile(this.m_20148_(), "[MindGirlArmor]"));
        }

        // Position, rotations and health are copied on each call, so armor logic running on the
        // dummy sees this entity's current state.
        armorDummy.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        armorDummy.m_146926_(this.m_146909_());
        armorDummy.m_146922_(this.m_146908_());
        armorDummy.m_5616_(this.f_20885_);
        armorDummy.f_20883_ = this.f_20883_;
        armorDummy.m_21153_(this.m_21223_());

        boolean hasArmor = false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            // Every slot, hands included, is mirrored onto the dummy as a copy. m_41666_ below,
            // however, runs on this entity's own armor stack, with the dummy as the holder.
            armorDummy.m_8061_(slot, stack.m_41777_());
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && !stack.m_41619_()) {
                hasArmor = true;
                // 盔甲装备位映射到玩家背包中对应的盔甲槽下标
                int realInventorySlot = switch (slot) {
                    case HEAD -> 39;
                    case CHEST -> 38;
                    case LEGS -> 37;
                    case FEET -> 36;
                    default -> 0;
                };
                // 以假玩家身份执行盔甲的 inventoryTick
                stack.m_41666_(serverLevel, armorDummy, realInventorySlot, false); 
            }
        }

        // With no armor equipped, the method returns before any effect is copied.
        if (!hasArmor) return;

        armorDummy.m_150109_().m_36068_();

        // 把假玩家身上的效果复制到本体；标记期间供效果免疫规则区分盔甲效果。
        this.applyingArmorEffect = true;
        // Each dummy effect is re-added as a new instance with the same fields. The finally block
        // resets the flag even if adding throws, so later effects are not judged as armor effects.
        try {
            for (MobEffectInstance effect : armorDummy.m_21220_()) {
                this.m_7292_(new MobEffectInstance(
                        effect.m_19544_(), effect.m_19557_(),
                        effect.m_19564_(), effect.m_19571_(),
                        effect.m_19572_(), effect.m_19575_()
                ));
            }
        } finally {
            this.applyingArmorEffect = false;
        }

        armorDummy.m_21219_();
    }

    public void m_8119_() {
        super.m_8119_();
        // 坐下且没有目标时停止寻路
        if (this.isSitting() && this.m_5448_() == null) {
            this.m_21573_().m_26573_();
        }
        if (!this.m_9236_().f_46443_) {
            // These steps run only on the server, in order: the stage is synced before
            // humanization runs, and every 10 counts the hostile target is refreshed before any
            // meal decision.
            syncBodyStage();
            MindHumanizationController.tickBody(this);
            if (this.f_19797_ % 10 == 0) {
                this.refreshFavoredHostilePlayerTarget();
            }
            try {
                // Max health follows MIND_GIRL_MAX_HEALTH, with 100.0 as the fallback, and is
                // written only when it differs. If reading the config throws, the exception is
                // swallowed and the value stays as it was.
                double cfgHp = HiveConfig.MIND_GIRL_MAX_HEALTH != null
                        ? HiveConfig.MIND_GIRL_MAX_HEALTH.get() : 100.0;
                if (this.m_21051_(Attributes.f_22276_).m_22115_() != cfgHp) {
                    this.m_21051_(Attributes.f_22276_).m_22100_(cfgHp);
                }
            } catch (Exception ignore) {}
            // Auto-equip pauses during a meal. Armor effects are still copied on every server
            // update.
            if (this.f_19797_ % 20 == 0 && !this.isEating()) {
            this.autoEquipArmor();
            }
            this.tickArmorSetBonuses();
            
            // 跌出世界底部时传送回主人身边
            if (this.m_20186_() < this.m_9236_().m_141937_() - 16) {
                if (this.m_9236_() instanceof ServerLevel sLevel) {
                    ServerPlayer master = HivemindAIController.getFavoredPlayer(sLevel, MindIdentityManager.ensureMindId(this));
                    if (master != null) {
                        this.m_20334_(0, 0, 0);
                        this.m_6021_(master.m_20185_(), master.m_20186_(), master.m_20189_());
                    }
                }
            }

            // The cooldown counts down even during a meal, but a finished meal then sets it to
            // 100.
            if (this.eatCooldownTicks > 0)
                this.eatCooldownTicks--;
            // Meal countdown, starting from 32: the 32nd update reaches 0. It then heals by
            // pendingHeal, spawns particles, sets a 100-count cooldown, may send a remark, empties
            // the hand and restores the stash.
            if (this.eatingTicks > 0) {
                this.eatingTicks--;
                if (this.eatingTicks % 6 == 0) {
                    this.m_9236_().m_5594_(null, this.m_20183_(),
                            SoundEvents.f_11912_,
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                if (this.eatingTicks <= 0) {
                    // 进食计时结束才回复；中断分支不会进入这里。
                    this.m_5634_(this.pendingHeal);
                    ((ServerLevel) this.m_9236_())
                            .m_8767_(ParticleTypes.f_123748_,
                                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                                    8, 0.3, 0.3, 0.3, 0.0);
                    this.eatCooldownTicks = 100;
                    ServerPlayer master = HivemindAIController
                            .getFavoredPlayer((ServerLevel) this.m_9236_(), MindIdentityManager.ensureMindId(this));
                    // About one finished meal in four sends the remark, and only when a favored
                    // player exists.
                    if (master != null && Math.random() < 0.25) {
                        master.m_5661_(Component
                                .m_237115_("spore_ai.text.498627d2410c")
                                .m_130940_(ChatFormatting.ITALIC), true);
                    }
                    // The food is consumed here and not returned, unlike abortCurrentEating. super
                    // skips the equipment dialogue.
                    super.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    this.m_5810_();
                    this.pendingHeal = 0.0f;
                    this.restoreEatingItem();
                }
            } else if (this.m_6084_() && this.eatCooldownTicks <= 0) {
                float healthRatio = this.m_21223_() / this.m_21233_();
                boolean wantsToEat = false;
                LivingEntity target = this.m_5448_();
                // Full health never eats. Example with 100 max health: at 25 (ratio 0.25) she eats
                // even with a visible live target; at 50 (0.5) she eats only when m_148306_
                // reports the target unseen. With no live target, any missing health is enough.
                if (healthRatio < 1.0f) {
                    if (target != null && target.m_6084_()) {
                        // 血量不高于 30% 时，无论目标是否可见都优先进食
                        if (healthRatio <= 0.3f) {
                            wantsToEat = true;
                        } else if (!this.m_21574_().m_148306_(target)) {
                            wantsToEat = true;
                        }
                    } else {
                        wantsToEat = true;
                    }
                }
                boolean startedEating = false;
                if (wantsToEat) {
                    // Finds the first unlocked stack that has food properties for this entity.
                    int foodIndex = this.inventory.findUnlocked(stack -> stack.getFoodProperties(this) != null);
                    if (foodIndex != -1) {
                        ItemStack stack = this.inventory.m_8020_(foodIndex);
                        FoodProperties food = stack.getFoodProperties(this);
                        if (food != null) {
                            // 先复制、再扣除：只有消耗成功后才让食物进入 MAINHAND。
                            ItemStack foodToEat = stack.m_255036_(1);
                            if (this.inventory.consumeOneUnlocked(foodIndex)) {
                                // The heal is 1.5 times the food's m_38744_ value, so 4 gives 6.
                                // If consumeOneUnlocked fails, nothing starts and the fallback
                                // heal below may run.
                                this.pendingHeal = food.m_38744_() * 1.5f;
                                this.beginEating(foodToEat);
                                startedEating = true;
                            }
                        }
                    }
                    // 没有食物可吃且开启自动回血时，消耗主人的点数回血
                    if (!startedEating && HiveConfig.MIND_GIRL_AUTO_HEAL_ENABLED != null 
                            && HiveConfig.MIND_GIRL_AUTO_HEAL_ENABLED.get()) {
                        // 按配置的间隔每次回复 1 点
                        int checkInterval = HiveConfig.MIND_GIRL_AUTO_HEAL_INTERVAL != null ? 
                            HiveConfig.MIND_GIRL_AUTO_HEAL_INTERVAL.get() : 40;
                        // The fallback runs only when no meal started. With the defaults (interval
                        // 40, cost 10) it restores 1 health on counts divisible by 40, and only if
                        // a favored player exists and tryDeductPoints succeeds.
                        if (this.f_19797_ % checkInterval == 0) {
                            ServerPlayer master = HivemindAIController.getFavoredPlayer((ServerLevel) this.m_9236_(), MindIdentityManager.ensureMindId(this));
                            if (master != null) {
                                // 配置的点数消耗
                                int cost = HiveConfig.MIND_GIRL_AUTO_HEAL_COST != null ?
                                    HiveConfig.MIND_GIRL_AUTO_HEAL_COST.get() : 10;
                                if (HivemindAIController.tryDeductPoints(master, cost, false)) {
                                    this.m_5634_(1.0f);
                                    ((ServerLevel) this.m_9236_())
                                            .m_8767_(ParticleTypes.f_123750_,
                                                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                                                    1, 0.3, 0.3, 0.3, 0.0);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.m_9236_().f_46443_ && this.m_6084_()) {
            // When f_46443_ is true, any equipped item from m_6168_ in the spore namespace makes
            // the entity emit a particle every 5 counts.
            boolean hasSporeArmor = false;
            for (ItemStack stack : this.m_6168_()) {
                if (!stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_().equals("spore")) {
                    hasSporeArmor = true;
                    break;
                }
            }
            if (hasSporeArmor && f_19797_ % 5 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123784_,
                        this.m_20208_(0.5), this.m_20187_(), this.m_20262_(0.5),
                        0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Clears the target only when that target is a player, so mob targets survive. This happens
     * while eating, in mode 0, with no mind id, or with hostility disabled. Otherwise it targets
     * the favored player only if that player is alive, on the same level, not m_5833_ or m_7500_,
     * and without a protective bond.
     */
    private void refreshFavoredHostilePlayerTarget() {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer currentPlayerTarget =
                this.m_5448_() instanceof ServerPlayer player ? player : null;
        UUID mindId = MindIdentityManager.peekMindId(this);
        // A missing config entry counts as hostility enabled.
        boolean hostilityEnabled = HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD == null
                || HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD.get();
        if (this.isEating() || this.getCombatMode() == 0 || mindId == null || !hostilityEnabled) {
            if (currentPlayerTarget != null) {
                this.m_6710_(null);
            }
            return;
        }
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        boolean favoredHostile = favored != null
                && favored.m_6084_()
                && favored.m_9236_() == this.m_9236_()
                && !favored.m_5833_()
                && !favored.m_7500_()
                && !HivemindAIController.hasProtectiveBond(favored, mindId);
        if (!favoredHostile) {
            if (currentPlayerTarget != null) {
                this.m_6710_(null);
            }
            return;
        }
        // Reassigned only when the current target differs.
        if (this.m_5448_() != favored) {
            this.m_6710_(favored);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only main-hand use by a ServerPlayer is handled, and only when f_46443_ is false. Every
        // other case, including a non-favored player after the message, falls through to super.
        if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            UUID mindId = MindIdentityManager.ensureMindId(this);
            ServerPlayer favored = HivemindAIController.getFavoredPlayer(serverPlayer.m_284548_(), mindId);
            if (favored != null && favored.m_20148_().equals(player.m_20148_())) {
                // bind must succeed before the trust check; a failed bind ends the interaction
                // with FAIL.
                if (!MindIdentityManager.bind(serverPlayer, mindId)) {
                    return InteractionResult.FAIL;
                }
                // 未建立保护性羁绊时不打开背包
                if (!HivemindAIController.hasProtectiveBond(serverPlayer, mindId)) {
                    player.m_5661_(Component.m_237115_("spore_ai.mind_girl.untrusted"), true);
                    return InteractionResult.FAIL;
                }
                // Stats are synced and pending recovery is retried before the menu opens.
                HivemindThinking.syncMindStats(serverPlayer, mindId);
                this.inventory.retryPendingRecovery();
                Component screenTitle = Component.m_237113_(
                        MindIdentityManager.getContextualDisplayName(serverPlayer.f_8924_, mindId, true));
                // MindGirlMenu receives this entity and the same inventory object the entity uses.
                NetworkHooks.openScreen(serverPlayer,
                        new SimpleMenuProvider((containerId, playerInventory, menuPlayer) ->
                                new MindGirlMenu(containerId, playerInventory, this, this.inventory), screenTitle),
                        buf -> {
                            // 菜单附加数据：实体 ID 与 UUID
                            buf.writeInt(this.m_19879_());
                            buf.m_130077_(this.m_20148_());
                        });
                return InteractionResult.SUCCESS;
            }
            player.m_5661_(Component.m_237115_("spore_ai.text.2fc32b503e1f").m_130940_(ChatFormatting.ITALIC), true);
        }
        return super.m_6071_(player, hand);
    }

    class MindTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
        public MindTargetGoal(HumanoidMindEntity mob) {
            // Rules in order. Mode 0, or a meal, blocks everything. A player qualifies only as the
            // favored player, with hostility enabled and no bond. Rivals pass next. Spore entities
            // and anything tagged spore_helper fail all later rules. Then it accepts
            // master.m_21188_(), its own m_21188_(), and mobs targeting the master or itself; mode
            // 2 and above adds master.m_21214_(), and mode 3 adds any Enemy.
            super(mob, LivingEntity.class, 2, true, false, (candidate) -> {
                int mode = mob.getCombatMode();
                if (mode == 0 || mob.isEating()) {
                    return false;
                }
                if (candidate instanceof ServerPlayer player) {
                    UUID mindId = MindIdentityManager.ensureMindId(mob);
                    ServerPlayer favored = HivemindAIController.getFavoredPlayer((ServerLevel) mob.m_9236_(), mindId);
                    boolean hostilityEnabled = HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD == null
                            || HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD.get();
                    return favored == player
                            ? hostilityEnabled && !HivemindAIController.hasProtectiveBond(player, mindId)
                            : false;
                }
                if (MindConflictManager.canNativeRivalTarget(mob, candidate)) {
                    return true;
                }
                if (!HiveBrain.isSporeEntity(candidate) && !candidate.m_19880_().contains("spore_helper")) {
                    ServerPlayer master = HivemindAIController
                            .getFavoredPlayer((ServerLevel) mob.m_9236_(), MindIdentityManager.ensureMindId(mob));
                    if (master != null) {
                        if (mode >= 2 && master.m_21214_() == candidate) {
                            return true;
                        }
                        if (master.m_21188_() == candidate) {
                            return true;
                        }
                        if (candidate instanceof Mob enemyMob && enemyMob.m_5448_() == master) {
                            return true;
                        }
                    }
                    if (mob.m_21188_() == candidate) {
                        return true;
                    }
                    if (candidate instanceof Mob enemyMob && enemyMob.m_5448_() == mob) {
                        return true;
                    }
                    return mode == 3 && candidate instanceof Enemy;
                }
                return false;
            });
        }
    }

    /**
     * Follows the favored player under FOLLOW while bonded and on the same level. It teleports
     * when the player is far away and reports walked distance to MindHumanizationService.
     */
    class FollowMasterGoal extends Goal {
        private final HumanoidMindEntity mob;
        private ServerPlayer owner;
        private UUID ownerMindId;
        private Vec3 previousBodyPosition;
        private Vec3 previousOwnerPosition;
        private int previousWalkTick = -1;

        public FollowMasterGoal(HumanoidMindEntity mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        public boolean m_8036_() {
            // Starts only when the squared distance is at least the squared start distance
            // (default 5, so 25) or a target exists. It stores the owner and mind id for the
            // continue check.
            if (mob.getPrimaryBehavior() != MindPrimaryBehavior.FOLLOW || mob.isEating() || mob.isSitting()) return false;
            if (mob.m_9236_() instanceof ServerLevel sLevel) {
                UUID mindId = MindIdentityManager.ensureMindId(mob);
                ServerPlayer favored = HivemindAIController.getFavoredPlayer(sLevel, mindId);
                // A master in another dimension is not followed: his coordinates are not hers.
                if (favored != null && !favored.m_5833_() && favored.m_9236_() == mob.m_9236_()) {
                    if (!HivemindAIController.hasProtectiveBond(favored, mindId)) return false;
                    double startDist = HiveConfig.MIND_GIRL_START_FOLLOW_DIST != null
                            ? HiveConfig.MIND_GIRL_START_FOLLOW_DIST.get() : 5.0;
                    if (mob.m_20280_(favored) < startDist * startDist && mob.m_5448_() == null) return false;
                    this.owner = favored;
                    this.ownerMindId = mindId;
                    return true;
                }
            }
            return false;
        }

        public boolean m_8045_() {
            if (mob.getPrimaryBehavior() != MindPrimaryBehavior.FOLLOW || mob.isEating() || mob.isSitting()) return false;
            if (this.owner != null && this.owner.m_6084_() && !this.owner.m_5833_() && this.owner.m_9236_() == mob.m_9236_()) {
                if (!HivemindAIController.hasProtectiveBond(this.owner, this.ownerMindId)) return false;
                double stopDist = HiveConfig.MIND_GIRL_STOP_FOLLOW_DIST != null
                        ? HiveConfig.MIND_GIRL_STOP_FOLLOW_DIST.get() : 2.0;
                // Continues while farther than the stop distance (default 2, squared 4) or while a
                // target exists. With the defaults, following starts at 5 or more units and lasts
                // until within 2.
                return mob.m_20280_(this.owner) > stopDist * stopDist || mob.m_5448_() != null;
            }
            return false;
        }

        public void m_8041_() {
            // Clearing the samples makes the next run skip one update before it reports any walk
            // distance.
            this.owner = null;
            this.ownerMindId = null;
            this.previousBodyPosition = null;
            this.previousOwnerPosition = null;
            this.previousWalkTick = -1;
            mob.m_21573_().m_26573_();
        }

        public void m_8037_() {
            // Walk credit needs samples taken 1 or 2 counts ago. Both steps must be at most 2 and
            // the owner's at least 0.01, so teleports and standing still earn nothing. The smaller
            // step is credited; a body step of 0.3 and an owner step of 0.25 give 0.25.
            if (this.owner != null
                    && this.previousBodyPosition != null
                    && this.previousOwnerPosition != null
                    && mob.f_19797_ - this.previousWalkTick >= 1
                    && mob.f_19797_ - this.previousWalkTick <= 2) {
                double bodyStep = mob.m_20182_().m_82554_(this.previousBodyPosition);
                double playerStep = this.owner.m_20182_().m_82554_(this.previousOwnerPosition);
                if (playerStep > 0.01D && playerStep <= 2.0D && bodyStep <= 2.0D) {
                    MindHumanizationService.onWalk(mob, this.owner, Math.min(bodyStep, playerStep));
                }
            }
            this.previousBodyPosition = mob.m_20182_();
            this.previousOwnerPosition = this.owner == null ? null : this.owner.m_20182_();
            this.previousWalkTick = mob.f_19797_;

            if (mob.m_5448_() == null && !mob.isEating()) {
                mob.m_21563_().m_24960_(this.owner, 10.0F, mob.m_8132_());
                // 坐下时只注视主人，不移动
                if (!mob.isSitting()) {
                    double tpDist = HiveConfig.MIND_GIRL_TELEPORT_DIST != null 
                            ? HiveConfig.MIND_GIRL_TELEPORT_DIST.get() : 12.0;
                    // 主人在高空中时不传送
                    boolean ownerInHighAir = !this.owner.m_20096_() && this.owner.m_20186_() > mob.m_20186_() + 4.0;
                    // With the default of 12, she teleports at squared distance 144 or more,
                    // except while the owner is off the ground and more than 4 above her. Nearer
                    // than that, she paths toward the owner at the follow speed (default 1.25).
                    if (mob.m_20280_(this.owner) >= tpDist * tpDist) {
                        if (!ownerInHighAir) {
                            mob.m_20334_(0, 0, 0);
                            mob.m_6021_(this.owner.m_20185_(), this.owner.m_20186_(), this.owner.m_20189_());
                        }
                    } else {
                        double speed = HiveConfig.MIND_GIRL_FOLLOW_SPEED != null
                                ? HiveConfig.MIND_GIRL_FOLLOW_SPEED.get() : 1.25;
                        mob.m_21573_().m_5624_(this.owner, speed);
                    }
                }
            }
        }
    }

    class MindRandomStrollGoal extends WaterAvoidingRandomStrollGoal {
        MindRandomStrollGoal(HumanoidMindEntity mob) { super(mob, 1.0D); }
        /**
         * Wanders only under FOLLOW with no target, in addition to the parent goal's own
         * conditions.
         */
        public boolean m_8036_() { return HumanoidMindEntity.this.getPrimaryBehavior() == MindPrimaryBehavior.FOLLOW && HumanoidMindEntity.this.m_5448_() == null && super.m_8036_(); }
        public boolean m_8045_() { return HumanoidMindEntity.this.getPrimaryBehavior() == MindPrimaryBehavior.FOLLOW && HumanoidMindEntity.this.m_5448_() == null && super.m_8045_(); }
    }
}
