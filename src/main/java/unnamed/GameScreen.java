/*
 * Runs one snowboard run in fixed 20 ms steps and shows pause and result menus over it. gameLoop
 * moves the static gameTime toward the real clock minus pauseOffset and calls update once per
 * step. update advances the run unless paused, reads menu keys whenever state is non-zero, then
 * processInput checks the pause key and the end of the run. The menu that setMenu builds has a
 * menuType, which decides what activateItem does. Ending a run updates the level, total score and
 * best score in GameMIDlet and saves them.
 */
package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public boolean running;
    public boolean paused = false;
    /**
     * Simulated clock in milliseconds; gameLoop advances it only in 20 ms steps, and it stays
     * frozen while paused.
     */
    public static long gameTime;
    /**
     * Total time taken off the real clock, from pauses and from capped stalls, so frameTime leaves
     * both out.
     */
    public long pauseOffset = 0L;
    private long frameTime;
    public long pauseStart;
    public SnowboardRun snowboardRun;
    /**
     * 0 while playing, 1 for the pause menu, 2 for a result menu.
     */
    public byte state;
    public static final int[][] levelTargets;
    public static final int[] scoreFactors;
    public static final int[] coinFactors;
    public static final int[] timeFactors;
    public static final int levelLimit;
    /**
     * Number of 20 ms steps run in the current pass of gameLoop; it is reset to 0 at the start of
     * each pass.
     */
    public static int frameOffset;
    public String[] menuItems;
    public String menuTitle;
    public byte selectedItem;
    /**
     * 0 pause, 1 level passed, 2 level failed, 3 final level passed.
     */
    public byte menuType;

    static {
        levelTargets = new int[][]{{7400, 90000}, {12000, 100000}, {13000, 105000}, {14000, 105000}, {15000, 105000}};
        scoreFactors = new int[]{60, 75, 95};
        coinFactors = new int[]{40, 75, 100};
        timeFactors = new int[]{130, 115, 100};
        // Five target rows give a limit of 20, checked against GameMIDlet.currentLevel when a run
        // is passed.
        levelLimit = levelTargets.length << 2;
    }

    public GameScreen() {
        this.reset();
    }

    public final void reset() {
        this.state = 0;
        // Both gameTime and frameTime count from the real clock, and frameTime has pauseOffset
        // taken off.
        gameTime = System.currentTimeMillis();
        this.snowboardRun = new SnowboardRun();
    }

    public final void togglePause() {
        this.paused = !this.paused;
        // Pausing records when the pause began; resuming adds the paused span to pauseOffset, so
        // frameTime does not jump and no catch-up steps run for that span. Setting state back to 0
        // is left to the caller.
        if (this.paused) {
            this.state = 1;
            this.setMenu((byte) 0);
            this.pauseStart = System.currentTimeMillis();
        } else {
            this.pauseOffset += System.currentTimeMillis() - this.pauseStart;
        }
    }

    public final void onKeyPressed(int keyCode) {
        GameMIDlet.keyInput.keyPressed(keyCode);
    }

    public final void onKeyReleased(int keyCode) {
        GameMIDlet.keyInput.keyReleased(keyCode);
    }

    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.snowboardRun.paint(g);
        } else {
            this.drawMenu(g);
        }
    }

    private void update() {
        // The run advances whenever it is not paused, including while a result menu is shown, and
        // menu keys are read in every state other than 0.
        if (!this.paused) {
            this.snowboardRun.update();
        }

        if (this.state != 0) {
            this.handleMenuInput();
        }

        // processInput has to run after handleMenuInput, which drains every pending jump press
        // while a menu is up; that way the cheat loop below only meets jump presses in state 0.
        this.processInput();
    }

    private void processInput() {
        // When the cheat is unlocked, each jump press finishes the run at once with all four
        // success flags set.
        while (GameMIDlet.keyPressCount[GameMIDlet.keyJump] > 0 && MenuScreen.cheatUnlocked) {
            if (this.state == 0) {
                --GameMIDlet.keyPressCount[GameMIDlet.keyJump];
                this.snowboardRun.finish();
                this.snowboardRun.timeOk = true;
                this.snowboardRun.scoreOk = true;
                this.snowboardRun.cleanRun = true;
                this.snowboardRun.coinsOk = true;
            }
        }

        // While the run is unfinished and play is on, every pending pause press is consumed, but
        // the game pauses only once.
        if (this.snowboardRun.phase != 1 && this.state == 0) {
            while (GameMIDlet.keyPressCount[GameMIDlet.keyPause] > 0) {
                if (!this.paused) {
                    this.togglePause();
                }

                --GameMIDlet.keyPressCount[GameMIDlet.keyPause];
            }
        }

        // The result menu appears 660 ms of game time after the run enters phase 1.
        if (this.snowboardRun.phase == 1 && this.state == 0 && gameTime - this.snowboardRun.stateStart > 660L) {
            this.state = 2;
            // Passing needs all four flags, and the level counter is advanced before it is checked
            // against levelLimit.
            if (this.snowboardRun.coinsOk && this.snowboardRun.cleanRun && this.snowboardRun.scoreOk && this.snowboardRun.timeOk) {
                ++GameMIDlet.currentLevel;
                // Below the limit, the run's score joins the saved total. At the limit the counter
                // is stepped back so it stays at 19, and the record gets the total plus the run
                // score while the total itself is left unchanged.
                if (GameMIDlet.currentLevel < levelLimit) {
                    GameMIDlet.totalScore += this.snowboardRun.score;
                    this.recordScore(GameMIDlet.totalScore);
                    GameMIDlet.saveGameData();
                    this.setMenu((byte) 1);
                } else {
                    --GameMIDlet.currentLevel;
                    this.recordScore(GameMIDlet.totalScore + this.snowboardRun.score);
                    GameMIDlet.saveGameData();
                    this.setMenu((byte) 3);
                }
            } else {
                this.setMenu((byte) 2);
            }
        }
    }

    /**
     * Only a strictly higher score replaces the record, together with the difficulty and level it
     * was made on; a tie keeps the older record.
     */
    public final void recordScore(int newScore) {
        if (newScore > GameMIDlet.bestScore) {
            GameMIDlet.bestScoreDifficulty = GameMIDlet.difficulty;
            GameMIDlet.bestScore = newScore;
            GameMIDlet.bestScoreLevel = GameMIDlet.currentLevel;
        }
    }

    public final void onHide() {
        // Hiding the screen in the middle of a run pauses it the same way the pause key does.
        if (this.snowboardRun.phase != 1 && this.state == 0) {
            if (!this.paused) {
                this.togglePause();
            }

            --GameMIDlet.keyPressCount[GameMIDlet.keyPause];
        }
    }

    public final void onShow() {
        GameMIDlet.clearKeys();
    }

    public final void gameLoop() {
        this.running = true;
        // Seeds frameTime from the real clock minus the time already taken off, so a restarted
        // loop does not count that time.
        this.frameTime = System.currentTimeMillis() - this.pauseOffset;
        while (this.running) {
            frameOffset = 0;

            // Cap the catch-up to 60 ms so a long stall does not run many updates at once.
            if (!this.paused) {
                this.frameTime = System.currentTimeMillis() - this.pauseOffset;
                // Example: after a 200 ms stall with gameTime 1000 and frameTime 1200, pauseOffset
                // grows by 140 and frameTime becomes 1060, so three 20 ms steps run.
                if (this.frameTime - gameTime > 60L) {
                    this.pauseOffset += this.frameTime - gameTime - 60L;
                    this.frameTime -= this.frameTime - gameTime - 60L;
                }
            }

            if (!this.paused) {
                // Runs 20 ms steps until gameTime reaches frameTime: going from gameTime 1000 to a
                // frameTime of 1045 steps to 1020, 1040 and 1060, which is three updates. A menu
                // action that clears running stops the steps straight away.
                while (gameTime < this.frameTime && this.running) {
                    gameTime += 20L;
                    GameMIDlet.processKeys();
                    ++frameOffset;
                    this.update();
                }
            } else {
                // While paused, a single update per loop keeps the menu responsive, and gameTime
                // stays frozen.
                GameMIDlet.processKeys();
                this.update();
            }

            // Each pass paints once and sleeps 10 ms, however many steps it ran.
            requestRepaint();
            Screen.view.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }

        // After the loop ends, one last paint shows the final state, and the key state and every
        // press count are cleared so the next screen starts with no pending presses.
        requestRepaint();
        Screen.view.serviceRepaints();

        GameMIDlet.clearKeys();

        for (int i = 0; i < GameMIDlet.keyCount; ++i) {
            GameMIDlet.keyPressCount[i] = 0;
        }
    }

    public final void setMenu(byte type) {
        this.menuType = type;
        switch (type) {
            case 0:
                // Four items, whose positions activateItem maps to resume, restart, sound toggle
                // and quit; the third label shows the current sound setting.
                this.menuTitle = GameMIDlet.gameTextsData[7];
                this.menuItems = new String[]{GameMIDlet.gameTextsData[8], GameMIDlet.gameTextsData[28], GameMIDlet.gameTextsData[25] + " " + (GameMIDlet.soundEnabled ? GameMIDlet.gameTextsData[26] : GameMIDlet.gameTextsData[27]), GameMIDlet.gameTextsData[11]};
                break;
            case 1:
                if (GameMIDlet.soundEnabled) {
                    SoundManager.getInstance().play(GameMIDlet.soundIds[GameMIDlet.soundWin], false, false);
                }

                this.menuTitle = GameMIDlet.gameTextsData[10];
                this.menuItems = new String[]{GameMIDlet.gameTextsData[8], GameMIDlet.gameTextsData[11]};
                break;
            case 2:
                if (GameMIDlet.soundEnabled) {
                    SoundManager.getInstance().play(GameMIDlet.soundIds[GameMIDlet.soundFail], false, false);
                }

                this.menuTitle = GameMIDlet.gameTextsData[12];
                this.menuItems = new String[]{GameMIDlet.gameTextsData[13], GameMIDlet.gameTextsData[11]};
                break;
            case 3:
                if (GameMIDlet.soundEnabled) {
                    SoundManager.getInstance().play(GameMIDlet.soundIds[GameMIDlet.soundWin], false, false);
                }

                this.menuTitle = GameMIDlet.gameTextsData[21];
                // The next difficulty is unlocked only when the player is on the highest one
                // unlocked so far and that is below 2; the unlock notice is appended to the title.
                if (GameMIDlet.unlockedDifficulty < 2 && GameMIDlet.unlockedDifficulty == GameMIDlet.difficulty) {
                    ++GameMIDlet.unlockedDifficulty;
                    GameMIDlet.saveOptions();
                    this.menuTitle = this.menuTitle + "\n\n" + GameMIDlet.gameTextsData[22] + " " + GameMIDlet.gameTexts[2 + GameMIDlet.unlockedDifficulty] + " " + GameMIDlet.gameTextsData[23];
                }

                // With no items, up and down do nothing, and any fire or jump press leaves the
                // game.
                this.menuItems = new String[0];
        }

    }

    public final void drawMenu(Graphics g) {
        int width = ScreenConfig.width;
        // The panel height covers the title and every item at line spacing plus character height
        // each, plus 25 pixels; the panel spans the full width and is centred vertically.
        int height = (GameMIDlet.activeFont.lineSpacing + GameMIDlet.activeFont.charHeight) * (this.menuItems.length + 1) + 10 + 15;
        g.setColor(0xFFFFFFFF);
        g.fillRect((ScreenConfig.width >> 1) - (width >> 1), (ScreenConfig.height >> 1) - (height >> 1), width, height);
        // The clip is reset to the whole screen so the text is not cut by a clip left over from
        // earlier drawing.
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        // Text starts above the centre by half the total line spacing, and the title sits 10
        // pixels higher still.
        int y = (ScreenConfig.height >> 1) - (GameMIDlet.activeFont.lineSpacing * (this.menuItems.length + 1) >> 1);
        GameMIDlet.activeFont.charSpacing = GameMIDlet.textFontSpacing;
        GameMIDlet.activeFont.drawWrapped(g, this.menuTitle, 0, y - 10, ScreenConfig.width, ScreenConfig.height, Graphics.TOP | Graphics.HCENTER);
        y += GameMIDlet.activeFont.lineSpacing + 6;

        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i == this.selectedItem) {
                // The selected item's letter spacing changes with the clock through
                // SnowboardRun.cosScaled, then goes back to the normal spacing for the other
                // items.
                GameMIDlet.activeFont.charSpacing = (byte) ((SnowboardRun.cosScaled((int) (System.currentTimeMillis() / 5L)) * 3L >> 10) + 2L);
                GameMIDlet.activeFont.drawString(g, this.menuItems[i], ScreenConfig.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                GameMIDlet.activeFont.charSpacing = GameMIDlet.textFontSpacing;
            } else {
                GameMIDlet.activeFont.drawString(g, this.menuItems[i], ScreenConfig.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }

            GameMIDlet.activeFont.drawString(g, "OK", 0, ScreenConfig.height, Graphics.BOTTOM | Graphics.LEFT);
            y += GameMIDlet.activeFont.lineSpacing + GameMIDlet.activeFont.charHeight;
        }

    }

    public final void handleMenuInput() {
        int i;
        // With no items, as in the final menu, the selection cannot move; both moves go through
        // SnowboardRun.wrap with the item count.
        if (this.menuItems.length != 0) {
            for (i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyUp]; ++i) {
                this.selectedItem = (byte) SnowboardRun.wrap(this.selectedItem - 1, this.menuItems.length);
            }

            for (i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyDown]; ++i) {
                this.selectedItem = (byte) SnowboardRun.wrap(this.selectedItem + 1, this.menuItems.length);
            }
        }

        // Fire presses are read but not consumed here, while jump presses below are used up one by
        // one; each press of either key activates the selected item.
        for (i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyFire]; ++i) {
            this.activateItem();
        }

        while (GameMIDlet.keyPressCount[GameMIDlet.keyJump] > 0) {
            --GameMIDlet.keyPressCount[GameMIDlet.keyJump];
            this.activateItem();
        }

    }

    public final void activateItem() {
        switch (this.menuType) {
            case 0:
                switch (this.selectedItem) {
                    // Resume: togglePause adds the paused time to pauseOffset, then play goes on
                    // with the keys cleared.
                    case 0:
                        this.togglePause();
                        this.state = 0;
                        GameMIDlet.clearKeys();
                        break;
                    case 1:
                        // Restart: unpauses in the same way, then resets the run.
                        this.togglePause();
                        this.state = 0;
                        this.snowboardRun.reset();
                        break;
                    case 2:
                        // The sound item flips the setting, rewrites its own label, saves the
                        // options, and starts or stops the music at once.
                        GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
                        this.menuItems[2] = GameMIDlet.gameTextsData[25] + " " + (GameMIDlet.soundEnabled ? GameMIDlet.gameTextsData[26] : GameMIDlet.gameTextsData[27]);
                        GameMIDlet.saveOptions();
                        if (GameMIDlet.soundEnabled) {
                            SoundManager.getInstance().play(GameMIDlet.soundIds[GameMIDlet.soundGame], false, false);
                        } else {
                            SoundManager.getInstance().stopAll();
                        }
                        break;
                    // Quit: clearing running ends gameLoop after the current step, and the shared
                    // states switch to the main menu.
                    default:
                        this.running = false;
                        GameMIDlet.gameState = GameMIDlet.STATE_MENU;
                        MenuScreen.state = 0;
                }
                break;
            case 1:
            case 2:
                switch (this.selectedItem) {
                    case 0:
                        // Play again; after a passed level, processInput has already advanced
                        // currentLevel.
                        this.snowboardRun.reset();
                        this.state = 0;
                        GameMIDlet.clearKeys();
                        break;
                    case 1:
                        this.running = false;
                        GameMIDlet.gameState = GameMIDlet.STATE_MENU;
                        MenuScreen.state = 0;
                }
                break;
            case 3:
                this.running = false;
                GameMIDlet.gameState = GameMIDlet.STATE_MENU;
                MenuScreen.state = 0;
        }

    }
}
