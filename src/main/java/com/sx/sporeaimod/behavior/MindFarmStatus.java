package com.sx.sporeaimod.behavior;

/**
 * 养殖目标当前的状态，名字作为 farmState 发给行为界面（READY 显示为绿色）。
 */
public enum MindFarmStatus {
    /** Not in PLANT or HARVEST. */
    IDLE,
    /** No work area, or the area lies in another dimension: switch the behaviour again to re-anchor. */
    RESELECT,
    /** Area usable, nothing to do right now. */
    READY,
    /** Walking to or working on a block. */
    WORKING,
    /** PLANT with empty farmland but no seeds in the unlocked bag. */
    NO_SEEDS,
    /** HARVEST with ripe crops but no room for the produce. */
    INVENTORY_FULL
}
