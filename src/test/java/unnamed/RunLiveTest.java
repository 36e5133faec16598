/*
 * Drives runs through the menus while the game's own thread plays them in real time, so checks
 * wait on GameScreen.gameTime and the run's fields instead of stepping them. Each test ends back
 * on the main menu so that the next can press Play again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.DOWN;
import static unnamed.GameHost.SELECT;
import static unnamed.GameHost.SOFT_RIGHT;
import static unnamed.GameHost.leaveRun;
import static unnamed.GameHost.menuReady;
import static unnamed.GameHost.press;
import static unnamed.GameHost.running;
import static unnamed.GameHost.waitFor;

import com.veldator.snowboardfury.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The run as the game's own thread plays it in real time: its start, and the pause menu. */
public class RunLiveTest {
    /** Play, then the first item: the first difficulty, or Continue once a game is saved. */
    private static void pressPlay() throws Exception {
        GameHost.home();
        press(SELECT);
        menuReady();
        press(SELECT);
    }

    /**
     * Each down waits until the game has taken the key, so the loop reads the selection only after
     * it has moved.
     */
    private static void choose(GameScreen game, int item) throws Exception {
        while (game.selectedItem != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    @Test
    public void runStartsWithPreviewCountdownStartTextAndMusic() throws Exception {
        GameMIDlet.soundEnabled = true;
        if (!GameMIDlet.assetsLoaded) {
            // The first run loads the assets at once; later ones show the loading screen longer.
            pressPlay();
            leaveRun();
        }
        pressPlay();
        // Waiting for loading mode 0 puts pauseApp in the middle of the load; the checks after it
        // show the run still starts with its preview and music.
        waitFor(() -> Screen.view.screen instanceof LoadingScreen && ((LoadingScreen) Screen.view.screen).mode == 0);
        // The host may pause the MIDlet while the run loads.
        ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        GameScreen game = running();
        SnowboardRun run = game.snowboardRun;
        assertTrue("the preview with the goal shows first", run.stateStart > GameScreen.gameTime);
        assertEquals(1000, run.scoreGoal);
        assertEquals("the game music plays", GameMIDlet.soundIds[GameMIDlet.soundGame], GameHost.playing());
        // 100 ms past stateStart the countdown is running, and posY stays at its starting value.
        waitFor(() -> GameScreen.gameTime > run.stateStart + 100);
        assertEquals("3, 2, 1: the rider waits", -40000, run.posY);
        // 3100 ms past stateStart the countdown is over; the 5000 bound keeps the check inside the
        // time the start text shows.
        waitFor(() -> GameScreen.gameTime > run.stateStart + 3100);
        assertTrue("the start text shows for two seconds", GameScreen.gameTime - run.stateStart < 5000);
        waitFor(() -> run.posY > 0);
        leaveRun();
    }

    @Test
    public void pauseMenuResumesRestartsTogglesSoundAndLeaves() throws Exception {
        pressPlay();
        GameScreen game = running();
        press(SOFT_RIGHT);
        assertTrue(game.paused);
        assertEquals(1, game.state);
        long frozen = GameScreen.gameTime;
        Thread.sleep(500);
        assertEquals(frozen, GameScreen.gameTime);
        // Resuming must not count the paused time, so gameTime ends up less than 300 ms past the
        // frozen value.
        choose(game, 0);
        assertEquals(0, game.state);
        assertTrue("no time jump on resume", GameScreen.gameTime - frozen < 300);

        ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue("the host pausing the MIDlet pauses the run", game.paused);
        choose(game, 0);
        Screen.view.hideNotify();
        assertTrue("so does hiding the canvas", game.paused);

        // Restart builds the run anew, so its preview again lies ahead of gameTime.
        choose(game, 1);
        assertEquals("restart", 0, game.state);
        assertTrue(game.snowboardRun.stateStart > GameScreen.gameTime);

        press(SOFT_RIGHT);
        boolean sound = GameMIDlet.soundEnabled;
        String label = game.menuItems[2];
        // Item 2 flips sound, relabels itself and saves the new value as Option byte 0, and the
        // pause menu stays open for item 3.
        choose(game, 2);
        assertNotEquals(sound, GameMIDlet.soundEnabled);
        assertNotEquals(label, game.menuItems[2]);
        assertEquals(GameMIDlet.soundEnabled ? 1 : 0, GameHost.record("Option")[0]);

        choose(game, 3);
        menuReady();
        assertEquals("back to the main menu", 0, MenuScreen.state);
    }
}
