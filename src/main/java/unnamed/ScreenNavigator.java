package unnamed;

/**
 * Paging state of one search: ResultFetcher.state while a page is read, ResultScreen.pager
 * while it is shown. Positions are in the engine's own numbering (base 0 or 1).
 * <p>
 * A controller sets base (the engine's first index), mode, pageLength and, before each fetch,
 * position (the index to fetch from) and ascending (false only to step back before the loaded
 * results), then calls ResultFetcher.search(query, position, page, midlet). The fetcher fills
 * total and pageSize, sets firstPosition on the first item read, ranks the items from the page's
 * first position (or, in item mode once results are loaded, from upperBound / lowerBound), then
 * calls setCount and adjust, which set offset and move the loaded window. The next page then
 * starts at offset + pageSize, the previous one at offset - pageLength; in item mode the next
 * results start at upperBound and the previous ones at lowerBound.
 */
public final class ScreenNavigator {
    /** mode: each screen shows one page, titled first-last of the page. */
    public static final int PAGE = 0;
    /**
     * mode: results are added to the screen as they are fetched, pageSize counting all of them;
     * once results are loaded, later ones are ranked on from upperBound / lowerBound.
     */
    public static final int ITEM = 1;

    /** Results the engine reports in all, -1 while unknown. */
    public int total = -1;
    /** Results the engine says the current page holds. */
    public int pageSize;
    /** Index of the first result of the last page read (engine numbering). */
    public int offset;
    /** The engine's first index: 1, or 0 for engines that count from 0. */
    public int base = 1;
    public int mode = PAGE;
    /** Results wanted per page. */
    public int pageLength = 10;
    /** Index the next fetch starts at. */
    public int position;
    /** The engine's first position as read from the first item of this search, -1 before. */
    public int firstPosition = -1;
    /** False while stepping back before the loaded results. */
    public boolean ascending = true;
    /** Index just after the loaded results. */
    public int upperBound;
    /** Index where the results before the loaded ones start. */
    public int lowerBound;
    /** Result slots the last page accounts for (set by the fetcher, see setCount). */
    public int count;
    /** How long fetched result lists stay in ResultCache, in milliseconds. */
    public long cacheTimeout = 5 * 60 * 1000L;

    private boolean loaded;
    private int windowStart;

    public ScreenNavigator() {
    }

    /**
     * True when the results read reach the end of the result set (or the total is unknown):
     * there is nothing further to fetch, so the screens stop offering item stepping and the next page.
     */
    public boolean isPaged() {
        // Example with base 1: offset 11, pageSize 10 and total 20 give 11 - 1 + 10 = 20 >= 20, so
        // the end is reached.
        return total < 0 || offset - base + pageSize >= total;
    }

    /** True when items are ranked from the page's own first position: page mode, or nothing loaded yet. */
    public boolean isAtStart() {
        return mode != ITEM || !loaded;
    }

    /** The result slots the page accounts for: marked items times pageLength, or the last automatic rank. */
    public void setCount(int n) {
        count = n;
    }

    /**
     * After a page is read: delta is how far its first index lies from firstPosition (ascending),
     * or from offset (stepping back). Sets offset and widens the loaded window.
     */
    public void adjust(int delta) {
        // Ascending counts from firstPosition, while stepping back counts from the old offset.
        // Example: firstPosition 1 and delta 10 give offset 11. A negative result is clamped to 0,
        // even when base is 1.
        offset = (ascending ? 0 : offset) + firstPosition + delta;
        if (offset < 0) {
            offset = 0;
        }
        // Page mode, or the first page of a search, starts a new window at the page. A negative
        // pageSize counts as 0.
        if (!loaded || mode != ITEM) {
            windowStart = offset;
            upperBound = offset + Math.max(pageSize, 0);
        } else if (ascending) {
            // The window only grows, so a page read again inside it leaves upperBound as it was.
            upperBound = Math.max(upperBound, offset + Math.max(pageSize, 0));
            // stepping item by item, the screen counts every loaded result from the window's start
            offset = windowStart;
            pageSize = upperBound - windowStart;
        } else {
            // Stepping back only moves the window's start, and upperBound stays.
            windowStart = Math.min(windowStart, offset);
        }
        // Set one page before the window but never below base. Example: window start 6, pageLength
        // 10 and base 1 give 1.
        lowerBound = Math.max(windowStart - pageLength, base);
        loaded = true;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }
}
