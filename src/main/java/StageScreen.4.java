import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
   public GameCanvas game;
   public int lastKey;
   public int level;
   public boolean resumed = false;
   // A higher value makes it go easier
   public int difficulty = 5;
   public Image digitFont;
   public Image digitFont2;
   public Image number2Image;
   public Image bgImage;
   public Image cursorImage;
   public Image backImage;
   public byte phase = 0;
   /**
    * This is static and shared by all screens. While it is nonzero, no score is saved.
    */
   public static int bonusLevel = 0;
   public Painter painter;
   public Sprite[] sprites;
   public AppState[] effects;
   public byte effectCount = 0;
   public byte spriteCount = 0;
   public short[] offsets;
   public Image[] images;
   public String[] digitSheets;
   public int[] ss;
   public int[][] grid;
   public int savedScore = 0;

   private void startRun() {
      // Get rid of all the sprites then start again.
      for (int i = 0; i < sprites.length; i++) {
         sprites[i].state = 0;
      }
      endStage();
      // Whether the player is holding the rise key
      ss[0] = 0;
      // Vertical speed of the player
      ss[1] = -8;
      // Score
      if (resumed)
         ss[2] = savedScore;
      else
         ss[2] = 0;
      // Energy gauge
      ss[3] = 1000;
      // Damage flicker, shield and item cooldown ticks
      ss[4] = 0;
      ss[5] = 0;
      ss[6] = 0;
      if (bonusLevel == 0) {
         difficulty = 5;
      } else {
         difficulty = 5;
         bonusLevel = 1;
      }
      spawnBall(0, 29, 2, 6, 25, 170, 0, 10, 0, 0, 0);
   }

   private void updateGameplay() {
      // Each call scores (6 - difficulty) * 10: 10 at difficulty 5 and 50 at difficulty 1.
      ss[2] += (6 - difficulty) * 10;
      fireShooter((6 - difficulty) * 10, sprites[0].x, sprites[0].y - 40, 2, 9);
      sprites[0].setFrame(20);

      // Lower the difficulty value once the score passes the next threshold
      boolean changedSpeed = false;
      // Only one step is taken per call, so a large score jump lowers the difficulty over several
      // calls.
      switch (difficulty) {
      case 2:
         if (ss[2] + bonusLevel > LevelTable.thresholds[4][0]) {
            difficulty = 1;
            changedSpeed = true;
         }
         break;
      case 3:
         if (ss[2] + bonusLevel > LevelTable.thresholds[4][1]) {
            difficulty = 2;
            changedSpeed = true;
         }
         break;
      case 4:
         if (ss[2] + bonusLevel > LevelTable.thresholds[4][2]) {
            difficulty = 3;
            changedSpeed = true;
         }
         break;
      case 5:
         if (ss[2] + bonusLevel > LevelTable.thresholds[4][3]) {
            difficulty = 4;
            changedSpeed = true;
         }
         break;
      default:
         break;
      }

      if (changedSpeed) {
         fireShooter(0, sprites[0].x, sprites[0].y - 10, 1, 16);
      }

      ss[3] += 65;
      if (ss[3] > 1000)
         ss[3] = 1000;
   }

   private void damagePlayer() {
      ss[4] = 20;
      // The energy lost grows as the difficulty falls: 150 at difficulty 5 and 310 at difficulty
      // 1.
      ss[3] -= 150 + (5 - difficulty) * 40;
   }

   private void updateWorld() {
      if (ss[6] > 0) {
         ss[6]--;
      }
      if (GameCanvas.frameCounter % 7 == 0) {
         for (int i = 0; i < 5; i++) {
            short moveModify = (short) grid[0][Util.next(grid[0].length)];
            int id;
            // A roll of 3 or less spawns an item unless the cooldown is running. The 200-tick
            // cooldown is counted down at the top of this method.
            if (ss[6] <= 0 && Util.next(100) <= 3) {
               int itemType = (Util.next(100) < 60) ? 1 : 2;
               ss[6] = 200;
               id = spawnBall(-1, moveModify, 2, 6, 240 + Util.next(100) + 20, Util.next(270) + 50, 9, 10, 0, 0,
                     itemType);
            } else {
               id = spawnBall(-1, moveModify, 2, 6, 240 + Util.next(100) + 20, Util.next(270) + 50, 9, 10, 0, 0, 0);
            }
            // The loop ends when no slot is free or a spawn does not overlap anything. Overlapping
            // spawns are cleared and retried, up to five times.
            if (id <= -1)
               break;
            int[] types = { moveModify };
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
               short moveModify;
               int motion;

               if (Util.next(100) < 60 + (difficulty * 10)) {
                  moveModify = (short) grid[1][0];
                  motion = 6;
               } else {
                  moveModify = (short) grid[1][1];
                  motion = 13;
               }
               int id;
               if ((id = spawnBall(-1, moveModify, 2, 6, 240 + Util.next(100) + 40, Util.next(10) * 30 + 50, 9, motion, 0, 0, 9)) <= -1)
                  break;
               int[] types = { moveModify };
               if (findCollidingBall(id, sprites, types) <= -1)
                  break;
               sprites[id].state = 0;
            }
         }

         if (GameCanvas.frameCounter % (20 + difficulty * 10) == 0) {
            for (int i = 0; i < 3; i++) {
               short moveModify;
               int motion;
               if (Util.next(100) < 60 + (difficulty * 10)) {
                  moveModify = (short) grid[1][0];
                  motion = 6;
               } else {
                  moveModify = (short) grid[1][1];
                  motion = 13;
               }
               int id;
               // Only two lanes are used here: y 48 or 328.
               if ((id = spawnBall(-1, moveModify, 2, 6, 240 + Util.next(100) + 40, Util.next(2) * 280 + 48, 9, motion, 0, 0, 9)) <= -1)
                  break;
               int[] types = { moveModify };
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
      if (ss[0] != 0) {
         if (ss[1] > -sprites[0].speed)
            ss[1]--;
      } else {
         if (ss[1] < sprites[0].speed)
            ss[1]++;
      }
      if (ss[4] > 0)
         ss[4]--;
      if (ss[5] > 0)
         ss[5]--;

      sprites[0].y += ss[1];
      // Speed is zeroed at the edges so it does not build up against the limit.
      if (sprites[0].y < 40) {
         sprites[0].y = 40;
         ss[1] = 0;
      } else if (sprites[0].y > 312) {
         sprites[0].y = 312;
         ss[1] = 0;
      }
      checkBallCollisions(0);

      if (ss[3] <= 0) {
         savedScore = ss[2];
         if (bonusLevel == 0)
            game.saveScore(4, ss[2]);
         sprites[0].setFrame(12);
         GameCanvas.nextState = 88;
      } else {
         ss[3] -= 4;
      }

      // Background scroll position
      if (ss[7] < 252000) {
         ss[7]++;
      } else
         ss[7] = 1;

   }

   private void renderScene(Graphics g) {

      // 240 / width + 2 tiles cover the screen plus the partly scrolled tile: a 64-wide tile needs
      // 5.
      for (int i = 0; i < 240 / images[0].getWidth() + 2; i++) {
         g.drawImage(images[0], 0 + i * images[0].getWidth() - (ss[7] % images[0].getWidth()), 0, 0);
      }

      // The strip moves 3 pixels per tick and repeats every third of its width. A second copy one
      // width to the right fills the gap.
      g.drawImage(images[2], -(ss[7] % (images[2].getWidth() / 3)) * 3, 320, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(images[2], -(ss[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(), 320,
            Graphics.LEFT | Graphics.BOTTOM);

      // Slot 0 is the player. It is drawn after the others so it stays on top.
      for (int i = 1; i < spriteCount; i++) {
         // Draw each of the sprites
         if (sprites[i].state != 0) {
            sprites[i].draw(g, 0, 0);
            if (sprites[i].value != 0) {
               Painter.drawBox(g, sprites[i].x + 8, sprites[i].y - 12, 32, 24);
               g.drawImage(images[3], (sprites[i].x + 8) - 32 * (sprites[i].value - 1), sprites[i].y - 12, 0);
            }
         }

      }

      // The player flickers while damaged
      if (ss[4] > 0 && GameCanvas.frameCounter % 2 == 0 && lastKey != 42);
      else
         sprites[0].draw(g, 0, 0);

      if (ss[5] > 30) {
         g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
         g.drawImage(images[4], sprites[0].x - ((GameCanvas.frameCounter) % 3) * 62 - 31, sprites[0].y - 30, 0);
      } else if (ss[5] > 2) {
         // During the blink, the shield shows 2 frames of every 4 and changes image every 4
         // frames.
         if ((GameCanvas.frameCounter % 4) / 2 == 0) {
            g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
            g.drawImage(images[4], sprites[0].x - ((GameCanvas.frameCounter % 12) / 4) * 62 - 31, sprites[0].y - 30,
                  0);
         }
      } else if (ss[5] > 0) {
         g.setClip(sprites[0].x - 31, sprites[0].y - 30, 62, 60);
         g.drawImage(images[4], sprites[0].x - (5 - ss[4]) * 62 - 31, sprites[0].y - 30, 0);
      }

      // Below 400 energy, a single digit 0..9 is shown above the player.
      if (ss[3] / 40 < 10) {
         drawDigits(g, digitFont, sprites[0].x + 5, sprites[0].y - 40, ss[3] / 40, 10, 12, false);
      }

      for (int i = 0; i < effectCount; i++) {
         if (effects[i].active != 0) {
            effects[i].draw(g, 0, 0);
         }
      }

      if ((GameCanvas.frameCounter % 2) == 0)
         drawGauge(g, 0, 0, 240, ss[3] / 10, ss[2], true);
      else
         drawGauge(g, 0, 0, 240, ss[3] / 10, ss[2], false);

      if (GameCanvas.nextState == -5 && lastKey == 51)
         Util.drawOverlay(g, game.icon1Image, 3);
   }

   /**
    * 50 and 53 are the codes of '2' and '5'. The rise key returns at once.
    */
   private void keyPressed(int key) {
      switch (key) {
      case 2:
      case 5:
      case 50:
      case 53:
         ss[0] = 1;
         return;
      case 10:
         game.pendingAction = 1;
         GameCanvas.nextState = -4;
         break;
      default:
         break;
      }
   }

   public final void keyReleased(int key) {
      switch (key) {
      case 2:
      case 5:
      case 50:
      case 53:
         ss[0] = 0;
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
      endStage();
      // Digits of the selected number that are still to be typed
      ss[0] = -1;
      // Numbers on the stage
      ss[1] = 0;
      // Score
      if (resumed)
         ss[2] = savedScore;
      else
         ss[2] = 0;
      // Time gauge
      ss[3] = 1000;
      // Positions of the two drifting background images
      ss[4] = 240;
      ss[5] = 0;
      ss[6] = -50;
      ss[7] = 0;
      // Index of the selected sprite, -1 for none
      ss[8] = -1;
      // Ticks left of the error mark
      ss[9] = 0;
      // Numbers left to spawn in this round
      ss[10] = 10;
      // Most numbers on the stage at once
      ss[11] = 4;
      if (bonusLevel == 0) {
         difficulty = 5;
         return;
      }
      difficulty = 3;
      ss[11] = 4;
      ss[10] = 30 - (difficulty * 4);
   }

   /**
    * Count must be 1 to 9: zero makes parseInt fail on an empty string, and ten digits can pass
    * the int maximum. Adding 1 to each roll keeps zeros out while next(9) gives 0 to 8, so the
    * leading-digit and substring(1) parsing elsewhere stay valid.
    */
   private static int randomDigits(int count) {
      String tempString = "";
      for (int i = 0; i < count; i++) {
         tempString = new StringBuffer().append(tempString).append(Util.next(9) + 1).toString();
      }
      return Integer.parseInt(tempString);
   }

   private void spawnDigitSprites(int digits) {
      if (digits > 9) {
         digits = 9;
      }
      for (int i = 0; i < 5; i++) {
         int side = Util.next(2);
         int number = randomDigits(digits);
         int id;
         if ((id = spawnBall(-1, 36, 2, 6 + side, side * 300 - 30, Util.next(250) + 50, 7 + side * 2, 3, 0, 30, number)) <= -1) {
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
               if (Integer.parseInt(new StringBuffer().append(sprites[id].value).toString().substring(0, 1))
                     == Integer.parseInt(new StringBuffer().append(sprites[j].value).toString().substring(0, 1))) {
                  sprites[id].state = 0;
                  break;
               }
            }
         }
         // At most one number is added per call. If all five tries are dropped, nothing spawns and
         // the counts stay as they were.
         if (sprites[id].state != 0) {
            ss[1]++;
            ss[10]--;
            return;
         }
      }
   }

   private void updateMovement() {
      // Spawn a new digit sprite if there are not as many are on the stage as we want
      if (ss[1] < ss[11] && ss[10] > 0)
         spawnDigitSprites(8 - difficulty);
      // Once the round is cleared, finish with longer numbers
      else if (ss[1] <= 0 && ss[10] <= 0) {
         ss[11] = 1;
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
            if (sprites[i].kind == 7) {
               sprites[i].x += sprites[i].speed;
               // Wrap-around depends on length: a 5-digit number passes 288 + 32 = 320 and comes
               // back at -16.
               if (sprites[i].x > 288
                     + (new StringBuffer().append(sprites[i].value).toString().length() - 1) / 2 * 16) {
                  sprites[i].x = -16;
               }
            } else if (sprites[i].kind == 9) {
               sprites[i].x -= sprites[i].speed;
               if (sprites[i].x < -48
                     - (new StringBuffer().append(sprites[i].value).toString().length() - 1) / 2 * 16) {
                  sprites[i].x = 240 + 16;
               }
            } else if (sprites[i].kind == 8) {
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
         ss[3] -= 2;
      } else if (difficulty < 1) {
         ss[3] -= 3;
      } else {
         ss[3] -= 1;
      }

      // Time ran out
      if (ss[3] < 0) {
         savedScore = ss[2];
         if (bonusLevel == 0)
            game.saveScore(5, ss[2]);
         GameCanvas.nextState = 88;
         ss[3] = 0;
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
         textWidth = (new StringBuffer().append(shown).toString().length() + new StringBuffer().append(typed).toString().length())
               * 8;
      } else {
         textWidth = new StringBuffer().append(shown).toString().length() * 8;
      }
      // The digits are drawn right-aligned at this x, which centres the text in the box. With 2
      // cells the box is 64 wide, so 5 digits (40 wide) end at left + 52.
      int right = left + (boxWidth - textWidth) / 2 + textWidth;
      drawDigits(g, digitFont2, right, y + 6, shown, 8, 11, false);
      if (typed > -1) {
         drawDigits(g, number2Image, right - new StringBuffer().append(shown).toString().length() * 8, y + 6, typed, 8, 11, false);
      }
   }

   private void drawStage(Graphics g) {
      for (int i = 0; i < 8; i++) {
         g.drawImage(images[0], i * 32, 0, 0);
      }

      // The drift advances on every draw, not on every update. Each image goes back off the screen
      // edge it left from, at a new random height.
      ss[4] += 2;
      if (ss[4] > 240) {
         ss[4] = -Util.next(80) - 50;
         ss[5] = Util.next(220) + 40;
      }

      ss[6] -= 2;
      if (ss[6] < -50) {
         ss[6] = Util.next(80) + 240;
         ss[7] = Util.next(220) + 40;
      }

      g.drawImage(images[2], ss[4], ss[5], 0);
      g.drawImage(images[2], ss[6], ss[7], 0);

      for (int i = 0; i < spriteCount; i++) {
         if (sprites[i].state != 0) {
            sprites[i].draw(g, 0, 4);
            if (sprites[i].frame != 13) {
               if (i == ss[8])
                  drawValueBox(g, sprites[i].x, sprites[i].y - 9,
                        (new StringBuffer().append(sprites[i].value).toString().length() - 1) / 2,
                        (sprites[i].kind - 7) / 2, ss[0],
                        sprites[ss[8]].value / Integer.parseInt("1000000000000000000"
                              .substring(0, new StringBuffer().append(ss[0]).toString().length() + 1)));
               else
                  drawValueBox(g, sprites[i].x, sprites[i].y - 9,
                        (new StringBuffer().append(sprites[i].value).toString().length() - 1) / 2,
                        (sprites[i].kind - 7) / 2, sprites[i].value, -1);
            }
         }

      }

      for (int i = 0; i < effectCount; i++) {
         if (effects[i].active != 0) {
            effects[i].draw(g, 0, 0);
         }
      }

      if ((GameCanvas.frameCounter % 2) == 0)
         drawGauge(g, 0, 0, 240, ss[3] / 10, ss[2], true);
      else
         drawGauge(g, 0, 0, 240, ss[3] / 10, ss[2], false);

      // The error mark counts down here, and onDigitTyped ignores keys until it reaches 0.
      if (ss[9] > 0) {
         ss[9]--;
         g.setClip(0, 0, 240, 320);
         g.drawImage(images[3], 112, 336 / 2, 0);
      }
      if (GameCanvas.nextState == -5 && lastKey == 52)
         Util.drawOverlay(g, game.icon1Image, 3);
   }

   private void onDigitTyped(int digit) {
      if (ss[9] <= 0) {
         if (ss[8] == -1) {
            for (int i = 0; i < sprites.length; i++) {
               if (sprites[i].state == 2) {
                  if (digit == Integer.parseInt(
                        new StringBuffer().append(sprites[i].value).toString().substring(0, 1))) {
                     // Store the sprite.
                     ss[8] = i;
                     // Store the remaing part of the number the player must now tap.
                     ss[0] = Integer.parseInt(
                           new StringBuffer().append(sprites[i].value).toString().substring(1));
                     break;
                  }
               }
            }

            if (ss[8] == -1) {
               // A wrong first digit costs (6 - difficulty) * 70, which is 70 at difficulty 5, and
               // locks input for 5 draws.
               ss[3] -= (6 - difficulty) * 70;
               ss[9] = 5 * 1;
            }

         } else { // Execute if we have already matched part of the sum number.
            if (sprites[ss[8]].state == 2) {
               // Check if the digit pressed is correct.
               if (digit == Integer.parseInt(new StringBuffer().append(ss[0]).toString().substring(0, 1))) {
                  if (ss[0] > 9) {
                     // Reduce the number that still needs to be pressed by one digit.
                     ss[0] = Integer.parseInt(new StringBuffer().append(ss[0]).toString().substring(1));
                  } else {
                     // The x is clamped to 10..230 so the falling number is drawn on the screen.
                     if (sprites[ss[8]].x < 10)
                        sprites[ss[8]].x = 10;
                     if (sprites[ss[8]].x > 230)
                        sprites[ss[8]].x = 230;
                     // The finished number falls off the stage
                     sprites[ss[8]].kind = 8;
                     sprites[ss[8]].speed = -8;
                     sprites[ss[8]].setFrame(13);
                     ss[0] = 0;
                     ss[1]--;
                     // A finished number scores (6 - difficulty) * 20 + 10: 30 at difficulty 5 and
                     // 70 at difficulty 3.
                     ss[2] += (6 - difficulty) * 20 + 10;
                     fireShooterSprite((short) 3, 2, sprites[ss[8]].x, sprites[ss[8]].y);
                     // A limit of 2 or less means the closing phase set by updateMovement.
                     // Clearing every number there lowers the difficulty and refills the round:
                     // from 5 to 4 gives 30 - 16 = 14 numbers.
                     if (ss[11] <= 2) {
                        if (ss[1] <= 0) {
                           difficulty--;
                           ss[11] = 4;
                           ss[10] = 30 - (difficulty * 4);
                           fireShooter(0, sprites[ss[8]].x, sprites[ss[8]].y, 1, 12);
                           ss[3] += 200;
                        }
                     } else {
                        ss[3] += 100;
                        fireShooter((6 - difficulty) * 20 + 10, sprites[ss[8]].x, sprites[ss[8]].y, 2, 12);
                     }
                     // Check that the gauge is not too long
                     if (ss[3] > 1000)
                        ss[3] = 1000;

                     // This must stay after the scoring above, which still reads the selected
                     // sprite through ss[8].
                     ss[8] = -1;
                  }
               } else {
                  // Reset the 2nd part of the sum that is needing to be tapped.
                  ss[0] = 0;
                  ss[8] = -1;
                  // A wrong later digit costs 100 + (6 - difficulty) * 30, which is 130 at
                  // difficulty 5, and locks input for 10 draws.
                  ss[3] -= 100 + (6 - difficulty) * 30;
                  ss[9] = 10;
               }
            } else {
               ss[8] = -1;
               onDigitTyped(digit);
            }

         }
      }
   }

   private void onKeyCode(int keyCode) {
      // 48 to 57 are the codes of '0' to '9'. A 0 never matches a leading digit, so it always
      // costs time.
      if (keyCode > 47 && keyCode < 58) {
         onDigitTyped(keyCode - '0');
      }

      switch (keyCode) {
      case 10:
         game.pendingAction = 1;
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
      endStage();
      // Horizontal and vertical speed of the player
      ss[0] = 0;
      ss[1] = 0;
      // Score
      if (resumed)
         ss[2] = savedScore;
      else
         ss[2] = 0;
      // Level gauge
      ss[3] = 0;
      ss[4] = 0;
      // Held direction keys: up, right, down, left
      ss[5] = 0;
      ss[6] = 0;
      ss[7] = 0;
      ss[8] = 0;
      // Ticks of the current wave
      ss[9] = 5;
      ss[10] = 0;
      // Extra items placed on the stage
      ss[11] = 0;
      // Life
      ss[12] = 1000;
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
         ss[9] = 7 + (5 - difficulty) * 4;
      if (ss[9] > 0) {
         if (ss[9] % 3 == 0) {
            short dropX = (short) grid[1][Util.next(grid[1].length)];
            for (int i = 0; i < 5; i++) {
               int side = Util.next(2);
               int id;
               if ((id = spawnBall(-1, dropX, 2, 6 + side, side * 300 - 30, Util.next(380) - 30, 4, 5, 0, 30, 1)) > -1) {
                  if (findCollidingBall(id, sprites, null) > -1) {
                     sprites[id].state = 0;

                  } else
                     break;
               } else
                  break;
            }
         }
         ss[9]--;
      }

      if ((GameCanvas.frameCounter % 130 == 0) && (Util.next(100) < 25) && ss[11] < 2) {
         int x = Util.next(240);
         int y = Util.next(300) + 20;
         // Only place the item away from the player
         if (Math.abs(sprites[0].x - x) > 40 || Math.abs(sprites[0].y - y) > 40) {
            spawnBall(-1, 58, 2, 2, x, y, 0, 0, 0, 0, 0);
            ss[11]++;
         }
      }
      updateSprites();
      advanceObjects(true);

      if (ss[4] > 0)
         ss[4]--;

      boolean[] keys = new boolean[4];
      if (ss[5] == 1) {
         keys[0] = true;
      }
      if (ss[6] == 1) {
         keys[1] = true;
      }
      if (ss[7] == 1) {
         keys[2] = true;
      }
      if (ss[8] == 1) {
         keys[3] = true;
      }

      // A held key sets the speed; a released one stops the player unless the opposite key is held.
      if (keys[0]) {
         if (ss[1] > -5)
            ss[1] = -5;
      } else {
         if (!keys[2] && ss[1] < 0)
            ss[1] = 0;
      }

      if (keys[1]) {
         if (ss[0] < 5)
            ss[0] = 5;
      } else {
         if (!keys[3] && ss[0] > 0)
            ss[0] = 0;
      }

      if (keys[2]) {
         if (ss[1] < 5)
            ss[1] = 5;
      } else {
         if (!keys[0] && ss[1] > 0)
            ss[1] = 0;
      }

      if (keys[3]) {
         if (ss[0] > -5)
            ss[0] = -5;
      } else {
         if (!keys[1] && ss[0] < 0)
            ss[0] = 0;
      }

      // Face the direction of movement.
      if (ss[0] < 0) {
         if (sprites[0].frame != 7)
            sprites[0].setFrame(7);
      } else if (ss[0] > 0) {
         if (sprites[0].frame != 6)
            sprites[0].setFrame(6);
      } else if (ss[1] < 0) {
         if (sprites[0].frame != 4)
            sprites[0].setFrame(4);
      } else if (ss[1] > 0) {
         if (sprites[0].frame != 5)
            sprites[0].setFrame(5);
      } else {
         if (sprites[0].frame != 2)
            sprites[0].setFrame(2);
      }

      if (ss[1] != 0)
         moveTowardTarget(sprites[0], sprites[0].x, sprites[0].y + ss[1], Math.abs(ss[1]));
      if (ss[0] != 0)
         moveTowardTarget(sprites[0], sprites[0].x + ss[0], sprites[0].y, Math.abs(ss[0]));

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

      if (ss[10] > 0) {
         ss[10]--;

      }

      // The gauge fills by (difficulty + 1) / 2 per tick: 3 at difficulty 5, so about 334 ticks to
      // pass 1000.
      ss[3] += ((difficulty + 1) / 2);
      ss[2] += 2;
      // A full gauge moves on to the next difficulty
      if (ss[3] > 1000) {
         if (difficulty > 1) {
            difficulty--;
            ss[3] = 0;
            fireShooter((6 - difficulty) * 10, sprites[0].x, sprites[0].y - 40, 1, 9);

         } else {
            ss[3] = 1000;
         }
      }

      if (ss[12] < 1) {
         savedScore = ss[2];
         if (bonusLevel == 0)
            game.saveScore(6, ss[2]);
         GameCanvas.nextState = 88;
      }
   }

}
