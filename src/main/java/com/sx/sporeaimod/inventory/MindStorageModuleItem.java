/*
 * Only forwards its properties to Item and overrides nothing.
 */
package com.sx.sporeaimod.inventory;

import net.minecraft.world.item.Item;

/**
 * 心智存储模块：在心智娘背包界面里拿着它点升级，消耗一个，解锁下一页（9 格）。
 */
public class MindStorageModuleItem extends Item {
    public MindStorageModuleItem(Item.Properties properties) {
        super(properties);
    }
}
