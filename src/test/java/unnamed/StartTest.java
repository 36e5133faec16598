/*
 * Starts the game through GameHost and checks the main menu it reaches: state 0, the 34 menu texts
 * with the first shown as the first item, the logo released and the version string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldator.snowboardfury.GameMIDlet;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheAnimatedMainMenu() throws Exception {
        MenuScreen menu = GameHost.start();
        assertEquals(0, MenuScreen.state);
        assertEquals(34, GameMIDlet.menuTexts.length);
        assertEquals(GameMIDlet.menuTexts[0], menu.items[0]);
        assertTrue(menu.running);
        assertNull("the logo is dropped once the menu is loaded", GameMIDlet.imageLogo);
        assertEquals("1.0.0", GameMIDlet.appVersion);
        // Reading the clock first lets the wait require more than 200 further ticks, so the menu
        // must keep animating.
        long clock = MenuScreen.frameClock;
        GameHost.waitFor(() -> MenuScreen.frameClock > clock + 200);
    }
}
