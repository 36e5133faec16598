package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Steps a run on the test's thread as GameScreen.gameLoop steps it (20 ms of game time, then the
 * queued keys, then an update; a paint every third step), so a test need not wait the run's real
 * time. The game's own thread is ended first, so that nothing else reads the keys.
 */
public final class RunDriver {
    private static Image frame;
    private static Method update;

    public interface Condition {
        boolean holds(SnowboardRun run);
    }

    /** A new run of the given level and difficulty, shown on the game's view. */
    public static GameScreen newRun(int level, int difficulty) throws Exception {
        // Nothing else may read keys or update the run while this thread steps it.
        GameHost.stopGameThread();
        GameMIDlet.currentLevel = level;
        GameMIDlet.difficulty = difficulty;
        GameMIDlet.clearKeys();
        GameScreen game = new GameScreen();
        GameMIDlet.currentScreen = game;
        GameMIDlet.gameState = GameMIDlet.STATE_GAME_RUNNING;
        Screen.setScreen(game);
        return game;
    }

    /** A new run, stepped past its preview and its countdown. */
    public static GameScreen started(int level, int difficulty) throws Exception {
        GameScreen game = newRun(level, difficulty);
        step(game, 6000);
        return game;
    }

    /** Runs ms of game time. */
    public static void step(GameScreen game, int ms) throws Exception {
        // Made once and reused by every run; update is reached by reflection.
        if (update == null) {
            frame = Image.createImage(ScreenConfig.width, ScreenConfig.height);
            update = GameScreen.class.getDeclaredMethod("update");
            update.setAccessible(true);
        }
        for (int t = 0; t < ms; t += 20) {
            // Game time stands still while paused, yet keys and update still run, so the pause
            // menu answers.
            if (!game.paused) {
                GameScreen.gameTime += 20;
            }
            GameMIDlet.processKeys();
            update.invoke(game);
            // t runs 0, 60, 120 and so on: a paint every third 20 ms step.
            if (t % 60 == 0) {
                game.paint(frame.getGraphics());
            }
        }
    }

    /** Steps until the condition holds, failing after a few minutes of game time. */
    public static void until(GameScreen game, Condition condition) throws Exception {
        for (int t = 0; !condition.holds(game.snowboardRun); t += 20) {
            // 300000 ms of game time, 15000 steps.
            if (t > 300000) {
                throw new AssertionError("the run never got there");
            }
            step(game, 20);
        }
    }

    /** The run position, in the level's units. */
    public static int unit(SnowboardRun run) {
        // A unit is 40 << 10 = 40960 of posY, so posY 81920 is unit 2.
        return run.posY / (40 << 10);
    }

    /**
     * The key stays down until release and is read at the next step's processKeys.
     */
    public static void hold(int key) {
        Screen.view.keyPressed(key);
    }

    public static void release(int key) {
        Screen.view.keyReleased(key);
    }
}
