/*
 * Plays the menus of the running MIDlet by key presses through GameHost, then checks MenuScreen's
 * fields and static state, GameMIDlet's statics and the bytes saved to the Option and gameData
 * record stores. All tests share one MIDlet, its statics and its stores, so each test first backs
 * out to the main menu and sets any static it depends on before pressing. Pixel checks paint a
 * screen into an image and read one point back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.DOWN;
import static unnamed.GameHost.LEFT;
import static unnamed.GameHost.RIGHT;
import static unnamed.GameHost.SELECT;
import static unnamed.GameHost.SOFT_LEFT;
import static unnamed.GameHost.SOFT_RIGHT;
import static unnamed.GameHost.UP;
import static unnamed.GameHost.home;
import static unnamed.GameHost.leaveRun;
import static unnamed.GameHost.menuReady;
import static unnamed.GameHost.press;
import static unnamed.GameHost.record;
import static unnamed.GameHost.waitFor;

import com.veldator.snowboardfury.GameMIDlet;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu jobs, played by keys on the running MIDlet. */
public class MenuTest {
    /**
     * Backs out to the main menu, where the selection starts on the top item, and picks the second
     * item; the assert stops a test early if that is not state 1.
     */
    private static MenuScreen options() throws Exception {
        home();
        press(DOWN, SELECT);
        MenuScreen menu = menuReady();
        assertEquals(1, MenuScreen.state);
        return menu;
    }

    /**
     * Paints the screen as its fields stand now into a new image of the configured size; the mask
     * drops the alpha byte so the result compares with a 0xRRGGBB constant.
     */
    private static int pixel(Screen screen, int x, int y) {
        Image image = Image.createImage(ScreenConfig.width, ScreenConfig.height);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mainMenuAnimatesAndMovesTheSelectionRound() throws Exception {
        MenuScreen menu = home();
        // slideY carries ten fraction bits, so the shift gives its whole part; zero or less means
        // the titles have come to rest.
        assertTrue("the titles have slid in and bounced", menu.phase == 2 && menu.slideY >> 10 <= 0);
        // A particle field that changes while no key is pressed shows the menu keeps animating;
        // waitFor fails after 20 seconds otherwise.
        int cloud = menu.particles[0][0];
        waitFor(() -> menu.particles[0][0] != cloud);
        // From the top item, up wraps to index 3 and two downs come round through 0 to 1.
        press(UP);
        assertEquals(3, menu.selectedIndex);
        press(DOWN, DOWN);
        assertEquals(1, menu.selectedIndex);
        press(SELECT);
        assertArrayEquals(new String[] {GameMIDlet.menuTexts[4], GameMIDlet.menuTexts[5], GameMIDlet.menuTexts[6],
                GameMIDlet.menuTexts[7]}, menuReady().items);
    }

    @Test
    public void soundTogglesAndIsSavedAsTheOptionsFirstByte() throws Exception {
        options();
        GameMIDlet.soundEnabled = true;
        press(SELECT);
        assertFalse(GameMIDlet.soundEnabled);
        assertEquals("the music stops", -1, GameHost.playing());
        assertEquals(0, record("Option")[0]);
        assertEquals("options are sound, toggle and unlocked difficulty", 3, record("Option").length);
        press(SELECT);
        assertTrue(GameMIDlet.soundEnabled);
        assertEquals(1, record("Option")[0]);
        // A menu sound id of -1 would match playing() with nothing playing, so it is ruled out
        // before the last assert.
        assertTrue(GameMIDlet.soundIds[GameMIDlet.soundMenu] != -1);
        assertEquals("the menu music starts", GameMIDlet.soundIds[GameMIDlet.soundMenu], GameHost.playing());
    }

    @Test
    public void togglePageChangesChoiceAndSwapsSteering() throws Exception {
        MenuScreen menu = options();
        GameMIDlet.steeringSwapped = false;
        menu.toggleIndex = 0;
        press(DOWN, SELECT);
        assertEquals(2, MenuScreen.state);
        // The lines of choice 0's wrapped text are kept; left selects choice 1 and rewraps, and
        // its text wraps to a different number of lines.
        short[][] offText = menu.wrappedText;
        press(LEFT);
        assertEquals(1, menu.toggleIndex);
        assertNotEquals(offText.length, menu.wrappedText.length);
        press(SELECT);
        assertEquals(1, MenuScreen.state);
        assertTrue(GameMIDlet.steeringSwapped);
        assertEquals(1, record("Option")[1]);
        // SnowboardRun takes its left key from steeringSwapped when built, so when swapped the
        // right key code steers left.
        new SnowboardRun();
        assertEquals(GameMIDlet.keyRight, SnowboardRun.leftKeyCode);
        GameMIDlet.steeringSwapped = false;
        new SnowboardRun();
        assertEquals("unset, the left key steers left", GameMIDlet.keyLeft, SnowboardRun.leftKeyCode);
    }

    @Test
    public void helpPagesThroughTopicsAndScrollsLongText() throws Exception {
        MenuScreen menu = options();
        press(DOWN, DOWN, SELECT);
        assertEquals(4, MenuScreen.state);
        assertEquals(GameMIDlet.menuTexts[15], menu.items[menu.selectedIndex]);
        assertTrue("the first topic is longer than the page", menu.wrappedText.length > menu.visibleLines);
        // The first topic overflows its page, so an up arrow is drawn; it is found by its colour
        // at the screen's centre, a fixed offset below menuTop and one line spacing.
        assertEquals("so the up arrow is drawn", 0x141478,
                pixel(menu, ScreenConfig.width / 2, menu.menuTop + GameMIDlet.menuFont.lineSpacing + 8 + 3));
        press(DOWN, DOWN);
        assertEquals(2, menu.scrollIndex);
        press(UP);
        assertEquals(1, menu.scrollIndex);
        // Right steps back through the topics and left forward, both wrapping: from 0, right gives
        // 5, then two lefts give 0 and 1, and each new topic starts at scroll 0.
        press(RIGHT);
        assertEquals(5, menu.selectedIndex);
        assertEquals(0, menu.scrollIndex);
        press(LEFT, LEFT);
        assertEquals(1, menu.selectedIndex);
        assertEquals(GameMIDlet.menuTexts[16], menu.items[menu.selectedIndex]);
        assertTrue(menu.wrappedText.length <= menu.visibleLines);
        press(DOWN);
        assertEquals("a short text does not scroll", 0, menu.scrollIndex);

        BitmapFont font = GameMIDlet.menuFont;
        // A page of ten lines, each a char height plus the line spacing, gets twelve one-letter
        // lines in an image two pages high; a new MIDP image is opaque white, so a lower page that
        // stays all white shows drawWrapped skips lines past the page height.
        int page = 10 * (font.charHeight + font.lineSpacing);
        Image image = Image.createImage(40, 2 * page);
        font.drawWrapped(image.getGraphics(), "a\na\na\na\na\na\na\na\na\na\na\na", 0, 0, 40, page, 0);
        int[] below = new int[40 * page];
        image.getRGB(below, 0, 40, 0, page, 40, page);
        for (int rgb : below) {
            assertEquals("a wrapped text stops at the foot of its page", 0xFFFFFFFF, rgb);
        }
    }

    @Test
    public void aboutShowsTheTextAndTheJarVersion() throws Exception {
        MenuScreen menu = options();
        press(UP, SELECT);
        assertEquals(7, MenuScreen.state);
        // Each wrapped line holds start and end character indices, end inclusive, into the text it
        // came from, rebuilt here as text 31, a blank line and the version line, so the last line
        // must cut out the version.
        short[] last = menu.wrappedText[menu.wrappedText.length - 1];
        String text = GameMIDlet.menuTexts[31] + "\n \n V. " + GameMIDlet.appVersion;
        assertEquals("V. 1.0.0", text.substring(last[0], last[1] + 1).trim());
    }

    @Test
    public void recordsShowTheBestRecordFromGameData() throws Exception {
        home();
        // The best record is saved and then zeroed in memory, so the Records page can only bring
        // back 6, 1 and 4321 by reading gameData.
        GameMIDlet.bestScoreLevel = 6;
        GameMIDlet.bestScoreDifficulty = 1;
        GameMIDlet.bestScore = 4321;
        GameMIDlet.saveGameData();
        assertEquals("gameData is 12 bytes", 12, record("gameData").length);
        assertEquals(6, record("gameData")[7]);
        GameMIDlet.bestScoreLevel = GameMIDlet.bestScoreDifficulty = GameMIDlet.bestScore = 0;
        press(DOWN, DOWN, SELECT);
        assertEquals(8, MenuScreen.state);
        assertEquals(6, GameMIDlet.bestScoreLevel);
        assertEquals(1, GameMIDlet.bestScoreDifficulty);
        assertEquals(4321, GameMIDlet.bestScore);
    }

    @Test
    public void playWithoutSaveChoosesAnUnlockedDifficultyAndStartsTheRun() throws Exception {
        MenuScreen menu = home();
        // listRecordStores gives null when there are no stores; with gameData gone, Play skips the
        // Continue list and goes straight to the difficulties, state 5.
        if (RecordStore.listRecordStores() != null && java.util.Arrays.asList(RecordStore.listRecordStores()).contains("gameData")) {
            RecordStore.deleteRecordStore("gameData");
        }
        // Unlocking difficulty 1 leaves choices 0 and 1; the non-zero total shows that a new game
        // resets it.
        GameMIDlet.unlockedDifficulty = 1;
        GameMIDlet.totalScore = 500;
        press(SELECT);
        menuReady();
        assertEquals(5, MenuScreen.state);
        press(DOWN, DOWN);
        assertEquals("only difficulties up to the unlocked one are chosen", 0, menu.selectedIndex);
        press(UP);
        assertEquals(1, menu.selectedIndex);
        // Row 2 is still locked, so a point of its strike line just inside the list's left edge is
        // red.
        assertEquals("a locked difficulty is struck through in red", 0xFF0000,
                pixel(menu, menu.listX + 1, menu.listY + 2 * menu.lineHeight + (GameMIDlet.menuFont.lineSpacing - 3 >> 1)));
        press(SELECT);
        // By the time loading shows, the difficulty is set, the total is reset and both stores are
        // written: difficulty as gameData byte 0, unlocked difficulty as Option byte 2.
        waitFor(() -> Screen.view.screen instanceof LoadingScreen || Screen.view.screen instanceof GameScreen);
        assertEquals(1, GameMIDlet.difficulty);
        assertEquals(0, GameMIDlet.totalScore);
        assertEquals(1, record("gameData")[0]);
        assertEquals(1, record("Option")[2]);
        leaveRun();
    }

    @Test
    public void playWithSaveContinuesOrConfirmsANewGame() throws Exception {
        MenuScreen menu = home();
        // A save at level 5 exists and currentLevel is cleared, so Continue must read the level
        // back from gameData.
        GameMIDlet.difficulty = 0;
        GameMIDlet.currentLevel = 5;
        GameMIDlet.saveGameData();
        GameMIDlet.currentLevel = 0;
        press(SELECT);
        menuReady();
        assertEquals(3, MenuScreen.state);
        press(DOWN, SELECT);
        assertEquals("new game asks first", 6, MenuScreen.state);
        press(SELECT);
        assertEquals(5, MenuScreen.state);
        press(SOFT_RIGHT, SOFT_RIGHT);
        menuReady();
        assertEquals(3, MenuScreen.state);
        assertEquals(GameMIDlet.menuTexts[14], menu.items[0]);
        press(SELECT);
        waitFor(() -> Screen.view.screen instanceof GameScreen);
        assertEquals(5, GameMIDlet.currentLevel);
        assertEquals(SnowboardRun.FLAG_BITS[1] | 0x01, ((GameScreen) Screen.view.screen).snowboardRun.flags);
        leaveRun();
    }

    @Test
    public void backGoesWhereGoBackSends() throws Exception {
        options();
        press(DOWN, SELECT, SOFT_RIGHT);
        assertEquals("toggle page to options", 1, MenuScreen.state);
        press(DOWN, DOWN, SELECT, SOFT_RIGHT);
        assertEquals("help to options", 1, MenuScreen.state);
        press(UP, SELECT, SOFT_RIGHT);
        assertEquals("about to options", 1, MenuScreen.state);
        MenuScreen menu = menuReady();
        // inputLocked is read right after the press while the slide runs; menuReady then waits for
        // it to end on state 0.
        press(SOFT_RIGHT);
        assertTrue("options slide back to the main menu", menu.inputLocked);
        menuReady();
        assertEquals(0, MenuScreen.state);
        press(DOWN, DOWN, SELECT, SOFT_RIGHT);
        assertEquals("records to the main menu", 0, MenuScreen.state);
    }

    @Test
    public void cheatSequenceUnlocksTheCheatAndDrawsItsMark() throws Exception {
        MenuScreen menu = home();
        assertFalse(MenuScreen.cheatUnlocked);
        // The flag stays false through the first nine keys and turns true on the tenth, so only
        // the whole sequence sets it.
        press(RIGHT, RIGHT, DOWN, UP, LEFT, LEFT, LEFT, UP, RIGHT);
        assertFalse(MenuScreen.cheatUnlocked);
        press(LEFT);
        assertTrue(MenuScreen.cheatUnlocked);
        // The mark paints (1,1) black only while the flag is set; clearing it again also keeps
        // later tests free of the cheat.
        assertEquals(0, pixel(menu, 1, 1));
        MenuScreen.cheatUnlocked = false;
        assertNotEquals(0, pixel(menu, 1, 1));
    }
}
