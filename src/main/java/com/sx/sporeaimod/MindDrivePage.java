/*
 * Splits a list of total entries into pages of rows entries and picks one page, clamping bad input
 * into a valid range.
 */
package com.sx.sporeaimod;

/**
 * 共鸣驱动器候选列表的一页：index 被夹在 0..pages-1，[start, end) 是本页的候选下标。
 */
public record MindDrivePage(int index, int pages, int start, int end) {
    public static MindDrivePage of(int total, int requestedIndex, int rows) {
        int perPage = Math.max(1, rows);
        int count = Math.max(0, total);
        // For example, total 25, rows 10 and a request for page 5 give pages 3, index 2 and range
        // [20, 25); a total of 0 gives one empty page.
        int pages = Math.max(1, (count + perPage - 1) / perPage);
        int index = Math.max(0, Math.min(pages - 1, requestedIndex));
        int start = index * perPage;
        return new MindDrivePage(index, pages, start, Math.min(count, start + perPage));
    }
}
