/*
 * Plays the mini-games of stages 5 to 8 on one canvas and StageScreen that all tests share, built
 * once before any test runs. Each test first calls startStage, then sets sprites or state slots to
 * build a situation, steps frames or sends keys through GameDriver, and checks the slots the game
 * writes. A full game ends in giveUpAndSeeResults, which waits for the revive offer (state 88),
 * declines it and waits for the results to count the saved score up. One test sets
 * StageScreen.bonusLevel to 0 so that a score is recorded, then sets it back to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 6: the mini-games of stages 5-8 (states 51-54), started from a stage detail and played
 * through GameCanvas's frames and keys, and the rules they rest on.
 */
public class GamesFiveToEightTest {

    static GameCanvas canvas;
    static StageScreen s;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // startFramed has to run before toMainMenu, and battleScreen is only read once the menu is
        // reached.
        canvas = GameDriver.startFramed();
        GameDriver.toMainMenu();
        s = GameCanvas.battleScreen;
    }

    /** The game has ended by its own rule: the revive offer, then give up, and the results count up the score. */
    static void giveUpAndSeeResults() throws Exception {
        GameDriver.until(() -> GameCanvas.currentState == 88, 3000);
        // Read before declining, because the results count savedScore down to 0 while shownScore
        // counts up.
        int score = s.savedScore;
        // DOWN moves off the first entry of the revive offer; FIRE then gives up, which opens
        // results state 42.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(42, s.currentState);
        // The count-up is over once the phase is past 54 and savedScore is drained; shownScore
        // must then equal what was saved.
        GameDriver.until(() -> s.resultsPhase > 54 && s.savedScore == 0, 300);
        assertEquals(score, s.shownScore);
    }

    /** Clears every sprite but the player (51, 53) and puts def at the player's place. */
    static Sprite placeOnPlayer(int def, int kind) {
        // Starts at 1 so that sprite 0, the player, keeps running.
        for (int i = 1; i < s.sprites.length; i++) {
            s.sprites[i].state = 0;
        }
        Sprite p = s.sprites[1];
        p.state = 2;
        p.value = def;
        p.kind = kind;
        p.mode = 0;
        p.anim = 2;
        // Sharing the player's position makes the next frame's contact check hit this sprite.
        p.x = s.sprites[0].x;
        p.y = s.sprites[0].y;
        return p;
    }

    @Test
    public void game51FloatsWhileHeldAndEndsWhenTimeRunsOut() throws Exception {
        GameDriver.startStage(5);
        GameDriver.frames(10);
        // Five frames pass between these two reads.
        int y = s.sprites[0].y;
        canvas.keyPressed(GameDriver.FIRE);
        GameDriver.frames(12);
        // A negative state[1] while FIRE is held goes with the player rising; after release it
        // turns positive and the player sinks.
        assertTrue(s.sprites[0].y < y && s.state[1] < 0);
        canvas.keyReleased(GameDriver.FIRE);
        y = s.sprites[0].y;
        GameDriver.frames(30);
        assertTrue(s.sprites[0].y > y && s.state[1] > 0);
        giveUpAndSeeResults();
    }

    @Test
    public void game51FishGiveScoreAndTimePredatorsCostTime() throws Exception {
        GameDriver.startStage(5);
        // state[3] is the time here; it starts at 500 so the bonus is not clipped, and state[1] is
        // reset before each contact.
        s.state[3] = 500;
        s.state[1] = 0;
        Sprite fish = placeOnPlayer(30, 0);
        GameDriver.frames(1);
        // A fish (def 30, kind 0) gives 10 points and 65 time; the frame's own drain of 4 brings
        // 500 to 561.
        assertEquals(10, s.state[2]);
        assertEquals(500 + 65 - 4, s.state[3]);
        assertEquals(1, fish.state);
        s.state[3] = 500;
        s.state[1] = 0;
        Sprite shark = placeOnPlayer(33, 9);
        GameDriver.frames(1);
        // A shark (def 33, kind 9) costs 150 and stays in play (state 2), while an eaten fish goes
        // to state 1.
        assertEquals(500 - 150 - 4, s.state[3]);
        assertEquals(2, shark.state);
        // The hit flicker, and then the shield, keep further contact harmless.
        s.state[1] = 0;
        shark.y = s.sprites[0].y;
        GameDriver.frames(1);
        // Only 8 has been drained, two frames of 4, so this second contact cost nothing.
        assertEquals(500 - 150 - 8, s.state[3]);
        s.state[1] = 0;
        shark.y = s.sprites[0].y;
        // With the flicker slot cleared, the shield in state[5] is the only thing left to block
        // this hit.
        s.state[4] = 0;
        s.state[5] = 50;
        GameDriver.frames(1);
        assertEquals(500 - 150 - 12, s.state[3]);
    }

    @Test
    public void game52TypedNumberCatchesGullAndEndsWhenTimeRunsOut() throws Exception {
        GameDriver.startStage(6);
        // sprite 0's kind is the number to type once the gull is in play (state 2).
        GameDriver.until(() -> s.sprites[0].state == 2, 20);
        String number = String.valueOf(s.sprites[0].kind);
        for (int i = 0; i < number.length(); i++) {
            GameDriver.key(number.charAt(i), 1);
        }
        // mode 8 marks the gull as caught and falling; each catch scores 70.
        assertEquals(8, s.sprites[0].mode);
        assertEquals(70, s.state[2]);
        // 0 starts no number: each costs time until it runs out.
        GameDriver.until(() -> {
            GameDriver.key('0');
            // nextState is polled because the switch to 88 only takes effect on a later frame.
            return GameCanvas.nextState == 88;
        }, 200);
        assertEquals(70, s.savedScore);
        giveUpAndSeeResults();
    }

    @Test
    public void game52DigitsCountOnlyInTheShownOrder() throws Exception {
        GameDriver.startStage(6);
        for (int i = 0; i < s.sprites.length; i++) {
            s.sprites[i].state = 0;
        }
        Sprite gull = s.sprites[1];
        gull.state = 2;
        gull.kind = 123;
        gull.mode = 7;
        gull.speed = 0;
        gull.x = 120;
        gull.setAnim(6);
        // state[8] is -1 before any correct first digit; a wrong digit puts it back to -1.
        s.state[8] = -1;
        s.state[9] = 0;
        s.state[1] = 1;
        s.state[10] = 0;
        s.state[3] = 900;
        GameDriver.key('2', 1);
        // '2' is not the first digit of 123: it costs 210, and one frame has drained 1.
        assertEquals(900 - 1 - 210, s.state[3]);
        GameDriver.frames(5);
        GameDriver.key('1');
        GameDriver.key('3', 1);
        assertEquals(-1, s.state[8]);
        // '1' then '3' skips the 2 and costs 190; after seven frames, 7 in all has been drained.
        assertEquals(900 - 7 - 210 - 190, s.state[3]);
        GameDriver.frames(10);
        GameDriver.key('1');
        GameDriver.key('2');
        GameDriver.key('3', 1);
        assertEquals(8, gull.mode);
        assertEquals(13, gull.anim);
        assertEquals(70, s.state[2]);
        // Typing 1, 2, 3 in order catches the gull (anim 13) and adds 100 time; 18 has been
        // drained by now.
        assertEquals(900 - 18 - 210 - 190 + 100, s.state[3]);
        GameDriver.key('1');
        GameDriver.key('2');
        GameDriver.key('3', 1);
        assertEquals(70, s.state[2]); // the falling gull is not typed again
    }

    @Test
    public void game53MovesWithHeldKeysAndEndsWhenLifeRunsOut() throws Exception {
        GameDriver.startStage(7);
        int x = s.sprites[0].x;
        canvas.keyPressed(GameDriver.LEFT);
        GameDriver.frames(4);
        // 20 px over 4 frames means 5 px for each frame LEFT is held.
        assertEquals(x - 20, s.sprites[0].x);
        canvas.keyReleased(GameDriver.LEFT);
        GameDriver.frames(2);
        assertEquals(x - 20, s.sprites[0].x);
        giveUpAndSeeResults();
    }

    @Test
    public void game53HeldKeysAndTheirReleaseOnResume() throws Exception {
        GameDriver.startStage(7);
        int x = s.sprites[0].x;
        canvas.keyPressed(GameDriver.RIGHT);
        GameDriver.frames(2);
        // The opposite key pressed later wins, and its release gives the move back.
        canvas.keyPressed(GameDriver.LEFT);
        GameDriver.frames(1);
        // Two frames of RIGHT give +10 and one frame of LEFT gives -5, so the net is +5.
        assertEquals(x + 5, s.sprites[0].x);
        canvas.keyReleased(GameDriver.LEFT);
        GameDriver.frames(1);
        // With LEFT released, the still-held RIGHT moves again: +5.
        assertEquals(x + 10, s.sprites[0].x);
        // Pause with RIGHT still held; its release is lost in the menu, and resuming lets it go.
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        // SOFT_LEFT pauses the game into state -4.
        assertEquals(-4, GameCanvas.currentState);
        canvas.keyReleased(GameDriver.RIGHT);
        GameDriver.frames(6);
        // The pause menu's cursor stands at index 1 by then, and FIRE picks that entry.
        assertEquals(1, canvas.menuIndex);
        GameDriver.key(GameDriver.FIRE, 3);
        // State -5 is the running game again; x has not moved, so RIGHT no longer counts as held.
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(x + 10, s.sprites[0].x);
    }

    @Test
    public void game53PiranhasCostLifeUnlessShielded() throws Exception {
        GameDriver.startStage(7);
        placeOnPlayer(34, 1);
        GameDriver.frames(1);
        // state[12] is this game's life: a piranha (def 34, kind 1) takes 350 of 1000.
        assertEquals(1000 - 350, s.state[12]);
        GameDriver.frames(1);
        // The next frame still overlaps but costs nothing during the hit flicker.
        assertEquals(1000 - 350, s.state[12]);
        s.state[4] = 0;
        s.state[10] = 50;
        GameDriver.frames(1);
        // The shield in state[10] alone keeps this contact harmless.
        assertEquals(1000 - 350, s.state[12]);
    }

    /** Waits for the gulls of game 54 to settle, then puts the odd one at index odd with the cursor top left. */
    static void settleGulls54(int odd) throws Exception {
        // A negative state[15] means the gulls are still moving in.
        GameDriver.until(() -> s.state[15] >= 0, 100);
        s.state[4] = odd;
        s.state[16] = 0;
        s.state[17] = 0;
    }

    @Test
    public void game54PicksTheOddGullAndEndsWhenTimeRunsOut() throws Exception {
        GameDriver.startStage(8);
        settleGulls54(3);
        // From the top left, RIGHT then DOWN reaches index 1 * 2 + 1 = 3, the odd gull.
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE, 1);
        assertEquals(80, s.state[2]);
        // A right pick scores 80 and sets state[15] to -2 while the gulls fly off.
        assertEquals(-2, s.state[15]);
        // The next layout follows once the gulls have flown off.
        GameDriver.until(() -> s.difficulty == 2 && s.state[15] >= 0, 300);
        assertEquals(3, s.state[0]);
        giveUpAndSeeResults();
    }

    @Test
    public void game54OnlyTheOddGullCounts() throws Exception {
        GameDriver.startStage(8);
        settleGulls54(1);
        int time = s.state[3];
        GameDriver.key(GameDriver.FIRE, 1);
        assertEquals(0, s.state[2]);
        // A wrong pick costs 70 time plus the frame's 4 and scores nothing; the layout stays.
        assertEquals(time - 4 - 70, s.state[3]);
        assertTrue(s.state[15] >= 0);
        // The odd gull shows its own frame at its step of the cycle, the others the shared one.
        assertTrue(s.state[6] != s.state[8 + s.state[5]]);
    }

    @Test
    public void game54RegularPlayRecordsTheScoreOnce() throws Exception {
        GameDriver.startStage(8);
        StageScreen.bonusLevel = 0;
        settleGulls54(0);
        GameDriver.key(GameDriver.FIRE, 1);
        // Copied before the game ends so the old best can be found again one row down.
        int[] before = GameCanvas.playerStats[7].clone();
        giveUpAndSeeResults();
        assertEquals(80, GameCanvas.playerStats[7][0]);
        // The new score goes into entry 0 and pushes the previous entry 0 into entry 1.
        assertEquals(before[0], GameCanvas.playerStats[7][1]);
        // Later tests play as bonus runs again.
        StageScreen.bonusLevel = 1;
    }
}
