import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

// 关卡游戏场景类
public final class StageScreen {
	public int requestedState;
	public int currentState;
	public int gameNumber;
	public boolean resumed = false;
	public int difficulty = 5;
	public Image digitFont;
	public Image overlayImage;
	public Image markerImage;
	public Image gaugeStartImage;
	public Image digitFont2;
	public Image number2Image;
	public Image number4Image;
	public Image bigMarker;
	public Image pressImage;
	public Image gameOverImage;
	public Image badgeImage;
	public byte phase = 0;
	public static int levelIndex = 0;
	public static int bonusLevel = 0;
	public Painter painter;
	public Sprite[] sprites;
	public Shooter[] effects;
	public byte effectCount = 0;
	public byte spriteCount = 0;
	public short[] spriteIds;
	public Image[] images;
	public String[] imageNames;
	public int[] state;
	public int[][] rects;
	public int[][] frameGroups;
	public short[][] grid;
	public boolean firstChoice = true;
	public boolean nameConfirmed = false;
	public int comboCount = 0;
	public int savedScore = 0;
	public int shownScore = 0;
	public int resultsPhase = 0;
	public int panelStyle = 1;
	public int letterIndex = 0;
	public int tapKey = 0;
	public byte cursor = 0;
	public byte[] sparkleTimers;
	public int[] sparkleX;
	public int[] sparkleY;
	public byte bounceOffset = 0;
	public boolean pulseUp = false;
	public String inputText = "";
	public Image backdropTopImage;
	public Image backdropBottomImage;
	public Image effectImage;
	public Image levelUpImage;
	private int finalScore = 0;
	private Image cachedImage;

	public StageScreen(GameCanvas gc) {
		game = gc;

		digitFont = GameCanvas.resourceLoader.loadImage("xuecao_number");
		overlayImage = GameCanvas.resourceLoader.loadImage("xuecao_1");
		gaugeStartImage = GameCanvas.resourceLoader.loadImage("xuecao_6");
		digitFont2 = GameCanvas.resourceLoader.loadImage("number1");
		number2Image = GameCanvas.resourceLoader.loadImage("number2");

		number4Image = GameCanvas.resourceLoader.loadImage("number4");

		reset();
	}

	public final void reset() {
		currentState = -1;
		requestedState = 46;
	}

	// 发射特效
	private void fireShooter(int value, int x, int y, int type, int frames) {
		// Uses the first idle effect. When all effectCount slots are busy, the effect is dropped.
		// effects must already exist from phase 19.
		for (int n = 0; n < effectCount; n++) {
			if (effects[n].active == 0) {
				effects[n].fire(value, x, y, type, frames);
				return;
			}
		}
	}

	// 发射交互sprite特效
	private void fireShooterSprite(short def, int anim, int x, int y) {
		// Same first-idle rule as fireShooter.
		for (int n = 0; n < effectCount; n++) {
			if (effects[n].active == 0) {
				effects[n].fireSprite(def, anim, x, y);
				return;
			}
		}
	}

	private void enterStage() {
		if (game.soundActive) {
			game.soundActive = false;
			GameCanvas.soundPlayer.stop();
			GameCanvas.soundPlayer.close();
		}

		// Resetting phase restarts loadStageStep from table selection. Frame waiting stays off
		// until phase 20.
		phase = 0;
		game.skipFrameWait = true;
		painter = new Painter();

		if (bonusLevel == 0) {
			bigMarker = GameCanvas.resourceLoader.loadImage("defen_bigxing");// 大星星
		} else {
			bigMarker = GameCanvas.resourceLoader.loadImage(GameStrings.languageCodes[GameCanvas.languageIndex] + "_highscore");
		}
		pressImage = GameCanvas.resourceLoader.loadImage(GameStrings.languageCodes[GameCanvas.languageIndex] + "_press");// press
		// badgeImage is kept across stages while set; endLoading clears it, so the next entry
		// reloads it.
		if (badgeImage == null) {
			badgeImage = GameCanvas.resourceLoader.loadImage("defen_smallxing2");// 小星星
		}

		markerImage = GameCanvas.resourceLoader.loadImage("xuecao_2");
	}

	/**
	 * Each call does one loading step, so the work spreads over frames and drawLoadingScreen's bar can
	 * advance. Phase 0 picks the stage tables, 1–2 load images, 3–16 set up painter, 17 does nothing,
	 * 18 builds sprites, 19 builds effects and 20 ends.
	 */
	private void loadStageStep() {
		if (phase == 0) {
			// 每个关卡的资源
			switch (levelIndex) {
			case 1:
				spriteIds = new short[] { 3, 4, 5, 6, 7, 8, 9, 57, 58, 59, 60, 61 };
				imageNames = new String[] { "bg1", "png_zhuqian", "sprite_shuiguo2", "houzi2", "bg1_2" };
				spriteCount = 30;
				effectCount = 15;
				gameNumber = 47;
				Painter.setBounds(0, 37, 240, 283);
				state = new int[20];
				state[0] = 34;
				state[1] = 30;
				state[2] = 6;
				state[3] = 3;
				state[4] = 250;
				break;
			case 2:
				spriteIds = new short[] { 0, 3, 10, 11, 12, 13, 57, 58, 59, 60 };
				imageNames = new String[] { "bg2", "qipao", "bg2_2" };
				spriteCount = 15;
				effectCount = 5;
				gameNumber = 48;
				Painter.setBounds(0, 0, 240, 320);
				frameGroups = new int[][] { { 10 }, { 11 } };
				state = new int[5];
				state[3] = 1000;
				break;
			case 3:
				spriteIds = new short[] { 0, 1, 2, 3 };
				imageNames = new String[] { "bg3", "", "bg3_2", "number4", GameStrings.languageCodes[GameCanvas.languageIndex] + "_combo", "x",
						"liwu", "jiguang" };
				spriteCount = 15;
				effectCount = 5;
				gameNumber = 49;
				frameGroups = new int[][] { { 1 }, { 2 } };
				// frameGroups[n] lists the frames accepted inside rects[n]. resolveMatch needs at least
				// as many frameGroups rows as rects rows.
				rects = new int[][] { { 29, 73, 104, 8 }, { 29, 106, 104, 8 } };
				state = new int[9];
				state[0] = 1000;
				break;
			case 4:
				spriteIds = new short[] { 0, 3, 42, 43, 36 };
				imageNames = new String[] { "bg4", "haitun", "bg4_2" };
				spriteCount = 30;
				effectCount = 5;
				gameNumber = 50;
				Painter.setBounds(0, 0, 240, 320);
				state = new int[14];
				break;
			case 5:
				spriteIds = new short[] { 33, 3, 29, 30, 31, 32, 60, 62 };
				imageNames = new String[] { "bg5", "", "bg5_2", "liwu", "qipao" };
				spriteCount = 25;
				effectCount = 10;
				gameNumber = 51;
				Painter.setBounds(0, 0, 240, 320);
				frameGroups = new int[][] { { 30, 31, 32 }, { 33, 62 } };
				state = new int[8];
				state[3] = 1000;
				break;
			case 6:
				spriteIds = new short[] { 36, 3 };
				imageNames = new String[] { "bg6", "yazi_qi", "bg6_2", "x" };
				spriteCount = 5;
				effectCount = 3;
				gameNumber = 52;
				Painter.setBounds(0, 0, 240, 320);
				state = new int[12];
				state[0] = -1;
				state[3] = 1000;
				state[4] = -50;
				state[6] = 240;
				state[8] = -1;
				state[10] = 10;
				state[11] = 3;
				break;
			case 7:
				spriteIds = new short[] { 3, 29, 34, 35, 3, 58, 60 };
				imageNames = new String[] { "bg7", "", "bg7_2", "qipao" };
				spriteCount = 25;
				effectCount = 5;
				gameNumber = 53;
				Painter.setBounds(0, 0, 240, 320);
				frameGroups = new int[][] { new int[0], { 34, 35 } };
				state = new int[13];
				state[9] = 5;
				state[12] = 1000;
				break;
			case 8:
				spriteIds = new short[] { 3, 36 };
				imageNames = new String[] { "bg8", "yazi", "bg8_2", "kuang", "x" };
				spriteCount = 16;
				effectCount = 6;
				gameNumber = 54;
				Painter.setBounds(0, 0, 240, 320);
				state = new int[19];
				break;
			case 9:
				spriteIds = new short[] { 44, 45, 46, 47, 48, 49 };
				imageNames = new String[] { "bg9", "number2", "bg9_2" };
				spriteCount = 25;
				effectCount = 6;
				gameNumber = 55;
				Painter.setBounds(0, 0, 240, 320);
				state = new int[14];
				break;
			case 10:
				spriteIds = new short[] { 56, 3 };
				imageNames = new String[] { "bg10", "", "bg10_2", "xuehua", "qiang", "x", "liwu" };
				spriteCount = 1;
				effectCount = 40;
				gameNumber = 56;
				state = new int[14];
				break;
			case 11:
				spriteIds = new short[] { 50, 51, 52, 53, 54, 55 };
				imageNames = new String[] { "bg11", "", "" };
				spriteCount = 80;
				effectCount = 1;
				gameNumber = 57;
				Painter.setBounds(0, 19, 240, 301);
				state = new int[20];
				state[0] = 100;
				state[1] = 100;
				break;
			case 12:
				spriteIds = new short[] { 3 };
				imageNames = new String[] { "bg12", "bingxiang", "", "texiao5", "kuang", "texiao7", "number4", "bg12_2" };
				spriteCount = 1;
				effectCount = 1;
				gameNumber = 58;
				Painter.setBounds(0, 0, 240, 320);
				state = new int[14];
				break;
			case 13:
				spriteIds = new short[] { 3 };
				imageNames = new String[] { "bg13", "bg13_2", "gu", GameStrings.languageCodes[GameCanvas.languageIndex] + "_texiao9",
						"texiao8", "x", "texiao7" };
				spriteCount = 1;
				effectCount = 10;
				gameNumber = 59;
				state = new int[21];
				break;
			case 14:
				spriteIds = new short[] { 3, 60 };
				imageNames = new String[] { "bg14", "bg14_2", "dishu1", "dishu2", "dishu3", "x" };
				spriteCount = 1;
				effectCount = 20;
				gameNumber = 60;
				state = new int[21];
				break;
			case 15:
				spriteIds = new short[] { 3 };
				imageNames = new String[] { "bg15", "pai", "sprite_xingxing", "kuang", "", "" };
				spriteCount = 1;
				effectCount = 10;
				gameNumber = 61;
				state = new int[21];
				break;
			case 16:
				spriteIds = new short[] { 0, 14, 15, 16, 17, 18, 19, 20, 21, 60 };
				imageNames = new String[] { "bg16", "bg16_2", "x", "number4", GameStrings.languageCodes[GameCanvas.languageIndex] + "_combo",
						"kuang", "", "liwu" };
				spriteCount = 20;
				effectCount = 10;
				gameNumber = 62;
				Painter.setBounds(0, 0, 240, 320);
				frameGroups = new int[][] { { 14, 16, 18, 20 } };
				// This is a target square centred on (120, 172) with side 30 + 10 × difficulty.
				// Difficulty 5 gives {80, 132, 80, 80}. It uses difficulty as it stands at load
				// time.
				rects = new int[][] { { 120 - (30 + difficulty * 10) / 2, 172 - (30 + difficulty * 10) / 2,
						30 + difficulty * 10, 30 + difficulty * 10 } };
				state = new int[7];
				state[0] = 1000;
				state[2] = 5;
				break;
			}
			// levelIndex must be 1–16. Any other value leaves imageNames as it was, which is null
			// after releaseStage, and this line then throws.
			images = new Image[imageNames.length];
		} else if (phase < 3) {
			int start = 0;
			int end = 0;
			if (phase == 1) {
				start = 0;
				// Images load in two halves: with 5 imageNames, phase 1 loads 0–1 and phase 2 loads
				// 2–4. Empty imageNames are passed to loadImage unchanged.
				end = imageNames.length / 2;
			} else if (phase == 2) {
				start = imageNames.length / 2;
				end = imageNames.length;
			}
			for (int n = start; n < end; n++) {
				images[n] = GameCanvas.resourceLoader.loadImage(imageNames[n]);
			}
		} else if (phase < 17) {
			// painter.setup receives the phase itself, 3 to 16, as its step.
			painter.setup(spriteIds.length, spriteIds, phase);
		} else if (phase == 18) {
			sprites = new Sprite[spriteCount];
			for (int n = 0; n < sprites.length; n++) {
				// Every sprite starts from spriteIds[0], so painter must be set up in phases 3–16 first.
				sprites[n] = new Sprite(spriteIds[0], this);
				sprites[n].attach(painter);
			}
		} else if (phase == 19) {
			effects = new Shooter[effectCount];
			for (int n = 0; n < effectCount; n++) {
				effects[n] = new Shooter(painter, this);
			}
		} else if (phase == 20) {
			// Loading is done and frame waiting resumes; phase stays at 20 on later calls.
			game.skipFrameWait = false;
		}

		if (phase < 20) {
			phase++;
		}
	}

	private void drawLoadingScreen(Graphics g) {
		game.drawBackground(g, false);

		for (int n = 0; n < 3; n++) {
			g.setClip(91, 70 + n * 25, 16, 16);
			// The 16×16 clip shows one cell of a horizontal strip. Row n draws the image 16·(2−n)
			// px further left, so row 0 shows cell 2 and row 2 shows cell 0.
			g.drawImage(badgeImage, 91 - 16 * (2 - n), 70 + n * 25, 0);
			if (bonusLevel == 0) {
				// x moves 8 px right per digit: a value of 250 is drawn from x 140.
				drawDigits(g, digitFont2, 116 + String.valueOf(getTargetScore(levelIndex, 2 - n)).length() * 8, 70 + n * 25 + 2, getTargetScore(levelIndex, 2 - n), 8, 11, false);
			} else {
				drawDigits(g, digitFont2, 116 + String.valueOf(GameCanvas.playerStats[(levelIndex + 15)][n]).length() * 8, 70 + n * 25 + 2, GameCanvas.playerStats[(levelIndex + 15)][n], 8, 11, false);
			}
		}
		g.setClip(0, 10, 240, 40);
		if (bonusLevel != 0) {
			g.drawImage(bigMarker, 120, 10, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);

		if (phase != 20) {
			ImageDrawer.drawText(g, GameStrings.loadingText, 120, 258,
					Graphics.HCENTER | Graphics.TOP);
		}

		RandomUtil.drawPanel(g, game.uiImage, 8, 287, 224, 9);
		g.setClip(0, 0, 240, 320);
		g.setColor(65509);
		// Bar width follows phase: phase 10 fills 110 of 220 px. The next two fills lay narrower
		// bands over this one.
		g.fillRect(10, 288, 220 * phase / 20, 7);
		g.setColor(51199);
		g.fillRect(10, 289, 220 * phase / 20, 3);
		g.setColor(39636);
		g.fillRect(10, 290, 220 * phase / 20, 1);

		if (phase == 20) {
			// Blinks, visible 4 frames out of every 8.
			if (GameCanvas.frameCounter % 8 / 4 == 0) {
				g.drawImage(pressImage, 120, 291, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		Painter.setBounds(0, 0, 320, 320);
	}

	private void releaseStage() {
		painter = null;
		sprites = null;
		effects = null;
		spriteIds = null;
		imageNames = null;
		images = null;
		frameGroups = null;
		rects = null;
		state = null;
		grid = null;
	}

	private void endLoading() {
		// Does nothing until loading has reached phase 20.
		if (phase == 20) {
			requestedState = gameNumber;
			game.skipFrameWait = false;
			bigMarker = null;
			badgeImage = null;
			pressImage = null;
			game.menuImages = null;
		}
	}

	// 生成球
	private int spawnBall(int n, int frame, int spriteState, int anim, int x, int y, int mode, int speed, int group,
			int timer, int type) {
		if (n == -1) {
			// 寻找空闲精灵，越界表示没有空位
			n = 0;
			try {
				// Any exception from the scan is caught, so a null sprites array also returns -1,
				// the same as running past the last sprite.
				for (; sprites[n].state > 0; n++) {
				}
			} catch (Exception e) {
				return -1;
			}
		} else if (n >= sprites.length) {
			return -1;
		}
		sprites[n].value = frame;
		sprites[n].state = spriteState;
		sprites[n].anim = anim;
		sprites[n].x = x;
		sprites[n].y = y;
		// The mode parameter is the motion kind, and it also picks the target rule below.
		sprites[n].speed = speed;
		sprites[n].mode = mode;
		sprites[n].slot = (byte) group;
		sprites[n].delay = (byte) timer;
		sprites[n].kind = type;
		int offset = 0;
		switch (mode) {
		case 1:
			sprites[n].targetX = 120;
			sprites[n].targetY = 172;
			break;
		case 2:
			offset = RandomUtil.nextInt(41) - 20;
		// Case 2 falls through into case 3 with a jitter offset; case 3 itself uses offset 0. A
		// sprite starting beyond one edge aims 30 px beyond the opposite edge, mirrored through
		// the screen centre: from x=-20, y=100 it heads to (270, 220).
		case 3:
			if (x < 0) {
				sprites[n].targetX = 270;
				sprites[n].targetY = 320 - y - offset;
			} else if (x > 240) {
				sprites[n].targetX = -30;
				sprites[n].targetY = 320 - y - offset;
			} else {
				if (y < 0) {
					sprites[n].targetX = 240 - x - offset;
					sprites[n].targetY = 350;
				} else if (y > 320) {
					sprites[n].targetX = 240 - x - offset;
					sprites[n].targetY = -30;
				} else {
					// Sprites that start on screen all head 30 px past the top-left corner.
					sprites[n].targetX = -30;
					sprites[n].targetY = -30;
				}
			}
			break;
		case 4:
			// Aims along the line from the start point through sprite 0, stretched past the screen
			// width. x and y must already be set above. dx must not be 0, or 240 / dx
			// throws. Example: dx=40, dy=-10 gives len 7 and a target 280 px right and 70 px up.
			int dx = sprites[0].x - sprites[n].x;
			int dy = sprites[0].y - sprites[n].y;
			int len = Math.abs(240 / dx) + 1;
			sprites[n].targetX = sprites[n].x + dx * len;
			sprites[n].targetY = sprites[n].y + dy * len;
			// Targets that land near either side edge are pushed to 32 px outside it.
			if (sprites[n].targetX < 50 && sprites[n].targetX > -32) {
				sprites[n].targetX = -32;
			} else if (sprites[n].targetX > 190 && sprites[n].targetX < 272) {
				sprites[n].targetX = 272;
			}
			break;
		}
		// init runs last so it sees every field set above.
		sprites[n].init();
		return n;
	}

	// 判定精灵是否落入目标区域并与帧匹配
	private boolean resolveMatch(int kind) {
		boolean matched = false;
		for (int n = 0; n < rects.length; n++) {
			for (int i = 0; i < spriteCount; i++) {
				// Only sprites with state above 1 and the requested kind count. Setting state to 1
				// below takes a matched sprite out of the checks for later rects.
				if (sprites[i].state > 1 && kind == sprites[i].kind) {
					if (RandomUtil.overlap(sprites[i].getBounds(50), rects[n]) <= 0) {
						continue;
					}
					for (int k = 0; k < frameGroups[n].length; k++) {
						if (frameGroups[n][k] == sprites[i].value) {
							sprites[i].state = 1;
							sprites[i].setAnim(1);

							if (levelIndex == 16) {
								// 第16关按精灵帧发送爆炸效果
								fireShooterSprite((short) (sprites[i].value + 1), 2, sprites[i].x, sprites[i].y);
							} else {
								fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);
							}

							matched = true;

							switch (levelIndex) {
							case 3:
								// 不同类型加不同分数
								switch (sprites[i].kind) {
								case 4:
									state[5] = 100;
									break;
								case 5:
									// At difficulty 5 this adds 50.
									state[2] += (6 - difficulty) * 50;
									fireShooter((6 - difficulty) * 50, sprites[i].x, sprites[i].y, 2, 6);
									break;
								case 6:
									state[7] = 200;
									break;
								default: // 其它类型按连击次数加分
									// Points grow with the combo count state[1] and with lower
									// difficulty. For example, state[1]=12 at difficulty 5 gives
									// 12/6 + 2 + 0 = 4.
									state[2] += state[1] / 6 + 2 + (5 - difficulty) * 9;
									fireShooter(state[1] / 6 + 2 + (5 - difficulty) * 9, sprites[i].x, sprites[i].y,
											2, 6);
									break;
								}

								// 更新连击次数
								state[1]++;

								// Difficulty drops by at most one step per match, once score plus
								// bonusLevel passes that step's threshold.
								if (difficulty == 2 && state[2] + bonusLevel > LevelTable.thresholds[2][0]) {
									difficulty = 1;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 3 && state[2] + bonusLevel > LevelTable.thresholds[2][1]) {
									difficulty = 2;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 4 && state[2] + bonusLevel > LevelTable.thresholds[2][2]) {
									difficulty = 3;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 5 && state[2] + bonusLevel > LevelTable.thresholds[2][3]) {
									difficulty = 4;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								}

								break;
							case 16:
								if (sprites[i].kind == 7) {
									fireShooterSprite((short) 60, 2, sprites[i].x, sprites[i].y);
									state[0] = 1000;
								} else if (sprites[i].kind == 8) {
									state[6] = 80;

									// 清除其它所有活动精灵并逐个计分
									for (int j = 1; j < spriteCount; j++) {
										if (sprites[j].state > 1) {
											if (j != i) {
												fireShooterSprite((short) (sprites[j].value + 1), 2, sprites[j].x, sprites[j].y);
												// Each cleared sprite scores like a normal match and
												// advances the streak counter state[4], which adds 1
												// point per 4 hits.
												state[1] += 10 + state[4] / 4 + (5 - difficulty) * 3;
												fireShooter(10 + state[4] / 4 + (5 - difficulty) * 3, sprites[j].x,
														sprites[j].y, 2, 6);
												state[4]++;
												sprites[j].state = 0;
											}
										}
									}
								}

								// state[6] was just set to 80 for kind 8. So that sprite, and any
								// match while state[6] is above 0, scores a flat 10.
								if (state[6] < 1) {
									state[1] += 10 + state[4] / 4 + (5 - difficulty) * 3;

									fireShooter(10 + state[4] / 4 + (5 - difficulty) * 3, sprites[i].x, sprites[i].y,
											2, 6);
								} else {
									state[1] += 10;

									// 爆炸加10分
									fireShooter(10, sprites[i].x, sprites[i].y, 2, 6);
								}
								state[4]++;

								if (difficulty == 2 && state[1] + bonusLevel > LevelTable.thresholds[15][0]) {
									difficulty = 1;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 3 && state[1] + bonusLevel > LevelTable.thresholds[15][1]) {
									difficulty = 2;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 4 && state[1] + bonusLevel > LevelTable.thresholds[15][2]) {
									difficulty = 3;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								} else if (difficulty == 5 && state[1] + bonusLevel > LevelTable.thresholds[15][3]) {
									difficulty = 4;
									fireShooter(0, sprites[i].x, sprites[i].y, 1, 15);
								}

								// The target square is rebuilt from the new difficulty with side
								// 52 + 15 × difficulty. Difficulty 4 gives a 112 px square at (64,
								// 116).
								rects = new int[][] {
										{ 120 - (52 + difficulty * 15) / 2, 172 - (52 + difficulty * 15) / 2,
												52 + difficulty * 15, 52 + difficulty * 15 } };
							// Case 16 falls into default, which only breaks.
							default:
								break;
							}
						}
					}
				}
			}
		}
		return matched;
	}

	// 球与球的碰撞检测
	private void checkBallCollisions(int index) {
		for (int j = 0; j < spriteCount; j++) {
			if (index != j) {
				// A cheap 64 px distance test runs before the bounds overlap.
				if (sprites[j].state > 1 && Math.abs(sprites[j].x - sprites[index].x) < 64
						&& Math.abs(sprites[j].y - sprites[index].y) < 64) {
					if (RandomUtil.overlap(sprites[j].getBounds(50), sprites[index].getBounds(50)) > 0) {
						switch (levelIndex) {
						case 2:
							if (sprites[j].kind > 0) {
								// While state[4] is above 0, contact with a kind > 0 sprite does
								// not call stopPlayer. Frame 58 below sets state[4] to 130.
								if (state[4] < 1) {
									stopPlayer();
								} else {
									fireShooterSprite((short) (sprites[j].value + 2), 2, sprites[j].x, sprites[j].y - 8);
								}
							} else {
								fireShooterSprite((short) 3, 2, sprites[j].x, sprites[j].y);
								if (sprites[j].value == 57) {
									if (sprites[0].anim == 2) {
										sprites[0].setAnim(8);
									}
									state[3] = 1000;
									fireShooterSprite((short) 60, 2, sprites[j].x, sprites[j].y - 10);
								} else if (sprites[j].value == 58) {
									if (sprites[0].anim == 2) {
										sprites[0].setAnim(8);
									}
									state[4] = 130;
								} else if (sprites[j].value == 59) {
									if (sprites[0].anim == 2) {
										sprites[0].setAnim(8);
									}
									state[2] += (6 - difficulty) * 100;
									fireShooter((6 - difficulty) * 100, sprites[0].x, sprites[0].y - 40, 2, 9);
								} else {
									updateProgress();
								}
							}
							sprites[j].state = 1;
							sprites[j].setAnim(1);
							break;
						case 7:
							if (sprites[j].kind > 0) {
								// Two counters block the 350 deduction from state[12]: state[10],
								// set to 100 by a kind 0 contact, and state[4], set to 20 after a
								// hit.
								if (state[10] < 1) {
									if (state[4] < 1) {
										state[12] -= 350;
										state[4] = 20;
										sprites[0].setAnim(12);
									}
								}
							} else {
								sprites[j].state = 1;
								sprites[j].setAnim(1);
								fireShooterSprite((short) 3, 2, sprites[j].x + 10, sprites[j].y);
								state[10] = 100;
								state[11]--;
							}
							break;
						case 5:
							if (sprites[j].kind > 2) {
								// Either state[4] or state[5] above 0 prevents damagePlayer; kind
								// 2 sets state[5] to 100.
								if (state[4] < 1) {
									if (state[5] < 1) {
										damagePlayer();
									}
								}
							} else {
								fireShooterSprite((short) 3, 2, sprites[j].x + 10, sprites[j].y);
								if (sprites[j].kind == 1) {
									state[3] = 1000;
									fireShooterSprite((short) 60, 2, sprites[j].x, sprites[j].y - 8);
								} else if (sprites[j].kind == 2) {
									state[5] = 100;
								}
								onCatch();
								sprites[j].state = 1;
								sprites[j].setAnim(1);
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first other active sprite overlapping list[index], after an 80 px pre-check.
	 * With values null any frame counts; otherwise only frames listed in values do. Returns -1
	 * when none match.
	 */
	private static int findCollidingBall(int index, Sprite[] list, int[] values) {
		for (int n = 0; n < list.length; n++) {
			if (index != n) {
				if (list[n].state > 1 && Math.abs(list[n].x - list[index].x) < 80
						&& Math.abs(list[n].y - list[index].y) < 80) {
					if (RandomUtil.overlap(list[n].getBounds(50), list[index].getBounds(50)) > 0) {
						if (values == null) {
							return n;
						}
						for (int i = 0; i < values.length; i++) {
							if (list[n].value == values[i]) {
								return n;
							}
						}
					}
				}
			}
		}
		return -1;
	}

    public GameCanvas game;

    private void updateSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].update();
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
                switch (sprites[i].mode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (!moveTowards(sprites[i], sprites[i].targetX, sprites[i].targetY, sprites[i].speed)
                            && finish) {
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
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
                    if (sprites[i].value < 50) {
                        // Small ball types land at 308 and hand over to a shooter sprite of type +
                        // 2; types 50 and up rest at 310 in state 1 instead.
                        if (finish && sprites[i].y > 308) {
                            sprites[i].y = 308;
                            sprites[i].state = 0;
                            fireShooterSprite((short) (sprites[i].value + 2), 2, sprites[i].x,
                                    sprites[i].y);
                            ++count;
                        }
                    } else if (finish && sprites[i].y > 320) {
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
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
        graphics.drawImage(markerImage, left - frameOffset, top, 0);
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
    public final void startMusic() {
        if (game.musicLevel > 0 && !game.soundActive) {
            game.soundActive = true;
            game.resetSound();
            GameCanvas.soundPlayer.load(1);
            GameCanvas.soundPlayer.play(-1);
        }
    }

    private void resetLevel() {
        for (int i = 0; i < 24; ++i) {
            sprites[i].state = 0;
        }

        startMusic();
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
            spawnBall(i, RandomUtil.nextInt(7 - difficulty) + 4, 2, 2, i % state[2] * state[0] + 35,
                    i / state[2] * state[1] + 48, 0, 0, 0, 0, 0);
        }

        for (i = 0; i < 6; ++i) {
            // The last six slots hold one template sprite per ball type 4..9; drawScene reaches
            // them as sprites[20 + type], so this mapping holds only while sprites.length is 30.
            spawnBall(sprites.length - 6 + i, 4 + i, 0, 2, 0, 0, 0, 0, 0, 0, 0);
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

    private void updateStageOne() {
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

                        spawnBall(i, itemType, 2, 2, column % state[2] * state[0] + 35,
                                48 - state[1], 0, 0, 0, 0, 0);
                    } else {
                        spawnBall(i, RandomUtil.nextInt(7 - difficulty) + 4, 2, 2,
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
                if (RandomUtil.overlap(sprites[i].getBounds(50), area) == 1) {
                    sprites[i].state = 0;
                    if (sprites[i].value == 57) {
                        state[18] = 1000;
                        fireShooterSprite((short) 60, 2, sprites[i].x, sprites[i].y);
                        fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);
                        continue;
                    }

                    if (sprites[i].value == 58 || sprites[i].value == 61) {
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

                    if (sprites[i].value == 59) {
                        fireShooterSprite((short) 3, 2, sprites[i].x, sprites[i].y);
                        state[13] += (6 - difficulty) * 150;
                        fireShooter((6 - difficulty) * 150, sprites[i].x, sprites[i].y, 2, 9);
                    } else {
                        // A plain ball joins the queue at the first empty slot; state[14] picks
                        // its 40-pixel flash frame and state[15] keeps the flash for 3 frames.
                        for (int slot = 0; slot < 7; ++slot) {
                            if (state[5 + slot] == 0) {
                                shiftQueue(sprites[i].value, slot);
                                state[14] = sprites[i].value - 4;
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
                    sprites[index].setAnim(3);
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
            // The background's bottom edge sits on the screen
            // bottom; the frame switches every two frames.
            graphics.drawImage(this.images[4], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(this.images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }

        Painter.setBounds(0, 0, 240, 320);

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
                Painter.setBounds(0, 0, 240, 320);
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
        if (GameCanvas.nextState == -5 && this.requestedState == 47) {
            RandomUtil.drawSoftKey(graphics, this.game.icon1Image, 3);
        }

    }

    private void handleKeyPressOne(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5:
                this.state[12] = 13;
                break;
            case 4:
            case Canvas.KEY_NUM4:
                // The beam column can change only while the beam rests at 220.
                if (this.state[3] > 0 && this.state[4] == 220) {
                    --this.state[3];
                }
                break;
            case 6:
            case Canvas.KEY_NUM6:
                if (this.state[3] < this.state[2] - 1 && this.state[4] == 220) {
                    ++this.state[3];
                }
                break;
            case 10:
                this.game.menuIndex = 1;
                GameCanvas.nextState = -4;
        }

    }

    public final void onKeyReleasedOne(int key) {
        switch (key) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5:
                // Releasing fire stops the beam rising and checks the queue.
                this.state[12] = 0;
                if (this.clearRuns()) {
                    this.savedScore = this.state[13];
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

        this.startMusic();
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

        this.spawnBall(0, 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);
        this.sprites[0].setAnim(2);
    }

    private void updateProgress() {
        if (this.sprites[0].anim == 2) {
            this.sprites[0].setAnim(8);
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
        this.sprites[0].setAnim(9);
        // Stopping costs 150 of the timer.
        this.state[3] -= 150;
    }

    private void updateGame() {
        // Spawns retry up to five times while the new ball overlaps another one.
        if (GameCanvas.frameCounter % (8 + (6 - difficulty) * 3) == 0) {
            for (int i = 0; i < 5; ++i) {
                int index = spawnBall(-1, this.frameGroups[0][RandomUtil.nextInt(this.frameGroups[0].length)], 2, 2,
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
        if (GameCanvas.frameCounter % (difficulty * 4) == 0) {
            for (int i = 0; i < 5; ++i) {
                int index = spawnBall(-1, this.frameGroups[1][RandomUtil.nextInt(this.frameGroups[1].length)], 2, 2,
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

	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
private void paintStageTwo ( Graphics g)
{
	g.drawImage( images[0],0 ,320,
			Graphics.LEFT | Graphics.BOTTOM);
	
	// Draws the overlay only on frames 0-2 of every 6, so it flickers at half duty.
	if( GameCanvas.frameCounter%6/3 == 0) g.drawImage( images[2],0 ,320,
			Graphics.LEFT | Graphics.BOTTOM);

	// gems and gouls
	for (int i = 0; i < spriteCount; i++)
	{
		if (sprites[i].state != 0) 
			sprites[i].draw( g, 0, 0);
	}
	
	// Shows state[3] / 40 only while it fits in one digit, i.e. state[3] below 400.
	if ( state[3] / 40 < 10) drawDigits(g, digitFont, sprites[0].x+5, sprites[0].y -60, state[3] / 40,10,12,false);
	
	if ( state[4] > 20 )
	{
		// images[1] is a strip of 62-px frames, and the 62x60 clip above the player shows one of
		// them. frameCounter % 3 cycles frames 0-2 every frame.
		g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
		g.drawImage(images[1],sprites[0].x - ((GameCanvas.frameCounter%3)*62) - 31,
				sprites[0].y - 60 ,0);
	}else if(state[4] > 2)
	{
		// Below 21 the effect is only drawn on 2 of every 4 frames. frameCounter % 12 / 4 steps
		// frames 0-2 once every 4 frames.
		if ( GameCanvas.frameCounter%4/2 == 0)
		{
			g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
			g.drawImage(images[1],sprites[0].x - ((GameCanvas.frameCounter%12/4)*62) - 31,
					sprites[0].y - 60 ,0);
		}
	}else if(state[4] > 0)
	{
		g.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
		// With state[4] at 2 or 1 this picks strip frames 3 and 4.
		g.drawImage(images[1],sprites[0].x - ((5-state[4])*62) - 31,
				sprites[0].y - 60 ,0);
	}
		
	for ( int i= 0; i < effectCount ; i++)
	{
		if( effects[i].active != 0) effects[i].draw( g, 0, 0);
	}
	
	// draws game info
	if ( GameCanvas.frameCounter%2 == 0 )
		drawGauge( g, 0, 0, 240, state[3] / 10, state[2],true);
	else
		drawGauge( g, 0, 0, 240, state[3] / 10, state[2],false);
	
	// The message is only shown while paused in this stage, where requestedState is 48.
	if ( GameCanvas.nextState == -5 && requestedState == 48)
		RandomUtil.drawSoftKey(g, game.icon1Image, 3);
}

	/**
	 * Handles a key press in stage 2: moves the player left or right,
	 * or goes back to the menu.
	 *
	 * @param code key code
	 */
private void handleKeyPressTwo ( int code )
{
	switch( code )
	{
	case 4:
	case Canvas.KEY_NUM4:
		// While animation 9 plays, movement keys are ignored and the animation is not overridden.
		if ( sprites[0].anim != 9)
		{
			state[1] = -1;
			if ( sprites[0].anim != 7) sprites[0].setAnim(7);
		}
		break;
		
	case 6:
	case Canvas.KEY_NUM6:
		if ( sprites[0].anim != 9)
		{
			state[1] = 1;
			if ( sprites[0].anim != 6) sprites[0].setAnim(6);
		}
		break;
		
	case 10:
		// back to the menu on the current stage
		game.menuIndex = 1;
		GameCanvas.nextState = -4;
		break;
	}
}

	/**
	 * Handles a key release in stage 2: stops the player.
	 *
	 * @param key key code
	 */
public final void onKeyReleasedTwo(int key)
{
	switch( key )
	{
	case 4:
	case 6:
	case Canvas.KEY_NUM4:
	case Canvas.KEY_NUM6:
		if ( sprites[0].anim != 9)
		{
			state[1] = 0;
			if ( sprites[0].anim != 2) sprites[0].setAnim(2);
		}
		break;
	}
}

	/**
	 * Initializes the counters and the player for stage 3.
	 */
private void initStageThree()
{
	// Every sprite is cleared first so nothing from an earlier stage survives.
	for (int i = 0; i < sprites.length; i++)
		sprites[i].state = 0;
	startMusic();
	
	if ( bonusLevel == 0)
		difficulty = 5;
	else
	{
		difficulty = 3;
		// Bonus runs keep bonusLevel non-zero, which stops the score from being recorded on death.
		bonusLevel = 200;
	}
	
	// Health starts at 1000, which is also the cap applied on every heal.
	state[0] = 1000;
	state[1] = 0;
	if ( resumed )
		state[2] = savedScore;
	else
		state[2] = 0;
	state[4] = 0;
	state[5] = 0;
	state[6] = 125;
	state[7] = 0;
	state[8] = 230;
	
	// player
	spawnBall(0, 0, 2, 2, 170, 315, 0, 1, 0, 0, 60);
}

	/**
	 * Applies logic to change counters and states
	 * checks collisions.
	 */
private void updateStageThree ()
{
	// generate gems and golds
	if (GameCanvas.frameCounter % (7 + (difficulty-1)*3 ) == 0)
	{
		// Up to 5 tries. A ball that overlaps an existing one is removed and retried. The loop
		// stops at the first clean spawn or when spawnBall returns -1.
		for (int i = 0; i< 5; i++)
		{
			short id = (short)(RandomUtil.nextInt(2) + 1);
			int ind;
			// 8 in 100 chance (values 0..7), and only when neither the catch timer nor the laser
			// timer is running.
			if ( RandomUtil.nextInt(100) <= 7 && (state[5] <= 0) && (state[7] <= 0))
			{
				// power-up ball
				int kind;
				// 60% kind 4, 40% kind 6.
				if ( RandomUtil.nextInt(100) < 60 )
					kind = 4;
				else
					kind = 6;
				// Speed is 9 - difficulty / 2: 7 at difficulty 5, 8 at 3.
				ind = spawnBall(-1, id, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30, kind);
			}else{
				ind = spawnBall(-1, id, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30,RandomUtil.nextInt(3)+1);
			}
			if (ind > -1 && findCollidingBall(ind, sprites,null) > -1)
			{
				sprites[ind].state =0;
			}else
				break;
				
		}
	}
	
	// Every 90 frames with a 49% chance. The burst count (6 - difficulty) / 2 is 0 at difficulty
	// 5, 1 at 3 and 2 at 1.
	if ( GameCanvas.frameCounter % 90 == 0 && RandomUtil.nextInt(100)>50 )
	{
		for (int i = 0; i< (6-difficulty)/2; i++)
			for ( int j = 0; j< 5 ; j++)
			{
				final int ind = spawnBall(-1, 1, 2, 2, RandomUtil.nextInt(70) + 40, 330+RandomUtil.nextInt(40), 6, 9 - difficulty/2,0, 30,RandomUtil.nextInt(3)+1);
				if (ind > -1 && findCollidingBall(ind, sprites,null) > -1)
				{
					sprites[ind].state =0;
				}else
					break;
			}
	}
	
	// update gems and gouls
	updateSprites();
	
	//check collisions with floor/ceiling
	if ( advanceObjects(true) > 0 )
	{
		// combo lost
		state[1]=0;
		// Each frame in which advanceObjects reports a hit costs 200 health.
		state[0] -= 200;
	}
	
	//// power-ups ===========================================//
	if ( state[5] > 0 )
	{
		state[5]--;
		for (int i = 0; i < sprites.length; i++)
		{
			// has any gem/gold passed the line?
			if (sprites[i].state > 1 && sprites[i].y < state[6])
			{
				// State 1 marks the ball as caught, so the state > 1 test counts it only once.
				sprites[i].state = 1;
				sprites[i].setAnim(1);
				fireShooterSprite((short)3,2,sprites[i].x,sprites[i].y);
				switch ( sprites[i].kind)
				{
				case 4:
					// Catching another kind 4 ball restarts the catch timer at 100 frames.
					state[5] = 100;
					break;
					
				case 5:
					state[2] += (6- difficulty)*50;
					fireShooter( (6- difficulty)*50, sprites[i].x, sprites[i].y,2,6);
					break;
					
				case 6:
					state[7] = 200;
					break;
					
				default:
					// Example: combo 12 at difficulty 5 gives 12/6 + 2 + 0 = 4 points.
					state[2] +=  state[1]/6+2+(5-difficulty)*9;
					fireShooter( state[1]/6+2+(5-difficulty)*9, sprites[i].x, sprites[i].y,2,6);
					break;
				}
					
				state[1]++;
				// Heal is difficulty*20 + 20, e.g. 120 at difficulty 5, then clamped to 1000.
				state[0] += difficulty*20 + 20;
				state[3] = 4;
				
				if ( state[0] > 1000 ) state[0] = 1000;
				
				sprites[0].setAnim(8);
			}
		}
	}
	
	if ( state[7] > 0 )
	{
		state[7]--;
		// has any gem/gold collide with this laser?
		for (int i = 0; i < sprites.length; i++)
		{
			if ( sprites[i].state > 1)
			{
				// Laser row at y = state[8]. Converted balls get kind 1, which this test skips, so
				// each ball is hit only once.
				int a[] = {19, state[8], 80,3};
				if ( sprites[i].kind != 1  && RandomUtil.overlap( sprites[i].getBounds(50),a) > 0)
				{
					// has collided
					sprites[i].setAnim(21);
					sprites[i].kind = 1;
				}
			}
		}
	}
	
	if ( state[3] > 0 )
		state[3]--;
	
	// hp cheks if dead
	if ( state[0] <= 0)
	{
		// The score is kept for a resumed run. It is recorded only in a normal stage, and state 88
		// ends the stage.
		savedScore = state[2];
		if( bonusLevel == 0) game.insertRecord(2, state[2]);
		GameCanvas.nextState = 88;
	}else
		state[0] -= 3;
	
	
	// move player
	if ( sprites[0].speed == 1)
	{
		if ( sprites[0].anim == 2 || sprites[0].anim == 6)
		{
			sprites[0].x += 4;
			if ( sprites[0].anim != 6) sprites[0].setAnim(6);
			if ( sprites[0].x > 224)
			{
				sprites[0].speed = -21;
				sprites[0].setAnim(2);
			}
		}
	}else if ( sprites[0].speed == -1)
	{
		if ( sprites[0].anim == 2 || sprites[0].anim == 7)
		{
			sprites[0].x -= 4;
			if ( sprites[0].anim != 7) sprites[0].setAnim(7);
			if ( sprites[0].x < 170)
			{
				sprites[0].speed = 21;
				sprites[0].setAnim(2);
			}
		}
	}else if ( sprites[0].speed > 1)
		sprites[0].speed--;
	else if ( sprites[0].speed < -1)
		sprites[0].speed++;
}
	
	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
private void paintStageThree ( Graphics g )
{
	g.drawImage(images[0], 0, 320,Graphics.LEFT | Graphics.BOTTOM);
	if ( GameCanvas.frameCounter%2 == 0) g.drawImage(images[2], 0, 320,Graphics.LEFT | Graphics.BOTTOM);
	
	// flashing fields
	switch ( GameCanvas.frameCounter%3 )
	{
	case 0:
		g.setColor(0xff56b8);
		g.fillRect(rects[0][0], rects[0][1]+1, rects[0][2], rects[0][3]-3);
		g.setColor(0x02e45a);
		g.fillRect(rects[1][0], rects[1][1]+1, rects[1][2], rects[1][3]-3);
		break;
		
	case 1:
		g.setColor(0xff56b8);
		g.fillRect(rects[0][0], rects[0][1]-1, rects[0][2], rects[0][3]+1);
		g.setColor(0xe92799);
		g.fillRect(rects[0][0], rects[0][1]+1, rects[0][2], rects[0][3]-3);
		
		g.setColor(0x02e45a);
		g.fillRect(rects[1][0], rects[1][1]-1, rects[1][2], rects[1][3]+1);
		g.setColor(0x72ffa9);
		g.fillRect(rects[1][0], rects[1][1]+1, rects[1][2], rects[1][3]-3);
		break;
		
	case 2:
		g.setColor(0xffffff);
		g.fillRect(rects[0][0], rects[0][1]-1, rects[0][2], rects[0][3]+1);
		g.fillRect(rects[1][0], rects[1][1]-1, rects[1][2], rects[1][3]+1);
		
		break;
	}
	
	// laser
	if ( state[7] > 0 )
	{
		g.setColor(0xffffff);
		// Height frameCounter % 4 flickers 0-3 px, so on 1 frame in 4 nothing is drawn.
		g.fillRect(26, state[8], 109, GameCanvas.frameCounter%4);
	}
	
	if ( state[5] > 0 )
	{
		// blinks in the last frames
		if ( state[5] < 20 && GameCanvas.frameCounter%2 == 0);
		else{
			g.setClip(rects[0][0], rects[0][1]-8, 114, 25);
			// images[7] holds two 25-px rows, chosen on alternate frames.
			g.drawImage(images[7],rects[0][0], rects[0][1]-8 - ((GameCanvas.frameCounter%2)*25), 0);
			g.setClip(rects[1][0], rects[1][1]-8, 114, 25);
			g.drawImage(images[7],rects[1][0], rects[1][1]-8 - ((GameCanvas.frameCounter%2)*25), 0);
		}
	}
	
	
	// draw player
	Painter.setBounds(0, 0, 240, 320);
	sprites[0].draw(g, 0, 0);
	Painter.setBounds(26, 58, 110, 223);
	
	// draw sprites
	for (int i = 1; i < spriteCount; i++)
	{
		if (sprites[i].state != 0) 
		{
			sprites[i].draw(g, 0, 0);
			
			// The kind digit is hidden on balls the laser has converted (animation 21).
			if ( sprites[i].anim != 21) drawDigits(g, digitFont2, sprites[i].x+4, sprites[i].y-8, sprites[i].kind, 8, 11, true);
			
			switch( sprites[i].kind )
			{
			case 4:
			case 5:
				Painter.clipWithin(g,sprites[i].x - 16, sprites[i].y+8, 32, 24);
				// images[6] is a row of 32-px icons. Kind 4 uses icon 1, kind 5 icon 2 and kind 6
				// icon 4.
				g.drawImage(images[6], sprites[i].x - 16 - (32* (sprites[i].kind -3)), sprites[i].y+10, 0);
				break;
				
			case 6:
				
				Painter.clipWithin(g,sprites[i].x - 16, sprites[i].y+8, 32, 24);
				g.drawImage(images[6], sprites[i].x - 16 - (32* 4), sprites[i].y+10, 0);
				break;
			}
		}
	}
	
	// draw effects
	for ( int i= 0; i < effectCount ; i++)
		if( effects[i].active != 0) 
			effects[i].draw( g, 0, 0);
	
	// draws combo
	if ( state[1] > 1 )
	{
		if ( state[3] > 0)
		{
			// The banner slides in from 3 px per remaining state[3] step. At 4 it is offset 12 px
			// right and up.
			g.setClip(170+(state[3]*3), 64-(state[3]*3), 59, 18);
			g.drawImage(images[4], 170+(state[3]*3), 46-(state[3]*3), 0);
			// The x grows by 6 per digit of the combo, e.g. combo 12 draws at 208.
			drawDigits(g, images[3], 196 + ((""+state[1]).length()*6) + (state[3]*3), 82-(state[3]*3), state[1],12,15,false);
		}else
		{
			g.setClip(170, 64, 59, 18);
						
			if ( GameCanvas.frameCounter%2 == 0) g.drawImage(images[4], 170, 64, 0);
			else g.drawImage(images[4], 170, 46, 0);
			drawDigits(g, images[3], 196 + ((""+state[1]).length()*6), 82, state[1],12,15,false);
		}
	}
	
	// hp bar 
	if ( GameCanvas.frameCounter%2 == 0 )
		drawGauge( g, 0, 0, 240, state[0] / 10, state[2],true);
	else
		drawGauge( g, 0, 0, 240, state[0] / 10, state[2],false);

	if ( state[4] > 0 )
	{
		// This timer is counted down while painting, so its length follows the paint rate.
		state[4]--;
		g.setClip(0, 0, 240, 320);
		g.drawImage( images[5], 74, 85, 0);
	}
	
	if ( GameCanvas.nextState == -5 && requestedState == 49)
		RandomUtil.drawSoftKey(g, game.icon1Image, 3);
}

	/**
	 * Handles a key press in stage 3: a matching digit heals the player,
	 * a wrong one hurts him.
	 *
	 * @param code key code
	 */
private void handleKeyPressThree ( int code )
{
	switch( code )
	{
	// direction and fire keys are ignored
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 8:
		break;
		
	case 10:
		// back to the menu on the current stage
		game.menuIndex = 1;
		GameCanvas.nextState = -4;
		break;
		
	default:
		// Char codes '0'..'9' become 0..9. A wrong digit is only punished while no catch power-up
		// is active.
		if ( resolveMatch(code - Canvas.KEY_NUM0) )
		{
			state[0] += difficulty*20 + 20;
			state[3] = 4;
			if ( state[0] > 1000 ) state[0] = 1000;
			sprites[0].setAnim(8);
		}else if ( state[5] < 1 )
		{
			state[4] = 3;
			state[1] = 0;
			state[0] -= 50;
			sprites[0].setAnim(9);
		}
		break;
	}
}
	
	/**
	 * Applies logic to change counters and states
	 * checks collisions.
	 */
private void updateStageFour()
{
	
	if ( sprites[0].state == 0)
	{
		savedScore = state[2];
		if( bonusLevel == 0) game.insertRecord(3, state[2]);
		GameCanvas.nextState = 88;
	}
	
	// create new bombs
	if ( difficulty <= 2)
	{
		// A bomb every 65 frames at difficulty 2 or below, every 90 at 3-4, none at 5.
		if ( GameCanvas.frameCounter%65 == 0)
		{
			spawnBall(-1, 36, 2, 6,-20,210,7,2,0,0,60);
		}
	}else if ( difficulty <= 4 && GameCanvas.frameCounter%90 == 0)
	{
		spawnBall(-1, 36, 2, 6,-20,210,7,2,0,0,60);
	}
	//check collisions between opponents
	final int[] oppTypes = {36, 43};
	
	// generate new wall
	state[6] -= state[5];
	if( state[6] < 268)
	{
		spawnWave(state[6], state[7], state[11], state[9]);
		state[6] += 280;
	}
	
	
	updateSprites();
	
	// state[8] == 0 means the player is standing on something, and state[10] is the ±4 input step.
	if ( state[8] == 0 && state[10] !=0)
	{
		sprites[0].x += state[10];
		sprites[0].mode = 0;
	}
	
	//check collisions with floor/ceiling
	advanceObjects(true);
	
	//check player state
	if ( sprites[0].mode == 0 )
	{		
		for (int i= 1; i < sprites.length; i++)
		{
			// change look in dash
			if ( sprites[i].state != 0 && sprites[i].value == 36 && sprites[i].speed ==1)
				sprites[i].speed = 8;
		}
		
		// Fall speed grows 0, 5, 10, 15, 20 and then stays at 20.
		sprites[0].y += state[0];
		resolveCollisions( 0, oppTypes, state[0]);
			
		if ( state[0] < 20) state[0] += 5;
		
		if ( state[8] != 0)
			sprites[0].x += state[1];
		
		// check player pos
		if ( sprites[0].y > 310 ) 
		{
			sprites[0].mode = 100;
			sprites[0].setAnim(17);
			sprites[0].y =  310;
		}
	}
	
	
	// The jump bar counter runs 0..72 in steps of 4.
	state[4] +=4;
	if (state[4] > 72 )state[4]=0;
	for (int i= 1; i < sprites.length; i++)
	{
		if ( sprites[i].mode == 8  && sprites[i].speed < 20)
			sprites[i].speed += 3;
	}
	if ( sprites[0].anim != 17)
	{
		//check player move in range
		if ( sprites[0].x < 10)
		{
			sprites[0].x = 10;
			sprites[0].mode = 0;
		}
		else if ( sprites[0].x > 230)
		{
			sprites[0].x = 230;
			sprites[0].mode = 0;
			state[1] = 0;
		}
	}
	
	// Difficulty drops (harder) each time the timer passes 1000, which takes about 167 frames at
	// difficulty 5. At difficulty 1 it stays at 1000.
	state[3] += (difficulty+1);
	state[2] += 2;
	// is time?
	if ( state[3] > 1000 )
	{
		if ( difficulty > 1 )
		{
			difficulty--;
			// state[7] caps a run of gaps, state[9] is the percent chance of a brick group and
			// state[11] is the group width, as used by spawnWave.
			switch ( difficulty)
			{
			case 1:
				state[7] = 4;
				state[9] = 10;
				state[11] = 1;
				break;
				
			case 2:
				state[7] = 3;
				state[9] = 25;
				state[11] = 2;
				break;
				
			case 3:
				state[7] = 2;
				state[9] = 10;
				state[11] = 1;
				break;
				
			case 4:
				state[7] = 2;
				state[9] = 30;
				state[11] = 2;
				break;
			}
			state[3] = 0;
			fireShooter( (6- difficulty)*10, sprites[0].x, sprites[0].y-40,1,9);
		}else
		{
			state[3] = 1000;
		}
	}
}

	/**
	 * Initializes the counters, the player and the first wall for stage 4.
	 */
private void initStageFour()
{
	for (int i = 0; i < sprites.length; i++)
		sprites[i].state = 0;
	startMusic();
	
	state[0] = 0;
	state[1] = 0;
	if ( resumed )
		state[2] = savedScore;
	else
		state[2] = 0;
	state[3] = 0;
	state[4] = 0;
	state[5] = 2;
	state[6] = 256;
	state[7] = 1;
	state[8] = 1;
	state[9] = 30;
	state[10] = 0;
	state[11] = 2;
	// state[12] and state[13] are the cactus x and its baseline y.
	state[12] = 480;
	state[13] = 253;
	
	if ( bonusLevel == 0)
		difficulty = 5;
	else
	{
		difficulty = 3;
		state[7] = 2;
		state[9] = 10;
		state[11] = 1;
	}
	
	// player
	spawnBall(0, 42, 2, 2, 120, 280, 0, 0, 0, 0, 60);
	// starting floor
	for (int i = 0; i < 9; i++)
		spawnBall(-1, 43, 2, 2, i*28, 300, 9, 2, 0, 0, 0);
}
	
// function to detect collisions between player and 2 enemies (walls)
private void resolveCollisions( int player, int oppTypes[], int depth)
{
	final int wasAirborne = state[8];
	// The player counts as airborne unless a landing below resets this to 0. A depth of 0 or less
	// returns while still airborne.
	state[8] = 1;
	
	// only positive depth
	if ( depth <= 0 ) return;
	
	// highlight player
	if ( sprites[0].anim != 16 &&  wasAirborne == 1)
	{
		sprites[0].setAnim(16);
	}
	
	// detect collisions
	for(int i = 0; i < sprites.length; i++)
	{
		// not me...
		if ( i != player)
		{
			// if sprite of type to colide
			for( int j = 0 ; j < oppTypes.length; j++)
			{
				if ( sprites[i].value ==  oppTypes[ j ] && sprites[i].state > 0)
				{
					int playerBox[] = sprites[ player ].getBounds(50);
					int oppBox[] = sprites[ i ].getBounds(50);
					
					if ( RandomUtil.overlap( playerBox, oppBox)>0 )
					{
						// depth change if moving outside of collision zone
						playerBox[1] -= depth;
					
						if ( RandomUtil.overlap( playerBox, oppBox)<=0 )
						{
							// the player lands on top of the opponent: the bottom of his box (moved up by
							// depth above) comes to rest 1 px above the top of the opponent's box
							sprites[player].y += oppBox[1] - 1 - (playerBox[1] + depth + playerBox[3]);
							// On landing the player takes over the mode of what it stands on. A
							// bomb (36) sets both speeds to 1.
							sprites[player].mode = sprites[i].mode;
							
							// update speed
							if ( sprites[i].value ==  36)
							{
								sprites[player].speed = 1;
								sprites[i].speed = 1;
							}else sprites[ player ].speed = sprites[ i ].speed;
							
							state[0] = 0;
							state[8] = 0;
							
							if ( wasAirborne == 1)
								sprites[0].setAnim(2);
						}
					}
				}
			}
		}
	}
}

// generates a wall of bricks with random groups of gaps
private void spawnWave( int X, int stop, int width, int chance)
{
	int c = 0;
	// The first and last columns are always bricks. Inner columns get a group with (chance+1)%
	// odds, or are forced once stop gaps in a row have passed.
	spawnBall(-1, 43,2,2,X,300,9,state[5],0,0,60);
	for (int i = 1; i < 9; i++)
	{
		if ( RandomUtil.nextInt(100) <= chance || (c >= stop))
		{
			c = 0;
			// spawn bricks
			for(int q = 0; q< width && (q+i)< 9; q++)
			{
				spawnBall(-1, 43,2,2,X+(i*28) + (q*28),300,9,state[5],0,0,60);
			}
			// Skips the columns the group already covered. q + i < 9 keeps groups inside the wall.
			i+= width - 1;
		}else c++;
	}
	spawnBall(-1, 43,2,2,X+252,300,9,state[5],0,0,60);
}
	
	/**
	 * Draws components of this stage in the stage screen graphics level.
	 */
	private void paintStageFour (Graphics g )
	{
		g.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		if ( GameCanvas.frameCounter%4/2 == 0 ) g.drawImage(images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

		
		// The cactus moves 8 px per paint. Once past -30 it respawns 480-719 px out.
		if ( state[12] > -30 ) state[12] -= 8;
		else {
			state[12] = 480 + RandomUtil.nextInt(240);
			state[13] = 253;
		}
			
		
		// cactus
		if ( state[12] < 270)
		{
			g.setClip(state[12], state[13] -(images[1].getHeight()), 28, images[1].getHeight());
			// 28-px frames cycling 0-8 every frame.
			g.drawImage(images[1], state[12] - (28* (GameCanvas.frameCounter%9)), state[13], Graphics.LEFT | Graphics.BOTTOM);
		}
		
		// draw bricks
		for (int i = 1; i < spriteCount; i++)
		{
			if (sprites[i].state != 0 && sprites[i].value == 43) 
				sprites[i].draw(g, 0, 0);
		}
		
		// draw shells
		for(int i = 0; i < spriteCount; i++)
			if (sprites[i].state != 0 && sprites[i].value != 43) 
				sprites[i].draw(g, 0, 0);

		g.setClip(0,0,240,320);
		
		if (state[8] == 0)
		{
			// jump power bar over the player
			int x = sprites[0].x - 18;
			final int y = sprites[0].y - 56;
			// Keeps the 36-px bar inside the 240-px screen.
			if (x < 0) x = 0;
			if (x > 204) x = 204;
			g.setColor(0x0);
			g.drawRect(x, y, 36, 6);
			// Triangle wave 0..36..0, e.g. state[4] 48 gives 24. It fills up to three 12-px
			// segments.
			final int c = state[4] < 36 ? state[4] : 36-(state[4]-36);
			g.setColor(0xffd500);
			g.fillRect(x+1, y+1, c < 12 ? c : 12, 4);
			if (c>12){
				g.setColor(0xff9900);
				g.fillRect(x+1+12, y+1, c-12 < 12 ? c-12 : 12, 4);
			}
			if (c>24){
				g.setColor(0xff5500);
				g.fillRect(x+1+24, y+1, c-24 < 12 ? c-24 : 12, 4);
			}
		}
		
		// draw effects
		for(int i = 0; i < effectCount; i++)
			if( effects[i].active != 0) 
				effects[i].draw( g, 0, 0);
		
		// draws game info
		if ( GameCanvas.frameCounter%2 == 0 )
			drawGauge( g, 0, 0, 240, state[3] / 10, state[2],true);
		else
			drawGauge( g, 0, 0, 240, state[3] / 10, state[2],false);
		
		if ( GameCanvas.nextState == -5 && requestedState == 50)
			RandomUtil.drawSoftKey(g, game.icon1Image, 3);
	}


	private void handleKeyPressMove(int code) {

		switch( code )
		{
		case 2:
		case 5:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM5:
			// Jump and walk keys only act while the player stands on something.
			if ( state[8] == 0)
			{
				sprites[0].setAnim(14);
				// The jump rises and reaches to the right as far as the power bar c (0..36) is full.
				final int c = state[4] < 36 ? state[4] : 72 - state[4];
				state[0] = -(8 + c/2);
				state[1] = 2 + c/6;
				sprites[0].mode = 0;
			}
			break;

			case 4:
			case Canvas.KEY_NUM4:
					if (state[8] == 0) {
				    state[10] = -4;
				    if (sprites[0].anim != 7) sprites[0].setAnim(7);
			        }
					break;
					
			case 6:
			case Canvas.KEY_NUM6:
					if (state[8] == 0) {
				    state[10] = 4;
					if (sprites[0].anim != 6) sprites[0].setAnim(6);
				}
				break;
		
		
		case 10:
			// back to the menu on the current stage
			game.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
			
		}
	}
	
public final void onKeyReleasedMove(int key) {
		
		switch( key )
		{
			case 4:
				case 6:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM6:
			// Releasing a walk key stops the step, and only walk animations are reset to standing.
			state[10]=0;
			
				if ( sprites[0].anim == 7 || sprites[0].anim == 6)
				sprites[0].setAnim(2);
			
			break;
				}
			}

   private void startRun() {
      // Get rid of all the sprites then start again.
      for (int i = 0; i < sprites.length; i++) {
         sprites[i].state = 0;
      }
      startMusic();
      // Whether the player is holding the rise key
      state[0] = 0;
      // Vertical speed of the player
      state[1] = -8;
      // Score
      if (resumed)
         state[2] = savedScore;
      else
         state[2] = 0;
      // Energy gauge
      state[3] = 1000;
      // Damage flicker, shield and item cooldown ticks
      state[4] = 0;
      state[5] = 0;
      state[6] = 0;
      if (bonusLevel == 0) {
         difficulty = 5;
      } else {
         difficulty = 5;
         bonusLevel = 1;
      }
      spawnBall(0, 29, 2, 6, 25, 170, 0, 10, 0, 0, 0);
   }

   private void onCatch() {
      // Each call scores (6 - difficulty) * 10: 10 at difficulty 5 and 50 at difficulty 1.
      state[2] += (6 - difficulty) * 10;
      fireShooter((6 - difficulty) * 10, sprites[0].x, sprites[0].y - 40, 2, 9);
      sprites[0].setAnim(20);

      // Lower the difficulty value once the score passes the next threshold
      boolean levelUp = false;
      // Only one step is taken per call, so a large score jump lowers the difficulty over several
      // calls.
      switch (difficulty) {
      case 2:
         if (state[2] + bonusLevel > LevelTable.thresholds[4][0]) {
            difficulty = 1;
            levelUp = true;
         }
         break;
      case 3:
         if (state[2] + bonusLevel > LevelTable.thresholds[4][1]) {
            difficulty = 2;
            levelUp = true;
         }
         break;
      case 4:
         if (state[2] + bonusLevel > LevelTable.thresholds[4][2]) {
            difficulty = 3;
            levelUp = true;
         }
         break;
      case 5:
         if (state[2] + bonusLevel > LevelTable.thresholds[4][3]) {
            difficulty = 4;
            levelUp = true;
         }
         break;
      default:
         break;
      }

      if (levelUp) {
         fireShooter(0, sprites[0].x, sprites[0].y - 10, 1, 16);
      }

      state[3] += 65;
      if (state[3] > 1000)
         state[3] = 1000;
   }

   private void damagePlayer() {
      state[4] = 20;
      // The energy lost grows as the difficulty falls: 150 at difficulty 5 and 310 at difficulty
      // 1.
      state[3] -= 150 + (5 - difficulty) * 40;
   }

   private void updateWorld() {
      if (state[6] > 0) {
         state[6]--;
      }
      if (GameCanvas.frameCounter % 7 == 0) {
         for (int i = 0; i < 5; i++) {
            int frame = frameGroups[0][RandomUtil.nextInt(frameGroups[0].length)];
            int id;
            // A roll of 3 or less spawns an item unless the cooldown is running. The 200-tick
            // cooldown is counted down at the top of this method.
            if (state[6] <= 0 && RandomUtil.nextInt(100) <= 3) {
               int itemType = (RandomUtil.nextInt(100) < 60) ? 1 : 2;
               state[6] = 200;
               id = spawnBall(-1, frame, 2, 6, 240 + RandomUtil.nextInt(100) + 20, RandomUtil.nextInt(270) + 50, 9, 10, 0, 0,
                     itemType);
            } else {
               id = spawnBall(-1, frame, 2, 6, 240 + RandomUtil.nextInt(100) + 20, RandomUtil.nextInt(270) + 50, 9, 10, 0, 0, 0);
            }
            // The loop ends when no slot is free or a spawn does not overlap anything. Overlapping
            // spawns are cleared and retried, up to five times.
            if (id <= -1)
               break;
            int[] types = { frame };
            // Keep the new sprite only if it does not overlap another one
            if (findCollidingBall(id, sprites, types) <= -1)
               break;
            sprites[id].state = 0;
         }
      }

      if (difficulty != 5) {
         // Spawns come every 5 + difficulty * 10 frames: 45 at difficulty 4 and 15 at difficulty
         // 1.
         if (GameCanvas.frameCounter % (5 + difficulty * 10) == 0) {
            for (int i = 0; i < 5; i++) {
               int frame;
               int motion;

               if (RandomUtil.nextInt(100) < 60 + (difficulty * 10)) {
                  frame = frameGroups[1][0];
                  motion = 6;
               } else {
                  frame = frameGroups[1][1];
                  motion = 13;
               }
               int id;
               if ((id = spawnBall(-1, frame, 2, 6, 240 + RandomUtil.nextInt(100) + 40, RandomUtil.nextInt(10) * 30 + 50, 9, motion, 0, 0, 9)) <= -1)
                  break;
               int[] types = { frame };
               if (findCollidingBall(id, sprites, types) <= -1)
                  break;
               sprites[id].state = 0;
            }
         }

         if (GameCanvas.frameCounter % (20 + difficulty * 10) == 0) {
            for (int i = 0; i < 3; i++) {
               int frame;
               int motion;
               if (RandomUtil.nextInt(100) < 60 + (difficulty * 10)) {
                  frame = frameGroups[1][0];
                  motion = 6;
               } else {
                  frame = frameGroups[1][1];
                  motion = 13;
               }
               int id;
               // Only two lanes are used here: y 48 or 328.
               if ((id = spawnBall(-1, frame, 2, 6, 240 + RandomUtil.nextInt(100) + 40, RandomUtil.nextInt(2) * 280 + 48, 9, motion, 0, 0, 9)) <= -1)
                  break;
               int[] types = { frame };
               if (findCollidingBall(id, sprites, types) <= -1)
                  break;
               sprites[id].state = 0;
            }
         }
      }

      updateSprites();
      advanceObjects(true);

      // Vertical speed changes by 1 per tick toward -speed while the key is held, and toward
      // +speed after it is released.
      if (state[0] != 0) {
         if (state[1] > -sprites[0].speed)
            state[1]--;
      } else {
         if (state[1] < sprites[0].speed)
            state[1]++;
      }
      if (state[4] > 0)
         state[4]--;
      if (state[5] > 0)
         state[5]--;

      sprites[0].y += state[1];
      // Speed is zeroed at the edges so it does not build up against the limit.
      if (sprites[0].y < 40) {
         sprites[0].y = 40;
         state[1] = 0;
      } else if (sprites[0].y > 312) {
         sprites[0].y = 312;
         state[1] = 0;
      }
      checkBallCollisions(0);

      if (state[3] <= 0) {
         savedScore = state[2];
         if (bonusLevel == 0)
            game.insertRecord(4, state[2]);
         sprites[0].setAnim(12);
         GameCanvas.nextState = 88;
      } else {
         state[3] -= 4;
      }

      // Background scroll position
      if (state[7] < 252000) {
         state[7]++;
      } else
         state[7] = 1;

   }

   private void renderScene(Graphics g) {

      // 240 / width + 2 tiles cover the screen plus the partly scrolled tile: a 64-wide tile needs
      // 5.
      for (int i = 0; i < 240 / images[0].getWidth() + 2; i++) {
         g.drawImage(images[0], 0 + i * images[0].getWidth() - (state[7] % images[0].getWidth()), 0, 0);
      }

      // The strip moves 3 pixels per tick and repeats every third of its width. A second copy one
      // width to the right fills the gap.
      g.drawImage(images[2], -(state[7] % (images[2].getWidth() / 3)) * 3, 320, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(images[2], -(state[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(), 320,
            Graphics.LEFT | Graphics.BOTTOM);

      // Slot 0 is the player. It is drawn after the others so it stays on top.
      for (int i = 1; i < spriteCount; i++) {
         // Draw each of the sprites
         if (sprites[i].state != 0) {
            sprites[i].draw(g, 0, 0);
            if (sprites[i].kind != 0) {
               Painter.clipWithin(g, sprites[i].x + 8, sprites[i].y - 12, 32, 24);
               g.drawImage(images[3], (sprites[i].x + 8) - 32 * (sprites[i].kind - 1), sprites[i].y - 12, 0);
            }
         }

      }

      // The player flickers while damaged
      if (state[4] > 0 && GameCanvas.frameCounter % 2 == 0 && requestedState != 42);
      else
         sprites[0].draw(g, 0, 0);

      if (state[5] > 30) {
         g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
         g.drawImage(images[4], sprites[0].x - (GameCanvas.frameCounter % 3) * 62 - 31, sprites[0].y - 30, 0);
      } else if (state[5] > 2) {
         // During the blink, the shield shows 2 frames of every 4 and changes image every 4
         // frames.
         if ((GameCanvas.frameCounter % 4) / 2 == 0) {
            g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
            g.drawImage(images[4], sprites[0].x - ((GameCanvas.frameCounter % 12) / 4) * 62 - 31, sprites[0].y - 30,
                  0);
         }
      } else if (state[5] > 0) {
         g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
         g.drawImage(images[4], sprites[0].x - (5 - state[5]) * 62 - 31, sprites[0].y - 30, 0);
      }

      // Below 400 energy, a single digit 0..9 is shown above the player.
      if (state[3] / 40 < 10) {
         drawDigits(g, digitFont, sprites[0].x + 5, sprites[0].y - 40, state[3] / 40, 10, 12, false);
      }

      for (int i = 0; i < effectCount; i++) {
         if (effects[i].active != 0) {
            effects[i].draw(g, 0, 0);
         }
      }

      if ((GameCanvas.frameCounter % 2) == 0)
         drawGauge(g, 0, 0, 240, state[3] / 10, state[2], true);
      else
         drawGauge(g, 0, 0, 240, state[3] / 10, state[2], false);

      if (GameCanvas.nextState == -5 && requestedState == 51)
         RandomUtil.drawSoftKey(g, game.icon1Image, 3);
   }

   /**
    * The rise key returns at once.
    */
   private void handleKeyPressRise(int key) {
      switch (key) {
      case 2:
      case 5:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM5:
         state[0] = 1;
         return;
      case 10:
         game.menuIndex = 1;
         GameCanvas.nextState = -4;
         break;
      default:
         break;
      }
   }

   public final void onKeyReleasedRise(int key) {
      switch (key) {
      case 2:
      case 5:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM5:
         state[0] = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Normal play uses 10 numbers per round with 4 on stage. Bonus play starts at difficulty 3 with
    * 18.
    */
   private void startMatch() {
      // Get rid of all the sprites then start again.
      for (int i = 0; i < sprites.length; i++) {
         sprites[i].state = 0;
      }
      startMusic();
      // Digits of the selected number that are still to be typed
      state[0] = -1;
      // Numbers on the stage
      state[1] = 0;
      // Score
      if (resumed)
         state[2] = savedScore;
      else
         state[2] = 0;
      // Time gauge
      state[3] = 1000;
      // Positions of the two drifting background images
      state[4] = 240;
      state[5] = 0;
      state[6] = -50;
      state[7] = 0;
      // Index of the selected sprite, -1 for none
      state[8] = -1;
      // Ticks left of the error mark
      state[9] = 0;
      // Numbers left to spawn in this round
      state[10] = 10;
      // Most numbers on the stage at once
      state[11] = 4;
      if (bonusLevel == 0) {
         difficulty = 5;
         return;
      }
      difficulty = 3;
      state[11] = 4;
      state[10] = 30 - (difficulty * 4);
   }

   /**
    * Count must be 1 to 9: zero makes parseInt fail on an empty string, and ten digits can pass
    * the int maximum. Adding 1 to each roll keeps zeros out while next(9) gives 0 to 8, so the
    * leading-digit and substring(1) parsing elsewhere stay valid.
    */
   private static int randomDigits(int count) {
      String tempString = "";
      for (int i = 0; i < count; i++) {
         tempString = tempString + (RandomUtil.nextInt(9) + 1);
      }
      return Integer.parseInt(tempString);
   }

   private void spawnDigitSprites(int digits) {
      if (digits > 9) {
         digits = 9;
      }
      for (int i = 0; i < 5; i++) {
         int side = RandomUtil.nextInt(2);
         int number = randomDigits(digits);
         int id;
         if ((id = spawnBall(-1, 36, 2, 6 + side, side * 300 - 30, RandomUtil.nextInt(250) + 50, 7 + side * 2, 3, 0, 30, number)) <= -1) {
            break;
         }
         // Drop the new number if it is too close to another one or starts with the same digit
         for (int j = 0; j < sprites.length; j++) {
            // Only sprites with state above 1 count. Leading digits stay unique because
            // onDigitTyped picks the first number whose leading digit matches the key.
            if (sprites[j].state > 1 && j != id) {
               if (Math.abs(sprites[j].y - sprites[id].y) < 30) {
                  sprites[id].state = 0;
                  break;
               }
               if (Integer.parseInt(String.valueOf(sprites[id].kind).substring(0, 1))
                     == Integer.parseInt(String.valueOf(sprites[j].kind).substring(0, 1))) {
                  sprites[id].state = 0;
                  break;
               }
            }
         }
         // At most one number is added per call. If all five tries are dropped, nothing spawns and
         // the counts stay as they were.
         if (sprites[id].state != 0) {
            state[1]++;
            state[10]--;
            return;
         }
      }
   }

   private void updateMovement() {
      // Spawn a new digit sprite if there are not as many are on the stage as we want
      if (state[1] < state[11] && state[10] > 0)
         spawnDigitSprites(8 - difficulty);
      // Once the round is cleared, finish with longer numbers
      else if (state[1] <= 0 && state[10] <= 0) {
         state[11] = 1;
         // At difficulty 5 this gives 6 digits. At 3 it gives 10, which spawnDigitSprites caps to
         // 9. At 2 or below, two 9-digit numbers spawn instead.
         if ((8 - difficulty) * 2 < 11)
            spawnDigitSprites((8 - difficulty) * 2);
         else {
            spawnDigitSprites(9);
            spawnDigitSprites(9);
         }

      }
      updateSprites();

      for (int i = 0; i < sprites.length; i++) {
         if (sprites[i].state > 1) {
            if (sprites[i].mode == 7) {
               sprites[i].x += sprites[i].speed;
               // Wrap-around depends on length: a 5-digit number passes 288 + 32 = 320 and comes
               // back at -16.
               if (sprites[i].x > 288
                     + (String.valueOf(sprites[i].kind).length() - 1) / 2 * 16) {
                  sprites[i].x = -16;
               }
            } else if (sprites[i].mode == 9) {
               sprites[i].x -= sprites[i].speed;
               if (sprites[i].x < -48
                     - (String.valueOf(sprites[i].kind).length() - 1) / 2 * 16) {
                  sprites[i].x = 240 + 16;
               }
            } else if (sprites[i].mode == 8) {
               // Speed starts at -8 when a number is finished, so it rises briefly, then falls up
               // to 30 a tick and is removed below 350.
               if (sprites[i].speed < 30)
                  sprites[i].speed += 2;
               sprites[i].y += sprites[i].speed;
               if (sprites[i].y > 320 + 30) {
                  sprites[i].state = 0;
               }
            }
         }
      }

      // Below difficulty 2 the time gauge drains 2 per tick, otherwise 1.
      if (difficulty < 2) {
         state[3] -= 2;
      } else if (difficulty < 1) {
         state[3] -= 3;
      } else {
         state[3] -= 1;
      }

      // Time ran out
      if (state[3] < 0) {
         savedScore = state[2];
         if (bonusLevel == 0)
            game.insertRecord(5, state[2]);
         GameCanvas.nextState = 88;
         state[3] = 0;
      }
   }

   private void drawValueBox(Graphics g, int x, int y, int cells, int row, int shown, int typed) {
      int left;
      // Row 1 puts the box to the right of x, row 0 to the left. kind 7 maps to row 0 and kind 9
      // to row 1 through (kind - 7) / 2. Frames in images[1] sit 48 pixels apart, rows 24 pixels
      // apart.
      if (row == 1) {
         left = x + 22;
      } else {
         left = x - 22 - 32 - 16 * cells;
      }
      // Left and right ends of the box
      g.setClip(left, y, 16, 24);
      g.drawImage(images[1], left - GameCanvas.frameCounter % 2 * 48, y - row * 24, 0);
      g.setClip(left + 16 + cells * 16, y, 16, 24);
      g.drawImage(images[1], left + cells * 16 - 16 - GameCanvas.frameCounter % 2 * 48, y - row * 24, 0);
      // Middle cells
      for (int i = 0; i < cells; i++) {
         g.setClip(left + 16 + i * 16, y, 16, 24);
         g.drawImage(images[1], left + i * 16 - GameCanvas.frameCounter % 2 * 48, y - row * 24, 0);
      }
      int boxWidth = 32 + 16 * cells;
      int textWidth;
      if (typed > -1) {
         textWidth = (String.valueOf(shown).length() + String.valueOf(typed).length())
               * 8;
      } else {
         textWidth = String.valueOf(shown).length() * 8;
      }
      // The digits are drawn right-aligned at this x, which centres the text in the box. With 2
      // cells the box is 64 wide, so 5 digits (40 wide) end at left + 52.
      int right = left + (boxWidth - textWidth) / 2 + textWidth;
      drawDigits(g, digitFont2, right, y + 6, shown, 8, 11, false);
      if (typed > -1) {
         drawDigits(g, number2Image, right - String.valueOf(shown).length() * 8, y + 6, typed, 8, 11, false);
      }
   }

   private void drawStage(Graphics g) {
      for (int i = 0; i < 8; i++) {
         g.drawImage(images[0], i * 32, 0, 0);
      }

      // The drift advances on every draw, not on every update. Each image goes back off the screen
      // edge it left from, at a new random height.
      state[4] += 2;
      if (state[4] > 240) {
         state[4] = -RandomUtil.nextInt(80) - 50;
         state[5] = RandomUtil.nextInt(220) + 40;
      }

      state[6] -= 2;
      if (state[6] < -50) {
         state[6] = RandomUtil.nextInt(80) + 240;
         state[7] = RandomUtil.nextInt(220) + 40;
      }

      g.drawImage(images[2], state[4], state[5], 0);
      g.drawImage(images[2], state[6], state[7], 0);

      for (int i = 0; i < spriteCount; i++) {
         if (sprites[i].state != 0) {
            sprites[i].draw(g, 0, 4);
            if (sprites[i].anim != 13) {
               if (i == state[8])
                  drawValueBox(g, sprites[i].x, sprites[i].y - 9,
                        (String.valueOf(sprites[i].kind).length() - 1) / 2,
                        (sprites[i].mode - 7) / 2, state[0],
                        sprites[state[8]].kind / Integer.parseInt("1000000000000000000"
                              .substring(0, String.valueOf(state[0]).length() + 1)));
               else
                  drawValueBox(g, sprites[i].x, sprites[i].y - 9,
                        (String.valueOf(sprites[i].kind).length() - 1) / 2,
                        (sprites[i].mode - 7) / 2, sprites[i].kind, -1);
            }
         }

      }

      for (int i = 0; i < effectCount; i++) {
         if (effects[i].active != 0) {
            effects[i].draw(g, 0, 0);
         }
      }

      if ((GameCanvas.frameCounter % 2) == 0)
         drawGauge(g, 0, 0, 240, state[3] / 10, state[2], true);
      else
         drawGauge(g, 0, 0, 240, state[3] / 10, state[2], false);

      // The error mark counts down here, and onDigitTyped ignores keys until it reaches 0.
      if (state[9] > 0) {
         state[9]--;
         g.setClip(0, 0, 240, 320);
         g.drawImage(images[3], 112, 336 / 2, 0);
      }
      if (GameCanvas.nextState == -5 && requestedState == 52)
         RandomUtil.drawSoftKey(g, game.icon1Image, 3);
   }

   private void onDigitTyped(int digit) {
      if (state[9] <= 0) {
         if (state[8] == -1) {
            for (int i = 0; i < sprites.length; i++) {
               if (sprites[i].state == 2 && sprites[i].mode != 8) {
                  if (digit == Integer.parseInt(
                        String.valueOf(sprites[i].kind).substring(0, 1))) {
                     // Store the sprite.
                     state[8] = i;
                     // Store the remaing part of the number the player must now tap.
                     state[0] = Integer.parseInt(
                           String.valueOf(sprites[i].kind).substring(1));
                     break;
                  }
               }
            }

            if (state[8] == -1) {
               // A wrong first digit costs (6 - difficulty) * 70, which is 70 at difficulty 5, and
               // locks input for 5 draws.
               state[3] -= (6 - difficulty) * 70;
               state[9] = 5;
            }

         } else { // Execute if we have already matched part of the sum number.
            if (sprites[state[8]].state == 2) {
               // Check if the digit pressed is correct.
               if (digit == Integer.parseInt(String.valueOf(state[0]).substring(0, 1))) {
                  if (state[0] > 9) {
                     // Reduce the number that still needs to be pressed by one digit.
                     state[0] = Integer.parseInt(String.valueOf(state[0]).substring(1));
                  } else {
                     // The x is clamped to 10..230 so the falling number is drawn on the screen.
                     if (sprites[state[8]].x < 10)
                        sprites[state[8]].x = 10;
                     if (sprites[state[8]].x > 230)
                        sprites[state[8]].x = 230;
                     // The finished number falls off the stage
                     sprites[state[8]].mode = 8;
                     sprites[state[8]].speed = -8;
                     sprites[state[8]].setAnim(13);
                     state[0] = 0;
                     state[1]--;
                     // A finished number scores (6 - difficulty) * 20 + 10: 30 at difficulty 5 and
                     // 70 at difficulty 3.
                     state[2] += (6 - difficulty) * 20 + 10;
                     fireShooterSprite((short) 3, 2, sprites[state[8]].x, sprites[state[8]].y);
                     // A limit of 2 or less means the closing phase set by updateMovement.
                     // Clearing every number there lowers the difficulty and refills the round:
                     // from 5 to 4 gives 30 - 16 = 14 numbers.
                     if (state[11] <= 2) {
                        if (state[1] <= 0) {
                           difficulty--;
                           state[11] = 4;
                           state[10] = 30 - (difficulty * 4);
                           fireShooter(0, sprites[state[8]].x, sprites[state[8]].y, 1, 12);
                           state[3] += 200;
                        }
                     } else {
                        state[3] += 100;
                        fireShooter((6 - difficulty) * 20 + 10, sprites[state[8]].x, sprites[state[8]].y, 2, 12);
                     }
                     // Check that the gauge is not too long
                     if (state[3] > 1000)
                        state[3] = 1000;

                     // This must stay after the scoring above, which still reads the selected
                     // sprite through state[8].
                     state[8] = -1;
                  }
               } else {
                  // Reset the 2nd part of the sum that is needing to be tapped.
                  state[0] = 0;
                  state[8] = -1;
                  // A wrong later digit costs 100 + (6 - difficulty) * 30, which is 130 at
                  // difficulty 5, and locks input for 10 draws.
                  state[3] -= 100 + (6 - difficulty) * 30;
                  state[9] = 10;
               }
            } else {
               state[8] = -1;
               onDigitTyped(digit);
            }

         }
      }
   }

   private void handleKeyPressDigit(int keyCode) {
      // 48 to 57 are the codes of '0' to '9'. A 0 never matches a leading digit, so it always
      // costs time.
      if (keyCode > 47 && keyCode < 58) {
         onDigitTyped(keyCode - '0');
      }

      switch (keyCode) {
      case 10:
         game.menuIndex = 1;
         GameCanvas.nextState = -4;
         break;
      default:
         break;
      }
   }

   private void startChallenge() {
      // Get rid of all the sprites then start again.
      for (int i = 0; i < sprites.length; i++) {
         sprites[i].state = 0;
      }
      startMusic();
      // Horizontal and vertical speed of the player
      state[0] = 0;
      state[1] = 0;
      // Score
      if (resumed)
         state[2] = savedScore;
      else
         state[2] = 0;
      // Level gauge
      state[3] = 0;
      state[4] = 0;
      // Held direction keys: up, right, down, left
      state[5] = 0;
      state[6] = 0;
      state[7] = 0;
      state[8] = 0;
      // Ticks of the current wave
      state[9] = 5;
      state[10] = 0;
      // Extra items placed on the stage
      state[11] = 0;
      // Life
      state[12] = 1000;
      if (bonusLevel == 0) {
         difficulty = 5;
      } else {
         difficulty = 5;
      }
      spawnBall(0, 29, 2, 6, 150, 170, 0, 8, 0, 0, 0);
   }

   private void updateChallenge() {

      // Every 30 frames a wave of 7 + (5 - difficulty) * 4 ticks starts: 7 at difficulty 5 and 23
      // at difficulty 1. A spawn is tried on every third tick.
      if (GameCanvas.frameCounter % 30 == 0)
         state[9] = 7 + (5 - difficulty) * 4;
      if (state[9] > 0) {
         if (state[9] % 3 == 0) {
            int frame = frameGroups[1][RandomUtil.nextInt(frameGroups[1].length)];
            for (int i = 0; i < 5; i++) {
               int side = RandomUtil.nextInt(2);
               int id;
               if ((id = spawnBall(-1, frame, 2, 6 + side, side * 300 - 30, RandomUtil.nextInt(380) - 30, 4, 5, 0, 30, 1)) > -1) {
                  if (findCollidingBall(id, sprites, null) > -1) {
                     sprites[id].state = 0;

                  } else
                     break;
               } else
                  break;
            }
         }
         state[9]--;
      }

      if ((GameCanvas.frameCounter % 130 == 0) && (RandomUtil.nextInt(100) < 25) && state[11] < 2) {
         int x = RandomUtil.nextInt(240);
         int y = RandomUtil.nextInt(300) + 20;
         // Only place the item away from the player
         if (Math.abs(sprites[0].x - x) > 40 || Math.abs(sprites[0].y - y) > 40) {
            spawnBall(-1, 58, 2, 2, x, y, 0, 0, 0, 0, 0);
            state[11]++;
         }
      }
      updateSprites();
      advanceObjects(true);

      if (state[4] > 0)
         state[4]--;

      boolean[] keys = new boolean[4];
      if (state[5] == 1) {
         keys[0] = true;
      }
      if (state[6] == 1) {
         keys[1] = true;
      }
      if (state[7] == 1) {
         keys[2] = true;
      }
      if (state[8] == 1) {
         keys[3] = true;
      }

      // A held key sets the speed; a released one stops the player unless the opposite key is held.
      if (keys[0]) {
         if (state[1] > -5)
            state[1] = -5;
      } else {
         if (!keys[2] && state[1] < 0)
            state[1] = 0;
      }

      if (keys[1]) {
         if (state[0] < 5)
            state[0] = 5;
      } else {
         if (!keys[3] && state[0] > 0)
            state[0] = 0;
      }

      if (keys[2]) {
         if (state[1] < 5)
            state[1] = 5;
      } else {
         if (!keys[0] && state[1] > 0)
            state[1] = 0;
      }

      if (keys[3]) {
         if (state[0] > -5)
            state[0] = -5;
      } else {
         if (!keys[1] && state[0] < 0)
            state[0] = 0;
      }

      // Face the direction of movement.
      if (state[0] < 0) {
         if (sprites[0].anim != 7)
            sprites[0].setAnim(7);
      } else if (state[0] > 0) {
         if (sprites[0].anim != 6)
            sprites[0].setAnim(6);
      } else if (state[1] < 0) {
         if (sprites[0].anim != 4)
            sprites[0].setAnim(4);
      } else if (state[1] > 0) {
         if (sprites[0].anim != 5)
            sprites[0].setAnim(5);
      } else {
         if (sprites[0].anim != 2)
            sprites[0].setAnim(2);
      }

      if (state[1] != 0)
         moveTowards(sprites[0], sprites[0].x, sprites[0].y + state[1], Math.abs(state[1]));
      if (state[0] != 0)
         moveTowards(sprites[0], sprites[0].x + state[0], sprites[0].y, Math.abs(state[0]));

      if (sprites[0].x < 10) {
         sprites[0].x = 10;
      } else if (sprites[0].x > 230) {
         sprites[0].x = 230;
      }

      if (sprites[0].y < 48) {
         sprites[0].y = 48;
      } else if (sprites[0].y > 305) {
         sprites[0].y = 305;
      }
      checkBallCollisions(0);

      if (state[10] > 0) {
         state[10]--;

      }

      // The gauge fills by (difficulty + 1) / 2 per tick: 3 at difficulty 5, so about 334 ticks to
      // pass 1000.
      state[3] += ((difficulty + 1) / 2);
      state[2] += 2;
      // A full gauge moves on to the next difficulty
      if (state[3] > 1000) {
         if (difficulty > 1) {
            difficulty--;
            state[3] = 0;
            fireShooter((6 - difficulty) * 10, sprites[0].x, sprites[0].y - 40, 1, 9);

         } else {
            state[3] = 1000;
         }
      }

      if (state[12] < 1) {
         savedScore = state[2];
         if (bonusLevel == 0)
            game.insertRecord(6, state[2]);
         GameCanvas.nextState = 88;
      }
   }



	private void paintBoard(Graphics g) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// The background sits on y 320. frameCounter % 4 / 2
			// swaps images every 2 frames.
			g.drawImage(this.images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.drawImage(this.images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		}
		for (int i = 1; i < this.spriteCount; i++) {
			if (this.sprites[i].state != 0) {
				this.sprites[i].draw(g, 0, 0);
			}
		}
		if (this.state[4] <= 0 || GameCanvas.frameCounter % 2 != 0) {
			this.sprites[0].draw(g, 0, 0);
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].active != 0) {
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
			g.drawImage(this.images[3], this.sprites[0].x - (5 - this.state[10]) * 62 - 31, this.sprites[0].y - 30, 0);
		}
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[12] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[12] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.requestedState == 53) {
			RandomUtil.drawSoftKey(g, this.game.icon1Image, 3);
		}
	}

	private void pressKey(int code) {
		switch (code) {
			case 10:
				this.game.menuIndex = 1;
				GameCanvas.nextState = -4;
				break;
			case 2:
			case Canvas.KEY_NUM2:
				// A value of 2 marks a held key overridden by its opposite pressed later;
				// releaseKey turns it back to 1 when the later key is let go.
				this.state[5] = 1;
				if (this.state[7] != 0) {
					this.state[7] = 2;
				}
				break;
			case 8:
			case Canvas.KEY_NUM8:
				this.state[7] = 1;
				if (this.state[5] != 0) {
					this.state[5] = 2;
				}
				break;
			case 4:
			case Canvas.KEY_NUM4:
				this.state[8] = 1;
				if (this.state[6] != 0) {
					this.state[6] = 2;
				}
				break;
			case 6:
			case Canvas.KEY_NUM6:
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
			case Canvas.KEY_NUM2:
				this.state[5] = 0;
				if (this.state[7] == 2) {
					this.state[7] = 1;
				}
				break;
			case 8:
			case Canvas.KEY_NUM8:
				this.state[7] = 0;
				if (this.state[5] == 2) {
					this.state[5] = 1;
				}
				break;
			case 4:
			case Canvas.KEY_NUM4:
				this.state[8] = 0;
				if (this.state[6] == 2) {
					this.state[6] = 1;
				}
				break;
			case 6:
			case Canvas.KEY_NUM6:
				this.state[6] = 0;
				if (this.state[8] == 2) {
					this.state[8] = 1;
				}
				break;
		}
	}

	private void startLevel() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].state = 0;
		}
		startMusic();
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
		int offsetX = this.difficulty % 2 * 240 * 2 - 240;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int idx = spawnBall(-1, 36, 2, 6 + this.difficulty % 2, originX + c * 50 + offsetX,
						originY + r * 55, 1, 6, 0, 0, 0);
				// targetX keeps the resting cell position without the offset.
				this.sprites[idx].targetX = this.sprites[idx].x - offsetX;
				this.sprites[idx].targetY = this.sprites[idx].y;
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
			g.drawImage(this.images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.drawImage(this.images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		}
		// Set true only when no sprite is alive, so the grid is drawn only once all tile
		// animations have finished.
		boolean hasActive = true;
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].state != 0) {
				hasActive = false;
				if (this.sprites[i].mode == 8) {
					if (this.sprites[i].speed < 30) {
						this.sprites[i].speed += 2;
					}
				} else if (this.sprites[i].mode == 6) {
					if (this.sprites[i].speed > 0) {
						this.sprites[i].speed -= 2;
					} else {
						this.sprites[i].mode = 8;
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
			// state[18] shows the miss marker for 5 frames; handleCursorKey ignores input while it is
			// positive.
			if (this.state[18] > 0) {
				g.setClip(gridLeft + this.state[16] * 50 + 7,
						gridTop + this.state[17] * 55 + 16, 16, 16);
				g.drawImage(this.images[4], gridLeft + this.state[16] * 50 + 7,
						gridTop + this.state[17] * 55 + 16, 0);
				this.state[18]--;
			}
			if (this.state[15] >= 0 && GameCanvas.nextState == -5 && this.requestedState == 54) {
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
					if (this.requestedState != 42) {
						GameCanvas.nextState = 88;
					}
					this.state[3] = 0;
					drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
					return;
				}
			}
		}
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].state != 0) {
				this.sprites[i].draw(g, 3, 2);
			}
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].active != 0) {
				this.effects[i].draw(g, 3, 2);
			}
		}
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.requestedState == 54) {
			RandomUtil.drawSoftKey(g, this.game.icon1Image, 3);
		}
	}

	private void handleCursorKey(int code) {
		if (this.state[15] >= 0 && this.state[18] <= 0) {
			switch (code) {
				// Cursor moves wrap around the grid edges; each direction takes the keypad digit
				// or its ASCII code.
				case 2:
				case Canvas.KEY_NUM2:
					this.state[17]--;
					if (this.state[17] < 0) {
						this.state[17] = this.state[1] - 1;
					}
					break;
				case 8:
				case Canvas.KEY_NUM8:
					this.state[17]++;
					if (this.state[17] >= this.state[1]) {
						this.state[17] = 0;
					}
					break;
				case 4:
				case Canvas.KEY_NUM4:
					this.state[16]--;
					if (this.state[16] < 0) {
						this.state[16] = this.state[0] - 1;
					}
					break;
				case 6:
				case Canvas.KEY_NUM6:
					this.state[16]++;
					if (this.state[16] >= this.state[0]) {
						this.state[16] = 0;
					}
					break;
				case 5:
				case Canvas.KEY_NUM5:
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
			this.sprites[i].state = 0;
		}
		startMusic();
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
			if (this.sprites[0].anim != 2) {
				this.sprites[0].setAnim(2);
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
			if (this.sprites[0].anim != 5) {
				this.sprites[0].setAnim(5);
			}
			// Fall speed grows by 1 a frame up to 16 px.
			if (this.state[9] < 16) {
				this.state[9]++;
			}
			this.sprites[this.state[5]].y += this.state[9];
			int collidedIdx;
			if ((collidedIdx = findCollidingBall(this.state[5], this.sprites, null)) != -1) {
				if (collidedIdx == this.state[4]) {
					// Landing on the base (kind 45) always scores and never adds lean.
					if (this.sprites[this.state[4]].value == 45) {
						this.state[2] += this.difficulty * 50;
						fireShooter(this.difficulty * 50, this.sprites[this.state[5]].x,
								this.sprites[this.state[5]].y - 16, 2, 10);
						this.sprites[this.state[5]].y = this.sprites[this.state[4]].y
								- this.sprites[this.state[4]].getBounds(50)[3];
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
						int offset = this.sprites[this.state[5]].x - this.sprites[this.state[4]].x;
						this.state[0] += offset;
						if (Math.abs(this.state[0]) > 15) {
							this.state[1] = 4;
						} else {
							// Score falls 6 per pixel of offset: offset 0 at difficulty 1 gives
							// 75, offset 8 gives 27.
							this.state[2] += 60 - Math.abs(offset) * 6 + this.difficulty * 15;
							fireShooter(60 - Math.abs(offset) * 6 + this.difficulty * 15,
									this.sprites[this.state[5]].x, this.sprites[this.state[5]].y - 16, 2,
									10);
							this.sprites[this.state[5]].y = this.sprites[this.state[4]].y
									- this.sprites[this.state[4]].getBounds(50)[3];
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
						if (this.sprites[i].value >= 47 && this.sprites[i].value <= 49) {
							// The collapse direction follows the sign of the accumulated lean.
							if (this.state[0] > 0) {
								this.sprites[i].setAnim(6);
							} else {
								this.sprites[i].setAnim(7);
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
					this.sprites[i].state = 0;
				}
				this.sprites[1].x = 240;
			}
		} else if (this.state[1] == 4) {
			boolean allFallen = true;
			for (int i = 2; i < this.sprites.length; i++) {
				if (this.sprites[i].state != 0 && this.sprites[i].value >= 47 && this.sprites[i].value <= 49) {
					allFallen = false;
					if (this.sprites[i].anim != 17) {
						if (this.sprites[i].speed < 18) {
							this.sprites[i].speed++;
						}
						if (this.state[0] > 0) {
							this.sprites[i].x += 3;
						} else {
							this.sprites[i].x -= 3;
						}
						this.sprites[i].y += this.sprites[i].speed;
						if (this.sprites[i].y > 305) {
							this.sprites[i].setAnim(17);
						}
					}
				}
			}
			if (allFallen) {
				this.state[1] = 6;
			}
		} else if (this.state[1] == 5) {
			if (this.sprites[this.state[5]].state != 0) {
				if (this.sprites[this.state[5]].anim != 17) {
					this.sprites[this.state[5]].setAnim(17);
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
				if (this.sprites[i].state == 2 && i != this.state[5]) {
					this.sprites[i].x += this.state[12] * this.state[11];
				}
			}
		}
	}

	private void drawTower(Graphics g) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			g.drawImage(this.images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.drawImage(this.images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		}
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].state != 0) {
				this.sprites[i].draw(g, 0, 0);
			}
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].active != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}
		drawFallingParticles(g);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], true);
		} else {
			drawGauge(g, 0, 0, 240, this.state[3] / 10, this.state[2], false);
		}
		if (GameCanvas.nextState == -5 && this.requestedState == 55) {
			RandomUtil.drawSoftKey(g, this.game.icon1Image, 3);
		}
	}

	private void handleKeyState(int code) {
		switch (code) {
			case 10:
				this.game.menuIndex = 1;
				GameCanvas.nextState = -4;
				break;
			case 5:
			case Canvas.KEY_NUM5:
				// Dropping is only allowed while swinging and after the 10-frame state[10] delay
				// that follows a landing.
				if (this.state[1] == 1 && this.state[10] <= 0) {
					this.state[1] = 2;
					this.state[9] = 3;
				}
				break;
		}
	}

	private void startGridGame() {
	for (int i = 0; i < this.sprites.length; i++) {
	this.sprites[i].state = 0;
	}
	this.startMusic();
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
	this.spawnFallingNumber(-1);
	}

    /**
     * Index -1 takes the first free slot; a slot is free while grid[i][0] is 0. The scan ends by
     * running off the array, which returns -1 when every slot is in use. Otherwise returns the
     * slot it filled.
     */
    private int spawnFallingNumber(int index) {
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
        grid[index][1] = (short) (10 + RandomUtil.nextInt(190));
        grid[index][2] = (short) (-10 - RandomUtil.nextInt(10));
        grid[index][3] = 0;
        grid[index][4] = 1;
        grid[index][5] = 0; // frames
        grid[index][6] = (short) (RandomUtil.nextInt(9) + 1); // number
        grid[index][3] = (short) (RandomUtil.nextInt(9) + 1);
        // About 4% of items carry the bonus badge.
        if (RandomUtil.nextInt(100) < 4) {
            grid[index][8] = 1; // bonus
        } else {
            grid[index][8] = 0;
        }

        return index;
    }

    private void updateFallingNumbers() {
        // spawning
        if (GameCanvas.frameCounter % (7 + (4 * (difficulty - 1))) == 0) {
            spawnFallingNumber(-1);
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

                if (speed % 10 != 0) {
                    if (GameCanvas.frameCounter % (11 - speed % 10) == 0) {
                        grid[i][2] += 1;
                    }
                }

                // Passing y 290 counts as a miss. The fourth miss ends the game, and the score is
                // recorded only outside the bonus level.
                if (grid[i][2] > 290) {
                    grid[i][0] = 0; // clear number
                    state[0]++;
                    if (state[0] == 4) { // game over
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
        if (sprites[0].speed == 1) {
            if (sprites[0].anim == 2 || sprites[0].anim == 6) {
                sprites[0].x += 3;
                if (sprites[0].anim != 6) {
                    sprites[0].setAnim(6);
                }
                if (sprites[0].x > 224) {
                    sprites[0].speed = -21;
                    sprites[0].setAnim(2);
                }
            }
        } else if (sprites[0].speed == -1) {
            if (sprites[0].anim == 2 || sprites[0].anim == 7) {
                sprites[0].x -= 3;
                if (sprites[0].anim != 7) {
                    sprites[0].setAnim(7);
                }
                if (sprites[0].x < 35) {
                    sprites[0].speed = 21;
                    sprites[0].setAnim(2);
                }
            }
        } else if (sprites[0].speed > 1) {
            sprites[0].speed--;

        } else if (sprites[0].speed < -1) {
            sprites[0].speed++;
        }
    }

    private void drawBoard(Graphics graphics) {
        // background
        if (GameCanvas.frameCounter % 2 == 0) {
            // The two images alternate every frame.
            graphics.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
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
        drawFallingParticles(graphics);

        // progress bar
        if (GameCanvas.frameCounter % 2 == 0) {
            // state[3] is scaled by 1/10, so 1000 fills the gauge at 100.
            drawGauge(graphics, 0, 0, 240, state[3] / 10, state[2], true);
        } else {
            drawGauge(graphics, 0, 0, 240, state[3] / 10, state[2], false);
        }

        if (GameCanvas.nextState == -5 && requestedState == 56) {
            RandomUtil.drawSoftKey(graphics, game.icon1Image, 3);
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

    private void handleTypedDigitKey(int keyCode) {
        // Codes 49..57 are '1'..'9'. Setting the counter to 1 makes the first collect happen on
        // the next frame.
        if (keyCode > 48 && keyCode < 58) { // keys 1 to 9
            if (state[1] < 1) {
                state[4] = keyCode - Canvas.KEY_NUM0;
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

    public final void clearTypedDigit() {
        state[4] = 0; //number
        state[5] = 5; //counter
    }

    /**
     * A particle group whose update reports it finished frees its slot. Every 7th frame there is a
     * 60% chance of new particles at a random x in 0..239, starting at y -80.
     */
    private void drawFallingParticles(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < game.particles.length; i++) {
            if (game.particles[i] != null) {
                if (GameCanvas.updateParticles(game.particles[i])) {
                    game.particles[i] = null;
                }
            }
        }

        if (GameCanvas.frameCounter % 7 == 0) {
            if (RandomUtil.nextInt(100) < 60) {
                game.spawnParticles(-1, 20, RandomUtil.nextInt(240), -80, 18, 18, 100);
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

        startMusic();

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
                grid[i][j] = (byte) spawnBall(-1, 51 + RandomUtil.nextInt(state[12]), 2, 2, state[5] + i * state[7], state[6] + j * state[8], 0, 0, 0, 0, -1);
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
     * clear (remove false) also gets kind -1, so it is not removed.
     */
    private void restoreChainMarks(boolean remove) {
        for (int i = 6; i < spriteCount; i++) {
            if (sprites[i].value < 0) {
                sprites[i].value *= -1;
                if (!remove) {
                    sprites[i].kind = -1;
                }
            }
        }
    }

    /**
     * Flood fill from (column, row). It marks a ball by negating its value, which also stops it
     * matching the colour again, so each ball is visited once. kind = depth, so balls vanish one
     * step apart. state[11] counts the marked balls. Three random swaps shuffle the order of the
     * neighbours.
     */
    private void fillChain(final int column, final int row, final int colour, final int depth) {
        boolean[] more = new boolean[4];
        byte[] rand = {2, 1, 4, 3};

        byte rand1, rand2, temp;
        for (int i = 0; i < 3; i++) {
            rand1 = (byte) RandomUtil.nextInt(4);
            rand2 = (byte) RandomUtil.nextInt(4);

            temp = rand[rand1];
            rand[rand1] = rand[rand2];
            rand[rand2] = temp;
        }

        if (sprites[grid[column][row]].value > 0) {
            sprites[grid[column][row]].value *= -1;
            sprites[grid[column][row]].kind = depth;
            state[11]++;
        }

        if (column > 0 && sprites[grid[column - 1][row]].value == colour) {
            sprites[grid[column - 1][row]].value *= -1;
            sprites[grid[column - 1][row]].kind = depth;
            state[11]++;
            more[0] = true;
        }

        if (column < grid.length - 1 && sprites[grid[column + 1][row]].value == colour) {
            sprites[grid[column + 1][row]].value *= -1;
            sprites[grid[column + 1][row]].kind = depth;
            state[11]++;
            more[1] = true;
        }

        if (row < grid[0].length - 1 && sprites[grid[column][row + 1]].value == colour) {
            sprites[grid[column][row + 1]].value *= -1;
            sprites[grid[column][row + 1]].kind = depth;
            state[11]++;
            more[2] = true;
        }

        if (row > 0 && sprites[grid[column][row - 1]].value == colour) {
            sprites[grid[column][row - 1]].value *= -1;
            sprites[grid[column][row - 1]].kind = depth;
            state[11]++;
            more[3] = true;
        }

        for (int i = 0; i < 4; i++) {
            switch (rand[i]) {
                case 1:
                    if (more[0]) fillChain(column - 1, row, colour, depth + 1);
                    break;
                case 2:
                    if (more[1]) fillChain(column + 1, row, colour, depth + 1);
                    break;
                case 3:
                    if (more[2]) fillChain(column, row + 1, colour, depth + 1);
                    break;
                case 4:
                    if (more[3]) fillChain(column, row - 1, colour, depth + 1);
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
            grid[i][0] = (byte) spawnBall(-1, 51 + RandomUtil.nextInt(state[12]), 2, 2, state[5] + i * state[7], state[6], 0, 0, 0, 0, -1);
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
                    if (sprites[grid[i][j]].state > 1 && sprites[grid[i][j]].kind < 0) {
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

                if (sprites[i].kind > 0) {
                    sprites[i].kind--;
                    // Every ball removed by a chain scores 10.
                    if (sprites[i].kind == 0) {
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
		graphics.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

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
		drawFallingParticles(graphics);

		// progress bar
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[17], state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[17], state[2], false);
		}

		if (GameCanvas.nextState == -5 && requestedState == 57) {
			RandomUtil.drawSoftKey(graphics, game.icon1Image, 3);
		}
    }

    /**
     * Takes balls from the deepest occupied cell of the current column toward row 0 while they
     * match the held colour. It stops at an unsettled or marked ball or at another colour.
     */
    private void pickUp() {
		for (int i = 15; i >= 0; i--) {
			if (grid[state[4]][i] > 0) {
				if (sprites[grid[state[4]][i]].state < 2 || sprites[grid[state[4]][i]].kind > -1) { // not settled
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
     * column is empty. Balls that would go past row 15 are not placed.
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
                    for (int j = 0; j < state[10] && i + j + 1 < 16; j++) {
                        grid[state[4]][i + j + 1] = (byte) spawnBall(-1, state[9], 2, 2, state[5] + state[4] * state[7],
                                state[6] + ((i + j + 1) * state[8]), 0, 0, 0, 0, -1);
                        //coordinates for chain
                        x = state[4];
                        y = i + j + 1;
                    }
                    break;
                } else if (i == 0 && grid[state[4]][i] == 0) {
                    //column is empty, drop on the edge
                    for (int j = 0; j < state[10] && i + j < 16; j++) {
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
				restoreChainMarks(true);
			} else {
				restoreChainMarks(false);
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
		startMusic();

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
        state[12] = RandomUtil.nextInt(3);
        state[13] = 0;

		if (bonusLevel == 0) {
			difficulty = 1;
		} else {
			difficulty = 8;
		}
    }

    /**
     * Example: column 0 gives 21, column 1 gives 89, column 2 gives 157.
     */
    private static int columnX(int column) {
        return 18 + (column * 68) + 3;
    }

	// Two pictures swap places along an arc, and the third is drawn in place.
	private void drawSwap(Graphics graphics, int start_x, int start_y,
			int end_x, int end_y, int arcHeight, int value, int max, int x, int y) {
		// len must not be 0, so the two columns must differ; updateShuffle rerolls until they do.
		final int len = end_x - start_x;
		final int wx = len * value / max;
		final int wy_half = 2 * arcHeight * wx / len;
		// wy rises linearly to arcHeight at the halfway point and falls back to 0, so each moving
		// picture traces an arc. With len 100 and arcHeight 20, value/max of 1/2 gives wx 50 and wy
		// 20. Value equal to max gives wx 100, wy_half 40 and wy 0.
		final int wy = (wy_half > arcHeight) ? (arcHeight - (wy_half - arcHeight)) : wy_half;
		final int frameW = 62;
		final int frameH = 75;

		graphics.setClip(start_x + wx, start_y + wy, frameW, frameH);
		graphics.drawImage(images[1], start_x + wx - frameW, start_y + wy, 0);
		graphics.setClip(x, y, frameW, frameH);
		graphics.drawImage(images[1], x, y, 0);
		graphics.setClip(end_x - wx, end_y - wy, frameW, frameH);
		graphics.drawImage(images[1], end_x - wx - frameW, end_y - wy, 0);
	}

	// state[7]: 1 waiting, 2 shuffling, 3 choosing, 4 opening the chosen one, 5 opening all.
	private void updateShuffle() {
		if (state[7] == 2) {
			if (state[4] <= 0) {
				if (state[10] >= 0) {
					if (state[10] >= state[11]) {
						if (state[1] >= state[0]) {
							state[7] = 3;
						} else {
							state[1]++;
							state[10] = 1;
							do {
								state[8] = RandomUtil.nextInt(3);
								state[9] = RandomUtil.nextInt(3);
							} while (state[9] == state[8]);
							// state[12] follows the winning picture: if it is one of the swapped
							// pair, it moves to the other column.
							if (state[9] == state[12]) {
								state[12] = state[8];
							} else if (state[8] == state[12]) {
								state[12] = state[9];
							}
						}
					} else {
						state[10]++;
					}
				} else if (state[10] < 0) {
					state[10]++;
					if (state[10] == 0) {
						state[1]++;
						state[10] = 0;
						do {
							state[8] = RandomUtil.nextInt(3);
							state[9] = RandomUtil.nextInt(3);
						} while (state[9] == state[8]);
						if (state[9] == state[12]) {
							state[12] = state[8];
						} else if (state[8] == state[12]) {
							state[12] = state[9];
						}
					}
				}
			} else {
				// Closing the ones that were open.
				if (state[10] % 2 == 0) {
					state[4]--;
					state[5]--;
					state[6]--;
					if (state[4] <= 0) {
						state[10] = -10;
					}
				}
				state[10]++;
			}
		} else if (state[7] == 4) {
			// Opens the chosen picture to 2, then waits out the -10 set when it was picked.
			if (state[4 + state[13]] < 2) {
				state[4 + state[13]]++;
			} else if (state[10] < 0) {
				state[10]++;
			} else {
				state[7] = 5;
				state[10] = -10;
			}
		} else if (state[7] == 5) {
			// How many are fully open.
			byte n = 0;
			if (state[4] < 2) {
				state[4]++;
			} else {
				n++;
			}
			if (state[5] < 2) {
				state[5]++;
			} else {
				n++;
			}
			if (state[6] < 2) {
				state[6]++;
			} else {
				n++;
			}
			if (n == 3) {
				if (state[10] < 0) {
					state[10]++;
				} else if (state[12] == state[13]) {
					state[7] = 1;
					// Each win adds 40 times the current difficulty (200 at 5) and raises
					// difficulty, so the next round has more and faster swaps.
					state[2] += 40 * difficulty;
					difficulty++;
				} else {
					savedScore = state[2];
					if (bonusLevel == 0) {
						game.insertRecord(11, state[2]);
					}
					GameCanvas.nextState = 88;
				}
			}
		}
	}

	private void drawRound(Graphics graphics) {

		// frameCounter % 4 / 2 switches backgrounds every two frames.
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// Background
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// Background
			graphics.drawImage(images[7], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		// The cases fall through on purpose, so the pictures are always drawn by the case 4/5
		// loop. The state[7] checks keep each overlay to its own state, and only a swap frame
		// breaks out early.
		switch (state[7]) {
		case 2:{
			if (state[4] <= 0) {
				if (state[10] >= 0) {
					drawSwap(graphics, columnX(state[8]), 140, columnX(state[9]),
							140, 20, state[10], state[11], columnX(3 - state[9]
									- state[8]), 140);
					break;
				}
			}
		}
		case 3:{
			if (state[7] == 3) {
				drawFrame(graphics, images[4], columnX(state[13]) - 10,
						130, 68, 86);
			}
		}
		case 1:{
			if (state[7] == 1) {
				graphics.setClip(105, 75, 31, 40);
				graphics.drawImage(images[5], 105-GameCanvas.frameCounter % 2 * 31,
						75, 0);
			}
		}
		case 4:
		case 5 :{
			for (int i = 0; i < 3; ++i) {
				int offset = 0;
				// Frames are 62 px wide. 124 and 186 are the half and fully open losing picture;
				// 248 and 310 are the winning one.
				if (state[4 + i] == 1) {
					if (state[12] == i) {
						offset = 248;
					} else {
						offset = 124;
					}
				} else if (state[4 + i] == 2) {
					if (state[12] == i) {
						offset = 310;
					} else {
						offset = 186;
					}
				}
				graphics.setClip(columnX(i), 140, 62, 75);
				graphics.drawImage(images[1], columnX(i) - offset, 140, 0);
			}
			break;
		}
		default:{
		}
		}
		if (state[7] == 4) {
			if (GameCanvas.frameCounter % 4 / 2 == 0) {
				if (state[13] == state[12]) {
					graphics.setClip(columnX(state[13]) - 10, 125,
							77, 84);
					graphics.drawImage(images[3], columnX(state[13])
							- 10, 125, 0);
				}
			}
		}
		drawDigits(graphics, images[6], 225, 45, state[1], 12, 15,
				false);
		drawFallingParticles(graphics);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], false);
		}
		if (GameCanvas.nextState == -5
			&& requestedState == 58) {
			RandomUtil.drawSoftKey(graphics, game.icon1Image, 3);
		}
	}

	private void handleShuffleKey(int key) {
		switch (key) {
		case 4:
		case '4': {
			if (state[7] == 3) {
				state[13]--;
				if (state[13] < 0) {
					state[13] = 2;
				}
			}
			break;
		}
		case 5:
		case '5': {
			if (state[7] == 3) {
				state[7] = 4;
				state[10] = -10;
				break;
			} else if (state[7] == 1) {
				// The number of swaps is max(3 * difficulty - 21, 3): difficulty 5 gives 3,
				// difficulty 9 gives 6.
				state[0] = difficulty * 3 - 21 > 3 ? difficulty * 3 - 21 : 3;
				state[1] = 0;
				state[7] = 2;
				state[10] = 1;
				// Frames per swap are max(10 - difficulty / 2, 3): difficulty 5 gives 8, and from
				// 14 on it stays at 3.
				state[11] = 10 - difficulty / 2 > 3 ? 10 - difficulty / 2 : 3;
				break;
			}
			break;
		}
		case 6:
		case '6': {
			if (state[7] == 3) {
				state[13]++;
				if (state[13] > 2) {
					state[13] = 0;
				}
			}
			break;
		}
		case 10: {
			game.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: {
		}
		}
	}

	private void resetGame() {
		startMusic();

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0) {
				effects[i].active = 0;
			}
		}

		state[0] = 1;
		state[1] = 0;
		if (resumed) {
			state[2] = savedScore;
		} else {
			state[2] = 0;
		}
		state[3] = 1000;
		state[4] = 0;
		state[5] = 0;
		state[6] = 0;
		state[7] = 0;
		state[8] = 0;
		state[9] = 0;
		state[10] = 0;
		state[11] = 4;
		state[12] = 2;
		state[13] = 15;
		difficulty = 5;
		if (bonusLevel != 0) {
			// Bonus mode starts with a sequence of 4 instead of 2.
			state[12] = 4;
		}
	}

	// Makes a random order of length len.
	private void initSequence(int len, int count) {
		grid = new short[len][3];

		for (int i = 0; i < len; i++) {
			grid[i][0] = (short) RandomUtil.nextInt(4);
			grid[i][1] = (short) count;
		}
		state[1] = 0;
	}

	private void updatePhase() {
		updateSprites();
		switch (state[0]) {
		case 1:
			break;
		case 2:
			for (int i = 0; i < 4; ++i) {
				state[4 + i] = 0;
			}
			boolean allDone = true;
			for (int i = 0; i < grid.length; ++i) {
				// Only the first entry still counting advances each frame, so the sequence plays
				// one slot at a time.
				if (grid[i][1] <= 0) {
					continue;
				}
				grid[i][1]--;
				// With state[13] at 15, the slot shows frame 2 while its count is 8 or 9 and frame
				// 3 from 7 down to 0.
				if (grid[i][1] < state[13] - 5) {
					if (grid[i][1] > state[13] - 5 - 3) {
						state[4 + grid[i][0]] = 2;
					} else {
						state[4 + grid[i][0]] = 3;
					}
				}
				allDone = false;
				break;
			}
			if (allDone) {
				state[0] = 3;
			}
			break;
		case 3:
			for (int i = 0; i < 4; ++i) {
				state[4 + i] = 0;
			}
			for (int i = 0; i < grid.length; ++i) {
				if (grid[i][1] > 0) {
					--grid[i][1];
					state[4 + grid[i][0]] = 1;
				}
			}
			break;
		case 4:
			for (int i = 0; i < 4; ++i) {
				state[4 + i] = 0;
			}
			boolean allLow = true;
			for (int i = 0; i < grid.length; ++i) {
				if (grid[i][1] > 0) {
					--grid[i][1];
					allLow = false;
					state[4 + grid[i][0]] = 1;
				}
			}
			if (allLow) {
				// Each cleared round makes the next sequence one longer.
				++state[12];
				state[0] = 1;
				fireShooter(0, 120, 160, 1, 13);
			}
			break;
		case 5:
			if (state[11] < 0) {
				savedScore = state[2];
				if (bonusLevel == 0) {
					game.insertRecord(12, state[2]);
				}
				GameCanvas.nextState = 88;
			} else {
				state[11]--;
			}
		// case 5 falls into default, which only breaks.
		default:
			break;
		}
	}

	private void drawSequence(Graphics graphics) {

		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// Background
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// Background
			graphics.drawImage(images[1], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		int[][] slotPos = { { 93, 100 }, { 150, 145 }, { 93, 185 }, { 36, 145 },
				{ 108, 134 } };
		for (int i = 0; i < 4; ++i) {
			graphics.setClip(slotPos[i][0], slotPos[i][1], 60, 60);
			graphics.drawImage(images[2], slotPos[i][0] - state[4 + i]
					* 60, slotPos[i][1], 0);
		}
		graphics.setClip(0, 0, 240, 320);
		if (state[0] == 1) {
			graphics.setClip(slotPos[4][0], slotPos[4][1], 31, 40);
			graphics.drawImage(images[6], slotPos[4][0]
					- (GameCanvas.frameCounter % 2) * 31, slotPos[4][1], 0);
		} else if (state[0] == 2) {
			if (GameCanvas.frameCounter % 12 > 4) {
				graphics.drawImage(images[3], (240 - images[3]
						.getWidth()) / 2, slotPos[1][1] + 10, 0);
			}
		} else if (state[0] == 3) {
			if (GameCanvas.frameCounter % 12 > 4) {
				graphics.drawImage(images[4], (240 - images[4]
						.getWidth()) / 2, slotPos[1][1], 0);
			}
		}
		if (state[8] > 0) {
			state[8]--;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(images[5], state[9] - 8, state[10] - 8, 0);
		}
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i].active != 0) {
				effects[i].draw(graphics, 0, 0);
			}
		}
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], false);
		}
		if (GameCanvas.nextState == -5
			&& requestedState == 59) {
			RandomUtil.drawSoftKey(graphics, game.icon1Image, 3);
		}
	}

	// Turns a direction key into a slot number (-1 for any other key).
	private static int keyToSlot(int key) {
		switch (key) {
		case 2:
		case '2':
			return 0;
		case 4:
		case '4':
			return 3;
		case 6:
		case '6':
			return 1;
		case 8:
		case '8':
			return 2;
		default:
			return -1;
		}
	}

	private void handleSlotKey(int key) {
		int[][] slotPos = { { 93, 100 }, { 150, 145 }, { 93, 185 }, { 36, 145 },
				{ 108, 134 } };
		state[9] = -1;
		switch (key) {
		case 2:
		case '2':{
			// The cases fall through. The -1 check lets only the first case entered set the
			// marker, and the answer check runs once in the last case.
			if (state[9] == -1) {
				state[9] = slotPos[0][0] + 28;
				state[10] = slotPos[0][1] + 28;
			}
		}
		// no break
		case 8:
		case '8':{
			if (state[9] == -1) {
				state[9] = slotPos[2][0] + 28;
				state[10] = slotPos[2][1] + 28;
			}
		}
		// no break
		case 4:
		case '4':{
			if (state[9] == -1) {
				state[9] = slotPos[3][0] + 28;
				state[10] = slotPos[3][1] + 28;
			}
		}
		// no break
		case 6:
		case '6':{
			if (state[9] == -1) {
				state[9] = slotPos[1][0] + 28;
				state[10] = slotPos[1][1] + 28;
			}
			if (state[0] == 3) {
				// keyToSlot uses the same order as slotPos: 2 top, 6 right, 8 bottom, 4 left.
				if (grid[state[1]][0] == keyToSlot(key)) {
					if (grid.length > state[1] + 1) {
						// A correct slot lights for four frames, counted down in phase 3 or 4.
						grid[state[1]][1] = 4;
						++state[1];
					} else {
						grid[state[1]][1] = 4;
						state[0] = 4;
					}
					state[2] += 50;
					fireShooter(50, state[9], state[10], 2, 10);
				} else {
					// A wrong slot shows the marker for five frames and moves to phase 5, which
					// waits state[11] frames before ending.
					state[8] = 5;
					state[0] = 5;
				}
			}
			break;
		}
		case 5:
		case '5':
		    {
			if (state[0] == 1) {
				state[0] = 2;
				initSequence(state[12], state[13]);
			}
		    break;
		    }
		case 10: {
			game.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: 
		}
	}

	private void initLevel() {
		startMusic();

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0) {
				effects[i].active = 0;
			}
		}

		state[0] = 2;
		state[1] = 30;
		if (resumed) {
			state[2] = savedScore;
		} else {
			state[2] = 0;
		}
		state[3] = 1000;
		state[4] = 0;
		state[5] = 0;
		state[6] = 0;
		state[7] = 0;
		state[8] = 0;
		state[9] = 0;
		state[10] = 0;
		state[11] = 0;
		state[12] = 0;
		state[13] = 0;
		state[14] = 0;
		state[15] = 20;
		state[16] = 2;
		state[17] = 120;
		state[18] = 0;
		grid = new short[][] { { 4, 45, 50 }, { 4, 91, 50 },
				{ 4, 137, 50 }, { 3, 41, 91 }, { 3, 92, 91 }, { 3, 143, 91 },
				{ 2, 33, 138 }, { 2, 91, 138 }, { 2, 150, 138 },};
		// Bonus mode starts at difficulty 3 with faster spawn settings and adds 900 to the score
		// for difficulty thresholds.
		if (bonusLevel == 0) {
			difficulty = 5;
		} else {
			difficulty = 3;
			bonusLevel = 900;
			state[1] = 20;
			state[15] = 20;
			state[16] = 3;
			state[17] = 80;
			state[18] = 2;
		}
	}

	// Tries up to 6 times to pick an empty cell and puts an item there: type 1 gives 100, 2 gives
	// 300, 3 gives 600 and any other 700.
	private void spawnItem(int itemType) {
		int tryCount = 0;
		while (true) {
			tryCount++;
			if (tryCount > 6) {
				return;
			}
			int pos = RandomUtil.nextInt(9);
			// Only cells at exactly 0 take an item, so cells in cooldown or in use are skipped.
			// After six tries the spawn is dropped.
			if (state[pos + 4] != 0) {
				continue;
			}
			if (itemType == 1) {
				state[pos + 4] = 100;
			} else if (itemType == 2) {
				state[pos + 4] = 300;
			} else if (itemType == 3) {
				state[pos + 4] = 600;
			} else {
				state[pos + 4] = 700;
			}
			return;
		}
	}

	private void updateSpawns() {

		if (GameCanvas.frameCounter % state[15] == 0) {
			final int n = RandomUtil.nextInt(state[16]) + 1;
			for (int i = 0; i < n; ++i) {
				this.spawnItem(1);
			}
			if (RandomUtil.nextInt(100) < 5) {
				this.spawnItem(3 + RandomUtil.nextInt(2));
			}
		} 
		if (GameCanvas.frameCounter % state[17] == 0) {
			final int n = RandomUtil.nextInt(state[18]) + 1;
			for (int i = 0; i < n; ++i) {
				this.spawnItem(2);
			}
		}
		updateSprites();
		// Each cell value: the hundreds digit is the kind, the rest a progress counter.
		for (int t = 4; t < 13; t++) {
			// Kind 1 rises until its counter reaches state[0], becomes kind 2 (up) for state[1]
			// frames, then returns as 150 to sink. Reaching 50 + state[0] means it was missed and
			// costs 50 health. The 300 track does the same through 400 and 350, without the
			// penalty. Kind 5 is a hit cell counting down past 500. Kind 0 counts a cooldown down
			// to 0.
			switch (state[t] / 100) {
			case 0: {
				if (state[t] % 100 > 0) {
					state[t]--;
				}
				break;
			}
			case 1: {
				state[t]++;
				if (state[t] % 100 > 40) {
					if (state[t] % 100 >= 50 + state[0]) {
						state[t] = 10;
						state[3] -= 50;
					}
				} else {
					if (state[t] % 100 >= state[0]) {
						state[t] = 200;
					}
				}
				break;
			}
			case 2: {
				state[t]++;
				if (state[t] % 100 >= state[1]) {
					state[t] = 150;
				}
				break;
			}
			case 3: {
				state[t]++;
				if (state[t] % 100 > 40) {
					if (state[t] % 100 >= 50 + state[0]) {
						state[t] = 10;
					}
				} else {
					if (state[t] % 100 >= state[0]) {
						state[t] = 400;
					}
				}
				break;
			}
			case 4: {
				state[t]++;
				if (state[t] % 100 >= state[1]) {
					state[t] = 350;
				}
				break;
			}
			case 5: {
				state[t]--;
				if (state[t] < 500) {
					state[t] = 10;
				}
				break;
			}
			case 6:
			case 7: {
				state[t]++;
				if (state[t] % 100 >= state[1]) {
					state[t] = 10;
				}
				break;
			}
			default:
				break;
			}
		}
		// Below 0 ends the game; hitSlot sets -1 to force this on the next update.
		if (state[3] < 0) {
			savedScore = state[2];
			if (bonusLevel == 0) {
				game.insertRecord(13, state[2]);
			}
			GameCanvas.nextState = 88;
			state[3] = 0;
		} else {
			// Health drains 4 per frame; the gauge shows state[3] / 10, from 0 to 100.
			state[3] -= 4;
		}
	}

	private void drawLevel(Graphics graphics) {
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// Background
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// Background
			graphics.drawImage(images[1], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		for (int t = 0; t < grid.length; t++) {
			graphics.setClip(grid[t][1], grid[t][2], 57, 57);
			graphics.drawImage(images[grid[t][0]], grid[t][1] - state[t
					+ 4] / 100 * 57, grid[t][2], 0);
		}
		try {
			if (state[13] > -1) {
				state[14]--;
				if (state[14] < 0) {
					state[13] = -1;
				}
				graphics.setClip(grid[state[13]][1] + 20,
						grid[state[13]][2] + 20, 16, 16);
				graphics.drawImage(images[5], grid[state[13]][1] + 20,
						grid[state[13]][2] + 20, 0);
			}
		} catch (Exception e) {

		}
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0) {
				effects[i].draw(graphics, 0, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], false);
		}
		if (GameCanvas.nextState == -5
			&& requestedState == 60) {
			RandomUtil.drawSoftKey(graphics, game.icon1Image, 3);
		}
	}

	// Hits a cell: kinds 1 and 2 score, 3 and 4 end the game, 6 restores health, 7 clears the board.
	private void hitSlot(int cell) {
		int kind = state[4 + cell] / 100;
		if (kind > 0 && kind < 5) {
			// Kinds 3 and 4 are the 300 track, so hitting one ends the game through health -1 and
			// marks the cell for five frames.
			if (kind >= 3) {
				state[13] = cell;
				state[14] = 5;
				state[3] = -1;
			} else {
				fireShooterSprite((short) 3, 2, (grid[cell][1] + 26),
						(grid[cell][2] + 28));
				state[2] += 25;
				fireShooter(25, grid[cell][1] + 26, grid[cell][2] + 26, 2, 10);
				// 503 shows the hit frame and counts down past 500 before dropping to the cooldown
				// value 10.
				state[cell + 4] = 503;
				// Only one difficulty step happens per hit because of the else-if chain. A lower
				// number means faster, denser spawns and shorter up time. bonusLevel is added to
				// the score, so bonus mode reaches the thresholds sooner.
				if (difficulty == 2
					&& state[2] + bonusLevel > LevelTable.thresholds[13][0]) {
					difficulty = 1;
					state[1] = 8;
					state[15] = 10;
					state[16] = 5;
					state[17] = 20;
					state[18] = 4;
					fireShooter(0, 110, 160, 1, 15);
				} else if (difficulty == 3
					&& state[2] + bonusLevel > LevelTable.thresholds[13][1]) {
					difficulty = 2;
					state[1] = 15;
					state[15] = 15;
					state[16] = 4;
					state[17] = 50;
					state[18] = 3;
					fireShooter(0, 110, 160, 1, 15);
				} else if (difficulty == 4
					&& state[2] + bonusLevel > LevelTable.thresholds[13][2]) {
					difficulty = 3;
					state[1] = 20;
					state[15] = 20;
					state[16] = 3;
					state[17] = 80;
					state[18] = 2;
					fireShooter(0, 110, 160, 1, 15);
				} else if (difficulty == 5
					&& state[2] + bonusLevel > LevelTable.thresholds[13][3]) {
					difficulty = 4;
					state[1] = 25;
					state[15] = 25;
					state[16] = 2;
					state[17] = 100;
					state[18] = 2;
					fireShooter(0, 110, 160, 1, 15);
				}
				// Health gained per hit shrinks as difficulty drops, from 100 at 5 to 25 at 1,
				// capped at 1000.
				switch (difficulty) {
				case 1:
					state[3] += 25;
					break;
				case 2:
					state[3] += 40;
					break;
				case 3:
					state[3] += 60;
					break;
				case 4:
					state[3] += 80;
					break;
				case 5:
					state[3] += 100;
					break;
				default:
					break;
				}
				if (state[3] > 1000) {
					state[3] = 1000;
				}
			}
		} else if (kind == 6) {
			fireShooterSprite((short) 3, 2, grid[cell][1] + 16, grid[cell][2] + 18);
			fireShooterSprite((short) 60, 2, grid[cell][1] + 16, grid[cell][2] + 18);
			// Full health
			state[3] = 1000;
			state[cell + 4] = 10;
		} else if (kind == 7) {
			// Clears every item on the board, kinds 3 and 4 included, for 25 points and 30 health
			// each. Hit cells and empty cells are left alone.
			for (int i = 4; i < 13; i++) {
				switch (state[i] / 100) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7: {
					fireShooterSprite((short) 3, 2, grid[i - 4][1] + 16,
							grid[i - 4][2] + 18);
					state[2] += 25;
					fireShooter(25, grid[i - 4][1] + 18, grid[i - 4][2] + 18, 2,
							10);
					state[i] = 10;

					state[3] += 30;
					if (state[3] > 1000) {
						state[3] = 1000;
					}
				}
				}
			}
		}
	}

	private void handleDigitKey(int key) {
		// 49 to 57 are '1' to '9', which map to cells 0 to 8.
		if (key > 48 && key < 58) {
			hitSlot(key - Canvas.KEY_NUM1);
			return;
		}
		switch (key) {
		case 10: {
			game.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: {
		}
		}
	}

	private void startCards() {
		startMusic();

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0) {
				effects[i].active = 0;
			}
		}
		// state for this mode: 0 is the phase (1 playing, 2 board turning back), 1 cells picked
		// in the current group, 2 score, 3 time gauge 0..1000, 4/5 cursor column/row, 6 symbol
		// count, 7 group size, 8/9 columns/rows, 10 drain rate.
		state[0] = 1;
		state[1] = 0;
		// When resuming, the score carries over from savedScore.
		if (resumed)
			state[2] = savedScore;
		else
			state[2] = 0;
		state[3] = 1000;
		state[4] = 0;
		state[5] = 0;
		state[6] = 2;
		state[7] = 2;
		state[8] = 4;
		state[9] = 4;
		// A drain of 30 takes 3 per frame, so a full gauge lasts about 333 frames.
		state[10] = 30;
		state[11] = 0;
		state[12] = 0;
		state[13] = 0;

		// The bonus level starts with 3 symbols, a slower drain and difficulty 3, so its first
		// repeat uses the settings for 4.
		if (bonusLevel == 0) {

			difficulty = 1;

		} else {
			difficulty = 3;
			state[6] = 3;
			state[7] = 2;
			state[10] = 25;

		}
		buildGrid(state[8], state[9], state[6]);
	}

	/**
	 * Fills a rows x cols grid with symbols 1..maxNum, each placed state[7] times
	 * at random free cells.
	 */
	private void buildGrid(int cols, int rows, int maxNum) {
		short grid[][] = new short[rows][cols];
		// the group size must divide the number of cells
		while (cols * rows % state[7] != 0) state[7]--;
		short symbol = 0;
		// Symbols cycle through 1..maxNum. For example, 16 cells in pairs make 8 groups, so with
		// maxNum 2 each symbol is placed 4 times.
		for (int i = 0; i < cols * rows / state[7]; i++) {
			symbol++;
			if (symbol > maxNum) {
				symbol = 1;
			}
			for (int j = 0; j < state[7]; j++) {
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
							grid[row][col] = symbol;
							break;
						}
					}
				} else {
					grid[row][col] = symbol;
				}

			}
		}

		this.grid = grid;
	}

	private void updateCards() {

		updateSprites();

		int faceDownCount = 0;
		int matchedCount = 0;
		int revealedCount = 0;
		int revealedSymbol = 0;
		for (int i = 0; i < state[9]; i++) {
			for (int j = 0; j < state[8]; j++) {
				// Each frame advances the cell states: 0 is face down, 1 and 2 are flipping up one
				// step per frame, 3 is face up waiting to be compared, 4 is matched, 5 to 13 are
				// flipping back, and 14 returns to 0 and frees one pick slot in state[1].
				switch (grid[i][j]/10) {
				case 0:
					faceDownCount++;
					break;
				case 1:
				case 2:
					grid[i][j] += 10;
					break;
				case 3:
					// Symbols start at 1, so zero means no revealed cell has been seen yet, and -1
					// marks two different symbols.
					if (revealedSymbol == 0) {
						revealedSymbol = grid[i][j] % 10;
					} else if (revealedSymbol != grid[i][j] % 10) {
						revealedSymbol = -1;
					}
					revealedCount += 1;
					break;
				case 4:
                    matchedCount++;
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
					grid[i][j] += 10;
					break;
				case 14:
					// Subtracting 140 keeps the symbol digit, so 143 becomes 3, which is face down
					// with symbol 3.
					grid[i][j] -= 140;
					state[1] -= 1;
					break;
				default:
					break;
				}
			}

		}
		// Cells sit on a 55x65 pitch centred on the screen. A 4x4 grid gives x_off 10 and y_off
		// 43. drawCards must use the same values.
		int x_off = (240 - state[8] * 55) / 2;
		int y_off = (297 - state[9] * 65) / 2 + 25;
		// all revealed cells show the same symbol: clear them
		if (revealedSymbol > 0) {
			// If every revealed cell has the same symbol but there are fewer of them than the
			// group size, the player is still picking and nothing happens yet.
			if (revealedCount == state[7]) {
				for (int i = 0; i < state[9]; i++) {
					for (int j = 0; j < state[8]; j++) {
						if (grid[i][j] / 10 == 3) {
							grid[i][j] += 10;
							state[2] += 15;
							state[3] += 75;
							if (state[3] > 1000) {
								state[3] = 1000;
							}
							fireShooterSprite((short) 3, 2, x_off + 55 * j + 25, y_off + 65 * i + 30);
							fireShooter(15, x_off + 55 * j + 25, y_off + 65 * i + 30, 2, 10);
							state[1] -= 1;

						}
					}
				}
			}
		}
		// mismatch: turn the revealed cells back
		if (revealedSymbol == -1) {
			for (int i = 0; i < state[9]; i++) {
				for (int j = 0; j < state[8]; j++) {
					if (grid[i][j] / 10 == 3) {
						// Adding 20 jumps from state 3 to 5 and skips state 4, so the cell flips
						// back over instead of counting as matched.
						grid[i][j] += 20;
					}
				}
			}
		}
		// every cell cleared
		if (matchedCount >= state[9] * state[8]) {
			this.fireShooter(0, 120, 160, 1, 15);
			state[3] += 200;
			if (state[3] > 1000) {
				state[3] = 1000;
			}
			state[0] = 2;
			for (int i = 0; i < state[9]; i++) {
				for (int j = 0; j < state[8]; j++) {
					// This keeps the symbol and puts every cell at state 6, so the whole board
					// flips back; the round is rebuilt only once every cell has reached state 0
					// again.
					grid[i][j] = (short) (60 + grid[i][j] % 10);
				}
			}
		}

		// all cells turned back over: next round with harder settings
		if (faceDownCount >= state[9] * state[8] && state[0] == 2) {
			difficulty++;
			// difficulty is incremented before the switch, so after the first normal round it is
			// 2, which only lowers the drain to 20.
			switch (difficulty) {
			case 2:
				state[10] = 20;
				break;
			case 3:
			case 4:
				state[6] = 3;
				state[7] = 2;
				state[10] = 25;
				break;
			case 5:
			case 6:
				state[6] = 4;
				state[7] = 2;
				state[10] = 30;
				break;
			default:
				state[6] = 5;
				state[7] = 2;
				state[10]+=5;
				break;
			}

			buildGrid(state[8], state[9], state[6]);
			state[0] = 1;
			// Each cell passing state 14 decremented the pick count, so it can be negative here
			// and has to be reset.
			state[1] = 0;
		}

		// This runs before the drain, so a gauge pushed below zero ends the game on the next
		// frame. Record slot 14 is written only outside the bonus level.
		if (state[3] < 0) {
			savedScore = state[2];
			if (bonusLevel == 0) {
				game.insertRecord(14, state[2]);
			}
			GameCanvas.nextState = 88;
			state[3] = 0;
			return;
		}

		// state[10] is the drain in tenths per frame. At 25 the gauge loses 2 each frame plus 1
		// more every 6th frame (11 - 5); a zero units digit skips the extra step.
		state[3] =state[3] - (state[10]/10);
		if (state[10] % 10 != 0) {
			if (GameCanvas.frameCounter % (11 - (state[10] % 10) ) == 0)
				state[3]--;
		}

	}

	private void drawCards(Graphics g) {
		// The image sits on the bottom edge of the 320 px screen.
		g.drawImage(images[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		int x_off = (240 - state[8] * 55) / 2;
		int y_off = (297 - state[9] * 65) / 2 + 25;
		for (int i = 0; i < state[9]; i++) {
			for (int j = 0; j < state[8]; j++) {
				switch (grid[i][j] / 10) {
				case 0:
					// images[1] holds three 50 px frames: back, mid-flip and face. The clip shows
					// one of them by shifting the image left by 0, 50 or 100.
					g.setClip(x_off + 55 * j, y_off + 65 * i, 50, 60);
					g.drawImage(images[1], x_off + 55 * j, y_off + 65 * i, 0);
					break;
				case 1:
				case 2:
				case 13:
				case 14:
					g.setClip(x_off + 55 * j, y_off + 65 * i, 50, 60);
					g.drawImage(images[1], x_off + 55 * j - 50, y_off + 65 * i, 0);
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
					g.drawImage(images[1], x_off + 55 * j - 100, y_off + 65 * i, 0);
					g.setClip(x_off + 55 * j + 25 - 16, y_off + 65 * i + 30 - 16, 32, 32);
					// images[2] holds the symbols 32 px apart, with symbol s at offset (s-1)*32.
					g.drawImage(images[2], (x_off + 55 * j + 25 - 16) - (grid[i][j] % 10 - 1) * 32,
							y_off + 65 * i + 30 - 16, 0);
					break;
				default:
					break;
				}
			}
		}
		// selection frame around the cursor cell
		this.drawFrame(g, images[3], x_off + 55 * state[4] - 4, y_off + 65 * state[5] - 4, 59, 69);


		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0)
				effects[i].draw(g, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(g, 0, 0, 240, state[3] / 10, state[2], true);
			} else {
			drawGauge(g, 0, 0, 240, state[3] / 10, state[2], false);
		}

		if (GameCanvas.nextState == -5 && requestedState == 61) {
			RandomUtil.drawSoftKey(g, game.icon1Image, 3);
		}

	}


	private void handleCardKey(int keyCode) {
		switch (keyCode) {
		case 2:
		case Canvas.KEY_NUM2:
			// The cursor wraps to the opposite edge.
			state[5]--;
			if (state[5] <= -1)
				state[5] = state[9] - 1;
			break;
		case 4:
		case Canvas.KEY_NUM4:
			state[4]--;
			if (state[4] <= -1)
				state[4] = state[8] - 1;
			break;
		case 5:
		case Canvas.KEY_NUM5:
			// A pick is allowed only while fewer cells than the group size are picked, outside the
			// turn-back phase, and only on a face-down cell.
			if (state[1] < state[7] && state[0] != 2 && grid[state[5]][state[4]] / 10 == 0) {
				grid[state[5]][state[4]] += 10;
				state[1]++;
			}
			break;
		case 6:
		case Canvas.KEY_NUM6:
			state[4]++;
			if (state[4] >= state[8])
				state[4] = 0;
			break;
		case 8:
		case Canvas.KEY_NUM8:
			state[5]++;
			if (state[5] >= state[9])
				state[5] = 0;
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



	private void startBalloons() {
		startMusic();
		if (bonusLevel == 0) {

			difficulty = 5;

		} else {
			difficulty = 5;
			bonusLevel = 1;
		}

		// The square is 52+15*difficulty wide and centred on (120,172). At difficulty 5 it is 127
		// px wide at (57,109).
		rects = new int[][]{{120 - (52 + this.difficulty * 15) / 2, 172 - (52 + this.difficulty * 15) / 2, 52 + this.difficulty * 15, 52 + this.difficulty * 15}};
		state[0] = 1000;
		if (this.resumed)
			state[1] = savedScore;
		else
			state[1] = 0;
		state[2] = 5;
		state[3] = 0;
		state[4] = 0;
		state[5] = 0;
		state[6] = 0;

		spawnBall(0, 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);

		sprites[0].setAnim(2);


	}

	private void updateBalloons() {
		int kind = RandomUtil.nextInt(6)+1;
		if (state[6] > 0) {

			state[6] = state[6] - 1;
			// While state[6] counts down, a burst spawns on even frames above 30; the last 30
			// frames spawn nothing.
			if(state[6] > 30 && state[6]%2 == 0) {
				final short imageOffset = (short) (14 + RandomUtil.nextInt(4) * 2);
				for (int count = 0; count < 5; count++) {
					// x is -30 or 270, just off either side of the screen; y is from -30 to 349.
					final int index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, 1);
					if (index > -1 && findCollidingBall(index, sprites,null) > -1) {
						sprites[index].state = 0;
					} else {
						break;
					}
				}
			}

		} else {

			if (GameCanvas.frameCounter % 43 == 0)
				state[2] = 4 + (5 - difficulty) * 4;

			if (state[2] > 0) {

				// Waves spawn only when the budget is a multiple of 4.
				if ( state[2]% 4 == 0) {
						final short imageOffset = (short) (14 + RandomUtil.nextInt(4) * 2);
					// Up to five tries for one ball. An overlapping ball is removed and the spawn
					// retried; the loop stops at the first ball that does not overlap or at a
					// failed spawn (-1).
					for (int count = 0; count < 5; count++) {
						final int index;
						// A 3% chance of kind 7 or 8 replaces the random kind, which is drawn once
						// per frame.
						if(RandomUtil.nextInt(100) < 3) {

							index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, 7 + RandomUtil.nextInt(2));

						} else {

							index = spawnBall(-1, imageOffset, 2, 2, RandomUtil.nextInt(2) * 300 - 30, RandomUtil.nextInt(380) - 30, 3, 2, 0, 30, kind);

						}
						if (index > -1 && findCollidingBall(index, sprites,null) > -1) {
							sprites[index].state = 0;
						} else {
							break;
						}
					}
				}
				state[2]--;
			}

		}

		this.updateSprites();

		if (advanceObjects(true) > 0) {
			// The penalty is 100 at difficulty 5 and grows by 25 per level below it.
			state[0] -= (100 + (5 - difficulty) * 25);
			state[4] = 0;
		}


		for (int i = 1; i < spriteCount; i++) {
			// The speed is capped at 20 at difficulty 5.
			if (sprites[i].state != 0 && Math.abs(sprites[i].x - 120) < 80 && sprites[i].speed < 6 + (24 - difficulty * 2)) {

				sprites[i].speed++;
			}
		}

		if (state[0] <= 0) {
			savedScore = state[1];
			if (bonusLevel == 0) {
				game.insertRecord(15, state[1]);
			}
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].state = 0;
			}
			GameCanvas.nextState = 88;
		} else {
			// The gauge drains 3 per frame while alive.
			state[0] = state[0] - 3;
		}

		// player sprite walks to one edge, pauses, then walks back
		if (sprites[0].speed == 1) {
			if (sprites[0].anim == 2 || sprites[0].anim == 6) {
				sprites[0].x += 4;

				if (sprites[0].anim != 6) {
					sprites[0].setAnim(6);
				}
				if (sprites[0].x > 224) {
					// The speed counts up from -21 to -1, a 20-frame pause, before walking left. A
					// speed of 0 never moves the sprite.
					sprites[0].speed = -21;
					sprites[0].setAnim(2);
				}
			}
		} else if (sprites[0].speed == -1) {
			if (sprites[0].anim == 2 || sprites[0].anim == 7) {
				sprites[0].x -= 4;
				if (sprites[0].anim != 7) {
					sprites[0].setAnim(7);
				}
				if (sprites[0].x < 26) {
					sprites[0].speed = 21;
					sprites[0].setAnim(2);
				}
			}
		} else {
			if (sprites[0].speed > 1)
				sprites[0].speed--;
			else if (sprites[0].speed < -1)
				sprites[0].speed++;
		}
	}

	private void drawBalloons(Graphics g) {
		// The background alternates between two images every 2 frames.
		if((GameCanvas.frameCounter % 4) / 2 == 0) {
			g.drawImage(images[0], 0, 0, 0);
		} else {
			g.drawImage(images[1], 0, 0, 0);
		}
	    Painter.setBounds(0, 0, 240, 320);



		if (state[4] > 1) {
	    	// The width is 89 px plus 12 per digit, centred. A combo of 12 gives x = (240-113)/2 =
	    	// 63.
	    	int x = (240-(59 + 30 + String.valueOf(state[4]).length() * 12)) / 2;
	    	if (state[5] > 0) {
	    		Painter.clipWithin(g, x, 45, 59, 18);
				g.drawImage(images[4], x, 27, 0);
				drawDigits(g, images[3], x + 75 + String.valueOf(state[4]).length() * 12 + 6, 45, state[4], 12, 15, true);
				state[5]--;
	    	} else {
		    	Painter.clipWithin(g, x, 45, 59, 18);
				if (GameCanvas.frameCounter % 2 == 0) {
					g.drawImage(images[4], x, 45, 0);
				} else {
					g.drawImage(images[4], x, 27, 0);
				}
				drawDigits(g, images[3], x + 75 + String.valueOf(state[4]).length() * 12 + 2, 45, state[4], 12, 15, true);
	    	}
		}

	    this.drawFrame(g, images[5], this.rects[0][0], this.rects[0][1], this.rects[0][2], this.rects[0][3]);

		for (int i = 1; i < spriteCount; i++) {
			if(sprites[i].state != 0) {
				sprites[i].draw(g, 0, 0);


				if(sprites[i].kind == 7) {

					int x = sprites[i].x - 16;
				    int y = sprites[i].y+4;
					Painter.clipWithin(g, x, y, 32, 24);
					g.drawImage(images[7], x, y, 0);

				} else if(sprites[i].kind == 8){
					int x = sprites[i].x - 16 - 128;
				    int y = sprites[i].y+4;
					Painter.clipWithin(g, sprites[i].x - 16, y, 32, 24);
					g.drawImage(images[7], x, y, 0);
				}
				drawDigits(g, digitFont2, sprites[i].x+4, sprites[i].y - 7, sprites[i].kind, 8, 11, true);

			}
		}

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].active != 0)
				effects[i].draw(g, 0, 0);
		}

		if ( GameCanvas.frameCounter % 2 == 0) {
		drawGauge(g, 0, 0, 240, state[0] / 10, state[1], true);
		} else {
			drawGauge(g, 0, 0, 240, state[0] / 10, state[1], false);
		}

		// The miss marker stays for state[3] frames, counted down while drawing.
		if(state[3]>0) {
			state[3]--;
			g.setClip(0, 0, 240, 320);
			g.drawImage(images[2], 112, 168, 0);
		}

		if (GameCanvas.nextState == -5 && requestedState == 62) {
			RandomUtil.drawSoftKey(g, game.icon1Image, 3);
		}

	}

	private void handleBalloonKey(int keyCode) {
		switch (keyCode) {
		// Direction keys and the right soft key are listed so they do not fall through to the answer.
		case 2:
			break;
		case 3:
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
			if(resolveMatch(keyCode - Canvas.KEY_NUM0)) {
				// A correct answer adds 160 at difficulty 5, capped at 1000, and shows the popup
				// for 4 frames.
				state[0] += 60 + difficulty * 20;
				state[5] = 4;
				if (state[0] > 1000) {
					state[0] = 1000;
				}
				sprites[0].setAnim(8);
			} else {
				// A wrong answer resets the combo, shows the miss marker for 3 frames and costs
				// 50.
				state[4] = 0;
				state[3] = 3;
				state[0] -= 50;
				sprites[0].setAnim(9);

			}
		}
	}


	public final void changeState() {
		// requestedState holds the requested state. Its init runs only when it differs from currentState,
		// which is then updated.
		if(this.requestedState == this.currentState) {
			return;
		}
		switch (this.requestedState) {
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
			this.initStageThree();
			break;
		case 50:
			this.initStageFour();
			break;
		case 51:
			this.startRun();
			break;
		case 52:
			this.startMatch();
			break;
		case 53:
			this.startChallenge();
			break;
		case 54:
			this.startLevel();
			break;
		case 55:
			this.startGame();
			break;
		case 56:
			this.startGridGame();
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
			this.resetGame();
			break;
		case 60:
			this.initLevel();
			break;
		case 61:
			this.startCards();
			break;
		case 62:
			this.startBalloons();
			break;
		default:
			break;
		}
		this.currentState = this.requestedState;
	}
	public final void updateState() {
		switch (this.currentState) {
		case 42: {
			this.updateGameOver();
			break;
		}
		case 45: {
			this.requestQuit();
			break;
		}
		case 46: {
			this.loadStageStep();
			break;
		}
		case 47: {
			this.updateStageOne();
			break;
		}
		case 48:{
			this.updateGame();
			break;
		}
		case 49:{
			this.updateStageThree();
			break;
		}
		case 50:{
			this.updateStageFour();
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
			this.updateFallingNumbers();
			break;
		}
		case 57:{
			this.tick();
			break;
		}
		case 58:{
			this.updateShuffle();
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
			this.updateCards();
			break;
		}
		case 62:{
			this.updateBalloons();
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
			this.drawGameOver(g);
			break;
		}
		case 45: {
			drawQuitScreen(g);
			break;
		}
		case 46: {
			this.drawLoadingScreen(g);
			break;
		}
		case 47: {
			this.drawScene(g);
			break;
		}
		case 48:{
			this.paintStageTwo(g);
			break;
		}
		case 49:{
			this.paintStageThree(g);
			break;
		}
		case 50:{
			this.paintStageFour(g);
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
			this.drawTower(g);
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
			this.drawSequence(g);
			break;
		}
		case 60:{
			this.drawLevel(g);
			break;
		}
		case 61:{
			this.drawCards(g);
			break;
		}
		case 62:{
			this.drawBalloons(g);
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
			this.handleGameOverKey(keyCode);
			break;
		}
		case 46: {
			this.endLoading();
			break;
		}
		case 47: {
			this.handleKeyPressOne(keyCode);
			break;
		}
		case 48:{
			this.handleKeyPressTwo(keyCode);
			break;
		}
		case 49: {
			this.handleKeyPressThree(keyCode);
			break;
		}
		case 50:{
			this.handleKeyPressMove(keyCode);
			break;
		}
		case 51:{
			this.handleKeyPressRise(keyCode);
			break;
		}
		case 52:{
			this.handleKeyPressDigit(keyCode);
			break;
		}
		case 53:{
			this.pressKey(keyCode);
			break;
		}
		case 54:{
			this.handleCursorKey(keyCode);
			break;
		}
		case 55:{
			this.handleKeyState(keyCode);
			break;
		}
		case 56:{
			this.handleTypedDigitKey(keyCode);
			break;
		}
		case 57:{
			this.handleArrowKey(keyCode);
			break;
		}
		case 58:{
			this.handleShuffleKey(keyCode);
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
			this.handleCardKey(keyCode);
			break;
		}
		case 62:{
			this.handleBalloonKey(keyCode);
			break;
		}
		}
	}

	/**
	 * These states ignore key releases.
	 */
	public final void onKeyReleased(int keyCode) {
		switch (this.currentState) {
		case 42:
			return;
		case 47: {
			this.onKeyReleasedOne(keyCode);
			break;
		}
		case 48:{
			this.onKeyReleasedTwo(keyCode);
			break;
		}
		case 49:
			return;
		case 50:{
			this.onKeyReleasedMove(keyCode);
			break;
		}
		case 51:{
			this.onKeyReleasedRise(keyCode);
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
			this.clearTypedDigit();
			break;
		}
		default: {
		}
		}
	}

	private void enterGameOver() {
        // finalScore holds the final score in this state.
        this.finalScore = this.savedScore;
        this.sparkleTimers = new byte[5];
        this.sparkleX = new int[5];
        this.sparkleY = new int[5];
        this.nameConfirmed = false;
        if (this.game.soundActive) {
            this.game.soundActive = false;
            GameCanvas.soundPlayer.stop();
            GameCanvas.soundPlayer.close();
        }
        // soundActive is always false here, so this depends only on musicLevel; it restarts track
        // 2 from the start on a loop.
        if (this.game.musicLevel > 0 && !this.game.soundActive) {
            this.game.soundActive = true;
            this.game.resetSound();
            GameCanvas.soundPlayer.load(2);
            GameCanvas.soundPlayer.setPosition(0L);
            GameCanvas.soundPlayer.play(-1);
        }
        this.tapKey = Canvas.KEY_NUM2;
        this.comboCount = -80;
        this.shownScore = 0;
        this.panelStyle = 1 + RandomUtil.nextInt(3);
        this.resultsPhase = 0;
        this.gameOverImage = GameCanvas.resourceLoader.loadImage(GameStrings.languageCodes[GameCanvas.languageIndex] + "_gameover");
        if (this.bonusLevel == 0) {
            this.bigMarker = GameCanvas.resourceLoader.loadImage("defen_bigxing");
            this.badgeImage = GameCanvas.resourceLoader.loadImage("defen_smallxing");
        } else {
            this.bigMarker = GameCanvas.resourceLoader.loadImage("defen_bigxing2");
            this.badgeImage = GameCanvas.resourceLoader.loadImage("defen_smallxing2");
        }
        this.backdropTopImage = GameCanvas.resourceLoader.loadImage("menubg9");
        this.backdropBottomImage = GameCanvas.resourceLoader.loadImage("menubg8");
        this.effectImage = GameCanvas.resourceLoader.loadImage("texiao10");
        // The last character of saveName is split off: the text before it is kept and that letter
        // becomes letterIndex, with 'A' as 0. caret counts that letter. An empty name leaves
        // letterIndex unchanged.
        this.inputText = (GameCanvas.saveName.length() > 1) ? GameCanvas.saveName.substring(0, GameCanvas.saveName.length() - 1) : "";
        this.caret = (byte)(1 + this.inputText.length());
        if (GameCanvas.saveName.length() > 0) {
            this.letterIndex = GameCanvas.saveName.charAt(GameCanvas.saveName.length() - 1) - 65;
        }
	}


    private void updateGameOver() {
        System.out.println("zongfen=" + finalScore);
        // resultsPhase is the phase counter. It holds at 200, 300 and 400 while waiting for a key, and
        // counts up otherwise, so panels that handleGameOverKey starts at 193 or 293 reach those holds
        // after 7 ticks.
        if (resultsPhase < 30) {
            resultsPhase++;
        } else if (resultsPhase > 39 && resultsPhase < 180) {
            resultsPhase++;
            comboCount = comboCount + 8;
            if (resultsPhase > 54) {
                // Bonus moves into the shown score by 231 per tick while above 1000, then by 31,
                // then the remainder. For example, 1100 takes one 231 step to 869, then 28 steps
                // of 31 to 1, then a final step of 1.
                if (savedScore > 1000) {
                    shownScore = shownScore + 231;
                    savedScore = savedScore - 231;
                } else if (savedScore >= 31) {
                    shownScore = shownScore + 31;
                    savedScore = savedScore - 31;
                } else {
                    shownScore = shownScore + savedScore;
                    savedScore = 0;
                }
            }
        } else if (resultsPhase == 200 || resultsPhase == 300 || resultsPhase == 400) {
            comboCount = comboCount + 8;
        } else if (resultsPhase < 38) {
            resultsPhase = 44;
        } else if (resultsPhase > 190) {
            comboCount = comboCount + 8;
            resultsPhase++;
        } else if (resultsPhase > 179) {
            comboCount = comboCount + 8;
        }
        if (cursor > 0) {
            cursor--;
        }
        if (comboCount > 20000) {
            comboCount = 1040;
        }
        // bounce offset for the highlighted menu entry
        if (pulseUp) {
            // bounceOffset swings between -3 and 3, since the direction flips only after passing 2 or
            // -2. The selected dialog label is shifted by it.
            bounceOffset++;
            if (bounceOffset > 2) {
                pulseUp = false;
            }
        } else {
            bounceOffset--;
            if (bounceOffset < -2) {
                pulseUp = true;
            }
        }
    }

    private void drawBackdrop(Graphics g, int xMove, int time) {
        g.setColor(10476030);
        g.fillRect(0 - xMove, 0, 240, 320);
        g.drawImage(backdropTopImage, 0 - xMove, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backdropBottomImage, 0 - xMove, 270, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.fillRect(0 - xMove, 95, 240, 5);
        g.fillRect(0 - xMove, 220, 240, 5);
        g.setColor(1554941);
        g.fillRect(0 - xMove, 100, 240, 120);
        g.setColor(0xffffff);
        g.fillRoundRect(80 - xMove, 85, 80, 24, 20, 20);
        g.setColor(14085366);
        g.fillRoundRect(82 - xMove, 87, 76, 20, 20, 20);
        g.setColor(16773686);
        g.fillRect(0 - xMove, 130, 240, 70);
        g.setClip(0 - xMove, 130, 240, 70);
        GameCanvas.drawPie(g, -30 - xMove, 100, 300, 130, 16758326, 20, 8, 17 * time);
        g.fillArc((240 / 2 - 24) - xMove, 130 + 11, 48, 48, 0, 360);
        g.setColor(16773686);
        g.fillArc((240 / 2 - 20) - xMove, 130 + 15, 40, 40, 0, 360);
        g.setColor(0xffffff);
        g.fillArc((240 / 2 - 16) - xMove, 130 + 19, 32, 32, 0, 360);
        int[] circleX = {6, 99, 192};
        for (int i = 0; i < 3; i++) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16758326);
            g.fillArc(circleX[i] - xMove, 203, 42, 42, 0, 360);
            g.setColor(16773686);
            g.fillArc(circleX[i] + 3 - xMove, 206, 36, 36, 0, 360);
            g.setClip(circleX[i] - xMove + 13, 205, 16, 16);
            // Badge frames are 16 pixels wide, and circle i shows frame 2 - i through the 16x16
            // clip.
            g.drawImage(badgeImage, circleX[i] - xMove + 13 - 16 * (2 - i), 205, 0);
            drawDigits(g, digitFont2, 21 + circleX[i] - xMove + String.valueOf(GameCanvas.playerStats[15 + levelIndex][i]).length() * 4, 224,
                    GameCanvas.playerStats[15 + levelIndex][i], 8, 11, false);
        }
        // drawDigits aligns to the right edge, so adding half a digit width per character (6 for
        // width 12) centres the number on x 120. The badge counts below use 4 for width 8,
        // centring each on its circle at circleX + 21.
        drawDigits(g, number4Image, 120 + String.valueOf(shownScore).length() * 6 - xMove, 90, shownScore, 12, 15, false);
        Painter.clipWithin(g, 108 - xMove, 146, 24, 38, Painter.clipBounds[0], Painter.clipBounds[1], Painter.clipBounds[2], Painter.clipBounds[3]);
        // While cursor counts down, only the backdrop is drawn, without the marker or sparkles.
        if (cursor > 0) {
            return;
        }
        if (getRating(levelIndex, shownScore) == -1) {
            g.drawImage(bigMarker, -180 - xMove, 146, 0);
            return;
        }
        // bigMarker is a strip of 24-pixel frames with four animation frames per rating, advancing
        // every two ticks. Frame rating * 4 + (frameCounter % 8) / 2 is moved under the clip at x
        // 108. The unrated draw at -180 shows frame 12, the one after the rating frames.
        g.drawImage(bigMarker, 108 - ((getRating(levelIndex, shownScore) * 4 + (GameCanvas.frameCounter % 8) / 2) * 24), 146, 0);
        // Better ratings get more sparkles, 3 to 5, so sparkleTimers, sparkleX and sparkleY need at least
        // five entries. Each sparkle starts at 10 with a 30% chance per tick. It shows frame 0 at
        // 10 and 8 and frame 1 at 9 (strip shifted 16 left), then stays hidden until it counts
        // down to 0. Positions fall in x 100..123 and y 138..175.
        for (int i = 0; i < getRating(levelIndex, shownScore) + 3; i++) {
            if (sparkleTimers[i] < 1) {
                if (RandomUtil.nextInt(100) < 30) {
                    sparkleTimers[i] = 10;
                    sparkleX[i] = 100 + RandomUtil.nextInt(24);
                    sparkleY[i] = 130 + 8 + RandomUtil.nextInt(38);
                }
            } else if (sparkleTimers[i] == 9) {
                Painter.clipWithin(g, sparkleX[i], sparkleY[i], 16, 16);
                g.drawImage(effectImage, sparkleX[i] - 16, sparkleY[i], 0);
                sparkleTimers[i]--;
            } else if (sparkleTimers[i] == 10 || sparkleTimers[i] == 8) {
                Painter.clipWithin(g, sparkleX[i], sparkleY[i], 16, 16);
                g.drawImage(effectImage, sparkleX[i], sparkleY[i], 0);
                sparkleTimers[i]--;
            } else {
                sparkleTimers[i]--;
            }
        }
        if (getRating(levelIndex, shownScore) == 2) {
            g.setClip(0, 0, 240, 320);
            // Finished particles are cleared before new ones spawn, which frees their slots.
            for (int i = 0; i < game.particles.length; i++) {
                if (game.particles[i] != null && GameCanvas.updateParticles(game.particles[i])) {
                    game.particles[i] = null;
                }
            }
            if (GameCanvas.frameCounter % 7 == 0 && RandomUtil.nextInt(100) < 60) {
                game.spawnParticles(-1, 20, RandomUtil.nextInt(240), -50, 24, 24, 80);
            }
            for (int i = 0; i < game.particles.length; i++) {
                // The colour is picked again for each particle every frame, so particles flicker.
                int[] colors = {16721046, 681673, 1684480};
                if (game.particles[i] != null) {
                    GameCanvas.drawParticles(g, game.particles[i], colors[RandomUtil.nextInt(3)], -1, 5, false);
                }
            }
        }
    }

    private void drawGameOver(Graphics g) {
        if (resultsPhase < 9) {
            drawScreenByIndex(g, levelIndex);
            // The top half of gameOverImage slides in from the left and the bottom half from the
            // right, 25 pixels per tick: offset 200 at resultsPhase 0, and 0 at 8. Both draws place
            // the whole image, and the clip selects the half.
            g.setClip((240 - gameOverImage.getWidth()) / 2 - (8 - resultsPhase) * 25, 150, gameOverImage.getWidth(), gameOverImage.getHeight() / 2);
            g.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2 - (8 - resultsPhase) * 25, 150, Graphics.TOP | Graphics.LEFT);
            g.setClip((240 - gameOverImage.getWidth()) / 2 + (8 - resultsPhase) * 25, 150 + gameOverImage.getHeight() / 2, gameOverImage.getWidth(), gameOverImage.getHeight() / 2);
            g.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2 + (8 - resultsPhase) * 25, 150, Graphics.TOP | Graphics.LEFT);
        } else if (resultsPhase < 22) {
            drawScreenByIndex(g, levelIndex);
            g.setClip((240 - gameOverImage.getWidth()) / 2, 150, gameOverImage.getWidth(), gameOverImage.getHeight());
            g.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2, 150, Graphics.TOP | Graphics.LEFT);
        } else if (resultsPhase < 30) {
            drawScreenByIndex(g, levelIndex);
            g.setClip((240 - gameOverImage.getWidth()) / 2, 150, gameOverImage.getWidth(), gameOverImage.getHeight());
            g.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2, 150, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            // The backdrop slides in from the right over the level picture: xMove is 280 at 22, 40
            // at 28 and 0 at 29.
            drawBackdrop(g, 240 * (29 - resultsPhase) / 6, 0);
        }
        if (resultsPhase > 44) {
            drawBackdrop(g, 0, GameCanvas.frameCounter);
            Painter.setBounds(0, 0, 240, 320);
            Painter.clipWithin(g, 0, 0, 240, 320);
            if (resultsPhase >= 293 && resultsPhase <= 300) {
                // The panel's opening frame, resultsPhase - 293, runs from 0 to 7, and updateGameOver
                // holds at 300.
                RandomUtil.drawPanelTransition(g, game.uiImage, 10, 120, 220, 80, resultsPhase - 293, 7, panelStyle);
                g.setColor(16777215);
                ImageDrawer.drawText(g, GameStrings.enterNameText, 120, 140, Graphics.HCENTER | Graphics.TOP);
                // caret is 1-based. Characters before caret - 1 are drawn plain, the letter being
                // chosen sits at caret - 1, and the text from caret onward follows it, so the
                // character it replaces is not drawn twice. The underline blinks on every other
                // frame.
                GameCanvas.smallFont.drawString(g, inputText.substring(0, caret - 1), 100, 172, 0);
                g.setColor(3702218);
                if (GameCanvas.frameCounter % 2 == 0) {
                    g.drawLine(100 + GameCanvas.smallFont.stringWidth(inputText.substring(0, caret - 1)), 172 + GameCanvas.smallFont.fontHeight(), 100 + GameCanvas.smallFont.stringWidth(inputText.substring(0, caret - 1))
                            + GameCanvas.smallFont.stringWidth(String.valueOf(GameStrings.letterChars[letterIndex])), 172 + GameCanvas.smallFont.fontHeight());
                }
                g.setColor(16765205);
                GameCanvas.smallFont.drawString(g, String.valueOf(GameStrings.letterChars[letterIndex]), 100
                        + GameCanvas.smallFont.stringWidth(inputText.substring(0, caret - 1)), 172, 0);
                if (caret - 1 < inputText.length()) {
                    GameCanvas.smallFont.drawString(g, inputText.substring(caret), 100 + GameCanvas.smallFont.stringWidth(inputText.substring(0, caret - 1))
                            + GameCanvas.smallFont.stringWidth(String.valueOf(GameStrings.letterChars[letterIndex])), 172, 0);
                }
                RandomUtil.drawSoftKey(g, game.icon1Image, 2);
            } else if (resultsPhase == 400) {
                RandomUtil.drawPanelTransition(g, game.uiImage, 10, 120, 220, 95, 7, 7, panelStyle);
                g.setColor(3702218);
                GameCanvas.smallFont.drawString(g, inputText, 120, 130, Graphics.HCENTER | Graphics.TOP);
                // The underline spans the name centred on x 120, which assumes every character is
                // charWidth wide.
                g.drawLine(120 - inputText.length() * GameCanvas.smallFont.charWidth / 2, 120 + GameCanvas.smallFont.fontHeight(), 120 + inputText.length() * GameCanvas.smallFont.charWidth / 2, 120 + GameCanvas.smallFont.fontHeight());
                byte extraOffset1 = 0;
                byte extraOffset2 = 0;
                game.drawArrow(g, 80, 159 + (firstChoice ? 0 : 28), 1, true);
                g.setClip(0, 0, 240, 320);
                if (firstChoice) {
                    extraOffset1 = bounceOffset;
                } else {
                    extraOffset2 = bounceOffset;
                }
                ImageDrawer.drawText(g, GameStrings.confirmText, 120, 159 + extraOffset1, Graphics.HCENTER | Graphics.TOP);
                ImageDrawer.drawText(g, GameStrings.cancelText, 120, 179 + extraOffset2 + 8, Graphics.HCENTER | Graphics.TOP);
                RandomUtil.drawSoftKey(g, game.icon1Image, 2);
            } else if (resultsPhase >= 190) {
                RandomUtil.drawPanelTransition(g, game.uiImage, 10, 120, 220, 100, resultsPhase - 193, 7, panelStyle);
                ImageDrawer.drawText(g, GameStrings.continueText, 120, 130, Graphics.HCENTER | Graphics.TOP);
                g.setColor(5350911);
                byte extraOffset1 = 0;
                byte extraOffset2 = 0;
                // The arrow and bounce appear only once the panel is fully open at 200. The arrow
                // sits 55 pixels left of the selected label's left edge.
                if (resultsPhase - 193 == 7) {
                    game.drawArrow(g, 120 - (firstChoice ? GameStrings.playAgainPromptText.length() * GameCanvas.smallFont.charWidth / 2 : GameStrings.mapLabel.length() * GameCanvas.smallFont.charWidth / 2) - 15
                            - 40, 159 + (firstChoice ? 0 : 28), 1, true);
                    g.setClip(0, 0, 240, 320);
                    if (firstChoice) {
                        extraOffset1 = bounceOffset;
                    } else {
                        extraOffset2 = bounceOffset;
                    }
                }
                ImageDrawer.drawText(g, GameStrings.playAgainPromptText, 120, 159 + extraOffset1, Graphics.HCENTER | Graphics.TOP);
                ImageDrawer.drawText(g, GameStrings.mapLabel, 120, 179 + extraOffset2 + 8, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (resultsPhase > 53) {
            RandomUtil.drawSoftKey(g, game.icon1Image, 1);
            for (int i = 0; i < game.slotOrder.length; i++) {
                // This is the same test as at the top of handleGameOverKey, where key 3 then moves to
                // state 99, so the two must change together. The slot index (selectedArea -
                // 1) * 2 + selectedSlot fills a four-column table: 5 gives row 1, column 1. Only
                // indices below 14 qualify.
                if (game.slotOrder[i] - 15 == levelIndex && GameCanvas.countChapterTier(0, i) == 0 && GameCanvas.countChapterTier(1, i) < 2) {
                    game.selectedRow = (byte) (((game.selectedArea - 1) * 2 + game.selectedSlot) / 4);
                    game.selectedCol = (byte) (((game.selectedArea - 1) * 2 + game.selectedSlot) % 4);
                    if (finalScore < GameCanvas.playerStats[LevelTable.stageGrid[game.selectedRow][game.selectedCol] - 1 + 16][1]) {
                        if ((game.selectedArea - 1) * 2 + game.selectedSlot < 14 && resultsPhase < 293) {
                            if (cachedImage == null) {
                                // The image is loaded on first use and then kept.
                                cachedImage = GameCanvas.resourceLoader.loadImage("shengji");
                            }
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(cachedImage, 240 - cachedImage.getWidth(), 320 - cachedImage.getHeight(), 0);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * An index at the end appends instead of replacing, because the second substring throws and
     * the suffix stays empty: ("AB", 'C', 2) gives "ABC", and ("AB", 'C', 0) gives "CB". Past the
     * end, both parts stay empty and only the new character is returned.
     */
    private static String replaceCharAt(String oldString, char newChar, int index) {
        String prefix = "";
        String suffix = "";
        try {
            if (index != 0) {
                prefix = oldString.substring(0, index);
            }
            suffix = oldString.substring(index + 1);
        } catch (Exception e) {

        }
        return prefix + newChar + suffix;
    }

    private void handleGameOverKey(int keyCode) {
        for (int i = 0; i < game.slotOrder.length; i++) {
            if (game.slotOrder[i] - 15 == levelIndex && GameCanvas.countChapterTier(0, i) == 0 && GameCanvas.countChapterTier(1, i) < 2) {
                game.selectedRow = (byte) (((game.selectedArea - 1) * 2 + game.selectedSlot) / 4);
                game.selectedCol = (byte) (((game.selectedArea - 1) * 2 + game.selectedSlot) % 4);
                if (finalScore < GameCanvas.playerStats[LevelTable.stageGrid[game.selectedRow][game.selectedCol] - 1 + 16][1]) {
                    // Not in name entry (293..300) or its confirm (400), where key 3 goes back.
                    if ((game.selectedArea - 1) * 2 + game.selectedSlot < 14 && resultsPhase < 293) {
                        switch (keyCode) {
                            case 3:
                                resumed = false;
                                GameCanvas.inBattle = false;
                                GameCanvas.nextState = 99;
                                return;
                        }
                    }
                }
            }
        }
        if (resultsPhase == 300) {
            // name entry
            switch (keyCode) {
                case 3:
                    if (inputText.length() > 1) {
                        // letterIndex is taken as char - 'A', which assumes letterChars[i] is 'A'
                        // + i. Backspace moves the last character back under the caret for
                        // editing.
                        letterIndex = inputText.charAt(inputText.length() - 1) - 65;
                        caret = (byte) inputText.length();
                        inputText = inputText.substring(0, inputText.length() - 1);
                        tapKey = 0;
                    } else if (inputText.length() == 1) {
                        letterIndex = inputText.charAt(0) - 65;
                        caret = 1;
                        inputText = "";
                        tapKey = Canvas.KEY_NUM2;
                    }
                    return;
                case 2:
                    if (letterIndex > 0) {
                        letterIndex--;
                    }
                    return;
                case 8:
                    if (letterIndex < GameStrings.letterChars.length - 1) {
                        letterIndex++;
                    }
                    tapKey = 0;
                    return;
                case 4:
                    if (caret > 1) {
                        inputText = replaceCharAt(inputText, GameStrings.letterChars[letterIndex], caret - 1);
                        caret--;
                    }
                    if (inputText.length() > 0) {
                        letterIndex = inputText.charAt(caret - 1) - 65;
                    }
                    return;
                case 5:
                case 6:
                    // caret stops at 5, which bounds the name length.
                    if (caret < 5) {
                        if (caret >= inputText.length()) {
                            if (caret == inputText.length()) {

                            } else {
                                inputText = inputText + GameStrings.letterChars[letterIndex];
                            }
                            caret++;
                            letterIndex = 0;
                            tapKey = Canvas.KEY_NUM2;
                        } else {
                            inputText = replaceCharAt(inputText, GameStrings.letterChars[letterIndex], caret - 1);
                            letterIndex = inputText.charAt(caret) - 65;
                            caret++;
                            if (caret == inputText.length()) {
                                if (inputText.length() > 1) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                } else {
                                    inputText = "";
                                }
                            }
                        }
                    }
                    return;
                case 10:
                    if (caret >= inputText.length()) {
                        inputText = inputText + GameStrings.letterChars[letterIndex];
                        caret++;
                        letterIndex = 0;
                    } else {
                        inputText = replaceCharAt(inputText, GameStrings.letterChars[letterIndex], caret - 1);
                        letterIndex = inputText.charAt(caret) - 65;
                        caret++;
                    }
                    firstChoice = true;
                    // Committing the pending letter opens the confirm dialog with the first choice
                    // selected.
                    resultsPhase = 400;
                    return;
                // multi-tap letter keys: repeated presses cycle through the letters of one key
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                    // tapKey holds the last multi-tap key. Pressing a different key restarts at
                    // that key's first letter.
                    if (tapKey != keyCode) {
                        letterIndex = -1;
                    }
                    tapKey = keyCode;
                    // Keys '2' to '6' each own three indices starting at (key - '2') * 3. A fresh
                    // press gives the first one, so '3' gives 3, then 4, 5 and 3 again on repeats.
                    // This works because each base is a multiple of 3, so (letterIndex + 1) % 3 is
                    // the offset within the key.
                    letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + (letterIndex + 1) % 3;
                    return;
                case Canvas.KEY_NUM7:
                    if (tapKey != keyCode) {
                        letterIndex = -1;
                    }
                    tapKey = keyCode;
                    // Java's % keeps the sign of the dividend, so a fresh press (letterIndex -1)
                    // gives 15 + (-15 % 4) = 12, which is below this key's range. The clamp below
                    // lifts it to 15. Key '7' cycles through the four indices 15..18.
                    letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + (letterIndex + 1 - (keyCode - Canvas.KEY_NUM2) * 3) % 4;
                    if (letterIndex < (keyCode - Canvas.KEY_NUM2) * 3) {
                        letterIndex = (keyCode - Canvas.KEY_NUM2) * 3;
                    }
                    return;
                case Canvas.KEY_NUM8:
                    if (tapKey != keyCode) {
                        letterIndex = -1;
                    }
                    tapKey = keyCode;
                    // Key '8' starts one index later, after the four letters of '7', and cycles
                    // 19..21. The clamp again catches the negative remainder of a fresh press.
                    letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + 1 + (letterIndex + 1 - ((keyCode - Canvas.KEY_NUM2) * 3 + 1)) % 3;
                    if (letterIndex < (keyCode - Canvas.KEY_NUM2) * 3 + 1) {
                        letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + 1;
                    }
                    return;
                case Canvas.KEY_NUM9:
                    if (tapKey != keyCode) {
                        letterIndex = -1;
                    }
                    tapKey = keyCode;
                    // Key '9' cycles four indices, 22..25.
                    letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + 1 + (letterIndex + 1 - ((keyCode - Canvas.KEY_NUM2) * 3 + 1)) % 4;
                    if (letterIndex < (keyCode - Canvas.KEY_NUM2) * 3 + 1) {
                        letterIndex = (keyCode - Canvas.KEY_NUM2) * 3 + 1;
                    }
                    return;
            }
        } else if (resultsPhase == 400) {
            switch (keyCode) {
                case 2:
                case 8:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    firstChoice = !firstChoice;
                    return;
                case 5:
                case 10:
                case Canvas.KEY_NUM5:
                    if (firstChoice) {
                        nameConfirmed = true;
                        // Confirm returns to the fully open continue panel with nameConfirmed set, so
                        // the next confirm there saves the name.
                        resultsPhase = 200;
                    } else {
                        resultsPhase = 300;
                        if (inputText.length() > 1) {
                            letterIndex = inputText.charAt(inputText.length() - 1) - 65;
                            caret = (byte) inputText.length();
                            inputText = inputText.substring(0, inputText.length() - 1);
                        } else if (inputText.length() == 1) {
                            letterIndex = inputText.charAt(0) - 65;
                            caret = 1;
                            inputText = "";
                        }
                    }
                    return;
                case 3:
                    resultsPhase = 300;
                    if (inputText.length() > 1) {
                        letterIndex = inputText.charAt(inputText.length() - 1) - 65;
                        caret = (byte) inputText.length();
                        inputText = inputText.substring(0, inputText.length() - 1);
                    } else if (inputText.length() == 1) {
                        letterIndex = inputText.charAt(0) - 65;
                        caret = 1;
                        inputText = "";
                    }
                    return;
            }
        } else if (resultsPhase >= 53) {
            switch (keyCode) {
                case 2:
                case 8:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    if (resultsPhase == 200) {
                        firstChoice = !firstChoice;
                    }
                    return;
                case 5:
                case 10:
                case Canvas.KEY_NUM5:
                    // A confirm while the bonus is still counting adds the rest at once. Only the
                    // next confirm acts on the panel.
                    if (savedScore != 0) {
                        shownScore = shownScore + savedScore;
                        savedScore = 0;
                    } else {
                        if (resultsPhase == 200) {
                            if (firstChoice) {
                                // requestedState uses the same 46 + level numbering as drawScreenByIndex.
                                requestedState = 46 + levelIndex;
                            } else {
                                GameCanvas.nextState = -17;
                                GameCanvas.inBattle = false;
                            }
                            Painter.setBounds(0, 0, 240, 320);

                            if (nameConfirmed) {
                                // ownerNames[levelIndex - 1] is ordered best rating first. Rating
                                // 2 moves entries 1 and 0 down to 2 and 1 and writes slot 0.
                                // Rating 0 moves nothing and overwrites slot 2. nameConfirmed is only
                                // set from the confirm dialog, which is reached only with a rating
                                // of at least 0, so the index stays within 0..2.
                                for (int i = 2; i > 2 - getRating(levelIndex, shownScore); i--) {
                                    GameCanvas.ownerNames[levelIndex - 1][i] = GameCanvas.ownerNames[levelIndex - 1][i - 1];
                                }
                                GameCanvas.ownerNames[levelIndex - 1][2 - getRating(levelIndex, shownScore)] = inputText;
                                GameCanvas.saveName = inputText;
                                game.saveSlot(1);
                                game.insertRecord(levelIndex + 15, shownScore);
                            }
                            // Images and sparkle arrays are released on leaving, so drawBackdrop
                            // must not run after this.
                            bigMarker = null;
                            gameOverImage = null;
                            badgeImage = null;
                            backdropTopImage = null;
                            backdropBottomImage = null;
                            effectImage = null;
                            sparkleTimers = null;
                            sparkleX = null;
                            sparkleY = null;
                            if (game.soundActive) {
                                game.soundActive = false;
                                GameCanvas.soundPlayer.stop();
                                GameCanvas.soundPlayer.close();
                            }
                        } else if (bonusLevel != 0 && getRating(levelIndex, shownScore) > -1) {
                            // A rated bonus stage goes to name entry. Starting at 293 opens the
                            // panel over 7 ticks to 300.
                            if (resultsPhase < 293) {
                                resultsPhase = 293;
                            }
                            return;
                        } else {
                            // Otherwise the continue panel opens from 193 and stops at 200 with
                            // the first option selected.
                            if (resultsPhase < 193) {
                                resultsPhase = 193;
                            }
                            firstChoice = true;
                        }
                    }
                    return;
            }
        }
    }

    private void drawScreenByIndex(Graphics g, int index) {
        // levelIndex 1..16 selects level 1..16. Any other value draws nothing.
        switch (index + 46) {
            case 47:
                drawScene(g);
                return;
            case 48:
                paintStageTwo(g);
                return;
            case 49:
                paintStageThree(g);
                return;
            case 50:
                paintStageFour(g);
                return;
            case 51:
                renderScene(g);
                return;
            case 52:
                drawStage(g);
                return;
            case 53:
                paintBoard(g);
                return;
            case 54:
                paintPlaying(g);
                return;
            case 55:
                drawTower(g);
                return;
            case 56:
                drawBoard(g);
                return;
            case 57:
                paintFrame(g);
                return;
            case 58:
                drawRound(g);
                return;
            case 59:
                drawSequence(g);
                return;
            case 60:
                drawLevel(g);
                return;
            case 61:
                drawCards(g);
                return;
            case 62:
                drawBalloons(g);
                break;
            default:
                break;
        }
    }

    private static void requestQuit() {
        GameCanvas.inBattle = false;
        GameCanvas.nextState = -4;
    }

    private static void drawQuitScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16711680);
        ImageDrawer.drawText(g, "QuitGame", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // Moves the actor up to `step` pixels towards the target, split between the axes;
    // returns false once the target is reached.
    private static boolean moveTowards(Sprite actor, int targetX, int targetY, int step) {
        if (actor.x == targetX && actor.y == targetY) {
            return false;
        }
        // Splits step in proportion to |dy| over the Manhattan distance. The denominator is never
        // zero, because equal positions returned above. Integer division rounds stepY down, so any
        // remainder goes to x: dx 30, dy 10, step 8 gives stepY 2 and stepX 6. Both parts are then
        // clamped, so the actor never overshoots.
        int stepY = Math.abs(targetY - actor.y) * step / (Math.abs(targetX - actor.x) + Math.abs(targetY - actor.y));
        int stepX;
        if ((stepX = step - stepY) > Math.abs(actor.x - targetX)) {
            stepX = Math.abs(actor.x - targetX);
        }
        if (stepY > Math.abs(actor.y - targetY)) {
            stepY = Math.abs(actor.y - targetY);
        }
        if (actor.x > targetX) {
            actor.x -= stepX;
        } else if (actor.x < targetX) {
            actor.x += stepX;
        }
        if (actor.y > targetY) {
            actor.y -= stepY;
        } else if (actor.y < targetY) {
            actor.y += stepY;
        }
        if (actor.x == targetX && actor.y == targetY) {
            return false;
        }
        return true;
    }

    public static int getRating(int level, int score) {
        // Thresholds in playerStats[level + 15] run best first: column 0 gives rating 2, column 2
        // gives rating 0, and a score below all of them gives -1.
        if (score >= GameCanvas.playerStats[level + 15][0]) {
            return 2;
        }
        if (score >= GameCanvas.playerStats[level + 15][1]) {
            return 1;
        }
        if (score >= GameCanvas.playerStats[level + 15][2]) {
            return 0;
        }
        return -1;
    }

    /**
     * This reverses getRating's column order, so rating 2 reads column 0.
     */
    private static int getTargetScore(int level, int rating) {
        switch (rating) {
            case 0:
                return LevelTable.thresholds[level - 1][2];
            case 1:
                return LevelTable.thresholds[level - 1][1];
            case 2:
                return LevelTable.thresholds[level - 1][0];
            default:
                return 0;
        }
    }

    // Draws `value` right-aligned so that it ends at `right`, using a strip image of the digits 0-9.
    public static void drawDigits(Graphics g, Image digits, int right, int y, int value, int digitWidth, int digitHeight, boolean clipInBounds) {
        int divisor = 1;
        // Zero needs its own path because the loop below draws nothing for it. Negative values
        // draw nothing at all.
        if (value == 0) {
            if (!clipInBounds) {
                g.setClip(right - digitWidth, y, digitWidth, digitHeight);
            } else {
                Painter.clipWithin(g, right - digitWidth, y, digitWidth, digitHeight, Painter.clipBounds[0], Painter.clipBounds[1], Painter.clipBounds[2], Painter.clipBounds[3]);
            }
            g.drawImage(digits, right - digitWidth, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int place = 0;
        while (value / divisor > 0) {
            if (!clipInBounds) {
                g.setClip(right - (place + 1) * digitWidth, y, digitWidth, digitHeight);
            } else {
                Painter.clipWithin(g, right - (place + 1) * digitWidth, y, digitWidth, digitHeight, Painter.clipBounds[0], Painter.clipBounds[1], Painter.clipBounds[2], Painter.clipBounds[3]);
            }
            // The strip holds glyphs 0-9 side by side. Shifting it left by digit * digitWidth puts
            // that glyph under the one-digit clip. For 305 with right 100 and width 12, the 5 is
            // clipped at x 88 and the strip is drawn at 28.
            g.drawImage(digits, right - (place + 1) * digitWidth - value / divisor % 10 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            divisor *= 10;
            place++;
        }
    }
    public byte caret;

}
