/**
 * Shared constant tables. Classes implement this interface only to use the constants unqualified.
 */
interface Component {
    /** Text id of each mini-game's name, by mini-game index 0..4. */
    public static final int[] MINIGAME_TEXT_IDS = {30, 31, 32, 33, 34};
    /**
     * Panel pop-in steps of {size percent, duration in ms}. Each step grows or shrinks from the
     * previous size to its percent; the last step ends at the full size.
     */
    public static final int[][] ZOOM_STEPS = {{60, 60}, {110, 60}, {95, 50}, {100, 40}};
    /** The five nested round rects of a box, outer to inner; [1] also fills the selected menu row. */
    public static final int[] BOX_COLORS = {0x0E2F4F, 0x1F6FAF, 0xE8F4FF, 0x7CC4EA, 0x3A96CF};
    /**
     * Editor grids of 5 rows by 4 columns, one per tab. Cell codes: -1 empty, 0-7 costume colour,
     * 8-15 body colour, 16-23 face colour, 24-31 outfit variant colour, 32-35 gait variant
     * colour, 36 arrow pair, 37-40 body size, 41-44 head size, 45/46 male/female, 47 pose toggle,
     * 48 gait toggle, 49 group frame. Buttons and icons span two columns, so their right
     * neighbour stays empty.
     */
    public static final int[][] COSTUME_GRID = {{45, -1, 46, -1}, {-1, -1, -1, -1}, {49, -1, -1, -1},
        {0, 1, 2, 3}, {4, 5, 6, 7}};
    /**
     * Body tab. Rows 0 and 1 hold the four body size buttons 37-40, each two columns wide. Row 2
     * is the group frame and rows 3 and 4 the eight body colours 8-15, one a cell.
     */
    public static final int[][] BODY_GRID = {{37, -1, 38, -1}, {39, -1, 40, -1}, {49, -1, -1, -1},
        {8, 9, 10, 11}, {12, 13, 14, 15}};
    /**
     * Face tab, laid out like the body tab. Rows 0 and 1 hold the head size buttons 41-44, row 2
     * the group frame, and rows 3 and 4 the face colours 16-23.
     */
    public static final int[][] FACE_GRID = {{41, -1, 42, -1}, {43, -1, 44, -1}, {49, -1, -1, -1},
        {16, 17, 18, 19}, {20, 21, 22, 23}};
    /**
     * Style tab, in two halves with no group frame row. Row 0 is the pose toggle 47 beside an
     * arrow pair, over rows 1 and 2 with the eight outfit variant colours 24-31. Row 3 is the gait
     * toggle 48 beside an arrow pair, over row 4 with the four gait variant colours 32-35.
     */
    public static final int[][] STYLE_GRID = {{47, -1, 36, -1}, {24, 25, 26, 27}, {28, 29, 30, 31},
        {48, -1, 36, -1}, {32, 33, 34, 35}};
    /** Swatches for the costume palettes 68+i. */
    public static final int[] COSTUME_COLORS = {0xD83030, 0x3060D8, 0x30A040, 0xF0C020, 0x8040B0, 0xF07820, 0xF080B0, 0x303030};
    /** Swatches for the body palettes 40+i. */
    public static final int[] BODY_COLORS = {0xFCE0C8, 0xF4C8A0, 0xE0AC80, 0xC89060, 0xA87048, 0x885430, 0x684020, 0x4C2C18};
    /** Swatches for the face palettes 48+i. */
    public static final int[] FACE_COLORS = {0x202020, 0x4A2C18, 0x7A4A20, 0xA0522D, 0xE8C860, 0xF0E8C0, 0xC83818, 0x909090};
    /** Swatches for the outfit variant palettes of poses 0, 1 and 4. */
    public static final int[] ALT_COLORS = {0xE04060, 0xF0A0C0, 0x9060D0, 0x40B0E0, 0x50C070, 0xF0E060, 0xF09040, 0xFFFFFF};
    /** Swatches for the outfit variant palettes of poses 2, 3 and 5. */
    public static final int[] VARIANT_COLORS = {0x284878, 0x5078B0, 0x387048, 0x806040, 0xA03030, 0x606060, 0xD0C8B0, 0x181818};
    /** Swatches for the gait 0 variant palettes 56+i. */
    public static final int[] GAIT_COLORS = {0x503020, 0x202020, 0xFFFFFF, 0xC04040};
    /** Swatches for the female gait 1-3 variant palettes. */
    public static final int[] FEMALE_GAIT_COLORS = {0xE03080, 0xF0D0E0, 0x8050C0, 0xF0C040};
    /** Swatches for the male gait 1 variant palettes 60+i. */
    public static final int[] MALE_GAIT_COLORS = {0x3A2818, 0x404858, 0x2050A0, 0xA08060};
    /**
     * Per catch type 0..11: {enemy template 0..2, tension per tick while reeling, score
     * multiplier, minimum points, maximum points (exclusive, above the minimum, at most 127)}.
     * Types 10 and 11 are the quest items.
     */
    public static final int[][] spawnTable = {{0, 4, 1, 10, 20}, {0, 5, 1, 15, 30}, {0, 6, 1, 20, 40},
        {1, 7, 1, 30, 50}, {1, 8, 1, 35, 60}, {1, 9, 2, 25, 45},
        {2, 10, 2, 30, 55}, {2, 11, 2, 40, 65}, {2, 12, 3, 30, 50},
        {2, 14, 3, 50, 100}, {0, 5, 1, 10, 20}, {1, 8, 1, 20, 40}};
    /** Per level 0..3: (type, weight) pairs, with the weights of a row summing to 1000. */
    public static final int[][] spawnWeights = {{0, 400, 1, 300, 2, 200, 3, 100},
        {0, 200, 1, 250, 2, 200, 3, 150, 4, 100, 5, 100},
        {1, 100, 2, 150, 3, 200, 4, 200, 5, 150, 6, 100, 7, 100},
        {3, 100, 4, 150, 5, 150, 6, 150, 7, 150, 8, 150, 9, 150}};
    /** Sine in 8.8 fixed point for 256 steps per turn: round(256 * sin(2 * pi * i / 256)). */
    public static final int[] sinTable = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
        237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
        181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
        98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
        0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92,
        -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
        -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234,
        -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256,
        -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239,
        -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185,
        -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104,
        -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6};
    /** Tangent in 8.8 fixed point over a quarter turn: round(256 * tan(i * pi / 128)). */
    public static final int[] tanTable = {
        0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99,
        106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244,
        256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578,
        618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428};
    /** The five nested round rects of the charge meter frame, outer to inner. */
    public static final int[] flashColors = {0x202020, 0x805000, 0xF0B000, 0xFFE060, 0x403000};
}
