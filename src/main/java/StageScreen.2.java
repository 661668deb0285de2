import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
    public GameCanvas game;
    public int lastKey;
    public int level;

    public boolean resumed = false;
    /** Difficulty: starts at 5, decreases as score rises */
    public int difficulty = 5;
    public Image digitFont;
    public Image overlayImage;
    public Image backgroundImage;
    public Image gaugeStartImage;
    public Image digitFont2;
    public Image bgImage;
    public Image cursorImage;
    public Image backImage;
    public static int bonusLevel = 0;

    public Sprite[] sprites;
    public AppState[] effects;
    public byte effectCount = 0;
    public byte spriteCount = 0;
    public Image[] images;

    /** Per-mode state values; the meaning of each slot depends on the active mode. */
    public int[] state;
    /** Spawn tables of ball types, one row per spawn group. */
    public int[][] grids;
    public int savedScore = 0;

    private void updateSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].step();
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].update();
            }
        }
    }

    /**
     * Moves all active sprites by their kind of motion.
     *
     * @param finish whether sprites that reach their end are stopped
     * @return number of sprites stopped in this step
     */
    private int advanceObjects(boolean finish) {
        int count = 0;

        for (int i = 0; i < this.spriteCount; ++i) {
            // State 1 means stopped but still drawn and stepped; only states above 1 move.
            if (sprites[i].state > 1) {
                switch (sprites[i].kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (!moveTowardTarget(sprites[i], sprites[i].targetX, sprites[i].targetY, sprites[i].speed)
                            && finish) {
                        sprites[i].state = 1;
                        sprites[i].setAnimation(1);
                        ++count;
                    }
                    break;
                case 6:
                    sprites[i].y -= sprites[i].speed;
                    if (finish && sprites[i].y < -30) {
                        sprites[i].state = 0;
                        ++count;
                    }
                    break;
                case 7:
                    sprites[i].x += sprites[i].speed;
                    if (finish && sprites[i].x > 270) {
                        sprites[i].state = 0;
                        ++count;
                    }
                    break;
                case 8:
                    sprites[i].y += sprites[i].speed;
                    if (finish && sprites[i].y > 350) {
                        sprites[i].state = 0;
                        ++count;
                    }
                    break;
                case 9:
                    sprites[i].x -= sprites[i].speed;
                    if (finish && sprites[i].x < -50) {
                        sprites[i].state = 0;
                        ++count;
                    }
                    break;
                case 10:
                    sprites[i].y += sprites[i].speed;
                    if (sprites[i].ballType < 50) {
                        // Small ball types land at 308 and hand over to a shooter sprite of type +
                        // 2; types 50 and up rest at 310 in state 1 instead.
                        if (finish && sprites[i].y > 308) {
                            sprites[i].y = 308;
                            sprites[i].state = 0;
                            fireShooterSprite((short) (sprites[i].ballType + 2), 2, sprites[i].x,
                                    sprites[i].y);
                            ++count;
                        }
                    } else if (finish && sprites[i].y > 320) {
                        sprites[i].state = 1;
                        sprites[i].setAnimation(1);
                        sprites[i].y = 310;
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Draws a horizontally stretched panel: left cap, repeated middle tiles, right cap.
     */
    private static void drawPanel(Graphics graphics, Image image, int x, int y, int width) {
        graphics.setClip(x, y, 48, 32);
        graphics.drawImage(image, x, y, 0);

        // The image holds a 48-pixel left cap, a middle tile at columns 16..48 and a right cap at
        // columns 16..64. Widths under 96 skip the middle and the caps overlap. For width 240, 144
        // pixels remain: four full tiles and one 16-pixel tile.
        int remaining = width - 96;

        int segment;
        for (segment = 0; remaining > 0; ++segment) {
            if (remaining > 32) {
                graphics.setClip(x + 48 + segment * 32, y, 32, 32);
                graphics.drawImage(image, x + 48 + segment * 32 - 16, y, 0);
                remaining -= 32;
            } else {
                graphics.setClip(x + 48 + segment * 32, y, remaining, 32);
                graphics.drawImage(image, x + 48 + segment * 32 - 16, y, 0);
                remaining = 0;
            }
        }

        graphics.setClip(x + width - 48, y, 48, 32);
        graphics.drawImage(image, x + width - 48 - 16, y, 0);
    }

    private void drawMarker(Graphics graphics, int x, int y, boolean alternate) {
        int frameOffset = 0;
        int top = y - 19;
        int left;
        if (alternate) {
            left = x - 20;
            frameOffset = 40;
        } else {
            left = x - 20;
        }

        // Each marker frame is 40 x 38, centered on (x, y); alternate shows the second frame, 40
        // pixels to the right.
        graphics.setClip(left, top, 40, 38);
        graphics.drawImage(backgroundImage, left - frameOffset, top, 0);
    }

    private void drawGauge(Graphics graphics, int x, int y, int width, int percent, int value, boolean alternate) {
        drawPanel(graphics, overlayImage, x, y, width);
        drawPanel(graphics, gaugeStartImage, x + 5, y + 8, width - 80);
        // drawPanel leaves the clip on the right cap, so it is reset before the bars.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(65509);
        // Three stacked fills of shrinking height make the bar; at width 240 and 100 percent it is
        // 154 pixels wide.
        graphics.fillRect(x + 8, y + 12, (width - 86) * percent / 100, 7);
        graphics.setColor(51199);
        graphics.fillRect(x + 8, y + 13, (width - 86) * percent / 100, 3);
        graphics.setColor(39636);
        graphics.fillRect(x + 8, y + 14, (width - 86) * percent / 100, 1);
        drawDigits(graphics, digitFont, x + width - 8, y + 9, value, 10, 12, false);
        // The marker travels over width - 94 so it stays inside the bar's end.
        drawMarker(graphics, x + 8 + (width - 94) * percent / 100, y + 15, alternate);
    }

    /** Starts the background music if music is enabled and not already playing. */
    public final void endStage() {
        if (game.musicLevel > 0 && !game.soundActive) {
            game.soundActive = true;
            game.resetSound();
            GameCanvas.soundPlayer.play(1);
            GameCanvas.soundPlayer.loop(-1);
        }
    }

    private void resetLevel() {
        for (int i = 0; i < 24; ++i) {
            sprites[i].state = 0;
        }

        endStage();
        if (bonusLevel == 0) {
            difficulty = 5;
        } else {
            difficulty = 3;
            // In a bonus stage bonusLevel is added to the score in every threshold test, so it
            // starts at a harder level.
            bonusLevel = 1000;
        }

        int i;
        for (i = 0; i < 6; ++i) {
            // Six starting balls fill a grid of state[2] columns spaced state[0] apart and rows
            // spaced state[1] apart from (35, 48).
            spawnBall(i, (short) (RandomUtil.nextInt(7 - difficulty) + 4), 2, 2, i % state[2] * state[0] + 35,
                    i / state[2] * state[1] + 48, 0, 0, 0, 0, 0);
        }

        for (i = 0; i < 6; ++i) {
            // The last six slots hold one template sprite per ball type 4..9; drawScene reaches
            // them as sprites[20 + type], so this mapping holds only while sprites.length is 30.
            spawnBall(sprites.length - 6 + i, (short) (4 + i), 0, 2, 0, 0, 0, 0, 0, 0, 0);
        }

        for (i = 0; i < 13; ++i) {
            state[5 + i] = 0;
            // Slot 8 of this range is state[13], the score, kept across a resume.
            if (i == 8 && resumed) {
                state[5 + i] = savedScore;
            }
        }

        state[18] = 1000;
        state[19] = 50;
        // Starts below the 220 rest position; the first update snaps it back to 220.
        state[4] = 250;
    }

    /** Shifts the queue down from the given slot and puts the ball type in front. */
    private void shiftQueue(int ballType, int slot) {
        // Each ball in front of the empty slot moves back one, overwriting the empty slot, so the
        // newest ball is always at the front.
        for (int i = slot; i > 0; --i) {
            state[5 + i] = state[4 + i];
        }

        state[5] = ballType;
    }

    /**
     * Removes runs of three or more equal balls from the queue and compacts it.
     *
     * @return true if the queue is still full afterwards
     */
    private boolean clearRuns() {
        // The queue is state[5..11], front at state[5]; a run counts only for positive types, so
        // empty slots (0) never clear.
        int runLength = 1;
        int runType = -1;

        int i;
        for (i = 0; i < 7; ++i) {
            if (state[5 + i] == runType) {
                ++runLength;
            } else {
                if (runLength > 2 && runType > 0) {
                    state[18] += 120 * runLength;
                    if (state[18] > 1000) {
                        state[18] = 1000;
                    }

                    // Clears the run ending just before slot i, from slot i - runLength up to i -
                    // 1. Each of the first three balls scores (6 - difficulty) * 5 and later ones
                    // score more, e.g. a run of 4 at difficulty 5 gives 10 + 5 + 5 + 5 = 25.
                    for (int j = runLength; j > 0; --j) {
                        if (j > 3) {
                            state[13] += (j - 3) * 2 * (6 - difficulty) * 5;
                            fireShooter((j - 3) * 2 * (6 - difficulty) * 5,
                                    state[3] * state[0] + 35 + 10 + RandomUtil.nextInt(10),
                                    state[4] + 20 + (i - j) * state[1] + RandomUtil.nextInt(10), 2,
                                    7 + RandomUtil.nextInt(4));
                        } else {
                            state[13] += (6 - difficulty) * 5;
                            fireShooter((6 - difficulty) * 5, state[3] * state[0] + 35 + 10 + RandomUtil.nextInt(10),
                                    state[4] + 20 + (i - j) * state[1] + RandomUtil.nextInt(10), 2,
                                    7 + RandomUtil.nextInt(4));
                        }

                        // thresholds[0] must be strictly descending with [0][3] nonzero, or the
                        // progress divisions below divide by zero; state[17] is the percent of the
                        // way to the next threshold.
                        if (state[13] + bonusLevel > LevelTable.thresholds[0][0]) {
                            difficulty = 1;
                            state[17] = 0;
                        } else if (state[13] + bonusLevel > LevelTable.thresholds[0][1]) {
                            difficulty = 2;
                            state[17] = (state[13] + bonusLevel - LevelTable.thresholds[0][1]) * 100
                                    / (LevelTable.thresholds[0][0] - LevelTable.thresholds[0][1]);
                        } else if (state[13] + bonusLevel > LevelTable.thresholds[0][2]) {
                            difficulty = 3;
                            state[17] = (state[13] + bonusLevel - LevelTable.thresholds[0][2]) * 100
                                    / (LevelTable.thresholds[0][1] - LevelTable.thresholds[0][2]);
                        } else if (state[13] + bonusLevel > LevelTable.thresholds[0][3]) {
                            difficulty = 4;
                            state[17] = (state[13] + bonusLevel - LevelTable.thresholds[0][3]) * 100
                                    / (LevelTable.thresholds[0][2] - LevelTable.thresholds[0][3]);
                        } else {
                            state[17] = (state[13] + bonusLevel) * 100 / LevelTable.thresholds[0][3];
                        }

                        state[5 + i - j] = 0;
                        fireShooterSprite((short) 3, 2, state[3] * state[0] + 35,
                                state[4] + 20 + (i - j) * state[1]);
                    }

                    runLength = 1;
                    runType = state[5 + i];
                    state[15] = 0;
                } else {
                    runLength = 1;
                    runType = state[5 + i];
                }
            }
        }

        // A run reaching the last slot is never closed inside the loop, so it is cleared here from
        // state[11] backwards.
        if (runLength > 2 && runType > 0) {
            for (i = 0; i < runLength; ++i) {
                if (i > 2) {
                    state[13] += (i - 2) * 2 * (6 - difficulty) * 5;
                    fireShooter((i - 2) * 2 * (6 - difficulty) * 5, state[3] * state[0] + 35 + 10 + RandomUtil.nextInt(10), state[4] + 20 + (6 - i) * state[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
                } else {
                    state[13] += (6 - difficulty) * 5;
                    fireShooter((6 - difficulty) * 5, state[3] * state[0] + 35 + 10 + RandomUtil.nextInt(10), state[4] + 20 + (6 - i) * state[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
                }

                fireShooterSprite((short) 3, 2, state[3] * state[0] + 35, state[4] + 20 + (6 - i) * state[1]);
                state[11 - i] = 0;
            }

            state[15] = 0;
        }

        // Compacts the queue toward the front, keeping order, so new runs can form across the
        // gaps; callers call this twice to catch one such chain.
        int[] remaining = new int[7];
        int count = 0;

        for (int j = 0; j < 7; ++j) {
            if (state[5 + j] > 0) {
                remaining[count] = state[5 + j];
                ++count;
            }
        }

        for (i = 0; i < 7; ++i) {
            state[5 + i] = remaining[i];
        }

        // A seventh queued ball after clearing means the queue is full; callers treat true as game
        // over.
        if (state[11] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void updateFrame2() {
        int canSpawn = 1;

        int column;
        for (column = 0; column < 24; ++column) {
            // A new row spawns only when no live ball is still sliding in above y 48 and none has
            // reached the fourth row.
            if (sprites[column].state != 0 && (sprites[column].y >= 3 * state[1] + 48 - 2 || sprites[column].y < 48)) {
                canSpawn = 0;
                break;
            }
        }

        if (canSpawn != 0) {
            column = state[2];

            // Fills free slots with one row one row-height above the field; column counts down, so
            // balls are placed right to left.
            for (int i = 0; i < 24 && column >= 1; ++i) {
                if (sprites[i].state == 0) {
                    --column;
                    int roll = RandomUtil.nextInt(100);
                    // Items need the cooldown state[19] to be spent; spawning one restarts it at
                    // 50 frames.
                    if (state[19] <= 0 && roll <= 4) {
                        state[19] = 50;
                        int itemType;
                        if (RandomUtil.nextInt(2) == 0) {
                            itemType = 57;
                        } else {
                            itemType = 61;
                        }

                        spawnBall(i, (short) itemType, 2, 2, column % state[2] * state[0] + 35,
                                48 - state[1], 0, 0, 0, 0, 0);
                    } else {
                        spawnBall(i, (short) (RandomUtil.nextInt(7 - difficulty) + 4), 2, 2,
                                column % state[2] * state[0] + 35, 48 - state[1], 0, 0, 0, 0, 0);
                    }
                }
            }
        }

        if (state[19] > 0) {
            --state[19];
        }

        int aboveTop = 0;

        int i;
        for (i = 0; i < 24; ++i) {
            if (sprites[i].state != 0 && sprites[i].y < 48) {
                aboveTop = 1;
                break;
            }
        }

        // While any ball is above y 48 the whole field slides down 5 pixels per frame.
        if (aboveTop != 0) {
            for (i = 0; i < 24; ++i) {
                if (sprites[i].state != 0) {
                    sprites[i].y += 5;
                }
            }
        }

        // state[4] is the beam tip: it rises by state[12] per frame while fire is held, never
        // above 48, and otherwise falls back 28 per frame to rest at 220.
        if (state[12] > 0) {
            if (state[4] - state[12] > 48) {
                state[4] -= state[12];
            } else {
                state[4] = 48;
            }
        } else if (state[4] + 28 < 220) {
            state[4] += 28;
        } else {
            state[4] = 220;
        }

        for (i = 0; i < 24; ++i) {
            // Only balls in the beam column can be hit, tested against a 4-pixel strip from the
            // tip down to the screen bottom.
            if (sprites[i].state != 0 && (sprites[i].x - 35) / state[0] == state[3]) {
                int[] area = { state[3] * state[0] + 35 - 2, state[4], 4,
                        320 - state[4] };
                if (RandomUtil.pickWeighted(sprites[i].roll(50), area) == 1) {
                    sprites[i].state = 0;
                    if (sprites[i].ballType == 57) {
                        state[18] = 1000;
                        fireShooterSprite((short) 60, 2, sprites[i].x, sprites[i].y);
                        fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);
                        continue;
                    }

                    if (sprites[i].ballType == 58 || sprites[i].ballType == 61) {
                        fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);

                        for (int slot = 0; slot < 7; ++slot) {
                            if (state[5 + slot] > 0) {
                                fireShooterSprite((short) 3, 2, state[3] * state[0] + 35,
                                        state[4] + 20 + slot * state[1]);
                                state[5 + slot] = 0;
                            }
                        }
                        continue;
                    }

                    if (sprites[i].ballType == 59) {
                        fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);
                        state[13] += (6 - difficulty) * 150;
                        fireShooter((6 - difficulty) * 150, sprites[i].x, sprites[i].y, 2, 9);
                    } else {
                        // A plain ball joins the queue at the first empty slot; state[14] picks
                        // its 40-pixel flash frame and state[15] keeps the flash for 3 frames.
                        for (int slot = 0; slot < 7; ++slot) {
                            if (state[5 + slot] == 0) {
                                shiftQueue(sprites[i].ballType, slot);
                                state[14] = sprites[i].ballType - 4;
                                state[15] = 3;
                                break;
                            }
                        }

                        // Only a full seventh slot triggers clearing here; if it is still full
                        // afterwards the stage ends.
                        if (state[11] != 0) {
                            if (clearRuns()) {
                                savedScore = state[13];
                                if (bonusLevel == 0) {
                                    game.insertRecord(0, state[13]);
                                }

                                GameCanvas.nextState = 88;
                            }

                            clearRuns();
                        }
                    }
                }
            }
        }

        if (state[15] > 0) {
            --state[15];
        }

        if (GameCanvas.frameCounter % 20 == 0) {
            for (int count = RandomUtil.nextInt(3) + 1; count > 0; --count) {
                byte index = (byte) RandomUtil.nextInt(24);
                if (sprites[index].state != 0) {
                    sprites[index].setAnimation(3);
                }
            }
        }

        // state[16] climbs one per frame toward state[17]; when progress drops after a level
        // change it runs past 100, wraps to 0 and plays the effect at screen center.
        if (state[16] != state[17]) {
            ++state[16];
            if (state[16] > 100) {
                state[16] = 0;
                fireShooter(0, 120, 160, 1, 20);
            }
        }

        updateSprites();
        if (state[18] < 0) {
            savedScore = state[13];
            if (bonusLevel == 0) {
                game.insertRecord(0, state[13]);
            }

            GameCanvas.nextState = 88;
        } else {
            // The gauge drains 4 per frame, so a full 1000 lasts about 250 frames; drawScene shows
            // it as state[18] / 10 percent.
            state[18] -= 4;
        }
    }

    private void drawScene(Graphics graphics) {
        if (GameCanvas.frameCounter % 4 / 2 == 0) {
            // Anchor 36 is BOTTOM | LEFT, so the background's bottom edge sits on the screen
            // bottom; the frame switches every two frames.
            graphics.drawImage(this.images[4], 0, 320, 36);
        } else {
            graphics.drawImage(this.images[0], 0, 320, 36);
        }

        Painter.clipArea(0, 0, 240, 320);

        int i;
        for (i = 0; i < 24; ++i) {
            if (this.sprites[i].state != 0) {
                this.sprites[i].draw(graphics, 0, 0);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.images[1], this.state[3] * this.state[0] + 35 - 2, this.state[4], 0);

        // Tiles 40-pixel beam pieces from 48 below the tip to the screen bottom, e.g. tip 220
        // gives 52 / 40 + 1 = 2 pieces.
        for (i = 0; i < (320 - this.state[4] - 48) / 40 + 1; ++i) {
            graphics.setClip(this.state[3] * this.state[0] + 35 - 2, this.state[4] + 48 + 40 * i, 4, 40);
            graphics.drawImage(this.images[1], this.state[3] * this.state[0] + 35 - 2, this.state[4] + 48 + 40 * i - 8, 0);
        }

        // Only six of the seven queue slots are drawn, riding on the beam tip.
        for (i = 0; i < 6; ++i) {
            if (this.state[5 + i] > 0) {
                Painter.clipArea(0, 0, 240, 320);
                this.sprites[20 + this.state[5 + i]].x = this.state[3] * this.state[0] + 35;
                this.sprites[20 + this.state[5 + i]].y = this.state[4] + 20 + i * this.state[1];
                this.sprites[20 + this.state[5 + i]].draw(graphics, 0, 0);
            }
        }

        for (i = 0; i < this.effectCount; ++i) {
            if (this.effects[i].active != 0) {
                this.effects[i].draw(graphics, 0, 0);
            }
        }

        if (this.state[15] > 0) {
            graphics.setClip(this.state[3] * this.state[0] + 35 - 20, this.state[4], 40, 40);
            graphics.drawImage(this.images[2], this.state[3] * this.state[0] + 35 - 20 - this.state[14] * 40, this.state[4], 0);
        }

        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(graphics, 0, 0, 240, this.state[18] / 10, this.state[13], true);
        } else {
            drawGauge(graphics, 0, 0, 240, this.state[18] / 10, this.state[13], false);
        }

        graphics.setClip(this.state[3] * this.state[0] + 35 - 2, 268, 34, 52);
        graphics.drawImage(this.images[3], this.state[3] * this.state[0] + 35 - 2, 268, 0);
        if (GameCanvas.nextState == -5 && this.lastKey == 47) {
            RandomUtil.drawOverlay(graphics, this.game.icon1Image, 3);
        }

    }

    private void handleKey2(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                this.state[12] = 13;
                break;
            case 4:
            case 52:
                // The beam column can change only while the beam rests at 220; 50, 52, 53 and 54
                // are the MIDP key codes for '2', '4', '5' and '6'.
                if (this.state[3] > 0 && this.state[4] == 220) {
                    --this.state[3];
                }
                break;
            case 6:
            case 54:
                if (this.state[3] < this.state[2] - 1 && this.state[4] == 220) {
                    ++this.state[3];
                }
                break;
            case 10:
                this.game.menuIndex = 1;
                GameCanvas.nextState = -4;
        }

    }

    public final void handleAction(int key) {
        switch (key) {
            case 2:
            case 5:
            case 50:
            case 53:
                // Releasing fire stops the beam rising and checks the queue.
                this.state[12] = 0;
                if (this.clearRuns()) {
                    if (bonusLevel == 0) {
                        this.game.insertRecord(0, this.state[13]);
                    }

                    GameCanvas.nextState = 88;
                }

                this.clearRuns();
            default:
        }
    }

    private void initGame() {
        for (int knobIndex = 0; knobIndex < this.sprites.length; ++knobIndex) {
            this.sprites[knobIndex].state = 0;
        }

        this.endStage();
        this.state[0] = 0;
        this.state[1] = 0;
        if (this.resumed) {
            this.state[2] = this.savedScore;
        } else {
            this.state[2] = 0;
        }

        this.state[3] = 1000;
        this.state[4] = 0;
        if (bonusLevel == 0) {
            this.difficulty = 5;
        } else {
            this.difficulty = 3;
            // This mode keeps score in state[2] and the timer in state[3], unlike the stage above.
            bonusLevel = 600;
        }

        this.spawnBall(0, (short) 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);
        this.sprites[0].setAnimation(2);
    }

    private void updateProgress() {
        if (this.sprites[0].mode == 2) {
            this.sprites[0].setAnimation(8);
        }

        // Each catch scores (6 - difficulty) * 10 + 10, e.g. 20 at difficulty 5 and 60 at
        // difficulty 1, and adds 100 to the timer up to 1000.
        this.state[2] += (6 - difficulty) * 10 + 10;
        this.fireShooter((6 - difficulty) * 10 + 10, this.sprites[0].x, this.sprites[0].y - 40, 2, 9);
        boolean levelUp = false;
        // Difficulty drops at most one level per catch, even if the score passes several
        // thresholds.
        switch (difficulty) {
            case 2:
                if (this.state[2] + bonusLevel > LevelTable.thresholds[1][0]) {
                    --difficulty;
                    levelUp = true;
                }
                break;
            case 3:
                if (this.state[2] + bonusLevel > LevelTable.thresholds[1][1]) {
                    --difficulty;
                    levelUp = true;
                }
                break;
            case 4:
                if (this.state[2] + bonusLevel > LevelTable.thresholds[1][2]) {
                    --difficulty;
                    levelUp = true;
                }
                break;
            case 5:
                if (this.state[2] + bonusLevel > LevelTable.thresholds[1][3]) {
                    --difficulty;
                    levelUp = true;
                }
        }

        if (levelUp) {
            this.fireShooter(0, this.sprites[0].x, this.sprites[0].y - 10, 1, 16);
        }

        this.state[3] += 100;
        if (this.state[3] > 1000) {
            this.state[3] = 1000;
        }

    }

    private void stopPlayer() {
        this.state[1] = 0;
        this.sprites[0].setAnimation(9);
        // Stopping costs 150 of the timer.
        this.state[3] -= 150;
    }

    private void updateGame() {
        // Spawns retry up to five times while the new ball overlaps another one.
        if (GameCanvas.frameCounter % (8 + (6 - difficulty) * 3) == 0) {
            for (int i = 0; i < 5; ++i) {
                int index = spawnBall(-1, (short) this.grids[0][RandomUtil.nextInt(this.grids[0].length)], 2, 2,
                        RandomUtil.nextInt(208) - 30 * this.state[0] + 16, -RandomUtil.nextInt(100) - 20, 10, 4, 0, 0, 0);
                // A negative index ends the attempts; an overlapping ball is dropped before the
                // next try.
                if (index <= -1 || findCollidingBall(index, this.sprites, null) <= -1) {
                    break;
                }

                this.sprites[index].state = 0;
            }
        }

        // This group spawns faster as difficulty falls, every 20 frames at 5 and every 4 at 1.
        if (GameCanvas.frameCounter % (0 + difficulty * 4) == 0) {
            for (int i = 0; i < 5; ++i) {
                int index = spawnBall(-1, (short) this.grids[1][RandomUtil.nextInt(this.grids[1].length)], 2, 2,
                        RandomUtil.nextInt(208) - 30 * this.state[0] + 16, -RandomUtil.nextInt(100) - 20, 10, 4, 0, 0, 10);
                if (index <= -1 || findCollidingBall(index, this.sprites, null) <= -1) {
                    break;
                }

                this.sprites[index].state = 0;
            }
        }

        if (GameCanvas.frameCounter % 45 == 0 && RandomUtil.nextInt(100) < 25) {
            for (int i = 0; i < 5; ++i) {
                int itemType;
                if (RandomUtil.nextInt(100) < 65) {
                    itemType = 58;
                } else {
                    itemType = 57;
                }

                int index = spawnBall(-1, itemType, 2, 2, RandomUtil.nextInt(208) - 30 * this.state[0] + 16,
                        -RandomUtil.nextInt(100) - 20, 10, 4, 0, 0, 0);
                if (index <= -1 || findCollidingBall(index, this.sprites, null) <= -1) {
                    break;
                }

                this.sprites[index].state = 0;
            }
        }

        this.updateSprites();
        this.advanceObjects(true);

        // Falling balls speed up one step per frame up to 8 + (5 - difficulty) * 3, e.g. 8 at
        // difficulty 5 and 20 at 1; the player in slot 0 is skipped.
        for (int i = 1; i < this.spriteCount; ++i) {
            if (this.sprites[i].state > 1 && this.sprites[i].y > 0 && this.sprites[i].speed < 8 + (5 - difficulty) * 3) {
                ++this.sprites[i].speed;
            }
        }

        if (this.state[1] != 0) {
            this.sprites[0].x += this.sprites[0].speed * this.state[1];
            // Keeps the player between x 10 and 230.
            if (this.sprites[0].x < 10) {
                this.sprites[0].x = 10;
            } else if (this.sprites[0].x > 230) {
                this.sprites[0].x = 230;
            }
        }

        this.checkBallCollisions(0);
        if (this.state[4] > 0) {
            --this.state[4];
        }

        if (this.state[3] <= 0) {
            this.savedScore = this.state[2];
            if (bonusLevel == 0) {
                this.game.insertRecord(1, this.state[2]);
            }

            GameCanvas.nextState = 88;
        } else {
            this.state[3] -= 4;
        }

    }
}
