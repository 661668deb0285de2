import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {

    private void updateState() {
        System.out.println(new StringBuffer().append("zongfen=").append(spawnCooldown).toString());
        // elapsed2 is the phase counter. It holds at 200, 300 and 400 while waiting for a key, and
        // counts up otherwise, so panels that handleKey starts at 193 or 293 reach those holds
        // after 7 ticks.
        if (elapsed2 < 30) {
            elapsed2++;
        } else if (elapsed2 > 39 && elapsed2 < 180) {
            elapsed2++;
            comboCount = comboCount + 8;
            if (elapsed2 > 54) {
                // Bonus moves into the shown score by 231 per tick while above 1000, then by 31,
                // then the remainder. For example, 1100 takes one 231 step to 869, then 28 steps
                // of 31 to 1, then a final step of 1.
                if (bonusScore2 > 1000) {
                    elapsed = elapsed + 231;
                    bonusScore2 = bonusScore2 - 231;
                } else if (bonusScore2 >= 31) {
                    elapsed = elapsed + 31;
                    bonusScore2 = bonusScore2 - 31;
                } else {
                    elapsed = elapsed + bonusScore2;
                    bonusScore2 = 0;
                }
            }
        } else if (elapsed2 == 200 || elapsed2 == 300 || elapsed2 == 400) {
            comboCount = comboCount + 8;
        } else if (elapsed2 < 38) {
            elapsed2 = 44;
        } else if (elapsed2 > 190) {
            comboCount = comboCount + 8;
            elapsed2++;
        } else if (elapsed2 > 179) {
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
            // cursor2 swings between -3 and 3, since the direction flips only after passing 2 or
            // -2. The selected dialog label is shifted by it.
            cursor2++;
            if (cursor2 > 2) {
                pulseUp = false;
            }
        } else {
            cursor2--;
            if (cursor2 < -2) {
                pulseUp = true;
            }
        }
    }

    private void drawBackdrop(Graphics g, int xMove, int time) {
        g.setColor(10476030);
        g.fillRect(0 - xMove, 0, 240, 320);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(hintImage, 0 - xMove, 0, 20);
        g.drawImage(glowImage, 0 - xMove, 270, 20);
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
        int[] cilpX = {6, 99, 192};
        for (int i = 0; i < 3; i++) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16758326);
            g.fillArc(cilpX[i] - xMove, 203, 42, 42, 0, 360);
            g.setColor(16773686);
            g.fillArc(cilpX[i] + 3 - xMove, 206, 36, 36, 0, 360);
            g.setClip(cilpX[i] - xMove + 13, 205, 16, 16);
            // Badge frames are 16 pixels wide, and circle i shows frame 2 - i through the 16x16
            // clip.
            g.drawImage(badgeImage, cilpX[i] - xMove + 13 - 16 * (2 - i), 205, 0);
            drawDigits(g, digitFont2, 21 + cilpX[i] - xMove + new StringBuffer().append(GameCanvas.playerStats[15 + levelIndex][i]).toString().length() * 4, 224,
                    GameCanvas.playerStats[15 + levelIndex][i], 8, 11, false);
        }
        // drawDigits aligns to the right edge, so adding half a digit width per character (6 for
        // width 12) centres the number on x 120. The badge counts below use 4 for width 8,
        // centring each on its circle at cilpX + 21.
        drawDigits(g, bgImage, 120 + new StringBuffer().append(elapsed).toString().length() * 6 - xMove, 90, elapsed, 12, 15, false);
        Painter.clipWithin(g, 108 - xMove, 146, 24, 38, Painter.clipBounds[0], Painter.clipBounds[1], Painter.clipBounds[2], Painter.clipBounds[3]);
        // While cursor counts down, only the backdrop is drawn, without the marker or sparkles.
        if (cursor > 0) {
            return;
        }
        if (getRating(levelIndex, elapsed) == -1) {
            g.drawImage(bigMarker, -180 - xMove, 146, 0);
            return;
        }
        // bigMarker is a strip of 24-pixel frames with four animation frames per rating, advancing
        // every two ticks. Frame rating * 4 + (frameCounter % 8) / 2 is moved under the clip at x
        // 108. The unrated draw at -180 shows frame 12, the one after the rating frames.
        g.drawImage(bigMarker, 108 - ((getRating(levelIndex, elapsed) * 4 + (GameCanvas.frameCounter % 8) / 2) * 24), 146, 0);
        // Better ratings get more sparkles, 3 to 5, so flags, timers and counters need at least
        // five entries. Each sparkle starts at 10 with a 30% chance per tick. It shows frame 0 at
        // 10 and 8 and frame 1 at 9 (strip shifted 16 left), then stays hidden until it counts
        // down to 0. Positions fall in x 100..123 and y 138..175.
        for (int i = 0; i < getRating(levelIndex, elapsed) + 3; i++) {
            if (flags[i] < 1) {
                if (RandomUtil.random(100) < 30) {
                    flags[i] = 10;
                    timers[i] = 100 + RandomUtil.random(24);
                    counters[i] = 130 + 8 + RandomUtil.random(38);
                }
            } else if (flags[i] == 9) {
                Painter.clip(g, timers[i], counters[i], 16, 16);
                g.drawImage(effectImage, timers[i] - 16, counters[i], 0);
                flags[i]--;
            } else if (flags[i] == 10 || flags[i] == 8) {
                Painter.clip(g, timers[i], counters[i], 16, 16);
                g.drawImage(effectImage, timers[i], counters[i], 0);
                flags[i]--;
            } else {
                flags[i]--;
            }
        }
        if (getRating(levelIndex, elapsed) == 2) {
            g.setClip(0, 0, 240, 320);
            // Finished particles are cleared before new ones spawn, which frees their slots.
            for (int i = 0; i < game.particles.length; i++) {
                if (game.particles[i] != null && GameCanvas.updateParticle(game.particles[i])) {
                    game.particles[i] = null;
                }
            }
            if (GameCanvas.frameCounter % 7 == 0 && RandomUtil.random(100) < 60) {
                game.spawnParticles(-1, 20, RandomUtil.random(240), -50, 24, 24, 80);
            }
            for (int i = 0; i < game.particles.length; i++) {
                // The colour is picked again for each particle every frame, so particles flicker.
                int[] colors = {16721046, 681673, 1684480};
                if (game.particles[i] != null) {
                    GameCanvas.drawParticles(g, game.particles[i], colors[RandomUtil.random(3)], -1, 5, false);
                }
            }
        }
    }

    private void drawCurrentScreen(Graphics g) {
        if (elapsed2 < 9) {
            drawScreenByIndex(g, levelIndex);
            // The top half of backImage slides in from the left and the bottom half from the
            // right, 25 pixels per tick: offset 200 at elapsed2 0, and 0 at 8. Both draws place
            // the whole image, and the clip selects the half.
            g.setClip((240 - backImage.getWidth()) / 2 - (8 - elapsed2) * 25, 150, backImage.getWidth(), backImage.getHeight() / 2);
            g.drawImage(backImage, (240 - backImage.getWidth()) / 2 - (8 - elapsed2) * 25, 150, 20);
            g.setClip((240 - backImage.getWidth()) / 2 + (8 - elapsed2) * 25, 150 + backImage.getHeight() / 2, backImage.getWidth(), backImage.getHeight() / 2);
            g.drawImage(backImage, (240 - backImage.getWidth()) / 2 + (8 - elapsed2) * 25, 150, 20);
        } else if (elapsed2 < 22) {
            drawScreenByIndex(g, levelIndex);
            g.setClip((240 - backImage.getWidth()) / 2, 150, backImage.getWidth(), backImage.getHeight());
            g.drawImage(backImage, (240 - backImage.getWidth()) / 2, 150, 20);
        } else if (elapsed2 < 30) {
            drawScreenByIndex(g, levelIndex);
            g.setClip((240 - backImage.getWidth()) / 2, 150, backImage.getWidth(), backImage.getHeight());
            g.drawImage(backImage, (240 - backImage.getWidth()) / 2, 150, 20);
            g.setClip(0, 0, 240, 320);
            // The backdrop slides in from the right over the level picture: xMove is 280 at 22, 40
            // at 28 and 0 at 29.
            drawBackdrop(g, 240 * (29 - elapsed2) / 6, 0);
        }
        if (elapsed2 > 44) {
            int xMove = 0;
            drawBackdrop(g, 0, GameCanvas.frameCounter);
            Painter.setBounds(0, 0, 240, 320);
            Painter.clip(g, 0, 0, 240, 320);
            if (elapsed2 >= 293 && elapsed2 <= 300) {
                // The panel's opening frame, elapsed2 - 293, runs from 0 to 7, and updateState
                // holds at 300.
                RandomUtil.drawPanel(g, game.uiImage, 10, 120, 220, 80, elapsed2 - 293, 7, colorTheme);
                g.setColor(16777215);
                int dw = 0;
                int dh = 0;
                ImageDrawer.drawText(g, GameStrings.enterNameText, 120, 140, 17);
                // caret is 1-based. Characters before caret - 1 are drawn plain, the letter being
                // chosen sits at caret - 1, and the text from caret onward follows it, so the
                // character it replaces is not drawn twice. The underline blinks on every other
                // frame.
                GameCanvas.largeFont.drawString(g, new StringBuffer().append(inputText.substring(0, caret - 1)).toString(), 100, 172, 0);
                g.setColor(3702218);
                if (GameCanvas.frameCounter % 2 == 0) {
                    g.drawLine(100 + TextBox.stringWidth(inputText.substring(0, caret - 1)), 172 + TextBox.fontHeight(), 100 + TextBox.stringWidth(inputText.substring(0, caret - 1))
                            + TextBox.stringWidth(new StringBuffer().append(GameStrings.letterChars[letterIndex]).toString()), 172 + TextBox.fontHeight());
                }
                g.setColor(16765205);
                GameCanvas.largeFont.drawString(g, new StringBuffer().append(GameStrings.letterChars[letterIndex]).toString(), 100
                        + TextBox.stringWidth(inputText.substring(0, caret - 1)), 172, 0);
                if (caret - 1 < inputText.length()) {
                    GameCanvas.largeFont.drawString(g, new StringBuffer().append(inputText.substring(caret)).toString(), 100 + TextBox.stringWidth(inputText.substring(0, caret - 1))
                            + TextBox.stringWidth(new StringBuffer().append(GameStrings.letterChars[letterIndex]).toString()), 172, 0);
                }
                RandomUtil.drawSoftKeys(g, game.icon1Image, 2);
            } else if (elapsed2 == 400) {
                RandomUtil.drawPanel(g, game.uiImage, 10, 120, 220, 95, 7, 7, colorTheme);
                g.setColor(3702218);
                GameCanvas.largeFont.drawString(g, new StringBuffer().append(inputText).toString(), 120, 130, 17);
                // The underline spans the name centred on x 120, which assumes every character is
                // charWidth wide.
                g.drawLine(120 - inputText.length() * GameCanvas.largeFont.charWidth / 2, 120 + TextBox.fontHeight(), 120 + inputText.length() * GameCanvas.largeFont.charWidth / 2, 120 + TextBox.fontHeight());
                byte extraOffset1 = 0;
                byte extraOffset2 = 0;
                game.drawArrow(g, 80, 159 + (active ? 0 : 28), 1, true);
                g.setClip(0, 0, 240, 320);
                if (active) {
                    extraOffset1 = cursor2;
                } else {
                    extraOffset2 = cursor2;
                }
                ImageDrawer.drawText(g, GameStrings.confirmText, 120, 159 + extraOffset1, 17);
                ImageDrawer.drawText(g, GameStrings.cancelText, 120, 179 + extraOffset2 + 8, 17);
                RandomUtil.drawSoftKeys(g, game.icon1Image, 2);
            } else if (elapsed2 >= 190) {
                RandomUtil.drawPanel(g, game.uiImage, 10, 120, 220, 100, elapsed2 - 193, 7, colorTheme);
                ImageDrawer.drawText(g, GameStrings.continueText, 120, 130, 17);
                g.setColor(5350911);
                byte extraOffset1 = 0;
                byte extraOffset2 = 0;
                // The arrow and bounce appear only once the panel is fully open at 200. The arrow
                // sits 55 pixels left of the selected label's left edge.
                if (elapsed2 - 193 == 7) {
                    game.drawArrow(g, 120 - (active ? GameStrings.playAgainPromptText.length() * GameCanvas.largeFont.charWidth / 2 : GameStrings.mapLabel.length() * GameCanvas.largeFont.charWidth / 2) - 15
                            - 40, 159 + (active ? 0 : 28), 1, true);
                    g.setClip(0, 0, 240, 320);
                    if (active) {
                        extraOffset1 = cursor2;
                    } else {
                        extraOffset2 = cursor2;
                    }
                }
                ImageDrawer.drawText(g, GameStrings.playAgainPromptText, 120, 159 + extraOffset1, 17);
                ImageDrawer.drawText(g, GameStrings.mapLabel, 120, 179 + extraOffset2 + 8, 17);
            }
        }
        if (elapsed2 > 53) {
            RandomUtil.drawSoftKeys(g, game.icon1Image, 1);
            for (int i = 0; i < game.slotOrder.length; i++) {
                // This is the same test as at the top of handleKey, where key 3 then moves to
                // state 99, so the two must change together. The slot index (selectedCharacter -
                // 1) * 2 + selectedSlot fills a four-column table: 5 gives row 1, column 1. Only
                // indices below 14 qualify.
                if (game.slotOrder[i] - 15 == levelIndex && GameCanvas.countSlots(0, i) == 0 && GameCanvas.countSlots(1, i) < 2) {
                    game.selectedRow = (byte) ((((game.selectedCharacter - 1) * 2 + game.selectedSlot) / 4));
                    game.selectedCol = (byte) ((((game.selectedCharacter - 1) * 2 + game.selectedSlot) % 4));
                    if (spawnCooldown < GameCanvas.playerStats[LevelTable.slotLevels[game.selectedRow][game.selectedCol] - 1 + 16][1]) {
                        if ((game.selectedCharacter - 1) * 2 + game.selectedSlot < 14) {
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
        String change1 = "";
        String change2 = "";
        try {
            if (index != 0) {
                change1 = oldString.substring(0, index);
            }
            change2 = oldString.substring(index + 1);
        } catch (Exception e) {

        }
        return new StringBuffer().append(change1).append(newChar).append(change2).toString();
    }

    private void handleKey(int keyCode) {
        for (int i = 0; i < game.slotOrder.length; i++) {
            if (game.slotOrder[i] - 15 == levelIndex && GameCanvas.countSlots(0, i) == 0 && GameCanvas.countSlots(1, i) < 2) {
                game.selectedRow = (byte) ((((game.selectedCharacter - 1) * 2 + game.selectedSlot) / 4));
                game.selectedCol = (byte) ((((game.selectedCharacter - 1) * 2 + game.selectedSlot) % 4));
                if (spawnCooldown < GameCanvas.playerStats[LevelTable.slotLevels[game.selectedRow][game.selectedCol] - 1 + 16][1]) {
                    if ((game.selectedCharacter - 1) * 2 + game.selectedSlot < 14) {
                        switch (keyCode) {
                            case 3:
                                resumed = false;
                                GameCanvas.inWorldMap = false;
                                GameCanvas.nextState = 99;
                                return;
                        }
                    }
                }
            }
        }
        if (elapsed2 == 300) {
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
                        combo = 0;
                    } else if (inputText.length() == 1) {
                        letterIndex = inputText.charAt(0) - 65;
                        caret = 1;
                        inputText = "";
                        combo = 50;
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
                    combo = 0;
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
                                inputText = new StringBuffer().append(inputText).append(GameStrings.letterChars[letterIndex]).toString();
                            }
                            caret++;
                            letterIndex = 0;
                            combo = 50;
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
                        inputText = new StringBuffer().append(inputText).append(GameStrings.letterChars[letterIndex]).toString();
                        caret++;
                        letterIndex = 0;
                    } else {
                        inputText = replaceCharAt(inputText, GameStrings.letterChars[letterIndex], caret - 1);
                        letterIndex = inputText.charAt(caret) - 65;
                        caret++;
                    }
                    active = true;
                    // Committing the pending letter opens the confirm dialog with the first choice
                    // selected.
                    elapsed2 = 400;
                    return;
                // multi-tap letter keys: repeated presses cycle through the letters of one key
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                    // combo holds the last multi-tap key. Pressing a different key restarts at
                    // that key's first letter.
                    if (combo != keyCode) {
                        letterIndex = -1;
                    }
                    combo = keyCode;
                    // Keys '2' to '6' each own three indices starting at (key - '2') * 3. A fresh
                    // press gives the first one, so '3' gives 3, then 4, 5 and 3 again on repeats.
                    // This works because each base is a multiple of 3, so (letterIndex + 1) % 3 is
                    // the offset within the key.
                    letterIndex = (keyCode - 50) * 3 + (letterIndex + 1) % 3;
                    return;
                case 55:
                    if (combo != keyCode) {
                        letterIndex = -1;
                    }
                    combo = keyCode;
                    // Java's % keeps the sign of the dividend, so a fresh press (letterIndex -1)
                    // gives 15 + (-15 % 4) = 12, which is below this key's range. The clamp below
                    // lifts it to 15. Key '7' cycles through the four indices 15..18.
                    letterIndex = (keyCode - 50) * 3 + (letterIndex + 1 - (keyCode - 50) * 3) % 4;
                    if (letterIndex < (keyCode - 50) * 3) {
                        letterIndex = (keyCode - 50) * 3;
                    }
                    return;
                case 56:
                    if (combo != keyCode) {
                        letterIndex = -1;
                    }
                    combo = keyCode;
                    // Key '8' starts one index later, after the four letters of '7', and cycles
                    // 19..21. The clamp again catches the negative remainder of a fresh press.
                    letterIndex = (keyCode - 50) * 3 + 1 + (letterIndex + 1 - ((keyCode - 50) * 3 + 1)) % 3;
                    if (letterIndex < (keyCode - 50) * 3 + 1) {
                        letterIndex = (keyCode - 50) * 3 + 1;
                    }
                    return;
                case 57:
                    if (combo != keyCode) {
                        letterIndex = -1;
                    }
                    combo = keyCode;
                    // Key '9' cycles four indices, 22..25.
                    letterIndex = (keyCode - 50) * 3 + 1 + (letterIndex + 1 - ((keyCode - 50) * 3 + 1)) % 4;
                    if (letterIndex < (keyCode - 50) * 3 + 1) {
                        letterIndex = (keyCode - 50) * 3 + 1;
                    }
                    return;
            }
        } else if (elapsed2 == 400) {
            switch (keyCode) {
                case 2:
                case 8:
                case 50:
                case 56:
                    active = !active;
                    return;
                case 5:
                case 10:
                case 53:
                    if (active) {
                        finished = true;
                        // Confirm returns to the fully open continue panel with finished set, so
                        // the next confirm there saves the name.
                        elapsed2 = 200;
                    } else {
                        elapsed2 = 300;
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
                    elapsed2 = 300;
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
        } else if (elapsed2 >= 25 && elapsed2 >= 35 && elapsed2 >= 53) {
            switch (keyCode) {
                case 2:
                case 8:
                case 50:
                case 56:
                    if (elapsed2 == 200) {
                        active = !active;
                    }
                    return;
                case 5:
                case 10:
                case 53:
                    // A confirm while the bonus is still counting adds the rest at once. Only the
                    // next confirm acts on the panel.
                    if (bonusScore2 != 0) {
                        elapsed = elapsed + bonusScore2;
                        bonusScore2 = 0;
                    } else {
                        if (elapsed2 == 200) {
                            if (active) {
                                // lastKey uses the same 46 + level numbering as drawScreenByIndex.
                                lastKey = 46 + levelIndex;
                            } else if (bonusLevel != 0) {
                                GameCanvas.nextState = -17;
                                GameCanvas.inWorldMap = false;
                            }
                            Painter.setBounds(0, 0, 240, 320);

                            if (finished) {
                                // ownerNames[levelIndex - 1] is ordered best rating first. Rating
                                // 2 moves entries 1 and 0 down to 2 and 1 and writes slot 0.
                                // Rating 0 moves nothing and overwrites slot 2. finished is only
                                // set from the confirm dialog, which is reached only with a rating
                                // of at least 0, so the index stays within 0..2.
                                for (int i = 2; i > 2 - getRating(levelIndex, elapsed); i--) {
                                    GameCanvas.ownerNames[levelIndex - 1][i] = GameCanvas.ownerNames[levelIndex - 1][i - 1];
                                }
                                GameCanvas.ownerNames[levelIndex - 1][2 - getRating(levelIndex, elapsed)] = inputText;
                                GameCanvas.saveName = inputText;
                                game.saveSlot(1);
                                game.insertRecord(levelIndex + 15, elapsed);
                            }
                            // Images and sparkle arrays are released on leaving, so drawBackdrop
                            // must not run after this.
                            bigMarker = null;
                            backImage = null;
                            badgeImage = null;
                            hintImage = null;
                            glowImage = null;
                            effectImage = null;
                            flags = null;
                            timers = null;
                            counters = null;
                            if (game.soundActive) {
                                game.soundActive = false;
                                GameCanvas.soundPlayer.stop();
                                GameCanvas.soundPlayer.close();
                            }
                        } else if (bonusLevel != 0 && getRating(levelIndex, elapsed) > -1) {
                            // A rated bonus stage goes to name entry. Starting at 293 opens the
                            // panel over 7 ticks to 300.
                            if (elapsed2 < 293) {
                                elapsed2 = 293;
                            }
                            return;
                        } else {
                            // Otherwise the continue panel opens from 193 and stops at 200 with
                            // the first option selected.
                            if (elapsed2 < 193) {
                                elapsed2 = 193;
                            }
                            active = true;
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
                drawLevel1(g);
                return;
            case 48:
                drawLevel2(g);
                return;
            case 49:
                drawLevel3(g);
                return;
            case 50:
                drawLevel4(g);
                return;
            case 51:
                drawLevel5(g);
                return;
            case 52:
                drawLevel6(g);
                return;
            case 53:
                drawLevel7(g);
                return;
            case 54:
                drawLevel8(g);
                return;
            case 55:
                drawLevel9(g);
                return;
            case 56:
                drawLevel10(g);
                return;
            case 57:
                drawLevel11(g);
                return;
            case 58:
                drawLevel12(g);
                return;
            case 59:
                drawLevel13(g);
                return;
            case 60:
                drawLevel14(g);
                return;
            case 61:
                drawLevel15(g);
                return;
            case 62:
                drawLevel16(g);
                break;
            default:
                break;
        }
    }

    private static void requestQuit() {
        GameCanvas.inWorldMap = false;
        GameCanvas.nextState = -4;
    }

    private static void drawQuitScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16711680);
        RandomUtil.drawString(g, "QuitGame", 120, 160, 33);
    }

    // Moves the actor up to `step` pixels towards the target, split between the axes;
    // returns false once the target is reached.
    private static boolean moveTowards(Actor actor, int targetX, int targetY, int step) {
        int dx = 0;
        int dy = 0;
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
                return LevelTable.levelTargets[level - 1][2];
            case 1:
                return LevelTable.levelTargets[level - 1][1];
            case 2:
                return LevelTable.levelTargets[level - 1][0];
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
            g.drawImage(digits, right - digitWidth, y, 20);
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
            g.drawImage(digits, right - (place + 1) * digitWidth - value / divisor % 10 * digitWidth, y, 20);
            divisor *= 10;
            place++;
        }
    }


    public GameCanvas game;
    public int lastKey;
    public int level;
    public int phase = 5;
    public boolean resumed = false;
    public static int levelIndex = 0;

    public byte difficulty = 0;
    public Image panelImage;
    public Image bgImage;
    public Image digitFont2;
    public Image backImage;
    public Image bigMarker;
    public Image titleImage;
    public Image badgeImage;
    public static int bonusLevel = 0;
    public boolean active = true;
    public boolean finished = false;
    public int comboCount = 0;
    public int bonusScore2 = 0;
    public int elapsed = 0;
    public int elapsed2 = 0;
    public int colorTheme = 1;
    public int letterIndex = 0;
    public int combo = 0;
    public byte cursor = 0;
    public byte caret;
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
}
