import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
    public GameCanvas game;
    public int lastKey;
    public int level;
    public boolean resumed = false;
    public int difficulty = 5;
    public Image digitFont2;
    public Image backImage;
    public Image bgImage;
    public static int bonusLevel = 0;
    public Sprite[] sprites;
    public AppState[] effects;
    public short[] offsets;
    public Image[] images;
    public int[] state;
    public short[][] grid;
    public int comboCount = 0;
    public int savedScore = 0;
    public int savedLevel = 0;
    public int elapsed = 0;
    public int colorTheme = 1;
    public int elapsed2 = 0;
    public int letterIndex = 0;
    public byte combo = 0;


    /**
     * Index -1 takes the first free slot; a slot is free while grid[i][0] is 0. The scan ends by
     * running off the array, which returns -1 when every slot is in use. Otherwise returns the
     * slot it filled.
     */
    private int spawnItem2(int index) {
		if (index == -1) {
			index = 0;
			try {
				while (grid[index][0] > 0)
					index++;
			} catch (Exception e) { // out of bounds, board is full
				return -1;
			}
		} else if (index >= grid.length) { // board is full
			return -1;
		}

        grid[index][0] = 1;
        // x is in 10..199 and y in -19..-10, so a new item starts just above the top edge.
        grid[index][1] = (short) (10 + RandomUtil.next(190));
        grid[index][2] = (short) (-10 - RandomUtil.next(10));
        grid[index][3] = 0;
        grid[index][4] = 1;
        grid[index][5] = 0; // frames
        grid[index][6] = (short) (RandomUtil.next(9) + 1); // number
        grid[index][3] = (short) (RandomUtil.next(9) + 1);
        // About 4% of items carry the bonus badge.
        if (RandomUtil.next(100) < 4) {
            grid[index][8] = 1; // bonus
        } else {
            grid[index][8] = 0;
        }

        return index;
    }

    public byte effectCount = 0;
    public byte spriteCount = 0;

    private void updateFrame() {
        // spawning
        if (GameCanvas.frameCounter % (7 + (4 * (difficulty - 1))) == 0) {
            spawnItem2(-1);
        }

        updateSprites();
        advanceObjects(false);

        for (int i = 0; i < grid.length; i++) {
            if (grid[i][0] == 1) {
                int speed;
                // Items showing the digit being typed fall at a third of the normal speed.
                if (grid[i][6] == state[4]) {
                    speed = state[6] / 3;
                } else {
                    speed = state[6];
                }

                // The tens of the speed give whole pixels per frame. The units add one more pixel
                // every (11 - units) frames. Example: speed 15 moves 1 px per frame plus 1 extra
                // every 6 frames.
                grid[i][2] += speed / 10;

                if (state[6] % 10 != 0) {
                    if (GameCanvas.frameCounter % (11 - speed % 10) == 0) {
                        grid[i][2] += 1;
                    }
                }

                // Passing y 290 counts as a miss. The fourth miss ends the game, and the score is
                // recorded only outside the bonus level.
                if (grid[i][2] > 290) {
                    grid[i][0] = 0; // clear number
                    state[0]++;
                    if (state[0] > 3) { // game over
                        savedScore = state[2];
                        if (bonusLevel == 0) {
                            game.insertRecord(9, state[2]);
                        }
                        GameCanvas.nextState = 88;
                    }
                }

                // sway left and right
                if (grid[i][4] == 1) {
                    grid[i][3] += grid[i][7];
                    if (grid[i][3] > 6) {
                        if (grid[i][7] > 1) {
                            grid[i][7]--;
                        } else {
                            grid[i][4] = -1;
                        }
                    } else {
                        if (grid[i][7] < 3) {
                            grid[i][7]++;
                        }
                    }
                } else if (grid[i][4] == -1) {
                    grid[i][3] -= grid[i][7];
                    if (grid[i][3] < -6) {
                        if (grid[i][7] > 1) {
                            grid[i][7]--;
                        } else {
                            grid[i][4] = 1;
                        }
                    } else {
                        if (grid[i][7] < 3) {
                            grid[i][7]++;
                        }
                    }
                }
            } else if (grid[i][0] > 1) {
                grid[i][0]++;
                if (grid[i][0] > 3) {
                    grid[i][0] = 0;
                }
            }
        }

        // clear numbers matching the typed digit
        if (state[4] > 0) {
            state[5]--;
            if (state[5] <= 0) {
                collectMatching(state[4]);
                state[5] = 2;
            }
        }

        // move boat
        if (sprites[0].dirY == 1) {
            if (sprites[0].anim == 2 || sprites[0].anim == 6) {
                sprites[0].x += 3;
                if (sprites[0].anim != 6) {
                    sprites[0].setAnim(6);
                }
                if (sprites[0].x > 224) {
                    sprites[0].dirY = -21;
                    sprites[0].setAnim(2);
                }
            }
        } else if (sprites[0].dirY == -1) {
            if (sprites[0].anim == 2 || sprites[0].anim == 7) {
                sprites[0].x -= 3;
                if (sprites[0].anim != 7) {
                    sprites[0].setAnim(7);
                }
                if (sprites[0].x < 35) {
                    sprites[0].dirY = 21;
                    sprites[0].setAnim(2);
                }
            }
        } else if (sprites[0].dirY > 1) {
            sprites[0].dirY--;

        } else if (sprites[0].dirY < -1) {
            sprites[0].dirY++;
        }
    }

    private void drawBoard(Graphics graphics) {
        // background
        if (GameCanvas.frameCounter % 2 == 0) {
            // Anchor 36 is BOTTOM|LEFT. The two images alternate every frame.
            graphics.drawImage(images[0], 0, 320, 36);
        } else {
            graphics.drawImage(images[2], 0, 320, 36);
        }

        // sprites
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(graphics, 0, 0);
            }
        }

        // falling numbers
        for (int i = 0; i < grid.length; i++) {
            if (grid[i][0] == 1) {
                // Each item is one 45-px frame of the images[3] strip, picked by frame index times
                // 45. A cleared item shows frame 8, which starts at 360 px.
                graphics.setClip(grid[i][1] + grid[i][3], grid[i][2], 45, 45);
                graphics.drawImage(images[3], grid[i][1] - (grid[i][5] * 45) + grid[i][3], grid[i][2], 0);
                // bonus
                if (grid[i][8] == 1) {
                    graphics.setClip(grid[i][1] + grid[i][3] + 5, grid[i][2] + 38, 32, 24);
                    // The -32 shift clips the second 32-px frame of the badge image into view.
                    graphics.drawImage(images[6], grid[i][1] + grid[i][3] + 5 - 32, grid[i][2] + 38, 0);
                }
                drawDigits(graphics, digitFont2, grid[i][1] + 26 + grid[i][3], grid[i][2] + 36, grid[i][6], 8, 11, false);
            } else if (grid[i][0] > 1) {
                graphics.setClip(grid[i][1] + grid[i][3], grid[i][2], 45, 45);
                graphics.drawImage(images[3], grid[i][1] - 360 + grid[i][3], grid[i][2], 0);
            }
        }

        // particle effects
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(graphics, 0, 0);
            }
        }

        // Clip returns to the full 240x320 screen before the overlays.
        graphics.setClip(0, 0, 240, 320);

        // While state[1] counts down, the banner shows and digit keys are ignored.
        if (state[1] > 0) {
            state[1]--;
            graphics.drawImage(images[5], 120, 160, Graphics.HCENTER | Graphics.TOP);
        }
        // missed numbers
        if (state[0] > 0) {
            // One marker per miss, stacked 19 px apart up from the bottom on both sides.
            for (int i = 1; i < state[0] + 1; i++) {
                for (int j = 0; j < 2; j++) {
                    graphics.drawImage(images[4], j * 127, 320 - (19 * i), 0);
                }
            }
        }

        // particle effects
        drawEffects(graphics);

        // progress bar
        if (GameCanvas.frameCounter % 2 == 0) {
            // state[3] is scaled by 1/10, so 1000 fills the gauge at 100.
            drawGauge(graphics, 0, 0, 240, state[3] / 10, state[2], true);
        } else {
            drawGauge(graphics, 0, 0, 240, state[3] / 10, state[2], false);
        }

        if (GameCanvas.nextState == -5 && lastKey == Canvas.KEY_NUM8) {
            RandomUtil.drawOverlay(graphics, game.icon1Image, 3);
        }
    }

    /**
     * Each call moves every live item showing number one animation frame on; past frame 7 the item
     * is collected. The value -10000 matches every live item and jumps it straight to frame 8.
     * Returns whether anything matched.
     */
    private boolean collectMatching(int number) {

        boolean match = false;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i][0] == 1 && (grid[i][6] == number || number == -10000)) { // -10000 bonus
                if (number == -10000) { // bonus
                    grid[i][5] = 7;
                }
                grid[i][5]++;
                match = true;
                if (grid[i][5] > 7) {
                    grid[i][0] = 2;

                    state[2] += 25;

                    fireShooterSprite((short) 3, 2, grid[i][1] + 22, grid[i][2] + 24);

                    fireShooter(25, grid[i][1] + 14, grid[i][2], 2, 10);

                    // raise difficulty at score thresholds
                    if (difficulty == 2 && state[2] + bonusLevel > LevelTable.thresholds[9][0]) {
                        difficulty = 1;
                        state[6] = 22;
                        fireShooter(0, 110, 160, 1, 15);
                    } else if (difficulty == 3 && state[2] + bonusLevel > LevelTable.thresholds[9][1]) {
                        difficulty = 2;
                        state[6] = 20;
                        fireShooter(0, 110, 160, 1, 15);
                    } else if (difficulty == 4 && state[2] + bonusLevel > LevelTable.thresholds[9][2]) {
                        difficulty = 3;
                        state[6] = 18;
                        fireShooter(0, 110, 160, 1, 15);
                    } else if (difficulty == 5 && state[2] + bonusLevel > LevelTable.thresholds[9][3]) {
                        difficulty = 4;
                        state[6] = 15;
                        fireShooter(0, 110, 160, 1, 15);
                    }

                    // A collected bonus item clears the whole board. The sentinel pass does not
                    // start another sweep.
                    if (number != -10000) { //avoid recursion
                        if (grid[i][8] != 0) { // bonus
                            collectMatching(-10000);
                        }
                    }
                }
            }
        }

        return match;
    }

    private void handleDigitKey2(int keyCode) {
        // Codes 49..57 are '1'..'9'. Setting the counter to 1 makes the first collect happen on
        // the next frame.
        if (keyCode > 48 && keyCode < 58) { // keys 1 to 9
            if (state[1] < 1) {
                state[4] = keyCode - 48;
                state[5] = 1;
            }
        } else {
            switch (keyCode) {
                case 10:
                    game.menuIndex = 1;
                    GameCanvas.nextState = -4;
                    break;
            }
        }

    }

    public final void resetCursor() {
        state[4] = 0; //number
        state[5] = 5; //counter
    }

    /**
     * A particle group whose update reports it finished frees its slot. Every 7th frame there is a
     * 60% chance of new particles at a random x in 0..239, starting at y -80.
     */
    private void drawEffects(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < game.particles.length; i++) {
            if (game.particles[i] != null) {
                if (GameCanvas.updateParticles(game.particles[i])) {
                    game.particles[i] = null;
                }
            }
        }

        if (GameCanvas.frameCounter % 7 == 0) {
            if (RandomUtil.next(100) < 60) {
                game.spawnParticles(-1, 20, RandomUtil.next(240), -80, 18, 18, 100);
            }
        }

        for (int i = 0; i < game.particles.length; i++) {
            if (game.particles[i] != null) {
                GameCanvas.drawParticles(graphics, game.particles[i], 0xffffff, 0xa3dcff, 2, false);
            }
        }

    }

    /**
     * grid is 7 columns by 16 rows of sprite indices, and 0 means empty. Sprite 0 is the carrier
     * and sprites 1..5 show the held colour, so balls start at index 6. Colour values run from 51.
     */
    private void initBoard() {
        // clear sprites
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }

        endStage();

        state[0] = 70; // rows timer
        state[1] = 70; // rows interval
        if (resumed) {
            state[2] = savedScore;
        } else {
            state[2] = 0; // score
        }
        state[3] = 0;
        state[4] = 0; //box column
        state[5] = 35; //box x
        state[6] = 44; //grid top y
        state[7] = 28; //cell width
        state[8] = 26; //cell height
        state[9] = 0; // in hand
        state[10] = 0; // in hand count
        state[11] = 0; // chain size
        state[12] = 3; // number of colours
        state[13] = 0; // scroll offset
        state[14] = 0; // normal Y for box
        state[15] = 0; // carrying box Y
        state[16] = -1; // timer to game over
        state[17] = 0;// progress bar
        state[18] = 0;// progress target
        state[19] = 0; //pick+drop action

		spawnBall(0, 50, 2, 2, state[5], 310, 0, 0, 0, 0, -1);
		spawnBall(1, 51, 2, 2, 260, 340, 0, 0, 0, 0, -1);
		spawnBall(2, 52, 2, 2, 260, 340, 0, 0, 0, 0, -1);
		spawnBall(3, 53, 2, 2, 260, 340, 0, 0, 0, 0, -1);
		spawnBall(4, 54, 2, 2, 260, 340, 0, 0, 0, 0, -1);
		spawnBall(5, 55, 2, 2, 260, 340, 0, 0, 0, 0, -1);

        grid = new short[7][16];

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 5; j++) {
                // The byte cast keeps an index only while it stays under 128. Only the first 5
                // rows start filled, with state[12] colours.
                grid[i][j] = (byte) spawnBall(-1, 51 + RandomUtil.next(state[12]), 2, 2, state[5] + i * state[7], state[6] + j * state[8], 0, 0, 0, 0, -1);
            }
        }

        if (bonusLevel == 0) {
            difficulty = 5;
        } else {
            difficulty = 5;
            bonusLevel = 1;
        }
    }

    /**
     * Chain marks are negative values from index 6 up. This restores them; a chain too short to
     * clear also gets timer -1, so it is not removed.
     */
    private void releaseSprites(boolean chain) {
        for (int i = 6; i < spriteCount; i++) {
            if (sprites[i].value < 0) {
                sprites[i].value *= -1;
                if (!chain) {
                    sprites[i].timer = -1;
                }
            }
        }
    }

    /**
     * Flood fill from (row, column). It marks a ball by negating its value, which also stops it
     * matching the colour again, so each ball is visited once. timer = depth, so balls vanish one
     * step apart. state[11] counts the marked balls. Three random swaps shuffle the order of the
     * neighbours.
     */
    private void fillChain(final int row, final int column, final int colour, final int counter) {
        boolean[] more = new boolean[4];
        byte[] rand = {2, 1, 4, 3};

        byte rand1, rand2, temp;
        for (int i = 0; i < 3; i++) {
            rand1 = (byte) RandomUtil.next(4);
            rand2 = (byte) RandomUtil.next(4);

            temp = rand[rand1];
            rand[rand1] = rand[rand2];
            rand[rand2] = temp;
        }

        if (sprites[grid[row][column]].value > 0) {
            sprites[grid[row][column]].value *= -1;
            sprites[grid[row][column]].timer = counter;
            state[11]++;
        }

        if (row > 0 && sprites[grid[row - 1][column]].value == colour) {
            sprites[grid[row - 1][column]].value *= -1;
            sprites[grid[row - 1][column]].timer = counter;
            state[11]++;
            more[0] = true;
        }

        if (row < grid.length - 1 && sprites[grid[row + 1][column]].value == colour) {
            sprites[grid[row + 1][column]].value *= -1;
            sprites[grid[row + 1][column]].timer = counter;
            state[11]++;
            more[1] = true;
        }

        if (column < grid[0].length - 1 && sprites[grid[row][column + 1]].value == colour) {
            sprites[grid[row][column + 1]].value *= -1;
            sprites[grid[row][column + 1]].timer = counter;
            state[11]++;
            more[2] = true;
        }

        if (column > 0 && sprites[grid[row][column - 1]].value == colour) {
            sprites[grid[row][column - 1]].value *= -1;
            sprites[grid[row][column - 1]].timer = counter;
            state[11]++;
            more[3] = true;
        }

        for (int i = 0; i < 4; i++) {
            switch (rand[i]) {
                case 1:
                    if (more[0]) fillChain(row - 1, column, colour, counter + 1);
                    break;
                case 2:
                    if (more[1]) fillChain(row + 1, column, colour, counter + 1);
                    break;
                case 3:
                    if (more[2]) fillChain(row, column + 1, colour, counter + 1);
                    break;
                case 4:
                    if (more[3]) fillChain(row, column - 1, colour, counter + 1);
            }
        }
    }

    /**
     * Shifts rows 0..13 down one and moves their sprites 26 px, then fills row 0 with new balls.
     * state[13] = 26 slides the board in at 2 px per tick, 13 ticks.
     */
    private void scrollRows() {
        for (int i = 0; i < 7; i++) {
            for (int j = 13; j >= 0; j--) {
                grid[i][j + 1] = grid[i][j];
                if (grid[i][j] > 0)
                    sprites[grid[i][j]].y += state[8];
            }
        }
        for (int i = 0; i < 7; i++) {
            grid[i][0] = (byte) spawnBall(-1, 51 + RandomUtil.next(state[12]), 2, 2, state[5] + i * state[7], state[6], 0, 0, 0, 0, -1);
        }
        state[13] = state[8];
    }

    /**
     * A settled, unmarked ball in rows 10..15 starts a 3-tick countdown to game over.
     */
    private void checkOverflow() {
        for (int i = 0; i < 7; i++) {
            for (int j = 15; j >= 10; j--) {
                if (grid[i][j] > 0) {
                    if (sprites[grid[i][j]].state > 1 && sprites[grid[i][j]].timer < 0) {
                        state[16] = 3;
                    }
                }
            }
        }
    }

    private void tick() {

        // Pick and drop are queued by the key handler and run here, between updates.
        if (state[19] == 1) {
            pickUp();
            state[19] = 0;
        } else if (state[19] == 2) {
            dropPicked();
            state[19] = 0;
        }

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].update();

                if (sprites[i].timer > 0) {
                    sprites[i].timer--;
                    // Every ball removed by a chain scores 10.
                    if (sprites[i].timer == 0) {
                        sprites[i].setAnim(1);
                        state[2] += 10;
                    }
                }
            }
        }

        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].update();
            }
        }

        // Settled balls shift toward row 0 when the cell before them is empty or unsettled. The
        // loop runs toward row 0, so a ball can move several rows in one pass.
        for (int i = 0; i < 7; i++) {
            for (int j = 15; j > 0; j--) {
                if (grid[i][j] > 0) {// sprite exists

                    if (sprites[grid[i][j]].state > 1) {
                        if (grid[i][j - 1] < 1 || sprites[grid[i][j - 1]].state < 2) {
                            // move to next row
                            sprites[grid[i][j]].y -= state[8];
                            grid[i][j - 1] = grid[i][j];
                            grid[i][j] = 0;
                        }
                    } else if (sprites[grid[i][j]].state == 0) {
                        grid[i][j] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            if (sprites[grid[i][0]].state == 0) {
                grid[i][0] = 0;
            }
        }

        if (state[13] > 0) {
            state[13] -= 2;
        }

        state[0]--;
        if (state[0] < 0) {
            state[0] = state[1];
            scrollRows();
            checkOverflow();
        }

        if (state[16] > 0) {
            state[16]--;
            if (state[16] == 0) {
                savedScore = state[2];

                if (bonusLevel == 0) {
                    game.insertRecord(10, state[2]);
                }

                GameCanvas.nextState = 88;
            }
        }

        // Score plus bonus level selects the difficulty band from table row 10. state[18] is the
        // percent progress inside the band. Example: halfway between [10][2] and [10][1] gives 50.
        if (state[2] + bonusLevel > LevelTable.thresholds[10][0]) {
            difficulty = 1;
            state[1] = 40;
            state[12] = 5;
            state[18] = 0;
        } else if (state[2] + bonusLevel > LevelTable.thresholds[10][1]) {
            difficulty = 2;
            state[1] = 50;
            state[12] = 5;
            state[18] = ((state[2] + bonusLevel - LevelTable.thresholds[10][1]) * 100) / (LevelTable.thresholds[10][0] - LevelTable.thresholds[10][1]);
        } else if (state[2] + bonusLevel > LevelTable.thresholds[10][2]) {
            difficulty = 3;
            state[1] = 50;
            state[12] = 4;
            state[18] = ((state[2] + bonusLevel - LevelTable.thresholds[10][2]) * 100) / (LevelTable.thresholds[10][1] - LevelTable.thresholds[10][2]);
        } else if (state[2] + bonusLevel > LevelTable.thresholds[10][3]) {
            difficulty = 4;
            state[1] = 60;
            state[12] = 4;
            state[18] = ((state[2] + bonusLevel - LevelTable.thresholds[10][3]) * 100) / (LevelTable.thresholds[10][2] - LevelTable.thresholds[10][3]);
        } else {
            state[18] = ((state[2] + bonusLevel) * 100) / LevelTable.thresholds[10][3];
        }

		// The gauge climbs one unit per tick toward the target and never goes down. Passing 100
		// wraps it to 0 and fires an effect.
		if (state[17] != state[18]) {
			state[17]++;
			if (state[17] > 100) {
				state[17] = 0;
				fireShooter(0, 120, 160, 1, 20);
			}
		}
    }

    private void paintFrame(Graphics graphics) {
		graphics.drawImage(images[0], 0, 320, 36);

		//--- draw sprites
		for (int i = 0; i < spriteCount; i++) {
			// Sprites 1..5 are drawn only as the held colour (value - 50) above the carrier.
			if (i > 0 && i < 6) { // balls
				if (state[9] - 50 == i && state[10] > 0) {
					if (state[15] <= 0 || state[15] == state[14] || state[10] != 1) {
						sprites[state[9] - 50].x = sprites[0].x;
						sprites[state[9] - 50].y = sprites[0].y - 4;
						sprites[state[9] - 50].draw(graphics, 0, 0);
					}
				}
			} else if (sprites[i].state != 0) {
				sprites[i].draw(graphics, 0, i < 6 ? 0 : state[13]);
			}
		}

		// The held stack slides from its pickup height to the hand in 52-px steps, and then snaps.
		if (state[15] > 0 && state[15] != state[14]) {
			if (state[15] > state[14] + 52) {
				state[15] -= 52;
			} else if (state[15] < state[14] - 52) {
				state[15] += 52;
			} else {
				state[15] = state[14];
			}

			sprites[state[9] - 50].x = sprites[0].x;
			sprites[state[9] - 50].y = state[15];
			sprites[state[9] - 50].draw(graphics, 0, 0);
		}

		// particle effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0) {
				effects[i].draw(graphics, 0, 0);
			}
		}

		// particle effects
		drawEffects(graphics);

		// progress bar
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[17], state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[17], state[2], false);
		}

		if (GameCanvas.nextState == -5 && lastKey == Canvas.KEY_NUM9) {
			RandomUtil.drawOverlay(graphics, game.icon1Image, 3);
		}
    }

    /**
     * Takes balls from the deepest occupied cell of the current column toward row 0 while they
     * match the held colour. It stops at an unsettled or marked ball or at another colour.
     */
    private void pickUp() {
		for (int i = 15; i >= 0; i--) {
			if (grid[state[4]][i] > 0) {
				if (sprites[grid[state[4]][i]].state < 2 || sprites[grid[state[4]][i]].timer > -1) { // not settled
					return;
				}
				if (state[9] == 0) {
					state[9] = sprites[grid[state[4]][i]].value;
					state[10] = 1;
					sprites[grid[state[4]][i]].state = 0;
					grid[state[4]][i] = 0;
					sprites[0].setAnim(18);
				} else {
					if (state[9] == sprites[grid[state[4]][i]].value) {
						state[10]++; // current count
						sprites[grid[state[4]][i]].state = 0;
						grid[state[4]][i] = 0;
						sprites[0].setAnim(18);
					} else {
						//disallow pickup the other colour
						return;
					}
				}

				state[14] = sprites[0].y - 4; // normal Y
				state[15] = state[6] + (state[8] * i);
			}
		}
    }

    /**
     * Places the held count of balls after the deepest occupied cell, or from row 0 when the
     * column is empty. Running past row 15 throws, and balls placed before that stay.
     */
    private void dropPicked() {
    	//nothing in hand
        if (state[9] < 1) {
            return;
        }

        //try and drop the stack
        int x = -1;
        int y = -1;
        try {
            for (int i = 15; i >= 0; i--) {
                if (grid[state[4]][i] > 0) {
                    //drop on top
                    for (int j = 0; j < state[10]; j++) {
                        grid[state[4]][i + j + 1] = (byte) spawnBall(-1, state[9], 2, 2, state[5] + state[4] * state[7],
                                state[6] + ((i + j + 1) * state[8]), 0, 0, 0, 0, -1);
                        //coordinates for chain
                        x = state[4];
                        y = i + j + 1;
                    }
                    break;
                } else if (i == 0 && grid[state[4]][i] == 0) {
                    //column is empty, drop on the edge
                    for (int j = 0; j < state[10]; j++) {
                        grid[state[4]][i + j] = (byte) spawnBall(-1, state[9], 2, 2, state[5] + state[4] * state[7],
                                state[6] + ((i + j) * state[8]), 0, 0, 0, 0, -1);
                        //coordinates for chain
                        x = state[4];
                        y = i + j;
                    }
                    break;
                }
            }
        }catch (Exception e){

        }

		// chain
		if (x > -1) {
			state[11] = 0;
			fillChain(x,y, state[9],1);
			// A chain of 5 or more balls is removed; a shorter one is restored.
			if (state[11] > 4) {
				releaseSprites(true);
			} else {
				releaseSprites(false);
			}
			// animation for empty hand
			sprites[0].setAnim(19);
		}

		// empty hand
		state[9] = 0;
		state[10] = 0;

		checkOverflow();
    }

    private void handleArrowKey(int keyCode) {
        switch (keyCode) {
            case 4:
            case Canvas.KEY_NUM4:
                state[4]--;
                if (state[4] < 0) {
                    state[4] = 0;
                }
                // Carrier x is 35 + column*28, and the column is clamped to 0..6.
                sprites[0].x = state[5] + (state[4] * state[7]);
                break;
            case 6:
            case Canvas.KEY_NUM6:
                state[4]++;
                if (state[4] > 6) {
                    state[4] = 6;
                }
                sprites[0].x = state[5] + (state[4] * state[7]);
                break;
            case 8:
            case Canvas.KEY_NUM8:
                // Pick and drop are accepted only while no held-stack slide is running.
                if (state[15] <= 0 || state[15] == state[14]) {
					state[19] = 1;
				}
                break;
            case 2:
            case Canvas.KEY_NUM2:
                if (state[15] <= 0 || state[15] == state[14]) {
					state[19] = 2;
				}
                break;
            case 10:
                game.menuIndex = 1;
                GameCanvas.nextState = -4;
                break;
        }
    }

    private void resetState() {
		endStage();

		state[0] = 3;
		state[1] = 0;
        if (resumed) {
            state[2] = savedScore;
        } else {
            state[2] = 0; //score
        }
        state[3] = 1000;
        state[4] = 2;
        state[5] = 2;
        state[6] = 2;
        state[7] = 1;
        state[8] = 0;
        state[9] = 0;
        state[10] = 0;
        state[11] = 11;
        state[12] = RandomUtil.next(3);
        state[13] = 0;

		if (bonusLevel == 0) {
			difficulty = 1;
		} else {
			difficulty = 8;
		}
    }

    /**
     * Example: row 0 gives 21, row 1 gives 89, row 2 gives 157.
     */
    private static int columnX(int row) {
        return 18 + (row * 68) + 3;
    }


}
