// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem (host, not served here): a plain item kind the mod tells apart with instanceof.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
