/**
 * Holds constant int lookup tables as implicitly static interface fields.
 */
interface AreaTable {
    public static final int[] tierLevels = {21, 21, 21, 22, 22, 23, 23, 24};
    public static final int[] areaIds = {6, 3, 4, 5, 12, 7, 2, 8, 13, 9};
    /**
     * Thirteen entries, like tileRanges; index 9 is -1 in both tables.
     */
    public static final int[] areaOrder = {-1, 1, 3, 5, 2, 4, 6, 8, 10, -1, 7, 0, 9};
    /**
     * Thirteen ascending pairs, each starting one above the previous pair's end, except entry 9,
     * which is {-1, -1}.
     */
    public static final int[][] tileRanges = {{224, 238}, {239, 255}, {256, 282}, {283, 316},
        {317, 337}, {338, 369}, {370, 392}, {393, 402},
        {403, 412}, {-1, -1}, {413, 414}, {415, 436},
        {437, 443}};
    /**
     * Five rows of three ascending values.
     */
    public static final int[][] thresholds = {{2000, 4500, 7000}, {1500, 3000, 5000}, {2000, 4000, 6000},
        {2250, 3500, 4000}, {100, 500, 750}};
    public static final int[] hitBoxes = {72, 23, 38, 23, 38, 49, 72, 49};
    public static final int[][] levelParams = {{10, 5, 800, 2}, {15, 10, 850, 3}, {20, 15, 900, 3},
        {25, 20, 950, 4}, {25, 22, 1000, 4}};
    /**
     * Twenty-four entries; index i holds i except 0, 19, 20 and 21, which hold -1, and 23, which
     * holds 9.
     */
    public static final int[] indexMap = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, -1, -1, -1, 22, 9};
    /**
     * Per journal item (inventory index - 12): -1 hides it, otherwise its index into the item text
     * ids. Item 11 is read through entry 50.
     */
    public static final int[] itemSlots = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
}
