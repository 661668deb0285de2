import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
	public GameCanvas game;
	public int lastKey;
	public int currentState;
	public int level;
	public boolean resumed = false;
	public int difficulty = 5;
	public Image iconBig;
	public Image imgDnum;
	public Image imgBackdrop;
	public Image imgMiguOver;
	public Image imgBanner;
	public Image imgOver;
	public Image imgMiguBar;

	public byte phase = 0;
	public static int levelIndex = 0;
	public static int bonusLevel = 0;
	public Painter hud;
	public Sprite[] sprites;
	public AppState[] effects;
	public byte game_effect_count = 0;
	public byte count_game_sprite = 0;

	public short[] pops_offset;
	public Image[] imgs;
	public String[] shopNames;
	public int[] gameData;
	public int[][] gridM;
	public int[][] catchZone;
	/** Cell value: tens digit is the cell state, units digit the symbol. */
	public short[][] gameGrid;

	public boolean active = true;
	public boolean finished = false;
	public int comboCount = 0;
	public int savedScore = 0;
	public int elapsed = 0;
	public int elapsed2 = 0;
	public int letterIndex = 1;
	public int cursor = 0;
	public int colorTheme = 0;
	public byte choice = 0;
	public byte textLength;
	public byte[] flags;
	public int[] timers;
	public int[] counters;
	public byte cursor2 = 0;
	public boolean pulseUp = false;

	public String inputText = "";
	public Image imgMiguWord;
	public Image imgPrice;
	public Image imgEffect;
	private int spawnCooldown = 0;
	private Image imgOverlay;

	private void startLevel2() {
		endStage();

		for (int i = 0; i < game_effect_count; i++) {
			if (effects[i].active != 0) {
				effects[i].active = 0;
			}
		}
		// gameData for this mode: 0 is the phase (1 playing, 2 board turning back), 1 cells picked
		// in the current group, 2 score, 3 time gauge 0..1000, 4/5 cursor column/row, 6 symbol
		// count, 7 group size, 8/9 columns/rows, 10 drain rate.
		gameData[0] = 1;
		gameData[1] = 0;
		// When resuming, the score carries over from savedScore.
		if (resumed)
			gameData[2] = savedScore;
		else
			gameData[2] = 0;
		gameData[3] = 1000;
		gameData[4] = 0;
		gameData[5] = 0;
		gameData[6] = 2;
		gameData[7] = 2;
		gameData[8] = 4;
		gameData[9] = 4;
		// A drain of 30 takes 3 per frame, so a full gauge lasts about 333 frames.
		gameData[10] = 30;
		gameData[11] = 0;
		gameData[12] = 0;
		gameData[13] = 0;

		// The bonus level starts with 3 symbols, a slower drain and difficulty 3, so its first
		// repeat uses the settings for 4.
		if (bonusLevel == 0) {

			difficulty = 1;

		} else {
			difficulty = 3;
			gameData[6] = 3;
			gameData[7] = 2;
			gameData[10] = 25;

		}
		buildGrid(gameData[8], gameData[9], gameData[6]);
	}

	/**
	 * Fills a rows x cols grid with symbols 1..maxNum, each placed gameData[7] times
	 * at random free cells.
	 */
	private void buildGrid(int cols, int rows, int maxNum) {
		short grid[][] = new short[rows][cols];
		// the group size must divide the number of cells
		while (cols * rows % gameData[7] != 0) gameData[7]--;
		short n = 0;
		// Symbols cycle through 1..maxNum. For example, 16 cells in pairs make 8 groups, so with
		// maxNum 2 each symbol is placed 4 times.
		for (int i = 0; i < cols * rows / gameData[7]; i++) {
			n++;
			if (n > maxNum) {
				n = 1;
			}
			for (int j = 0; j < gameData[7]; j++) {
				int col = RandomUtil.nextInt(cols);
				int row = RandomUtil.nextInt(rows);

				// if the random cell is taken, walk forward to the next free one
				if (grid[row][col] != 0) {
					// The walk is row-major and wraps around. A free cell is always found within
					// cols*rows steps because fewer cells than that have been filled.
					for(int k = 0; k < cols * rows; k++) {
						col++;
						if (col >= cols) {
							col = 0;
							row++;
							if (row >= rows) {
								row = 0;
							}
						}
						if (grid[row][col] == 0) {
							grid[row][col] = n;
							break;
						}
					}
				} else {
					grid[row][col] = n;
				}

			}
		}

		this.gameGrid = grid;
	}

	private void updatePlaying2() {

		updateSprites();

		int n = 0;
		int n_sprite = 0;
		int n_hit = 0;
		int n_color = 0;
		for (int i = 0; i < gameData[9]; i++) {
			for (int j = 0; j < gameData[8]; j++) {
				// Each frame advances the cell states: 0 is face down, 1 and 2 are flipping up one
				// step per frame, 3 is face up waiting to be compared, 4 is matched, 5 to 13 are
				// flipping back, and 14 returns to 0 and frees one pick slot in gameData[1].
				switch (gameGrid[i][j]/10) {
				case 0:
					n++;
					break;
				case 1:
				case 2:
					gameGrid[i][j] += 10;
					break;
				case 3:
					// Symbols start at 1, so zero means no revealed cell has been seen yet, and -1
					// marks two different symbols.
					if (n_color == 0) {
						n_color = gameGrid[i][j] % 10;
					} else if (n_color != gameGrid[i][j] % 10) {
						n_color = -1;
					}
					n_hit += 1;
					break;
				case 4:
                    n_sprite++;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					gameGrid[i][j] += 10;
					break;
				case 14:
					// Subtracting 140 keeps the symbol digit, so 143 becomes 3, which is face down
					// with symbol 3.
					gameGrid[i][j] -= 140;
					gameData[1] -= 1;
					break;
				default:
					break;
				}
			}

		}
		// Cells sit on a 55x65 pitch centred on the screen. A 4x4 grid gives x_off 10 and y_off
		// 43. drawPlaying must use the same values.
		int x_off = (240 - gameData[8] * 55) / 2;
		int y_off = (297 - gameData[9] * 65) / 2 + 25;
		// all revealed cells show the same symbol: clear them
		if (n_color > 0) {
			// If every revealed cell has the same symbol but there are fewer of them than the
			// group size, the player is still picking and nothing happens yet.
			if (n_hit == gameData[7]) {
				for (int i = 0; i < gameData[9]; i++) {
					for (int j = 0; j < gameData[8]; j++) {
						if (gameGrid[i][j] / 10 == 3) {
							gameGrid[i][j] += 10;
							gameData[2] += 15;
							gameData[3] += 75;
							if (gameData[3] > 1000) {
								gameData[3] = 1000;
							}
							fireShooterSprite((short) 3, 2, x_off + 55 * j + 25, y_off + 65 * i + 30);
							fireShooter(15, x_off + 55 * j + 25, y_off + 65 * i + 30, 2, 10);
							gameData[1] -= 1;

						}
					}
				}
			}
		}
		// mismatch: turn the revealed cells back
		if (n_color == -1) {
			for (int i = 0; i < gameData[9]; i++) {
				for (int j = 0; j < gameData[8]; j++) {
					if (gameGrid[i][j] / 10 == 3) {
						// Adding 20 jumps from state 3 to 5 and skips state 4, so the cell flips
						// back over instead of counting as matched.
						gameGrid[i][j] += 20;
					}
				}
			}
		}
		// every cell cleared
		if (n_sprite >= gameData[9] * gameData[8]) {
			this.fireShooter(0, 120, 160, 1, 15);
			gameData[3] += 200;
			if (gameData[3] > 1000) {
				gameData[3] = 1000;
			}
			gameData[0] = 2;
			for (int i = 0; i < gameData[9]; i++) {
				for (int j = 0; j < gameData[8]; j++) {
					// This keeps the symbol and puts every cell at state 6, so the whole board
					// flips back; the round is rebuilt only once every cell has reached state 0
					// again.
					gameGrid[i][j] = (short) (60 + gameGrid[i][j] % 10);
				}
			}
		}

		// all cells turned back over: next round with harder settings
		if (n >= gameData[9] * gameData[8] && gameData[0] == 2) {
			difficulty++;
			// difficulty is incremented before the switch, so after the first normal round it is
			// 2, which only lowers the drain to 20.
			switch (difficulty) {
			case 2:
				gameData[10] = 20;
				break;
			case 3:
			case 4:
				gameData[6] = 3;
				gameData[7] = 2;
				gameData[10] = 25;
				break;
			case 5:
			case 6:
				gameData[6] = 4;
				gameData[7] = 2;
				gameData[10] = 30;
				break;
			default:
				gameData[6] = 5;
				gameData[7] = 2;
				gameData[10]+=5;
				break;
			}

			buildGrid(gameData[8], gameData[9], gameData[6]);
			gameData[0] = 1;
			// Each cell passing state 14 decremented the pick count, so it can be negative here
			// and has to be reset.
			gameData[1] = 0;
		}

		// This runs before the drain, so a gauge pushed below zero ends the game on the next
		// frame. Record slot 14 is written only outside the bonus level.
		if (gameData[3] < 0) {
			savedScore = gameData[2];
			if (bonusLevel == 0) {
				game.insertRecord(14, gameData[2]);
			}
			GameCanvas.nextState = 88;
			gameData[3] = 0;
			return;
		}

		// gameData[10] is the drain in tenths per frame. At 25 the gauge loses 2 each frame plus 1
		// more every 6th frame (11 - 5); a zero units digit skips the extra step.
		gameData[3] =gameData[3] - (gameData[10]/10);
		if (gameData[10] % 10 != 0) {
			if (GameCanvas.frameCounter % (11 - (gameData[10] % 10) ) == 0)
				gameData[3]--;
		}

	}

	private void drawPlaying(Graphics g) {
		// Anchor 36 is BOTTOM|LEFT, so the image sits on the bottom edge of the 320 px screen.
		g.drawImage(imgs[0], 0, 320, 36);
		int x_off = (240 - gameData[8] * 55) / 2;
		int y_off = (297 - gameData[9] * 65) / 2 + 25;
		for (int i = 0; i < gameData[9]; i++) {
			for (int j = 0; j < gameData[8]; j++) {
				int c = gameGrid[i][j] / 10;
				switch (c) {
				case 0:
					// imgs[1] holds three 50 px frames: back, mid-flip and face. The clip shows
					// one of them by shifting the image left by 0, 50 or 100.
					g.setClip(x_off + 55 * j, y_off + 65 * i, 50, 60);
					g.drawImage(imgs[1], x_off + 55 * j, y_off + 65 * i, 0);
					break;
				case 1:
				case 2:
				case 13:
				case 14:
					g.setClip(x_off + 55 * j, y_off + 65 * i, 50, 60);
					g.drawImage(imgs[1], x_off + 55 * j - 50, y_off + 65 * i, 0);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					g.setClip(x_off + 55 * j, y_off + 65 * i, 50, 60);
					g.drawImage(imgs[1], x_off + 55 * j - 100, y_off + 65 * i, 0);
					g.setClip(x_off + 55 * j + 25 - 16, y_off + 65 * i + 30 - 16, 32, 32);
					// imgs[2] holds the symbols 32 px apart, with symbol s at offset (s-1)*32.
					g.drawImage(imgs[2], (x_off + 55 * j + 25 - 16) - (gameGrid[i][j] % 10 - 1) * 32,
							y_off + 65 * i + 30 - 16, 0);
					break;
				default:
					break;
				}
			}
		}
		// selection frame around the cursor cell
		this.drawFrame(g, imgs[3], x_off + 55 * gameData[4] - 4, y_off + 65 * gameData[5] - 4, 59, 69);


		for (int i = 0; i < game_effect_count; i++) {
			if (effects[i].active != 0)
				effects[i].draw(g, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, gameData[3] / 10, gameData[2], true);
			} else {
			drawGauge(g, 0, 0, 240, gameData[3] / 10, gameData[2], false);
		}

		if (GameCanvas.nextState == -5 && lastKey == 61) {
			RandomUtil.drawIcon(g, game.icon1Image, 3);
		}

	}


	private void handleGameKey(int keyCode) {
		switch (keyCode) {
		case 2:
		case 50:
			// The cursor wraps to the opposite edge.
			gameData[5]--;
			if (gameData[5] <= -1)
				gameData[5] = gameData[9] - 1;
			break;
		case 4:
		case 52:
			gameData[4]--;
			if (gameData[4] <= -1)
				gameData[4] = gameData[8] - 1;
			break;
		case 5:
		case 53:
			// A pick is allowed only while fewer cells than the group size are picked, outside the
			// turn-back phase, and only on a face-down cell.
			if (gameData[1] < gameData[7] && gameData[0] != 2 && gameGrid[gameData[5]][gameData[4]] / 10 == 0) {
				gameGrid[gameData[5]][gameData[4]] += 10;
				gameData[1]++;
			}
			break;
		case 6:
		case 54:
			gameData[4]++;
			if (gameData[4] >= gameData[8])
				gameData[4] = 0;
			break;
		case 8:
		case 56:
			gameData[5]++;
			if (gameData[5] >= gameData[9])
				gameData[5] = 0;
			break;
		case 10:
            game.menuIndex = 1;
            GameCanvas.nextState = -4;
            break;
		default:
			break;
		}
	}


	/**
	 * All four corners come from one image laid out as 2x2 tiles of 12 px. The clip is left on the
	 * last corner, so callers must reset it.
	 */
	public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h) {
		g.setClip(x, y, 12, 12);
		g.drawImage(img, x, y, 0);
		g.setClip(x + w - 12, y, 12, 12);
		g.drawImage(img, x + w - 12 * 2, y, 0);
		g.setClip(x + w - 12, y + h - 12, 12, 12);
		g.drawImage(img, x + w - 12 * 2, y + h - 12 * 2, 0);
		g.setClip(x, y + h - 12, 12, 12);
		g.drawImage(img, x, y + h - 12 * 2, 0);
	}



	private void startBattle() {
		endStage();
		if (bonusLevel == 0) {

			difficulty = 5;

		} else {
			difficulty = 5;
			bonusLevel = 1;
		}

		// The square is 52+15*difficulty wide and centred on (120,172). At difficulty 5 it is 127
		// px wide at (57,109).
		gridM = new int[][]{{120 - (52 + this.difficulty * 15) / 2, 172 - (52 + this.difficulty * 15) / 2, 52 + this.difficulty * 15, 52 + this.difficulty * 15}};
		gameData[0] = 1000;
		if (this.resumed)
			gameData[1] = savedScore;
		else
			gameData[1] = 0;
		gameData[2] = 5;
		gameData[3] = 0;
		gameData[4] = 0;
		gameData[5] = 0;

		spawnBall(0, 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);

		sprites[0].setAnim(2);


	}

	private void updateBattle() {
		int n = RandomUtil.nextInt(6)+1;
		if (gameData[6] > 0) {

			gameData[6] = gameData[6] - 1;
			// While gameData[6] counts down, a burst spawns on even frames above 30; the last 30
			// frames spawn nothing.
			if(gameData[6] > 30 && gameData[6]%2 == 0) {
				final short imageOffset = (short) (14 + RandomUtil.nextInt(4) * 2);
				for (int count = 0; count < 5; count++) {
					// x is -30 or 270, just off either side of the screen; y is from -30 to 349.
					final int index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, 1);
					if (index > -1 && findCollidingBall(index, sprites,null) > -1) {
						sprites[index].alive = 0;
					} else {
						break;
					}
				}
			}

		} else {

			if (GameCanvas.frameCounter % 43 == 0)
				gameData[2] = 4 + (5 - difficulty) * 4;

			if (gameData[2] > 0) {

				// Waves spawn only when the budget is a multiple of 4.
				if ( gameData[2]% 4 == 0) {
						final short imageOffset = (short) (14 + RandomUtil.nextInt(4) * 2);
					// Up to five tries for one ball. An overlapping ball is removed and the spawn
					// retried; the loop stops at the first ball that does not overlap or at a
					// failed spawn (-1).
					for (int count = 0; count < 5; count++) {
						final int index;
						// A 3% chance of style 7 or 8 replaces the number n, which is drawn once
						// per frame.
						if(RandomUtil.nextInt(100) < 3) {

							index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, 7 + RandomUtil.nextInt(2));

						} else {

							index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, n);

						}
						if (index > -1 && findCollidingBall(index, sprites,null) > -1) {
							sprites[index].alive = 0;
						} else {
							break;
						}
					}
				}
				gameData[2]--;
			}

		}

		this.updateSprites();

		if (advanceObjects(true) > 0) {
			// The penalty is 100 at difficulty 5 and grows by 25 per level below it.
			gameData[0] -= (100 + (5 - difficulty) * 25);
			gameData[4] = 0;
		}


		for (int i = 1; i < count_game_sprite; i++) {
			// The timer is capped at 20 at difficulty 5.
			if (sprites[i].alive != 0 && Math.abs(sprites[i].posX - 120) < 80 && sprites[i].timer < 6 + (24 - difficulty * 2)) {

				sprites[i].timer++;
			}
		}

		if (gameData[0] <= 0) {
			savedScore = gameData[1];
			if (bonusLevel == 0) {
				game.insertRecord(3, gameData[1]);
			}
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].alive = 0;
			}
			GameCanvas.nextState = 88;
		} else {
			// The gauge drains 3 per frame while alive.
			gameData[0] = gameData[0] - 3;
		}

		// player sprite walks to one edge, pauses, then walks back
		if (sprites[0].timer == 1) {
			if (sprites[0].animId == 2 || sprites[0].animId == 6) {
				sprites[0].posX += 4;

				if (sprites[0].animId != 6) {
					sprites[0].setAnim(6);
				}
				if (sprites[0].posX > 224) {
					// The timer counts up from -21 to -1, a 20-frame pause, before walking left. A
					// timer of 0 never moves the sprite.
					sprites[0].timer = -21;
					sprites[0].setAnim(2);
				}
			}
		} else if (sprites[0].timer == -1) {
			if (sprites[0].animId == 2 || sprites[0].animId == 7) {
				sprites[0].posX -= 4;
				if (sprites[0].animId != 7) {
					sprites[0].setAnim(7);
				}
				if (sprites[0].posX < 26) {
					sprites[0].timer = 21;
					sprites[0].setAnim(2);
				}
			}
		} else {
			if (sprites[0].timer > 1)
				sprites[0].timer--;
			else if (sprites[0].timer < -1)
				sprites[0].timer++;
		}
	}

	private void drawBattle(Graphics g) {
		// The background alternates between two images every 2 frames.
		if((GameCanvas.frameCounter % 4) / 2 == 0) {
			g.drawImage(imgs[0], 0, 0, 0);
		} else {
			g.drawImage(imgs[1], 0, 0, 0);
		}
	    Painter.clipTo(0, 0, 240, 320);



		if (gameData[4] > 1) {
	    	// The width is 89 px plus 12 per digit, centred. A combo of 12 gives x = (240-113)/2 =
	    	// 63.
	    	int x = (240-(59 + 30 + new StringBuffer().append(gameData[4]).toString().length() * 12)) / 2;
	    	if (gameData[5] > 0) {
	    		Painter.drawShadowBox(g, x, 45, 59, 18);
				g.drawImage(imgs[4], x, 27, 0);
				drawDigits(g, imgs[3], x + 75 + new StringBuffer().append(gameData[4]).toString().length() * 12 + 6, 45, gameData[4], 12, 15, true);
				gameData[5]--;
	    	} else {
		    	Painter.drawShadowBox(g, x, 45, 59, 18);
				if (GameCanvas.frameCounter % 2 == 0) {
					g.drawImage(imgs[4], x, 45, 0);
				} else {
					g.drawImage(imgs[4], x, 27, 0);
				}
				drawDigits(g, imgs[3], x + 75 + new StringBuffer().append(gameData[4]).toString().length() * 12 + 2, 45, gameData[4], 12, 15, true);
	    	}
		}

	    this.drawFrame(g, imgs[5], this.gridM[0][0], this.gridM[0][1], this.gridM[0][2], this.gridM[0][3]);

		for (int i = 1; i < count_game_sprite; i++) {
			if(sprites[i].alive != 0) {
				sprites[i].draw(g, 0, 0);


				if(sprites[i].style == 7) {

					int x = sprites[i].posX - 16;
				    int y = sprites[i].posY+4;
					Painter.drawShadowBox(g, x, y, 32, 24);
					g.drawImage(imgs[7], x, y, 0);

				} else if(sprites[i].style == 8){
					int x = sprites[i].posX - 16 - 128;
				    int y = sprites[i].posY+4;
					Painter.drawShadowBox(g, sprites[i].posX - 16, y, 32, 24);
					g.drawImage(imgs[7], x, y, 0);
				}
				drawDigits(g, imgDnum, sprites[i].posX+4, sprites[i].posY - 7, sprites[i].style, 8, 11, true);

			}
		}

		for (int i = 0; i < game_effect_count; i++) {
			if (effects[i].active != 0)
				effects[i].draw(g, 0, 0);
		}

		if ( GameCanvas.frameCounter % 2 == 0) {
		drawGauge(g, 0, 0, 240, gameData[0] / 10, gameData[1], true);
		} else {
			drawGauge(g, 0, 0, 240, gameData[0] / 10, gameData[1], false);
		}

		// The miss marker stays for gameData[3] frames, counted down while drawing.
		if(gameData[3]>0) {
			gameData[3]--;
			g.setClip(0, 0, 240, 320);
			g.drawImage(imgs[2], 112, 168, 0);
		}

		if (GameCanvas.nextState == -5 && lastKey == 62) {
			RandomUtil.drawIcon(g, game.icon1Image, 3);
		}

	}

	private void handleBattleKey(int keyCode) {
		switch (keyCode) {
		// Direction keys are listed so they do not fall through to the digit answer.
		case 2:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 8:
			break;
		case 10:
            game.menuIndex = 1;
            GameCanvas.nextState = -4;
            return;
		default:
			// digit keys answer with their number
			if(resolveMatch(keyCode - 48)) {
				// A correct answer adds 160 at difficulty 5, capped at 1000, and shows the popup
				// for 4 frames.
				gameData[0] += (60 + (difficulty) * 20);
				gameData[5] = 4;
				if (gameData[0] > 1000) {
					gameData[0] = 1000;
				}
				sprites[0].setAnim(8);
			} else {
				// A wrong answer resets the combo, shows the miss marker for 3 frames and costs
				// 50.
				gameData[4] = 0;
				gameData[3] = 3;
				gameData[0] -= (50);
				sprites[0].setAnim(9);

			}
		}
	}


	public final void changeState() {
		// lastKey holds the requested state. Its init runs only when it differs from currentState,
		// which is then updated.
		if(this.lastKey == this.currentState) {
			return;
		}
		switch (this.lastKey) {
		case 42:
			this.enterGameOver();
			break;
		case 46:
			this.releaseStage();
			this.enterStage();
			break;
		case 47:
			this.resetLevel();
			break;
		case 48:
			this.initGame();
			break;
		case 49:
			this.initStageOne();
			break;
		case 50:
			this.initStageTwo();
			break;
		case 51:
			this.initLevel2();
			break;
		case 52:
			this.restartLevel();
			break;
		case 53:
			this.initChallenge();
			break;
		case 54:
			this.startLevel();
			break;
		case 55:
			this.startGame();
			break;
		case 56:
			this.resetGame();
			break;
		case 57:
			try {

				// An exception is printed and the state still becomes 57.
				this.initBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 58:
			this.resetState();
			break;
		case 59:
			this.resetGame2();
			break;
		case 60:
			this.initLevel();
			break;
		case 61:
			this.startLevel2();
			break;
		case 62:
			this.startBattle();
			break;
		default:
			break;
		}
		this.currentState = this.lastKey;
	}
	public final void updateState2() {
		switch (this.currentState) {
		case 42: {
			this.updateState();
			break;
		}
		case 45: {
			this.updateQuitScreen();
			break;
		}
		case 46: {
			this.loadStageStep();
			break;
		}
		case 47: {
			this.updateFrame2();
			break;
		}
		case 48:{
			this.updateGame();
			break;
		}
		case 49:{
			this.updateStageOne();
			break;
		}
		case 50:{
			this.updateStageTwo();
			break;
		}
		case 51:{
			this.updateWorld();
			break;
		}
		case 52:{
			this.updateMovement();
			break;
		}
		case 53:{
			this.updateChallenge();
			break;
		}
		case 54:{
			this.updateLevel();
			break;
		}
		case 55:{
			this.updatePlaying();
			break;
		}
		case 56:{
			this.updateFrame();
			break;
		}
		case 57:{
			this.tick();
			break;
		}
		case 58:{
			this.updateBonus();
			break;
		}
		case 59:{
			this.updatePhase();
			break;
		}
		case 60:{
			this.updateSpawns();
			break;
		}
		case 61:{
			this.updatePlaying2();
			break;
		}
		case 62:{
			this.updateBattle();
			break;
		}
		case 63: {
			break;
		}
		case 64: {
			break;
		}
		}
	}



	public final void drawState(Graphics g) {
		System.out.println("gameState=" + currentState);
		switch (this.currentState) {
		case 42: {
			this.drawCurrentScreen(g);
			break;
		}
		case 45: {
			drawQuitScreen(g);
			break;
		}
		case 46: {
			this.drawHud(g);
			break;
		}
		case 47: {
			this.drawScene(g);
			break;
		}
		case 48:{
			this.paintStageOne(g);
			break;
		}
		case 49:{
			this.paintStageTwo(g);
			break;
		}
		case 50:{
			this.paintStageThree(g);
			break;
		}
		case 51:{
			this.renderScene(g);
			break;
		}
		case 52:{
			this.drawStage(g);
			break;
		}
		case 53:{
			this.paintBoard(g);
			break;
		}
		case 54:{
			this.paintPlaying(g);
			break;
		}
		case 55:{
			this.paintResult(g);
			break;
		}
		case 56:{
			this.drawBoard(g);
			break;
		}
		case 57:{
			this.paintFrame(g);
			break;
		}
		case 58:{
			this.drawRound(g);
			break;
		}
		case 59:{
			this.drawBoard2(g);
			break;
		}
		case 60:{
			this.drawLevel(g);
			break;
		}
		case 61:{
			this.drawPlaying(g);
			break;
		}
		case 62:{
			this.drawBattle(g);
			break;
		}
		case 63: {
			break;
		}
		case 64: {
			break;
		}
		}
	}

	public final void onKey(int keyCode) {
		switch (this.currentState) {
		case 42: {
			this.handleKey(keyCode);
			break;
		}
		case 46: {
			this.finishStage();
			break;
		}
		case 47: {
			this.handleKey2(keyCode);
			break;
		}
		case 48:{
			this.handleKeyPress(keyCode);
			break;
		}
		case 49: {
			this.handleKeyPressTyping(keyCode);
			break;
		}
		case 50:{
			this.handleKeyPressStage(keyCode);
			break;
		}
		case 51:{
			this.keyPressed(keyCode);
			break;
		}
		case 52:{
			this.onKeyCode(keyCode);
			break;
		}
		case 53:{
			this.pressKey(keyCode);
			break;
		}
		case 54:{
			this.handleKey3(keyCode);
			break;
		}
		case 55:{
			this.handleKeyState(keyCode);
			break;
		}
		case 56:{
			this.handleDigitKey2(keyCode);
			break;
		}
		case 57:{
			this.handleArrowKey(keyCode);
			break;
		}
		case 58:{
			this.handleMenuKey(keyCode);
			break;
		}
		case 59:{
			this.handleSlotKey(keyCode);
			break;
		}
		case 60:{
			this.handleDigitKey(keyCode);
			break;
		}
		case 61:{
			this.handleGameKey(keyCode);
			break;
		}
		case 62:{
			this.handleBattleKey(keyCode);
			break;
		}
		}
	}

	/**
	 * These states ignore key releases.
	 */
	public final void onKeyReleased2(int keyCode) {
		switch (this.currentState) {
		case 42:
			return;
		case 47: {
			this.handleAction(keyCode);
			break;
		}
		case 48:{
			this.onKeyReleased(keyCode);
			break;
		}
		case 49:
			return;
		case 50:{
			this.onKeyReleasedMove(keyCode);
			break;
		}
		case 51:{
			this.keyReleased(keyCode);
			break;
		}
		case 52:
			return;
		case 53:{
			this.releaseKey(keyCode);
			break;
		}
		case 54:
			return;
		case 55:
			return;
		case 56:{
			this.resetCursor();
			break;
		}
		default: {
		}
		}
	}

	private void enterGameOver() {
        // spawnCooldown holds the final score in this state.
        this.spawnCooldown = this.savedScore;
        this.flags = new byte[5];
        this.timers = new int[5];
        this.counters = new int[5];
        this.finished = false;
        if (this.game.soundActive) {
            this.game.soundActive = false;
            GameCanvas.soundPlayer.stopAll();
            GameCanvas.soundPlayer.releaseAll();
        }
        // soundActive is always false here, so this depends only on musicLevel; it restarts track
        // 2 from the start on a loop.
        if (this.game.musicLevel > 0 && !this.game.soundActive) {
            this.game.soundActive = true;
            this.game.resetSound();
            GameCanvas.soundPlayer.play(2);
            GameCanvas.soundPlayer.setPosition(0L);
            GameCanvas.soundPlayer.loop(-1);
        }
        this.colorTheme = 50;
        this.comboCount = -80;
        this.elapsed = 0;
        this.letterIndex = 1 + RandomUtil.nextInt(3);
        this.elapsed2 = 0;
        this.imgOver = GameCanvas.resourceLoader.loadImage(String.valueOf(GameStrings.languageCodes[GameCanvas.gameIndex]) + "_gameover");
        if (this.bonusLevel == 0) {
            this.imgMiguOver = GameCanvas.resourceLoader.loadImage("defen_bigxing");
            this.imgMiguBar = GameCanvas.resourceLoader.loadImage("defen_smallxing");
        } else {
            this.imgMiguOver = GameCanvas.resourceLoader.loadImage("defen_bigxing2");
            this.imgMiguBar = GameCanvas.resourceLoader.loadImage("defen_smallxing2");
        }
        this.imgMiguWord = GameCanvas.resourceLoader.loadImage("menubg9");
        this.imgPrice = GameCanvas.resourceLoader.loadImage("menubg8");
        this.imgEffect = GameCanvas.resourceLoader.loadImage("texiao10");
        // The last character of saveName is split off: the text before it is kept and that letter
        // becomes the cursor, with 'A' as 0. textLength counts that letter. An empty name leaves
        // the cursor unchanged.
        this.inputText = (GameCanvas.saveName.length() > 1) ? GameCanvas.saveName.substring(0, GameCanvas.saveName.length() - 1) : "";
        this.textLength = (byte)(1 + this.inputText.length());
        if (GameCanvas.saveName.length() > 0) {
            this.cursor = GameCanvas.saveName.charAt(GameCanvas.saveName.length() - 1) - 65;
        }
	}
}
