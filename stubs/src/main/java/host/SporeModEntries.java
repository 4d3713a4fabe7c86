// Stand-in for the other mods the code names (Spore's spore:* entities and its scanner, Patchouli's guide book), which
// can't be had here: plain registry entries, registered by the host before the mod loads.
package host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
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

    private SporeModEntries() {
    }

    public static void register() {
        for (String path : SPORE_ENTITIES) {
            BuiltInRegistries.f_256780_.register(new ResourceLocation("spore", path),
                    EntityType.Builder.<SporeMob>m_20704_(SporeMob::new, MobCategory.MONSTER).m_20699_(0.9F, 1.9F).m_20712_(path));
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
