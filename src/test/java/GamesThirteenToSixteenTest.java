/*
 * Plays the mini-games of stages 13 to 16: drums, moles, card pairs and numbered balloons. Tests
 * share one StageScreen and begin with startStage. The first four play by the rules in map play
 * (bonusLevel 1) up to the revive offer and the results. The last four set bonusLevel to 0, build
 * a small position in grid or state, and check that the score reaches the stage's row of
 * playerStats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 8: the mini-games of stages 13-16 (StageScreen states 59-62), started as the stage
 * detail's confirm starts them, play as their help texts say up to the revive offer and the
 * results; then the rules they rest on, with the stage's own record row (insertRecord(stage - 1)),
 * which the games write only outside map play (bonusLevel 0).
 */
public class GamesThirteenToSixteenTest {

    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
        FIRE = GameDriver.FIRE;
    /** The key of each drum of game 59: 0 top, 1 right, 2 bottom, 3 left. */
    static final int[] DRUM_KEYS = {UP, RIGHT, DOWN, LEFT};
    static StageScreen ss;

    @BeforeClass
    public static void toMenu() throws Exception {
        GameDriver.startFramed();
        GameDriver.toMainMenu();
        ss = GameCanvas.battleScreen;
    }

    /** Game over: the revive offer, "no", and the results count the final score up. */
    static void declineReviveAndSeeScore(int score) throws Exception {
        // The offer shows within a few frames of game over; DOWN and FIRE decline it.
        GameDriver.until(() -> GameCanvas.currentState == 88, 10);
        GameDriver.key(DOWN);
        GameDriver.key(FIRE, 1);
        assertEquals(42, ss.currentState);
        // Phase 180 is where the count-up has ended.
        GameDriver.until(() -> ss.resultsPhase == 180, 300);
        assertEquals(score, ss.shownScore);
    }

    @Test
    public void drumsPlayedInTheShownOrderScoreAndAWrongDrumEndsTheGame() throws Exception {
        GameDriver.startStage(13);
        GameDriver.key(FIRE, 1); // 5 shows the order; map play starts with four drums
        assertEquals(4, ss.grid.length);
        // state[0] 3 is the player's turn to repeat the shown order; grid holds one beat per drum,
        // with the drum in slot 0.
        GameDriver.until(() -> ss.state[0] == 3, 100);
        for (short[] beat : ss.grid) {
            GameDriver.key(DRUM_KEYS[beat[0]], 1);
        }
        // Each right drum scores 50: four give 200.
        assertEquals(200, ss.state[2]);
        GameDriver.until(() -> ss.state[0] == 1, 10);
        GameDriver.key(FIRE, 1); // the next round is one drum longer
        assertEquals(5, ss.grid.length);
        GameDriver.until(() -> ss.state[0] == 3, 100);
        // Adding 1 mod 4 always names another drum than the first beat.
        GameDriver.key(DRUM_KEYS[(ss.grid[0][0] + 1) % 4], 1); // a wrong drum
        declineReviveAndSeeScore(200);
    }

    @Test
    public void digitsHitMolesUntilTheBearIsHit() throws Exception {
        GameDriver.startStage(14);
        int score = 0;
        boolean bearHit = false;
        for (int f = 0; !bearHit; f++) {
            assertTrue(f < 2000);
            for (int hole = 0; hole < 9; hole++) {
                // Each hole's value divided by 100 gives what is up: 1 or 2 a mole, 3 or 4 the
                // bear.
                int kind = ss.state[4 + hole] / 100;
                // The loop hits moles until 50 points, then also hits the bear to end the game.
                if (kind == 1 || kind == 2 || score >= 50 && (kind == 3 || kind == 4)) {
                    // Hole n's key is the character '1' + n.
                    GameDriver.key('1' + hole);
                    bearHit = kind > 2;
                    score += bearHit ? 0 : 25;
                    break;
                }
            }
            GameDriver.frames(1);
            assertEquals(score, ss.state[2]);
        }
        declineReviveAndSeeScore(score);
    }

    @Test
    public void cardsOfOneSuitPairOffUntilTimeRunsOut() throws Exception {
        GameDriver.startStage(15);
        // The player remembers where a second card of the first card's suit lies.
        int row = 0, col = 1;
        // Scans row by row from the second card to find one with the suit of the card at the top
        // left.
        while (ss.grid[row][col] != ss.grid[0][0]) {
            col = (col + 1) % 4;
            row += col == 0 ? 1 : 0;
        }
        GameDriver.key(FIRE, 1);
        for (int i = 0; i < row; i++) {
            GameDriver.key(DOWN, 1);
        }
        for (int i = 0; i < col; i++) {
            GameDriver.key(RIGHT, 1);
        }
        // FIRE on the cursor's start turns the first card; moving and FIRE turn the match.
        GameDriver.key(FIRE, 3);
        // A paired card shows 40 plus its suit, so dividing by 10 gives 4.
        assertEquals(4, ss.grid[0][0] / 10);
        assertEquals(4, ss.grid[row][col] / 10);
        assertEquals(30, ss.state[2]);
        GameDriver.until(() -> GameCanvas.currentState == 88, 600);
        declineReviveAndSeeScore(30);
    }

    /** The first balloon whose collision box meets the burst zone, or null. */
    static Sprite balloonInZone() {
        for (int i = 1; i < ss.sprites.length; i++) {
            // Only balloons still in play (state above 1) count, and their box must overlap
            // rects[0].
            if (ss.sprites[i].state > 1 && RandomUtil.overlap(ss.sprites[i].getBounds(50), ss.rects[0]) > 0) {
                return ss.sprites[i];
            }
        }
        return null;
    }

    @Test
    public void theNumberOfABalloonInTheZonePopsItAndPlayAgainStartsClean() throws Exception {
        GameDriver.startStage(16);
        // Kinds under 7 have a digit key.
        GameDriver.until(() -> balloonInZone() != null && balloonInZone().kind < 7, 600);
        Sprite balloon = balloonInZone();
        ss.state[0] = 500; // room for the time a right number adds
        // The balloon's kind is the digit to press.
        GameDriver.key('0' + balloon.kind, 1);
        assertEquals(1, balloon.state);
        // state[1] is this game's score, 10 per pop.
        assertEquals(10, ss.state[1]);
        assertTrue(ss.state[0] > 500);
        // A bomb's burst still running when the time runs out.
        GameDriver.until(() -> ss.state[0] < 20, 600);
        // state[6] set to 80 keeps the bomb burst running through game over.
        ss.state[6] = 80;
        declineReviveAndSeeScore(10);
        GameDriver.key(FIRE, 1);
        GameDriver.until(() -> ss.resultsPhase == 200, 10);
        GameDriver.key(FIRE, 1); // play again
        assertEquals(62, ss.currentState);
        // Play again starts the game in state 62 with the burst slot cleared.
        assertEquals(0, ss.state[6]);
    }

    @Test
    public void onlyTheShownDrumCountsAndAWrongOneRecordsTheScore() throws Exception {
        GameDriver.startStage(13);
        StageScreen.bonusLevel = 0;
        // Two beats: drum 2 (bottom, DOWN) and then drum 1 (right).
        ss.grid = new short[][] {{2, 0, 0}, {1, 0, 0}}; // shown: bottom, then right
        ss.state[0] = 3;
        GameDriver.key(DOWN, 1);
        // state[1] counts the beats matched so far.
        assertEquals(1, ss.state[1]);
        assertEquals(50, ss.state[2]);
        GameDriver.key(DOWN, 1);
        // DOWN where RIGHT was due ends the round in state 5.
        assertEquals(5, ss.state[0]);
        GameDriver.until(() -> GameCanvas.currentState == 88, 10);
        assertEquals(50, GameCanvas.playerStats[12][0]);
    }

    @Test
    public void aMoleScoresAndAddsTimeAndTheBearEndsTheGame() throws Exception {
        GameDriver.startStage(14);
        StageScreen.bonusLevel = 0;
        ss.state[4] = 200; // a mole up in hole 1
        ss.state[8] = 400; // a bear up in hole 5
        ss.state[3] = 500;
        GameDriver.key('1', 1);
        assertEquals(25, ss.state[2]);
        // A hit mole shows kind 5.
        assertEquals(5, ss.state[4] / 100);
        assertEquals(500 + 60 - 4, ss.state[3]); // +60 at map play's difficulty 3, -4 a frame
        // Hole 5 is state[8], the bear, and hitting it ends the game.
        GameDriver.key('5', 1);
        GameDriver.until(() -> GameCanvas.currentState == 88, 2);
        assertEquals(25, GameCanvas.playerStats[13][0]);
    }

    @Test
    public void twoCardsOfOneSuitPairAndTwoSuitsTurnBack() throws Exception {
        GameDriver.startStage(15);
        StageScreen.bonusLevel = 0;
        // Columns 0 and 1 hold suit 1, columns 2 and 3 suit 2.
        ss.grid = new short[][] {{1, 1, 2, 2}, {1, 1, 2, 2}, {1, 1, 2, 2}, {1, 1, 2, 2}};
        GameDriver.key(FIRE, 1); // suit 1
        GameDriver.key(RIGHT, 1);
        GameDriver.key(RIGHT, 1);
        GameDriver.key(FIRE, 1); // suit 2: both turn back
        // The mismatched pair turns back to its plain values, with no score.
        GameDriver.until(() -> ss.grid[0][0] == 1 && ss.grid[0][2] == 2, 20);
        assertEquals(0, ss.state[2]);
        assertEquals(0, ss.state[1]);
        GameDriver.key(LEFT, 1);
        GameDriver.key(FIRE, 1);
        GameDriver.key(LEFT, 1);
        GameDriver.key(FIRE, 1); // two of suit 1: they stay up
        GameDriver.frames(2);
        // Both cards of suit 1 now show 41 and score 30.
        assertEquals(41, ss.grid[0][0]);
        assertEquals(41, ss.grid[0][1]);
        assertEquals(30, ss.state[2]);
        // With no time left, the game ends and records 30 in row 14.
        ss.state[3] = 0;
        GameDriver.until(() -> GameCanvas.currentState == 88, 3);
        assertEquals(30, GameCanvas.playerStats[14][0]);
    }

    @Test
    public void onlyTheNumberOfABalloonInsideTheZonePops() throws Exception {
        GameDriver.startStage(16);
        StageScreen.bonusLevel = 0;
        for (int i = 1; i < ss.sprites.length; i++) {
            ss.sprites[i].state = 0;
        }
        Sprite inside = ss.sprites[1], outside = ss.sprites[2];
        inside.state = outside.state = 2;
        // Both balloons alike except for kind and height, so only being in the zone decides.
        inside.value = outside.value = 14;
        inside.mode = outside.mode = 0;
        inside.setAnim(2);
        outside.setAnim(2);
        inside.kind = 3;
        outside.kind = 4;
        inside.x = outside.x = 120;
        inside.y = 190; // the zone is centred on (120, 172); y is the balloon's bottom
        outside.y = 60;
        ss.state[0] = 500;
        ss.state[4] = 5; // a combo
        GameDriver.key('4', 1); // the number of the balloon outside the zone
        // The wrong number costs 50 plus the frame's 3 and clears the combo in state[4].
        assertEquals(500 - 50 - 3, ss.state[0]);
        assertEquals(0, ss.state[4]);
        assertEquals(2, outside.state);
        GameDriver.key(GameDriver.SOFT_RIGHT, 1); // no answer
        // SOFT_RIGHT costs only another frame's 3.
        assertEquals(500 - 50 - 6, ss.state[0]);
        GameDriver.key('3', 1);
        assertEquals(1, inside.state);
        assertEquals(10, ss.state[1]);
        // The right number pops the inside balloon, scores 10 and adds 160 time.
        assertEquals(500 - 50 - 6 + 160 - 3, ss.state[0]);
        ss.state[0] = 0;
        GameDriver.until(() -> GameCanvas.currentState == 88, 2);
        assertEquals(10, GameCanvas.playerStats[15][0]);
    }
}
