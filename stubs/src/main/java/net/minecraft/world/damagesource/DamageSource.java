// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (host, not served here): a damage kind's message id and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String msgId, Entity entity) {
        this(msgId, entity, entity);
    }

    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    /** getMsgId */
    public String m_19385_() { return msgId; }

    /** getEntity: the attacker. */
    public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity: what hit (a projectile, or the attacker itself). */
    public Entity m_7640_() { return directEntity; }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
