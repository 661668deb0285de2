import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the per-frame draw, key handling and setup for several mini-game modes, all sharing the
 * one state array.
 */
public final class StageScreen {

	public GameCanvas game;
	public int lastKey;
	public int level;
	public boolean resumed = false;
	public int difficulty = 5;
	public Image overlayImage;
	public Image backgroundImage;
	public Image digitFont2;
	public Image bgImage;
	public Image backImage;
	public Image badgeImage;
	public byte phase = 0;
	public static int levelIndex = 0;
	public static int bonusLevel = 0;

	public Painter hud;

	public Sprite[] sprites;
	public AppState[] effects;
	public byte effectCount = 0;
	public byte spriteCount = 0;
	public short[] offsets;
	public Image[] images;
	// 各模式共用的状态数组，各下标的含义随模式而不同
	public int[] state;
	public int[][] rects;
	public int[][] grids;
	public short[][] grid;
	public boolean active = true;
	public boolean finished = false;
	public int savedScore = 0;

	private void paintBoard(Graphics g) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// Anchor 36 is BOTTOM|LEFT, so the background sits on y 320. frameCounter % 4 / 2
			// swaps images every 2 frames.
			g.drawImage(this.images[2], 0, 320, 36);
		} else {
			g.drawImage(this.images[0], 0, 320, 36);
		}
		for (int i = 1; i < this.spriteCount; i++) {
			if (this.sprites[i].alive != 0) {
				this.sprites[i].draw(g, 0, 0);
			}
		}
		if (this.state[4] <= 0 || GameCanvas.frameCounter % 2 != 0) {
			this.sprites[0].draw(g, 0, 0);
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].alive != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}
		if (this.state[10] > 30) {
			// images[3] is a strip of 62 px frames clipped to a 62x60 box centred on sprite 0.
			g.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			g.drawImage(this.images[3], this.sprites[0].x - GameCanvas.frameCounter % 3 * 62 - 31,
					this.sprites[0].y - 30, 0);
		} else if (this.state[10] > 2) {
			if (GameCanvas.frameCounter % 4 / 2 == 0) {
				g.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
				g.drawImage(this.images[3], this.sprites[0].x - GameCanvas.frameCounter % 12 / 4 * 62 - 31,
						this.sprites[0].y - 30, 0);
			}
		} else if (this.state[10] > 0) {
			g.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			g.drawImage(this.images[3], this.sprites[0].x - (5 - this.state[4]) * 62 - 31, this.sprites[0].y - 30, 0);
		}
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[12] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[12] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.lastKey == 53) {
			RandomUtil.drawOverlay(g, this.game.icon1Image, 3);
		}
	}

	private void pressKey(int code) {
		switch (code) {
			case 10:
				this.game.menuIndex = 1;
				GameCanvas.nextState = -4;
				break;
			case 2:
			case 50:
				// A value of 2 marks a held key overridden by its opposite pressed later;
				// releaseKey turns it back to 1 when the later key is let go.
				this.state[5] = 1;
				if (this.state[7] != 0) {
					this.state[7] = 2;
				}
				break;
			case 8:
			case 56:
				this.state[7] = 1;
				if (this.state[5] != 0) {
					this.state[5] = 2;
				}
				break;
			case 4:
			case 52:
				this.state[8] = 1;
				if (this.state[6] != 0) {
					this.state[6] = 2;
				}
				break;
			case 6:
			case 54:
				this.state[6] = 1;
				if (this.state[8] != 0) {
					this.state[8] = 2;
				}
				break;
		}
	}

	private void releaseKey(int code) {
		switch (code) {
			case 2:
			case 50:
				this.state[5] = 0;
				if (this.state[7] == 2) {
					this.state[7] = 1;
				}
				break;
			case 8:
			case 56:
				this.state[7] = 0;
				if (this.state[5] == 2) {
					this.state[5] = 1;
				}
				break;
			case 4:
			case 52:
				this.state[8] = 0;
				if (this.state[6] == 2) {
					this.state[6] = 1;
				}
				break;
			case 6:
			case 54:
				this.state[6] = 0;
				if (this.state[8] == 2) {
					this.state[8] = 1;
				}
				break;
		}
	}

	private void startLevel() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].alive = 0;
		}
		endStage();
		if (this.resumed) {
			this.state[2] = this.savedScore;
		} else {
			this.state[2] = 0;
		}
		this.state[3] = 1000;
		if (bonusLevel == 0) {
			this.difficulty = 1;
		} else {
			this.difficulty = 1;
		}
		loadLevelLayout(this.difficulty);
	}

	/**
	 * Receives the difficulty counter; anything past 25 reuses the 4x4 grid with 7 variants.
	 */
	private void loadLevelLayout(int level) {
		switch (level) {
			case 1:
				buildLevel(2, 2, 1);
				break;
			case 2:
				buildLevel(3, 3, 1);
				break;
			case 3:
				buildLevel(4, 3, 1);
				break;
			case 4:
				buildLevel(2, 2, 2);
				break;
			case 5:
				buildLevel(2, 2, 3);
				break;
			case 6:
				buildLevel(3, 2, 2);
				break;
			case 7:
				buildLevel(3, 2, 3);
				break;
			case 8:
				buildLevel(3, 3, 2);
				break;
			case 9:
				buildLevel(3, 3, 3);
				break;
			case 10:
				buildLevel(2, 2, 5);
				break;
			case 11:
				buildLevel(2, 2, 7);
				break;
			case 12:
				buildLevel(3, 2, 5);
				break;
			case 13:
				buildLevel(3, 2, 6);
				break;
			case 14:
				buildLevel(3, 3, 5);
				break;
			case 15:
				buildLevel(3, 3, 6);
				break;
			case 16:
				buildLevel(4, 3, 3);
				break;
			case 17:
				buildLevel(4, 3, 4);
				break;
			case 18:
				buildLevel(4, 3, 5);
				break;
			case 19:
				buildLevel(4, 3, 6);
				break;
			case 20:
				buildLevel(4, 3, 7);
				break;
			case 21:
				buildLevel(4, 4, 2);
				break;
			case 22:
				buildLevel(4, 4, 3);
				break;
			case 23:
				buildLevel(4, 4, 4);
				break;
			case 24:
				buildLevel(4, 4, 5);
				break;
			case 25:
				buildLevel(4, 4, 6);
				break;
			default:
				buildLevel(4, 4, 7);
				break;
		}
	}

	/**
	 * Caps variants at 7 so the frame list state[8..14] never reaches state[15..17], which hold
	 * the cycle index and cursor.
	 */
	private void buildLevel(int cols, int rows, int variants) {
		if (variants > 7) {
			variants = 7;
		}
		this.state[0] = cols;
		this.state[1] = rows;
		this.state[7] = variants;
		this.state[8] = RandomUtil.nextInt(12);
		// Each variant frame is drawn from the 12-frame strip and differs from the one just before
		// it, so every step of the cycle visibly changes.
		for (int i = 1; i < variants; i++) {
			this.state[8 + i] = RandomUtil.nextInt(12);
			while (this.state[8 + i] == this.state[8 + i - 1]) {
				this.state[8 + i] = RandomUtil.nextInt(12);
			}
		}
		// state[4] is the target cell; state[5] is the cycle step where it shows state[6] instead
		// of the shared frame, and the loop below keeps those two frames different.
		this.state[4] = RandomUtil.nextInt(cols * rows);
		this.state[5] = RandomUtil.nextInt(variants);
		this.state[6] = RandomUtil.nextInt(12);
		while (this.state[6] == this.state[this.state[5] + 8]) {
			this.state[6] = RandomUtil.nextInt(12);
		}
		this.state[15] = -1;
		this.state[16] = 0;
		this.state[17] = 0;
		// Centres the grid in 240 px with 50 px columns; for 2 columns, (240 - 100) / 2 + 25 = 95.
		int originX = (240 - (cols * 50)) / 2 + 25;
		int originY = (297 - (rows * 55)) / 2 + 23 + 21;
		// Horizontal start offset: +240 on odd difficulty, -240 on even, so tiles enter from
		// alternate sides.
		int spawnY = this.difficulty % 2 * 240 * 2 - 240;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int idx = spawnBall(-1, 36, 2, 6 + this.difficulty % 2, originX + c * 50 + spawnY,
						originY + r * 55, 1, 6, 0, 0, 0);
				// baseX keeps the resting cell position without the offset.
				this.sprites[idx].baseX = this.sprites[idx].x - spawnY;
				this.sprites[idx].baseY = this.sprites[idx].y;
			}
		}
	}

	private void spawnTiles() {
		int cols = this.state[0];
		int rows = this.state[1];
		int originX = (240 - (cols * 50)) / 2 + 25;
		int originY = (297 - (rows * 55)) / 2 + 23 + 21;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (r * cols + c != this.state[4]) {
					spawnBall(-1, 36, 2, 6 + this.difficulty % 2, originX + c * 50,
							originY + r * 55, 7 + this.difficulty % 2 * 2, 6, 0,
							0, 0);
				}
			}
		}
	}

	private void updateLevel() {
		updateSprites();
		advanceObjects(true);
	}

	private void paintPlaying(Graphics g) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			g.drawImage(this.images[2], 0, 320, 36);
		} else {
			g.drawImage(this.images[0], 0, 320, 36);
		}
		// Set true only when no sprite is alive, so the grid is drawn only once all tile
		// animations have finished.
		boolean hasActive = true;
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].alive != 0) {
				hasActive = false;
				if (this.sprites[i].animState == 8) {
					if (this.sprites[i].animTime < 30) {
						this.sprites[i].animTime += 2;
					}
				} else if (this.sprites[i].animState == 6) {
					if (this.sprites[i].animTime > 0) {
						this.sprites[i].animTime -= 2;
					} else {
						this.sprites[i].animState = 8;
					}
				}
			}
		}
		// state[15] is -1 while tiles slide in, -2 after a correct pick until sprites clear, and
		// -3 while the refill tiles play out before the next layout. At 0 or more it is the
		// current cycle step.
		if (this.state[15] == -2) {
			if (hasActive) {
				this.state[15] = -3;
				spawnTiles();
				hasActive = false;
			} else {
				hasActive = true;
			}
		}
		// Advancing difficulty here also changes the slide direction and sprite mode chosen in
		// buildLevel and spawnTiles.
		if (this.state[15] == -3) {
			if (hasActive) {
				this.difficulty++;
				loadLevelLayout(this.difficulty);
			}
		} else if (hasActive) {
			if (this.state[15] == -1) {
				this.state[15] = 0;
			}
			int gridLeft = (240 - (this.state[0] * 50)) / 2 + 6;
			int gridTop = (297 - (this.state[1] * 55)) / 2 + 10;
			for (int r = 0; r < this.state[1]; r++) {
				for (int c = 0; c < this.state[0]; c++) {
					if (r * this.state[0] + c == this.state[4]
							&& (this.state[5] == this.state[15] || this.state[15] < 0)) {
						if (this.state[15] >= 0) {
							// images[1] is a strip of 34 px frames; shifting it left by frame * 34
							// under a 34x51 clip shows one frame.
							g.setClip(gridLeft + c * 50, gridTop + r * 55, 34, 51);
							g.drawImage(this.images[1], gridLeft + c * 50
									- this.state[6] * 34, gridTop + r * 55, 0);
						} else if (r * this.state[0] + c != this.state[4]) {
							g.setClip(gridLeft + c * 50, gridTop + r * 55, 34, 51);
							g.drawImage(this.images[1], gridLeft + c * 50
									- GameCanvas.frameCounter % 12 * 34, gridTop + r * 55, 0);
						}
					} else if (this.state[15] >= 0) {
						g.setClip(gridLeft + c * 50, gridTop + r * 55, 34, 51);
						g.drawImage(this.images[1], gridLeft + c * 50
								- this.state[8 + this.state[15]] * 34, gridTop + r * 55, 0);
					} else {
						g.setClip(gridLeft + c * 50, gridTop + r * 55, 34, 51);
						g.drawImage(this.images[1], gridLeft + c * 50
								- GameCanvas.frameCounter % 12 * 34, gridTop + r * 55, 0);
					}
				}
			}
			// Cycle step advances every 10 frames and wraps at the variant count state[7].
			if (GameCanvas.frameCounter % 10 == 0 && this.state[15] >= 0) {
				this.state[15]++;
				if (this.state[15] >= this.state[7]) {
					this.state[15] = 0;
				}
			}
			drawFrame(g, this.images[3], gridLeft + this.state[16] * 50 - 8,
					gridTop + this.state[17] * 55 - 1, 48, 55);
			// state[18] shows the miss marker for 5 frames; handleKey3 ignores input while it is
			// positive.
			if (this.state[18] > 0) {
				g.setClip(gridLeft + this.state[16] * 50 + 7,
						gridTop + this.state[17] * 55 + 16, 16, 16);
				g.drawImage(this.images[4], gridLeft + this.state[16] * 50 + 7,
						gridTop + this.state[17] * 55 + 16, 0);
				this.state[18]--;
			}
			if (this.state[15] >= 0 && GameCanvas.nextState == -5) {
				// Timer starts at 1000 and loses 4 a frame, about 250 frames; the gauge shows it
				// divided by 10.
				this.state[3] -= 4;
				if (this.state[3] < 0) {
					this.savedScore = this.state[2];
					// Only regular play writes a record; bonus runs keep the score in savedScore
					// only.
					if (bonusLevel == 0) {
						this.game.insertRecord(7, this.state[2]);
					}
					if (this.lastKey != 42) {
						GameCanvas.nextState = 88;
					}
					this.state[3] = 0;
					drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
					return;
				}
			}
		}
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].alive != 0) {
				this.sprites[i].draw(g, 3, 2);
			}
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].alive != 0) {
				this.effects[i].draw(g, 3, 2);
			}
		}
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.lastKey == 54) {
			RandomUtil.drawOverlay(g, this.game.icon1Image, 3);
		}
	}

	private void handleKey3(int code) {
		if (this.state[15] >= 0 && this.state[18] <= 0) {
			switch (code) {
				// Cursor moves wrap around the grid edges; each direction takes the keypad digit
				// or its ASCII code.
				case 2:
				case 50:
					this.state[17]--;
					if (this.state[17] < 0) {
						this.state[17] = this.state[1] - 1;
					}
					break;
				case 8:
				case 56:
					this.state[17]++;
					if (this.state[17] >= this.state[1]) {
						this.state[17] = 0;
					}
					break;
				case 4:
				case 52:
					this.state[16]--;
					if (this.state[16] < 0) {
						this.state[16] = this.state[0] - 1;
					}
					break;
				case 6:
				case 54:
					this.state[16]++;
					if (this.state[16] >= this.state[0]) {
						this.state[16] = 0;
					}
					break;
				case 5:
				case 53:
					// Correct pick: timer +400 capped at 1000, score +50 + 30 * difficulty, so 140
					// at difficulty 3.
					if (this.state[16] + this.state[17] * this.state[0] == this.state[4]) {
						this.state[3] += 400;
						this.state[2] += 50 + this.difficulty * 30;
						if (this.state[3] > 1000) {
							this.state[3] = 1000;
						}
						this.state[15] = -2;
						int originX = (240 - (this.state[0] * 50)) / 2 + 25;
						int originY = (297 - (this.state[1] * 55)) / 2 + 23 + 21;
						spawnBall(-1, 36, 2, 13, originX + this.state[16] * 50,
								originY + this.state[17] * 55, 6, 12, 0,
								0, 0);
						fireShooter(50 + this.difficulty * 30,
								originX + this.state[16] * 50, originY + this.state[17] * 55, 2,
								10);
					} else {
						// A wrong pick costs 70 timer units and starts the miss marker.
						this.state[18] = 5;
						this.state[3] -= 70;
					}
					break;
			}
		}
		if (code == 10) {
			this.game.menuIndex = 1;
			GameCanvas.nextState = -4;
		}
	}

	private void startGame() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].alive = 0;
		}
		endStage();
		this.state[0] = 0;
		this.state[1] = 1;
		if (this.resumed) {
			this.state[2] = this.savedScore;
		} else {
			this.state[2] = 0;
		}
		this.state[3] = 1000;
		// Sprite slots are fixed: 0 is the swinger, 1 the base, 2 the first piece. state[4] is the
		// stack top and state[5] the carried piece.
		this.state[4] = 1;
		this.state[5] = 2;
		this.state[6] = 1;
		this.state[7] = 4;
		this.state[8] = 6;
		this.state[9] = 3;
		this.state[10] = 0;
		this.state[11] = 1;
		this.state[12] = 0;
		this.state[13] = 0;
		spawnBall(0, 46, 2, 2, 120, 60, 0, 0, 0, 0, 0);
		spawnBall(2, 47 + RandomUtil.nextInt(3), 2, 2, 120, 70, 0, 4, 0, 0, 0);
		spawnBall(1, 45, 2, 2, 120, 302, 0, 0, 0, 0, 0);
		if (bonusLevel == 0) {
			this.difficulty = 1;
		} else {
			this.difficulty = 1;
		}
	}

	private void updatePlaying() {
		updateSprites();
		if (this.state[10] > 0) {
			this.state[10]--;
		}
		if (this.state[1] == 1) {
			if (this.sprites[0].mode != 2) {
				this.sprites[0].setMode(2);
			}
			// Turn margin (n + 1) * n / 2 + 10 is the distance covered while slowing from speed n
			// to 0 by 1 a frame, plus 10; for n = 6 the swinger turns past x = 209.
			if (this.state[6] > 0 && this.sprites[0].x > 240 - (this.state[8] + 1) * this.state[8] / 2 - 10) {
				if (this.state[7] > 0) {
					this.state[7]--;
				} else {
					this.state[6] *= -1;
				}
			} else if (this.state[6] < 0 && this.sprites[0].x < (this.state[8] + 1) * this.state[8] / 2 + 10) {
				if (this.state[7] > 0) {
					this.state[7]--;
				} else {
					this.state[6] *= -1;
				}
			} else if (this.state[7] < this.state[8]) {
				this.state[7]++;
			}
			this.sprites[0].x += this.state[7] * this.state[6];
			// The carried piece moves with the swinger until it is dropped.
			this.sprites[this.state[5]].x += this.state[7] * this.state[6];
		} else if (this.state[1] == 2) {
			if (this.sprites[0].mode != 5) {
				this.sprites[0].setMode(5);
			}
			// Fall speed grows by 1 a frame up to 16 px.
			if (this.state[9] < 16) {
				this.state[9]++;
			}
			this.sprites[this.state[5]].y += this.state[9];
			int collidedIdx;
			if ((collidedIdx = findCollidingBall(this.state[5], this.sprites, (int[]) null)) != -1) {
				if (collidedIdx == this.state[4]) {
					// Landing on the base (kind 45) always scores and never adds lean.
					if (this.sprites[this.state[4]].kind == 45) {
						this.state[2] += this.difficulty * 50;
						fireShooter(this.difficulty * 50, this.sprites[this.state[5]].x,
								this.sprites[this.state[5]].y - 16, 2, 10);
						this.sprites[this.state[5]].y = this.sprites[this.state[4]].y
								- this.sprites[this.state[4]].boundsFor(50)[3];
						this.state[4] = this.state[5];
						this.state[5] = spawnBall(-1, 47 + RandomUtil.nextInt(3), 2, 2,
								this.sprites[0].x, 70, 0, 4, 0, 0, 0);
						this.state[1] = 1;
						this.state[10] = 10;
					} else if (Math.abs(this.sprites[this.state[5]].x - this.sprites[this.state[4]].x) > 8) {
						// state[0] accumulates lean; an offset over 8, or total lean over 15,
						// topples the tower.
						this.state[0] += this.sprites[this.state[5]].x - this.sprites[this.state[4]].x;
						this.state[1] = 4;
					} else {
						int offRadius = this.sprites[this.state[5]].x - this.sprites[this.state[4]].x;
						this.state[0] += offRadius;
						if (Math.abs(this.state[0]) > 15) {
							this.state[1] = 4;
						} else {
							// Score falls 6 per pixel of offset: offset 0 at difficulty 1 gives
							// 75, offset 8 gives 27.
							this.state[2] += 60 - Math.abs(offRadius) * 6 + this.difficulty * 15;
							fireShooter(60 - Math.abs(offRadius) * 6 + this.difficulty * 15,
									this.sprites[this.state[5]].x, this.sprites[this.state[5]].y - 16, 2,
									10);
							this.sprites[this.state[5]].y = this.sprites[this.state[4]].y
									- this.sprites[this.state[4]].boundsFor(50)[3];
							this.state[4] = this.state[5];
							this.state[10] = 10;
							// Once the top reaches y 100 or above, the stack scrolls left before
							// play continues.
							if (this.sprites[this.state[4]].y > 100) {
								this.state[5] = spawnBall(-1, 47 + RandomUtil.nextInt(3), 2, 2,
										this.sprites[0].x, 70, 0, 4, 0, 0, 0);
								this.state[1] = 1;
							} else {
								this.state[1] = 3;
							}
						}
					}
				} else {
					this.state[1] = 4;
				}
				if (this.state[1] == 4) {
					for (int i = 2; i < this.sprites.length; i++) {
						if (this.sprites[i].kind >= 47 && this.sprites[i].kind <= 49) {
							// The collapse direction follows the sign of the accumulated lean.
							if (this.state[0] > 0) {
								this.sprites[i].setMode(6);
							} else {
								this.sprites[i].setMode(7);
							}
						}
					}
				}
			} else if (this.sprites[this.state[5]].y > 305) {
				this.state[1] = 5;
			}
		} else if (this.state[1] == 3) {
			boolean allOffScreen = true;
			// Shifts everything but the swinger left 8 px a frame until all are at x -10 or less,
			// then keeps only the base and brings it back from x 240.
			for (int i = 1; i < this.sprites.length; i++) {
				if (this.sprites[i].x > -10) {
					this.sprites[i].x -= 8;
					allOffScreen = false;
				}
			}
			if (allOffScreen) {
				this.state[1] = 7;
				fireShooter(0, 120, 160, 1, 15);
				for (int i = 2; i < this.sprites.length; i++) {
					this.sprites[i].alive = 0;
				}
				this.sprites[1].x = 240;
			}
		} else if (this.state[1] == 4) {
			boolean allFallen = true;
			for (int i = 2; i < this.sprites.length; i++) {
				if (this.sprites[i].alive != 0 && this.sprites[i].kind >= 47 && this.sprites[i].kind <= 49) {
					allFallen = false;
					if (this.sprites[i].mode != 17) {
						if (this.sprites[i].animTime < 18) {
							this.sprites[i].animTime++;
						}
						if (this.state[0] > 0) {
							this.sprites[i].x += 3;
						} else {
							this.sprites[i].x -= 3;
						}
						this.sprites[i].y += this.sprites[i].animTime;
						if (this.sprites[i].y > 305) {
							this.sprites[i].setMode(17);
						}
					}
				}
			}
			if (allFallen) {
				this.state[1] = 6;
			}
		} else if (this.state[1] == 5) {
			if (this.sprites[this.state[5]].alive != 0) {
				if (this.sprites[this.state[5]].mode != 17) {
					this.sprites[this.state[5]].setMode(17);
				}
			} else {
				this.state[1] = 6;
			}
		} else if (this.state[1] == 6) {
			this.savedScore = this.state[2];
			if (bonusLevel == 0) {
				this.game.insertRecord(8, this.state[2]);
			}
			GameCanvas.nextState = 88;
		} else if (this.state[1] == 7) {
			if (this.sprites[1].x > 120) {
				this.sprites[1].x -= 8;
			} else {
				this.state[1] = 1;
				this.state[5] = spawnBall(-1, 47 + RandomUtil.nextInt(3), 2, 2, this.sprites[0].x,
						70, 0, 4, 0, 0, 0);
				// The new tower restarts with the base as stack top and no lean.
				this.state[4] = 1;
				this.state[0] = 0;
				this.difficulty++;
				switch (this.difficulty) {
					case 2:
						this.state[8] = 8;
						this.state[13] = 0;
						break;
					case 3:
						this.state[8] = 10;
						this.state[13] = 0;
						break;
					case 4:
						this.state[8] = 6;
						this.state[13] = 1;
						break;
					case 5:
						this.state[8] = 8;
						this.state[13] = 1;
						break;
					default:
						this.state[8] = 8;
						this.state[13] = 2;
						break;
				}
			}
		}
		// From difficulty 4, state[13] sets a tower sway speed. It uses the same easing margin as
		// the swinger and moves every settled piece except the falling one.
		if (this.state[13] != 0 && (this.state[1] == 1 || this.state[1] == 2)) {
			if (this.state[11] > 0 && this.sprites[1].x > 240 - (this.state[13] + 1) * this.state[13] / 2 - 10) {
				if (this.state[12] > 0) {
					this.state[12]--;
				} else {
					this.state[11] *= -1;
				}
			} else if (this.state[11] < 0 && this.sprites[1].x < (this.state[13] + 1) * this.state[13] / 2
					+ 10) {
				if (this.state[12] > 0) {
					this.state[12]--;
				} else {
					this.state[11] *= -1;
				}
			} else if (this.state[12] < this.state[13]) {
				this.state[12]++;
			}
			for (int i = 1; i < this.sprites.length; i++) {
				if (this.sprites[i].alive == 2 && i != this.state[5]) {
					this.sprites[i].x += this.state[12] * this.state[11];
				}
			}
		}
	}

	private void paintResult(Graphics g) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			g.drawImage(this.images[0], 0, 320, 36);
		} else {
			g.drawImage(this.images[2], 0, 320, 36);
		}
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].alive != 0) {
				this.sprites[i].draw(g, 0, 0);
			}
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].alive != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}
		drawEffects(g);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.lastKey == 55) {
			RandomUtil.drawOverlay(g, this.game.icon1Image, 3);
		}
	}

	private void handleKeyState(int code) {
		switch (code) {
			case 10:
				this.game.menuIndex = 1;
				GameCanvas.nextState = -4;
				break;
			case 5:
			case 53:
				// Dropping is only allowed while swinging and after the 10-frame state[10] delay
				// that follows a landing.
				if (this.state[1] == 1 && this.state[10] <= 0) {
					this.state[1] = 2;
				}
				break;
		}
	}

	private void startGridGame() {
	for (int i = 0; i < this.sprites.length; i++) {
	this.sprites[i].alive = 0;
	}
	this.endStage();
	this.state[0] = 0;
	this.state[1] = 0;
	if (this.resumed) {
	this.state[2] = this.savedScore;
	}
	else {
	this.state[2] = 0;
	}
	this.state[3] = 1000;
	this.state[4] = 0;
	this.state[5] = 0;
	this.state[6] = 10;
	this.state[7] = 0;
	this.state[8] = 0;
	this.state[9] = 0;
	this.state[10] = 0;
	this.state[11] = 0;
	this.state[12] = 0;
	this.state[13] = 0;
	this.spawnBall(0, 56, 2, 2, 120, 310, 0, 1, 0, 0, 0);
	// Grid sized 25 rows by 9 columns for the grid mode.
	this.grid = new short[25][9];
	if (bonusLevel == 0) {
	this.difficulty = 5;
	}
	else {
	this.difficulty = 3;
	this.state[6] = 16;
	// Bonus runs start at difficulty 3 with state[6] at 16 and set bonusLevel to 300.
	bonusLevel = 300;
	}
	this.spawnItem2(-1);
	}
}
