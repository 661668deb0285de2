/*
 * Runs stages through GameCanvas and its battleScreen, a StageScreen, and checks both state
 * machines. On the canvas, -5 means a stage is running, -4 with inBattle is the pause menu, 88 the
 * revive offer and 99 the purchase prompt. On the screen, 46 is the loading card, 46 + levelIndex
 * is play and 42 is results, and resultsPhase steps through the results. boot leaves the canvas on
 * the area map; openStage forces a slot open and walks from there to the loading card, and play
 * waits out loading and starts the stage. Stage internals are set directly through s.state, whose
 * slots mean different things per stage, and screen checks compare painted pixels with an image's
 * first pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4: a stage's shared flow as GameCanvas and StageScreen join it, driven by keys: detail
 * confirm, loading card, pause menu, game over, revive offer, results and name entry. The vehicles
 * are stage 12 (area 1, second slot, the shell game) and stage 1 (area 2, second slot).
 */
public class StageFlowTest {

    static GameCanvas c;
    static StageScreen s;

    @BeforeClass
    public static void boot() throws Exception {
        c = GameDriver.startFramed();
        // The same StageScreen runs every stage, so state left by one test is still there in the
        // next.
        s = c.battleScreen;
        GameDriver.toMainMenu();
        // Twelve frames each let the story, then the map, open fully before the next key.
        GameDriver.key(GameDriver.FIRE, 12); // new game -> first story
        GameDriver.key(GameDriver.FIRE, 12); // story closed -> area map
        assertEquals(-17, GameCanvas.currentState);
    }

    /** Area map -> the area's stage list -> slot -> detail -> confirm; ends on the loading card. */
    static void openStage(int area, int slot) throws Exception {
        // inBattle is cleared so that the request for -17 reaches the map rather than a running
        // stage.
        GameCanvas.inBattle = false;
        GameCanvas.nextState = -17;
        GameDriver.frames(3);
        c.selectedArea = (byte) area;
        // slotStatus holds two slots per area: area 2, slot 1 is index 3.
        c.slotStatus[(area - 1) * 2 + slot] = 2; // area 1 is open from the start; area 2 is opened here
        GameDriver.key(GameDriver.FIRE, 2);
        // The list opens on the previous selectedSlot, and one down moves it from 0 to 1.
        if (c.selectedSlot != slot) {
            GameDriver.key(GameDriver.DOWN, 1);
        }
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-13, GameCanvas.currentState);
        GameDriver.key(GameDriver.FIRE, 1);
    }

    static void play(int area, int slot) throws Exception {
        openStage(area, slot);
        // Loading takes 20 frames (phase reaches 20); the 21st frame finishes it, so the next key
        // starts play.
        GameDriver.frames(21);
        GameDriver.key(GameDriver.FIRE, 2);
        // Play state is 46 + levelIndex: 58 for stage 12, 47 for stage 1.
        assertEquals(46 + StageScreen.levelIndex, s.currentState);
    }

    /** Stage 12's own fields: all fridges open, the wrong one picked, with this score. */
    static void loseStage12(int score) throws Exception {
        play(1, 1);
        s.state[2] = score;
        s.state[7] = 5;
        s.state[10] = 0;
        // The pick is one past the answer, modulo 3, so it is always wrong: answer 2 gives pick 0.
        s.state[13] = (s.state[12] + 1) % 3;
        GameDriver.frames(2);
        // Two frames take the lost round to the revive offer.
        assertEquals(88, GameCanvas.currentState);
    }

    /** Revive offer: "give up" -> results. */
    static void giveUp() throws Exception {
        // The second option gives up; fire leads to results.
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 1);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(42, s.currentState);
    }

    static int[] shot() {
        Image im = Image.createImage(240, 320);
        c.paint(im.getGraphics());
        int[] rgb = new int[240 * 320];
        im.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int at(int[] shot, int x, int y) {
        // Masking drops alpha so painted pixels compare with the colours from rgb.
        return shot[y * 240 + x] & 0xffffff;
    }

    static int rgb(Image placeholder) {
        int[] p = new int[1];
        placeholder.getRGB(p, 0, 1, 0, 0, 1, 1);
        // The top-left pixel stands for the image's colour, so a match shows where that image was
        // drawn.
        return p[0] & 0xffffff;
    }

    static int count(int[] shot, int colour) {
        int n = 0;
        for (int i = 0; i < shot.length; i++) {
            n += (shot[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    public void detailConfirmShowsLoadingCardAndAnyKeyStartsTheGame() throws Exception {
        openStage(1, 1);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(46, s.currentState);
        assertEquals(12, StageScreen.levelIndex);
        // Keys are ignored until loading is done.
        GameDriver.key(GameDriver.FIRE, 1); // ignored until loading is done
        assertEquals(46, s.currentState);
        GameDriver.frames(20);
        assertEquals(20, s.phase);
        int[] shot = shot();
        assertEquals(rgb(s.badgeImage), at(shot, 95, 74)); // target stars
        assertEquals(65509, at(shot, 15, 288)); // the full bar
        int shown = 0;
        for (int i = 0; i < 8; i++) {
            GameDriver.frames(1);
            shown += at(shot(), 50, 283) == rgb(s.pressImage) ? 1 : 0;
        }
        // Counted over 8 consecutive frames against the pressImage colour.
        assertEquals(4, shown); // "press" blinks 4 frames of 8
        // Any key starts play once loading is done: 58 for stage 12.
        GameDriver.key(GameDriver.RIGHT, 1);
        assertEquals(58, s.currentState);
        assertEquals(1, s.state[7]); // the shell game waits for its first round
    }

    @Test
    public void leftSoftKeyPausesAndResumeReleasesHeldKeys() throws Exception {
        play(2, 1);
        assertEquals(47, s.currentState);
        // Pressed but not released, so the stage sees fire as held.
        c.keyPressed(GameDriver.FIRE); // held: the beam rises
        GameDriver.frames(1);
        assertEquals(13, s.state[12]);
        GameDriver.key(GameDriver.SOFT_LEFT, 6);
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(GameCanvas.inBattle);
        // A release that happens in the pause menu is not passed on, so state[12] stays 13.
        c.keyReleased(GameDriver.FIRE); // let go in the pause menu: the game does not see it
        GameDriver.frames(1);
        assertEquals(13, s.state[12]);
        int gauge = s.state[18];
        GameDriver.key(GameDriver.SOFT_LEFT, 2); // resume
        assertEquals(-5, GameCanvas.currentState);
        // Resume clears held keys (state[12] back to 0), and state[18] falling shows play goes on.
        assertEquals(0, s.state[12]);
        assertTrue(s.state[18] < gauge); // the game runs on
    }

    @Test
    public void pauseMenuOptionsHelpAndQuitToStageList() throws Exception {
        play(1, 1);
        GameDriver.key(GameDriver.SOFT_LEFT, 6);
        // Pause menu: one down reaches options, and fire on options returns to the pause menu.
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(2, GameCanvas.currentState); // options
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-4, GameCanvas.currentState);
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(1, GameCanvas.currentState); // help: this stage's description
        // The text field is private, so reflection reads what the help panel holds.
        Field text = TextPanel.class.getDeclaredField("text");
        text.setAccessible(true);
        // Stage 12's text is [2][3]: (12 - 1) / 4 = 2 and (12 - 1) % 4 = 3.
        assertEquals(GameStrings.gameHelpTexts[2][3], text.get(c.dialogBox));
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-6, GameCanvas.currentState); // quit?
        // The first option of the quit prompt leaves for the stage list and ends the battle.
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-18, GameCanvas.currentState);
        assertFalse(GameCanvas.inBattle);
    }

    @Test
    public void gameOverResultsNameEntrySavedAndShownInLeaderboard() throws Exception {
        loseStage12(700); // above stage 12's bronze 600
        giveUp();
        GameDriver.frames(45);
        // After 45 frames the shown score is still counting up, and 30 more bring it to 700.
        assertTrue(s.shownScore > 0 && s.shownScore < 700); // counting up
        GameDriver.frames(30);
        assertEquals(700, s.shownScore);
        assertTrue(count(shot(), rgb(s.bigMarker)) > 0); // rating star
        int sparkles = 0;
        for (int i = 0; i < 10; i++) {
            GameDriver.frames(1);
            sparkles += count(shot(), rgb(s.effectImage));
        }
        assertTrue(sparkles > 0);
        GameDriver.key(GameDriver.FIRE, 8);
        // A trophy score opens name entry at phase 300.
        assertEquals(300, s.resultsPhase); // name entry
        // Key codes are character codes: 52 is '4' and 51 is '3'; repeated presses cycle through a
        // key's letters.
        GameDriver.key(52, 1); // '4': G
        GameDriver.key(52, 1); // '4' again: H
        GameDriver.key(GameDriver.FIRE, 1); // next letter
        GameDriver.key(51, 1); // '3': D
        GameDriver.key(GameDriver.SOFT_RIGHT, 1); // backspace
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        // The backspace removes D, and the left soft key moves on to phase 400 with the name "H".
        assertEquals(400, s.resultsPhase);
        assertEquals("H", s.inputText);
        GameDriver.key(GameDriver.SOFT_LEFT, 1); // confirm the name
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 2); // map
        assertEquals(-17, GameCanvas.currentState);
        // A stage's record is its playerStats row + 3: stage 12 uses row 27 and record 30. It
        // holds three names, then three ints, and bronze is the third of each.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read("Game1", 12 + 18)));
        in.readUTF();
        in.readUTF();
        assertEquals("H", in.readUTF());
        in.readInt();
        in.readInt();
        assertEquals(700, in.readInt());
        GameDriver.key(GameDriver.SOFT_RIGHT, 2); // main menu
        GameDriver.key(GameDriver.DOWN, 1);
        // The leaderboard opens on the stage last played, and fire opens its detail.
        GameDriver.key(GameDriver.FIRE, 2); // leaderboard, on the stage last played
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-16, GameCanvas.currentState);
        int id = LevelTable.stageGrid[c.selectedRow][c.selectedCol];
        assertEquals(12, id);
        assertEquals("H", GameCanvas.ownerNames[id - 1][2]);
        assertEquals(700, GameCanvas.playerStats[id + 15][2]);
    }

    /** Score under bronze: no trophy, so confirm goes straight to play again / map. */
    static void resultsWithoutTrophy() throws Exception {
        loseStage12(100);
        giveUp();
        GameDriver.frames(60);
        GameDriver.key(GameDriver.FIRE, 8);
        // Below bronze, fire skips name entry and goes straight to phase 200.
        assertEquals(200, s.resultsPhase);
    }

    @Test
    public void playAgainRestartsTheStage() throws Exception {
        resultsWithoutTrophy();
        // The first option, play again, restarts stage 12 from its first round with score 0.
        GameDriver.key(GameDriver.FIRE, 1);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(58, s.currentState);
        assertEquals(0, s.state[2]);
        assertEquals(1, s.state[7]);
    }

    @Test
    public void mapReturnsToAreaMap() throws Exception {
        resultsWithoutTrophy();
        // The second option returns to the map and ends the battle.
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-17, GameCanvas.currentState);
        assertFalse(GameCanvas.inBattle);
    }

    @Test
    public void smsReviveUnpaidShowsFailure() throws Exception {
        loseStage12(100);
        // Fire on the revive offer opens the purchase prompt.
        GameDriver.key(GameDriver.FIRE, 2); // revive now
        assertEquals(99, GameCanvas.currentState);
        GameDriver.key(GameDriver.SOFT_LEFT, 2); // send
        assertEquals(99, GameCanvas.currentState);
        Field text = TextPanel.class.getDeclaredField("text");
        text.setAccessible(true);
        // The failed send replaces textBox's text instead of leaving the prompt.
        assertEquals("\u8d2d\u4e70\u5931\u8d25\uff01", text.get(c.textBox));
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        // Back from the prompt returns to the revive offer, still open, so the lost stage can be
        // given up.
        assertEquals(88, GameCanvas.currentState);
        giveUp();
    }

    @Test
    public void levelUpBannerAndFloatingScoresShow() throws Exception {
        play(2, 1);
        // Setting state[16] to 100 with state[17] at 0 wraps stage 1's progress on the next frame.
        s.state[16] = 100; // stage 1's progress wraps: the level-up banner
        s.state[17] = 0;
        GameDriver.frames(1);
        assertEquals(rgb(s.levelUpImage), at(shot(), 120, 150));
        GameDriver.frames(25);
        // The banner is gone 25 frames later.
        assertTrue(at(shot(), 120, 150) != rgb(s.levelUpImage));
        s.state[5] = s.state[6] = s.state[7] = 4; // three alike in the queue
        int score = s.state[13];
        GameDriver.key(GameDriver.FIRE, 1); // fire released: the run clears
        // Three equal entries cleared on release raise the score in state[13].
        assertTrue(s.state[13] > score);
        int withScores = count(shot(), rgb(s.digitFont));
        // Clearing the effects marked active 2 removes the floating scores, so fewer pixels match
        // the digit font.
        for (int i = 0; i < s.effectCount; i++) {
            if (s.effects[i].active == 2) {
                s.effects[i].active = 0;
            }
        }
        assertTrue(withScores > count(shot(), rgb(s.digitFont)));
    }
}
