package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.HiveConfig;

/**
 * 心智娘背包的页数与格数换算：每页 9 格，至少 1 页，最多 6 页。
 */
public final class MindGirlInventoryCapacity {
    public static final int SLOTS_PER_PAGE = 9;
    public static final int BASE_PAGES = 1;
    public static final int MAX_PAGES = 6;
    public static final int MAX_SLOTS = SLOTS_PER_PAGE * MAX_PAGES;

    private MindGirlInventoryCapacity() {
    }

    public static int clampPages(int pages) {
        return Math.max(BASE_PAGES, Math.min(MAX_PAGES, pages));
    }

    /** Stored pages are clamped to 1..6 only, so lowering the config never takes pages away. */
    public static int slotsForPages(int pages) {
        return clampPages(pages) * SLOTS_PER_PAGE;
    }

    /** The configured limit for upgrades (1..6, default 3). */
    public static int configuredMaximumPages() {
        return clampPages(HiveConfig.MIND_GIRL_INVENTORY_MAX_PAGES.get());
    }
}
