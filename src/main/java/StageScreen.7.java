import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
	public GameCanvas canvas;
	public int lastKey;
	// 중간에 재개되었는지 않았는지를 판정
	public boolean resumed = false;
	public int difficulty = 5;
	public Image bgImage;
	public Image cursorImage;
	public Image backImage;
	/**
	 * Nonzero marks bonus mode: records are not inserted, and initLevel changes its settings.
	 */
	public static int bonusLevel = 0;
	public Sprite[] sprites;
	public AppState[] effects;
	// 유효한 이펙트의 수
	public byte effectCount = 0;
	public short[] spriteInit;
	public Image[] images;
	public String[] texts;
	/**
	 * Slots mean different things in each minigame; each init method sets the ones its game uses.
	 */
	public int[] state;
	public int[][] matrix;
	public int[][] offsets;
	public short[][] grid;
	public int savedScore = 0;
	public byte subState;
	public byte[] flags;
	public int[] counters;
	public int[] timers;
	public byte stepCount = 0;

	// 두 그림이 포물선을 그리며 자리를 바꾸고, 나머지 하나는 제자리에 그린다
	private void drawWheel(Graphics graphics, int start_x, int start_y,
			int end_x, int end_y, int width, int value, int max, int x, int y) {
		// len must not be 0, so the two columns must differ; updateBonus rerolls until they do.
		final int len = end_x - start_x;
		final int wx = len * value / max;
		final int wy_half = 2 * width * wx / len;
		// wy rises linearly to width at the halfway point and falls back to 0, so each moving
		// picture traces an arc. With len 100 and width 20, value/max of 1/2 gives wx 50 and wy
		// 20. Value equal to max gives wx 100, wy_half 40 and wy 0.
		final int wy = (wy_half > width) ? (width - (wy_half - width)) : wy_half;
		final int angelW = 62;
		final int angelH = 75;

		graphics.setClip(start_x + wx, start_y + wy, angelW, angelH);
		graphics.drawImage(images[1], start_x + wx - angelW, start_y + wy, 0);
		graphics.setClip(x, y, angelW, angelH);
		graphics.drawImage(images[1], x, y, 0);
		graphics.setClip(end_x - wx, end_y - wy, angelW, angelH);
		graphics.drawImage(images[1], end_x - wx - angelW, end_y - wy, 0);
	}

	// state[7]: 1 대기, 2 섞는 중, 3 고르는 중, 4 고른 것 열기, 5 전부 열기
	private void updateBonus() {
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
								state[8] = Utils.nextInt(3);
								state[9] = Utils.nextInt(3);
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
							state[8] = Utils.nextInt(3);
							state[9] = Utils.nextInt(3);
						} while (state[9] == state[8]);
						if (state[9] == state[12]) {
							state[12] = state[8];
						} else if (state[8] == state[12]) {
							state[12] = state[9];
						}
					}
				}
			} else {
				// 열려 있던 것을 닫는 중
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
			// 다 열린 것의 수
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
						canvas.insertRecord(11, state[2]);
					}
					GameCanvas.nextState = 88;
				}
			}
		}
	}

	private void drawRound(Graphics graphics) {

		// frameCounter % 4 / 2 switches backgrounds every two frames.
		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// 배경
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// 배경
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
					drawWheel(graphics, columnX(state[8]), 140, columnX(state[9]),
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
		drawEffects(graphics);
		if (GameCanvas.frameCounter % 2 == 0) {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], true);
		} else {
			drawGauge(graphics, 0, 0, 240, state[3] / 10,
					state[2], false);
		}
		if (GameCanvas.nextState == -5
			&& lastKey == 58) {
			Utils.draw(graphics, canvas.icon1Image, 3);
		}
	}

	private void handleMenuKey(int key) {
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
			canvas.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: {
		}
		}
	}

	private void resetGame2() {
		endStage();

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

	// 길이 len의 무작위 순서를 만든다
	private void initSequence(int len, int dir) {
		grid = new short[len][3];

		for (int i = 0; i < len; i++) {
			grid[i][0] = (short) Utils.nextInt(4);
			grid[i][1] = (short) dir;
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
					canvas.insertRecord(12, state[2]);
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

	private void drawPlaying2(Graphics graphics) {

		if (GameCanvas.frameCounter % 4 / 2 == 0) {
			// 배경
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// 배경
			graphics.drawImage(images[1], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		int[][] sss = { { 93, 100 }, { 150, 145 }, { 93, 185 }, { 36, 145 },
				{ 108, 134 } };
		for (int i = 0; i < 4; ++i) {
			graphics.setClip(sss[i][0], sss[i][1], 60, 60);
			graphics.drawImage(images[2], sss[i][0] - state[4 + i]
					* 60, sss[i][1], 0);
		}
		graphics.setClip(0, 0, 240, 320);
		if (state[0] == 1) {
			graphics.setClip(sss[4][0], sss[4][1], 31, 40);
			graphics.drawImage(images[6], sss[4][0]
					- (GameCanvas.frameCounter % 2) * 31, sss[4][1], 0);
		} else if (state[0] == 2) {
			if (GameCanvas.frameCounter % 12 > 4) {
				graphics.drawImage(images[3], (240 - images[3]
						.getWidth()) / 2, sss[1][1] + 10, 0);
			}
		} else if (state[0] == 3) {
			if (GameCanvas.frameCounter % 12 > 4) {
				graphics.drawImage(images[4], (240 - images[4]
						.getWidth()) / 2, sss[1][1], 0);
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
			&& lastKey == 59) {
			Utils.draw(graphics, canvas.icon1Image, 3);
		}
	}

	// 방향 키를 칸 번호로 바꾼다 (해당 없으면 -1)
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
		int[][] sss = { { 93, 100 }, { 150, 145 }, { 93, 185 }, { 36, 145 },
				{ 108, 134 } };
		state[9] = -1;
		switch (key) {
		case 2:
		case '2':{
			// The cases fall through. The -1 check lets only the first case entered set the
			// marker, and the answer check runs once in the last case.
			if (state[9] == -1) {
				state[9] = sss[0][0] + 28;
				state[10] = sss[0][1] + 28;
			}
		}
		// no break
		case 8:
		case '8':{
			if (state[9] == -1) {
				state[9] = sss[2][0] + 28;
				state[10] = sss[2][1] + 28;
			}
		}
		// no break
		case 4:
		case '4':{
			if (state[9] == -1) {
				state[9] = sss[3][0] + 28;
				state[10] = sss[3][1] + 28;
			}
		}
		// no break
		case 6:
		case '6':{
			if (state[9] == -1) {
				state[9] = sss[1][0] + 28;
				state[10] = sss[1][1] + 28;
			}
			if (state[0] == 3) {
				// keyToSlot uses the same order as sss: 2 top, 6 right, 8 bottom, 4 left.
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
			canvas.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: 
		}
	}

	private void initLevel() {
		endStage();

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

	// 빈 칸을 최대 6번 골라 종류 w의 아이템을 놓는다
	private void spawnItem(int w) {
		int tryCount = 0;
		while (true) {
			tryCount++;
			if (tryCount > 6) {
				return;
			}
			int pos = Utils.nextInt(9);
			// Only cells at exactly 0 take an item, so cells in cooldown or in use are skipped.
			// After six tries the spawn is dropped.
			if (state[pos + 4] != 0) {
				continue;
			}
			if (w == 1) {
				state[pos + 4] = 100;
			} else if (w == 2) {
				state[pos + 4] = 300;
			} else if (w == 3) {
				state[pos + 4] = 600;
			} else {
				state[pos + 4] = 700;
			}
			return;
		}
	}

	private void updateSpawns() {

		if ((GameCanvas.frameCounter) % state[15] == 0) {
			final int n = Utils.nextInt(state[16]) + 1;
			for (int i = 0; i < n; ++i) {
				this.spawnItem(1);
			}
			if (Utils.nextInt(100) < 5) {
				this.spawnItem(3 + Utils.nextInt(2));
			}
		} 
		if (GameCanvas.frameCounter % state[17] == 0) {
			final int n = Utils.nextInt(state[18]) + 1;
			for (int i = 0; i < n; ++i) {
				this.spawnItem(2);
			}
		}
		updateSprites();
		// 각 칸의 값: 백의 자리는 종류, 나머지는 진행 카운터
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
				canvas.insertRecord(13, state[2]);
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
			// 배경
			graphics.drawImage(images[0], 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			// 배경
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
			&& lastKey == 60) {
			Utils.draw(graphics, canvas.icon1Image, 3);
		}
	}

	// 칸 w를 친다: 1-4 종류는 점수, 3 이상은 실패, 6은 체력 회복, 7은 전체 처리
	private void hitSlot(int w) {
		int states = state[4 + w] / 100;
		if (states > 0 && states < 5) {
			// Kinds 3 and 4 are the 300 track, so hitting one ends the game through health -1 and
			// marks the cell for five frames.
			if (states >= 3) {
				state[13] = w;
				state[14] = 5;
				state[3] = -1;
			} else {
				fireShooterSprite((short) 3, 2, (grid[w][1] + 26),
						(grid[w][2] + 28));
				state[2] += 25;
				fireShooter(25, grid[w][1] + 26, grid[w][2] + 26, 2, 10);
				// 503 shows the hit frame and counts down past 500 before dropping to the cooldown
				// value 10.
				state[w + 4] = 503;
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
		} else if (states == 6) {
			fireShooterSprite((short) 3, 2, grid[w][1] + 16, grid[w][2] + 18);
			fireShooterSprite((short) 60, 2, grid[w][1] + 16, grid[w][2] + 18);
			// 최대 체력
			state[3] = 1000;
			state[w + 4] = 10;
		} else if (states == 7) {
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

	// 숫자 키 1-9는 해당 칸을 친다
	private void handleDigitKey(int key) {
		// 49 to 57 are '1' to '9', which map to cells 0 to 8.
		if (key > 48 && key < 58) {
			hitSlot(key - 49);
			return;
		}
		switch (key) {
		case 10: {
			canvas.menuIndex = 1;
			GameCanvas.nextState = -4;
			break;
		}
		default: {
		}
		}
	}
}
