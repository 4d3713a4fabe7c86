// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (host, not served here): makes entities of one kind through its factory; ids live in BuiltInRegistries.f_256780_.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<IronGolem> f_20460_ = vanilla("iron_golem",
            Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F));
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt",
            Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    /** PLAYER: players are made by the host, not by create(). */
    public static final EntityType<Player> f_20532_ = vanilla("player",
            Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> vanilla(String path, Builder<T> builder) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", path), builder.m_20712_(path));
    }

    /** create: a new entity in the level (not yet added to it), or null if this type has no factory result. */
    public T m_20615_(Level level) {
        // Any level gets an entity here, whereas the game's create first returns null when the
        // type's required feature flags are not enabled in the level.
        return factory.m_20721_(this, level);
    }

    /** getDescriptionId: "entity.<namespace>.<path>" from the registry id, else from the build name. */
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "entity." + name : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    public MobCategory category() { return category; }
    public float width() { return width; }
    public float height() { return height; }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? name : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, width, height, clientTrackingRange, name);
        }
    }
}
