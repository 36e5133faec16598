/*
 * Plays runs on the test's thread through RunDriver, so each check runs in game time: started()
 * builds a run with the game thread stopped and steps past its preview and countdown, hold and
 * release send key events to the view, and step and until advance it in 20 ms frames. The
 * assertion texts read SnowboardRun.state as 0 riding, 1 in the air, 2 crouching, 3 fallen, and 4
 * and 5 on rails. Held keys, steering and the cheat are statics that outlive a test.
 */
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

    /**
     * Runs after failures too, so a held key, swapped steering or the cheat never carries into the
     * next test.
     */
    @After
    public void releaseKeys() throws Exception {
        for (int key : new int[] {UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT}) {
            release(key);
        }
        GameMIDlet.processKeys();
        GameMIDlet.steeringSwapped = false;
        MenuScreen.cheatUnlocked = false;
    }

    private static int lateral(SnowboardRun run) {
        return (run.posX - run.baseHeight(run.posY)) >> 10;
    }

    @Test
    public void ridingSteersFollowsTheSlopeAndCountsTime() throws Exception {
        GameScreen game = started(2, 0);
        SnowboardRun run = game.snowboardRun;
        int time = run.timeLeft, cameraY = run.cameraY, velocity = run.velocity;
        hold(LEFT);
        step(game, 400);
        assertTrue("left turns the heading left", run.speed > ROAD);
        assertTrue("and brakes a little", velocity - run.velocity < 1500);
        release(LEFT);
        hold(RIGHT);
        step(game, 800);
        assertTrue(run.speed < ROAD);
        release(RIGHT);
        step(game, 1000);
        assertEquals("unsteered, the heading eases back to the slope", ROAD, run.speed);
        assertTrue("the camera follows", run.cameraY > cameraY);
        // timeLeft loses exactly the 2200 ms stepped (400 + 800 + 1000), so the timer counts game
        // time frame by frame.
        assertEquals(time - 2200, run.timeLeft);
        until(game, r -> unit(r) > 116);
        assertTrue("the steep stretch drops the ground", run.groundHeight > 0);

        // The flag is read when the run is built, so it is set before started().
        GameMIDlet.steeringSwapped = true;
        game = started(2, 0);
        hold(LEFT);
        step(game, 400);
        assertTrue("the toggle exchanges left and right", game.snowboardRun.speed < ROAD);
    }

    @Test
    public void crouchJumpTricksScoreOnACleanLandingAndFallOnABadOne() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        // Holding select 100 ms crouches; after a long crouch, letting go jumps, and a tap of
        // select in the air starts the trick whose text 0 shows once subState is back at 0.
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

        // Holding right through subState 2 makes the next trick, text 1, worth 200 on landing: 100
        // + 200 = 300.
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
        // Holding up until the landing leaves the flip unfinished, so the rider falls and no
        // points are added.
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
        // Past unit 49 the ramp launches the rider; the assertion text reads a jumpVelocity under
        // -80000000 as a high throw.
        until(game, r -> r.state == 1);
        assertTrue("the ramp throws the rider high", run.jumpVelocity < -80000000);
        until(game, r -> r.state == 4 && r.subState == 1);
        assertEquals(GameMIDlet.gameTextsData[5], run.message);
        hold(SELECT);
        // The loop is capped at 60 frames, 1200 ms of game time, and stops as soon as the combo
        // text 6 shows.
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
        // One 20 ms frame with up held is enough to leave the rail, and the rail's bonus is then
        // positive.
        hold(UP);
        step(game, 20);
        assertEquals("up jumps off the rail", 1, run.state);
        assertTrue(run.bonus > 0);
    }

    @Test
    public void hillRailFromACrouchGivesTheHitBonus() throws Exception {
        GameScreen game = started(0, 0);
        SnowboardRun run = game.snowboardRun;
        // Holding select while riding on the ground from unit 37 takes the hill rail, state 5,
        // with text 24 and a 500 bonus that moves into score when the rail ends: 0 + 500.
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
        // With a delta of 1, unit + 1 lies between 26 and 28, so the knock-down comes at unit 25,
        // 26 or 27.
        assertEquals(27, unit(run) + 1, 1);
        until(game, r -> r.state == 0);
        until(game, r -> r.state != 0);
        assertEquals("the bump throws the rider into a tumble", 1, run.state);
        assertEquals(4, run.subState);
        until(game, r -> r.state == 3);
        until(game, r -> r.state == 0);

        // The rail at unit 90 starts at posY 90 * 40 << 10 = 3686400; the rider is put 2000 past
        // it, with posX on the slope base plus shape 2 traced at that offset, and the camera is
        // moved along before the next frame meets the rail's side.
        int rail = 90 * 40 << 10;
        run.posY = rail + 2000;
        run.posX = run.baseHeight(rail) + run.traceShape(run.posX - run.baseHeight(rail), 2000,
                (byte[]) run.shapes.elementAt(2), 12);
        run.updateCamera();
        step(game, 20);
        assertEquals("riding into a rail's side bails", 1, run.state);
        assertEquals(4, run.subState);
    }

    @Test
    public void coinAndZetaRunsCountWhatIsTakenAndEndOnAMissedZetaOrTimeOut() throws Exception {
        GameScreen game = started(1, 2);
        SnowboardRun run = game.snowboardRun;
        // Level 1 at difficulty 2 asks for all three coins; taking them by unit 24 scores 10 each,
        // 30.
        assertEquals("all three coins at the hardest difficulty", 3, run.coinGoal);
        until(game, r -> unit(r) > 24);
        assertEquals(3, run.coinsTaken);
        assertEquals(30, run.score);

        game = started(3, 2);
        run = game.snowboardRun;
        assertEquals("three gates in view at the hardest difficulty", 3, run.coinCount);
        until(game, r -> unit(r) > 24);
        assertEquals("every gate ridden through", "0", run.message);
        assertEquals(0, run.phase);

        game = started(3, 0);
        run = game.snowboardRun;
        until(game, r -> unit(r) >= 11);
        // Holding right from unit 11 steers past a gate, which ends the run, phase 1, before unit
        // 30.
        hold(RIGHT);
        until(game, r -> r.phase == 1);
        assertFalse("a gate left behind ends the run", run.cleanRun);
        assertTrue(unit(run) < 30);

        game = started(2, 2);
        run = game.snowboardRun;
        run.timeLeft = 100;
        step(game, 140);
        assertEquals("out of time ends the run", 1, run.phase);
        assertFalse(run.timeOk);
    }

    @Test
    public void finishLeadsToTheResultMenus() throws Exception {
        GameMIDlet.totalScore = 0;
        GameMIDlet.bestScore = 0;
        GameScreen game = started(2, 0);
        // The result menu comes between 600 and 700 ms after the finish. Passing level 2 sets
        // currentLevel to 3 and saves it as gameData byte 1, and select then starts level 3 with
        // its flags.
        until(game, r -> r.phase == 1);
        step(game, 600);
        assertEquals(0, game.state);
        step(game, 100);
        assertEquals("level complete", 2, game.state);
        assertEquals(1, game.menuType);
        assertEquals(3, GameMIDlet.currentLevel);
        assertEquals(3, GameHost.record("gameData")[1]);
        hold(SELECT);
        step(game, 20);
        release(SELECT);
        assertEquals("next level", 0, game.state);
        assertEquals(SnowboardRun.FLAG_BITS[3] | 0x01, game.snowboardRun.flags);

        // Level 0 ridden with no keys ends short of its points goal: menuType 2, level unchanged,
        // and select retries it from phase 0.
        game = started(0, 0);
        until(game, r -> r.phase == 1);
        step(game, 700);
        assertEquals("too few points fail", 2, game.menuType);
        assertEquals(0, GameMIDlet.currentLevel);
        hold(SELECT);
        step(game, 20);
        release(SELECT);
        assertEquals("retry", 0, game.state);
        assertEquals(0, game.snowboardRun.phase);

        // Finishing level 19 shows menuType 3 and raises unlockedDifficulty from 0 to 1, saved as
        // Option byte 2; select then stops the run and returns to the menu state.
        GameMIDlet.unlockedDifficulty = 0;
        game = started(19, 0);
        until(game, r -> r.phase == 1);
        step(game, 700);
        assertEquals("the last level ends the game", 3, game.menuType);
        assertEquals(19, GameMIDlet.currentLevel);
        assertEquals("and unlocks the next difficulty", 1, GameMIDlet.unlockedDifficulty);
        assertEquals(1, GameHost.record("Option")[2]);
        hold(SELECT);
        step(game, 20);
        release(SELECT);
        assertFalse(game.running);
        assertEquals(GameMIDlet.STATE_MENU, GameMIDlet.gameState);
    }

    @Test
    public void withTheCheatTheJumpKeyWinsTheRun() throws Exception {
        MenuScreen.cheatUnlocked = true;
        GameScreen game = started(0, 2);
        // Soft left is pressed and released before any step, and processKeys in the first step
        // still finds the tap; within 720 ms the run shows the level-complete menu.
        hold(SOFT_LEFT);
        release(SOFT_LEFT);
        step(game, 720);
        assertEquals(2, game.state);
        assertEquals(1, game.menuType);
    }

    @Test
    public void zetasShowByDifficultyAndGoalsFollowTheTables() throws Exception {
        // Level 3's objects of types 7 and 9, bits 20 to 23 of each int, are numbered together
        // from 1; row d lists which numbers are type 7 at difficulty d (one at 0, two at 1, three
        // at 2), and their count must match coinCount.
        int[][] visible = {{2}, {2, 3}, {1, 2, 3}};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            SnowboardRun run = RunDriver.newRun(3, difficulty).snowboardRun;
            int n = 0, shown = 0;
            for (int object : run.objects) {
                int type = object >> 20 & 0xF;
                if (type == 7 || type == 9) {
                    n++;
                    if (type == 7) {
                        assertEquals(visible[difficulty][shown++], n);
                    }
                }
            }
            assertEquals(visible[difficulty].length, shown);
            assertEquals(visible[difficulty].length, run.coinCount);
        }
        // Level 5 at difficulty 1 scales its goals to 75 percent with integer division: 12000
        // gives 9000 and 3 gives 2.
        SnowboardRun run = RunDriver.newRun(5, 1).snowboardRun;
        assertEquals(12000 * 75 / 100, run.scoreGoal);
        assertEquals(3 * 75 / 100, run.coinGoal);
        assertEquals("coin runs get the difficulty's timer", 210000, run.timeLeft);
        run = RunDriver.newRun(6, 2).snowboardRun;
        assertEquals(100000, run.timeLeft);
        assertEquals("the first level on easy asks 1000 points", 1000, RunDriver.newRun(0, 0).snowboardRun.scoreGoal);
    }

    @Test
    public void smallestLevelLoadsWithItsFinishFiveUnitsOn() throws Exception {
        SnowboardRun run = RunDriver.newRun(0, 0).snowboardRun;
        run.shapes.removeAllElements();
        // In the ten-byte level the one given object sits at position 10, and loadLevel adds an
        // object of type 14 (0xE8000F >> 20 & 0xF) at 10 + 5 = 15.
        run.loadLevel(new byte[] {0, 0, 0, 1, 0, 8, 0, 10, 0, 0});
        assertEquals(2, run.objects.length);
        assertEquals(0x8000A, run.objects[0]);
        assertEquals("type 14, centre cell, pos 15", 0xE8000F, run.objects[1]);

        // In the longer level the segment runs 26624 along index 1, and at 30 degrees 26624 * 886
        // / 511 = 46162 along index 0 by integer division.
        run.loadLevel(new byte[] {0, 0, 0, 1, 0, 8, 0, 10, 0, 1, 0, 0, 0, 10, 0, 0, 0, 20, 0, 0, 0, 30});
        int[] left = (int[]) run.terrain.elementAt(run.terrain.size() - 3);
        int[] right = (int[]) run.terrain.elementAt(run.terrain.size() - 2);
        assertEquals("a segment's length is set on the grid", 26624, right[1] - left[1]);
        assertEquals("a 30 degree one rises by its length over tan 30", 26624 * 886 / 511, right[0] - left[0]);
    }
}
