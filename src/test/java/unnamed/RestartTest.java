/*
 * Ends the MIDlet by the main menu's Exit item and starts it again through home(), which
 * relaunches it on the same record stores. Statics are set to other values before the restart, so
 * the asserts pass only if the new instance reads them back from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.DOWN;
import static unnamed.GameHost.LEFT;
import static unnamed.GameHost.SELECT;
import static unnamed.GameHost.UP;
import static unnamed.GameHost.home;
import static unnamed.GameHost.menuReady;
import static unnamed.GameHost.press;
import static unnamed.GameHost.waitFor;

import com.veldator.snowboardfury.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, and what lasts when the MIDlet is started again on the same record stores. */
public class RestartTest {
    /**
     * The MIDlet is taken before Exit, after which the host no longer reports it; up from the top
     * item wraps to Exit, and isLauncher shows the host is back at its launcher.
     */
    private static void exit() throws Exception {
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        home();
        press(UP, SELECT);
        midlet.gameThread.join(5000);
        waitFor(() -> MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void exitEndsTheMidletAndTheHostHearsIt() throws Exception {
        home();
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        exit();
        assertFalse(midlet.gameThread.isAlive());
        assertEquals(GameMIDlet.STATE_NONE, GameMIDlet.gameState);
    }

    @Test
    public void optionsAndProgressLastAfterARestart() throws Exception {
        home();
        press(DOWN, SELECT);
        menuReady();
        GameMIDlet.soundEnabled = true;
        GameMIDlet.steeringSwapped = false;
        // With sound on and steering unswapped, these keys turn sound off, open the toggle page,
        // pick choice 1 and confirm the swap.
        press(SELECT, DOWN, SELECT, LEFT, SELECT);
        GameMIDlet.unlockedDifficulty = 2;
        GameMIDlet.currentLevel = 9;
        GameMIDlet.saveGameData();
        GameMIDlet.saveOptions();
        exit();

        GameMIDlet.soundEnabled = true;
        GameMIDlet.steeringSwapped = false;
        GameMIDlet.unlockedDifficulty = 0;
        GameMIDlet.currentLevel = 0;
        MenuScreen menu = home();
        assertFalse(GameMIDlet.soundEnabled);
        assertTrue(GameMIDlet.steeringSwapped);
        assertEquals(1, menu.toggleIndex);
        assertEquals(2, GameMIDlet.unlockedDifficulty);
        press(SELECT);
        menuReady();
        assertEquals("a saved game offers Continue", 3, MenuScreen.state);
        assertEquals(9, GameMIDlet.currentLevel);
    }
}
