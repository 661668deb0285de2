/*
 * Plays the mini-games of stages 9 to 12 on a shared canvas and StageScreen set up once. Helpers
 * build positions straight into state slots, grid and sprites, then drive keys and frames.
 * Complete games use regularPlay to switch bonusLevel to 0 and blank the stage's record row.
 * giveUpAndSeeResults then checks that the final score was written to that row exactly once,
 * declines the revive offer, watches the results count up, and sets bonusLevel back to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7: the mini-games of stages 9-12 (states 55-58), started from a stage detail and played
 * through GameCanvas's frames and keys, and the rules they rest on.
 */
public class GamesNineToTwelveTest {

    static GameCanvas canvas;
    static StageScreen s;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        canvas = GameDriver.startFramed();
        GameDriver.toMainMenu();
        s = GameCanvas.battleScreen;
    }

    /** Regular play (not a bonus run) records the final score in row id - 1, here emptied first. */
    static void regularPlay(int id) {
        StageScreen.bonusLevel = 0;
        // -1 in every entry lets a check see exactly one write: entry 0 holds the score and entry
        // 1 is untouched.
        GameCanvas.playerStats[id - 1] = new int[] {-1, -1, -1};
    }

    /** The game ends by its own rule: the score entered row id - 1 once, the revive offer, give up, results. */
    static void giveUpAndSeeResults(int id) throws Exception {
        GameDriver.until(() -> GameCanvas.currentState == 88, 3000);
        int score = s.savedScore;
        // state[2] is the live score; at game over it must match what was saved.
        assertEquals(score, s.state[2]);
        assertEquals(score, GameCanvas.playerStats[id - 1][0]);
        assertEquals(-1, GameCanvas.playerStats[id - 1][1]);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(42, s.currentState);
        GameDriver.until(() -> s.resultsPhase > 54 && s.savedScore == 0, 300);
        assertEquals(score, s.shownScore);
        // The helper, not the test, puts bonus play back for the tests after it.
        StageScreen.bonusLevel = 1;
    }

    // ---- 55 垒冰块

    /** Puts the carried block dx px beside the stack top and presses 5; returns the phase it lands in. */
    static int drop55(int dx) throws Exception {
        // Zeroes the wait in state[10] so the drop goes ahead at once; natural play waits for it
        // to reach 0 or below.
        s.state[10] = 0;
        // state[5] is the carried block's sprite and state[4] the top of the stack.
        s.sprites[s.state[5]].x = s.sprites[s.state[4]].x + dx;
        GameDriver.key(GameDriver.FIRE, 1);
        // Phase 2 is the fall. The phase after it is returned: 1 means it landed, 4 means the
        // stack collapsed.
        GameDriver.until(() -> s.state[1] != 2, 60);
        return s.state[1];
    }

    @Test
    public void game55FiveDropsTheBlockAndACollapseEnds() throws Exception {
        GameDriver.startStage(9);
        regularPlay(9);
        int block = s.state[5];
        // The block is only dropped once it swings within 3 px of x 120, the centre.
        GameDriver.until(() -> s.state[1] == 1 && s.state[10] <= 0
                && Math.abs(s.sprites[s.state[5]].x - 120) <= 3, 300);
        GameDriver.key(GameDriver.FIRE, 1);
        GameDriver.until(() -> s.state[1] != 2, 60);
        // The dropped block becomes the new stack top, and a centred landing scores 50.
        assertEquals(block, s.state[4]);
        assertEquals(50, s.state[2]);
        // Dropped 10..18 px off the top: it lands on it, and the stack topples.
        Sprite top = s.sprites[s.state[4]];
        GameDriver.until(() -> s.state[1] == 1 && s.state[10] <= 0 && Math.abs(s.sprites[s.state[5]].x - top.x) >= 10
                && Math.abs(s.sprites[s.state[5]].x - top.x) <= 18, 300);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until(() -> s.state[1] == 4, 60);
        giveUpAndSeeResults(9);
    }

    @Test
    public void game55LeanAddsUpUntilTheStackFalls() throws Exception {
        GameDriver.startStage(9);
        // The drop lands on the base, which adds no lean.
        assertEquals(1, drop55(0)); // on the base: no lean
        assertEquals(0, s.state[0]);
        assertEquals(1, drop55(7));
        // state[0] adds up each block's offset, and an off-centre drop scores less: 33 for a 7 px
        // drop against 50 for a centred one.
        assertEquals(7, s.state[0]);
        assertEquals(50 + 33, s.state[2]);
        assertEquals(1, drop55(-7));
        // 7 then -7 cancel out to 0.
        assertEquals(0, s.state[0]);
        assertEquals(1, drop55(8));
        // 8 and 8 add up to 16, and a lean over 15 sends the stack down (phase 4).
        assertEquals(4, drop55(8)); // lean 16 > 15
        GameDriver.until(() -> GameCanvas.currentState == 88, 100);
    }

    // ---- 56 融雪花

    static void flake(int i, int x, int y, int digit) {
        // Slot 0 = 1 marks a live flake, slots 1 and 2 are its x and y, slot 6 its digit. Slot 5
        // starts at 0 and holds melt progress.
        s.grid[i] = new short[] {1, (short) x, (short) y, 0, 1, 0, (short) digit, 0, 0};
    }

    @Test
    public void game56HoldingTheDigitMeltsTheFlake() throws Exception {
        GameDriver.startStage(10);
        regularPlay(10);
        GameDriver.until(() -> s.grid[0][0] == 1 && s.grid[0][2] > 0, 100);
        int digit = s.grid[0][6];
        // Key codes for digits are 48 plus the digit.
        canvas.keyPressed(48 + digit);
        GameDriver.until(() -> s.grid[0][0] != 1, 40);
        canvas.keyReleased(48 + digit);
        // A melted flake scores at least 25, and no flake has reached the ground (state[0]).
        assertTrue(s.state[2] >= 25);
        assertEquals(0, s.state[0]);
        giveUpAndSeeResults(10);
    }

    @Test
    public void game56OnlyTheHeldDigitMeltsAndTheFourthMissEnds() throws Exception {
        GameDriver.startStage(10);
        regularPlay(10);
        // An empty 25-slot grid with only the two flakes below.
        s.grid = new short[25][9];
        s.difficulty = 100000; // no new flakes
        flake(0, 50, 100, 3);
        flake(1, 150, 100, 4);
        canvas.keyPressed(51);
        GameDriver.frames(6);
        canvas.keyReleased(51);
        int melt = s.grid[0][5];
        // Six held frames leave the flake only partly melted.
        assertTrue(melt > 1 && melt < 8);
        GameDriver.frames(4);
        assertEquals(melt, s.grid[0][5]); // released: the melt stops
        canvas.keyPressed(51);
        GameDriver.frames(16);
        canvas.keyReleased(51);
        assertTrue(s.grid[0][0] != 1);
        assertEquals(25, s.state[2]);
        assertEquals(1, s.grid[1][0]);
        // The flake with digit 4 has not melted at all while 3 was held.
        assertEquals(0, s.grid[1][5]);
        // The code's count: three flakes on the ground, and the next one ends the game.
        s.state[0] = 2;
        flake(0, 50, 300, 5);
        GameDriver.frames(1);
        assertEquals(3, s.state[0]);
        // A flake at y 300 lands: the count rises to 3 and the game goes on (-5).
        assertEquals(-5, GameCanvas.nextState);
        flake(0, 50, 300, 5);
        flake(1, 150, 300, 6);
        GameDriver.frames(1);
        assertEquals(88, GameCanvas.nextState);
        assertEquals(25, s.savedScore);
        assertEquals(25, GameCanvas.playerStats[9][0]);
        // Two flakes landing in one frame write the score to the row only once.
        assertEquals(-1, GameCanvas.playerStats[9][1]); // recorded once, though two fell together
    }

    // ---- 57 彩色的冰块

    static int depth57(int c) {
        // A column's depth is how many non-zero sprite indexes stand from row 0, up to 16 rows.
        int d = 0;
        while (d < 16 && s.grid[c][d] > 0) {
            d++;
        }
        return d;
    }

    @Test
    public void game57MoveCollectThrowUntilTheBlocksReachTheGround() throws Exception {
        GameDriver.startStage(11);
        regularPlay(11);
        GameDriver.key(GameDriver.RIGHT, 1);
        // Columns lie 28 px apart from x 35, so one RIGHT puts the player at 63.
        assertEquals(35 + 28, s.sprites[0].x);
        GameDriver.key(GameDriver.LEFT, 1);
        assertEquals(0, s.state[4]);
        // Read before collecting: the sprite at the column's lowest filled row gives the colour.
        int colour = s.sprites[s.grid[0][depth57(0) - 1]].value;
        int depth = depth57(0);
        GameDriver.key(GameDriver.DOWN, 1);
        // state[10] is how many blocks DOWN pulled, and state[9] their colour.
        int n = s.state[10];
        assertEquals(colour, s.state[9]);
        assertEquals(depth - n, depth57(0));
        // Waits for state[15] to catch up with state[14] before moving again.
        GameDriver.until(() -> s.state[15] == s.state[14], 10);
        GameDriver.key(GameDriver.RIGHT, 1);
        int depth1 = depth57(1);
        GameDriver.key(GameDriver.UP, 1);
        assertEquals(0, s.state[10]);
        // UP throws all the carried blocks onto the column's first empty row, in their colour.
        assertEquals(depth1 + n, depth57(1));
        assertEquals(colour, s.sprites[s.grid[1][depth1]].value);
        giveUpAndSeeResults(11);
        boolean grounded = false;
        for (int c = 0; c < 7; c++) {
            // The game ends once the blocks get low enough; at least one column must be deeper
            // than 10.
            grounded |= depth57(c) > 10;
        }
        assertTrue(grounded);
    }

    static void ball(int col, int row, int colour, int n) {
        Sprite b = s.sprites[n];
        b.state = 2;
        b.value = colour;
        // kind -1 is what the four-block check later expects to be left unchanged.
        b.kind = -1;
        b.setAnim(2);
        // Same step as the player's move: 28 px per column from x 35, and 26 px per row from y 44.
        b.x = 35 + col * 28;
        b.y = 44 + row * 26;
        s.grid[col][row] = (short) n;
    }

    /** Throws one block of colour into column col. */
    static void throw57(int colour, int col) throws Exception {
        s.state[9] = colour;
        s.state[10] = 1;
        s.state[4] = col;
        GameDriver.key(GameDriver.UP, 1);
    }

    @Test
    public void game57FiveJoinedVanishFourStay() throws Exception {
        GameDriver.startStage(11);
        for (int i = 6; i < s.sprites.length; i++) {
            s.sprites[i].state = 0;
        }
        s.grid = new short[7][16];
        // A large state[0], so the game does not end by itself while the frames run.
        s.state[0] = 1000;
        ball(0, 0, 51, 6);
        ball(0, 1, 51, 7);
        ball(1, 0, 51, 8);
        ball(1, 1, 51, 9);
        ball(3, 0, 52, 10);
        ball(3, 1, 52, 11);
        ball(3, 2, 52, 12);
        ball(2, 0, 53, 13);
        // A 2x2 square of colour 51 plus the thrown block joins 5, counted in state[11].
        throw57(51, 0);
        assertEquals(5, s.state[11]);
        GameDriver.frames(12);
        assertEquals(0, depth57(0) + depth57(1));
        // The five vanish within 12 frames and score 50.
        assertEquals(50, s.state[2]);
        throw57(52, 3);
        assertEquals(4, s.state[11]);
        GameDriver.frames(12);
        assertEquals(4, depth57(3));
        // Four of colour 52 stay as they are: depth 4, kind still -1, and the score is unchanged.
        assertEquals(-1, s.sprites[s.grid[3][0]].kind);
        assertEquals(50, s.state[2]);
    }

    // ---- 58 考眼力

    /** Runs the shuffle, following the hidden character through each swap shown; returns where it ends. */
    static int watchShuffle() throws Exception {
        // state[12] is the hidden character's starting place; state[7] stays 2 while the shuffle
        // runs.
        int where = s.state[12];
        int swaps = 0;
        while (s.state[7] == 2) {
            // Resets the canvas's idle count each frame so it never builds up while this loop
            // runs.
            canvas.idleTicks = 0;
            GameDriver.frames(1);
            // A change in state[1] marks a new swap, between places state[8] and state[9].
            if (s.state[1] != swaps) {
                swaps = s.state[1];
                where = where == s.state[8] ? s.state[9] : where == s.state[9] ? s.state[8] : where;
            }
        }
        assertEquals(3, s.state[7]);
        // Once the shuffle ends (state[7] 3), the count of swaps seen must equal state[0].
        assertEquals(s.state[0], swaps);
        return where;
    }

    static void pick58(int column) throws Exception {
        // Steps RIGHT until the cursor column, state[13], reaches column.
        while (s.state[13] != column) {
            GameDriver.key(GameDriver.RIGHT, 1);
        }
        GameDriver.key(GameDriver.FIRE, 1);
    }

    @Test
    public void game58PickWhereItHidAWrongPickEnds() throws Exception {
        GameDriver.startStage(12);
        regularPlay(12);
        GameDriver.key(GameDriver.FIRE, 1);
        pick58(watchShuffle());
        GameDriver.until(() -> s.state[7] == 1, 100);
        // A right pick scores 40 * 8 = 320; state[7] 1 means the game is ready for the next round.
        assertEquals(40 * 8, s.state[2]);
        GameDriver.key(GameDriver.FIRE, 1);
        // With three places, one to the right (mod 3) is always wrong.
        pick58((watchShuffle() + 1) % 3);
        giveUpAndSeeResults(12);
    }

    @Test
    public void game58TheAnswerFollowsEverySwap() throws Exception {
        GameDriver.startStage(12);
        GameDriver.key(GameDriver.FIRE, 1);
        // Sets 40 swaps, so a wrong answer slot would very likely show.
        s.state[0] = 40;
        s.state[11] = 3;
        int where = watchShuffle();
        assertEquals(where, s.state[12]);
    }
}
