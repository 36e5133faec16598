package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Steps a run on the test's thread as GameScreen.gameLoop steps it (20 ms of game time, then the
 * queued keys, then an update; a paint every frame), so a test need not wait the run's real time.
 * The game's own thread is ended first, so that nothing else reads the keys.
 */
public final class RunDriver {
    private static Image frame;
    private static Method update;

    /** A new run of the given level and difficulty, shown on the game's view. */
    public static GameScreen newRun(int bestLevel, int unlockedLevel) throws Exception {
        GameHost.stopGameThread();
        GameMIDlet.bestLevel = bestLevel;
        GameMIDlet.unlockedLevel = unlockedLevel;
        if (!GameMIDlet.assetsLoaded) {
            GameMIDlet.loadGameAssets();
        }
        GameMIDlet.clearKeys();
        GameScreen game = new GameScreen();
        GameMIDlet.currentScreen = game;
        GameMIDlet.gameState = GameMIDlet.STATE_GAME_RUNNING;
        Screen.setScreen(game);
        return game;
    }

    /** Runs ms of game time, 20 ms a step, painting once every 3 steps as the loop does. */
    public static void step(GameScreen game, int ms) throws Exception {
        if (update == null) {
            frame = Image.createImage(ScreenConfig.width, ScreenConfig.height);
            update = GameScreen.class.getDeclaredMethod("update");
            update.setAccessible(true);
        }
        for (int t = 0; t < ms; t += 20) {
            if (!game.paused) {
                GameScreen.gameTime += 20;
            }
            GameMIDlet.processKeys();
            update.invoke(game);
            if (t % 60 == 0) {
                game.paint(frame.getGraphics());
            }
        }
    }
}
