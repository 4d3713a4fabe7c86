// Stand-in for the other mods the code names (Spore's spore:* entities and its scanner, Patchouli's guide book), which
// can't be had here: plain registry entries (the mobs hit with a plain attack damage), registered by the host before the mod loads.
package host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class SporeModEntries {
    /** The Spore mod's entities that the code and HiveConfig's defaults name. */
    static final String[] SPORE_ENTITIES = {
            "berserker", "bloater", "braiomil", "braurei", "brute", "charger", "clicker", "delusioner", "foo",
            "gazenbreacher", "grakensenker", "hindenburg", "hohlfresser", "howitzer", "inf_human", "inquisitor",
            "knight", "kraken", "leaper", "leviathan", "mound", "ogre", "proto", "reconstructor", "scamper", "scent",
            "sieger", "spitter", "stahl", "stahlmorder", "stalker", "umagi", "vanguard", "verfall", "verfalldrache",
            "vigil", "wendigo"};

    private static final double ATTACK_DAMAGE = 6.0;

    private SporeModEntries() {
    }

    public static void register() {
        for (String path : SPORE_ENTITIES) {
            EntityType<SporeMob> type = BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", path),
                    EntityType.Builder.<SporeMob>m_20704_(SporeMob::new, MobCategory.MONSTER).m_20699_(0.9F, 1.9F).m_20712_(path));
            // Their blows hurt: the living defaults and a plain attack damage.
            DefaultAttributes.suppliers().put(type, LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, ATTACK_DAMAGE).m_22265_());
        }
        BuiltInRegistries.f_257033_.register(new ResourceLocation("spore", "scanner"), new Item(new Item.Properties()));
        BuiltInRegistries.f_257033_.register(new ResourceLocation("patchouli", "guide_book"), new Item(new Item.Properties()));
    }

    /** A Spore creature: a plain hostile mob. */
    public static class SporeMob extends PathfinderMob implements Enemy {
        public SporeMob(EntityType<? extends SporeMob> type, Level level) {
            super(type, level);
        }
    }
}
