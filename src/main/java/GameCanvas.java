/*
 * Runs the whole game on one canvas with fixed 240 by 320 coordinates, and each screen is an
 * integer state code. Each pass of run() first drains the queued key events into the current
 * screen's handler. unloadState then frees the old screen's images, enterState initialises the
 * screen named by nextState and copies it into currentState, updateFrame ticks that screen, and
 * the canvas repaints and waits out the frame delay. Code asks for a new screen only by writing
 * nextState, so any change takes effect on the next pass. battleScreen, inBattle, playerStats and
 * ownerNames are static fields shared with the battle, so the pause, settings, help and quit
 * screens can draw over a frozen battle. Progress persists through saveSlot and loadSlot, and
 * stage rewards or a revive can be bought through an SMS send prompt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key callbacks arrive on the platform event thread, while run() executes on whatever thread runs
 * this Runnable. keyPressed, keyReleased and processKeys are synchronized on this canvas, so the
 * key queue is handed over whole. The screen fields themselves are read and written by both
 * threads without a lock.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Supplies the application properties (MG_PRODUCTS, MG_Impl, MicroEdition-Profile), the
     * platformRequest used by the exit screen, and the destroyApp call made when the game quits.
     */
    private MainMIDlet midlet;
    /**
     * Minimum frame length in milliseconds. run yields until more than this many have passed since
     * the frame began, then sleeps 10 ms more. The intro sets 30 and the sound prompt 50 while
     * they animate. releaseIntro, tickBars, tickSoundPrompt and releaseSoundPrompt set 100, so
     * after start-up a frame with little work takes at least about 111 ms.
     */
    public static int frameDelay = 70;
    /**
     * Selects the glyph tables given to the fonts and the language prefix of localised images such
     * as the title prompt and the level-up banner. initLoading sets it to 0 before any font is
     * loaded.
     */
    public static byte languageIndex = 0;
    /**
     * run loops while this is set. stop clears it, and the loop then ends at its next check.
     */
    public boolean running;
    /**
     * hideNotify sets this and showNotify clears it. While it is set, each pass of run skips the
     * whole frame: no keys, no state change, no tick and no paint.
     */
    public boolean paused;
    /**
     * Counts updateFrame ticks and drives frame-based animation, mostly as frameCounter % 8 / 2,
     * which steps 0, 1, 2, 3 and changes every second frame. It is not advanced while a pause or
     * idle message is up, so animations freeze then.
     */
    public static int frameCounter;
    /**
     * Tick counter shared by the logo screen -2, which loads the logo at 0 and leaves at 20, and
     * the intro -9, which counts its hold after the bar has passed.
     */
    public static int logoFrame;
    private Image logoImage;
    private Image[] titleImages;
    public Image icon1Image;
    public Image uiImage;
    public Image icon2Image;
    public Image menu6Image;
    public Image bigStarImage;
    public Image[] menuImages;
    public Image[] iconImages;
    public Image frameImage;
    public Image smallStarImage;
    /**
     * Screen requested by game code. Handlers only write this field; unloadState and enterState
     * act on it at the start of the next frame. Writing the current value again changes nothing.
     */
    public static int nextState;
    /**
     * Screen whose key handler, tick and paint are active. It starts at -1 while nextState starts
     * at -2, so the first frame sees a change, finds no init for -2, and makes the logo screen
     * current.
     */
    public static int currentState;
    /**
     * AppState instance used here only to load images by name. It is created in the constructor
     * before the first loadImage call.
     */
    public static AppState resourceLoader;
    /**
     * The one battle object, shared with the static battle helpers. The constructor builds it, and
     * clearBattle drops it only while no battle is running.
     */
    public static StageScreen battleScreen;
    /**
     * Panel used by the confirm, story, stage help, text page and sound prompt screens. Loading
     * step 4 creates it, so no screen before the sound prompt may use it.
     */
    public TextPanel dialogBox;
    /**
     * Panel that shows the pause and idle message. It stays null until loading step 4, and until
     * then hideNotify shows no message.
     */
    public TextPanel messageBox;
    /**
     * 1-based row of the main menu or of the pause menu, depending on inBattle.
     */
    public int menuIndex = 1;
    /**
     * Music player. resetSound, showNotify and the idle path release the old player and install a
     * new SoundPlayer(1, 3), so any loaded track must be loaded again afterwards.
     */
    public static SoundPlayer soundPlayer;
    public static SaveStore saveStore;
    /**
     * Read position in keyQueue while processKeys drains it.
     */
    private int keyIndex;
    /**
     * Number of events queued since the last processKeys. The callbacks add an event only while
     * this is below 5, so a sixth event in one frame is lost. processKeys resets it to 0.
     */
    private int keyQueueSize;
    /**
     * Five slots of [kind, action]; kind 1 is a press and 2 a release, and action is
     * KeyMap.toAction of the raw key code.
     */
    private int[][] keyQueue;
    /**
     * Cursor of the revive offer and quit prompt; true when the first option is chosen.
     */
    public boolean yesSelected;
    /**
     * Whether music is taken to be playing. Music starts only when this is false, and it is
     * stopped and closed only when this is true. The sound prompt -11 also uses it as its yes or
     * no cursor until a choice is confirmed.
     */
    public boolean soundActive;
    /**
     * Music setting saved in slot 1: 0 means off, and 1..10 is the playback volume. Turning music
     * on in settings sets it to 1 until confirm copies volumeLevel in. Confirming yes at the sound
     * prompt makes it 6 when it was 0.
     */
    public byte musicLevel;
    /**
     * Set by startGame and cleared when the battle is left through the quit prompt or the revive
     * purchase. While it is set, the menu, settings and text screens draw as panels over
     * battleScreen, and startGame does not rebuild the battle.
     */
    public static boolean inBattle;
    /**
     * Time the current frame started; the wait at the end of run measures from it, so the time
     * spent on work counts toward the frame.
     */
    private static long frameStartTime;
    /**
     * Score table of 32 rows of three ints. Rows 16..31 hold each stage's three record values,
     * highest first, and are compared with LevelTable.thresholds for the three tiers. The
     * constructor seeds them from that table. Rows 0..15 are stored through save slots 3..18.
     */
    public static int[][] playerStats = new int[32][3];
    /**
     * Holder name for each stage and tier, in row stage id - 1. "COM " marks a tier still held by
     * the default, and a tier counts as earned only when its record reaches the threshold and its
     * holder is not "COM ".
     */
    public static String[][] ownerNames = new String[16][3];
    /**
     * Name written to save slot 1 together with musicLevel.
     */
    public static String saveName = "";
    /**
     * Saved in slot 2. Entries 0..7 mark that the story of area 1..8 has been seen, and entry 8
     * marks that the all-gold screen has been shown.
     */
    public byte[] unlockFlags = new byte[9];
    public static ImageDrawer smallFont;
    public static ImageDrawer largeFont;
    public static ImageDrawer numberFont;
    /**
     * Set when a pause or idle message stopped the music. While it is set, paint shows only
     * messageBox and updateFrame does nothing. The key that closes the message restarts the music.
     */
    public static boolean showingPauseDialog = false;
    /**
     * Set while the pause or idle message is up. updateFrame returns at once, paint shows only
     * messageBox, and only action 10 closes it.
     */
    public static boolean dialogOpen = false;
    /**
     * showNotify restores music and clears the dialog flags only while this is set, and then
     * clears it.
     */
    public boolean needResume;
    /**
     * When set, run starts the next frame at once, with no frame wait and no 10 ms sleep.
     */
    public boolean skipFrameWait;
    /**
     * Ten particle slots. Each slot is null or an int[count][5] holding x, y, dx, dy and remaining
     * life. The all-gold screen uses slots 0..4 for confetti and 5..9 for sparks, and initMenu
     * frees every slot.
     */
    public int[][][] particles;
    /**
     * Frames since the last key press. keyPressed resets it, and above 450 updateFrame opens the
     * idle message.
     */
    public int idleTicks;
    /**
     * Set by every paint of the revive offer 88 and cleared by its key handler. If a message opens
     * over the offer, closing the message requests 88 again instead of resuming the battle.
     */
    private boolean reviveOfferShown;
    public Image pauseMenuImage;
    /**
     * Panel animation phase: 0..4 while opening, 5 open and waiting for keys, 6..10 while closing.
     * Key handlers act only at 5, and tickConfirm acts when the phase reaches 10.
     */
    public int transitionStep;
    /**
     * Opening style passed to RandomUtil.drawPanelTransition and used to grow the text clip: 1
     * grows vertically, 2 horizontally, 3 in both directions.
     */
    public int animStyle;
    /**
     * Index into GameStrings.confirmMessages, which also picks what tickConfirm does on confirm: 0
     * wipes progress and 1 exits the game.
     */
    public byte confirmAction;
    /**
     * Answer given in the confirm panel: 0 to cancel, 1 to confirm.
     */
    public byte choice;
    /**
     * Story shown by the story screen -19; the story of area n has index n - 1.
     */
    public byte storyIndex;
    public Image allGoldImage;
    public Image allGoldTitleImage;
    /**
     * Area map layers. Index 0 is the base map, index i from 1 to 7 is the overlay of area i + 1,
     * and index 8 is the marker strip. They are loaded once and kept, because the story and
     * all-gold screens draw them too.
     */
    public Image[] mapImages;
    /**
     * One highlight image per area; it is drawn over the selected area on alternate frame pairs.
     */
    public Image[] areaHighlightImages;
    /**
     * Area chosen on the map, 1..8. (selectedArea - 1) * 2 is the index of its first slot.
     */
    public byte selectedArea;
    public int scrollX;
    public int scrollY;
    /**
     * Pending story on the area map. Entry 0 is the 1-based area whose story is due, or 0 for
     * none, and entry 1 is a frame countdown that starts at 35.
     */
    public byte[] storyQueue;
    /**
     * Frames updateSendWait waits after a send before handling its result. It is set to 0 whenever
     * the prompt opens or fails, so the result is handled on the next frame.
     */
    public int waitTicks;
    /**
     * Set when confirm sends from the prompt 99. While it is set, confirm and back are ignored and
     * the waiting notice is drawn.
     */
    public boolean sendPending;
    /**
     * Result of the last SmsSender.send. It is cleared when the prompt opens, so a confirm that
     * sends nothing reads as a failure.
     */
    public static boolean sendSuccess;
    /**
     * Panel for the send prompt and both thank-you overlays. Its size and text are reset on every
     * use.
     */
    public TextPanel textBox;
    /**
     * Offer text for the send prompt. initSendPrompt replaces it only in its listed cases and
     * otherwise keeps the previous text, starting from the one set in the constructor.
     */
    private String messageText;
    /**
     * Maps a slot index, (selectedArea - 1) * 2 + selectedSlot in 0..15, to the playerStats
     * row that buyItem updates. Every value lies in 16..31, the stage record rows.
     */
    public int[] slotOrder;
    /**
     * Shows the thank-you overlay on the stage list after a successful purchase; drawStageList
     * clears it after 10 paints.
     */
    private boolean smsSentShown;
    /**
     * Same overlay on the stage detail after a successful revive; when it ends, the battle is
     * restarted.
     */
    private boolean smsSentFlag;
    /**
     * Which of the area's two slots is selected, 0 or 1.
     */
    public byte selectedSlot;
    private Image buyImage;
    /**
     * Paint count for the thank-you overlays, reset to 0 when an overlay ends.
     */
    public int animTimer;
    public Image detailIcon;
    public Image npcImage;
    public Image npcBlinkImage;
    /**
     * Set for exactly one paint while the guide's blink is half done.
     */
    public byte npcBlink;
    /**
     * -1 for the general help page, otherwise the 0-based stage whose help is shown during a
     * battle.
     */
    public int selectedLevel;
    /**
     * Page of whichever panel is on screen. Key handlers clamp it to 0..pageCount - 1.
     */
    public byte pageIndex;
    /**
     * First slot index of each area: 0, 2, ..., 14. countChapterTier uses it to test area i + 1.
     */
    public int[] chapterStartSlots;
    public Image cornerLogoImage;
    /**
     * Volume being edited, 0..10, shown multiplied by ten. It is also the volume used while music
     * is off or the settings screen is next.
     */
    public byte volumeLevel;
    /**
     * Settings row: 0 for music on or off, 1 for volume.
     */
    public byte optionRow;
    /**
     * Width in pixels of each intro spark band. tickBars widens every band as bands drop out.
     */
    public byte[] logoBars;
    /**
     * Number of spark bands drawn; 0 hides them.
     */
    public byte barCount;
    public int sparkCount;
    /**
     * x of the intro bar's front edge. The logo is revealed to the left of it.
     */
    public int barPos;
    /**
     * Pixels the bar moves per tick, rising from 4 to 8. It is also passed to drawSparkBars as its
     * direction.
     */
    public int barStep;
    public int logoX;
    public int logoWidth;
    public int barsTop;
    public int barHeight;
    public int[] barColors;
    /**
     * Resource group that loadStep handles next, 0..8. drawLoadingBar uses it for the fill width.
     */
    public byte loadingStep;
    /**
     * Frames left in the sound prompt's slide-in. Keys are ignored until it reaches 0.
     */
    public int slideTimer;
    /**
     * Offset of the chosen option in the prompts, moving within -3..3.
     */
    public byte bobOffset;
    public boolean bobIncreasing;
    public Image soundPromptBackground;
    /**
     * Open state of each of the 16 slots: 2 means open and 0 closed. initAreaMap and
     * initLeaderboard rebuild it area by area.
     */
    public byte[] slotStatus;
    /**
     * Column of the selected slot in the 4 by 4 grid; the slot index is selectedRow * 4 +
     * selectedCol.
     */
    public byte selectedCol;
    public byte selectedRow;
    /**
     * Leaderboard footer counts of stages whose best held tier is 0, 1 and 2.
     */
    public int[] summaryCounts;
    /**
     * Paint counter that scrolls titles wider than the screen, reset to 0 after 50000. It is set
     * to -15 on a selection change so the title restarts.
     */
    public int scrollTick;
    /**
     * Sparkle timers. A cell below 1 may be respawned, higher values count down, and some values
     * draw a sprite frame. The shape depends on the screen: 1 by 15 on the area map, 3 by 3 on the
     * stage list and record detail.
     */
    public int[][] particleLife;
    public int[][] particleX;
    public int[][] particleY;
    public Image particleImage;
    /**
     * Frames for which each arrow shows as pressed. Keys set an entry to 3, and the tick counts it
     * down.
     */
    public byte[] buttonFlash;
    /**
     * Store mode taken from MG_Impl: 1 for wapstatic, 2 for wap, 3 for static. It stays 0 when the
     * property is unset or unknown, or when no product matched. At 0 the main menu shows one entry
     * fewer.
     */
    public byte storeMode;
    /**
     * Ends false only for a MIDP-1.0 profile where the class lookup in the constructor throws.
     */
    public boolean platformOk;
    /**
     * MG_PRODUCTS split on commas; null when the property is missing or empty.
     */
    public String[] productIds;
    /**
     * Index in productCodes of each recognised product, in property order; only the first
     * productCount entries are filled.
     */
    public byte[] productIndex;
    public byte productCount;
    public static final String[] productCodes = {"BEJ", "SIM", "TET", "BLK", "LOG"};

    /**
     * Fonts, panels, the save store and saved data are created later, in loading steps 1..6.
     * Nothing that needs them may run before the loading screen -3 finishes.
     */
    public GameCanvas(MainMIDlet midlet, Display display) {
        needResume = false;
        skipFrameWait = false;
        particles = new int[10][][];
        idleTicks = 0;
        reviveOfferShown = false;
        transitionStep = 0;
        animStyle = 0;
        confirmAction = 0;
        choice = 0;
        storyIndex = 0;
        selectedArea = 1;
        scrollX = 0;
        scrollY = 0;
        messageText = "\u7acb\u523b\u83b7\u5f97\u91d1\u676f\u7ea7\u8bc4\u4ef7\u5e76\u5f00\u901a/n\u4e0b\u4e00\u6e38\u620f\u533a\u57df\uff01\u7701\u65f6\u7701\u529b\u66f4/n\u723d\u5feb\uff01100%\u65e0\u8d1f\u62c5\u6e38\u620f\u4f53\u9a8c\uff01/n\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/n/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
        slotOrder = new int[]{26, 27, 30, 16, 25, 18, 21, 17, 31, 29, 20, 24, 23, 22, 28, 19};
        smsSentShown = false;
        smsSentFlag = false;
        selectedSlot = 0;
        animTimer = 0;
        npcBlink = 0;
        selectedLevel = 0;
        pageIndex = 0;
        // Entry 0 keeps its default 0, so the table reads 0, 2, 4, ..., 14, the first slot of each
        // area.
        int[] chapterStarts = new int[8];
        chapterStarts[1] = 2;
        chapterStarts[2] = 4;
        chapterStarts[3] = 6;
        chapterStarts[4] = 8;
        chapterStarts[5] = 10;
        chapterStarts[6] = 12;
        chapterStarts[7] = 14;
        chapterStartSlots = chapterStarts;
        volumeLevel = 0;
        optionRow = 0;
        loadingStep = 0;
        slideTimer = 12;
        bobOffset = 0;
        bobIncreasing = false;
        slotStatus = new byte[16];
        selectedCol = 0;
        selectedRow = 0;
        scrollTick = 0;
        storeMode = 0;
        platformOk = false;
        productCount = 0;

        this.midlet = midlet;

        // Fresh-game defaults: every holder is "COM " and every record row 16..31 equals its
        // thresholds. At loading step 6, loadSlot(19..34) replaces them where a saved record
        // exists.
        for (int i = 0; i < 16; i++) {
            ownerNames[i][0] = "COM ";
            ownerNames[i][1] = "COM ";
            ownerNames[i][2] = "COM ";
            playerStats[i + 16][0] = LevelTable.thresholds[i][0];
            playerStats[i + 16][1] = LevelTable.thresholds[i][1];
            playerStats[i + 16][2] = LevelTable.thresholds[i][2];
        }

        currentState = -1;
        nextState = -2;
        textBox = new TextPanel();

        keyQueueSize = 0;
        keyQueue = new int[5][2];

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Must exist before the three loadImage calls below and before any screen init runs.
        resourceLoader = new AppState();
        icon1Image = resourceLoader.loadImage("icon1");
        uiImage = resourceLoader.loadImage("ui");
        icon2Image = resourceLoader.loadImage("icon2");
        inBattle = false;

        // Every drawing call in this class uses fixed 240 by 320 coordinates.
        setFullScreenMode(true);

        // A product counts when it equals one of productCodes; unmatched entries are skipped. For
        // example, "TET,XYZ,BEJ" gives productIndex starting 2, 0 and productCount 2.
        productIds = splitCsv(midlet.readProperty("MG_PRODUCTS"));
        if (productIds != null) {
            productIndex = new byte[productCodes.length];
            for (int i = 0; i < productIds.length; i++) {
                for (int j = 0; j < productCodes.length; j++) {
                    if (productIds[i].equals(productCodes[j])) {
                        productIndex[productCount] = (byte) j;
                        productCount++;
                        break;
                    }
                }
            }
        }
        // A store mode is chosen only when at least one product matched. Any other MG_Impl value
        // leaves storeMode at 0.
        String impl = midlet.readProperty("MG_Impl");
        if (productCount > 0 && impl != null) {
            if (impl.equals("wapstatic")) {
                storeMode = 1;
            }
            else if (impl.equals("wap")) {
                storeMode = 2;
            }
            else if (impl.equals("static")) {
                storeMode = 3;
            }
        }

        platformOk = true;
        String profile;
        // platformOk is cleared only for a MIDP-1.0 profile. In that case it is set again if
        // Class.forName finds the named class, and stays false if the lookup throws.
        if ((profile = midlet.readProperty("MicroEdition-Profile")) != null && profile.equals("MIDP-1.0")) {
            platformOk = false;
        }
        if (!platformOk) {
            try {
                String className = "com.sprintpcs.util.System";
                Object first = null;
                Object second = null;
                Class found;
                if (!className.equals("XMessage") && !className.equals("XConnection")) {
                    found = Class.forName(className);
                }
                else {
                    found = null;
                }
                Class loaded = found;
                platformOk = true;
            } catch (Exception e) {
            }
        }

        // StageScreen keeps this canvas. resume then sets running, so run loops once it is
        // started.
        battleScreen = new StageScreen(this);
        resume();
    }

    /**
     * Stops and closes the current player only when music is active and the sound prompt -11 is
     * not current. It then releases the player if one exists and installs a new SoundPlayer(1, 3).
     * The new player has no track, so callers load one and call play afterwards.
     */
    public final void resetSound() {
        if (soundActive && currentState != -11) {
            soundPlayer.stop();
            soundPlayer.close();
        }
        if (soundPlayer != null) {
            soundPlayer.release();
        }

        soundPlayer = null;
        soundPlayer = new SoundPlayer(1, 3);
        // The settings screen and the music-off case use volumeLevel, the 0..10 level being edited.
        // Otherwise the saved musicLevel applies.
        if (nextState == 2 || musicLevel <= 0) {
            soundPlayer.setVolume(volumeLevel);
        }
        else {
            soundPlayer.setVolume(musicLevel);
        }
    }

    /**
     * The battle screen is dropped only while inBattle is clear, so a battle in progress keeps
     * its state.
     */
    private static void clearBattle() {
        if (!inBattle && battleScreen != null) {
            battleScreen = null;
        }
    }

    private void resume() {
        running = true;
        paused = false;
    }

    private void stop() {
        running = false;
    }

    /**
     * Runs when the canvas is hidden: pauses the frame loop and opens the pause message, once
     * loading has made the message panel. The send prompt 99 is left running. showingPauseDialog
     * records that music was stopped here, so the key that closes the dialog restarts it.
     */
    public final void hideNotify() {
        if (currentState != 99) {
            paused = true;
            if (GameStrings.leftSoftKeyHint == "" || messageBox == null) {
                return;
            }
            dialogOpen = true;
            messageBox.setSize(240, 320);
            messageBox.setText(GameStrings.leftSoftKeyHint);
            // While inBattle is set, music stops except in battle phases 46 and 42. Otherwise it
            // stops unless the sound prompt -11 is next.
            if (inBattle && battleScreen.requestedState != 46 && battleScreen.requestedState != 42) {
                if (soundActive) {
                    showingPauseDialog = true;
                    soundActive = false;
                    soundPlayer.stop();
                    soundPlayer.close();
                }
            } else if (soundActive && nextState != -11) {
                showingPauseDialog = true;
                soundActive = false;
                soundPlayer.stop();
                soundPlayer.close();
            }
        }
    }

    /**
     * Undoes hideNotify: it unpauses, rebuilds the player with the same volume rule as resetSound,
     * and, only while needResume is set, closes the message. The send prompt 99 is left untouched,
     * as in hideNotify. If restarting music throws, the stack trace is printed and needResume
     * stays set for the next call.
     */
    public final void showNotify() {
        if (currentState != 99) {
            System.out.println("showNotify");
            paused = false;
            if (soundPlayer != null) {
                soundPlayer.release();
            }

            soundPlayer = null;
            soundPlayer = new SoundPlayer(1, 3);
            if (nextState == 2 || musicLevel <= 0) {
                soundPlayer.setVolume(volumeLevel);
            }
            else {
                soundPlayer.setVolume(musicLevel);
            }

            if (needResume) {
                try {
                    // Music comes back only if hideNotify or the idle path stopped it and music is
                    // switched on. Battle phase 42 gets track 2; every other case gets track 0
                    // here.
                    if (showingPauseDialog) {
                        if (musicLevel > 0) {
                            soundActive = true;
                            resetSound();
                            if (nextState == -5 && battleScreen.requestedState == 42) {
                                soundPlayer.load(2);
                            }
                            else {
                                soundPlayer.load(0);
                            }
                            soundPlayer.play(-1);
                        }
                        showingPauseDialog = false;
                        dialogOpen = false;
                    }
                    else if (dialogOpen) {
                        dialogOpen = false;
                    }
                    needResume = false;
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each pass runs one frame in a fixed order: keys first, so this frame's handlers see the old
     * screen; then unload and init, so the tick and paint see the new one. serviceRepaints
     * finishes the paint before the next frame changes state.
     */
    public final void run() {
        while (running) {
            try {
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    processKeys();
                    unloadState();
                    enterState();
                    updateFrame();
                    repaint();
                    try {
                        serviceRepaints();
                    } catch (Exception e) {
                    }

                    if (!skipFrameWait) {
                        // Yields until more than frameDelay ms have passed since the frame began.
                        // With 100 and 30 ms of work, it yields for about 71 ms and then sleeps 10
                        // ms.
                        for (Thread.yield(); System.currentTimeMillis() - frameStartTime <= frameDelay; Thread.yield()) {
                            continue;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception anywhere in a frame is printed and the loop goes on with the next
                // frame, so one bad frame does not stop the game.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills a particle slot with count particles starting at (startX, startY). If slot is outside
     * 0..9, the first free slot is used, and if none is free nothing is spawned. A valid slot is
     * overwritten even when it is still busy.
     */
    public final void spawnParticles(int slot, int count, int startX, int startY, int rangeX, int rangeY, int life) {
        int found = -1;
        if (slot < 0 || slot > particles.length - 1) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] == null) {
                    particles[i] = new int[count][5];
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                return;
            }
        }
        else {
            particles[slot] = new int[count][5];
            found = slot;
        }

        for (int i = 0; i < count; i++) {
            particles[found][i][0] = startX;
            particles[found][i][1] = startY;
            // Each quarter of the particles gets one direction. With count 20, particles 0..4 move
            // left and up, 5..9 left and down, 10..14 right and up, and 15..19 right and down,
            // with speeds from RandomUtil.nextInt of the ranges.
            if (i < count / 4) {
                particles[found][i][2] = -RandomUtil.nextInt(rangeX);
                particles[found][i][3] = -RandomUtil.nextInt(rangeY);
            }
            else if (i < count / 2) {
                particles[found][i][2] = -RandomUtil.nextInt(rangeX);
                particles[found][i][3] = RandomUtil.nextInt(rangeY);
            }
            else if (i < count * 3 / 4) {
                particles[found][i][2] = RandomUtil.nextInt(rangeX);
                particles[found][i][3] = -RandomUtil.nextInt(rangeY);
            }
            else {
                particles[found][i][2] = RandomUtil.nextInt(rangeX);
                particles[found][i][3] = RandomUtil.nextInt(rangeY);
            }
            // Life is the given base plus a RandomUtil.nextInt(5) roll, so particles in one burst
            // expire at different frames.
            particles[found][i][4] = RandomUtil.nextInt(5) + life;
            // A particle with no horizontal speed is pushed one pixel: a roll below 33 makes dx 1,
            // a roll below 66 makes it -1, and other rolls leave it 0.
            if (particles[found][i][2] == 0) {
                int prob;
                if ((prob = RandomUtil.nextInt(100)) < 33) {
                    particles[found][i][2]++;
                }
                else if (prob < 66) {
                    particles[found][i][2]--;
                }
            }
        }
    }

    /**
     * Moves every live particle by its velocity and uses up one unit of its life. It returns true
     * only if no particle had life left on entry; callers then free the slot.
     */
    public static boolean updateParticles(int[][] particle) {
        boolean allDead = true;

        for (int i = 0; i < particle.length; i++) {
            if (particle[i][4] > 0) {
                allDead = false;
                particle[i][0] += particle[i][2];
                particle[i][1] += particle[i][3];
                // Horizontal speed above 1 in either direction decays toward zero by 1 or 2 on
                // most rolls, so bursts slow sideways.
                if (particle[i][2] > 1) {
                    int prob;
                    if ((prob = RandomUtil.nextInt(100)) < 33) {
                        particle[i][2]--;
                    }
                    else if (prob < 66) {
                        particle[i][2] -= 2;
                    }
                }
                else if (particle[i][2] < -1) {
                    int prob;
                    if ((prob = RandomUtil.nextInt(100)) < 33) {
                        particle[i][2]++;
                    }
                    else if (prob < 66) {
                        particle[i][2] += 2;
                    }
                }
                // Vertical speed is pulled toward 4 so particles fall. Above 4 it drops by 1 on
                // half the rolls, a negative speed rises by 2, and 0..3 rises by 1; exactly 4 is
                // left alone.
                if (particle[i][3] > 4) {
                    if (RandomUtil.nextInt(100) < 50) {
                        particle[i][3]--;
                    }
                }
                else if (particle[i][3] < 0) {
                    if (RandomUtil.nextInt(100) < 50) {
                        particle[i][3] += 2;
                    }
                }
                else if (particle[i][3] < 4 && RandomUtil.nextInt(100) < 50) {
                    particle[i][3]++;
                }
                particle[i][4]--;
            }
        }

        return allDead;
    }

    /**
     * Draws every live particle of one slot one step ahead, at position plus velocity. Bright mode
     * draws a streak from the particle to that point, then a size by size square.
     */
    public static void drawParticles(Graphics g, int[][] particle, int fillColor, int outlineColor, int size, boolean bright) {
        for (int j = 0; j < particle.length; j++) {
            if (particle[j][4] > 0) {
                if (bright) {
                    // With no outline colour, the streak colour is random per particle: each
                    // channel is 150 plus a roll, and one channel is forced to 255, which gives
                    // pale tints.
                    if (outlineColor <= 0) {
                        int[] rgb = new int[3];
                        for (int i = 0; i < 3; i++) {
                            rgb[i] = RandomUtil.nextInt(100) + 150;
                        }
                        rgb[RandomUtil.nextInt(3)] = 255;
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                    }
                    else {
                        g.setColor(outlineColor);
                    }
                    g.drawLine(particle[j][0], particle[j][1], particle[j][0] + particle[j][2] + size / 2, particle[j][1] + particle[j][3] + size / 2);
                    g.setColor(fillColor);
                    g.fillRect(particle[j][0] + particle[j][2], particle[j][1] + particle[j][3], size, size);
                }
                else if (outlineColor > 0) {
                    g.setColor(outlineColor);
                    g.fillArc(particle[j][0] + particle[j][2], particle[j][1] + particle[j][3], size + 2, size + 2, 0, 360);
                    g.setColor(fillColor);
                    g.fillArc(particle[j][0] + particle[j][2] + 1, particle[j][1] + particle[j][3] + 1, size, size, 0, 360);
                }
                else {
                    g.setColor(fillColor);
                    g.fillRect(particle[j][0] + particle[j][2], particle[j][1] + particle[j][3], size, size);
                }
            }
        }
    }

    /**
     * Runs only when the state changes, except that a battle already under way is refreshed every
     * frame. currentState takes nextState's value after the init has run. An init that changes
     * nextState therefore moves straight to the new state without running its init; initAreaMap
     * relies on this for -21, whose images it loads itself.
     */
    private void enterState() {
        if (nextState == -5 && battleScreen != null && inBattle) {
            battleScreen.changeState();
        }
        if (nextState == currentState) {
            return;
        }

        // States without a case here, such as -2, -7, -21 and -22, get no init; only currentState
        // is updated.
        switch (nextState) {
            case -20:
                initConfirm();
                break;

            case -19:
                initStory();
                break;

            case -18:
                initStageList();
                break;

            case -17:
                initAreaMap();
                break;

            case -16:
                initRecordDetail();
                break;

            case -15:
                initLeaderboard();
                break;

            case -13:
                initStageDetail();
                break;

            case -11:
                initSoundPrompt();
                break;

            case -9:
                initIntro();
                break;

            // -8 and 1 share one screen; nextState tells initTextPage which text to show.
            case -8:
            case 1:
                initTextPage();
                break;

            case -6:
                initQuitPrompt();
                break;

            case -5:
                startGame();
                break;

            case -4:
                initMenu();
                break;

            case -3:
                initLoading();
                break;

            case 0:
                initTitle();
                break;

            case 2:
                initSettings();
                break;

            case 88:
                initReviveOffer();
                break;

            case 99:
                initSendPrompt();
                break;

            default:
                break;
        }

        currentState = nextState;
    }

    private void updateFrame() {
        // While a message is up the whole tick is skipped, including idleTicks and frameCounter,
        // so the screen behind it is frozen.
        if (showingPauseDialog || dialogOpen) {
            return;
        }

        // Idle too long: show the pause message
        if (idleTicks > 450 && currentState != -14) {
            // Reached after 450 frames without a key, at least about 36 s at the default delay
            // (450 × 81 ms). Key presses reset idleTicks. While inBattle is set, outside phases
            // 46 and 42, the pause menu -4 is requested as well; elsewhere the dialog alone stops
            // the screen.
            dialogOpen = true;
            messageBox.setSize(240, 320);
            messageBox.setText(GameStrings.leftSoftKeyHint);
            if (inBattle && battleScreen.currentState != 46 && battleScreen.currentState != 42) {
                menuIndex = 1;
                nextState = -4;
                if (soundActive) {
                    soundActive = false;
                    soundPlayer.stop();
                    soundPlayer.close();
                }
            } else if (soundActive && currentState != -11) {
                showingPauseDialog = true;
                soundActive = false;
                soundPlayer.stop();
                soundPlayer.close();
            }

            // The player is rebuilt here even when music was not playing, with the same volume
            // rule as resetSound.
            if (soundPlayer != null) {
                soundPlayer.release();
            }

            soundPlayer = null;
            soundPlayer = new SoundPlayer(1, 3);
            if (nextState == 2 || musicLevel <= 0) {
                soundPlayer.setVolume(volumeLevel);
            }
            else {
                soundPlayer.setVolume(musicLevel);
            }

            idleTicks = 0;
        }
        else {
            idleTicks++;
        }

        // 252000 is a multiple of every modulus used for animation (2, 3, 4, 7, 8, 10 and 20). The
        // wrap to 1 therefore continues each phase without a jump.
        if (frameCounter < 252000) {
            frameCounter++;
        }
        else {
            frameCounter = 1;
        }

        // Screens without a case here (0, -15, -16, -18, -21 and -22) have no tick; their
        // animation is driven from paint.
        switch (currentState) {
            case -20:
                tickConfirm();
                break;

            case -19:
                tickUnlock();
                break;

            case -17:
                tickAreaMap();
                break;

            case -13:
                tickStageDetail();
                break;

            case -11:
                tickSoundPrompt();
                break;

            case -9:
                tickBars();
                break;

            case -8:
            case 1:
                tickTextPage();
                break;

            case -7:
                tickExitApp();
                break;

            case -6:
                tickQuitPrompt();
                break;

            case -5:
                tickBattle();
                break;

            case -4:
                stepAnimation();
                break;

            case -3:
                tickLoadSequence();
                break;

            case -2:
                tickLogo();
                break;

            case 2:
                tickSettings();
                break;

            case 88:
                tickReviveOffer();
                break;

            case 99:
                updateSendWait();
                break;

            default:
                break;
        }
    }

    /**
     * Screen -22 shows two fixed lines in black on the blue background, with both soft keys. Its
     * keys go to handleExitKey.
     */
    private void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(23, 185, 253);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee\u66f4\u591a\u6e38\u620f", 10, 75, 0);
        g.drawString("\u4e2d\u5fc3\uff0c\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 7, 135, 0);
        RandomUtil.drawSoftKey(g, icon1Image, 2);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    /**
     * Action 3 returns to the main menu. Action 10 asks the platform to open the external page,
     * ignoring any failure, then drops the battle, stops the loop and destroys the MIDlet; the
     * return skips the rest.
     */
    private void handleExitKey(int key) {
        switch (key) {
            case 3:
                nextState = -4;
                break;

            case 10:
                try {
                    midlet.platformRequest("http://moregames.example");
                } catch (Throwable ex) {
                }
                clearBattle();
                stop();
                midlet.destroyApp(true);
                return;

            default:
                break;
        }
    }

    /**
     * A message, whether music stopped or not, hides the current screen behind black. States
     * without a case, such as -7, paint nothing.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (showingPauseDialog) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            messageBox.draw(g, 0, 0, 0);
            return;
        }

        if (dialogOpen) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            messageBox.draw(g, 0, 0, 0);
            return;
        }
        System.out.println("frameState=" + currentState);
        switch (currentState) {
            case -22:
                drawExitConfirm(g);
                break;

            case -21:
                drawAllGold(g);
                break;

            case -20:
                drawConfirm(g);
                break;

            case -19:
                drawStory(g);
                break;

            case -18:
                drawStageList(g);
                break;

            case -17:
                drawAreaMap(g);
                break;

            case -16:
                drawRecordDetail(g);
                break;

            case -15:
                drawLeaderboard(g);
                break;

            case -13:
                drawStageDetail(g);
                break;

            case -11:
                drawSoundPrompt(g);
                break;

            case -9:
                drawIntro(g);
                break;

            case -8:
            case 1:
                drawTextPage(g);
                break;

            case -7:
                break;

            case -6:
                drawQuitPrompt(g);
                break;

            case -5:
                drawBattleScene(g);
                break;

            case -4:
                drawMenu(g);
                break;

            case -3:
                drawLoadingBar(g);
                break;

            case -2:
                drawLogo(g);
                break;

            case 0:
                drawTitle(g);
                break;

            case 2:
                drawSettings(g);
                break;

            case 88:
                drawReviveOffer(g);
                // Set on each paint of 88, so keyPressed knows a message covered the offer and can
                // return to it.
                reviveOfferShown = true;
                break;

            case 99:
                drawSendPrompt(g);
                break;

            default:
                break;
        }
    }

    /**
     * Runs before enterState in the same frame and switches on the old screen. Release methods
     * only drop references to images and arrays. The states with no case, such as -5, 88, 99 and
     * -6, keep their data, which is what lets a battle and its prompts come back unchanged.
     */
    private void unloadState() {
        if (nextState == currentState) {
            return;
        }

        switch (currentState) {
            case -21:
                releaseAllGold();
                break;

            case -20:
                break;

            case -19:
                releaseStory();
                break;

            case -18:
                releaseStageList();
                break;

            case -17:
                releaseAreaMap();
                break;

            case -16:
                releaseRecordDetail();
                break;

            case -15:
                releaseLeaderboard();
                break;

            case -13:
                releaseStageDetail();
                break;

            case -11:
                releaseSoundPrompt();
                break;

            case -9:
                releaseIntro();
                break;

            case -8:
            case 1:
                releaseTextPage();
                break;

            case -4:
                releaseMenuImage();
                break;

            case 0:
                releaseTitle();
                break;

            case 2:
                releaseSettings();
                break;

            default:
                break;
        }
    }

    /**
     * Any key resets the idle count. While a message is up, keys are not queued: only action 10
     * closes the message, and everything else is dropped.
     */
    public final synchronized void keyPressed(int key) {
        idleTicks = 0;
        if (showingPauseDialog) {
            if (KeyMap.toAction(key) == 10) {
                // Music restarts only if it is switched on. The track is 2 for battle phase 42, 1
                // for any other battle phase, and 0 outside a battle.
                if (musicLevel > 0) {
                    soundActive = true;
                    resetSound();
                    if (nextState == -5 && battleScreen.requestedState == 42) {
                        soundPlayer.load(2);
                    }
                    else if (nextState == -5) {
                        soundPlayer.load(1);
                    }
                    else {
                        soundPlayer.load(0);
                    }
                    soundPlayer.play(-1);
                }
                showingPauseDialog = false;
                dialogOpen = false;
                // Closing the dialog during a battle releases that phase's held key: phases 47 and
                // 51 get a release of KEY_NUM2, phases 48 and 50 of KEY_NUM4, phase 53 clears
                // state 5 to 8, and phase 56 clears the typed digit.
                if (nextState == -5) {
                    switch (battleScreen.requestedState) {
                        case 47:
                            battleScreen.onKeyReleasedOne(KEY_NUM2);
                            return;
                        case 48:
                            battleScreen.onKeyReleasedTwo(KEY_NUM4);
                            return;
                        case 50:
                            battleScreen.onKeyReleasedMove(KEY_NUM4);
                            return;
                        case 51:
                            battleScreen.onKeyReleasedRise(KEY_NUM2);
                            return;
                        case 53:
                            battleScreen.state[5] = 0;
                            battleScreen.state[6] = 0;
                            battleScreen.state[7] = 0;
                            battleScreen.state[8] = 0;
                            return;
                        case 56:
                            battleScreen.clearTypedDigit();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        }
        else if (dialogOpen) {
            // This branch covers a message that did not stop the music, so closing it needs no
            // restart.
            if (KeyMap.toAction(key) == 10) {
                dialogOpen = false;
                // reviveOfferShown takes priority over the battle resume: the revive offer 88 is
                // requested again.
                if (reviveOfferShown) {
                    reviveOfferShown = false;
                    nextState = 88;
                    return;
                }
                if (nextState == -5) {
                    switch (battleScreen.requestedState) {
                        case 47:
                            battleScreen.onKeyReleasedOne(KEY_NUM2);
                            return;
                        case 48:
                            battleScreen.onKeyReleasedTwo(KEY_NUM4);
                            return;
                        case 50:
                            battleScreen.onKeyReleasedMove(KEY_NUM4);
                            return;
                        case 51:
                            battleScreen.onKeyReleasedRise(KEY_NUM2);
                            return;
                        case 53:
                            battleScreen.state[5] = 0;
                            battleScreen.state[6] = 0;
                            battleScreen.state[7] = 0;
                            battleScreen.state[8] = 0;
                            return;
                        case 56:
                            battleScreen.clearTypedDigit();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        }
        else if (keyQueueSize < 5) {
            keyQueue[keyQueueSize][0] = 1;
            keyQueue[keyQueueSize++][1] = KeyMap.toAction(key);
        }
    }

    /**
     * Releases are queued even while a message is up, unlike presses. processKeys passes them only
     * to the battle; every other screen skips them.
     */
    public final synchronized void keyReleased(int key) {
        if (keyQueueSize < 5) {
            keyQueue[keyQueueSize][0] = 2;
            keyQueue[keyQueueSize++][1] = KeyMap.toAction(key);
        }
    }

    // Queued key events: [0] is 1 for a press and 2 for a release, [1] is the mapped key
    private synchronized void processKeys() {
        keyIndex = 0;
        // The switch uses currentState. If a handler requests a new screen, the keys left in the
        // same batch still go to the old screen's handler.
        switch (currentState) {
            case -22:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleExitKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -21:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleAllGoldKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -20:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleConfirmKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -19:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStoryKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -18:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStageListKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -17:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleAreaMapKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -16:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleRecordDetailKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -15:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleLeaderboardKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -13:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStageDetailKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -11:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSoundPromptKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            // The intro and logo screens consume presses without acting on them, so those screens
            // cannot be skipped by key.
            case -9:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        keyIndex++;
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -8:
            case 1:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleTextPageKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -6:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleQuitPromptKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            // The battle is the only screen that also gets key releases, in queue order with the
            // presses.
            case -5:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleBattleKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    handleBattleKeyUp(keyQueue[keyIndex++][1]);
                }
                break;

            case -4:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleMenuKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case -2:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        keyIndex++;
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case 0:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStartKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case 2:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSettingsKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case 88:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleReviveOfferKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            case 99:
                while (keyIndex < keyQueueSize) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSendKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;

            default:
                break;
        }

        // The whole queue is consumed, including events queued in screens with no case here.
        keyQueueSize = 0;
    }

    /**
     * Entry for -4, which is the main menu, or the pause menu while inBattle is set. Frees every
     * particle slot.
     */
    private void initMenu() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                particles[i] = null;
            }
        }
        // Coming from the battle, the pause panel opens from step 0 with a random style; any other
        // source shows the menu fully open at step 5.
        if (currentState == -5) {
            transitionStep = 0;
            animStyle = RandomUtil.nextInt(3) + 1;
        }
        else {
            transitionStep = 5;
        }

        if (!inBattle) {
            // Menu images are loaded once and kept; several menu screens draw the scrolling
            // background from them.
            if (menuImages == null) {
                menuImages = new Image[7];
                menuImages[0] = resourceLoader.loadImage("menubg5");
                menuImages[1] = resourceLoader.loadImage("menubg6");
                menuImages[2] = resourceLoader.loadImage("menubg7");
                menuImages[3] = resourceLoader.loadImage("menubg8");
                menuImages[4] = resourceLoader.loadImage("menubg9");
                menuImages[5] = resourceLoader.loadImage("menushu");
                menuImages[6] = resourceLoader.loadImage("menu7");
            }
            if (menu6Image == null) {
                menu6Image = resourceLoader.loadImage("menu6");
            }

            if (musicLevel > 0 && !soundActive) {
                soundActive = true;
                resetSound();
                soundPlayer.load(0);
                soundPlayer.play(-1);
            }

            if (unlockFlags[0] == 0 && menuIndex == 1) {
                menuIndex = 2;
            }
            menuIndex = 2;
            return;
        }

        // The pause menu loads its label strip on each entry, and leaving -4 releases it. Music is
        // stopped while paused.
        pauseMenuImage = resourceLoader.loadImage("menu");
        if (soundActive) {
            soundActive = false;
            soundPlayer.stop();
            soundPlayer.close();
        }
    }

    /**
     * Opening steps 0..4 advance to 5 and hold there; closing steps 6..9 advance to 10.
     */
    private void stepAnimation() {
        if (transitionStep != 5 && transitionStep < 10) {
            transitionStep++;
        }
    }

    /**
     * Fills sky and ground split at y 213, then tiles two strips across the width with 240 / width
     * + 2 copies, enough to cover the scroll gap. 1554941 is RGB 23, 185, 253, the blue used
     * behind the prompts.
     */
    public final void drawBackground(Graphics g, boolean useFrameForOffset) {
        int[] bgMetrics = {175, 213, 261, 235};
        int offset = 0;
        if (useFrameForOffset) {
            offset = frameCounter;
        }
        g.setColor(1554941);
        g.fillRect(0, 0, 240, bgMetrics[1]);
        g.setColor(1145851);
        g.fillRect(0, bgMetrics[1], 240, 320 - bgMetrics[1]);

        for (int i = 0; i < 240 / menuImages[0].getWidth() + 2; i++) {
            // The far strip shifts 1 px per frame and wraps at its width.
            g.drawImage(menuImages[0], 0 + i * menuImages[0].getWidth() - offset % menuImages[0].getWidth(), bgMetrics[0], 0);
        }

        for (int i = 0; i < 240 / menuImages[1].getWidth() + 2; i++) {
            // The near strip shifts 2 px per frame and wraps at half its width, times 2. With
            // width 64 at frame 10 the shift is 10 % 32 * 2 = 20 px.
            g.drawImage(menuImages[1], 0 + i * menuImages[1].getWidth() - offset % (menuImages[1].getWidth() / 2) * 2, bgMetrics[1], 0);
        }

        g.drawImage(menuImages[4], 0, 0, 0);

        // menuImages[2] and [3] alternate every frame below the near strip.
        g.drawImage(menuImages[2 + offset % 2], 0, bgMetrics[1] + menuImages[1].getHeight(), 0);
    }

    /**
     * With inBattle set, draws the pause panel over the frozen battle; otherwise draws the main
     * menu over the scrolling background. menuIndex is 1-based: row i is selected when menuIndex
     * == i + 1.
     */
    private void drawMenu(Graphics g) {
        if (inBattle) {
            Painter.setBounds(0, 0, 240, 320);
            battleScreen.drawState(g);
            String[] flagLabels = GameStrings.backMenuItems;
            Painter.setBounds(0, 0, 320, 320);
            int step;

            // Once closing starts (step above 5), step counts down from 4, so the text clip
            // shrinks with the panel.
            if (transitionStep > 5) {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 14 - transitionStep, 5, animStyle);
                step = 10 - transitionStep;
            }
            else {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
                step = transitionStep;
            }

            // While opening, the text clip grows with the panel and is inset 3 px. For style 3 at
            // step 2, the width is 220 * 2 / 5 - 6 = 82 at x 10 + (220 - 88) / 2 + 3 = 79.
            if (step < 5) {
                if (animStyle == 1) {
                    Painter.setBounds(13, 105 + (110 - 110 * step / 5) / 2 + 3, 214, 110 * step / 5 - 3 * 2);
                }
                else if (animStyle == 2) {
                    Painter.setBounds(10 + (220 - 220 * step / 5) / 2 + 3, 108, 220 * step / 5 - 3 * 2, 104);
                }
                else if (animStyle == 3) {
                    Painter.setBounds(10 + (220 - 220 * step / 5) / 2 + 3, 105 + (110 - 110 * step / 5) / 2 + 3, 220 * step / 5 - 3 * 2, 110 * step / 5 - 3 * 2);
                }
            }
            else {
                Painter.setBounds(13, 108, 214, 104);
            }
            Painter.clipWithin(g, 0, 0, 240, 320);

            for (byte i = 0; i < flagLabels.length; i++) {
                if (i == menuIndex - 1) {
                    // The selection arrow appears only when the panel is fully open.
                    if (step == 5) {
                        drawArrow(g, 18, 119 + i * 16 + 3, 1, true);
                    }
                    Painter.clipWithin(g, 0, 0, 240, 320);
                    // pauseMenuImage is a strip of 16 px labels. The image stays at y 119, so a 16
                    // px clip at row i shows label i.
                    g.setClip(50, 119 + i * 16, 120, 16);
                    g.drawImage(pauseMenuImage, 50, 119 + i * 16 - i * 16, 0);
                }
                else {
                    g.setClip(50, 119 + i * 16, 120, 16);
                    g.drawImage(pauseMenuImage, 50, 119 + i * 16 - i * 16, 0);
                }
            }
        }
        else {
            String[] menuItems;

            // With storeMode 0 the second-to-last entry is dropped: the first length - 2 entries
            // are copied and the last entry goes into the final place. For 8 entries this gives
            // entries 0..5 and then 7.
            if (storeMode == 0) {
                menuItems = new String[GameStrings.menuItems.length - 1];
                for (int i = 0; i < menuItems.length - 1; i++) {
                    menuItems[i] = GameStrings.menuItems[i];
                }
                menuItems[menuItems.length - 1] = GameStrings.menuItems[menuItems.length];
            }
            else {
                menuItems = GameStrings.menuItems;
            }

            drawBackground(g, true);

            g.drawImage(menu6Image, 120, 0, Graphics.HCENTER | Graphics.TOP);

            // menuImages[6] holds a 20 px label per row in two 120 px columns. The image stays at
            // y 110, so a clip at row i shows label i. The selected row shows the left column; the
            // others show the right one, drawn 120 px further left.
            for (int i = 1; i < menuItems.length; i++) {
                if (unlockFlags[0] == 1 && i == 0) {
                    continue;
                }

                if (i == menuIndex - 1) {
                    g.setClip(5, 110 + i * 20, 120, 20);
                    g.drawImage(menuImages[6], 5, 110 + i * 20 - i * 20, 0);
                }
                else {
                    g.setClip(5, 110 + i * 20, 120, 20);
                    g.drawImage(menuImages[6], -115, 110 + i * 20 - i * 20, 0);
                }
            }

            g.setClip(0, 0, 240, 320);
            // This pins the image to the bottom-right corner.
            g.drawImage(menuImages[5], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        RandomUtil.drawSoftKey(g, icon1Image, 1);
        Painter.setBounds(0, 0, 240, 320);
    }

    private void releaseMenuImage() {
        pauseMenuImage = null;
    }

    /**
     * Keys are ignored until the panel is fully open. Action 2 moves up, 8 moves down, 5 or 10
     * confirms; other actions do nothing.
     */
    private void handleMenuKey(int key) {
        if (transitionStep != 5) {
            return;
        }

        switch (key) {
            case 2:
                if (inBattle) {
                    if (menuIndex > 1) {
                        menuIndex--;
                        return;
                    }
                    menuIndex = GameStrings.backMenuItems.length;
                    return;
                }
                // On the main menu, up from rows above 2 simply decreases the row. From row 2 it
                // lands on 8 when unlockFlags[0] is set; otherwise it wraps to the last row
                // (menuItems.length, one less with storeMode 0). Landing on 1 is turned into 8.
                if (menuIndex > 2) {
                    menuIndex--;
                }
                else if (menuIndex > 1 && unlockFlags[0] != 0) {
                    menuIndex--;
                }
                else {
                    menuIndex = GameStrings.menuItems.length - (storeMode != 0 ? 0 : 1);
                }

                if (menuIndex == 1) {
                    menuIndex = 8;
                    return;
                }
                break;

            case 5:
            case 10:
                // Pause menu: row 1 restarts the battle music and resumes the battle, releasing
                // the phase's held key as keyPressed does. Row 2 opens settings, row 3 the stage
                // help, and row 4 the quit prompt.
                if (inBattle) {
                    switch (menuIndex) {
                        case 1:
                            battleScreen.startMusic();
                            nextState = -5;
                            switch (battleScreen.requestedState) {
                                case 47:
                                    battleScreen.onKeyReleasedOne(KEY_NUM2);
                                    return;
                                case 48:
                                    battleScreen.onKeyReleasedTwo(KEY_NUM4);
                                    return;
                                case 50:
                                    battleScreen.onKeyReleasedMove(KEY_NUM4);
                                    return;
                                case 51:
                                    battleScreen.onKeyReleasedRise(KEY_NUM2);
                                    return;
                                case 53:
                                    battleScreen.state[5] = 0;
                                    battleScreen.state[6] = 0;
                                    battleScreen.state[7] = 0;
                                    battleScreen.state[8] = 0;
                                    return;
                                case 56:
                                    battleScreen.clearTypedDigit();
                                    break;
                                default:
                                    break;
                            }
                            return;

                        case 2:
                            nextState = 2;
                            return;

                        case 3:
                            nextState = 1;
                            return;

                        case 4:
                            nextState = -6;
                            break;

                        default:
                            break;
                    }
                    return;
                }

                switch (menuIndex) {
                    case 1:
                        nextState = -17;
                        return;

                    // Until the first story has been seen (unlockFlags[0] is 0), this row starts
                    // story 0, whose end opens area 1 on the map.
                    case 2:
                        if (unlockFlags[0] != 0) {
                            nextState = -17;
                            return;
                        }
                        storyIndex = 0;
                        nextState = -19;
                        return;

                    case 3:
                        nextState = -15;
                        return;

                    case 4:
                        nextState = 2;
                        return;

                    case 5:
                        nextState = 1;
                        return;

                    case 6:
                        nextState = -8;
                        return;

                    // Opens the confirmation dialog -20 with confirmMessages[1].
                    case 7:
                        confirmAction = 1;
                        nextState = -20;
                        return;

                    case 8:
                        nextState = -22;
                        return;

                    default:
                        return;
                }

            case 8:
                if (inBattle) {
                    if (menuIndex < GameStrings.backMenuItems.length) {
                        menuIndex++;
                        return;
                    }
                    menuIndex = 1;
                    return;
                }
                // Down wraps from the last row to 2 on the main menu and to 1 on the pause menu.
                if (menuIndex < GameStrings.menuItems.length - (storeMode != 0 ? 0 : 1)) {
                    menuIndex++;
                    return;
                }
                menuIndex = 2;
                return;

            default:
                break;
        }
    }

    /**
     * Confirmation panel -20 over the main menu. confirmAction picks both its text and what
     * confirming does.
     */
    private void initConfirm() {
        dialogBox.setSize(210, 100);
        dialogBox.setText(GameStrings.confirmMessages[confirmAction]);
        pageIndex = 0;
        transitionStep = 0;
        animStyle = RandomUtil.nextInt(3) + 1;
    }

    /**
     * Opens the panel, waits at step 5 for a key, closes to 10, then acts on choice: 0 returns to
     * the main menu and 1 runs the confirmAction action.
     */
    private void tickConfirm() {
        if (transitionStep != 5) {
            if (transitionStep == 10) {
                transitionStep = 0;
                if (choice == 0) {
                    nextState = -4;
                    return;
                }
                switch (confirmAction) {
                    case 0:
                        // Action 0 wipes progress. Every stage record and holder returns to its
                        // default and is saved in slots 19..34, and slot 2 is cleared, before the
                        // first story starts again.
                        for (int i = 0; i < 16; i++) {
                            ownerNames[i][0] = "COM ";
                            ownerNames[i][1] = "COM ";
                            ownerNames[i][2] = "COM ";
                            playerStats[i + 16][0] = LevelTable.thresholds[i][0];
                            playerStats[i + 16][1] = LevelTable.thresholds[i][1];
                            playerStats[i + 16][2] = LevelTable.thresholds[i][2];
                            saveSlot(i + 3 + 16);
                        }

                        for (int i = 0; i < unlockFlags.length; i++) {
                            unlockFlags[i] = 0;
                        }
                        saveSlot(2);

                        storyIndex = 0;
                        nextState = -19;
                        return;

                    case 1:
                        nextState = -7;
                        break;

                    default:
                        break;
                }
                return;
            }
            if (transitionStep < 10) {
                transitionStep++;
            }
        }
    }

    /**
     * Paints the main menu, then the confirm panel over it. The panel is rebuilt on each paint
     * from transitionStep, and closing mirrors opening from step 6 to 10.
     */
    private void drawConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawMenu(g);

        Painter.setBounds(0, 0, 320, 320);
        int step;

        if (transitionStep > 5) {
            RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 10 - transitionStep, 5, animStyle);
            step = 10 - transitionStep;
        }
        else {
            RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
            step = transitionStep;
        }

        if (step < 5) {
            if (animStyle == 1) {
                Painter.setBounds(10, 105 + (110 - 110 * step / 5) / 2, 220, 110 * step / 5);
            }
            else if (animStyle == 2) {
                Painter.setBounds(10 + (220 - 220 * step / 5) / 2, 105, 220 * step / 5, 110);
            }
            else if (animStyle == 3) {
                Painter.setBounds(10 + (220 - 220 * step / 5) / 2, 105 + (110 - 110 * step / 5) / 2, 220 * step / 5 - 10, 110 * step / 5);
            }
        }
        else {
            Painter.setBounds(10, 105, 220, 110);
        }
        // The text is centred horizontally and clipped to the current Painter bounds, so it
        // appears as the panel grows.
        dialogBox.draw(g, (240 - dialogBox.width) / 2, 110, pageIndex);

        RandomUtil.drawSoftKey(g, icon1Image, 2);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    /**
     * Action 3 cancels and 5 or 10 confirm. Both start the closing animation, and tickConfirm
     * acts once it ends.
     */
    private void handleConfirmKey(int key) {
        if (transitionStep == 5) {
            switch (key) {
                case 3:
                    choice = 0;
                    transitionStep = 6;
                    return;

                case 5:
                case 10:
                    choice = 1;
                    transitionStep = 6;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Map layers and the corner logo are loaded once and kept, because the area map and all-gold
     * screens draw them too. The guide images are reloaded on each entry and released by
     * releaseStory. The story text comes from storyTexts[storyIndex].
     */
    private void initStory() {
        if (mapImages == null) {
            mapImages = new Image[9];
            for (int i = 0; i < 4; i++) {
                mapImages[i] = resourceLoader.loadImage("menu" + (i + 1));
                mapImages[4 + i] = resourceLoader.loadImage("menu" + (i + 10));
            }
            mapImages[8] = resourceLoader.loadImage("npc_move");
        }

        if (areaHighlightImages == null) {
            areaHighlightImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                areaHighlightImages[i] = resourceLoader.loadImage("menu" + (i + 14));
            }
        }
        if (cornerLogoImage == null) {
            cornerLogoImage = resourceLoader.loadImage("logo");
        }
        npcImage = resourceLoader.loadImage("npc_2");
        npcBlinkImage = resourceLoader.loadImage("npc_3");
        dialogBox.setSize(205, 75);
        dialogBox.setText(GameStrings.storyTexts[storyIndex]);
        pageIndex = 0;
        transitionStep = 0;
        animStyle = RandomUtil.nextInt(3) + 1;
        buttonFlash = new byte[2];
    }

    /**
     * When the panel finishes closing, the story is marked seen, its area (storyIndex + 1) becomes
     * the selected area, slot 2 is saved, and the area map is requested. Story 3, for example,
     * selects area 4.
     */
    private void tickUnlock() {
        if (transitionStep != 5) {
            if (transitionStep == 10) {
                transitionStep = 0;
                nextState = -17;
                unlockFlags[storyIndex] = 1;
                selectedArea = (byte) (storyIndex + 1);
                saveSlot(2);
            }
            else if (transitionStep < 10) {
                transitionStep++;
            }
        }
        // Counts the pressed-arrow highlights down, 3 ticks after each page key.
        for (int i = 0; i < 2; i++) {
            if (buttonFlash[i] > 0) {
                buttonFlash[i]--;
            }
        }
    }

    private void drawStory(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(mapImages[0], -scrollX, -scrollY, 0);

        // Story 0 shows only the base map. Later stories also draw the opened area overlays, using
        // slotStatus from the last initAreaMap, and the marker on the selected area.
        if (storyIndex != 0) {
            for (int i = 1; i < 8; i++) {
                if (slotStatus[i * 2] == 2) {
                    g.drawImage(mapImages[i], LevelTable.mapPositions[i * 2] - scrollX, LevelTable.mapPositions[i * 2 + 1] - scrollY, 0);
                }
            }

            g.setClip(LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - scrollX, LevelTable.markerPositions[(selectedArea - 1) * 2
                    + 1] - 40 - scrollY, 25, 40);
            // The marker strip holds 25 px frames. frameCounter % 8 / 2 picks the frame, shifting
            // the strip 0, 25, 50 or 75 px behind the 25 by 40 clip.
            g.drawImage(mapImages[8], LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - frameCounter % 8 / 2 * 25 - scrollX, LevelTable.markerPositions[(selectedArea - 1) * 2 + 1] - 40 - scrollY, 0);
        }

        int dx = 0;
        int dy = 0;
        // The corner logo jiggles around a 1 px square: phases 0..3 offset it by (0, 0), (1, 0),
        // (1, 1) and (0, 1).
        switch (frameCounter % 8 / 2) {
            case 1:
                dx = 1;
                break;

            case 2:
                dx = 1;
                dy = 1;
                break;

            case 3:
                dy = 1;
                break;

            default:
                break;
        }
        g.drawImage(cornerLogoImage, 2 + dx, 2 + dy, 0);
        Painter.setBounds(0, 0, 320, 320);
        int step;

        if (transitionStep > 5) {
            RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 10 - transitionStep, 5, animStyle);
            step = 10 - transitionStep;
        }
        else {
            RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
            step = transitionStep;
        }

        if (step < 5) {
            if (animStyle == 1) {
                Painter.setBounds(10, 105 + (110 - 110 * step / 5) / 2, 220, 110 * step / 5);
            }
            else if (animStyle == 2) {
                Painter.setBounds(10 + (220 - 220 * step / 5) / 2, 105, 220 * step / 5, 110);
            }
            else if (animStyle == 3) {
                Painter.setBounds(10 + (220 - 220 * step / 5) / 2, 105 + (110 - 110 * step / 5) / 2, 220 * step / 5 - 10, 110 * step / 5);
            }
        }
        else {
            Painter.setBounds(10, 105, 220, 110);
        }
        dialogBox.draw(g, (240 - dialogBox.width) / 2, 108, pageIndex);

        // Footer bar with "page / pages" and the two page arrows that flash after page keys.
        g.setClip(0, 300, 240, 20);
        g.setColor(16777215);
        g.fillRect(0, 300, 240, 20);
        g.setColor(1554941);
        g.fillRect(0, 302, 240, 16);
        smallFont.drawString(g, pageIndex + 1 + " / " + dialogBox.pageCount(), 120, 302, Graphics.HCENTER | Graphics.TOP);

        g.setClip(0, 0, 240, 320);

        g.drawImage(npcImage, 240 - npcImage.getWidth(), 320 - npcImage.getHeight() - 20, 0);

        // npcBlinkImage holds three 49 px frames. A roll can start a blink: this paint shows the
        // middle frame, and the next paint shows the third and ends the blink. Otherwise the first
        // frame appears on alternate frame pairs after a second roll.
        if (npcBlink == 1) {
            npcBlink = 0;
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9 - 98, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        else if (frameCounter % 20 == 0 && RandomUtil.nextInt(100) > 50) {
            npcBlink = 1;
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9 - 49, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        else if (frameCounter % 4 / 2 == 0 && RandomUtil.nextInt(100) > 20) {
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        drawArrow(g, 68, 303, 0, buttonFlash[0] > 0);
        drawArrow(g, 160, 303, 2, buttonFlash[1] > 0);

        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    private void releaseStory() {
        npcImage = null;
        npcBlinkImage = null;
        buttonFlash = null;
    }

    /**
     * Up and down turn pages within 0..pageCount - 1 and flash the matching arrow. Confirm starts
     * closing only when the panel is fully open, and tickUnlock then acts.
     */
    private void handleStoryKey(int key) {
        switch (key) {
            case 2:
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                buttonFlash[0] = 3;
                return;

            case 5:
            case 10:
                if (transitionStep == 5) {
                    transitionStep = 6;
                }
                break;

            case 8:
                pageIndex++;
                if (pageIndex > dialogBox.pageCount() - 1) {
                    pageIndex = (byte) (dialogBox.pageCount() - 1);
                }
                buttonFlash[1] = 3;
                return;

            default:
                break;
        }
    }

    /**
     * Screen -21 draws the area map with the all-gold banner and particles on top. It has no tick,
     * so the particles are advanced, spawned and freed here on each paint.
     */
    private void drawAllGold(Graphics g) {
        drawAreaMap(g);
        g.setClip(0, 0, 240, 320);

        g.drawImage(allGoldImage, 120, (320 - allGoldImage.getHeight()) / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(allGoldTitleImage, 120, (320 - allGoldImage.getHeight()) / 2 - 9, Graphics.HCENTER | Graphics.TOP);

        // Slots whose particles are all spent are freed before new bursts look for room.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && updateParticles(particles[i])) {
                particles[i] = null;
            }
        }

        // Every 7th frame, on a 60 roll, a confetti burst of 20 starts at a random x above the
        // screen, 50 px up, in the first free slot of 0..4.
        if (frameCounter % 7 == 0 && RandomUtil.nextInt(100) < 60) {
            int found = -1;
            for (int i = 0; i < 5; i++) {
                if (particles[i] == null) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                spawnParticles(found, 20, RandomUtil.nextInt(240), -50, 18, 18, 60);
            }
        }

        // Every 3rd frame, on a 60 roll, a short spark burst starts at a random point in the first
        // free slot of 5..9.
        if (frameCounter % 3 == 0 && RandomUtil.nextInt(100) < 60) {
            int found = -1;
            for (int i = 5; i < 10; i++) {
                if (particles[i] == null) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                spawnParticles(found, 20, RandomUtil.nextInt(240), RandomUtil.nextInt(320), 18, 18, 15);
            }
        }

        for (int i = 0; i < 5; i++) {
            int[] colors = {16721046, 681673, 1684480};
            if (particles[i] != null) {
                // The confetti colour is picked at random per slot on every paint, so the bursts
                // flicker between three colours.
                drawParticles(g, particles[i], colors[RandomUtil.nextInt(3)], -1, 5, false);
            }
        }

        for (int i = 5; i < 10; i++) {
            if (particles[i] != null) {
                drawParticles(g, particles[i], 16777215, -1, 2, true);
            }
        }
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    private void releaseAllGold() {
        allGoldImage = null;
        allGoldTitleImage = null;
    }

    /**
     * Confirm returns to the area map and saves slot 2, which stores the unlockFlags[8] mark that
     * initAreaMap set.
     */
    private void handleAllGoldKey(int key) {
        switch (key) {
            case 5:
            case 10:
                nextState = -17;
                saveSlot(2);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds which slots are open, queues an unseen story, and loads the map images. If every
     * stage is fully won for the first time, it redirects to the all-gold screen in the same step.
     */
    private void initAreaMap() {
        for (int i = 0; i < 16; i++) {
            slotStatus[i] = 0;
        }

        if (mapImages == null) {
            mapImages = new Image[9];
            for (int i = 0; i < 4; i++) {
                mapImages[i] = resourceLoader.loadImage("menu" + (i + 1));
                mapImages[4 + i] = resourceLoader.loadImage("menu" + (i + 10));
            }
            mapImages[8] = resourceLoader.loadImage("npc_move");
        }

        if (areaHighlightImages == null) {
            areaHighlightImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                areaHighlightImages[i] = resourceLoader.loadImage("menu" + (i + 14));
            }
        }
        if (cornerLogoImage == null) {
            cornerLogoImage = resourceLoader.loadImage("logo");
        }
        storyQueue = new byte[5];

        int unlockedCount = 0;

        // Counts stages whose top tier the player has reached and holds; 16 of 16 requests the
        // all-gold screen below. Grid index i maps to stage id stageGrid[i / 4][i % 4], record row id
        // + 15 and holder row id - 1.
        for (int i = 0; i < 16; i++) {
            if (playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][0]
                    && !ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][0].equals("COM ")) {
                unlockedCount++;
            }
            else if ((playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][1] < LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][1]
                    || ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][1].equals("COM "))
                    && playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][2]) {
                ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][2].equals("COM ");
            }
        }

        // Opens areas in order, marking both slots of each as 2. It stops at the first area whose
        // story is unseen, queuing that story 35 frames later, or at the first area without a top
        // tier or two second tiers among its slots. For example, with stories 1..3 seen and areas
        // 1 and 2 cleared, areas 1..3 open and area 3 is selectable but not yet cleared.
        for (int i = 0; i < 8; i++) {
            slotStatus[i * 2] = 2;
            slotStatus[i * 2 + 1] = 2;
            if (unlockFlags[i] == 0) {
                storyQueue[0] = (byte) (i + 1);
                storyQueue[1] = 35;
                break;
            }
            if (countChapterTier(0, chapterStartSlots[i]) == 0 && countChapterTier(1, chapterStartSlots[i]) < 2) {
                break;
            }
        }

        if (frameImage == null) {
            frameImage = resourceLoader.loadImage("kuang");
        }
        particleImage = resourceLoader.loadImage("texiao10");

        particleLife = new int[1][15];
        particleX = new int[1][15];
        particleY = new int[1][15];
        // Shown only once: unlockFlags[8] is set here and saved when the all-gold screen is left.
        if (unlockedCount >= 16 && unlockFlags[8] == 0) {
            nextState = -21;
            allGoldImage = resourceLoader.loadImage("defen_bigxing3");
            allGoldTitleImage = resourceLoader.loadImage(GameStrings.languageCodes[languageIndex] + "_defen_bigxing3");
            unlockFlags[8] = 1;
        }
        // Restarting the counter lets tickAreaMap start the music on frame 2.
        frameCounter = 0;
    }

    /**
     * With music on and not playing, the music starts on the frame-counter value 2 that
     * initAreaMap arranged.
     */
    private void tickAreaMap() {
        if (musicLevel > 0 && !soundActive && frameCounter == 2) {
            soundActive = true;
            resetSound();
            soundPlayer.load(0);
            soundPlayer.play(200);
        }

        // A pending story waits for its countdown, 35 ticks from initAreaMap, and then opens with
        // index area - 1.
        if (storyQueue[0] != 0) {
            if (storyQueue[1] > 0) {
                storyQueue[1]--;
                return;
            }
            storyIndex = (byte) (storyQueue[0] - 1);
            System.out.println("STORYindex=" + storyIndex);
            nextState = -19;
        }
    }

    private void drawAreaMap(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(mapImages[0], -scrollX, -scrollY, 0);

        for (int i = 1; i < 8; i++) {
            // The area whose story is pending is left out here and blinks in later instead.
            if (slotStatus[i * 2] == 2 && storyQueue[0] - 1 != i) {
                g.drawImage(mapImages[i], LevelTable.mapPositions[i * 2] - scrollX, LevelTable.mapPositions[i * 2 + 1] - scrollY, 0);
            }
        }
        // The selected area's highlight is shown on alternate frame pairs.
        if (frameCounter % 4 / 2 == 0) {
            g.drawImage(areaHighlightImages[selectedArea - 1], LevelTable.mapPositions[(selectedArea - 1) * 2] - scrollX, LevelTable.mapPositions[(selectedArea - 1) * 2 + 1] - scrollY, 0);
        }

        g.setClip(LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - scrollX, LevelTable.markerPositions[(selectedArea - 1) * 2
                + 1] - 40 - scrollY, 25, 40);
        g.drawImage(mapImages[8], LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - frameCounter % 8 / 2 * 25 - scrollX, LevelTable.markerPositions[(selectedArea - 1) * 2 + 1] - 40 - scrollY, 0);

        g.setClip(0, 0, 240, 320);
        int dx = 0;
        int dy = 0;
        switch (frameCounter % 8 / 2) {
            case 1:
                dx = 1;
                break;
            case 2:
                dx = 1;
                dy = 1;
                break;
            case 3:
                dy = 1;
                break;
            default:
                break;
        }
        g.drawImage(cornerLogoImage, 2 + dx, 2 + dy, 0);

        // With no story pending, the soft keys are drawn only while nextState is still -17, so
        // they are hidden when the all-gold screen -21 paints the map beneath its banner.
        if (storyQueue[0] == 0) {
            if (nextState == -17) {
                RandomUtil.drawSoftKey(g, icon1Image, 2);
                RandomUtil.drawSoftKey(g, icon1Image, 1);
            }
            return;
        }
        // Sparkles over the newly opened area before the story starts
        if (storyQueue[1] > 10) {
            // The sparkle rectangle for area n is sparkleAreas entry n - 2, as x, y, width,
            // height. A sparkle lives 8 ticks: at 8 and 6 it shows sprite frame 0, at 7 frame 1
            // (the sprite is shifted 16 px), and from 5 down it is invisible. At 0 it may respawn
            // on a 60 roll.
            for (int i = 0; i < 15; i++) {
                if (particleLife[0][i] < 1) {
                    if (RandomUtil.nextInt(100) < 60) {
                        particleLife[0][i] = 8;
                        particleX[0][i] = LevelTable.sparkleAreas[(storyQueue[0] - 2) * 4] + RandomUtil.nextInt(LevelTable.sparkleAreas[(storyQueue[0] - 2) * 4 + 2]);
                        particleY[0][i] = LevelTable.sparkleAreas[(storyQueue[0] - 2) * 4 + 1] + RandomUtil.nextInt(LevelTable.sparkleAreas[(storyQueue[0] - 2) * 4 + 3]);
                    }
                } else if (particleLife[0][i] == 7) {
                    g.setClip(particleX[0][i], particleY[0][i], 16, 16);
                    g.drawImage(particleImage, particleX[0][i] - 16, particleY[0][i], 0);
                    particleLife[0][i]--;
                } else if (particleLife[0][i] != 8 && particleLife[0][i] != 6) {
                    particleLife[0][i]--;
                } else {
                    g.setClip(particleX[0][i], particleY[0][i], 16, 16);
                    g.drawImage(particleImage, particleX[0][i], particleY[0][i], 0);
                    particleLife[0][i]--;
                }
            }
            return;
        }

        // In the last 10 ticks of the countdown, the new area's overlay and the marker blink on
        // alternate frame pairs.
        if (frameCounter % 4 / 2 == 0) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(mapImages[storyQueue[0] - 1], LevelTable.mapPositions[(storyQueue[0] - 1) * 2] - scrollX, LevelTable.mapPositions[(storyQueue[0] - 1) * 2 + 1] - scrollY, 0);
            g.setClip(LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - scrollX, LevelTable.markerPositions[(selectedArea - 1)
                    * 2 + 1] - 40 - scrollY, 25, 40);
            g.drawImage(mapImages[8], LevelTable.markerPositions[(selectedArea - 1) * 2] - 12 - frameCounter % 8 / 2 * 25 - scrollX, LevelTable.markerPositions[(selectedArea - 1) * 2 + 1] - 40 - scrollY, 0);
        }
    }

    /**
     * The all-gold screen -21 also draws this screen, so these images stay when moving there.
     */
    private void releaseAreaMap() {
        if (nextState != -21) {
            cornerLogoImage = null;
            particleImage = null;
            particleLife = null;
            particleX = null;
            particleY = null;
            storyQueue = null;
        }
    }

    /**
     * Keys are ignored while a story is pending. Up, right, down and left read neighbor columns 0,
     * 1, 2 and 3 of the selected area, and 0 there means no neighbour.
     */
    private void handleAreaMapKey(int key) {
        if (storyQueue[0] != 0) {
            return;
        }
        byte targetId = 0;

        switch (key) {
            case 2:
                targetId = LevelTable.neighbors[selectedArea - 1][0];
                break;

            case 3:
                menuIndex = 1;
                nextState = -4;
                break;

            case 4:
                targetId = LevelTable.neighbors[selectedArea - 1][3];
                break;

            case 5:
            case 10:
                nextState = -18;
                break;

            case 6:
                targetId = LevelTable.neighbors[selectedArea - 1][1];
                break;

            case 8:
                targetId = LevelTable.neighbors[selectedArea - 1][2];
                break;

            default:
                break;
        }

        // Two-digit targets hold two alternatives, tried in order
        if (targetId > 0) {
            // Target 35, for example, tries area 3 and, if area 3 is closed, area 5. An area is
            // entered only if its first slot is open.
            if (targetId > 10) {
                if (slotStatus[(targetId / 10 - 1) * 2] == 2) {
                    selectedArea = (byte) (targetId / 10);
                    return;
                }
                if (slotStatus[(targetId % 10 - 1) * 2] == 2) {
                    selectedArea = (byte) (targetId % 10);
                    return;
                }
            }
            else if (slotStatus[(targetId - 1) * 2] == 2) {
                selectedArea = targetId;
            }
        }
    }

    /**
     * The revive branch sets the revive text. Otherwise the selected area's counts choose between
     * the second-tier and top-tier offers. Slots 14 and 15 get their own variant of each, and
     * other counts keep the previous text. The panel is reset either way.
     */
    private void initSendPrompt() {
        if (battleScreen.resumed) {
            messageText = "\u7acb\u523b\u590d\u6d3b\u5e76\u83b7\u5f97\u79ef\u5206\u4fdd\u7559\u5956\u52b1\uff01\u8ba9\u4f60\u8f7b\u677e\u8d85\u8d8a\u6781\u9650\u6700\u9ad8\u5206\uff0c\u8d62\u5f97\u65e0\u4e0a\u81f3\u5c0a\u91d1\u676f\u8bc4\u4ef7\uff01/n\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
            sendSuccess = false;
            textBox.setSize(190, 260);
            pageIndex = 0;
            textBox.setText(messageText);
            waitTicks = 0;
            sendPending = false;
            return;
        }

        int tier0Count = countSide(0);
        int tier1Count = countSide(1);

        if (tier0Count == 0 && tier1Count == 1) {
            if ((selectedArea - 1) * 2 + selectedSlot > 13) {
                messageText = "\u7acb\u523b\u83b7\u5f97\u94f6\u676f\u7ea7\u8bc4\u4ef7\uff01\u7701\u65f6\u7701\u529b\u66f4\u723d\u5feb\uff01100%\u65e0\u8d1f\u62c5\u6e38\u620f\u4f53\u9a8c\uff01/n\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
            }
            else {
                messageText = "\u7acb\u523b\u83b7\u5f97\u94f6\u676f\u7ea7\u8bc4\u4ef7\u5e76\u5f00\u901a\u4e0b\u4e00\u6e38\u620f\u533a\u57df\uff01\u7701\u65f6\u7701\u529b\u66f4\u723d\u5feb\uff01100%\u65e0\u8d1f\u62c5\u6e38\u620f\u4f53\u9a8c\uff01/n\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
            }
        }

        if (tier0Count == 0 && tier1Count == 0) {
            if ((selectedArea - 1) * 2 + selectedSlot > 13) {
                messageText = "\u7acb\u523b\u83b7\u5f97\u91d1\u676f\u7ea7\u8bc4\u4ef7\u7701\u65f6\u7701\u529b\u66f4\u723d\u5feb\uff01100%\u65e0\u8d1f\u62c5\u6e38\u620f\u4f53\u9a8c\uff01\u9700\u53d1\u9001/n\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761/n\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
            }
            else {
                messageText = "\u7acb\u523b\u83b7\u5f97\u91d1\u676f\u7ea7\u8bc4\u4ef7\u5e76\u5f00\u901a\u4e0b\u4e00\u6e38\u620f\u533a\u57df\uff01\u7701\u65f6\u7701\u529b\u66f4\u723d\u5feb\uff01100%\u65e0\u8d1f\u62c5\u6e38\u620f\u4f53\u9a8c\uff01\u9700\u53d1\u9001/n\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761/n\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09/n\u5ba2\u670d\u7535\u8bdd /n021-00000000";
            }
        }
        sendSuccess = false;
        textBox.setSize(190, 260);
        pageIndex = 0;
        textBox.setText(messageText);
        waitTicks = 0;
        sendPending = false;
    }

    /**
     * Before a send, the offer panel and both soft keys are drawn. While a send is pending, the
     * screen shows a fixed two-line notice in red instead.
     */
    private void drawSendPrompt(Graphics g) {
        if (!sendPending) {
            g.setClip(0, 0, 240, 320);
            g.setColor(23, 185, 253);
            g.fillRect(0, 0, 240, 320);
            textBox.draw(g, (240 - textBox.width) / 2, 20, pageIndex);
            RandomUtil.drawSoftKey(g, icon1Image, 2);
            RandomUtil.drawSoftKey(g, icon1Image, 1);
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(23, 185, 253);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 0, 0);
        g.drawString("\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u540e", 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u8bf7\u4e0d\u8981\u9000\u51fa\u6e38\u620f", 120, 190, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Returns 1 only when the selected slot lacks the top tier but holds the second tier. The stage list
     * offers a purchase only when this is 0.
     */
    private int countAffordableSlots() {
        int count = 0;
        int slot = (selectedArea - 1) * 2 + selectedSlot;
        if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][0] < LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0]
                || ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0].equals("COM ")) {
            if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1]
                    && !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1].equals("COM ")) {
                count++;
            }
            else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2]) {
                ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2].equals("COM ");
            }
        }
        return count;
    }

    /**
     * Counts the two slots of the area containing slot: an even slot checks itself and slot + 1,
     * an odd slot itself and slot - 1. Slot 4, for example, checks 4 and 5. Each slot counts once,
     * in its highest held tier: tier 0 first, else tier 1. Any tier other than 0 or 1 returns 0.
     */
    public static int countChapterTier(int tier, int slot) {
        int tier0Count = 0;
        int tier1Count = 0;

        if (slot % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                // Because i is 0 and then 1, the cumulative += visits slot and then slot + 1; the
                // odd branch's -= visits slot and then slot - 1.
                slot += i;
                if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0].equals("COM ")) {
                    tier0Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1].equals("COM ")) {
                    tier1Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2]) {
                    ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2].equals("COM ");
                }
            }
        }
        else {
            for (int i = 0; i < 2; i++) {
                slot -= i;
                if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0].equals("COM ")) {
                    tier0Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1].equals("COM ")) {
                    tier1Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2]) {
                    ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2].equals("COM ");
                }
            }
        }

        if (tier == 0) {
            return tier0Count;
        }
        if (tier == 1) {
            return tier1Count;
        }
        return 0;
    }

    /**
     * Same count as countChapterTier, for the area of the selected slot.
     */
    private int countSide(int tier) {
        int tier0Count = 0;
        int tier1Count = 0;
        int slot;
        if (((slot = (selectedArea - 1) * 2 + selectedSlot) % 2) == 0) {
            for (int i = 0; i < 2; i++) {
                slot += i;
                if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0].equals("COM ")) {
                    tier0Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1].equals("COM ")) {
                    tier1Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2]) {
                    ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2].equals("COM ");
                }
            }
        }
        else {
            for (int i = 0; i < 2; i++) {
                slot -= i;
                if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][0].equals("COM ")) {
                    tier0Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1] &&
                        !ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][1].equals("COM ")) {
                    tier1Count++;
                }
                else if (playerStats[LevelTable.stageGrid[slot / 4][slot % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2]) {
                    ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][2].equals("COM ");
                }
            }
        }

        if (tier == 0) {
            return tier0Count;
        }
        if (tier == 1) {
            return tier1Count;
        }
        return 0;
    }

    /**
     * Applies a bought reward to the selected slot. If the area already has a top tier or two
     * second tiers, nothing changes. Otherwise one more than the selected stage's second-tier
     * record buys the second tier, and one more than its top record buys the top tier.
     */
    private void buyItem() {
        // slotOrder yields a record row 16..31; id - 15 is then the stage number passed to
        // getRating, and id - 16 is the holder row written below.
        int id = slotOrder[(selectedArea - 1) * 2 + selectedSlot];
        int tier0Count = countSide(0);
        int tier1Count = countSide(1);
        selectedRow = (byte) (((selectedArea - 1) * 2 + selectedSlot) / 4);
        selectedCol = (byte) (((selectedArea - 1) * 2 + selectedSlot) % 4);
        if (tier0Count == 1 || tier1Count == 2) {
            System.out.println("\u4e0d\u80fd\u8d2d\u4e70");
        }
        else if (tier0Count == 0 && tier1Count == 1) {
            int ownedValue = playerStats[LevelTable.stageGrid[selectedRow][selectedCol] - 1 + 16][1];
            // getRating's result r moves the lower holders down r places, and the new holder goes
            // to index 2 - r. For r = 1, holder 2 takes holder 1's name and holder 1 becomes
            // "yin".
            for (int i = 2; i > 2 - StageScreen.getRating(id - 15, ownedValue + 100); i--) {
                ownerNames[id - 15 - 1][i] = ownerNames[id - 15 - 1][i - 1];
            }
            ownerNames[id - 15 - 1][2 - StageScreen.getRating(id - 15, ownedValue + 100)] = "yin";
            // The value is the chosen record plus 100. insertRecord sorts it into the row and
            // saves it.
            insertRecord(id, ownedValue + 100);
            System.out.println("\u8d2d\u4e70\u94f6\u676f");
        }
        else if (tier0Count == 0 && tier1Count == 0) {
            int ownedValue = playerStats[LevelTable.stageGrid[selectedRow][selectedCol] - 1 + 16][0];
            for (int i = 2; i > 2 - StageScreen.getRating(id - 15, ownedValue + 100); i--) {
                ownerNames[id - 15 - 1][i] = ownerNames[id - 15 - 1][i - 1];
            }
            ownerNames[id - 15 - 1][2 - StageScreen.getRating(id - 15, ownedValue + 100)] = "jin";
            insertRecord(id, ownedValue + 100);
            System.out.println("\u8d2d\u4e70\u91d1\u676f");
        }
    }

    /**
     * Acts once waitTicks reaches 0, which is the frame after the send. On success, a revive
     * returns to the stage detail -13 with its thank-you overlay, while a purchase is applied and
     * the stage list -18 shows its overlay. On failure the prompt stays, with the failure text, so
     * confirm can send again. The return value is not read.
     */
    private int updateSendWait() {
        if (sendPending) {
            if (waitTicks > 0) {
                waitTicks--;
            }
            else if (waitTicks <= 0) {
                pageIndex = 0;
                if (sendSuccess) {
                    if (battleScreen.resumed) {
                        nextState = -13;
                        smsSentFlag = true;
                    }
                    else {
                        buyItem();
                        smsSentShown = true;
                        nextState = -18;
                    }
                }
                else {
                    // On failure the panel shows the failure text and sendPending is cleared, so
                    // back and confirm work again.
                    textBox.setText("\u8d2d\u4e70\u5931\u8d25\uff01");
                    sendPending = false;
                    waitTicks = 0;
                }
            }
        }
        return -1;
    }

    /**
     * Back and confirm are ignored while a send is pending, so one confirm sends one message. Back
     * returns to the stage list, or to the revive offer 88 when reviving.
     */
    private void handleSendKey(int key) {
        switch (key) {
            case 2:
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                System.out.println("textBoxpage=" + pageIndex);
                return;

            case 3:
                if (!sendPending) {
                    if (!battleScreen.resumed) {
                        nextState = -18;
                        return;
                    }
                    nextState = 88;
                    return;
                }
                break;

            case 8:
                pageIndex++;
                if (pageIndex > textBox.pageCount() - 1) {
                    pageIndex = (byte) (textBox.pageCount() - 1);
                }
                System.out.println("textBoxpage=" + pageIndex);
                return;

            case 10:
                if (!sendPending) {
                    if (battleScreen.resumed) {
                        sendPending = true;
                        // The product code depends on the case: the third for a revive, the second
                        // for a second-tier offer, the first (to the alternate number) for a
                        // top-tier offer. If neither tier case holds, nothing is sent and the next
                        // frame reports failure.
                        sendSuccess = SmsSender.send("PRODUCT_CODE_03", "SMS_NUMBER");
                        return;
                    }
                    sendPending = true;
                    int tier0Count = countSide(0);
                    int tier1Count = countSide(1);
                    if (tier0Count == 0 && tier1Count == 1) {
                        sendSuccess = SmsSender.send("PRODUCT_CODE_02", "SMS_NUMBER");
                    }
                    if (tier0Count == 0 && tier1Count == 0) {
                        sendSuccess = SmsSender.send("PRODUCT_CODE_01", "SMS_NUMBER_ALT");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stage list -18. Particle arrays here are 3 by 3, [slot row][sparkle]; only rows 0 and 1 are
     * drawn.
     */
    private void initStageList() {
        if (menuImages == null) {
            menuImages = new Image[7];
            menuImages[0] = resourceLoader.loadImage("menubg5");
            menuImages[1] = resourceLoader.loadImage("menubg6");
            menuImages[2] = resourceLoader.loadImage("menubg7");
            menuImages[3] = resourceLoader.loadImage("menubg8");
            menuImages[4] = resourceLoader.loadImage("menubg9");
            menuImages[5] = resourceLoader.loadImage("menushu");
            menuImages[6] = resourceLoader.loadImage("menu7");
        }

        if (iconImages == null) {
            iconImages = new Image[6];
            iconImages[0] = resourceLoader.loadImage("icon3");
            iconImages[1] = resourceLoader.loadImage("icon10");
            iconImages[2] = resourceLoader.loadImage("icon11");
            iconImages[3] = resourceLoader.loadImage("icon12");
            iconImages[4] = resourceLoader.loadImage("icon5");
            iconImages[5] = resourceLoader.loadImage("defen_smallxing");
        }
        if (bigStarImage == null) {
            bigStarImage = resourceLoader.loadImage("defen_bigxing2");
        }
        particleImage = resourceLoader.loadImage("texiao10");

        // Music restarts here when it is switched on but was stopped, for example after a battle.
        if (musicLevel > 0 && !soundActive) {
            soundActive = true;
            resetSound();
            soundPlayer.load(0);
            soundPlayer.play(-1);
        }
        particleLife = new int[3][3];
        particleX = new int[3][3];
        particleY = new int[3][3];
    }

    /**
     * buyImage is loaded on the first paint and kept. The particle arrays are 3 by 3 and only rows
     * 0 and 1 are used, one per slot.
     */
    private void drawStageList(Graphics g) {
        if (buyImage == null) {
            buyImage = resourceLoader.loadImage("goumai");
        }

        Painter.setBounds(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        drawBackground(g, true);

        scrollTick++;
        if (scrollTick > 50000) {
            scrollTick = 0;
        }
        // A title wider than 240 px (characters times charWidth) scrolls left 4 px per paint. It
        // is drawn twice, one period apart, where the period is width + 50, so it wraps
        // seamlessly. After a selection change scrollTick is -15, which puts the title 60 px right
        // of the edge.
        if (GameStrings.gameTitles[(selectedArea - 1) * 2 + selectedSlot].length() * largeFont.charWidth > 240) {
            for (int i = 0; i < 2; i++) {
                ImageDrawer.drawText(g, GameStrings.gameTitles[(selectedArea - 1) * 2 + selectedSlot], -(scrollTick * 4) %
                        (GameStrings.gameTitles[(selectedArea - 1) * 2 + selectedSlot].length()
                                * largeFont.charWidth + 50) + (GameStrings.gameTitles[(selectedArea - 1) * 2 + selectedSlot].length() * largeFont.charWidth + 50) * i, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            ImageDrawer.drawText(g, GameStrings.gameTitles[(selectedArea - 1) * 2 + selectedSlot], 120, 10, Graphics.HCENTER | Graphics.TOP);
        }

        // The buy button is shown under the same test that handleStageListKey uses to open the
        // purchase prompt.
        if (countSide(0) == 0 && countSide(1) < 2 && countAffordableSlots() == 0) {
            g.drawImage(buyImage, (240 - buyImage.getWidth()) / 2, 320 - buyImage.getHeight(), 0);
        }

        for (int i = 0; i < 2; i++) {
            RandomUtil.drawPanel(g, uiImage, 20, 80 + 68 * i, 200, 50);
            // The icon strips hold one 40 px cell per slot, at 40 * slot index. The selected slot
            // cycles through iconImages 0..3 with the frame phase, and the other slot shows the
            // still strip.
            g.setClip(65, 80 + i * 68 + 4, 40, 40);
            if (i == selectedSlot) {
                g.drawImage(iconImages[frameCounter % 8 / 2], 65 - ((selectedArea - 1) * 2 + selectedSlot) * 40,
                        80 + i * 68 + 4, 0);
            }
            else {
                g.drawImage(iconImages[0], 65 - ((selectedArea - 1) * 2 + i) * 40, 80 + i * 68 + 4, 0);
            }

            boolean tierShown = false;

            // j runs from 2 to 0, so tier 2 - j is tested from the top tier down and the first one
            // held is shown. Its star is strip column j * 4 plus the phase, and j + 1 sparkles go
            // with it: three for the top tier, one for the third.
            for (int j = 2; j >= 0; j--) {
                if (playerStats[LevelTable.stageGrid[((selectedArea - 1) * 2 + i) / 4][((selectedArea - 1) * 2 + i) % 4] - 1 + 16][2 - j] >= LevelTable.thresholds[LevelTable.stageGrid[((selectedArea - 1) * 2 + i) / 4][((selectedArea - 1) * 2 + i) % 4] - 1][2 - j] &&
                        !ownerNames[LevelTable.stageGrid[((selectedArea - 1) * 2 + i) / 4][((selectedArea - 1) * 2 + i) % 4] - 1][2 - j].equals("COM ")) {

                    g.setClip(145, 80 + i * 68 + 6, 24, 38);
                    g.drawImage(bigStarImage, 145 - (j * 4 + (frameCounter % 8 / 2)) * 24, 80 + i * 68 + 6, 0);
                    tierShown = true;
                    for (int k = 0; k < j + 1; k++) {
                        // A sparkle lives 10 ticks: at 10 and 8 it shows sprite frame 0, at 9
                        // frame 1, and from 7 down it is invisible. At 0 it may respawn on a 30
                        // roll within the star's area.
                        if (particleLife[i][k] < 1) {
                            if (RandomUtil.nextInt(100) < 30) {
                                particleLife[i][k] = 10;
                                particleX[i][k] = 135 + RandomUtil.nextInt(24);
                                particleY[i][k] = 80 + i * 68 - 2 + RandomUtil.nextInt(38);
                            }
                        } else if (particleLife[i][k] == 9) {
                            Painter.clipWithin(g, particleX[i][k], particleY[i][k], 16, 16);
                            g.drawImage(particleImage, particleX[i][k] - 16, particleY[i][k], 0);
                            particleLife[i][k]--;
                        } else if (particleLife[i][k] != 10 && particleLife[i][k] != 8) {
                            particleLife[i][k]--;
                        } else {
                            Painter.clipWithin(g, particleX[i][k], particleY[i][k], 16, 16);
                            g.drawImage(particleImage, particleX[i][k], particleY[i][k], 0);
                            particleLife[i][k]--;
                        }
                    }
                    break;
                }
            }
            // With no tier held, the clip shows the empty cell 288 px into the star strip.
            if (!tierShown) {
                g.setClip(145, 80 + i * 68 + 6, 24, 38);
                g.drawImage(bigStarImage, -143, 80 + i * 68 + 6, 0);
            }
        }
        // The selection frame pulses by 1 px on each side every second frame.
        StageScreen.drawFrame(g, frameImage, 61 - frameCounter % 4 / 2, 80 + selectedSlot * 68 - frameCounter % 4 / 2, 47 + frameCounter % 4 / 2 * 2, 46 + frameCounter % 4 / 2 * 2);

        RandomUtil.drawSoftKey(g, icon1Image, 2);
        RandomUtil.drawSoftKey(g, icon1Image, 1);

        // The thank-you overlay covers the list for 10 paints after a purchase, and
        // handleStageListKey ignores keys during that time.
        if (smsSentShown) {
            g.setClip(0, 0, 240, 320);
            g.setColor(23, 185, 253);
            g.fillRect(0, 0, 240, 320);
            textBox.setText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff01/n\u8c22\u8c22\u60a8\u7684\u652f\u6301\uff01");
            textBox.setSize(190, 260);
            textBox.draw(g, (240 - textBox.width) / 2, 20, pageIndex);

            animTimer++;
            if (animTimer == 10) {
                smsSentShown = false;
                animTimer = 0;
            }
        }
    }

    private void releaseStageList() {
        bigStarImage = null;
        particleLife = null;
        particleX = null;
        particleY = null;
        particleImage = null;
    }

    /**
     * Up and down switch between the two slots. Back returns to the area map. Confirm stores the
     * slot's grid row and column, for example slot 5 as row 1 and column 1, and opens the stage
     * detail -13.
     */
    private void handleStageListKey(int key) {
        if (smsSentShown) {
            return;
        }

        switch (key) {
            case 2:
            case 8:
                if (selectedSlot == 0) {
                    selectedSlot = 1;
                }
                else {
                    selectedSlot = 0;
                }
                scrollTick = -15;
                return;

            case 3:
                nextState = -17;
                return;

            case 5:
            case 10:
                selectedRow = (byte) (((selectedArea - 1) * 2 + selectedSlot) / 4);
                selectedCol = (byte) (((selectedArea - 1) * 2 + selectedSlot) % 4);
                nextState = -13;
                break;

            case 48:
                // Action 48 clears the revive flag so the prompt shows a purchase, and opens the
                // prompt only when the buy button is shown.
                battleScreen.resumed = false;
                if (countSide(0) == 0 && countSide(1) < 2 && countAffordableSlots() == 0) {
                    nextState = 99;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * detailIcon holds one image per grid row, and drawStageDetail shows the column's 64 px band
     * of it. The help text is indexed by the stage number from stageGrid.
     */
    private void initStageDetail() {
        if (smallStarImage == null) {
            smallStarImage = resourceLoader.loadImage("defen_smallxing2");
        }
        if (menuImages == null) {
            menuImages = new Image[7];
            menuImages[0] = resourceLoader.loadImage("menubg5");
            menuImages[1] = resourceLoader.loadImage("menubg6");
            menuImages[2] = resourceLoader.loadImage("menubg7");
            menuImages[3] = resourceLoader.loadImage("menubg8");
            menuImages[4] = resourceLoader.loadImage("menubg9");
            menuImages[5] = resourceLoader.loadImage("menushu");
            menuImages[6] = resourceLoader.loadImage("menu7");
        }
        detailIcon = resourceLoader.loadImage("icon" + (6 + selectedRow));

        npcImage = resourceLoader.loadImage("npc_2");
        npcBlinkImage = resourceLoader.loadImage("npc_3");
        dialogBox.setText(GameStrings.gameHelpTexts[(LevelTable.stageGrid[selectedRow][selectedCol] - 1) / 4][(LevelTable.stageGrid[selectedRow][selectedCol] - 1) % 4]);
        dialogBox.setSize(150, 145);

        pageIndex = 0;
        buttonFlash = new byte[2];
    }

    /**
     * Counts the page-arrow highlights down, as the other paged screens do.
     */
    private void tickStageDetail() {
        for (int i = 0; i < 2; i++) {
            if (buttonFlash[i] > 0) {
                buttonFlash[i]--;
            }
        }
    }

    private void drawStageDetail(Graphics g) {
        drawBackground(g, true);

        g.setClip(0, 0, 240, 320);
        scrollTick++;
        if (scrollTick > 50000) {
            scrollTick = 0;
        }
        if (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth > 240) {
            for (int i = 0; i < 2; i++) {
                ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow
                        * 4 + selectedCol], -(scrollTick * 4) %
                        (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length()
                                * largeFont.charWidth + 50) + (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth + 50) * i, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow * 4 + selectedCol], 120, 10, Graphics.HCENTER | Graphics.TOP);
        }

        g.setClip(30, 65, 80, 64);
        g.drawImage(detailIcon, 30, 65 - 64 * selectedCol, 0);

        // Three rows, one per tier: a 16 px cell of the small star strip and the stage's record
        // value in that tier.
        for (int i = 0; i < 3; i++) {
            g.setClip(140, 61 + i * 24, 16, 16);
            g.drawImage(smallStarImage, 140 - (2 - i) * 16, 61 + i * 24, 0);

            g.setClip(0, 0, 240, 320);
            smallFont.drawString(g, "" + playerStats[LevelTable.stageGrid[selectedRow][selectedCol] - 1 + 16][i], 168, 65 + i * 24, 0);
        }

        g.setClip(0, 145, 240, 150);
        dialogBox.draw(g, 9, 145, pageIndex);

        g.setClip(0, 300, 240, 20);
        g.setColor(16777215);
        g.fillRect(0, 300, 240, 20);
        g.setColor(1554941);
        g.fillRect(0, 302, 240, 16);
        smallFont.drawString(g, pageIndex + 1 + " / " + dialogBox.pageCount(), 120, 302, Graphics.HCENTER | Graphics.TOP);

        g.setClip(0, 0, 240, 320);

        g.drawImage(npcImage, 240 - npcImage.getWidth(), 320 - npcImage.getHeight() - 20, 0);

        if (npcBlink == 1) {
            npcBlink = 0;
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9 - 98, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        else if (frameCounter % 20 == 0 && RandomUtil.nextInt(100) > 50) {
            npcBlink = 1;
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9 - 49, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        else if (frameCounter % 4 / 2 == 0 && RandomUtil.nextInt(100) > 20) {
            g.setClip(240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 49, 46);
            g.drawImage(npcBlinkImage, 240 - npcImage.getWidth() + 9, 320 - npcImage.getHeight() - 20 + 40, 0);
        }
        drawArrow(g, 68, 303, 0, buttonFlash[0] > 0);
        drawArrow(g, 160, 303, 2, buttonFlash[1] > 0);

        RandomUtil.drawSoftKey(g, icon1Image, 1);
        RandomUtil.drawSoftKey(g, icon1Image, 2);

        // Thank-you overlay after a successful revive. After 10 paints it clears the flag
        // (handleStageDetailKey ignores keys while it is set), sets inBattle and confirms as if
        // action 10 were pressed. startGame then sees inBattle set and continues the existing
        // battle instead of building a new one.
        if (smsSentFlag) {
            g.setClip(0, 0, 240, 320);
            g.setColor(23, 185, 253);
            g.fillRect(0, 0, 240, 320);
            textBox.setText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff01/n\u8c22\u8c22\u60a8\u7684\u652f\u6301\uff01");
            textBox.setSize(190, 260);
            textBox.draw(g, (240 - textBox.width) / 2, 20, pageIndex);

            animTimer++;
            if (animTimer == 10) {
                smsSentFlag = false;
                animTimer = 0;
                inBattle = true;
                handleStageDetailKey(10);
            }
        }
    }

    private void releaseStageDetail() {
        npcImage = null;
        npcBlinkImage = null;
        detailIcon = null;
        buttonFlash = null;
    }

    /**
     * Confirm starts the stage only if its slot is open. StageScreen.bonusLevel 1 makes startGame
     * skip battleScreen.reset() and only run changeState.
     */
    private void handleStageDetailKey(int key) {
        if (smsSentFlag) {
            return;
        }
        switch (key) {
            case 2:
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                buttonFlash[0] = 3;
                return;

            case 3:
                nextState = -18;
                return;

            case 5:
            case 10:
                if (slotStatus[selectedRow * 4 + selectedCol] == 2) {
                    StageScreen.bonusLevel = 1;
                    nextState = -5;
                    StageScreen.levelIndex = LevelTable.stageGrid[selectedRow][selectedCol];
                    battleScreen.requestedState = 46;
                }
                break;

            case 8:
                pageIndex++;
                if (pageIndex > dialogBox.pageCount() - 1) {
                    pageIndex = (byte) (dialogBox.pageCount() - 1);
                }
                buttonFlash[1] = 3;
                return;

            default:
                break;
        }
    }

    /**
     * Text screen for help (1) and about (-8). With inBattle set it is a small panel showing the
     * current stage's description; otherwise it is a full page.
     */
    private void initTextPage() {
        if (inBattle) {
            dialogBox.setSize(180, 90);
        }
        else {
            transitionStep = 0;
            animStyle = 3;
            if (menuImages == null) {
                menuImages = new Image[7];
                menuImages[0] = resourceLoader.loadImage("menubg5");
                menuImages[1] = resourceLoader.loadImage("menubg6");
                menuImages[2] = resourceLoader.loadImage("menubg7");
                menuImages[3] = resourceLoader.loadImage("menubg8");
                menuImages[4] = resourceLoader.loadImage("menubg9");
                menuImages[5] = resourceLoader.loadImage("menushu");
                menuImages[6] = resourceLoader.loadImage("menu7");
            }
            dialogBox.setSize(190, 260);
        }

        if (nextState == 1) {
            if (!inBattle) {
                selectedLevel = -1;
                for (int i = 0; i < 16; i++) {
                    if ((playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][0] < LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][0]
                            || ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][0].equals("COM ")) && (playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][1]
                            < LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][1] || ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][1].equals("COM "))
                            && playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][2]) {
                        ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][2].equals("COM ");
                    }
                }

                for (int i = 0; i < 8 && (countChapterTier(0, chapterStartSlots[i]) != 0 || countChapterTier(1, chapterStartSlots[i]) >= 2); i++) {
                }
                dialogBox.setText(GameStrings.challengeIntroText);
            }
            else {
                // StageScreen.levelIndex is 1-based. Descriptions are indexed [(id - 1) / 4][(id - 1) % 4].
                selectedLevel = StageScreen.levelIndex - 1;
                dialogBox.setText(GameStrings.gameHelpTexts[selectedLevel / 4][selectedLevel % 4]);
            }
        }
        else if (nextState == -8) {
            dialogBox.setText(GameStrings.websiteUrl);
        }

        pageIndex = 0;
        buttonFlash = new byte[2];
    }

    /**
     * Outside a battle the page panel animates from 0 to 5. In a battle the step stays as the
     * pause menu left it.
     */
    private void tickTextPage() {
        if (!inBattle && transitionStep != 5) {
            if (transitionStep == 10) {
                transitionStep = 0;
            }
            else if (transitionStep < 10) {
                transitionStep++;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (buttonFlash[i] > 0) {
                buttonFlash[i]--;
            }
        }
    }

    /**
     * In a battle the help is a small panel over the frozen battle, with its text clip growing as
     * in drawMenu. Outside a battle it is a full page over the scrolling background, with a title.
     */
    private void drawTextPage(Graphics g) {
        if (inBattle) {
            Painter.setBounds(0, 0, 320, 320);
            battleScreen.drawState(g);
            Painter.setBounds(0, 0, 320, 320);
            int step;
            if (transitionStep > 5) {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 14 - transitionStep, 5, animStyle);
                step = 10 - transitionStep;
            }
            else {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
                step = transitionStep;
            }
            if (step < 5) {
                if (animStyle == 1) {
                    Painter.setBounds(15, 105 + (110 - 110 * step / 5) / 2 + 5, 210, 110 * step / 5 - 10);
                }
                else if (animStyle == 2) {
                    Painter.setBounds(10 + (220 - 220 * step / 5) / 2 + 5, 110, 220 * step / 5 - 10, 100);
                }
                else if (animStyle == 3) {
                    Painter.setBounds(10 + (220 - 220 * step / 5) / 2 + 5, 105 + (110 - 110 * step / 5) / 2 + 5, 220 * step / 5 - 10,
                            110 * step / 5 - 10);
                }
            }
            else {
                Painter.setBounds(15, 110, 210, 100);
            }
            dialogBox.draw(g, (240 - dialogBox.width) / 2, 115, pageIndex);
        }
        else {
            drawBackground(g, true);
            Painter.setBounds(0, 0, 320, 320);
            g.setClip(0, 0, 240, 320);
            dialogBox.draw(g, (240 - dialogBox.width) / 2, 32, pageIndex);
            // The help title is shown only for the general page (selectedLevel -1), and the about
            // title only for -8.
            if (nextState == 1) {
                if (selectedLevel == -1) {
                    ImageDrawer.drawText(g, GameStrings.screenTitles[3], 120, 10, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (nextState == -8) {
                ImageDrawer.drawText(g, GameStrings.screenTitles[2], 120, 10, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setClip(0, 300, 240, 20);
        g.setColor(16777215);
        g.fillRect(0, 300, 240, 20);
        g.setColor(1554941);
        g.fillRect(0, 302, 240, 16);
        smallFont.drawString(g, pageIndex + 1 + " / " + dialogBox.pageCount(), 120, 302, Graphics.HCENTER | Graphics.TOP);
        drawArrow(g, 65, 303, 0, buttonFlash[0] > 0);
        drawArrow(g, 160, 303, 2, buttonFlash[1] > 0);
        RandomUtil.drawSoftKey(g, icon1Image, 2);
    }

    private void releaseTextPage() {
        buttonFlash = null;
    }

    /**
     * Up and down turn pages and flash the arrows. Back returns to -4, which is the pause menu
     * during a battle and the main menu otherwise.
     */
    private void handleTextPageKey(int key) {
        switch (key) {
            case 2:
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                buttonFlash[0] = 3;
                return;

            case 3:
                nextState = -4;
                break;

            case 8:
                pageIndex++;
                if (pageIndex > dialogBox.pageCount() - 1) {
                    pageIndex = (byte) (dialogBox.pageCount() - 1);
                }
                buttonFlash[1] = 3;
                return;

            default:
                break;
        }
    }

    /**
     * Settings screen 2. volumeLevel is the 0..10 volume being edited, shown multiplied by ten. It
     * copies musicLevel when music is on, so the screen starts at the current level.
     */
    private void initSettings() {
        // Outside a battle the full-page version needs the menu background and its own corner
        // logo, which releaseSettings drops again.
        if (!inBattle) {
            if (menuImages == null) {
                menuImages = new Image[7];
                menuImages[0] = resourceLoader.loadImage("menubg5");
                menuImages[1] = resourceLoader.loadImage("menubg6");
                menuImages[2] = resourceLoader.loadImage("menubg7");
                menuImages[3] = resourceLoader.loadImage("menubg8");
                menuImages[4] = resourceLoader.loadImage("menubg9");
                menuImages[5] = resourceLoader.loadImage("menushu");
                menuImages[6] = resourceLoader.loadImage("menu7");
            }
            transitionStep = 0;
            animStyle = 3;
            cornerLogoImage = resourceLoader.loadImage("logo");
        }
        if (!soundActive && musicLevel > 0) {
            soundActive = true;
            resetSound();
            soundPlayer.load(0);
            soundPlayer.play(-1);
        }
        if (musicLevel > 0) {
            volumeLevel = musicLevel;
        }
        optionRow = 0;
        buttonFlash = new byte[4];
    }

    /**
     * Same opening animation as tickTextPage, plus four arrow highlights: music left and right,
     * then volume left and right.
     */
    private void tickSettings() {
        if (!inBattle && transitionStep != 5) {
            if (transitionStep == 10) {
                transitionStep = 0;
            }
            else if (transitionStep < 10) {
                transitionStep++;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (buttonFlash[i] > 0) {
                buttonFlash[i]--;
            }
        }
    }

    /**
     * Both versions draw the same two rows 35 px apart with a rounded frame on optionRow. The
     * battle version sits lower, in the panel over the frozen battle. The volume shows as
     * volumeLevel * 10, so 6 shows "60", and its left or right arrow is hidden at 0 or 10.
     */
    private void drawSettings(Graphics g) {
        if (inBattle) {
            Painter.setBounds(0, 0, 320, 320);
            battleScreen.drawState(g);
            Painter.setBounds(0, 0, 320, 320);
            if (transitionStep > 5) {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 14 - transitionStep, 5, animStyle);
            }
            else {
                RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
            }
            g.setColor(5350911);
            g.drawRoundRect(20, 137 + 35 * optionRow, 200, 29, 20, 20);
            if (optionRow == 0) {
                ImageDrawer.drawText(g, GameStrings.soundLabel, 35, 143, 0);
                ImageDrawer.drawText(g, GameStrings.volumeLabel, 35, 178, 0);
            }
            else {
                ImageDrawer.drawText(g, GameStrings.soundLabel, 35, 143, 0);
                ImageDrawer.drawText(g, GameStrings.volumeLabel, 35, 178, 0);
            }
            if (musicLevel > 0) {
                ImageDrawer.drawText(g, GameStrings.onLabel, 162, 143, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                ImageDrawer.drawText(g, GameStrings.offLabel, 162, 143, Graphics.HCENTER | Graphics.TOP);
            }
            drawArrow(g, 131, 143, 3, buttonFlash[0] > 0);
            drawArrow(g, 185, 143, 1, buttonFlash[1] > 0);
            g.setClip(0, 0, 320, 320);
            ImageDrawer.drawText(g, String.valueOf(volumeLevel * 10), 162, 178, Graphics.HCENTER | Graphics.TOP);
            if (volumeLevel > 0) {
                drawArrow(g, 131, 178, 3, buttonFlash[2] > 0);
            }
            if (volumeLevel < 10) {
                drawArrow(g, 185, 178, 1, buttonFlash[3] > 0);
            }
        }
        else {
            drawBackground(g, true);
            Painter.setBounds(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            int dx = 0;
            int dy = 0;
            switch (frameCounter % 8 / 2) {
                case 1:
                    dx = 1;
                    break;
                case 2:
                    dx = 1;
                    dy = 1;
                    break;
                case 3:
                    dy = 1;
                    break;
                default:
                    break;
            }
            g.drawImage(cornerLogoImage, 240 - cornerLogoImage.getWidth() - 5 + dx, 320 - cornerLogoImage.getHeight() - 30 + dy, 0);
            ImageDrawer.drawText(g, GameStrings.screenTitles[4], 120, 10, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16777215);
            g.drawRoundRect(10, 102 + 35 * optionRow, 220, 29, 20, 20);
            if (optionRow == 0) {
                ImageDrawer.drawText(g, GameStrings.soundLabel, 35, 108, 0);
                ImageDrawer.drawText(g, GameStrings.volumeLabel, 35, 143, 0);
            }
            else {
                ImageDrawer.drawText(g, GameStrings.soundLabel, 35, 108, 0);
                ImageDrawer.drawText(g, GameStrings.volumeLabel, 35, 143, 0);
            }
            if (musicLevel > 0) {
                ImageDrawer.drawText(g, GameStrings.onLabel, 162, 108, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                ImageDrawer.drawText(g, GameStrings.offLabel, 162, 108, Graphics.HCENTER | Graphics.TOP);
            }
            drawArrow(g, 131, 108, 3, buttonFlash[0] > 0);
            drawArrow(g, 185, 108, 1, buttonFlash[1] > 0);
            g.setClip(0, 0, 320, 320);
            ImageDrawer.drawText(g, String.valueOf(volumeLevel * 10), 162, 143, Graphics.HCENTER | Graphics.TOP);
            if (volumeLevel > 0) {
                drawArrow(g, 131, 143, 3, buttonFlash[2] > 0);
            }
            if (volumeLevel < 10) {
                drawArrow(g, 185, 143, 1, buttonFlash[3] > 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    private void releaseSettings() {
        cornerLogoImage = null;
        buttonFlash = null;
    }

    /**
     * Row 0 is music on or off and row 1 is volume. On row 0, left and right both toggle music.
     * Switching it on sets musicLevel to 1 as an on marker and plays at volumeLevel.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case 2:
            case 8:
                if (optionRow == 0) {
                    optionRow = 1;
                    return;
                }
                optionRow = 0;
                return;

            // On the volume row, left lowers volumeLevel down to 0 and applies it to the player at
            // once.
            case 4:
                if (optionRow == 0) {
                    if (musicLevel == 0) {
                        musicLevel = 1;
                        soundActive = true;
                        resetSound();
                        soundPlayer.load(0);
                        soundPlayer.play(-1);
                        soundPlayer.setVolume(volumeLevel);
                    }
                    else {
                        musicLevel = 0;
                        soundActive = false;
                        soundPlayer.stop();
                        soundPlayer.close();
                    }
                    buttonFlash[0] = 3;
                    return;
                }
                if (volumeLevel > 0) {
                    volumeLevel--;
                    soundPlayer.setVolume(volumeLevel);
                }
                buttonFlash[2] = 3;
                return;

            // Confirm stores the edited volume in musicLevel when music is on; with volumeLevel 0
            // this turns music off. With inBattle set, the menu music is stopped before
            // returning to the pause menu. Slot 1 is saved either way.
            case 5:
            case 10:
                if (musicLevel > 0) {
                    musicLevel = volumeLevel;
                }
                if (musicLevel > 0) {
                    if (!inBattle && !soundActive) {
                        soundActive = true;
                        resetSound();
                        soundPlayer.load(0);
                        soundPlayer.setPosition(0L);
                        soundPlayer.play(-1);
                    }
                    if (inBattle) {
                        soundActive = false;
                        soundPlayer.stop();
                        soundPlayer.close();
                    }
                }
                else {
                    soundActive = false;
                    soundPlayer.stop();
                    soundPlayer.close();
                }
                nextState = -4;
                saveSlot(1);
                return;

            // On the volume row, right raises volumeLevel up to 10 and applies it at once.
            case 6:
                if (optionRow == 0) {
                    if (musicLevel == 0) {
                        musicLevel = 1;
                        soundActive = true;
                        resetSound();
                        soundPlayer.load(0);
                        soundPlayer.play(-1);
                        soundPlayer.setVolume(volumeLevel);
                    }
                    else {
                        musicLevel = 0;
                        soundActive = false;
                        soundPlayer.stop();
                        soundPlayer.close();
                    }
                    buttonFlash[1] = 3;
                    return;
                }
                if (volumeLevel < 10) {
                    volumeLevel++;
                    soundPlayer.setVolume(volumeLevel);
                }
                buttonFlash[3] = 3;
                break;

            default:
                break;
        }
    }

    /**
     * Loads the logo on tick 0 and requests the loading screen -3 on tick 20.
     */
    private void tickLogo() {
        if (logoFrame == 0) {
            logoImage = resourceLoader.loadImage("Logo2");
        }
        else if (logoFrame == 20) {
            nextState = -3;
        }
        logoFrame++;
    }

    private void drawLogo(Graphics g) {
        if (logoImage == null) {
            return;
        }
        if (logoFrame < 41) {
            if (logoFrame <= 20) {
                g.setColor(255, 140, 0);
            }
            else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, 240, 320);
        }
        else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        // Shift binds looser than minus, so this is (240 - width) >> 1, which centres the image;
        // width 100 gives x 70.
        g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws count bands of random one-pixel sparks. Bands stack from right: with positive
     * direction they extend to the left, with direction 0 or below to the right. Band i is 3 px
     * taller on each side and uses colour 0, a pair of neighbouring colours (bands 1..3), or
     * colour 3 (band 4 on).
     */
    private static void drawSparkBars(Graphics g, byte[] widths, byte count, int sparks, int right, int direction, int top, int height, int[] colors) {
        if (count == 1) {
            // A single remaining band is moved 3 px left.
            right -= 3;
        }
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += widths[i];
            int[] palette;
            switch (i) {
                case 0:
                    palette = new int[1];
                    palette[0] = colors[0];
                    break;
                case 1:
                case 2:
                case 3:
                    palette = new int[2];
                    palette[0] = colors[i - 1];
                    palette[1] = colors[i];
                    break;
                default:
                    palette = new int[1];
                    palette[0] = colors[3];
                    break;
            }
            int left;
            if (direction > 0) {
                // Cumulative widths place band i just past band i - 1. With ten 7 px bands, band 0
                // covers right - 7 to right and band 1 covers right - 14 to right - 7.
                left = right - total;
            }
            else {
                left = right + total - widths[i];
            }
            byte width = widths[i];
            int barTop = top - i * 3;
            int spanHeight = height + i * 6;
            for (int k = 0; k < sparks; k++) {
                g.setColor(palette[RandomUtil.nextInt(palette.length)]);
                g.fillRect(left + RandomUtil.nextInt(width), barTop + RandomUtil.nextInt(spanHeight), 1, 1);
            }
        }
    }

    /**
     * Sets ten 7 px spark bands with 30 sparks each, a bar that starts at x 0 with step 4, and 30
     * ms frames. logoX centres the logo, and the bands start 32 px below its top.
     */
    private void initIntro() {
        logoImage = resourceLoader.loadImage("Logosoco");
        if (logoImage == null) {
            nextState = -3;
        }
        barColors = new int[]{16766143, 16755585, 16546876, 16733440};
        byte[] bars = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
        logoBars = bars;
        barCount = (byte) bars.length;
        sparkCount = 30;
        barPos = 0;
        barStep = 4;
        logoX = 240 - logoImage.getWidth() >> 1;
        barsTop = (320 - logoImage.getHeight() >> 1) + 32;
        logoWidth = logoImage.getWidth();
        barHeight = 10;
        logoFrame = 0;
        frameDelay = 30;
    }

    /**
     * The bar speeds up by 1 px every third frame, up to 8. Once it is a band width into the logo,
     * one band drops out per band width passed and the rest widen by 2 px each. With logo width
     * 100 and the front 35 px in, 10 - 35 / 10 = 7 bands remain, each 7 + 3 * 2 = 13 px wide.
     */
    private void tickBars() {
        if (barPos < logoX + logoWidth) {
            barPos += barStep;
            if (frameCounter % 3 == 0 && barStep < 8) {
                barStep++;
            }
            if (barPos > logoX + logoWidth / logoBars.length) {
                barCount = (byte) (logoBars.length - (barPos - logoX) / (logoWidth / logoBars.length));
                for (int i = 0; i < logoBars.length; i++) {
                    logoBars[i] = (byte) (7 + (10 - barCount) * 2);
                }
                return;
            }
        }
        else {
            // After the bar passes the logo's right edge, the sparks stop, frames go back to 100
            // ms, and the logo holds for 25 more ticks before loading starts.
            frameDelay = 100;
            barCount = 0;
            logoFrame++;
            if (logoFrame > 24) {
                nextState = -3;
            }
        }
    }

    private void drawIntro(Graphics g) {
        if (logoImage == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The clip shows only the part of the logo left of the bar front; before the bar reaches
        // the logo, the width is 0.
        g.setClip(logoX, 320 - logoImage.getHeight() >> 1, Math.max(0, barPos - logoX), logoImage.getHeight());
        g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        drawSparkBars(g, logoBars, barCount, sparkCount, barPos + 5, barStep, barsTop, barHeight, barColors);
    }

    private void releaseIntro() {
        logoBars = null;
        barColors = null;
        logoImage = null;
        frameDelay = 100;
    }

    /**
     * The fonts loaded next take their glyph tables from languageIndex, so it is fixed before step
     * 1.
     */
    private void initLoading() {
        loadingStep = 0;
        languageIndex = 0;
    }

    /**
     * Runs one loadStep per frame for loadingStep 0..8. Step 8 does nothing, and the sound prompt
     * -11 follows.
     */
    private void tickLoadSequence() {
        loadStep();
        if (loadingStep > 7) {
            nextState = -11;
        }
        loadingStep++;
    }

    /**
     * The fill width grows as 220 * loadingStep / 9; step 3 gives 73 px. The shade 64 + |32 - (i &
     * 63)| * 4 runs from 192 down to 64 and back up every 64 px.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawRect(10, 162, 220, 8);
        for (int i = 0; i < 220 * loadingStep / 9; i++) {
            int shade = 64 + (Math.abs(32 - (i & 0x3f)) << 2);
            g.setColor(shade, shade, shade);
            g.fillRect(i + 10, 164, 1, 5);
        }
    }

    // Loads one resource group per frame while the loading bar is shown
    private void loadStep() {
        switch (loadingStep) {
            case 1:
                smallFont = new ImageDrawer();
                smallFont.load(resourceLoader, "word3", languageIndex, 7, 16, true);
                smallFont.glyphTable = LevelTable.smallGlyphs[languageIndex];
                return;
            case 2:
                largeFont = new ImageDrawer();
                largeFont.load(resourceLoader, "t0", languageIndex, 10, 18, false);
                largeFont.lineHeight = 26;
                largeFont.glyphTable = LevelTable.largeGlyphs[languageIndex];
                return;
            case 3:
                numberFont = new ImageDrawer();
                numberFont.load(resourceLoader, "word5", languageIndex, 10, 18, false);
                numberFont.glyphTable = LevelTable.largeGlyphs[languageIndex];
                numberFont.lineHeight = 26;
                return;
            case 4:
                dialogBox = new TextPanel();
                this.messageBox = new TextPanel();
                return;
            case 5:
                saveStore = new SaveStore();
                return;
            case 6:
                // A missing settings or progress record is written with the current defaults, so
                // later saves find it. Stage records 19..34 are only read; any that are missing
                // keep the constructor's defaults.
                if (!loadSlot(1)) {
                    saveSlot(1);
                }
                if (!loadSlot(2)) {
                    saveSlot(2);
                }
                for (int i = 0; i < 16; i++) {
                    loadSlot(i + 3 + 16);
                }
                return;
            case 7:
                // The level-up banner uses the language prefix, and the player built here is the
                // first SoundPlayer, which the sound prompt replaces through resetSound.
                battleScreen.levelUpImage = resourceLoader.loadImage(GameStrings.languageCodes[languageIndex] + "_levelup");
                soundPlayer = new SoundPlayer(1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a battle only while inBattle is clear. StageScreen.bonusLevel 0 builds a new one;
     * other values only run changeState. inBattle then marks the battle as running for every other screen.
     */
    private static void startGame() {
        if (inBattle) {
            return;
        }
        if (StageScreen.bonusLevel == 0) {
            battleScreen.reset();
        }
        battleScreen.changeState();
        inBattle = true;
    }

    private static void tickBattle() {
        battleScreen.updateState();
    }

    private static void drawBattleScene(Graphics g) {
        battleScreen.drawState(g);
    }

    private static void handleBattleKey(int key) {
        battleScreen.onKey(key);
    }

    private static void handleBattleKeyUp(int key) {
        battleScreen.onKeyReleased(key);
    }

    /**
     * soundActive is set as the prompt's yes cursor, so the prompt opens on yes. The slide-in
     * lasts 10 frames at 50 ms, and the text comes from musicPromptText.
     */
    private void initSoundPrompt() {
        soundActive = true;
        resetSound();
        slideTimer = 10;
        frameDelay = 50;
        soundPromptBackground = resourceLoader.loadImage("menu5");
        dialogBox.setSize(240, 320);
        dialogBox.setText(GameStrings.musicPromptText);
    }

    private void tickSoundPrompt() {
        if (slideTimer > 0) {
            slideTimer--;
        }
        else {
            frameDelay = 100;
        }
        // bobOffset bounces between -3 and 3 to bob the chosen option.
        if (bobIncreasing) {
            bobOffset++;
            if (bobOffset > 2) {
                bobIncreasing = false;
                return;
            }
        }
        else {
            bobOffset--;
            if (bobOffset < -2) {
                bobIncreasing = true;
            }
        }
    }

    private void drawSoundPrompt(Graphics g) {
        g.drawImage(soundPromptBackground, 0, 0, 0);
        g.setColor(16777215);
        // Slide offsets: at slideTimer 10 the text sits 100 px to the right and the options 150 px
        // to either side. All reach their places at 0.
        dialogBox.draw(g, slideTimer * 10, -25, 0);
        byte yesOffset = 0;
        byte noOffset = 0;
        if (soundActive) {
            yesOffset = bobOffset;
        }
        else {
            noOffset = bobOffset;
        }
        ImageDrawer.drawText(g, GameStrings.yesText, 120 - slideTimer * 15, 160 + yesOffset - 3, Graphics.HCENTER | Graphics.TOP);
        ImageDrawer.drawText(g, GameStrings.noText, 120 + slideTimer * 15, 182 + noOffset, Graphics.HCENTER | Graphics.TOP);
        if (slideTimer < 1) {
            if (soundActive) {
                drawArrow(g, 92, 159, 1, true);
            }
            else {
                drawArrow(g, 92, 185, 1, true);
            }
        }
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    private void releaseSoundPrompt() {
        frameDelay = 100;
        soundPromptBackground = null;
    }

    /**
     * Keys count only after the slide-in. Up or down flips the cursor. Confirm saves the choice in
     * slot 1 and goes to the title: yes keeps a saved level or uses 6 when it was 0, and no sets
     * 0. soundActive is cleared because nothing is playing yet, so initTitle starts the music.
     */
    private void handleSoundPromptKey(int key) {
        if (slideTimer < 1) {
            switch (key) {
                case 2:
                case 8:
                    soundActive = !soundActive;
                    bobOffset = 0;
                    bobIncreasing = false;
                    return;
                case 5:
                case 10:
                    nextState = 0;
                    if (soundActive) {
                        if (musicLevel == 0) {
                            musicLevel = 6;
                        }
                    }
                    else {
                        musicLevel = 0;
                    }
                    soundPlayer.setVolume(musicLevel);
                    saveSlot(1);
                    soundActive = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When music is on, track 0 is started from position 0 on the player left by the sound prompt,
     * and the volume being edited starts at the saved level.
     */
    private void initTitle() {
        if (musicLevel > 0 && !soundActive) {
            soundActive = true;
            soundPlayer.load(0);
            soundPlayer.setPosition(0L);
            soundPlayer.play(-1);
            volumeLevel = musicLevel;
        }
        titleImages = new Image[2];
        titleImages[0] = resourceLoader.loadImage("title");
        titleImages[1] = resourceLoader.loadImage(GameStrings.languageCodes[languageIndex] + "_press");
    }

    private void drawTitle(Graphics g) {
        g.drawImage(titleImages[0], 240 - titleImages[0].getWidth() >> 1, 320 - titleImages[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        // The press prompt blinks, shown for 5 frames and hidden for 5.
        if (frameCounter % 10 < 5) {
            g.drawImage(titleImages[1], 120, 290, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void releaseTitle() {
        titleImages = null;
    }

    /**
     * Any action other than -1 opens the main menu.
     */
    private void handleStartKey(int key) {
        if (key != -1) {
            menuIndex = 1;
            nextState = -4;
        }
    }

    /**
     * Opens on the first option with the bob reset.
     */
    private void initReviveOffer() {
        yesSelected = true;
        bobOffset = 0;
        bobIncreasing = false;
    }

    /**
     * Bobs the chosen option between -3 and 3, like the other prompts.
     */
    private void tickReviveOffer() {
        if (bobIncreasing) {
            bobOffset++;
            if (bobOffset > 2) {
                bobIncreasing = false;
                return;
            }
        }
        else {
            bobOffset--;
            if (bobOffset < -2) {
                bobIncreasing = true;
            }
        }
    }

    /**
     * Draws the offer as a panel fixed at transition step 6 in style 2 over the frozen battle,
     * with two fixed option lines. The arrow moves 60 px between them.
     */
    private void drawReviveOffer(Graphics g) {
        battleScreen.drawState(g);
        Painter.setBounds(0, 0, 320, 320);
        RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, 6, 5, 2);
        drawArrow(g, 62, 127 + (yesSelected ? 0 : 60), 1, true);
        g.setClip(0, 0, 320, 320);
        byte yesOffset = 0;
        byte noOffset = 0;
        if (yesSelected) {
            yesOffset = bobOffset;
        }
        else {
            noOffset = bobOffset;
        }
        ImageDrawer.drawText(g, "\u7acb\u523b\u590d\u6d3b", 120, 165 + yesOffset - 40, Graphics.HCENTER | Graphics.TOP);
        ImageDrawer.drawText(g, "\u653e\u5f03\u6311\u6218", 120, 185 + noOffset, Graphics.HCENTER | Graphics.TOP);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
        RandomUtil.drawSoftKey(g, icon1Image, 2);
    }

    /**
     * Yes sets the revive flag, clears inBattle and opens the purchase prompt 99. No or back
     * returns to the battle in phase 42.
     */
    private void handleReviveOfferKey(int key) {
        reviveOfferShown = false;
        switch (key) {
            case 2:
            case 8:
                if (yesSelected) {
                    yesSelected = false;
                }
                else {
                    yesSelected = true;
                }
                bobOffset = 0;
                bobIncreasing = false;
                return;
            case 3:
                nextState = -5;
                battleScreen.requestedState = 42;
                break;
            case 5:
            case 10:
                if (yesSelected) {
                    battleScreen.resumed = true;
                    inBattle = false;
                    nextState = 99;
                    return;
                }
                nextState = -5;
                battleScreen.requestedState = 42;
                return;
            default:
                break;
        }
    }

    /**
     * Opens on yes with the bob reset. transitionStep is kept, so the panel shows as the pause
     * menu left it.
     */
    private void initQuitPrompt() {
        yesSelected = true;
        bobOffset = 0;
        bobIncreasing = false;
    }

    /**
     * Same bob as the other prompts, between -3 and 3.
     */
    private void tickQuitPrompt() {
        if (bobIncreasing) {
            bobOffset++;
            if (bobOffset > 2) {
                bobIncreasing = false;
                return;
            }
        }
        else {
            bobOffset--;
            if (bobOffset < -2) {
                bobIncreasing = true;
            }
        }
    }

    /**
     * Draws the quit question over the frozen battle, with the arrow 20 px lower on no.
     */
    private void drawQuitPrompt(Graphics g) {
        battleScreen.drawState(g);
        Painter.setBounds(0, 0, 320, 320);
        RandomUtil.drawPanelTransition(g, uiImage, 10, 105, 220, 110, transitionStep, 5, animStyle);
        ImageDrawer.drawText(g, GameStrings.quitGameText, 120, 130, Graphics.HCENTER | Graphics.TOP);
        drawArrow(g, 92, 167 + (yesSelected ? 0 : 20), 1, true);
        g.setClip(0, 0, 320, 320);
        byte yesOffset = 0;
        byte noOffset = 0;
        if (yesSelected) {
            yesOffset = bobOffset;
        }
        else {
            noOffset = bobOffset;
        }
        ImageDrawer.drawText(g, GameStrings.yesText, 120, 165 + yesOffset, Graphics.HCENTER | Graphics.TOP);
        ImageDrawer.drawText(g, GameStrings.noText, 120, 185 + noOffset, Graphics.HCENTER | Graphics.TOP);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
        RandomUtil.drawSoftKey(g, icon1Image, 2);
    }

    /**
     * Yes leaves a stage battle (bonusLevel other than 0) for the stage list; with bonusLevel 0, yes leaves
     * the prompt open. No or back returns to the pause menu.
     */
    private void handleQuitPromptKey(int key) {
        switch (key) {
            case 2:
            case 8:
                if (yesSelected) {
                    yesSelected = false;
                }
                else {
                    yesSelected = true;
                }
                bobOffset = 0;
                bobIncreasing = false;
                return;
            case 3:
                nextState = -4;
                break;
            case 5:
            case 10:
                if (yesSelected) {
                    if (StageScreen.bonusLevel != 0) {
                        battleScreen.resumed = false;
                        nextState = -18;
                        inBattle = false;
                        return;
                    }
                    break;
                }
                nextState = -4;
                return;
            default:
                break;
        }
    }

    /**
     * State -7 stops the music, drops the battle screen when inBattle is clear, and ends the
     * MIDlet.
     */
    private void tickExitApp() {
        if (soundActive) {
            soundActive = false;
            soundPlayer.stop();
            soundPlayer.close();
        }
        clearBattle();
        stop();
        midlet.destroyApp(true);
    }

    /**
     * Leaderboard -15 for browsing stage records.
     */
    private void initLeaderboard() {
        // Slots are reset here and reopened below by the same clearing rule as initAreaMap,
        // without the story check. The cell states are set before the images are loaded.
        for (int i = 0; i < 16; i++) {
            slotStatus[i] = 0;
        }
        if (musicLevel > 0 && !soundActive) {
            soundActive = true;
            resetSound();
            soundPlayer.load(0);
            soundPlayer.play(-1);
        }
        if (menuImages == null) {
            menuImages = new Image[7];
            menuImages[0] = resourceLoader.loadImage("menubg5");
            menuImages[1] = resourceLoader.loadImage("menubg6");
            menuImages[2] = resourceLoader.loadImage("menubg7");
            menuImages[3] = resourceLoader.loadImage("menubg8");
            menuImages[4] = resourceLoader.loadImage("menubg9");
            menuImages[5] = resourceLoader.loadImage("menushu");
            menuImages[6] = resourceLoader.loadImage("menu7");
        }
        if (iconImages == null) {
            iconImages = new Image[6];
            iconImages[0] = resourceLoader.loadImage("icon3");
            iconImages[1] = resourceLoader.loadImage("icon10");
            iconImages[2] = resourceLoader.loadImage("icon11");
            iconImages[3] = resourceLoader.loadImage("icon12");
            iconImages[4] = resourceLoader.loadImage("icon5");
            iconImages[5] = resourceLoader.loadImage("defen_smallxing");
        }
        if (frameImage == null) {
            frameImage = resourceLoader.loadImage("kuang");
        }
        smallStarImage = resourceLoader.loadImage("defen_smallxing2");
        int goldCount = 0;
        int silverCount = 0;
        int bronzeCount = 0;
        // Each stage counts once, at its highest held tier, and gold also raises the silver and
        // bronze totals. The subtractions then give exclusive counts: 3 gold, 2 more silver and 1
        // more bronze give totals 3, 5, 6 and a footer of 3, 2, 1.
        for (int i = 0; i < 16; i++) {
            if (playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][0] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][0]
                    && !ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][0].equals("COM ")) {
                goldCount++;
                silverCount++;
                bronzeCount++;
            }
            else if (playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][1] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][1]
                    && !ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][1].equals("COM ")) {
                silverCount++;
                bronzeCount++;
            }
            else if (playerStats[LevelTable.stageGrid[i / 4][i % 4] + 15][2] >= LevelTable.thresholds[LevelTable.stageGrid[i / 4][i % 4] - 1][2]
                    && !ownerNames[LevelTable.stageGrid[i / 4][i % 4] - 1][2].equals("COM ")) {
                bronzeCount++;
            }
        }
        summaryCounts = new int[3];
        summaryCounts[0] = goldCount;
        summaryCounts[1] = silverCount - goldCount;
        summaryCounts[2] = bronzeCount - silverCount;
        for (int i = 0; i < 8; i++) {
            slotStatus[i * 2] = 2;
            slotStatus[i * 2 + 1] = 2;
            if (countChapterTier(0, chapterStartSlots[i]) == 0 && countChapterTier(1, chapterStartSlots[i]) < 2) {
                return;
            }
        }
    }

    /**
     * The grid is 4 by 4 with 42 px spacing. Closed cells show the lock icon iconImages[4], open
     * cells the stage's 40 px cell, and the selected open cell animates.
     */
    private void drawLeaderboard(Graphics g) {
        drawBackground(g, true);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                g.setClip(36 + col * 42, 70 + row * 42, 40, 40);
                switch (slotStatus[row * 4 + col]) {
                    case 0:
                        g.drawImage(iconImages[4], 36 + col * 42, 70 + row * 42, 0);
                        break;
                    case 2:
                        if (row == selectedRow && col == selectedCol) {
                            g.drawImage(iconImages[frameCounter % 8 / 2], 36 + col * 42 - 40 * (row * 4 + col), 70 + row * 42, 0);
                            break;
                        }
                        g.drawImage(iconImages[0], 36 + col * 42 - 40 * (row * 4 + col), 70 + row * 42, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        StageScreen.drawFrame(g, frameImage, 36 + selectedCol * 42 - 4 - frameCounter % 4 / 2, 70 + selectedRow * 42 - 4 - frameCounter % 4 / 2, 49 + frameCounter % 4 / 2 * 2,
                49 + frameCounter % 4 / 2 * 2);
        g.setClip(0, 0, 240, 320);
        scrollTick++;
        if (scrollTick > 50000) {
            scrollTick = 0;
        }
        if (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth > 240) {
            for (int i = 0; i < 2; i++) {
                ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow * 4 + selectedCol],
                        -(scrollTick * 4) % (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth + 50) + (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth + 50) * i,
                        10, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow * 4 + selectedCol], 120, 10, Graphics.HCENTER | Graphics.TOP);
        }
        // Footer with three 10 px cells of the small star strip, from the top tier down, each
        // followed by its count.
        RandomUtil.drawPanel(g, uiImage, 70, 294, 100, 16);
        for (int i = 0; i < 3; i++) {
            g.setClip(76 + i * 30, 296, 10, 12);
            g.drawImage(iconImages[5], 76 + i * 30 - (2 - i) * 10, 296, 0);
            g.setClip(70, 294, 100, 16);
            smallFont.drawString(g, "" + summaryCounts[i], 76 + i * 30 + 20, 294, Graphics.HCENTER | Graphics.TOP);
        }
        RandomUtil.drawSoftKey(g, icon1Image, 2);
        RandomUtil.drawSoftKey(g, icon1Image, 1);
    }

    private void releaseLeaderboard() {
        iconImages = null;
        frameImage = null;
        smallStarImage = null;
    }

    /**
     * Arrows move the selection and wrap around the grid edges, restarting the title scroll. Back
     * returns to the main menu. Confirm opens the record detail only for an open cell.
     */
    private void handleLeaderboardKey(int key) {
        switch (key) {
            case 2:
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = 3;
                }
                scrollTick = -15;
                return;
            case 3:
                menuIndex = 3;
                nextState = -4;
                return;
            case 4:
                selectedCol--;
                if (selectedCol < 0) {
                    selectedCol = 3;
                }
                scrollTick = -15;
                return;
            case 5:
            case 10:
                if (slotStatus[selectedRow * 4 + selectedCol] == 2) {
                    nextState = -16;
                }
                break;
            case 6:
                selectedCol++;
                if (selectedCol > 3) {
                    selectedCol = 0;
                }
                scrollTick = -15;
                return;
            case 8:
                selectedRow++;
                if (selectedRow > 3) {
                    selectedRow = 0;
                }
                scrollTick = -15;
                return;
            default:
                break;
        }
    }

    /**
     * Loads what drawRecordDetail needs; the sparkle arrays are 3 by 3, one row per tier.
     */
    private void initRecordDetail() {
        if (menuImages == null) {
            menuImages = new Image[7];
            menuImages[0] = resourceLoader.loadImage("menubg5");
            menuImages[1] = resourceLoader.loadImage("menubg6");
            menuImages[2] = resourceLoader.loadImage("menubg7");
            menuImages[3] = resourceLoader.loadImage("menubg8");
            menuImages[4] = resourceLoader.loadImage("menubg9");
            menuImages[5] = resourceLoader.loadImage("menushu");
            menuImages[6] = resourceLoader.loadImage("menu7");
        }
        if (bigStarImage == null) {
            bigStarImage = resourceLoader.loadImage("defen_bigxing2");
        }
        particleImage = resourceLoader.loadImage("texiao10");
        particleLife = new int[3][3];
        particleX = new int[3][3];
        particleY = new int[3][3];
    }

    private void releaseRecordDetail() {
        bigStarImage = null;
        particleLife = null;
        particleX = null;
        particleY = null;
        particleImage = null;
    }

    private void drawRecordDetail(Graphics g) {
        drawBackground(g, true);
        g.setClip(0, 0, 240, 320);

        scrollTick++;
        if (scrollTick > 50000) {
            scrollTick = 0;
        }
        if (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth > 240) {
            for (int i = 0; i < 2; i++) {
                ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow
                        * 4 + selectedCol], -(scrollTick * 4) %
                        (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length()
                                * largeFont.charWidth + 50) + (GameStrings.gameTitles[selectedRow * 4 + selectedCol].length() * largeFont.charWidth + 50) * i, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            ImageDrawer.drawText(g, GameStrings.gameTitles[selectedRow * 4 + selectedCol], 120, 10, Graphics.HCENTER | Graphics.TOP);
        }

        // Three columns 63 px apart, at x 27 + 63 * i, one per tier. Each shows a two-tone disc,
        // an animated star from strip column (2 - i) * 4, the record value and its holder. The top
        // tier gets 3 sparkles and the third tier 1.
        for (int i = 0; i < 3; i++) {
            RandomUtil.drawPanel(g, uiImage, 27 + i * 3 + i * 60, 80, 60, 120);

            g.setColor(16762984);
            g.fillArc(27 + i * 3 + i * 60 + 30 - 24, 80 + 12, 48, 48, 0, 360);

            g.setColor(16774504);
            g.fillArc(27 + i * 3 + i * 60 + 30 - 20, 80 + 15, 40, 40, 0, 360);

            g.setClip(27 + i * 3 + i * 60 + 30 - 12, 98, 24, 34);
            g.drawImage(bigStarImage, 27 + i * 3 + i * 60 + 30 - 12 - (((2 - i) * 4) + frameCounter % 8 / 2) * 24, 80 + 18, 0);

            for (int j = 0; j < 3 - i; j++) {
                // Same 10-tick sparkle cycle as the stage list, spawning inside the disc.
                if (particleLife[i][j] < 1) {
                    if (RandomUtil.nextInt(100) < 30) {
                        particleLife[i][j] = 10;
                        particleX[i][j] = 27 + i * 3 + i * 60 + 30 - 20 + RandomUtil.nextInt(24);
                        particleY[i][j] = 80 + 10 + RandomUtil.nextInt(32);
                    }
                } else if (particleLife[i][j] == 9) {
                    Painter.clipWithin(g, particleX[i][j], particleY[i][j], 16, 16);
                    g.drawImage(particleImage, particleX[i][j] - 16, particleY[i][j], 0);
                    particleLife[i][j]--;
                } else if (particleLife[i][j] != 10 && particleLife[i][j] != 8) {
                    particleLife[i][j]--;
                } else {
                    Painter.clipWithin(g, particleX[i][j], particleY[i][j], 16, 16);
                    g.drawImage(particleImage, particleX[i][j], particleY[i][j], 0);
                    particleLife[i][j]--;
                }
            }

            g.setClip(0, 0, 240, 320);

            smallFont.drawString(g, "" + playerStats[LevelTable.stageGrid[selectedRow][selectedCol] - 1 + 16][i], 27 + i * 3 + i * 60 + 30, 80 + 75, Graphics.HCENTER | Graphics.TOP);
            // Default holders are drawn with a leading space.
            smallFont.drawString(g, (ownerNames[LevelTable.stageGrid[selectedRow][selectedCol] - 1][i].equals("COM ") ? " " : "") + ownerNames[LevelTable.stageGrid[selectedRow][selectedCol] - 1][i], 27 + i * 3 + i * 60 + 30, 80 + 95, Graphics.HCENTER | Graphics.TOP);
        }

        RandomUtil.drawSoftKey(g, icon1Image, 2);
    }

    /**
     * Only back does anything: it returns to the leaderboard.
     */
    private static void handleRecordDetailKey(int key) {
        switch (key) {
            case 2:
            case 8:
                return;
            case 3:
                nextState = -15;
                break;
            case 5:
            case 10:
                return;
            default:
                break;
        }
    }

    /**
     * Record layouts. Slot 1 holds musicLevel as a byte and saveName as UTF. Slot 2 holds the nine
     * unlock bytes. Slots 3..18 hold playerStats rows 0..15 as three ints each. Slots 19..34 hold
     * the three holder names of row slot - 19, then the three ints of record row slot - 3. Slot
     * 23, for example, covers holders row 4 and record row 20.
     */
    public final void saveSlot(int slot) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            if (slot == 1) {
                dos.writeByte(musicLevel);
                dos.writeUTF(saveName);
            }
            else if (slot == 2) {
                for (int i = 0; i < unlockFlags.length; i++) {
                    dos.writeByte(unlockFlags[i]);
                }
            }
            else if (slot > 2 && slot < 19) {
                dos.writeInt(playerStats[slot - 3][0]);
                dos.writeInt(playerStats[slot - 3][1]);
                dos.writeInt(playerStats[slot - 3][2]);
            }
            else if (slot > 18 && slot < 35) {
                dos.writeUTF(ownerNames[slot - 19][0]);
                dos.writeUTF(ownerNames[slot - 19][1]);
                dos.writeUTF(ownerNames[slot - 19][2]);
                dos.writeInt(playerStats[slot - 3][0]);
                dos.writeInt(playerStats[slot - 3][1]);
                dos.writeInt(playerStats[slot - 3][2]);
            }
        } catch (Exception e) {
        }
        // The buffer is written even when a write failed part way or the slot matched no layout;
        // it is then partial or empty.
        saveStore.write("Game1", slot, baos.toByteArray());
    }

    /**
     * Reads the layout saveSlot wrote for the same slot. It returns false when the store has no
     * record or a read throws. In the second case, fields read before the failure keep their new
     * values.
     */
    private boolean loadSlot(int slot) {
        try {
            byte[] data;

            if ((data = saveStore.read("Game1", slot)) == null) {
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            if (slot == 1) {
                musicLevel = dis.readByte();
                saveName = dis.readUTF();
            }
            else if (slot == 2) {
                for (int i = 0; i < unlockFlags.length; i++) {
                    unlockFlags[i] = dis.readByte();
                }
            }
            else if (slot > 2 && slot < 19) {
                playerStats[slot - 3][0] = dis.readInt();
                playerStats[slot - 3][1] = dis.readInt();
                playerStats[slot - 3][2] = dis.readInt();
            }
            else if (slot > 18 && slot < 35) {
                ownerNames[slot - 19][0] = dis.readUTF();
                ownerNames[slot - 19][1] = dis.readUTF();
                ownerNames[slot - 19][2] = dis.readUTF();
                playerStats[slot - 3][0] = dis.readInt();
                playerStats[slot - 3][1] = dis.readInt();
                playerStats[slot - 3][2] = dis.readInt();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps a row sorted highest first. The new value goes before the first entry it equals or
     * exceeds, the lower entries shift down and the last one drops, and the row is saved in slot
     * row + 3. For 300, 200, 100 and value 250 the row becomes 300, 250, 200. A value below all
     * three changes nothing and saves nothing.
     */
    public final void insertRecord(int slot, int value) {
        byte insertIndex = -1;
        for (byte i = 0; i < playerStats[slot].length; i++) {
            if (value >= playerStats[slot][i]) {
                insertIndex = i;
                break;
            }
        }
        if (insertIndex > -1) {
            for (int i = playerStats[slot].length - 1; i > insertIndex; i--) {
                playerStats[slot][i] = playerStats[slot][i - 1];
            }
            playerStats[slot][insertIndex] = value;
            saveSlot(slot + 3);
        }
        System.out.println(slot + ":" + playerStats[slot][0] + "," + playerStats[slot][1] + "," + playerStats[slot][2]);
    }

    /**
     * Draws one arrow from icon2Image through a clip. Directions 0 and 2 use 12 by 9 cells in two
     * rows, 9 px apart, at x 0 when highlighted and 12 when not. Directions 1 and 3 use 9 by 18
     * cells, at 33 and 51 for 1 and at 24 and 42 for 3.
     */
    public final void drawArrow(Graphics g, int offsetX, int offsetY, int direction, boolean highlighted) {
        switch (direction) {
            case 0:
                if (highlighted) {
                    g.setClip(offsetX, offsetY + 3, 12, 9);
                    g.drawImage(icon2Image, offsetX, offsetY + 3, 0);
                }
                else {
                    g.setClip(offsetX, offsetY + 3, 12, 9);
                    g.drawImage(icon2Image, offsetX - 12, offsetY + 3, 0);
                }
                break;

            case 1:
                if (highlighted) {
                    g.setClip(offsetX, offsetY - 3, 9, 18);
                    g.drawImage(icon2Image, offsetX - 33, offsetY - 3, 0);
                }
                else {
                    g.setClip(offsetX, offsetY - 3, 9, 18);
                    g.drawImage(icon2Image, offsetX - 51, offsetY - 3, 0);
                }
                break;

            case 2:
                if (highlighted) {
                    g.setClip(offsetX, offsetY + 3, 12, 9);
                    g.drawImage(icon2Image, offsetX, offsetY - 9 + 3, 0);
                }
                else {
                    g.setClip(offsetX, offsetY + 3, 12, 9);
                    g.drawImage(icon2Image, offsetX - 12, offsetY - 9 + 3, 0);
                }
                break;

            case 3:
                if (highlighted) {
                    g.setClip(offsetX, offsetY - 3, 9, 18);
                    g.drawImage(icon2Image, offsetX - 24, offsetY - 3, 0);
                }
                else {
                    g.setClip(offsetX, offsetY - 3, 9, 18);
                    g.drawImage(icon2Image, offsetX - 42, offsetY - 3, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws arcCount arcs of `arcDegrees` degrees each, spaced evenly around the circle from offset.
     * The gap is kept in hundredths of a degree so rounding does not build up per arc. With
     * arcDegrees 10 and 7 arcs the gap is 4142 (41.42°), and arc 6 starts at 60 + 248 = 308°.
     */
    public static void drawPie(Graphics g, int x, int y, int width, int height, int color, int arcDegrees, int arcCount, int offset) {
        int gapControl = 100;
        int gapSize = (360 - arcDegrees * arcCount) * gapControl / arcCount;
        int iterOffset = offset % 360;
        g.setColor(color);

        for (int i = 0; i < arcCount; i++) {
            g.fillArc(x, y, width, height, iterOffset + arcDegrees * i + gapSize * i / gapControl, arcDegrees);
        }
    }

    /**
     * Splits on every comma and keeps empty pieces: "A,,B" gives "A", "", "B" and "A," gives "A",
     * "". Null or empty input returns null, which makes the constructor skip product matching.
     */
    private static String[] splitCsv(String input) {
        if (input != null && !input.equals("")) {
            String remaining;
            Vector tokens = new Vector();
            remaining = input;
            do {
                if (remaining.indexOf(',') != -1) {
                    tokens.addElement(remaining.substring(0, remaining.indexOf(',')));
                    remaining = remaining.substring(remaining.indexOf(',') + 1);
                }
                else {
                    tokens.addElement(remaining);
                    remaining = null;
                }
            } while (remaining != null);
            String[] result = new String[tokens.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) tokens.elementAt(i);
            }
            return result;
        }
        return null;
    }
}
