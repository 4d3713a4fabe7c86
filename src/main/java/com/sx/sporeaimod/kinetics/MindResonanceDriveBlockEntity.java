/*
 * Runs a Create generator whose output follows one bound mind. set stores the mind and the
 * direction, then pushes both to the kinetic network at once. lazyTick pushes again whenever the
 * live speed or per-RPM capacity differs from what was last given. Both getters go through
 * eligible, so an unbound or no-longer-bindable mind gives zero of each. Worked example: 2000
 * nutrients at the default 4.0 SU each give 8000 SU, stored as 8000 / 16 = 500 per RPM.
 */
package com.sx.sporeaimod.kinetics;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.sx.sporeaimod.HiveWorldData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 共鸣驱动器的方块实体：绑定一个心智后作为 Create 发电机以固定转速正转或反转。
 * Create 把每 RPM 的应力容量乘以转速，所以这里给 capacitySU 除以转速，合计正好是该心智自身养分换算的
 * MindNutrientPower.capacitySU；未绑定、或心智已不是绑定会接受的（归档、永久死亡）时不转。
 */
public class MindResonanceDriveBlockEntity extends GeneratingKineticBlockEntity {
    /** 绑定后的转速（RPM）。 */
    private static final float SPEED = 16.0F;
    /**
     * The bound mind. It is null until set or read, and while null the drive gives neither speed
     * nor capacity.
     */
    UUID mindId;
    boolean reversed;
    /** 上次告诉网络的转速和每 RPM 应力容量。 */
    private float givenSpeed;
    private float givenCapacity;

    public MindResonanceDriveBlockEntity(BlockPos pos, BlockState state) {
        super(CreateMindKinetics.DRIVE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Calls tellNetwork right away, so a new binding or direction takes effect without waiting for
     * the next lazyTick.
     */
    void set(UUID mindId, boolean reversed) {
        this.mindId = mindId;
        this.reversed = reversed;
        m_6596_();
        tellNetwork();
    }

    /** 心智的养分变了、或它已归档或永久死亡时，网络只能从这里得知：转速或容量与上次给的不同就重新告诉它。 */
    @Override
    public void lazyTick() {
        super.lazyTick();
        // Runs only on the server, because the capacity lookup needs the overworld's data.
        // Comparing with the last given pair keeps the rotation from being resent on every lazy
        // tick.
        if (f_58857_ instanceof ServerLevel && (getGeneratedSpeed() != givenSpeed || calculateAddedStressCapacity() != givenCapacity)) {
            tellNetwork();
        }
    }

    /**
     * The values are recorded before updateGeneratedRotation, so the next lazyTick compares
     * against exactly what the network was told.
     */
    private void tellNetwork() {
        givenSpeed = getGeneratedSpeed();
        givenCapacity = calculateAddedStressCapacity();
        updateGeneratedRotation();
    }

    @Override
    public float getGeneratedSpeed() {
        // An ineligible mind stops the drive. Otherwise the drive turns at 16 RPM, or at -16 when
        // reversed.
        return !eligible() ? 0.0F : reversed ? -SPEED : SPEED;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // A client level has no world data to read here, so on the client this is always zero.
        if (!eligible() || !(f_58857_ instanceof ServerLevel level)) return 0.0F;
        return (float) MindNutrientPower.capacitySU(HiveWorldData.get(level.m_7654_().m_129783_()).getMindInfectionPoints(mindId)) / SPEED;
    }

    /** 绑定了心智，且在服务器上它仍是绑定会接受的。 */
    private boolean eligible() {
        // On the client, only a bound id is checked, since bindable needs the server's overworld.
        return mindId != null && (!(f_58857_ instanceof ServerLevel level) || CreateMindKinetics.bindable(level.m_7654_().m_129783_(), mindId));
    }

    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        super.write(tag, clientPacket);
        // MindId is written only when a mind is bound. read treats a missing key as unbound.
        if (mindId != null) tag.m_128362_("MindId", mindId);
        tag.m_128379_("Reversed", reversed);
    }

    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        super.read(tag, clientPacket);
        mindId = tag.m_128403_("MindId") ? tag.m_128342_("MindId") : null;
        reversed = tag.m_128471_("Reversed");
    }
}
