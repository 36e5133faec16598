package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.DOWN;
import static unnamed.GameHost.LEFT;
import static unnamed.GameHost.RIGHT;
import static unnamed.GameHost.SELECT;
import static unnamed.GameHost.SOFT_LEFT;
import static unnamed.GameHost.UP;
import static unnamed.RunDriver.hold;
import static unnamed.RunDriver.release;
import static unnamed.RunDriver.started;
import static unnamed.RunDriver.step;
import static unnamed.RunDriver.unit;
import static unnamed.RunDriver.until;

import com.veldator.snowboardfury.GameMIDlet;

import org.junit.After;
import org.junit.Test;

/** The run jobs on level 0, stepped as the game loop steps them, with keys into GameView. */
public class RunTest {
    private static final int ROAD = 47104;

    @After
    public void releaseKeys() throws Exception {
        for (int key : new int[] {UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT}) {
            release(key);
        }
        GameMIDlet.processKeys();
        GameMIDlet.vibrationEnabled = false;
        MenuScreen.cheatUnlocked = false;
    }

    private static int lateral(SnowboardRun run) {
        return (run.posX - run.baseHeight(run.posY)) >> 10;
    }

    @Test
    public void ridingSteersFollowsTheSlopeAndCountsTime() throws Exception {
        GameScreen game = started(2, 0);
        SnowboardRun run = game.snowboardRun;
        int time = run.timeLeft, cameraY = run.cameraY;
        hold(LEFT);
        step(game, 400);
        assertTrue("left turns the heading left", run.speed > ROAD);
        release(LEFT);
        hold(RIGHT);
        step(game, 800);
        assertTrue(run.speed < ROAD);
        release(RIGHT);
        step(game, 1000);
        assertEquals("unsteered, the heading eases back to the slope", ROAD, run.speed);
        assertTrue("the camera follows", run.cameraY > cameraY);
        assertEquals(time - 2200, run.timeLeft);
        until(game, r -> unit(r) > 116);
        assertTrue("the steep stretch drops the ground", run.groundHeight > 0);

        GameMIDlet.vibrationEnabled = true;
        game = started(2, 0);
        hold(LEFT);
        step(game, 400);
        assertTrue("the toggle exchanges left and right", game.snowboardRun.speed < ROAD);
    }

    @Test
    public void crouchJumpTricksScoreOnACleanLandingAndFallOnABadOne() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        hold(SELECT);
        step(game, 100);
        assertEquals("fire crouches", 2, run.state);
        step(game, 1000);
        release(SELECT);
        step(game, 40);
        assertEquals("letting go jumps", 1, run.state);
        hold(SELECT);
        step(game, 20);
        release(SELECT);
        until(game, r -> r.subState == 0);
        assertEquals(GameMIDlet.gameTextsData[0], run.message);
        until(game, r -> r.state != 1);
        assertEquals("a landed salto scores", 100, run.score);
        assertEquals("100  " + GameMIDlet.gameTextsData[4], run.message);

        hold(SELECT);
        step(game, 1200);
        release(SELECT);
        step(game, 40);
        hold(RIGHT);
        until(game, r -> r.subState == 2);
        until(game, r -> r.subState != 2);
        release(RIGHT);
        assertEquals(GameMIDlet.gameTextsData[1], run.message);
        until(game, r -> r.state != 1);
        assertEquals(0, run.state);
        assertEquals("the 360 scores 200", 300, run.score);

        hold(SELECT);
        step(game, 1200);
        release(SELECT);
        step(game, 40);
        hold(UP);
        until(game, r -> r.state != 1);
        release(UP);
        assertEquals("landing mid-flip falls", 3, run.state);
        assertEquals(300, run.score);
    }

    @Test
    public void rampLaunchesOntoARailThatGrindsTurnsAndJumpsOff() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        until(game, r -> unit(r) >= 49);
        until(game, r -> r.state == 1);
        assertTrue("the ramp throws the rider high", run.jumpVelocity < -80000000);
        until(game, r -> r.state == 4 && r.subState == 1);
        assertEquals(GameMIDlet.gameTextsData[5], run.message);
        hold(SELECT);
        for (int t = 0; t < 60 && !GameMIDlet.gameTextsData[6].equals(run.message); t++) {
            // Keeps the balance near the middle of the bar, as a player does with left and right.
            boolean lean = run.balance + 8 * run.spin > 30 * 1024;
            if (lean) {
                hold(LEFT);
                release(RIGHT);
            } else {
                hold(RIGHT);
                release(LEFT);
            }
            step(game, 20);
        }
        release(SELECT);
        release(LEFT);
        release(RIGHT);
        assertEquals("a full turn on the rail is a combo", GameMIDlet.gameTextsData[6], run.message);
        assertEquals(4, run.state);
        hold(UP);
        step(game, 20);
        assertEquals("up jumps off the rail", 1, run.state);
        assertTrue(run.bonus > 0);
    }

    @Test
    public void hillRailFromACrouchGivesTheHitBonus() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        until(game, r -> unit(r) >= 37 && r.state == 0);
        hold(SELECT);
        until(game, r -> r.state == 5);
        release(SELECT);
        assertEquals(0, run.subState);
        assertEquals(GameMIDlet.gameTextsData[24], run.message);
        assertEquals(500, run.bonus);
        until(game, r -> r.state != 5);
        assertEquals(500, run.score);
    }

    @Test
    public void obstaclesKnockDownBumpsTumbleRailSidesBailAndTheRiderGetsUp() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        until(game, r -> r.state != 0);
        assertEquals("the low obstacle knocks the rider down", 3, run.state);
        assertEquals(27, unit(run) + 1, 1);
        until(game, r -> r.state == 0);
        until(game, r -> r.state != 0);
        assertEquals("the bump throws the rider into a tumble", 1, run.state);
        assertEquals(4, run.subState);
        until(game, r -> r.state == 3);
        until(game, r -> r.state == 0);

        int rail = 90 * 40 << 10;
        run.posY = rail + 2000;
        run.posX = run.baseHeight(rail) + run.traceShape(run.posX - run.baseHeight(rail), 2000,
                (byte[]) run.shapes.elementAt(2), 12);
        run.updateCamera();
        step(game, 20);
        assertEquals("riding into a rail's side bails", 1, run.state);
        assertEquals(4, run.subState);
    }
}
