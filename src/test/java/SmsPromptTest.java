/*
 * Plays area 1's stage list (-18), its stage detail (-13) and the purchase prompt (99) on the
 * shared GameCanvas through GameDriver. Some checks read painted pixels: pixels paints the canvas
 * into a 240 by 320 image and returns a rectangle, and textPixels counts pixels with red above 128
 * inside the prompt's text box. SmsSender.testAnswer decides whether a send succeeds. Before each
 * test, stageListOfArea1 clears records and selection, then walks menu, map and stage list, so
 * every test starts on -18 with slot 0 selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: an area's stage list (-18), the stage detail (-13) and the SMS purchase prompt (99)
 * opened with '0', played with keys through GameCanvas.
 */
public class SmsPromptTest {

    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = GameDriver.startFramed();
    }

    /** No records held, area 1 on the map, the stand-in unpaid; then the stage list of area 1. */
    @Before
    public void stageListOfArea1() throws Exception {
        GameDriver.clearRecords();
        // False makes every send in the prompt fail until a test sets it.
        SmsSender.testAnswer = false;
        c.unlockFlags[0] = 1;
        c.selectedArea = 1;
        c.selectedSlot = 0;
        GameCanvas.inBattle = false;
        GameCanvas.nextState = -4;
        // The menu is entered first so the map that follows is a fresh entry.
        GameDriver.frames(1);
        GameCanvas.nextState = -17;
        GameDriver.frames(2);
        // Fire on area 1 opens its stage list.
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-18, GameCanvas.currentState);
    }

    /** The screen's pixels in (x, y, w, h) as the canvas paints them now. */
    static int[] pixels(int x, int y, int w, int h) {
        Image screen = Image.createImage(240, 320);
        c.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** Text pixels (white, blended on blue) painted in the SMS text box. */
    static int textPixels() {
        int[] rgb = pixels(25, 20, 190, 260);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Text is white and the box is blue, so a red channel above 128 marks a text pixel.
            if ((rgb[i] >> 16 & 255) > 128) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void stageListOpensStageDetailWithDescriptionPages() throws Exception {
        // Both stages' panels are drawn: row 160 is like row 92 (the first), unlike x 10 beside it.
        int[] row = pixels(10, 92, 21, 69);
        // Pixel (30,92), in the first stage's panel, equals (30,160) in the second, while (10,160)
        // beside them differs.
        assertTrue(row[20] == row[68 * 21 + 20] && row[68 * 21 + 20] != row[68 * 21]);
        GameDriver.key(GameDriver.DOWN, 1);
        assertEquals(1, c.selectedSlot);
        GameDriver.key(GameDriver.UP, 1);
        GameDriver.key(GameDriver.DOWN, 1);
        // Help texts come in groups of four by id - 1; stage 12, for example, is
        // gameHelpTexts[2][3].
        String[] texts = GameStrings.gameHelpTexts[(LevelTable.stageGrid[0][1] - 1) / 4];
        String text = texts[(LevelTable.stageGrid[0][1] - 1) % 4];
        // 146 lines in a 145-high panel force several pages; the text is restored in finally
        // because the array is shared.
        texts[(LevelTable.stageGrid[0][1] - 1) % 4] = GameDriver.lines(146); // the detail panel is 145 high
        try {
            GameDriver.key(GameDriver.FIRE, 2);
        } finally {
            texts[(LevelTable.stageGrid[0][1] - 1) % 4] = text;
        }
        assertEquals(-13, GameCanvas.currentState);
        assertEquals(0, c.selectedRow);
        // Detail records the stage's place in stageGrid: row 0, column 1.
        assertEquals(1, c.selectedCol);
        int pages = c.dialogBox.pageCount();
        assertTrue(pages > 1);
        for (int i = 0; i < pages; i++) {
            GameDriver.key(GameDriver.DOWN, 1);
        }
        assertEquals(pages - 1, c.pageIndex);
        GameDriver.key(GameDriver.UP, 1);
        assertEquals(pages - 2, c.pageIndex);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-18, GameCanvas.currentState);
        GameDriver.key(GameDriver.FIRE, 2);
        // Confirm starts that stage from the map.
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        // The left soft key confirms: the stage starts as levelIndex, with bonusLevel 1.
        assertEquals(-5, GameCanvas.nextState);
        assertEquals(LevelTable.stageGrid[0][1], StageScreen.levelIndex);
        assertEquals(1, StageScreen.bonusLevel);
        // Leave the stage again before going back to the map.
        GameCanvas.inBattle = false;
        GameCanvas.nextState = -17;
        GameDriver.frames(2);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void stageListShowsEachStagesBestTrophy() throws Exception {
        // Gold, silver and bronze on the first stage, bronze on the second: the best trophy shown
        // has three sparkles, gold; bronze has one.
        for (int t = 0; t < 3; t++) {
            GameCanvas.ownerNames[LevelTable.stageGrid[0][0] - 1][t] = "ABC";
        }
        GameCanvas.ownerNames[LevelTable.stageGrid[0][1] - 1][2] = "ABC";
        boolean[][] lit = new boolean[2][3];
        for (int f = 0; f < 60; f++) {
            GameDriver.frames(1);
            for (int i = 0; i < 6; i++) {
                // A sparkle counts as lit if its particleLife was above 0 on any of the 60 frames,
                // since sparkles come and go.
                lit[i / 3][i % 3] |= c.particleLife[i / 3][i % 3] > 0;
            }
        }
        assertArrayEquals(new boolean[] {true, true, true}, lit[0]);
        assertArrayEquals(new boolean[] {true, false, false}, lit[1]);
    }

    @Test
    public void unpaidSendShowsFailureAndBackLeaves() throws Exception {
        GameDriver.key('0', 2);
        assertEquals(99, GameCanvas.currentState);
        int offer = textPixels();
        // Fire does nothing in the prompt; the painted text stays the same.
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(offer, textPixels());
        GameDriver.key(GameDriver.SOFT_LEFT, 2);
        assertEquals(99, GameCanvas.currentState);
        int failure = textPixels();
        // A failed send stays on 99 and shows a much shorter text, under a third of the offer's
        // text pixels.
        assertTrue(failure > 0 && failure < offer / 3);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-18, GameCanvas.currentState);
        // A gold in the area: '0' offers nothing.
        GameCanvas.ownerNames[LevelTable.stageGrid[0][1] - 1][0] = "ABC";
        GameDriver.key('0', 2);
        // With a gold held in the area, '0' opens nothing.
        assertEquals(-18, GameCanvas.currentState);
    }

    @Test
    public void paidSilverShiftsHolderNamesWithScores() throws Exception {
        int id = LevelTable.stageGrid[0][0];
        // The silver on slot 1, together with the one bought below, makes two silvers in area 1.
        GameCanvas.ownerNames[LevelTable.stageGrid[0][1] - 1][1] = "ABC";
        GameCanvas.ownerNames[id - 1][2] = "BRZ";
        SmsSender.testAnswer = true;
        GameDriver.key('0', 2);
        GameDriver.key(GameDriver.SOFT_LEFT, 2);
        assertEquals(-18, GameCanvas.currentState);
        int[] t = LevelTable.thresholds[id - 1];
        // The bought silver scores 100 over the silver threshold, the old silver moves down to
        // bronze, and the old bronze score drops out.
        assertArrayEquals(new int[] {t[0], t[1] + 100, t[1]}, GameCanvas.playerStats[id + 15]);
        // Names shift with their scores: "yin" takes silver, the old silver holder "COM " moves to
        // bronze, and "BRZ" is gone.
        assertArrayEquals(new String[] {"COM ", "yin", "COM "}, GameCanvas.ownerNames[id - 1]);
        // Two silvers in area 1 open area 2. Keys wait for the thank-you text to go.
        GameDriver.frames(10);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-17, GameCanvas.currentState);
        // Area 2's first slot is now open.
        assertEquals(2, c.slotStatus[2]);
    }
}
