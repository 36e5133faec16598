package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game on MicroEmulator's headless host inside the test's JVM, as the start command runs
 * it (the MIDlet class with the JAD's attributes), with the system class loader so the tests see
 * the game's statics. Keys go into GameView as the host sends them.
 */
public final class GameHost {
    /**
     * Device key codes passed straight to GameView, negative as the host sends them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Set before Headless.main, so a second call restarts an ended MIDlet rather than launching a
     * second host.
     */
    private static boolean started;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once and waits for its main menu to take keys. */
    public static synchronized MenuScreen start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", GameMIDlet.class.getName(),
                    "--propertiesjad", "target/snowboardfury.jad", "--quiet"});
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            // The MIDlet has ended: the host starts it again, on the same record stores. On a phone
            // its classes start afresh: the menu assets load again, and the canvas (static here)
            // belongs to no display until the new one shows it, else its repaints would wait on
            // the ended MIDlet's display for ever.
            Screen old = GameMIDlet.menuScreen;
            GameMIDlet.menuAssetsLoaded = false;
            java.lang.reflect.Field display = javax.microedition.lcdui.Displayable.class.getDeclaredField("currentDisplay");
            display.setAccessible(true);
            display.set(Screen.view, null);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            // Waits for a new menu screen, so menuReady below cannot return the ended MIDlet's
            // menu.
            waitFor(() -> GameMIDlet.menuScreen != old);
        }
        return menuReady();
    }

    /** Waits until the menu screen shows and its intro and slides are over. */
    public static MenuScreen menuReady() throws Exception {
        // The casts are reached only when the instanceof test earlier in the same && chain holds.
        waitFor(() -> Screen.view.screen instanceof MenuScreen && GameMIDlet.gameState == GameMIDlet.STATE_MENU
                && ((MenuScreen) Screen.view.screen).phase >= 2 && !((MenuScreen) Screen.view.screen).inputLocked
                && ((MenuScreen) Screen.view.screen).transitionTime == 0);
        return (MenuScreen) Screen.view.screen;
    }

    /**
     * Ends the game's own thread the way Exit does, once the game assets are loaded, so that a test
     * can step the game itself with nothing else reading the keys.
     */
    public static void stopGameThread() throws Exception {
        // Once the MIDlet has ended there is no game thread to stop, and start() would launch it
        // again.
        if (started && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            return;
        }
        start();
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Before the game assets exist, the game thread is sent into one run so that they load,
        // and that run is then ended.
        if (!GameMIDlet.assetsLoaded) {
            GameMIDlet.gameState = GameMIDlet.STATE_GAME_RUNNING;
            ((MenuScreen) GameMIDlet.menuScreen).running = false;
            GameScreen game = running();
            GameMIDlet.gameState = GameMIDlet.STATE_NONE;
            game.running = false;
        }
        // Ends the menu loop and sends the game thread out. The join has no timeout, so a thread
        // that never ends hangs the test.
        GameMIDlet.gameState = GameMIDlet.STATE_NONE;
        ((MenuScreen) GameMIDlet.menuScreen).running = false;
        midlet.gameThread.join();
    }

    /** Waits until a run shows and its loop runs. */
    public static GameScreen running() throws Exception {
        waitFor(() -> Screen.view.screen instanceof GameScreen && ((GameScreen) Screen.view.screen).running);
        return (GameScreen) Screen.view.screen;
    }

    /** Leaves a run through its pause menu's last item, back to the main menu. */
    public static void leaveRun() throws Exception {
        GameScreen game = running();
        press(SOFT_RIGHT);
        // State 1 is the pause menu; UP from its first item reaches the last, the leave item.
        waitFor(() -> game.state == 1);
        press(UP, SELECT);
        menuReady();
    }

    /** Goes back with the right soft key until the main menu shows. */
    public static MenuScreen home() throws Exception {
        MenuScreen menu = start();
        // MenuScreen.state is static and 0 is the main menu; each back press waits out the slide
        // before the next.
        while (MenuScreen.state != 0) {
            press(SOFT_RIGHT);
            menu = menuReady();
        }
        return menu;
    }

    /**
     * Reads the first record the enumeration gives. With false, openRecordStore throws if the
     * store does not exist yet.
     */
    public static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return data;
    }

    /** The sound SoundManager last started and has not stopped, or -1. */
    public static int playing() throws Exception {
        // A static field, so getInt takes null.
        java.lang.reflect.Field current = SoundManager.class.getDeclaredField("current");
        current.setAccessible(true);
        return current.getInt(null);
    }

    /** Presses and releases each key, then waits for the game to have read and used them. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            Screen.view.keyPressed(key);
            Screen.view.keyReleased(key);
            // Waits until the game has taken the queued keys; the 60 ms after it lets the game act
            // on one key before the next is sent.
            waitFor(() -> !GameMIDlet.keyInput.hasChars);
            Thread.sleep(60);
        }
    }

    public static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms for up to 20 s, so a condition that never holds fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }
}
