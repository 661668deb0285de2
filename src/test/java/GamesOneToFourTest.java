import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5: the mini-games of stages 1-4 (StageScreen states 47-50), run frame by frame.
 */
public class GamesOneToFourTest {

    private static GameCanvas canvas;
    private static StageScreen ss;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = GameDriver.start();
        GameDriver.waitForState(-11, 8000);
        GameDriver.waitFor("the sound prompt to settle", () -> canvas.titleTimer == 0, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 3000);
        GameDriver.takeOverFrames();
        ss = GameCanvas.battleScreen;
    }

    /** Runs n frames, keeping the idle pause away. */
    private static void run(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            canvas.idleTicks = 0;
            GameDriver.frames(1);
        }
    }

    /** Starts stage id as the stage-detail confirm does, loads it and passes its press-key page. */
    private static void startStage(int id) throws Exception {
        GameCanvas.inWorldMap = false;
        GameCanvas.nextState = -4;
        run(1);
        StageScreen.bonusLevel = 1;
        StageScreen.levelIndex = id;
        ss.lastKey = 46;
        GameCanvas.nextState = -5;
        run(25);
        assertEquals(46, ss.currentState);
        GameDriver.key(GameDriver.FIRE);
        run(1);
        assertEquals(46 + id, ss.currentState);
    }

    @Test
    public void explore() throws Exception {
        startStage(4);
        Sprite p = ss.sprites[0];
        for (int f = 0; f < 120; f++) {
            if (f == 10) canvas.keyPressed(GameDriver.RIGHT);
            if (f == 30) canvas.keyReleased(GameDriver.RIGHT);
            if (f == 40 || f == 70 || f == 100) { while (ss.state[8] != 0) run(1); GameDriver.key(GameDriver.FIRE); }
            run(1);
            System.err.println("F " + f + " x " + p.x + " y " + p.y + " mode " + p.mode + " anim " + p.anim + " st " + p.state + " vy " + ss.state[0] + " vx " + ss.state[1] + " air " + ss.state[8] + " pow " + ss.state[4] + " gs " + GameCanvas.currentState);
        }
    }
}
