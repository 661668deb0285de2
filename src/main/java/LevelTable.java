/**
 * Static game data: the stage grid, the score thresholds of each stage, the area map layout and
 * the glyph tables of the bitmap fonts.
 */
public final class LevelTable {

    /** Stage id (1..16) of each stage-list slot: slot s is [s / 4][s % 4]. */
    public static int[][] stageGrid = {{11, 12, 15, 1}, {10, 3, 6, 2}, {16, 14, 5, 9}, {8, 7, 13, 4}};

    /**
     * Per stage id - 1: [0] gold, [1] silver, [2] bronze score, [3] the first difficulty step
     * (difficulty 5 drops to 4 above [3], to 3 above [2], to 2 above [1], to 1 above [0]).
     * Strictly decreasing and above 0: the stages divide by the differences.
     */
    public static int[][] thresholds = {
            {3000, 2000, 800, 400},
            {2500, 1500, 500, 250},
            {1500, 800, 180, 80},
            {3000, 2000, 1000, 500},
            {2000, 1200, 600, 300},
            {2500, 1500, 800, 400},
            {3000, 2000, 1000, 500},
            {4000, 2500, 1200, 600},
            {3000, 2000, 1000, 500},
            {1500, 800, 250, 100},
            {1000, 600, 300, 150},
            {2000, 1200, 600, 300},
            {2500, 1500, 800, 400},
            {2500, 1500, 800, 400},
            {1500, 1000, 500, 250},
            {2000, 1200, 600, 300}};

    /**
     * Area map, areas 1..8 in two columns of four rows (1 2 / 3 4 / 5 6 / 7 8): top-left corner
     * (x, y) of each area's 60x50 overlay and highlight image.
     */
    public static int[] mapPositions = {40, 45, 140, 45, 40, 110, 140, 110, 40, 175, 140, 175, 40, 240, 140, 240};

    /** Per area: (x, y) of the marker's bottom centre, inside the area. */
    public static int[] markerPositions = {70, 90, 170, 90, 70, 155, 170, 155, 70, 220, 170, 220, 70, 285, 170, 285};

    /**
     * Per area: the area reached by [0] up, [1] right, [2] down, [3] left; 0 none. Two digits are
     * two choices tried in order (down from area 2 is area 4, else area 3).
     */
    public static byte[][] neighbors = {
            {0, 2, 3, 0},
            {0, 0, 43, 1},
            {1, 4, 5, 0},
            {2, 0, 65, 3},
            {3, 6, 7, 0},
            {4, 0, 87, 5},
            {5, 8, 0, 0},
            {6, 0, 0, 7}};

    /** {x, y, w, h} for areas 2..8 where the 16x16 sparkles of a newly opened area appear. */
    public static int[] sparkleAreas = {140, 45, 44, 34, 40, 110, 44, 34, 140, 110, 44, 34, 40, 175, 44, 34, 140, 175, 44, 34, 40, 240, 44, 34,
            140, 240, 44, 34};

    /** Cells of every font image, in order: the characters 32..127 (space to DEL). */
    private static final int[] ASCII_CELLS = new int[96];

    static {
        // Cell i of every font image holds character 32 + i, so each font image must lay out
        // exactly these 96 characters in this order; a character outside 32..127 has no cell, and
        // ImageDrawer.drawString leaves a blank cell for it. smallGlyphs and largeGlyphs put this
        // one array in every language slot, so changing an entry changes every language and both
        // fonts at once.
        for (int i = 0; i < 96; i++) {
            // Example: i 0 is the space, i 33 is 65, the letter A, and i 95 is 127; with a
            // 16-column image, A is the second cell of the third row.
            ASCII_CELLS[i] = 32 + i;
        }
    }

    /** Glyph table of smallFont per language (GameStrings.languageCodes order). */
    public static int[][] smallGlyphs = {ASCII_CELLS, ASCII_CELLS, ASCII_CELLS, ASCII_CELLS, ASCII_CELLS};

    /** Glyph table of largeFont and numberFont per language. */
    public static int[][] largeGlyphs = {ASCII_CELLS, ASCII_CELLS, ASCII_CELLS, ASCII_CELLS, ASCII_CELLS};
}
