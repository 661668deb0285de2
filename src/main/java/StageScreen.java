import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 关卡游戏场景类
public final class StageScreen {
	public GameCanvas canvas;
	public int lastKey;
	public int currentState;
	public int level;
	public boolean resumed = false;
	public int difficulty = 5;
	public Image digitFont;
	public Image overlayImage;
	public Image backgroundImage;
	public Image gaugeStartImage;
	public Image digitFont2;
	public Image number2Image;
	public Image bgImage;
	public Image bonusImage;
	public Image bigMarker;
	public Image cursorImage;
	public Image backImage;
	public Image badgeImage;
	public byte phase = 0;
	public static int levelIndex = 0;
	public static int bonusLevel = 0;
	public Painter hud;
	public Sprite[] sprites;
	public Shooter[] effects;
	public byte effectCount = 0;
	public byte spriteCount = 0;
	public short[] offsets;
	public Image[] images;
	public String[] labels;
	public int[] state;
	public int[][] rects;
	public int[][] grids;
	public short[][] grid;
	public boolean active = true;
	public boolean finished = false;
	public int comboCount = 0;
	public int savedScore = 0;
	public int elapsed = 0;
	public int elapsed2 = 0;
	public int colorTheme = 1;
	public int letterIndex = 0;
	public int combo = 0;
	public byte cursor = 0;
	public byte pending;
	public byte[] flags;
	public int[] timers;
	public int[] counters;
	public byte cursor2 = 0;
	public boolean pulseUp = false;
	public String inputText = "";
	public Image hintImage;
	public Image glowImage;
	public Image effectImage;
	private int spawnCooldown = 0;
	private Image cachedImage;

	public StageScreen(GameCanvas gc) {
		canvas = gc;

		digitFont = GameCanvas.resourceLoader.loadImage("xuecao_number");
		overlayImage = GameCanvas.resourceLoader.loadImage("xuecao_1");
		gaugeStartImage = GameCanvas.resourceLoader.loadImage("xuecao_6");
		digitFont2 = GameCanvas.resourceLoader.loadImage("number1");
		number2Image = GameCanvas.resourceLoader.loadImage("number2");

		bgImage = GameCanvas.resourceLoader.loadImage("number4");

		reset();
	}

	public final void reset() {
		currentState = -1;
		lastKey = 46;
	}

	// 发射特效
	private void fireShooter(int txt, int x, int y, int sprIndex, int delay) {
		// Uses the first idle effect. When all effectCount slots are busy, the effect is dropped.
		// effects must already exist from phase 19.
		for (int n = 0; n < effectCount; n++) {
			if (effects[n].active == 0) {
				effects[n].fire(txt, x, y, sprIndex, delay);
				return;
			}
		}
	}

	// 发射交互sprite特效
	private void fireShooterSprite(short fridx, int sprIndex, int x, int y) {
		// Same first-idle rule as fireShooter.
		for (int n = 0; n < effectCount; n++) {
			if (effects[n].active == 0) {
				effects[n].fireSprite(fridx, sprIndex, x, y);
				return;
			}
		}
	}

	private void enterStage() {
		if (canvas.soundActive) {
			canvas.soundActive = false;
			GameCanvas.soundPlayer.stopAll();
			GameCanvas.soundPlayer.releaseAll();
		}

		// Resetting phase restarts loadStageStep from table selection. Frame waiting stays off
		// until phase 20.
		phase = 0;
		canvas.skipFrameWait = true;
		hud = new Painter();

		if (bonusLevel == 0) {
			bigMarker = GameCanvas.resourceLoader.loadImage("defen_bigxing");// 大星星
		} else {
			bigMarker = GameCanvas.resourceLoader.loadImage(GameStrings.languageCodes[GameCanvas.gameIndex] + "_highscore");
		}
		cursorImage = GameCanvas.resourceLoader.loadImage(GameStrings.languageCodes[GameCanvas.gameIndex] + "_press");// press
		// badgeImage is kept across stages while set; finishStage clears it, so the next entry
		// reloads it.
		if (badgeImage == null) {
			badgeImage = GameCanvas.resourceLoader.loadImage("defen_smallxing2");// 小星星
		}

		backgroundImage = GameCanvas.resourceLoader.loadImage("xuecao_2");
	}

	/**
	 * Each call does one loading step, so the work spreads over frames and drawHud's bar can
	 * advance. Phase 0 picks the stage tables, 1–2 load images, 3–16 set up hud, 17 does nothing,
	 * 18 builds sprites, 19 builds effects and 20 ends.
	 */
	private void loadStageStep() {
		if (phase == 0) {
			// 每个关卡的资源
			switch (levelIndex) {
			case 1:
				offsets = new short[] { 3, 4, 5, 6, 7, 8, 9, 57, 58, 59, 60, 61 };
				labels = new String[] { "bg1", "png_zhuqian", "sprite_shuiguo2", "houzi2", "bg1_2" };
				spriteCount = 30;
				effectCount = 15;
				level = 47;
				Painter.setViewport(0, 37, 240, 283);
				state = new int[20];
				state[0] = 34;
				state[1] = 30;
				state[2] = 6;
				state[3] = 3;
				state[4] = 250;
				break;
			case 2:
				offsets = new short[] { 0, 3, 10, 11, 12, 13, 57, 58, 59, 60 };
				labels = new String[] { "bg2", "qipao", "bg2_2" };
				spriteCount = 15;
				effectCount = 5;
				level = 48;
				Painter.setViewport(0, 0, 240, 320);
				grids = new int[][] { { 10 }, { 11 } };
				state = new int[5];
				state[3] = 1000;
				break;
			case 3:
				offsets = new short[] { 0, 1, 2, 3 };
				labels = new String[] { "bg3", "", "bg3_2", "number4", GameStrings.languageCodes[GameCanvas.gameIndex] + "_combo", "x",
						"liwu", "jiguang" };
				spriteCount = 15;
				effectCount = 5;
				level = 49;
				grids = new int[][] { { 1 }, { 2 } };
				// grids[n] lists the frames accepted inside rects[n]. resolveMatch needs at least
				// as many grids rows as rects rows.
				rects = new int[][] { { 29, 73, 104, 8 }, { 29, 106, 104, 8 } };
				state = new int[9];
				state[0] = 1000;
				break;
			case 4:
				offsets = new short[] { 0, 3, 42, 43, 36 };
				labels = new String[] { "bg4", "haitun", "bg4_2" };
				spriteCount = 30;
				effectCount = 5;
				level = 50;
				Painter.setViewport(0, 0, 240, 320);
				state = new int[14];
				break;
			case 5:
				offsets = new short[] { 33, 3, 29, 30, 31, 32, 60, 62 };
				labels = new String[] { "bg5", "", "bg5_2", "liwu", "qipao" };
				spriteCount = 25;
				effectCount = 10;
				level = 51;
				Painter.setViewport(0, 0, 240, 320);
				grids = new int[][] { { 30, 31, 32 }, { 33, 62 } };
				state = new int[8];
				state[3] = 1000;
				break;
			case 6:
				offsets = new short[] { 36, 3 };
				labels = new String[] { "bg6", "yazi_qi", "bg6_2", "x" };
				spriteCount = 5;
				effectCount = 3;
				level = 52;
				Painter.setViewport(0, 0, 240, 320);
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
				offsets = new short[] { 3, 29, 34, 35, 3, 58, 60 };
				labels = new String[] { "bg7", "", "bg7_2", "qipao" };
				spriteCount = 25;
				effectCount = 5;
				level = 53;
				Painter.setViewport(0, 0, 240, 320);
				grids = new int[][] { new int[0], { 34, 35 } };
				state = new int[13];
				state[9] = 5;
				state[12] = 1000;
				break;
			case 8:
				offsets = new short[] { 3, 36 };
				labels = new String[] { "bg8", "yazi", "bg8_2", "kuang", "x" };
				spriteCount = 16;
				effectCount = 6;
				level = 54;
				Painter.setViewport(0, 0, 240, 320);
				state = new int[19];
				break;
			case 9:
				offsets = new short[] { 44, 45, 46, 47, 48, 49 };
				labels = new String[] { "bg9", "number2", "bg9_2" };
				spriteCount = 25;
				effectCount = 6;
				level = 55;
				Painter.setViewport(0, 0, 240, 320);
				state = new int[14];
				break;
			case 10:
				offsets = new short[] { 56, 3 };
				labels = new String[] { "bg10", "", "bg10_2", "xuehua", "qiang", "x", "liwu" };
				spriteCount = 1;
				effectCount = 40;
				level = 56;
				state = new int[14];
				break;
			case 11:
				offsets = new short[] { 50, 51, 52, 53, 54, 55 };
				labels = new String[] { "bg11", "", "" };
				spriteCount = 80;
				effectCount = 1;
				level = 57;
				Painter.setViewport(0, 19, 240, 301);
				state = new int[20];
				state[0] = 100;
				state[1] = 100;
				break;
			case 12:
				offsets = new short[] { 3 };
				labels = new String[] { "bg12", "bingxiang", "", "texiao5", "kuang", "texiao7", "number4", "bg12_2" };
				spriteCount = 1;
				effectCount = 1;
				level = 58;
				Painter.setViewport(0, 0, 240, 320);
				state = new int[14];
				break;
			case 13:
				offsets = new short[] { 3 };
				labels = new String[] { "bg13", "bg13_2", "gu", GameStrings.languageCodes[GameCanvas.gameIndex] + "_texiao9",
						"texiao8", "x", "texiao7" };
				spriteCount = 1;
				effectCount = 10;
				level = 59;
				state = new int[21];
				break;
			case 14:
				offsets = new short[] { 3, 60 };
				labels = new String[] { "bg14", "bg14_2", "dishu1", "dishu2", "dishu3", "x" };
				spriteCount = 1;
				effectCount = 20;
				level = 60;
				state = new int[21];
				break;
			case 15:
				offsets = new short[] { 3 };
				labels = new String[] { "bg15", "pai", "sprite_xingxing", "kuang", "", "" };
				spriteCount = 1;
				effectCount = 10;
				level = 61;
				state = new int[21];
				break;
			case 16:
				offsets = new short[] { 0, 14, 15, 16, 17, 18, 19, 20, 21, 60 };
				labels = new String[] { "bg16", "bg16_2", "x", "number4", GameStrings.languageCodes[GameCanvas.gameIndex] + "_combo",
						"kuang", "", "liwu" };
				spriteCount = 20;
				effectCount = 10;
				level = 62;
				Painter.setViewport(0, 0, 240, 320);
				grids = new int[][] { { 14, 16, 18, 20 } };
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
			// levelIndex must be 1–16. Any other value leaves labels as it was, which is null
			// after releaseStage, and this line then throws.
			images = new Image[labels.length];
		} else if (phase < 3) {
			int start = 0;
			int end = 0;
			if (phase == 1) {
				start = 0;
				// Images load in two halves: with 5 labels, phase 1 loads 0–1 and phase 2 loads
				// 2–4. Empty labels are passed to loadImage unchanged.
				end = labels.length / 2;
			} else if (phase == 2) {
				start = labels.length / 2;
				end = labels.length;
			}
			for (int n = start; n < end; n++) {
				images[n] = GameCanvas.resourceLoader.loadImage(labels[n]);
			}
		} else if (phase < 17) {
			// hud.setup receives the phase itself, 3 to 16, as its step.
			hud.setup(offsets.length, offsets, phase);
		} else if (phase == 18) {
			sprites = new Sprite[spriteCount];
			for (int n = 0; n < sprites.length; n++) {
				// Every sprite starts from offsets[0], so hud must be set up in phases 3–16 first.
				sprites[n] = new Sprite(offsets[0], this);
				sprites[n].attach(hud);
			}
		} else if (phase == 19) {
			effects = new Shooter[effectCount];
			for (int n = 0; n < effectCount; n++) {
				effects[n] = new Shooter(hud, this);
			}
		} else if (phase == 20) {
			// Loading is done and frame waiting resumes; phase stays at 20 on later calls.
			canvas.skipFrameWait = false;
		}

		if (phase < 20) {
			phase++;
		}
	}

	private void drawHud(Graphics g) {
		canvas.drawBackground(g, false);

		for (int n = 0; n < 3; n++) {
			g.setClip(91, 70 + n * 25, 16, 16);
			// The 16×16 clip shows one cell of a horizontal strip. Row n draws the image 16·(2−n)
			// px further left, so row 0 shows cell 2 and row 2 shows cell 0.
			g.drawImage(badgeImage, 91 - 16 * (2 - n), 70 + n * 25, 0);
			if (bonusLevel == 0) {
				// x moves 8 px right per digit: a value of 250 is drawn from x 140.
				drawDigits(g, digitFont2, 116 + (new StringBuffer()).append(lookupTableValue(levelIndex, 2 - n)).toString().length() * 8, 70 + n * 25 + 2, lookupTableValue(levelIndex, 2 - n), 8, 11, false);
			} else {
				drawDigits(g, digitFont2, 116 + (new StringBuffer()).append(GameCanvas.playerStats[(levelIndex + 15)][n]).toString().length() * 8, 70 + n * 25 + 2, GameCanvas.playerStats[(levelIndex + 15)][n], 8, 11, false);
			}
		}
		g.setClip(0, 10, 240, 40);
		if (bonusLevel != 0) {
			g.drawImage(bigMarker, 120, 10, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);

		if (phase != 20) {
			ImageDrawer.drawCentered(g, GameStrings.loadingText, 120, 258,
					Graphics.HCENTER | Graphics.TOP);
		}

		RandomUtil.drawProgressBar(g, canvas.uiImage, 8, 287, 224, 9);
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
				g.drawImage(cursorImage, 120, 291, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		Painter.setViewport(0, 0, 320, 320);
	}

	private void releaseStage() {
		hud = null;
		sprites = null;
		effects = null;
		offsets = null;
		labels = null;
		images = null;
		grids = null;
		rects = null;
		state = null;
		grid = null;
	}

	private void finishStage() {
		// Does nothing until loading has reached phase 20.
		if (phase == 20) {
			lastKey = level;
			canvas.skipFrameWait = false;
			bigMarker = null;
			badgeImage = null;
			cursorImage = null;
			canvas.menuImages = null;
		}
	}

	// 生成球
	private int spawnBall(int n, int frame, int stage, int vx, int x, int y, int state, int linkVal, int group,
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
		sprites[n].setFrame((short) frame);
		sprites[n].flag = (byte) stage;
		sprites[n].vx = vx;
		sprites[n].startX = x;
		sprites[n].startY = y;
		// Field and parameter names cross over here: mode takes linkVal, group takes the parameter
		// named state, slot takes group, and timer takes type. The state parameter also picks the
		// target rule below.
		sprites[n].mode = (byte) linkVal;
		sprites[n].group = (byte) state;
		sprites[n].slot = (byte) group;
		sprites[n].delay = (byte) timer;
		sprites[n].timer = type;
		int offset = 0;
		switch (state) {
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
			// width. startX and startY must already be set above. dx must not be 0, or 240 / dx
			// throws. Example: dx=40, dy=-10 gives len 7 and a target 280 px right and 70 px up.
			int dx = sprites[0].x - sprites[n].startX;
			int dy = sprites[0].y - sprites[n].startY;
			int len = Math.abs(240 / dx) + 1;
			sprites[n].targetX = sprites[n].startX + dx * len;
			sprites[n].targetY = sprites[n].startY + dy * len;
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
		int slotRadius = 50;
		for (int n = 0; n < rects.length; n++) {
			for (int i = 0; i < spriteCount; i++) {
				// Only sprites with state above 1 and the requested kind count. Setting state to 1
				// below takes a matched sprite out of the checks for later rects.
				if (sprites[i].state > 1 && kind == sprites[i].kind) {
					if (RandomUtil.overlap(sprites[i].getBounds(slotRadius), rects[n]) <= 0) {
						continue;
					}
					for (int k = 0; k < grids[n].length; k++) {
						if (grids[n][k] == sprites[i].frame) {
							sprites[i].state = 1;
							sprites[i].setState(1);

							if (levelIndex == 16) {
								// 第16关按精灵帧发送爆炸效果
								fireShooterSprite((short) (sprites[i].frame + 1), 2, sprites[i].x, sprites[i].y);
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
												fireShooterSprite((short) (sprites[j].frame + 1), 2, sprites[j].x, sprites[j].y);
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
									fireShooterSprite((short) (sprites[j].frame + 2), 2, sprites[j].x, sprites[j].y - 8);
								}
							} else {
								fireShooterSprite((short) 3, 2, sprites[j].x, sprites[j].y);
								if (sprites[j].frame == 57) {
									if (sprites[0].stage == 2) {
										sprites[0].setState(8);
									}
									state[3] = 1000;
									fireShooterSprite((short) 60, 2, sprites[j].x, sprites[j].y - 10);
								} else if (sprites[j].frame == 58) {
									if (sprites[0].stage == 2) {
										sprites[0].setState(8);
									}
									state[4] = 130;
								} else if (sprites[j].frame == 59) {
									if (sprites[0].stage == 2) {
										sprites[0].setState(8);
									}
									state[2] += (6 - difficulty) * 100;
									fireShooter((6 - difficulty) * 100, sprites[0].x, sprites[0].y - 40, 2, 9);
								} else {
									updateProgress();
								}
							}
							sprites[j].state = 1;
							sprites[j].setState(1);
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
										sprites[0].setState(12);
									}
								}
							} else {
								sprites[j].state = 1;
								sprites[j].setState(1);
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
								updateGameplay();
								sprites[j].state = 1;
								sprites[j].setState(1);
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
		int slotRadius = 50;
		for (int n = 0; n < list.length; n++) {
			if (index != n) {
				if (list[n].state > 1 && Math.abs(list[n].x - list[index].x) < 80
						&& Math.abs(list[n].y - list[index].y) < 80) {
					if (RandomUtil.overlap(list[n].getBounds(slotRadius), list[index].getBounds(50)) > 0) {
						if (values == null) {
							return n;
						}
						for (int i = 0; i < values.length; i++) {
							if (list[n].frame == values[i]) {
								return n;
							}
						}
					}
				}
			}
		}
		return -1;
	}
}
