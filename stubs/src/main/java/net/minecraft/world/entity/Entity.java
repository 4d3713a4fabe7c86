// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (host, not served here): a thing in a level with id, UUID, position, name, tags and persistent NBT.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private boolean customNameVisible;
    private Component customName;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean removed;
    /** tickCount */
    public int f_19797_;
    /** hasImpulse */
    public boolean f_19812_;
    /** entityData */
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    /** defineSynchedData */
    protected void m_8097_() {
    }

    /** tick */
    public void m_8119_() {
        // Only the tick count and riding position change here; Minecraft's base tick also updates
        // fire, water, portal and void state.
        f_19797_++;
        // rideTick: the vehicle keeps its passenger on it.
        if (vehicle != null) m_6034_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_());
    }

    public int m_19879_() { return id; }

    public UUID m_20148_() { return uuid; }

    /** setUUID */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** getServer */
    public MinecraftServer m_20194_() { return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null; }

    // ---- position and rotation ----
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    /** getBlockX */
    public int m_146903_() { return (int) Math.floor(x); }
    /** getBlockZ */
    public int m_146907_() { return (int) Math.floor(z); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }

    /** moveTo(x, y, z) */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }

    /** moveTo(Vec3) */
    public void m_20219_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** teleportTo(level, ...): moves across levels through the host's ServerLevel. */
    public boolean m_264318_(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        m_7678_(nx, ny, nz, ny2, nx2);
        // The same object moves across levels; Minecraft's Entity version instead spawns a copy in
        // the target level and removes this one, and first clamps pitch to -90..90.
        if (target != level) {
            changeLevel(target);
        }
        return true;
    }

    /** Joins the target level (a level drops entities whose level is another); players are listed by the server. */
    protected void changeLevel(ServerLevel target) {
        this.level = target;
        if (!(this instanceof Player)) {
            target.m_7967_(this);
        }
    }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    /**
     * Pitch is wrapped with %, e.g. 450 gives 90 and -400 gives -40; Minecraft stores the value as
     * given and only drops non-finite ones.
     */
    public void m_146926_(float xRot) { this.xRot = xRot % 360.0F; }

    /** getLookAngle */
    public Vec3 m_20154_() {
        double f = xRot * Math.PI / 180.0;
        double g = -yRot * Math.PI / 180.0;
        return new Vec3(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }

    /** getEyeY */
    public double m_20188_() { return y + type.height() * 0.85; }

    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    /** getBbWidth */
    public float m_20205_() { return type.width(); }

    /** getBoundingBox */
    public AABB m_20191_() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /** getRandomX */
    public double m_20208_(double scale) { return x + type.width() * (2.0 * ThreadLocalRandom.current().nextDouble() - 1.0) * scale; }

    /** getRandomY */
    public double m_20187_() { return y + type.height() * ThreadLocalRandom.current().nextDouble(); }

    /** getRandomZ */
    public double m_20262_(double scale) { return z + type.width() * (2.0 * ThreadLocalRandom.current().nextDouble() - 1.0) * scale; }

    /** distanceTo */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    /** distanceToSqr(entity) */
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    /** onGround */
    public boolean m_20096_() { return onGround; }

    /** setOnGround (the host has no physics) */
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /** isInWater: the level's fluid at the entity's block is water. */
    public boolean m_20069_() {
        // Only the fluid at the block holding the entity's feet counts; Minecraft's flag comes
        // from fluid heights over the whole bounding box, refreshed each tick.
        return level != null && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    // ---- flags and name ----
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_20145_() { return invisible; }
    /** setSilent */
    public void m_20225_(boolean silent) { this.silent = silent; }
    /** setNoGravity */
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    /** setCustomNameVisible */
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    /** setCustomName */
    public void m_6593_(Component name) { this.customName = name; }

    /** getCustomName */
    public Component m_7770_() { return customName; }

    /** getName: the custom name, else the type's name key. */
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    // ---- tags and persistent data ----
    /** addTag */
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** getTags */
    public Set<String> m_19880_() { return tags; }

    /** Forge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- riding ----
    public Entity m_20202_() { return vehicle; }

    /** getPassengers: a copy, as Minecraft's list is replaced on each change. */
    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    /** hasPassenger */
    public boolean m_20363_(Entity entity) { return passengers.contains(entity); }

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        // Any current vehicle makes this refuse; Minecraft's startRiding dismounts first and also
        // checks for riding loops and whether the vehicle accepts passengers.
        if (vehicle == this || this.vehicle != null) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_());
        return true;
    }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---- life ----
    /** discard */
    public void m_146870_() {
        // Passengers stay on and no level is told; Minecraft's removal also makes every passenger
        // stop riding.
        m_8127_();
        removed = true;
        invalidateCaps();
    }

    /** isRemoved */
    public boolean m_213877_() { return removed; }

    /** isAlive */
    public boolean m_6084_() { return !removed; }


    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** interact: the host's right-click on this entity. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** spawnAtLocation: drops the stack as an item entity into the level. */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32010_(10);
        level.m_7967_(item);
        return item;
    }

    // ---- saving ----
    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Unlike Minecraft, which writes Pos and Rotation lists plus motion, air, fire and more,
        // position and angles go under separate keys and the name as plain text, so load gets back
        // the name's words without its style.
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128362_("UUID", uuid);
        if (customName != null) {
            tag.m_128359_("CustomName", customName.getString());
        }
        ListTag tagList = new ListTag();
        for (String t : tags) {
            tagList.add(StringTag.m_129297_(t));
        }
        tag.m_128365_("Tags", tagList);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("YRot"), tag.m_128457_("XRot"));
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("CustomName")) {
            customName = Component.m_237113_(tag.m_128461_("CustomName"));
        }
        tags.clear();
        ListTag tagList = tag.m_128437_("Tags", 8);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(tagList.m_128778_(i));
        }
        if (tag.m_128423_("ForgeData") instanceof CompoundTag data) {
            persistentData = data.m_6426_();
        }
        m_7378_(tag);
    }

    /** addAdditionalSaveData */
    public void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    public void m_7378_(CompoundTag tag) {
    }

    // ---- Forge capabilities (none of the host's own) ----
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Always empty, and invalidateCaps and reviveCaps do nothing; Forge's version returns the
        // capabilities attached to the entity.
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
    }

    public void reviveCaps() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
