/*
 * Plays the mini-games of stages 1 to 4 frame by frame on a shared canvas and StageScreen. Most
 * tests clear the sprite pool with clearSprites and set fruit, bananas, balloons or platforms with
 * put, then hold or press keys. They check score, time and position slots against worked sums. A
 * full game goes on to declineReviveAndCountScore, which compares the saved score, reaches the
 * revive offer (88), declines it and waits for the count-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5: the mini-games of stages 1-4 (StageScreen states 47-50), started from the stage detail
 * the way GameCanvas does it and run frame by frame with keys through GameCanvas.
 */
public class GamesOneToFourTest {

    /**
     * Key code of '0'; DIGIT + n is the key for digit n.
     */
    private static final int DIGIT = 48;
    private static GameCanvas canvas;
    private static StageScreen ss;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = GameDriver.startFramed();
        GameDriver.toMainMenu();
        ss = GameCanvas.battleScreen;
    }

    /** Holds a key down for n frames, then lets it go. */
    private static void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        GameDriver.frames(n);
        canvas.keyReleased(key);
        // The extra frame lets the release take effect before anything is read.
        GameDriver.frames(1);
    }

    /** Puts sprite i in play as the games' spawnBall does. */
    private static Sprite put(int i, int def, int kind, int mode, int speed, int x, int y) {
        Sprite s = ss.sprites[i];
        s.value = def;
        s.kind = kind;
        s.mode = mode;
        s.speed = speed;
        s.x = x;
        s.y = y;
        s.state = 2;
        s.setAnim(2);
        return s;
    }

    private static void clearSprites(int from, int to) {
        for (int i = from; i < to; i++) {
            ss.sprites[i].state = 0;
        }
    }

    /** Game over: the revive offer shows; declining it opens the results, which count up the final score. */
    private static void declineReviveAndCountScore(int score) throws Exception {
        // Checked before the frame that moves the game to state 88.
        assertEquals(score, ss.savedScore);
        GameDriver.frames(1);
        assertEquals(88, GameCanvas.currentState);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(42, ss.currentState);
        GameDriver.until(() -> ss.savedScore == 0 && ss.resultsPhase >= 55, 300);
        assertEquals(score, ss.shownScore);
    }

    /** Stage 1, 水果串串: 4/6 move the skewer, 2 raises it; a seventh fruit that clears nothing ends the game. */
    @Test
    public void fruitSkewer() throws Exception {
        GameDriver.startStage(1);
        GameDriver.key(GameDriver.LEFT, 1);
        // state[3] is the skewer's column; 4 or LEFT moves it down by one, 6 moves it up.
        assertEquals(2, ss.state[3]);
        GameDriver.key(DIGIT + 6, 1);
        assertEquals(3, ss.state[3]);
        canvas.keyPressed(DIGIT + 2);
        GameDriver.until(() -> ss.state[5] != 0, 20); // the raised skewer takes a fruit
        // state[4] is the skewer's y: below 220 while raised, and back at 220 once 2 is let go.
        assertTrue(ss.state[4] < 220);
        canvas.keyReleased(DIGIT + 2);
        GameDriver.frames(8);
        assertEquals(220, ss.state[4]);
        // Six fruits with no run of three; the next one on the skewer makes seven.
        for (int i = 0; i < 7; i++) {
            ss.state[5 + i] = i < 6 ? 8 + i % 2 : 0;
        }
        for (int i = 0; i < 24; i++) {
            if (ss.sprites[i].state != 0) {
                // Every fruit in play becomes 4, so a 4 picked up cannot join the 8s and 9s.
                ss.sprites[i].value = 4;
            }
        }
        // state[13] is this game's score; it is saved as 120 when the game ends.
        ss.state[13] = 120;
        canvas.keyPressed(DIGIT + 2);
        GameDriver.until(() -> GameCanvas.nextState == 88, 20);
        canvas.keyReleased(DIGIT + 2);
        assertTrue(ss.state[11] != 0);
        declineReviveAndCountScore(120);
    }

    /** Stage 1: three equal fruits in a row on the skewer clear and score; other fruits stay. */
    @Test
    public void fruitRunsOfThreeClear() throws Exception {
        GameDriver.startStage(1);
        clearSprites(0, 24);
        // x 3 * 34 + 35 lies under the skewer's starting column, 3.
        put(0, 5, 0, 0, 0, 3 * 34 + 35, 138);
        // The skewer's contents, front first; 0 marks an empty place.
        int[] queue = {5, 5, 6, 0, 0, 0, 0};
        System.arraycopy(queue, 0, ss.state, 5, 7);
        int score = ss.state[13];
        hold(DIGIT + 2, 12);
        // {5, 5, 5, 6}: the run clears, each of its fruits scoring (6 - difficulty 3) * 5.
        assertEquals(score + 45, ss.state[13]);
        // Only the 6 is left at the front.
        assertEquals(6, ss.state[5]);
        assertEquals(0, ss.state[6]);
    }

    /** Stage 2, 抢香蕉: 4/6 move Mike; the time runs out by itself. */
    @Test
    public void bananaCatch() throws Exception {
        GameDriver.startStage(2);
        int x = ss.sprites[0].x;
        hold(GameDriver.RIGHT, 3);
        // 24 px in 3 frames: 8 px a frame. The frame after release does not move.
        assertEquals(x + 24, ss.sprites[0].x);
        hold(DIGIT + 4, 2);
        // Two frames left take off 16.
        assertEquals(x + 8, ss.sprites[0].x);
        GameDriver.until(() -> GameCanvas.nextState == 88, 3000);
        assertTrue(ss.state[3] <= 0);
        declineReviveAndCountScore(ss.state[2]);
    }

    /** Stage 2: a banana scores and adds time; a coconut costs time and stuns, unless the bubble is up. */
    @Test
    public void bananaScoresCoconutCostsTime() throws Exception {
        GameDriver.startStage(2);
        clearSprites(1, ss.sprites.length);
        ss.state[3] = 500;
        int score = ss.state[2];
        Sprite banana = put(1, 10, 0, 10, 4, 120, 290);
        GameDriver.frames(1);
        // A caught banana (def 10, kind 0) leaves play (state 1). It scores 40 and adds 100 time;
        // the frame's 4 brings 500 to 596.
        assertEquals(1, banana.state);
        assertEquals(score + 40, ss.state[2]);
        assertEquals(500 + 100 - 4, ss.state[3]);
        put(2, 11, 10, 10, 4, 120, 290);
        GameDriver.frames(1);
        assertEquals(596 - 150 - 4, ss.state[3]);
        // A coconut (def 11) takes 150 time and puts Mike in the stunned animation 9.
        assertEquals(9, ss.sprites[0].anim);
        // state[4] set to 130 keeps the bubble up, so this coconut costs only the frame's 4.
        ss.state[4] = 130;
        put(3, 11, 10, 10, 4, 120, 290);
        GameDriver.frames(1);
        assertEquals(442 - 4, ss.state[3]);
        assertEquals(score + 40, ss.state[2]);
    }

    /** Stage 3, 彩色热气球: a digit key pops its balloon in the beam; missed balloons and time end the game. */
    @Test
    public void colourBalloons() throws Exception {
        GameDriver.startStage(3);
        // Balloon def 1, kind 2 at y 95 is set so that digit 2 pops it at once.
        Sprite balloon = put(5, 1, 2, 6, 8, 70, 95);
        GameDriver.key(DIGIT + 2, 1);
        assertEquals(1, balloon.state);
        int score = ss.state[2];
        assertTrue(score > 0);
        GameDriver.until(() -> GameCanvas.nextState == 88, 1000);
        // state[0] is this game's time, which has run out.
        assertTrue(ss.state[0] <= 0);
        declineReviveAndCountScore(score);
    }

    /** Stage 3: only a balloon inside the beam of its own colour pops; a wrong press costs time. */
    @Test
    public void digitPopsOnlyInTheBeamOfItsColour() throws Exception {
        GameDriver.startStage(3);
        clearSprites(1, ss.sprites.length);
        ss.state[0] = 500;
        // Pink beam (rects[0], y 73) takes frame 1, green beam (rects[1], y 106) frame 2.
        Sprite green = put(1, 2, 3, 6, 8, 70, 95);
        GameDriver.key(DIGIT + 3, 1);
        assertEquals(2, green.state);
        // A press that pops nothing costs 50, plus 3 for the frame.
        assertEquals(500 - 50 - 3, ss.state[0]);
        assertEquals(0, ss.state[2]);
        green.y = 128;
        GameDriver.key(DIGIT + 3, 1);
        assertEquals(1, green.state);
        // The pop scores 2 + (5 - difficulty) * 9 and adds difficulty * 20 + 20 time, minus 3 for
        // the frame.
        assertEquals(2 + (5 - ss.difficulty) * 9, ss.state[2]);
        assertEquals(447 + ss.difficulty * 20 + 20 - 3, ss.state[0]);
    }

    /** Stage 4, 勇往直前: 4/6 walk, 5 jumps; left alone on the drifting platforms, Mike falls in the river. */
    @Test
    public void riverCrossing() throws Exception {
        GameDriver.startStage(4);
        GameDriver.frames(3);
        // state[8] at 0 means Mike is on solid footing, the only time a jump starts.
        assertEquals(0, ss.state[8]);
        int x = ss.sprites[0].x;
        hold(GameDriver.RIGHT, 4);
        assertTrue(ss.sprites[0].x > x);
        GameDriver.until(() -> ss.state[8] == 0, 5);
        int y = ss.sprites[0].y;
        GameDriver.key(GameDriver.FIRE, 2);
        // Animation 14 is the jump.
        assertEquals(14, ss.sprites[0].anim);
        assertTrue(ss.sprites[0].y < y);
        GameDriver.until(() -> ss.sprites[0].anim == 17, 2000); // Mike falls in the river
        // Animation 17 with y at 310 is the fall into the river.
        assertEquals(310, ss.sprites[0].y);
        GameDriver.until(() -> GameCanvas.nextState == 88, 10);
        // The frame that ends the game saves the score before adding that frame's 2 points.
        declineReviveAndCountScore(ss.state[2] - 2);
    }

    /** Stage 4: Mike lands on a platform's top and rides it; a fuller power bar jumps higher. */
    @Test
    public void landingOnPlatformAndJumpPower() throws Exception {
        GameDriver.startStage(4);
        clearSprites(1, ss.sprites.length);
        // A large state[6] keeps the game running through every round; difficulty is fixed at 5.
        ss.state[6] = 10000;
        ss.difficulty = 5;
        int[] apex = new int[2];
        Sprite mike = ss.sprites[0];
        // k -1 drops Mike from above; k 0 and 1 jump with power 0 and then 36 in state[4].
        for (int k = -1; k < 2; k++) {
            for (int i = 1; i < 9; i++) {
                // Eight drifting bricks, def 43 and mode 9, side by side at y 300.
                put(i, 43, 0, 9, 2, 12 + 28 * i, 300);
            }
            if (k < 0) {
                // Falling from above the row: Mike stands on the brick's top and rides it left.
                put(0, 42, 60, 0, 0, 60, 200);
                ss.state[0] = 0;
            } else {
                mike.x = 60;
                ss.state[4] = 36 * k;
                GameDriver.key(DIGIT + 5);
                apex[k] = mike.y;
            }
            // Steps at least one frame, then until state[8] is 0 again (landed), with a limit of
            // 30 frames.
            for (int n = 0; n == 0 || ss.state[8] != 0; n++) {
                assertTrue(n < 30);
                GameDriver.frames(1);
                if (k >= 0) {
                    apex[k] = Math.min(apex[k], mike.y);
                }
            }
            int[] feet = mike.getBounds(50);
            // Mike's feet end one pixel above the brick's top, and he takes its mode 9 so that he
            // rides it.
            assertEquals(ss.sprites[1].getBounds(50)[1] - 1, feet[1] + feet[3]);
            assertEquals(9, mike.mode);
        }
        // The higher power lifts the top of the jump by more than 40 px.
        assertTrue(apex[1] < apex[0] - 40);
        // Walking after a jump goes the way of the key, the jump's reach is not added.
        int x = mike.x;
        hold(DIGIT + 4, 4);
        assertEquals(x - 16 - 2, mike.x);
    }

    /** Outside a stage-list run (bonusLevel 0) the game itself records the final score in row stage - 1. */
    @Test
    public void scoreEntersTheStageRecordRow() throws Exception {
        GameDriver.startStage(2);
        StageScreen.bonusLevel = 0;
        ss.state[2] = 777;
        // Four units of time left ends the game within a few frames.
        ss.state[3] = 4;
        GameDriver.until(() -> GameCanvas.nextState == 88, 3);
        // Row stage - 1 = 1; the score may stand in any entry of it.
        assertTrue(java.util.Arrays.toString(GameCanvas.playerStats[1]).contains("777"));
    }
}
