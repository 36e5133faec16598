/*
 * Runs the game's menu pages. A fixed-step loop in runLoop advances MenuScreen.frameClock in 20 ms
 * steps, and each step polls keys through GameMIDlet.processKeys and calls updateFrame, which
 * handles input, drifts the background clouds and plays the title intro before any selection is
 * accepted. The static field state selects the page, and paint switches on it to draw one of
 * these: a sliding item list (0, 1, 3, 5), the steering toggle (2), a selector with a description
 * (4), a bordered text panel (6), scrolling text (7) or best-score info (8). selectItem and goBack
 * change state. Changes that set transitionTime to 3000 make updateFrame slide the old list off to
 * the left, call loadItems for the new state and slide the new list back in, while inputLocked
 * blocks selection. Most animated positions are fixed point with 10 fractional bits, and the
 * shared wrappedText, visibleLines and scrollIndex must be laid out whenever a text page is
 * entered, since drawing and scrolling index into them.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.veldator.snowboardfury.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps all menu state in public fields; state and frameClock are static, so code written as
 * this.state and MenuScreen.state reads and writes the same value.
 */
public final class MenuScreen extends Screen {

    /**
     * Top pixel row of the first list item; drawItems steps down from it by lineHeight for each
     * entry.
     */
    public int listY;
    /**
     * Left edge of the list, set by loadItems so the widest item ends 20 px from the right screen
     * edge.
     */
    public int listX;
    /**
     * Highlighted entry in items; in state 4 it also picks the description menuTexts[21 +
     * selectedIndex].
     */
    public int selectedIndex;
    /**
     * Pixel step between list rows: the font's line spacing plus character height plus 1.
     */
    public int lineHeight;
    /**
     * Keeps runLoop going; selectItem clears it when leaving the menu for the game or when
     * exiting.
     */
    public boolean running;
    /**
     * Simulated time in milliseconds, advanced by 20 per update step in runLoop and also used as
     * the phase of the pulsing selected item.
     */
    public static long frameClock;
    /**
     * Parts of GameMIDlet.imageArrow as {x, y, width, height}: drawing sets a clip of that size
     * and shifts the image by -x, -y so only that part shows. Row 0 is drawn left of a title, row
     * 1 right of it, row 3 above scrolling text and row 2 below it.
     */
    public static final int clipRects[][] = {
        { 13, 2, 9, 13 },
        { 21, 2, 9, 13 },
        { 0, 8, 13, 9 },
        { 0, 0, 13, 9 }
    };
    // grafika
    public boolean cursorPulse = true;
    /**
     * Copied once from ScreenConfig in the static initializer below.
     */
    public static final int screenWidth;
    public static final int screenHeight;
    /**
     * Current page: 0 main list, 1 options list, 2 steering toggle, 3 two-entry list, 4 selector,
     * 5 difficulty list, 6 panel, 7 scrolling text, 8 best-score info.
     */
    public static int state = 0;
    /**
     * Milliseconds subtracted from the system clock; it grows whenever runLoop drops backlog, so
     * the adjusted clock is at most 100 ms ahead of frameClock right after that check.
     */
    public long lagOffset = 0;
    /**
     * One row per cloud: [0] x and [1] y in fixed point, [2] horizontal direction of -1 or 1, [3]
     * speed factor, [4] vertical direction of -1 or 1.
     */
    public int[][] particles;
    /**
     * Fixed-point amount the second title image is lifted above its resting row; 0 means resting.
     */
    public int slideY = 0;
    /**
     * Fixed-point rightward offset of the first title image; 0 means resting.
     */
    public int logoOffsetX = 0;
    /**
     * Fixed-point downward offset of the character image during the intro.
     */
    public int footerOffset = 0;
    /**
     * Wobble added in intro phase 1; drawBackground shifts it right by 8 and drawItems by 10, so
     * it moves the character four times as far as the list.
     */
    public int shakeOffset = 0;
    /**
     * Slide amount in fixed point: each list row is moved left by (transitionTime >> 10) times a
     * row factor. After the intro, a value above 0 starts a slide in updateFrame.
     */
    public int transitionTime = 0;
    /**
     * Entries of the current list, filled by loadItems; selectItem and drawItems tell entries
     * apart by comparing their text with menuTexts.
     */
    public String items[];
    //panel
    public int panelWidth = 0, panelHeight = 0, panelTextY = 0, maxItemWidth = 0, itemsHeight = 0;
    /**
     * toggleIndex is 0 or 1 on the steering page; menuTop is the top row of the bar drawn by the
     * toggle and selector pages, fixed in the constructor.
     */
    public int toggleIndex = 0, menuTop = 0;
    // scrolling
    public short[][] wrappedText;
    /**
     * How many wrapped lines fit below the bar; when there are more lines than this, the text
     * scrolls and arrows are drawn.
     */
    public int visibleLines = 0;
    /**
     * First line shown, kept between 0 and wrappedText.length - visibleLines by handleInput.
     */
    public int scrollIndex = 0;
    /**
     * Set once the full cheatSequence has been entered, after which paint draws a marker in the
     * top-left corner. It is static, so it carries over to new MenuScreen instances.
     */
    public static boolean cheatUnlocked = false;
    public static int[] cheatSequence = new int[]{
        GameMIDlet.keyRight, GameMIDlet.keyRight, GameMIDlet.keyDown, GameMIDlet.keyUp, GameMIDlet.keyLeft, GameMIDlet.keyLeft, GameMIDlet.keyLeft, GameMIDlet.keyUp, GameMIDlet.keyRight, GameMIDlet.keyLeft
    };
    /**
     * Number of cheatSequence keys matched so far.
     */
    public int cheatIndex = 0;
    /**
     * Intro stage: 0 slides the titles in, 1 wobbles them for 33 steps, and from 2 on fire, jump
     * and pause are accepted. phaseTick counts steps within phase 1.
     */
    public int phase = 0, phaseTick = 0;
    /**
     * expanding is true while a slide moves the old list out and false while the new list moves
     * back in; inputLocked blocks selection and back until the slide ends.
     */
    public boolean expanding = true, inputLocked = false;

    public MenuScreen() {
        this.particles = new int[3][5];

        // slideY still holds its initial 0 here, so menuTop is 7 px below the bottom of the
        // resting second title: title1 height + title2 height + 13. enterState then offsets slideY
        // for the intro without moving menuTop.
        this.menuTop = (10 + GameMIDlet.imageTitle1.getHeight()) - 4 - (slideY >> 10) + GameMIDlet.imageTitle2.getHeight() + 7;
        // Starting frameClock at the current time leaves runLoop no backlog to catch up on.
        frameClock = System.currentTimeMillis();
        // The panel leaves a 10 px margin on each side.
        this.panelWidth = ScreenConfig.width - 20;
        // Uses the static state, so a new instance reopens whichever page state holds.
        this.enterState(state);
    }

    static {
        screenWidth = ScreenConfig.width;
        screenHeight = ScreenConfig.height;
    }

    /**
     * Places the clouds at random and picks their movement; enterState calls it every time.
     */
    public final void randomizeParticles() {
        final Random random = new Random();
        // nextInt() % 2 is -1, 0 or 1; its absolute value is 0 or 1, and doubled less 1 it becomes
        // -1 or 1. All clouds share this horizontal direction.
        final int direction = (Math.abs(random.nextInt() % 2) << 1) - 1;
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][2] = direction;
            this.particles[i][4] = (Math.abs(random.nextInt() % 2) << 1) - 1;
            // Cloud i moves at speed factor i + 1, so the three clouds drift at 1x, 2x and 3x.
            this.particles[i][3] = i + 1;
            // The remainder can be negative, so the start x lies anywhere from almost a screen
            // width left of the screen up to its right edge.
            this.particles[i][0] = (random.nextInt() % MenuScreen.screenWidth << 10);
            // With H the sky height above the mountain, the remainder is in -(H-1)..H-1; adding 1
            // and taking the absolute value gives a y of 0 to H pixels.
            this.particles[i][1] = Math.abs(random.nextInt() % (MenuScreen.screenHeight - GameMIDlet.imageMountain.getHeight()) + 1) << 10;
        }
    }

    /**
     * Sets the starting offsets the intro animation moves from, resets selection and clouds, and
     * loads the list for newState.
     */
    public final void enterState(final int newState) {
        this.selectedIndex = 0;
        state = newState;
        this.running = true;
        this.cursorPulse = true;
        this.listY = ScreenConfig.width >> 1;
        this.lineHeight = GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight + 1;
        this.randomizeParticles();
        // The shift applies to the whole sum, so the second title starts 8 × title1 height + 6 px
        // above rest. It is drawn at 6 + h1 − (8h1 + 6) = −7h1, for example −140 for h1 = 20.
        this.slideY = ((10 + (GameMIDlet.imageTitle1.getHeight() << 3)) - 4 << 10);
        // Puts the first title at x = screenWidth − w − 15 + w + 15 = screenWidth, just past the
        // right edge.
        this.logoOffsetX = (GameMIDlet.imageTitle1.getWidth() + 15 << 10);
        // Pushes the character down by its own width plus 10 px.
        this.footerOffset = (GameMIDlet.imageCharacter.getWidth() + 10 << 10);
        this.shakeOffset = 0;
        this.loadItems(newState);
    }

    /**
     * Fills items for the list states 0, 1, 3, 4 and 5 and recomputes the list geometry; any other
     * id keeps the current items and only measures them again.
     */
    public final void loadItems(final int stateId) {
        if (stateId == 0) {
            final String[] items = new String[]{GameMIDlet.menuTexts[0], GameMIDlet.menuTexts[1], GameMIDlet.menuTexts[2], GameMIDlet.menuTexts[3]};
            this.transitionTime = this.itemsHeight << 10;
            this.items = items;
        } else if (stateId == 3) {
            this.items = new String[]{GameMIDlet.menuTexts[14], GameMIDlet.menuTexts[13]};
        } else if (stateId == 1) {
            this.items = new String[]{GameMIDlet.menuTexts[4], GameMIDlet.menuTexts[5], GameMIDlet.menuTexts[6], GameMIDlet.menuTexts[7]};
        } else if (stateId == 4) {
            this.items = new String[]{GameMIDlet.menuTexts[15], GameMIDlet.menuTexts[16], GameMIDlet.menuTexts[17], GameMIDlet.menuTexts[18], GameMIDlet.menuTexts[19], GameMIDlet.menuTexts[20]};
            // Lays out the description of the first selector entry, matching the selectedIndex of
            // 0 that the callers set.
            this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[21].toCharArray(), ScreenConfig.width - 20);

            // The space below the bar, whose text starts at menuTop + lineSpacing + 8, less 7 and
            // 13 px of bottom margin, is divided by the row height. For example, (208 − 60 − 10 −
            // 8 − 20) / 22 = 5 lines.
            this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
            this.scrollIndex = 0;
        } else if (stateId == 5) {
            this.items = new String[]{GameMIDlet.menuTexts[27], GameMIDlet.menuTexts[28], GameMIDlet.menuTexts[29]};
        }
        this.maxItemWidth = GameMIDlet.maxTextWidth(this.items, GameMIDlet.menuFont);
        // Right-aligns the list block with a 20 px margin; drawItems centres each item on listX +
        // maxItemWidth / 2.
        this.listX = MenuScreen.screenWidth - GameMIDlet.maxTextWidth(this.items, GameMIDlet.menuFont) - 20;
        // Rows are counted here without the extra 1 px that lineHeight adds.
        this.itemsHeight = this.items.length * (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
    }

    @Override
    public final void paint(Graphics g) {
        // An exception in any page's drawing is printed and skipped, so the cheat marker below is
        // still drawn.
        try {
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            this.drawBackground(g);
            // States 0, 1, 3 and 5 share the list drawing, so during a slide the previous list
            // keeps being drawn until updateFrame calls loadItems.
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 5: {
                    this.drawItems(g);
                    break;
                }
                case 7: {
                    // The about page uses menuTop as its text top, with no bar above it.
                    this.drawWrappedText(g, 10, this.menuTop, 31, this.scrollIndex, 0x80000000);
                    break;
                }
                case 2: {
                    this.drawSteeringToggle(g);
                    break;
                }
                case 4: {
                    this.drawSelector(g);
                    break;
                }
                case 6: {
                    this.drawPanel(g);
                    break;
                }
                case 8: {
                    this.drawInfo(g);
                    break;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            this.drawSoftKeys(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marker for the unlocked cheat: a black 20 px square with two small boxed eyes and a
        // curved mouth line in white.
        if (MenuScreen.cheatUnlocked == true) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, 20, 20);
            g.setColor(0xFFFFFF);
            g.drawRect(3, 5, 5, 5);
            g.drawLine(6, 7, 6, 7);
            g.drawRect(12, 5, 5, 5);
            g.drawLine(15, 7, 15, 7);
            g.drawLine(4, 17, 16, 17);
            g.drawLine(2, 15, 4, 17);
            g.drawLine(16, 17, 18, 15);
        }
        g.setColor(0xFF00FF);
    }

    /**
     * Builds three lines and centres them on the whole screen: the best-score level shown 1-based,
     * the difficulty name from gameTexts[2 + difficulty], and the best score.
     */
    public final void drawInfo(Graphics g) {
        String s = GameMIDlet.menuTexts[32] + " " + (GameMIDlet.bestScoreLevel + 1) + "\n";
        s += GameMIDlet.gameTexts[2 + GameMIDlet.bestScoreDifficulty] + "\n";
        s += GameMIDlet.menuTexts[33] + " " + GameMIDlet.bestScore;
        GameMIDlet.menuFont.drawWrapped(g, s, 0, 0, ScreenConfig.width, ScreenConfig.height, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the current entry's title in a translucent bar with an arrow on each side, then its
     * description menuTexts[21 + selectedIndex] below. handleInput keeps wrappedText laid out for
     * that same description.
     */
    public final void drawSelector(Graphics g) {
        fillAlphaRect(g, 0, menuTop, screenWidth, GameMIDlet.menuFont.lineSpacing + 4, 0x80000000);
        GameMIDlet.menuFont.drawString(g, this.items[this.selectedIndex], MenuScreen.screenWidth >> 1, menuTop + 2, Graphics.TOP | Graphics.HCENTER);
        // The left arrow ends 3 px before the centred text. With screen width 176 and text width
        // 60, the text spans 58..118 and the 9 px arrow clip starts at 88 − 30 − 3 − 9 = 46; its y
        // centres the 13 px tall part in the bar.
        g.setClip((ScreenConfig.width >> 1) - (GameMIDlet.menuFont.measureWidth(this.items[this.selectedIndex].toCharArray()) >> 1) - 3 - clipRects[0][2], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1), clipRects[0][2], clipRects[0][3]);
        g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width >> 1) - (GameMIDlet.menuFont.measureWidth(this.items[this.selectedIndex].toCharArray()) >> 1) - clipRects[0][2] - 3 - clipRects[0][0], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1) - clipRects[0][1], Graphics.TOP | Graphics.LEFT);
        // The right arrow starts 3 px after the text, at 88 + 3 + 30 = 121 in the same example.
        g.setClip((ScreenConfig.width >> 1) + 3 + (GameMIDlet.menuFont.measureWidth(this.items[this.selectedIndex].toCharArray()) >> 1), (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1), clipRects[1][2], clipRects[1][3]);
        g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width >> 1) + 3 + (GameMIDlet.menuFont.measureWidth(this.items[this.selectedIndex].toCharArray()) >> 1) - clipRects[1][0], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1) - clipRects[1][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

        this.drawWrappedText(g, 10, menuTop + GameMIDlet.menuFont.lineSpacing + 8, 21 + this.selectedIndex, this.scrollIndex, 0x80000000);

    }

    /**
     * Draws the left soft key image everywhere except states 4, 7 and 8, and the back image in
     * every state but the main list.
     */
    public final void drawSoftKeys(Graphics g) {
        if (this.state != 4 && this.state != 7) {
            if (this.state != 8) {
                g.drawImage(GameMIDlet.imageSoftKeyLeft, 2, MenuScreen.screenHeight - GameMIDlet.imageSoftKeyLeft.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.state != 0) {
            g.drawImage(GameMIDlet.imageBack, MenuScreen.screenWidth - GameMIDlet.imageBack.getWidth() - 2, MenuScreen.screenHeight - GameMIDlet.imageBack.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the same bar-and-arrows layout as drawSelector. It shows the label menuTexts[8] with
     * menuTexts[9] when toggleIndex is 1 and menuTexts[10] otherwise, then the description
     * menuTexts[11 + toggleIndex] below. Left and right keys flip toggleIndex, and selectItem
     * saves it.
     */
    public final void drawSteeringToggle(final Graphics g) {
        fillAlphaRect(g, 0, menuTop, screenWidth, GameMIDlet.menuFont.lineSpacing + 4, 0x80000000);
        final String str = (this.toggleIndex == 1) ? (GameMIDlet.menuTexts[8] + " " + GameMIDlet.menuTexts[9]) : (GameMIDlet.menuTexts[8] + " " + GameMIDlet.menuTexts[10]);

        GameMIDlet.menuFont.drawString(g, str, MenuScreen.screenWidth >> 1, menuTop + 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip((ScreenConfig.width >> 1) - (GameMIDlet.menuFont.measureWidth(str.toCharArray()) >> 1) - 3 - clipRects[0][2], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1), clipRects[0][2], clipRects[0][3]);
        g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width >> 1) - (GameMIDlet.menuFont.measureWidth(str.toCharArray()) >> 1) - clipRects[0][2] - 3 - clipRects[0][0], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1) - clipRects[0][1], Graphics.TOP | Graphics.LEFT);
        g.setClip((ScreenConfig.width >> 1) + 3 + (GameMIDlet.menuFont.measureWidth(str.toCharArray()) >> 1), (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1), clipRects[1][2], clipRects[1][3]);
        g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width >> 1) + 3 + (GameMIDlet.menuFont.measureWidth(str.toCharArray()) >> 1) - clipRects[1][0], (menuTop - 1) + 2 + ((GameMIDlet.menuFont.lineSpacing + 3 - clipRects[0][3]) >> 1) - clipRects[1][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        this.drawWrappedText(g, 10, menuTop + GameMIDlet.menuFont.lineSpacing + 8, 11 + this.toggleIndex, this.scrollIndex, 0x80000000);
    }

    // Draws a menu text laid out in wrappedText: with scroll arrows when it has more lines
    // than visibleLines, otherwise centred vertically below y.
    public final void drawWrappedText(final Graphics g, final int x, final int y, final int messageIndex, final int scrollIndex, final int anchor) {
        String text = GameMIDlet.menuTexts[messageIndex];
        // The about text gets the version suffix here too, so this string matches the one
        // selectItem laid out into wrappedText.
        if (messageIndex == 31) {
            text += "\n \n V. " + GameMIDlet.appVersion;
        }
        if (this.wrappedText.length > this.visibleLines) {
            // When scrolling, lines start just under the arrow part drawn above, one pixel past
            // its 9 px height.
            GameMIDlet.menuFont.drawLineRange(g, text.toCharArray(), this.wrappedText, x + 3, (y + MenuScreen.clipRects[3][3]) + 1, ScreenConfig.width - (x + 2 << 1), Graphics.TOP | Graphics.HCENTER, scrollIndex, this.visibleLines);
        } else {
            // Otherwise the block is centred in the space from y + 5 down to 13 px above the
            // bottom. For example, screen height 208, y 100 and four 12 px rows give 100 + 5 + 47
            // − 24 = 128.
            GameMIDlet.menuFont.drawLineRange(g, text.toCharArray(), this.wrappedText, x + 3, y + 5 + ((ScreenConfig.height - y - 13) >> 1) - ((this.wrappedText.length * (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight)) >> 1), ScreenConfig.width - (x + 2 << 1), Graphics.TOP | Graphics.HCENTER, scrollIndex, this.visibleLines);
        }
        if (this.wrappedText.length > this.visibleLines) {
            // Row 3 is drawn centred just above y, and row 2 one row past the last visible line.
            g.setClip(ScreenConfig.width - MenuScreen.clipRects[3][2] >> 1, y - 1, MenuScreen.clipRects[3][2], MenuScreen.clipRects[3][3]);
            g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width - MenuScreen.clipRects[3][2] >> 1) - MenuScreen.clipRects[3][0], y - MenuScreen.clipRects[3][1] - 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(ScreenConfig.width - MenuScreen.clipRects[2][2] >> 1, y + (this.visibleLines + 1) * (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight) + 1, MenuScreen.clipRects[2][2], MenuScreen.clipRects[2][3]);
            g.drawImage(GameMIDlet.imageArrow, (ScreenConfig.width - MenuScreen.clipRects[2][2] >> 1) - MenuScreen.clipRects[2][0], y + (this.visibleLines + 1) * (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight) + 1 - MenuScreen.clipRects[2][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints sky, clouds, mountain and both title images at their animated offsets, then the
     * character, except on pages 2, 4, 7 and 8, whose text fills the middle.
     */
    public final void drawBackground(final Graphics g) {
        g.setColor(0xD6E3EE);
        g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        for (int i = 0; i < this.particles.length; ++i) {
            g.drawImage(GameMIDlet.imageCloud, this.particles[i][0] >> 10, this.particles[i][1] >> 10, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(GameMIDlet.imageMountain, 0, MenuScreen.screenHeight - GameMIDlet.imageMountain.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The second title rests at 6 + title1 height and is lifted by slideY.
        g.drawImage(GameMIDlet.imageTitle2, MenuScreen.screenWidth - GameMIDlet.imageTitle2.getWidth() - 15, (10 + GameMIDlet.imageTitle1.getHeight()) - 4 - (this.slideY >> 10), Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameMIDlet.imageTitle1, MenuScreen.screenWidth - GameMIDlet.imageTitle1.getWidth() - 15 + (this.logoOffsetX >> 10), 10, Graphics.TOP | Graphics.LEFT);
        if (this.state != 2 && this.state != 7 && state != 4 && state != 8) {
            // The character is centred vertically and lowered 20 px, then raised by the wobble and
            // lowered by footerOffset.
            g.drawImage(GameMIDlet.imageCharacter, 5, (MenuScreen.screenHeight - GameMIDlet.imageCharacter.getHeight() >> 1) - (this.shakeOffset >> 8) + 20 + (this.footerOffset >> 10), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a rectangle with DirectGraphics so the ARGB fill can be translucent; 0x80000000 is
     * half-transparent black. Afterwards the clip is reset to the full screen.
     */
    public static final void fillAlphaRect(final Graphics g, final int x, final int y, final int width, final int height, final int argbColor) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        final int[] xPoints = {
            x, x + width, x + width, x
        };
        final int[] yPoints = {
            y, y, y + height, y + height
        };
        // The clip limits the polygon fill to the rectangle itself.
        g.setClip(x, y, width, height);
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argbColor);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
    }

    /**
     * Draws each entry centred on listX + maxItemWidth / 2, stepping down by lineHeight. The
     * selected entry pulses by changing the shared font's charSpacing, which is restored after
     * every item so other rows and pages keep the normal spacing.
     */
    public final void drawItems(final Graphics g) {
        int itemY = this.listY;
        final byte charSpacing = GameMIDlet.menuFont.charSpacing;
        for (int i = 0; i < this.items.length; ++i) {
            String s = this.items[i];
            if (i == this.selectedIndex && this.cursorPulse) {
                // cosScaled of frameClock / 5, times 3 and shifted right by 10, plus 2 becomes the
                // character spacing.
                final int pulse = (int) (SnowboardRun.cosScaled((int) (MenuScreen.frameClock / 5L)) * 3L >> 10);
                GameMIDlet.menuFont.charSpacing = (byte) (pulse + 2);
            }
            // The sound entry is recognised by its text and shown with the on or off word
            // menuTexts[9] or menuTexts[10].
            if (s.equals(GameMIDlet.menuTexts[4])) {
                s = (GameMIDlet.soundEnabled ? (s + " " + GameMIDlet.menuTexts[9]) : (s + " " + GameMIDlet.menuTexts[10]));
            }
            
            // During a slide, row i moves left by (transitionTime >> 10) × (items.length − i + 1).
            // With 4 items and transitionTime 3000 that is 2 × 5, 4, 3, 2 = 10, 8, 6 and 4 px, so
            // the upper rows lead.
            GameMIDlet.menuFont.drawString(g, s, this.listX + (this.maxItemWidth >> 1) - (this.transitionTime >> 10) * (this.items.length - i + 1), itemY - (this.shakeOffset >> 10), Graphics.TOP | Graphics.HCENTER);
            // On the difficulty list, items above GameMIDlet.unlockedDifficulty are struck through
            // in red, to match the limit that up and down keep.
            if (this.items[0].equals(GameMIDlet.menuTexts[27]) && i > GameMIDlet.unlockedDifficulty) {
                g.setColor(0xFF0000);
                // The 3 px bar is centred on the text line.
                g.fillRect(this.listX - (this.transitionTime >> 10) * (this.items.length - i + 1), itemY - (this.shakeOffset >> 10) + (GameMIDlet.menuFont.lineSpacing - 3 >> 1), this.maxItemWidth, 3);
            }
            GameMIDlet.menuFont.charSpacing = charSpacing;
            itemY += lineHeight;
        }
        g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
    }

    @Override
    public final void onKeyPressed(final int key) {
        // Key events only feed GameMIDlet.keyInput; handleInput reads the resulting counts in
        // keyPressCount after processKeys runs each step.
        GameMIDlet.keyInput.keyPressed(key);
    }

    @Override
    public final void onKeyReleased(final int key) {
        GameMIDlet.keyInput.keyReleased(key);
    }

    /**
     * Applies the presses counted in GameMIDlet.keyPressCount for this step, with each loop
     * running once per counted press of its key. Up and down move the list selection or scroll
     * text, left and right act on pages 2 and 4, and fire, jump and pause act only after the intro
     * and outside a slide.
     */
    public final void handleInput() {
        // Checks the last arrow key of the frame against cheatSequence. Indices 0-3 of
        // keyPressCount are compared directly with the key constants, so it assumes keyUp,
        // keyDown, keyRight and keyLeft are 0-3. A wrong key resets the progress. A key that happens
        // to be the first in the sequence is not counted again as a fresh start.
        if (MenuScreen.cheatUnlocked == false) {

            // When several arrows were pressed, the highest index with a press wins.
            int pressedKey = -1;
            for (int i = 0; i < 4; ++i) {
                if (GameMIDlet.keyPressCount[i] > 0) {
                    pressedKey = i;
                }
            }
            if (pressedKey != -1) {
                if (MenuScreen.cheatSequence[this.cheatIndex] == pressedKey) {
                    ++this.cheatIndex;
                    if (this.cheatIndex == MenuScreen.cheatSequence.length) {
                        MenuScreen.cheatUnlocked = true;
                    }
                } else {
                    this.cheatIndex = 0;
                }
            }
        }
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyUp]; ++i) {
            // States 2, 4 and 7 show text, so up scrolls it instead of moving the selection.
            if (this.state != 2 && this.state != 4 && this.state != 7) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    // In state 5 only entries up to GameMIDlet.unlockedDifficulty can be chosen,
                    // so wrapping up from the top goes to that entry, not to the last item.
                    if (this.state == 5) {
                        this.selectedIndex = GameMIDlet.unlockedDifficulty;
                    } else {
                        this.selectedIndex = this.items.length - 1;
                    }
                }
            } else {
                --this.scrollIndex;
                if (this.scrollIndex < 0) {
                    this.scrollIndex = 0;
                }
            }
        }
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyDown]; ++i) {
            if (this.state != 2 && this.state != 4 && this.state != 7) {
                ++this.selectedIndex;
                if (this.state == 5) {
                    if (this.selectedIndex > GameMIDlet.unlockedDifficulty) {
                        this.selectedIndex = 0;
                    }
                } else if (this.selectedIndex >= this.items.length) {
                    this.selectedIndex = 0;
                }
            } else {
                ++this.scrollIndex;
                // Keeps the last window full: with 10 lines and 6 visible, scrollIndex stops at 4.
                if (this.scrollIndex + this.visibleLines > this.wrappedText.length) {
                    this.scrollIndex = this.wrappedText.length - this.visibleLines;
                }
                // A text shorter than the window gives a negative limit, so the index is raised to
                // 0.
                if (this.scrollIndex < 0) {
                    this.scrollIndex = 0;
                }
            }
        }
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyRight]; ++i) {
            // With only two values, stepping either way flips toggleIndex; the description is laid
            // out again and scrolled to the top.
            if (this.state == 2) {
                --this.toggleIndex;
                if (this.toggleIndex < 0) {
                    this.toggleIndex = 1;
                }
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[11 + this.toggleIndex].toCharArray(), ScreenConfig.width - 20);

                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;
            } else if (this.state == 4) {

                // Right steps back through the selector entries, wrapping to the last; left steps
                // forward.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.items.length - 1;
                }
                // wrappedText must follow the new entry, because drawSelector draws menuTexts[21 +
                // selectedIndex] with it.
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[21 + this.selectedIndex].toCharArray(), ScreenConfig.width - 20);

                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;

            }
        }
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyLeft]; ++i) {
            if (this.state == 2) {
                ++this.toggleIndex;
                if (this.toggleIndex > 1) {
                    this.toggleIndex = 0;
                }
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[11 + this.toggleIndex].toCharArray(), ScreenConfig.width - 20);

                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;
            } else if (this.state == 4) {

                ++this.selectedIndex;
                if (this.selectedIndex > this.items.length - 1) {
                    this.selectedIndex = 0;
                }
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[21 + this.selectedIndex].toCharArray(), ScreenConfig.width - 20);

                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;

            }
        }
        // Fire and jump both select, and phase > 1 holds them off until the intro has finished.
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyFire]; ++i) {
            if (this.phase > 1 && this.inputLocked == false) {
                this.selectItem(this.selectedIndex);
            }
        }
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyJump]; ++i) {
            if (this.phase > 1 && this.inputLocked == false) {
                this.selectItem(this.selectedIndex);
            }
        }
        // Pause acts as back.
        for (int i = 0; i < GameMIDlet.keyPressCount[GameMIDlet.keyPause]; ++i) {
            if (this.phase > 1 && this.inputLocked == false) {
                this.goBack();
            }
        }
    }

    /**
     * Returns to the parent page. Moves onto list pages that need other items set transitionTime
     * to 3000 and lock input, so updateFrame slides the lists and loads the new items. Moves whose
     * target list is still in items set it to 0 and switch at once.
     */
    public final void goBack() {
        switch (this.state) {
            case 1:
            case 3: {
                this.state = 0;
                this.transitionTime = 3000;
                this.inputLocked = true;
                break;
            }
            case 2:
            case 4: {
                // The selector replaced items with its own entries, so the options list is loaded
                // again here; the steering page never changes items.
                if (this.state == 4) {
                    this.loadItems(1);
                }
                this.state = 1;
                this.transitionTime = 0;
                break;
            }
            case 5: {
                // Uses the same check selectItem uses for the first main entry, so back leads to
                // state 3 when it returns 0 and to the main list otherwise.
                if (GameMIDlet.loadGameData() == 0) {
                    this.state = 3;
                    this.transitionTime = 3000;
                    this.inputLocked = true;
                    break;
                }
                this.state = 0;
                this.transitionTime = 3000;
                this.inputLocked = true;
                break;
            }
            case 6: {
                this.state = 3;
                this.transitionTime = 0;
                break;
            }
            case 7: {
                this.state = 1;
                this.transitionTime = 0;
                break;
            }
            case 8: {
                this.state = 0;
                this.transitionTime = 0;
                break;
            }
        }
        // Selection is reset after every back, including the slide cases where the old list is
        // still on screen.
        this.selectedIndex = 0;
    }

    /**
     * Draws a centred box with a light top and left edge and a black right and bottom edge, then
     * menuTexts[30] inside, using the layout and sizes selectItem set when entering state 6.
     */
    public final void drawPanel(final Graphics g) {
        g.setColor(0x849BA6);
        g.fillRect((ScreenConfig.width - this.panelWidth >> 1), (ScreenConfig.height - this.panelHeight >> 1), this.panelWidth, this.panelHeight);
        g.setColor(0xAFB4B6);
        g.fillRect((ScreenConfig.width - this.panelWidth >> 1) - 2, (ScreenConfig.height - this.panelHeight >> 1), this.panelWidth + 2, 2);
        g.fillRect((ScreenConfig.width - this.panelWidth >> 1) - 2, (ScreenConfig.height - this.panelHeight >> 1), 2, this.panelHeight);
        g.setColor(0);
        g.fillRect((ScreenConfig.width - this.panelWidth >> 1) + this.panelWidth, (ScreenConfig.height - this.panelHeight >> 1), 2, this.panelHeight);
        g.fillRect((ScreenConfig.width - this.panelWidth >> 1) - 2, (ScreenConfig.height - this.panelHeight >> 1) + this.panelHeight, this.panelWidth + 4, 2);
        GameMIDlet.menuFont.drawLines(g, GameMIDlet.menuTexts[30].toCharArray(), (ScreenConfig.width - this.panelWidth >> 1) + (this.panelWidth >> 1), this.panelTextY, this.panelWidth - 4, this.panelHeight - 4, Graphics.TOP | Graphics.HCENTER, this.wrappedText);
    }

    /**
     * Moves each cloud by 100 fixed-point units times its speed factor per step, about 0.1, 0.2 or
     * 0.3 px, and wraps it to the other side once it is fully off screen.
     */
    public final void updateParticles() {
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][0] += 100 * this.particles[i][3] * this.particles[i][2];
            if (this.particles[i][0] >> 10 > MenuScreen.screenWidth) {
                this.particles[i][0] = -(GameMIDlet.imageCloud.getWidth() << 10);
            } else if (this.particles[i][0] >> 10 < -GameMIDlet.imageCloud.getWidth()) {
                this.particles[i][0] = (MenuScreen.screenWidth << 10);
            }
            // Vertical drift is 10 units per step. The direction flips at one cloud height above
            // the top and one cloud height below the mountain's top edge, without clamping.
            this.particles[i][1] += 10 * this.particles[i][4];
            if (this.particles[i][1] >> 10 < -GameMIDlet.imageCloud.getHeight()) {
                this.particles[i][4] = 1;
            } else if (this.particles[i][1] >> 10 > MenuScreen.screenHeight - GameMIDlet.imageMountain.getHeight() + GameMIDlet.imageCloud.getHeight()) {
                this.particles[i][4] = -1;
            }
        }
    }

    /**
     * Plays the title intro in two phases; updateFrame calls it each step until phase reaches 2.
     */
    public final void updateTransition() {
        if (this.phase == 0) {
            // Phase 0 moves the second title by about 3.9 px and the first title and the character
            // by about 4.9 px per step. Only slideY decides when phase 1 begins, so the other two
            // can end slightly below 0.
            if (this.slideY >> 10 > 0) {
                this.slideY -= 4000;
            }
            if (this.logoOffsetX >> 10 > 0) {
                this.logoOffsetX -= 5000;
            }
            if (this.footerOffset >> 10 > 0) {
                this.footerOffset -= 5000;
            }
            if (this.slideY >> 10 <= 0) {
                ++this.phase;
            }
        } else if (this.phase == 1) {
            // Phase 1 repeats an 8-step cycle of four pushes and four pulls. The step size falls
            // by 200 for the title and by 100 for logo and wobble every 4 ticks; for example,
            // slideY moves 2000 units at ticks 0–3 and 400 at tick 32.
            if (this.phaseTick % 8 < 4) {
                this.slideY -= 2000 - 200 * (this.phaseTick >> 2);
                // Logo and wobble pushes start only after tick 4, while their pulls start at tick
                // 4, so the two are uneven. shakeOffset is set back to 0 when the phase ends,
                // while logoOffsetX keeps its final value.
                if (this.phaseTick > 4) {
                    this.logoOffsetX += 1000 - 100 * (this.phaseTick >> 2);
                    this.shakeOffset += 1000 - 100 * (this.phaseTick >> 2);
                }
            } else if (this.phaseTick % 8 < 8) {
                this.slideY += 2000 - 200 * (this.phaseTick >> 2);
                this.logoOffsetX -= 1000 - 100 * (this.phaseTick >> 2);
                this.shakeOffset -= 1000 - 100 * (this.phaseTick >> 2);
            }
            // After tick 32 the intro ends, and transitionTime is cleared so no slide starts from
            // leftover time.
            if (++this.phaseTick > 32) {
                ++this.phase;
                this.shakeOffset = 0;
                this.transitionTime = 0;
            }
        }
    }

    /**
     * One 20 ms step: input first, then clouds, then either the intro or the list slide.
     */
    public final void updateFrame() {
        this.handleInput();
        this.updateParticles();
        if (this.phase < 2) {
            this.updateTransition();
            // During the intro any slide time only counts down, by 1000 per step.
            if (this.transitionTime > 0) {
                this.transitionTime -= 1000;
            }
            return;
        }
        // A slide runs in two halves. transitionTime grows by 2500 per step until the first row's
        // centre would reach x 0; then the new items are loaded and it shrinks by 2500 back to 0,
        // which unlocks input. With the centre at 120 px, the first half takes (120 × 1024 − 3000)
        // / 2500, about 48 steps.
        if (this.transitionTime > 0) {
            if (this.expanding) {
                this.transitionTime += 2500;
                if (this.listX + (this.maxItemWidth >> 1) - (this.transitionTime >> 10) <= 0) {
                    // loadItems also moves listX, so the new list slides in from the same offset
                    // toward its own position.
                    this.loadItems(MenuScreen.state);
                    this.expanding = false;
                }
            } else {
                this.transitionTime -= 2500;
                if (this.transitionTime <= 0) {
                    this.expanding = true;
                    this.inputLocked = false;
                    this.transitionTime = 0;
                }
            }
        }
    }

    /**
     * Acts on the entry at selectedIndex for the current page. Entries are told apart by comparing
     * their text with menuTexts, so each list must hold distinct strings.
     */
    public final void selectItem(final int selectedIndex) {
        if (MenuScreen.state == 0) {
            if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[0])) {
                // A return value of 0 opens the two-entry list of state 3 and any other value
                // opens the difficulty list; both slide.
                if (GameMIDlet.loadGameData() == 0) {
                    MenuScreen.state = 3;
                    this.transitionTime = 3000;
                    this.inputLocked = true;
                } else {
                    MenuScreen.state = 5;
                    this.transitionTime = 3000;
                    this.inputLocked = true;
                }
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[1])) {
                MenuScreen.state = 1;
                this.transitionTime = 3000;
                this.inputLocked = true;
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[2])) {
                // loadGameData runs before the info page draws GameMIDlet's best-score fields.
                GameMIDlet.loadGameData();
                MenuScreen.state = 8;
                this.transitionTime = 0;
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[3])) {
                this.running = false;
                // Ends runLoop and hands control back with STATE_NONE.
                GameMIDlet.gameState = GameMIDlet.STATE_NONE;
            }
        } else if (MenuScreen.state == 6) {
            // Any select on the panel continues to the difficulty list, which is loaded at once
            // with no slide.
            MenuScreen.state = 5;
            this.loadItems(MenuScreen.state);
            this.transitionTime = 0;
        } else if (MenuScreen.state == 1) {
            if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[5])) {
                // Lays out the description for the toggle value that runLoop took from the stored
                // setting, before the steering page is shown.
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[11 + this.toggleIndex].toCharArray(), ScreenConfig.width - 20);

                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - GameMIDlet.menuFont.lineSpacing - 8 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;
                MenuScreen.state = 2;
                this.transitionTime = 0;
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[4])) {
                // The sound setting is saved right away. Turning sound on plays the menu sound,
                // and turning it off stops all sounds.
                GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
                GameMIDlet.saveOptions();
                if (GameMIDlet.soundEnabled) {
                    SoundManager.getInstance().play(GameMIDlet.soundIds[GameMIDlet.soundMenu], false, false);
                } else {
                    SoundManager.getInstance().stopAll();
                }
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[6])) {
                MenuScreen.state = 4;
                this.loadItems(MenuScreen.state);
                this.transitionTime = 0;
                this.selectedIndex = 0;
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[7])) {
                // A missing version becomes "NULL", so this text and the one drawWrappedText
                // builds are the same string.
                if (GameMIDlet.appVersion == null) {
                    GameMIDlet.appVersion = "NULL";
                }
                this.wrappedText = GameMIDlet.menuFont.layoutLines((GameMIDlet.menuTexts[31] + "\n \n V. " + GameMIDlet.appVersion).toCharArray(), ScreenConfig.width - 20);

                // Unlike the other text pages, the margin above the text here is a fixed 10 px,
                // since this page has no bar.
                this.visibleLines = (MenuScreen.screenHeight - this.menuTop - 10 - 7 - 13) / (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.scrollIndex = 0;
                this.state = 7;
                this.transitionTime = 0;
            }
        } else if (MenuScreen.state == 2) {
            MenuScreen.state = 1;
            // Confirming the toggle stores it, with toggleIndex 1 meaning steeringSwapped.
            GameMIDlet.steeringSwapped = (this.toggleIndex != 0);
            GameMIDlet.saveOptions();
        } else if (MenuScreen.state == 3) {
            if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[13])) {
                // The state ends as 6. The panel text is wrapped 10 px narrower than the box, and
                // the height adds one spare row: three lines of 22 px give 88 px. The text starts
                // two line spacings below the box top.
                this.state = 5;
                this.transitionTime = 0;
                this.wrappedText = GameMIDlet.menuFont.layoutLines(GameMIDlet.menuTexts[30].toCharArray(), this.panelWidth - 10);
                this.state = 6;
                this.panelHeight = (this.wrappedText.length + 1) * (GameMIDlet.menuFont.lineSpacing + GameMIDlet.menuFont.charHeight);
                this.panelTextY = (ScreenConfig.height - this.panelHeight >> 1) + (GameMIDlet.menuFont.lineSpacing << 1);
            } else if (this.items[selectedIndex].equals(GameMIDlet.menuTexts[14])) {
                // Leaves the menu for the running game; unlike state 5, it writes no progress
                // values here.
                this.running = false;
                GameMIDlet.gameState = GameMIDlet.STATE_GAME_RUNNING;
            }
        } else if (MenuScreen.state == 5) {
            // Starting from state 5 resets progress. The chosen index becomes the difficulty,
            // and both stores are written before the game state changes.
            GameMIDlet.currentLevel = 0;
            GameMIDlet.difficulty = selectedIndex;
            GameMIDlet.totalScore = 0;
            GameMIDlet.saveOptions();
            GameMIDlet.saveGameData();
            this.running = false;
            GameMIDlet.gameState = GameMIDlet.STATE_GAME_RUNNING;
        }
        // Entering state 4 already set selectedIndex to 0 and loaded the entries; every other path
        // resets the selection here.
        if (MenuScreen.state != 4) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Fixed-step loop: whenever frameClock is behind the adjusted clock, it runs 20 ms update
     * steps until caught up, then repaints once and sleeps 10 ms. It returns after selectItem
     * clears running, with one final repaint.
     */
    public final void runLoop() {
        this.running = true;

        // Sets the toggle screen to the stored steering setting before the first frame.
        // selectItem in state 2 writes the toggle back as steeringSwapped.
        this.toggleIndex = (GameMIDlet.steeringSwapped ? 1 : 0);
        while (this.running) {
            long now;
            // More than 100 ms behind: drop the extra time instead of catching up.
            if ((now = (System.currentTimeMillis() - this.lagOffset)) - MenuScreen.frameClock > 100L) {
                // For example, with frameClock 1000 and adjusted time 1250, 150 ms go into
                // lagOffset and now becomes 1100, so five steps run.
                this.lagOffset += now - MenuScreen.frameClock - 100L;
                now -= now - MenuScreen.frameClock - 100L;
            }
            // Checking running here stops further steps as soon as a selection leaves the menu.
            while (MenuScreen.frameClock < now && this.running) {
                MenuScreen.frameClock += 20L;
                GameMIDlet.processKeys();
                this.updateFrame();
            }
            this.requestRepaint();
            view.serviceRepaints();
            
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ie) {
            }
        }
        this.requestRepaint();
        view.serviceRepaints();
    }

}
