/*
 * Plays the menu screens of the shared GameCanvas with keys and checks state numbers, selection
 * indices and byte 0 of record 1 in Game1 after each step; the last test uses TextPanel on its
 * own. menuEntry is the common way in: it asks for the main menu, which opens on entry 2, then
 * presses down to the wanted entry. The canvas is not reset between tests, so each one sets the
 * fields it depends on, such as musicLevel and unlockFlags, before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: the sound prompt, title, main menu and its entries, settings, help and about, the pause
 * dialog, and TextPanel's paging, played with keys through GameCanvas.
 */
public class MenuScreensTest {

    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = GameDriver.startFramed();
    }

    /** Opens the main menu (on entry 2) and moves down to entry. */
    static void menuEntry(int entry) throws Exception {
        GameCanvas.nextState = -4;
        GameDriver.frames(2);
        // Entries run from 2 to 8, one down press per step.
        for (int i = 2; i < entry; i++) {
            GameDriver.key(GameDriver.DOWN, 1);
        }
        // Checking here catches a menu that did not open on entry 2.
        assertEquals(entry, c.menuIndex);
    }

    @Test
    public void soundPromptNoIsSavedAndTitleOpensMenu() throws Exception {
        GameCanvas.nextState = -11;
        // -11 is the sound prompt; twelve frames run before the first key.
        GameDriver.frames(12);
        GameDriver.key(GameDriver.DOWN, 1);
        // Down picks No, and fire confirms it: state 0 follows, with music 0 saved.
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(0, GameCanvas.currentState);
        assertEquals(0, c.musicLevel);
        assertEquals(0, GameCanvas.saveStore.read("Game1", 1)[0]);
        // Right on state 0 opens the main menu on entry 2.
        GameDriver.key(GameDriver.RIGHT, 2);
        assertEquals(-4, GameCanvas.currentState);
        assertEquals(2, c.menuIndex);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
        // {entry, screen, back key}: leaderboard, settings, help, about, quit prompt, more games.
        int[][] entries = {{3, -15, -7}, {4, 2, -5}, {5, 1, -7}, {6, -8, -7}, {7, -20, -7}, {8, -22, -7}};
        for (int i = 0; i < entries.length; i++) {
            menuEntry(entries[i][0]);
            // Fire is held for eight frames so the screen has time to open before the check.
            GameDriver.key(GameDriver.FIRE, 8);
            assertEquals(entries[i][1], GameCanvas.currentState);
            GameDriver.key(entries[i][2], 8);
            assertEquals(-4, GameCanvas.currentState);
        }
        // Up from the first entry wraps to the last; down from the last wraps to New game.
        menuEntry(2);
        GameDriver.key(GameDriver.UP, 1);
        // Up from entry 2 wraps to 8, and down from 8 wraps back.
        assertEquals(8, c.menuIndex);
        GameDriver.key(GameDriver.DOWN, 1);
        assertEquals(2, c.menuIndex);
        // New game: the intro story the first time, the area map once it was seen.
        c.unlockFlags[0] = 0;
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-19, GameCanvas.currentState);
        assertEquals(0, c.storyIndex);
        c.unlockFlags[0] = 1;
        menuEntry(2);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-17, GameCanvas.currentState);
    }

    @Test
    public void settingsSwitchMusicAndVolumeAndSaveThem() throws Exception {
        c.musicLevel = 0;
        c.volumeLevel = 0;
        menuEntry(4);
        GameDriver.key(GameDriver.FIRE, 2);
        // Right on the music row turns music on at level 1.
        GameDriver.key(GameDriver.RIGHT, 1);
        assertEquals(1, c.musicLevel);
        GameDriver.key(GameDriver.DOWN, 1);
        // Twelve presses show that volume stops at 10.
        for (int i = 0; i < 12; i++) {
            GameDriver.key(GameDriver.RIGHT, 1);
        }
        assertEquals(10, c.volumeLevel);
        GameDriver.key(GameDriver.LEFT, 1);
        GameDriver.key(GameDriver.SOFT_LEFT, 2);
        assertEquals(-4, GameCanvas.currentState);
        // Left brings volume to 9 and the left soft key saves and leaves; with music on,
        // musicLevel takes the volume, so 9 is kept.
        assertEquals(9, c.musicLevel);
        assertEquals(9, GameCanvas.saveStore.read("Game1", 1)[0]);
        // Back in, the volume starts at the saved level; music off is saved as 0.
        menuEntry(4);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(9, c.volumeLevel);
        // Left on the music row turns music off, and fire then saves musicLevel 0.
        GameDriver.key(GameDriver.LEFT, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(0, c.musicLevel);
        assertEquals(0, GameCanvas.saveStore.read("Game1", 1)[0]);
    }

    @Test
    public void helpPagesItsTextAndAboutShowsOnePage() throws Exception {
        String help = GameStrings.challengeIntroText;
        // A text one line taller than the panel forces at least two help pages; it is restored in
        // finally because the string is static and shared.
        GameStrings.challengeIntroText = GameDriver.lines(261); // the help panel is 260 high
        try {
            menuEntry(5);
            GameDriver.key(GameDriver.FIRE, 2);
        } finally {
            GameStrings.challengeIntroText = help;
        }
        assertEquals(1, GameCanvas.currentState);
        int pages = c.dialogBox.pageCount();
        assertTrue(pages > 1);
        GameDriver.key(GameDriver.DOWN, 1);
        assertEquals(1, c.pageIndex);
        // A press for every page shows that down stops on the last page.
        for (int i = 0; i < pages; i++) {
            GameDriver.key(GameDriver.DOWN, 1);
        }
        assertEquals(pages - 1, c.pageIndex);
        GameDriver.key(GameDriver.UP, 1);
        assertEquals(pages - 2, c.pageIndex);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        menuEntry(6);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-8, GameCanvas.currentState);
        // About fits on one page, so down leaves pageIndex at 0.
        assertEquals(1, c.dialogBox.pageCount());
        GameDriver.key(GameDriver.DOWN, 1);
        assertEquals(0, c.pageIndex);
    }

    @Test
    public void pauseDialogOnHideOrIdleClosesOnlyWithLeftSoftKey() throws Exception {
        // The leaderboard serves as an ordinary screen to pause on.
        menuEntry(3);
        GameDriver.key(GameDriver.FIRE, 2);
        // hideNotify sets paused, and showNotify clears it but leaves the pause dialog open.
        c.hideNotify();
        assertTrue(c.paused);
        c.showNotify();
        assertFalse(c.paused);
        assertTrue(GameCanvas.dialogOpen);
        // While the dialog is open, frameCounter does not advance, and neither fire nor the right
        // soft key closes the dialog or changes state.
        int frame = GameCanvas.frameCounter;
        GameDriver.key(GameDriver.FIRE, 2);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(frame, GameCanvas.frameCounter);
        assertEquals(-15, GameCanvas.currentState);
        // Only the left soft key closes the dialog, and the screen underneath is unchanged.
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(-15, GameCanvas.currentState);
        // Idle: 450 frames without a key open the same dialog.
        GameDriver.frames(455);
        assertTrue(GameCanvas.dialogOpen);
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(-15, GameCanvas.currentState);
    }

    @Test
    public void textPanelWrapsBreaksAndPages() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight();
        TextPanel panel = new TextPanel();
        // One line per page, so pageCount counts lines. setText may come before setSize.
        panel.setText("a/nb/nc");
        panel.setSize(100, line);
        assertEquals(3, panel.pageCount());
        panel.setText("1\u5143/\u6761");
        // A slash that is not followed by n does not break the line: 1 page.
        assertEquals(1, panel.pageCount());
        panel.setSize(5 * font.charWidth('\u5b57'), line);
        panel.setText("\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57");
        // Five characters fit per line, so 16 wrap into 5, 5, 5 and 1: 4 pages.
        assertEquals(4, panel.pageCount());
        panel.setSize(5 * font.charWidth('\u5b57'), 2 * line + line / 2);
        // A height of two and a half lines holds two whole lines per page, so the same 4 lines
        // take 2 pages.
        assertEquals(2, panel.pageCount());
        panel.setText("");
        // Empty text still counts as one page.
        assertEquals(1, panel.pageCount());
    }
}
