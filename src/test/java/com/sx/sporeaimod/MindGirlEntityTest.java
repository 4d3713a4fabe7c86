/*
 * Hatches one mind girl for the whole class in hatchHer by driving the console host through the
 * metamorphosis steps, then checks what she does while ticking: following and teleporting,
 * standing by, turning on an unbonded master, eating and healing, equipping armour, farming, and
 * which harm she ignores. The girl and player are static and shared by every test, and the class
 * has no @TestMethodOrder, so each test puts back what it changes (behaviour to FOLLOW, health,
 * the player's place) and besideHer puts the player one block from her before each test.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.network.PacketDistributor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J33: the mind girl hatched through metamorphosis, ticking in the world with her goals. */
class MindGirlEntityTest {
    private static HumanoidMindEntity girl;
    private static ServerPlayer player;

    @BeforeAll
    static void hatchHer() {
        player = Host.get().player;
        // 0.1 minutes is 6 seconds, 120 ticks at 20 ticks a second, so the tick 120 and tick 200
        // steps that follow leave the cocoon time to hatch.
        HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(0.1);
        // Bond and nutrients are raised first so the later steps are allowed; each sacrifice item
        // is given and then used on entity 4, and the JSON line is the model's answer accepting
        // the change before the final hit and wait.
        Host.run("/sporeai summon_initial_mind", "/sporeai summon_sacrificer", "/sporeai affection 200",
                "/sporeai nutrients 5000", "hit 1 100", "give minecraft:totem_of_undying", "use 4",
                "give minecraft:nether_star", "use 4", "give minecraft:dragon_egg", "use 4", "tick 120",
                "say {\"respond\":true,\"response\":\"yes\",\"meta_decision\":\"ACCEPT\"}", "tick 120", "hit 3 100", "tick 200");
        player = Host.get().player;
        // If several bodies exist the last one listed wins; if none is found girl stays null and
        // every test fails on its first use of her.
        for (Entity e : player.m_284548_().m_8583_()) if (e instanceof HumanoidMindEntity body) girl = body;
    }

    /** Into her bag as a player puts it: given, her menu opened, taken from the hotbar (menu slot 87) and put down. */
    private static void intoHerBag(String item, int slot) {
        // The slot argument is her bag slot: 58 for the bone ends up in her main hand, 3 for the
        // beef, 1 for the chestplate.
        Host.run("give " + item, "use " + girl.m_19879_(), "slot 87", "slot " + slot, "esc");
    }

    @BeforeEach
    void besideHer() {
        // Tests move the player far away, so each one starts one block along x from her with full
        // health.
        player.m_6021_(girl.m_20185_() + 1, girl.m_20186_(), girl.m_20189_());
        player.m_21153_(20.0F);
    }

    @Test
    void followsTeleportsAndTurnsOnAnUnbondedMaster() {
        ServerLevel level = player.m_284548_();
        // Eight blocks off for 10 ticks: she must walk to under 7.
        player.m_6021_(girl.m_20185_() + 8, 64, girl.m_20189_());
        Host.run("tick 10");
        assertTrue(girl.m_20270_(player) < 7.0F, "walks after her master: " + girl.m_20270_(player));
        // Forty blocks in 2 ticks is too far to walk, so a distance under 1 can only come from
        // teleporting.
        player.m_6021_(girl.m_20185_() + 40, 64, girl.m_20189_());
        Host.run("tick 2");
        assertTrue(girl.m_20270_(player) < 1.0F, "teleports to her master");

        assertTrue(MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.STANDBY));
        player.m_6021_(girl.m_20185_() + 8, 64, girl.m_20189_());
        Host.run("tick 20");
        // On STANDBY she sits and stays, so the player eight blocks off is still more than 7 away
        // after 20 ticks.
        assertTrue(girl.isSitting() && girl.m_20270_(player) > 7.0F, "stands by");
        MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.FOLLOW);

        // Affection 100 is below the bond, so she targets her favoured player and refuses the
        // PLANT switch below.
        Host.run("/sporeai affection 100", "tick 10");
        assertSame(player, girl.m_5448_(), "below the bond she turns on her favoured player");
        assertFalse(MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.PLANT));
        // Nor does she take his combat mode or armour requests then.
        int mode = girl.getCombatMode();
        boolean armour = girl.isShowArmor();
        // (mode + 1) % 4 always names a different one of the four modes, e.g. 3 becomes 0, so an
        // accepted request would show.
        PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(girl.m_19879_(), (mode + 1) % 4));
        PacketDistributor.sendToServer(new Sporeai.ToggleArmorPayload(girl.m_19879_(), !armour));
        Host.run("tick 1");
        assertEquals(mode, girl.getCombatMode());
        assertEquals(armour, girl.isShowArmor());
        // Back at 200 her target clears and she is still the same entity in the level.
        Host.run("/sporeai affection 200", "tick 10");
        assertNull(girl.m_5448_());
        assertSame(girl, level.m_6815_(girl.m_19879_()));

        // Her master gone to another dimension: she doesn't go to his coordinates in hers.
        ServerLevel nether = new ServerLevel(player.f_8924_, ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether")));
        double x = girl.m_20185_();
        player.m_8999_(nether, x + 40, 64, girl.m_20189_(), 0.0F, 0.0F);
        Host.run("tick 5");
        // Her master was put 40 blocks off along x in the other level; she must stay within 5 of
        // where she was.
        assertTrue(Math.abs(girl.m_20185_() - x) < 5.0, "stays in her dimension: " + girl.m_20185_());
        // Returns the player beside her in her level for the tests after this one.
        player.m_8999_(level, x + 1, 64, girl.m_20189_(), 0.0F, 0.0F);
    }

    @Test
    void eatsFromHerBagThenHealsOnNutrients() {
        // Health 50 leaves room for the beef to heal and for the nutrient healing after it.
        girl.m_21153_(50.0F);
        intoHerBag("minecraft:bone", 58);
        assertSame(Items.f_42500_, girl.m_6844_(EquipmentSlot.MAINHAND).m_41720_());
        intoHerBag("minecraft:beef", 3);
        // Waits at most 20 ticks for her to start eating, so the save and load below lands
        // mid-meal.
        for (int i = 0; i < 20 && !girl.isEating(); i++) Host.run("tick 1");
        // Saved and loaded again mid-meal (as when her chunk unloads): the bone she put aside comes back to her bag.
        girl.m_20258_(girl.m_20240_(new CompoundTag()));
        Host.run("tick 40");
        // 50 plus the beef's 4.5 gives 54.5.
        assertEquals(54.5F, girl.m_21223_(), 0.01F, "beef (3) heals 4.5 once eaten");
        assertTrue(girl.getMindInventory().m_8020_(3).m_41619_());
        assertTrue(girl.getMindInventory().findUnlocked(s -> s.m_41720_() == Items.f_42500_) >= 0, "the bone is back");

        // With no food left, 140 ticks on 100 nutrients must raise her health and take some of the
        // player's points.
        Host.run("/sporeai nutrients 100", "tick 140");
        assertTrue(girl.m_21223_() > 54.5F, "heals on her master's nutrients without food");
        assertTrue(HiveWorldData.get(player.f_8924_.m_129783_()).getPlayerPoints(player.m_20148_()) < 100);
        // Full health again so other tests start from the same state.
        girl.m_21153_(girl.m_21233_());
    }

    @Test
    void equipsArmourFromHerBag() {
        intoHerBag("minecraft:iron_chestplate", 1);
        // Twenty ticks for her to move the chestplate from bag slot 1 to her chest.
        Host.run("tick 20");
        assertSame(Items.f_42469_, girl.m_6844_(EquipmentSlot.CHEST).m_41720_());
        assertTrue(girl.getMindInventory().m_8020_(1).m_41619_());
    }

    @Test
    void plantsAndHarvestsInHerWorkArea() {
        ServerLevel level = player.m_284548_();
        // The soil is three blocks along x from her, at her height.
        BlockPos soil = new BlockPos(girl.m_146903_() + 3, girl.m_20183_().m_123342_(), girl.m_146907_());
        Host.run("give minecraft:farmland", "use " + soil.m_123341_() + " " + soil.m_123342_() + " " + soil.m_123343_());
        intoHerBag("minecraft:wheat_seeds 2", 2);

        assertTrue(MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.PLANT));
        Host.run("tick 60");
        // The block above the farmland must be the crop.
        assertSame(Blocks.f_50092_, level.m_8055_(soil.m_7494_()).m_60734_(), "planted");
        // The crop ripens on the level's random ticks; she harvests it and plants again.
        MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.HARVEST);
        // Up to 40 rounds of 100 ticks, 4000 ticks in all, stopping as soon as wheat shows up in
        // her bag.
        for (int i = 0; i < 40 && girl.getMindInventory().findUnlocked(s -> s.m_41720_() == Items.f_42405_) < 0; i++) Host.run("tick 100");
        assertTrue(girl.getMindInventory().findUnlocked(s -> s.m_41720_() == Items.f_42405_) >= 0, "harvested");
        assertSame(Blocks.f_50092_, level.m_8055_(soil.m_7494_()).m_60734_(), "planted again");
        // Back to FOLLOW so the other tests find her following.
        MindPrimaryBehaviorService.switchAuthorized(player, girl.m_19879_(), MindPrimaryBehavior.FOLLOW);
    }

    @Test
    void shrugsOffSporeHarmButNotOtherHarm() {
        float health = girl.m_21223_();
        // Each of these sources must be refused, the call returning false.
        for (String id : new String[]{"spore_acid", "bear_trap", "cactus", "sweetBerryBush", "inWall", "cramming"}) {
            assertFalse(girl.m_6469_(new DamageSource(id), 5.0F), id);
        }
        // A 40-block fall is ignored too.
        assertFalse(girl.m_142535_(40.0F, 1.0F, new DamageSource("fall")));
        // Lava still hurts, by exactly the 5 asked, which the next line checks against the health
        // read first.
        assertTrue(girl.m_6469_(new DamageSource("lava"), 5.0F));
        assertEquals(health - 5.0F, girl.m_21223_(), 0.01F);
        assertTrue(girl.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0)), "vanilla effects still apply");
    }
}
