/*
 * Simulates and draws one downhill snowboard level. reset loads the level bytes into rail shapes,
 * packed object words and a terrain point list. Each update call then runs the state machine in
 * updateState (riding, airborne, crouching, fallen, rail, hill rail), resolves collisions in
 * checkObjects and moves the camera, with every update counting as 20 ms for the clocks. World
 * coordinates are pixels times 1024, Y grows down the run, and the run centre shifts 34 across per
 * 35 down; screenX and screenY subtract the camera and shift by 10. Headings live in speed and
 * targetSpeed as degrees times 1024 and become motion through the table lookups cosScaled and
 * sinScaled, while paint must call collectObjects before paintLayer, which advances nextObject,
 * the start of the object window that checkObjects also scans.
 */
package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state holds 0 riding, 1 airborne, 2 crouching, 3 fallen, 4 on a rail and 5 on a hill rail,
 * following the case labels in updateState. subState refines state 1 (0 plain jump, 1 to 3 tricks,
 * 4 tumbling), state 4 (0 approaching, 1 grinding) and state 5 (0 entered from a crouch, 1
 * otherwise).
 */
public final class SnowboardRun
{

    /* Speed values (angle in degrees x1024) */
    private final static int MAX_SPEED_ROAD = 47104;
    /**
     * Both limits are headings in degrees times 1024: 47104 is 46 degrees and 153600 is 150. At 46
     * degrees applyMotion moves sinScaled(46) = 711 across and cosScaled(46) = 736 down per 1024
     * of velocity, close to the 34:35 ratio of the default slope, so MAX_SPEED_ROAD follows the
     * run. While riding, the heading is kept between 5 * 1024 and MAX_SPEED_DOWN.
     */
    private final static int MAX_SPEED_DOWN = 153600;

    /**
     * Indexes into TERRAIN_STEP
     */
    private final static int TERRAIN_MIN_X = 0;
    /**
     * TERRAIN_MIN_X and TERRAIN_MIN_Y also index the two slots of every int[2] terrain point and
     * marker, so point[TERRAIN_MIN_Y] reads a point's Y.
     */
    private final static int TERRAIN_MIN_Y = 1;
    /**
     * TERRAIN_STEP[TERRAIN_DELTA_X] is 34 and TERRAIN_STEP[TERRAIN_DELTA_Y] is 35: each
     * default-slope computation divides a Y distance by 35 and multiplies by 34 to get the X
     * shift.
     */
    private final static int TERRAIN_DELTA_X = 2;
    private final static int TERRAIN_DELTA_Y = 3;

    /**
     * Quarter wave table for 0..90 degrees, scaled by 1024 (used by cosScaled)
     */
    public final static long[] cosTable =
    {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265,
        282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
        511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698,
        711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858,
        868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968,
        973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018,
        1020, 1021, 1022, 1023, 1023, 1024
    };

    /**
     * Quarter wave table for 0..90 degrees, scaled by 1024 (used by sinScaled)
     */
    public final static long[] sinTable =
    {
        1024, 1023, 1023, 1022, 1021, 1020, 1018, 1016, 1014, 1011, 1008, 1005,
        1001, 997, 993, 989, 984, 979, 973, 968, 962, 955, 949, 942, 935, 928,
        920, 912, 904, 895, 886, 877, 868, 858, 848, 838, 828, 817, 806, 795,
        784, 772, 760, 748, 736, 724, 711, 698, 685, 671, 658, 644, 630, 616,
        601, 587, 572, 557, 542, 527, 512, 496, 480, 464, 448, 432, 416, 400,
        383, 366, 350, 333, 316, 299, 282, 265, 247, 230, 212, 195, 177, 160,
        142, 124, 107, 89, 71, 53, 35, 17, 0
    };

    /**
     * Looks up cosTable for an angle in degrees, with sign for its quadrant
     */
    public final static long cosScaled(int angle)
    {
        // On the 0..90 table this behaves as a sine: cosScaled(0) is 0 and cosScaled(90) is 1024.
        // For 91..180 the table is mirrored and stays positive, and for 181..359 it is negated.
        // For example, cosScaled(200) uses index 20 and returns -350, and cosScaled(30) returns
        // 511.
        int angle2;
        int offset = 1;

        // Angle modulo 360
        angle2 = angle % 360;

        // Java's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 gives 330 and keeps
        // the table index non-negative.
        if (angle2 < 0)
        {
            angle2 = 360 + angle2;
        }

        // angle2 is now 0..359, so 0..90 skips every branch and keeps offset 1 and its own index.
        if ((angle2 > 90) && (angle2 <= 180))
        {
            offset = 1;
            angle2 = 180 - angle2;
        }
        else if ((angle2 > 180) && (angle2 <= 270))
        {
            offset = -1;
            angle2 = angle2 - 180;
        }
        else if ((angle2 > 270) && (angle2 <= 360))
        {
            offset = -1;
            angle2 = 360 - angle2;
        }

        return offset * cosTable[angle2];
    }

    /**
     * Looks up sinTable for an angle in degrees, with sign for its quadrant
     */
    public final static long sinScaled(final int angle)
    {
        // Mirror of cosScaled with a table running from 1024 down to 0: sinScaled(0) is 1024 and
        // sinScaled(90) is 0. Angles 91..270 are negated and 271..359 stay positive. For example,
        // sinScaled(300) uses index 60 and returns 512, and sinScaled(46) returns 711.
        int angle2, offset = 1;

        // Angle modulo 360
        angle2 = angle % 360;

        if (angle2 < 0)
        {
            angle2 = 360 + angle2;
        }

        if ((angle2 > 90) && (angle2 <= 180))
        {
            offset = -1;
            angle2 = 180 - angle2;
        }
        else if ((angle2 > 180) && (angle2 <= 270))
        {
            offset = -1;
            angle2 = angle2 - 180;
        }
        else if ((angle2 > 270) && (angle2 <= 360))
        {
            offset = 1;
            angle2 = 360 - angle2;
        }

        return offset * sinTable[angle2];
    }

    /**
     * Gets the absolute value of a value
     */
    public final int abs(final int value)
    {
        // Check value
        if (value > 0)
        {
            // Zero falls through to the negation below, which still returns 0.
            return value;
        }

        // Invert value
        return -value;
    }

    /**
     * Approximates x to target value
     */
    public final int approach(final int x, final int target, final int speed)
    {
        // Moves x one step of speed toward target and snaps to target when closer than one step,
        // so it never overshoots. approach(100, 0, 30) gives 70 and approach(20, 0, 30) gives 0;
        // at exactly one step away it steps by speed and lands on target anyway.
        if (abs(x - target) < speed)
        {
            return target;
        }

        if (x > target)
        {
            return x - speed;
        }

        return x + speed;
    }

    /**
     * Random generator
     */
    private static Random random = new Random();

    /**
     * Gets a random integer
     */
    public final static int randomUpTo(final int max)
    {
        // Generate random on positive values
        int r = random.nextInt();

        // nextInt can be negative; flipping the sign lets the remainder below land in 0..max, so
        // randomUpTo(3) gives 0, 1, 2 or 3 and randomUpTo(1600) - 800 spans -800..800.
        if (r < 0)
        {
            r = -1 * r;
        }

        return r % (max + 1);
    }

    /**
     * Gets the modulo value
     */
    public final static int wrap(final int value, final int range)
    {
        // Non-negative remainder for a positive range: wrap(-5, 360) is 355 and wrap(725, 360) is
        // 5. Callers use it for tile offsets and to keep rail turn angles in 0..368639.
        return value % range >= 0 ? value % range
                : value % range + range;

    }

    /**
     * Paints image in repetition
     */
    public final void tileImage(
        Graphics g,
        final Image i,
        final int x,
        final int y,
        final int w,
        final int h,
        final int dx,
        final int dy)
    {
        // An empty area draws nothing and leaves the clip as it was.
        if (h == 0 || w == 0)
        {
            return;
        }

        // Fix portion
        int fx = wrap(dx, i.getWidth());
        int fy = wrap(dy, i.getHeight());

        // fx and fy become the offset of the first tile, moved to zero or less so that the first
        // tile covers x and y. For a 16-pixel tile and dx of -37, wrap gives 11 and fx becomes -5,
        // so tiles start 5 pixels left of x.
        if (fx != 0)
        {
            fx -= i.getWidth();
        }
        if (fy != 0)
        {
            fy -= i.getHeight();
        }

        // Save clip
        final int tx;
        final int ty;
        final int tw;
        final int th;

        // The caller's clip is saved because drawing is clipped to the target rectangle below and
        // must be put back afterwards.
        tx = g.getClipX();
        ty = g.getClipY();
        tw = g.getClipWidth();
        th = g.getClipHeight();

        // Repeat image
        g.setClip(x, y, w, h);

        // Columns and rows step by the image size from the shifted origin until they pass the
        // right and bottom edges; the clip trims the partial tiles at the borders.
        for (int nx = x + fx; nx < x + w; nx += i.getWidth())
        {
            for (int ny = y + fy; ny < y + h; ny += i.getHeight())
            {
                g.drawImage(i, nx, ny, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restore clip
        g.setClip(tx, ty, tw, th);
    }

    /**
     * Lineal interpolation
     */
    public final static int lerp(int v0, int v1, int k)
    {
        // k is in thousandths of the way from v0 to v1, so lerp(0, 100, 250) is 25; a k outside
        // 0..1000 extrapolates.
        return v0 + ((v1 - v0) * k / 1000);
    }

    /**
     * Draws a box
     */
    public final static void drawBox(
        Graphics g,
        int x,
        int y,
        int w,
        int h,
        int color,
        int size)
    {
        // Fills the box, then paints a frame of thickness size: top and left strips lightened by
        // 100 per channel, bottom and right strips darkened by 100. The dark strips are drawn
        // last, so they cover the top-right and bottom-left corners where the strips cross.
        int c1, c2;

        // Draw background
        g.setColor(color);
        g.fillRect(x, y, w, h);

        // Create colors
        c1 = shadeColor(color, 100);
        c2 = shadeColor(color, -100);

        // Draw top-left lines
        g.setColor(c1);
        g.fillRect(x, y, size, h);
        g.fillRect(x, y, w, size);

        // Draw bottom-right lines
        g.setColor(c2);

        g.fillRect(x, y + h - size, w, size);
        g.fillRect(x + w - size, y, size, h);
    }

    /**
     * Shade specified color
     */
    public final static int shadeColor(int color, int add)
    {
        // Adds add to each 8-bit channel of the low 24 bits, clamps each to 0..255 and writes
        // every channel back to the position it came from, with full alpha. For 0x808080 and 100
        // each channel becomes 228, giving 0xFFE4E4E4; for 0xFF0000 the top channel stays 255 and
        // the others become 100, giving 0xFFFF6464. The incoming alpha byte is dropped.
        int r, g, b;

        r = ((color & 0x000000ff)) + add;
        g = ((color & 0x0000ff00) >> 8) + add;
        b = ((color & 0x00ff0000) >> 16) + add;

        if (r > 255)
        {
            r = 255;
        }
        if (r < 0)
        {
            r = 0;
        }

        if (g > 255)
        {
            g = 255;
        }
        if (g < 0)
        {
            g = 0;
        }

        if (b > 255)
        {
            b = 255;
        }
        if (b < 0)
        {
            b = 0;
        }

        return 0xFF000000 | (0x000000ff & b) << 16 | (0x000000ff & g) << 8
            | (0x000000ff & r);
    }

    /**
     * Convert byte values to int
     */
    public final static int packBytes(byte b1, byte b2, byte b3, byte b4)
    {
        // Big-endian: b1 becomes the top byte. Masking with 0xff stops sign extension, so a byte
        // of -1 contributes 0xFF instead of filling the higher bits; packBytes(1, 2, 3, 4) is
        // 0x01020304.
        return (0x000000ff & b1) << 24 | (0x000000ff & b2) << 16
            | (0x000000ff & b3) << 8 | (0x000000ff & b4);
    }

    /**
     * Running
     */
    public boolean running;

    /**
     * Time when running starts again
     */
    public long readyTime = 0;

    /**
     * Last trick message
     */
    public String message;

    /**
     * Final time of message display
     */
    public long messageUntil;

    /**
     * Jump onto rails from the ground allowed
     */
    public boolean brakeAllowed = false;

    /**
     * Camera position
     */
    public int cameraX;
    /**
     * cameraX and cameraY are the world position of the screen's top-left corner, in 1/1024 pixel
     * units; updateCamera clamps both to zero or more.
     */
    public int cameraY;

    /**
     * Object speed
     */
    public int speed;

    /**
     * Target Speed
     */
    public int targetSpeed;

    /**
     * Straight velocity
     */
    public int velocity;

    /**
     * World position
     */
    public int posX;
    /**
     * posY grows down the run. The rider is drawn at posY + airHeight, so airHeight is a vertical
     * offset in the same units, and groundHeight - airHeight is the height above the ground.
     */
    public int posY;

    /**
     * Height above the ground
     */
    public int airHeight;

    /**
     * Ground height
     */
    public int groundHeight;

    /**
     * Ground shape type
     */
    public int shapeIndex;
    /**
     * While the rider is on a rail (states 4 and 5), shapeIndex picks the byte[] in shapes and
     * shapeType is the object type 10..13 that picks the shapeDx/shapeDy row. shapeX and shapeY
     * are the rail's world origin, which the rail code subtracts from posX and posY before
     * tracing.
     */
    public int shapeType;
    public int shapeX;
    public int shapeY;

    /**
     * Previous positions list
     */
    public Vector trail;

    /**
     * Invalid point
     */
    public final static int[] EMPTY_POINT =
    { 0, 0 };

    /**
     * Jump starting height
     */
    public int jumpStartHeight;

    /**
     * Jump starting speed
     */
    public int jumpVelocity;

    /**
     * Jump start time
     */
    public long jumpStartTime;

    /**
     * Object state
     */
    public int state;

    /**
     * Object Substate
     */
    public byte subState;

    /**
     * Turn angle
     */
    public int angle;

    /**
     * Air time
     */
    public int airTime;

    /**
     * Sparkles parameters
     */
    public Vector sparkles;

    /**
     * Balance amount
     */
    public int balance;

    /**
     * Spin
     */
    public int spin;

    /**
     * On a ramp surface
     */
    public boolean onSurface;

    /**
     * Crushing against object
     */
    public boolean crashing;

    /**
     * Hold input
     */
    public boolean holdInput;

    /**
     * Last shape segment index
     */
    public byte lastIndex;

    /**
     * Jump triggered
     */
    public boolean jumpTriggered;

    /**
     * Steer parameters
     */
    public int steerStep;
    /**
     * The key codes are set in the constructor and are swapped when GameMIDlet.steeringSwapped is
     * true.
     */
    public static int leftKeyCode;
    /**
     * These key codes are static, so every instance shares the pair set by the most recent
     * constructor.
     */
    public static int rightKeyCode;
    /**
     * When true, subStates 2 and 3 of a jump keep rotating by the last steerStep (plus or minus
     * 10000) while no rotation key is held.
     */
    public boolean steering = false;

    /**
     * Speed locked
     */
    public boolean speedLocked;

    // Running
    public static final byte[] FRAME_RUN =
    { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };

    // Jumping
    public static final byte[] FRAME_AIR =
    { 0, 1, 2, 3, 4, 5, 5 };

    // Spinning
    public static final byte[] FRAME_SPIN =
    { 0, 1, 2, 3, 4, 4 };

    /**
     * Level data
     */
    public int[] objects;
    /**
     * shapes holds one byte[] per rail shape from the level data. Each byte is a segment kind 0..3
     * that indexes a column of shapeDx and shapeDy, and rail objects of types 10 to 13 name their
     * shape by their data byte. objects holds one packed int per level object: data in bits 24-31,
     * type in 20-23, X nibble in 16-19 and Y in 0-15.
     */
    public Vector shapes;

    /**
     * Next object
     */
    public int nextObject;

    /**
     * Object markers
     */
    public final static int[][] markers =
    { { 0, 0 }, { 0, 0 }, { 0, 0 }
    };
    /**
     * markerCount counts hill-rail end markers recorded in the current frame: collectObjects adds
     * one per visible hill rail, and paintLayer draws them on layer 0 and resets the count.
     * markers has three rows, so at most three hill rails can be collected between two resets.
     */
    public static int markerCount;

    /**
     * Number of coins available
     */
    public int coinCount;

    /**
     * Object list
     */
    public Vector foreground;
    /**
     * foreground and background hold Integer indexes into objects and are rebuilt by
     * collectObjects each frame; paint draws background before the rider and foreground after.
     */
    public Vector background;

    /**
     * Shape segment steps
     */
    public static byte[][] shapeDx =
    {
        {41,35,-41,-34},
        {40,35,-41,-35},
        {25,20,20,20},
        {25,20,20,20}
    };

    /**
     * Row r serves rail type 10 + r and column c serves segment kind c. The values are pixel
     * steps; traceShape and segmentAt shift them by 10 into world units, while paintShape uses
     * them as pixels.
     */
    public static byte[][] shapeDy =
    {
        {21,42,21,42},
        {20,40,21,40},
        {27,24,24,24},
        {27,24,24,24}
    };

    /**
     * Terrain points
     */
    public Vector terrain;
    /**
     * terrain holds int[2] {x, y} points in world units. Point 0 is the start, each level segment
     * adds a left and a right point, and a far end point closes the list. From an even index to
     * the next the run follows the default slope, and from an odd index to the next it follows the
     * level-defined slope. terrainIndex caches the last point above the camera, so paintTerrain
     * and segmentIndex can skip the earlier points.
     */
    public int terrainIndex;

    /**
     * Terrain step parameters
     */
    public final static int[] TERRAIN_STEP =
    { 0, 0, 34, 35 };

    /**
     * Objective bit flags
     */
    public final static byte[] FLAG_BITS =
    { 0x04, 0x02, 0x01, 0x08 };
    /**
     * flags is one of FLAG_BITS, selected by GameMIDlet.currentLevel % 4. 0x01 means timed, 0x02
     * coins, 0x04 score and 0x08 zeta.
     */
    public byte flags;
    /**
     * score holds banked points. bonus collects trick, grind and combo points and reaches score
     * only through settleBonus(true), so a failed landing throws it away.
     */
    public int score;
    public int bonus;
    /**
     * Packs per-jump trick counts: bits 8-15 count subState 1 tricks, bits 16-23 subState 2 and
     * bits 24-31 subState 3, with the low byte zero. awardTrick rewrites it and settleBonus clears
     * it.
     */
    public int trickCounts;
    public short coinsTaken;
    /**
     * timeLeft is in milliseconds and drops by 20 per update after the countdown; paintHud shows
     * it as m:ss.
     */
    public int timeLeft;
    /**
     * These four flags start true in reset. finish recomputes only those whose objective flag is
     * set, and a missed zeta clears cleanRun.
     */
    public boolean timeOk;
    public boolean scoreOk;
    public boolean coinsOk;
    public boolean cleanRun;
    /**
     * Both goals come from loadLevel, scaled by the difficulty factors in percent.
     */
    public int scoreGoal;
    public int coinGoal;
    /**
     * lastTrickTime and comboCount feed addComboBonus, and both restart when a grind begins.
     */
    public long lastTrickTime;
    public byte comboCount;

    /**
     * State parameters
     */
    public long stateStart;

    /**
     * Phase
     */
    public int phase;

    /**
     * Constructor
     */
    public SnowboardRun()
    {
        // When steeringSwapped is true, the left and right steering keys are exchanged.
        leftKeyCode = GameMIDlet.steeringSwapped ? GameMIDlet.keyRight
            : GameMIDlet.keyLeft;

        rightKeyCode = GameMIDlet.steeringSwapped ? GameMIDlet.keyLeft
            : GameMIDlet.keyRight;

        // Create lists
        trail = new Vector();
        // The lists are created before reset() because reset clears them and appends the start
        // point to terrain.
        terrain = new Vector();
        shapes = new Vector();
        sparkles = new Vector();
        foreground = new Vector();
        background = new Vector();

        // Always reset state
        reset();
    }

    /**
     * Resets the object
     */
    public final void reset()
    {
        // Reset speed
        speed = 50 * 1024;
        // Headings start at 50 degrees times 1024, inside the 10000..92160 band where applyMotion
        // copies speed straight into targetSpeed.
        targetSpeed = 50 * 1024;
        velocity = 0;

        // Reset POS
        posX = 0;
        // The rider starts about 39 pixels (40000 units) above the terrain origin.
        posY = -40000;

        // Reset jump
        groundHeight = 0;
        airHeight = 0;

        // Reset state
        state = 0;

        // Reset road point
        terrainIndex = 0;

        // Reset camera
        cameraX = 0;
        cameraY = 0;

        // Reset trail
        trail.removeAllElements();

        // Reset road
        terrain.removeAllElements();

        // Reset objects
        shapes.removeAllElements();

        // Reset sparkles
        sparkles.removeAllElements();

        // Reset object lists
        foreground.removeAllElements();
        background.removeAllElements();

        // The first road point (start point)
        final int[] point =
        { 0, 0 };

        // The start point {0, 0} must be in terrain before loadLevel runs, because loadLevel reads
        // the last point as the origin for the first segment's default-slope run.
        terrain.addElement(point);

        // Reset running flag
        running = false;

        // Reset tricks
        score = 0;
        bonus = 0;
        trickCounts = 0;

        // Reset coins
        coinsTaken = 0;

        // Track index
        int track = GameMIDlet.currentLevel / 4;

        // Load level
        loadLevel(GameMIDlet.levelData[track]);

        // Objectives data
        flags = FLAG_BITS[GameMIDlet.currentLevel % 4];

        // Coin and zeta objectives are also timed
        if (hasFlag(0x02) || hasFlag(0x08))
        {
            // Each track has four levels, one per FLAG_BITS entry: level % 4 of 0 asks for score,
            // 1 for coins, 2 for time and 3 for zetas. For coin and zeta runs, this fixed limit
            // replaces the timeLeft that loadLevel derived from the level targets; a plain timed
            // run keeps the loadLevel value.
            flags |= 0x01;

            // Example: difficulty 0 gives 180000 + 60000 = 240000 ms, and difficulty 2 gives 180000.
            this.timeLeft = 180000 + (2 - GameMIDlet.difficulty) * 30000;
        }

        timeOk = true;
        scoreOk = true;
        coinsOk = true;
        cleanRun = true;

        // Reset state params
        stateStart = GameScreen.gameTime + 3000;
        // Setting stateStart three seconds ahead opens the objective briefing: paint shows only
        // the goals and update ignores play until gameTime reaches it or fire is pressed. phase 0
        // is the run, and finish switches it to 1.
        phase = 0;

        // Start track
        if (GameMIDlet.soundEnabled)
        {
            SoundManager.getInstance().play(
                GameMIDlet.soundIds[GameMIDlet.soundGame],
                false,
                false);
        }
    }

    /**
     * Paints game
     */
    public final void paint(Graphics g)
    {
        // Check if we are in the preview
        if (stateStart > GameScreen.gameTime)
        {
            // Show data
            String str = "";

            // While stateStart lies ahead, paint draws only the briefing and then returns before
            // any world drawing. The briefing is one line per objective flag on a white screen,
            // plus the track number, the difficulty name and the total score.
            if (hasFlag(0x04))
            {
                // Score goal
                str += GameMIDlet.gameTextsData[14]
                    + " "
                    + this.scoreGoal
                    + " "
                    + GameMIDlet.gameTextsData[15]
                    + "\n";
            }

            if (hasFlag(0x02))
            {
                // Coin goal
                str += GameMIDlet.gameTextsData[16]
                    + " "
                    + this.coinGoal
                    + " "
                    + GameMIDlet.gameTextsData[17]
                    + "\n";
            }

            if (hasFlag(0x08))
            {
                str += GameMIDlet.gameTextsData[18] + "\n";
            }

            if (hasFlag(0x01))
            {
                str += GameMIDlet.gameTextsData[19] + "\n";
            }

            g.setColor(0xFFFFFFFF);
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            GameMIDlet.activeFont.drawWrapped(
                g,
                str,
                0,
                0,
                ScreenConfig.width,
                ScreenConfig.height,
                Graphics.HCENTER | Graphics.VCENTER);

            // Paint track number
            GameMIDlet.textFont.drawString(
                g,
                GameMIDlet.gameTexts[1]
                    + " "
                    + (GameMIDlet.currentLevel + 1),
                ScreenConfig.width >> 1,
                4 - 2,
                Graphics.HCENTER
                    | Graphics.TOP);

            // Paint difficulty
            GameMIDlet.textFont.drawString(
                g,
                GameMIDlet.gameTexts[2 + GameMIDlet.difficulty],
                ScreenConfig.width >> 1,
                4 + GameMIDlet.textFont.lineSpacing,
                Graphics.HCENTER
                    | Graphics.TOP);

            // Paint total score
            GameMIDlet.textFont.drawString(
                g,
                GameMIDlet.totalScore
                    + " "
                    + GameMIDlet.gameTexts[5],
                ScreenConfig.width >> 1,
                6 + (GameMIDlet.textFont.lineSpacing << 1),
                Graphics.HCENTER
                    | Graphics.TOP);

            return;
        }

        // Reset clip
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

        // Draw flash background while not running
        if (!running)
        {
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            // While not running (before the first start and during the 500 ms trick pause) the
            // world is not drawn. The screen gets a flat background and four narrow arcs 90
            // degrees apart. off turns one degree every 50 ms through a 90-degree cycle, and each
            // arc is a random 0..10 degrees wide.
            g.setColor(-33765);
            g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            g.setColor(0xFFFFFC00);

            int off = ((int) (GameScreen.gameTime / 50L) % 90);
            g.fillArc(-40, -40, ScreenConfig.width + 80, ScreenConfig.height + 80,
                off, randomUpTo(10));
            g.fillArc(-40, -40, ScreenConfig.width + 80, ScreenConfig.height + 80,
                off + 90, randomUpTo(10));
            g.fillArc(-40, -40, ScreenConfig.width + 80, ScreenConfig.height + 80,
                off + 180, randomUpTo(10));
            g.fillArc(-40, -40, ScreenConfig.width + 80, ScreenConfig.height + 80,
                off + 270, randomUpTo(10));
        }

        // Draw objects
        if (running)
        {
            // Update object lists (behind and ahead)
            collectObjects();

            // Draw background
            tileImage(
                g,
                GameMIDlet.groundTile0,
                0,
                0,
                ScreenConfig.width,
                ScreenConfig.height,
                -(cameraX >> 10),
                -(cameraY >> 10));

            // Draw snow trail
            paintTrail(g);

            // Draw run
            paintTerrain(g, 1);

            // Draw objects behind the player
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

            // The draw order layers the scene: ground tiles, trail, the far border (side 1),
            // background objects, the rider, foreground objects, then the near border (side 0).
            // collectObjects must run first in the frame, because paintLayer reads the lists it
            // fills and the markers it records.
            paintLayer(g, 0);
        }

        // Draw snowboarder
        paintObjects(g);

        if (running)
        {
            // Draw objects over the player
            paintLayer(g, 1);

            // Draw run
            paintTerrain(g, 0);
        }

        // Paint HUD
        paintHud(g);

        // Paint fade out
        paintFade(g);

        // Draw start countdown
        if (phase == 0)
        {
            // For three seconds after stateStart, the digit 3 - elapsed / 1000 counts 3, 2, 1 and
            // drops from the top to a quarter of the screen height during the first 300 ms of each
            // second. With a 208-pixel screen, 150 ms into a second gives y = 150 * 52 / 300 = 26,
            // and from 300 ms on it stays at 52. Seconds 3 to 5 show a start text instead.
            if ((GameScreen.gameTime - stateStart) < 3000)
            {
                // Draw 3...2...1...
                int y = 0;
                y = (int) ((((GameScreen.gameTime - stateStart) % 1000)
                    * (ScreenConfig.height >> 2)) / 300);

                if (y > (ScreenConfig.height >> 2))
                {
                    y = (ScreenConfig.height >> 2);
                }

                GameMIDlet.numberFont.drawString(g,
                    "" + (3 - ((GameScreen.gameTime - stateStart) / 1000)),
                    ScreenConfig.width >> 1,
                    y,
                    Graphics.HCENTER
                        | Graphics.VCENTER);
            }
            else if ((GameScreen.gameTime - stateStart) < 5000)
            {
                GameMIDlet.activeFont.drawString(g,
                    GameMIDlet.gameTextsData[20],
                    ScreenConfig.width >> 1,
                    ScreenConfig.height >> 2,
                    Graphics.HCENTER
                        | Graphics.VCENTER);
            }
        }
    }

    /**
     * Paints HUD
     */
    public final void paintHud(Graphics g)
    {
        int i, k, l;
        long remaining;

        // Draw height bar
        if (this.state == 1)
        {
            k = (ScreenConfig.width - GameMIDlet.imageHeightBar.getWidth()) - 2;

            g.drawImage(
                GameMIDlet.imageHeightBar,
                k,
                3,
                Graphics.TOP | Graphics.LEFT);

            // Paint position in the bar
            l = (groundHeight - airHeight) >> 14;

            // The shift by 14 turns the height above the ground into pixels divided by 16, so the
            // marker line climbs one pixel per 16 pixels of height. A jump peak about 80300 units
            // up puts it 4 pixels above the bar's bottom.
            g.setColor(0xff000000);
            g.drawRect(
                k,
                GameMIDlet.imageHeightBar.getHeight() - l,
                GameMIDlet.imageHeightBar.getWidth(),
                1);
        }

        // Display score
        GameMIDlet.numberFont.charSpacing = GameMIDlet.numberFontSpacing;

        GameMIDlet.numberFont.drawString(g,
            "" + this.score,
            ScreenConfig.width >> 1,
            ScreenConfig.height,
            Graphics.HCENTER
                | Graphics.BOTTOM);

        // Check if runs for coins
        if (this.hasFlag(0x02))
        {
            // Paint coin icon
            k = GameMIDlet.coinMapper.getOffsetX(0)
                + 2;
            i = (ScreenConfig.height
                - GameMIDlet.coinMapper.getHeight(0)
                - GameMIDlet.coinMapper.getOffsetY(0))
                - 2;

            GameMIDlet.coinMapper.drawAtTime(
                g,
                GameScreen.gameTime,
                k,
                i);

            // Paint coins
            GameMIDlet.numberFont.drawString(
                g,
                "" + this.coinsTaken,
                GameMIDlet.coinMapper.getWidth(0) + 4,
                ScreenConfig.height,
                Graphics.LEFT | Graphics.BOTTOM);
        }

        // Paint message only while it lasts
        remaining = messageUntil - GameScreen.gameTime;

        // In a message's last second the font spacing runs from textFontSpacing toward 127 as the
        // time left falls to 0. With textFontSpacing 1 and 500 ms left, the spacing is 127 + (1 -
        // 127) * 500 / 1000 = 64.
        if (remaining > 0)
        {
            // Paint message
            GameMIDlet.activeFont.charSpacing =
                remaining < 1000
                ? (byte) lerp(
                    255 / 2,
                    GameMIDlet.textFontSpacing,
                    (int) (((messageUntil - GameScreen.gameTime) * 1000) / 1000))
                : GameMIDlet.textFontSpacing;

            // Odd-length messages get a leading space, so every drawn message has an even length.
            GameMIDlet.activeFont.drawString(g,
                (this.message.length() % 2 == 0 ? "" : " ") + this.message,
                ScreenConfig.width >> 1,
                25,
                Graphics.HCENTER | Graphics.BOTTOM);

            // Paint bonus
            if (this.bonus > 0)
            {
                GameMIDlet.activeFont.drawString(
                    g,
                    "+" + this.bonus,
                    ScreenConfig.width >> 1,
                    ScreenConfig.height
                        - GameMIDlet.numberFont.lineSpacing
                        - 5,
                    Graphics.HCENTER
                        | Graphics.BOTTOM);
            }
        }

        // Paint time
        if (this.hasFlag(0x01))
        {
            // A timeLeft of 125400 ms gives k = 125 seconds and i = 5, drawn as 2:05.
            GameMIDlet.numberFont.charSpacing = GameMIDlet.numberFontSpacing;

            // Convert time left to seconds
            k = (this.timeLeft / 1000);

            // Paint x:xx
            i = k % 60;

            GameMIDlet.numberFont.drawString(
                g,
                "" + ((k / 60)
                    + ":"
                    + (i < 10 ? "0" : "")
                    + i),
                ScreenConfig.width - 2,
                ScreenConfig.height - 2,
                Graphics.RIGHT
                    | Graphics.BOTTOM);
        }

        // Draw balance bar
        if (state == 4 && subState == 1)
        {
            // The bar sits 20 pixels left of and below the rider. balance * 682 >> 20 maps the
            // allowed 0..61440 range onto 0..39 pixels, so the centre value 30720 lands at 19.
            k = screenX(posX);
            i = screenY(posY + airHeight);

            g.drawImage(
                GameMIDlet.imageBalanceBar,
                k - 20,
                i + 20,
                Graphics.TOP | Graphics.LEFT);

            // Draw position
            g.setColor(0xFF000000);
            g.fillRect(
                k - 20 + ((balance * 682) >> 20),
                i + 20,
                1,
                4);
        }
    }

    /**
     * Updates game
     */
    public final void update()
    {
        // Fire skips the rest of the briefing by pulling stateStart to now, and the countdown
        // starts from that moment.
        if ((stateStart > GameScreen.gameTime) && GameMIDlet.keyDown_state[GameMIDlet.keyFire])
        {
            stateStart = GameScreen.gameTime;
        }

        // If not in preview, process input
        if (stateStart <= GameScreen.gameTime)
        {
            // Reset hold input
            if (this.holdInput)
            {
                // holdInput is set when the rider leaves a rail, and it blocks the trick keys of a
                // plain jump. It is cleared only after all five raw keys are released, so a key
                // still held from the rail does not start a trick.
                if ((!GameMIDlet.keyDown_state[GameMIDlet.keyFire])
                    && (!GameMIDlet.keyDown_state[GameMIDlet.keyUp])
                    && (!GameMIDlet.keyDown_state[GameMIDlet.keyDown])
                    && (!GameMIDlet.keyDown_state[GameMIDlet.keyRight])
                    && (!GameMIDlet.keyDown_state[GameMIDlet.keyLeft]))
                {
                    this.holdInput = false;
                }
            }

            if (!running)
            {
                // running stays false until readyTime passes; the trick pause sets readyTime 500
                // ms ahead. Each paused update also moves jumpStartTime by 20, so the paused time
                // is not counted into the jump parabola, which reads gameTime - jumpStartTime.
                if (GameScreen.gameTime > readyTime)
                {
                    running = true;
                }

                jumpStartTime += 20;

                return;
            }

            // Update system state
            updateState();

            // Adjust camera position
            updateCamera();

            if (hasFlag(0x01))
            {
                // The clock runs only after the three-second countdown and stops once finish sets
                // phase 1. Running out calls finish, which records timeOk as false.
                if ((phase != 1) && ((GameScreen.gameTime - stateStart) > 3000))
                {
                    timeLeft -= 20;
                }

                if (timeLeft < 0)
                {
                    // Failed..
                    finish();
                }
            }
        }
    }

    /**
     * Updates camera
     */
    public final void updateCamera()
    {
        // The camera freezes once the run is finished (phase 1).
        if (phase != 1)
        {
            cameraX = 2500 + velocity;
            cameraX <<= 3;

            // cameraY here is a lead term, (2500 + velocity) << 3, used below to set how far below
            // the camera top the rider is drawn.
            cameraY = 2500 + velocity;
            cameraY <<= 3;

            final long minX;
            final long maxX;
            final long rangeX;
            final long strideX;

            // minX and maxX bound the camera's offset from the run centre. rangeX is the
            // 204800-unit width of the band applyMotion keeps the rider in (centre plus or minus
            // 102400). The rider's offset from the band's left edge is mapped linearly onto
            // minX..maxX.
            minX = -102400 + (ScreenConfig.width << 9) - 122880;
            maxX = 102400 - (ScreenConfig.width << 9) + 51200;

            rangeX = 204800L;
            strideX = maxX - minX;

            // Mark the position with respect to the center of the run
            final long distX = baseHeight(posY);

            // For a 176-pixel screen, minX is -135168 and strideX is 198656. A rider at the centre
            // (offset 102400) gives cameraX = centre - 135168 + 99328 = centre - 35840, so the
            // centre appears 35 pixels from the left edge.
            cameraX = (int) (distX
                + minX
                + ((posX - (distX - 102400L)) * strideX) / rangeX);

            // With a 208-pixel screen the lead term is used as is. At velocity 2500 it is 40000,
            // so the rider is drawn about 39 pixels below the top; at velocity 0 it is 20000,
            // about 19 pixels.
            cameraY = posY
                + airHeight
                - ((ScreenConfig.height * cameraY) / 208);

            // Check limits
            if (cameraX < 0)
            {
                // Negative camera coordinates are clamped, so near the start, where posY is
                // -40000, the view holds at the world origin.
                cameraX = 0;
            }
            if (cameraY < 0)
            {
                cameraY = 0;
            }
        }
    }

    /**
     * Converts world X coord to screen coord
     */
    public final int screenX(int worldX)
    {
        // With 1024 world units per pixel, a world X 5120 units right of cameraX maps to pixel 5;
        // the arithmetic shift floors, so points just left of the camera give -1.
        return ((worldX - cameraX) >> 10);
    }

    /**
     * Converts world Y coord to screen coord
     */
    public final int screenY(int worldY)
    {
        return ((worldY - cameraY) >> 10);
    }

    /**
     * Updates the objects state
     */
    public final void updateState()
    {
        // Handle countdown
        if (((GameScreen.gameTime - stateStart) < 3000) && (phase == 0))
        {
            // Force start
            velocity = 5000 * 3 / 2;

            // For the first three seconds of phase 0, the state machine, the trail and the object
            // checks are skipped, and velocity is primed at 7500 so the rider pushes off when play
            // starts.
            return;
        }

        // Handle state of object
        switch (state)
        {
            // Riding
            case 0:
            {
                // inc sets how fast the keys change the heading: 2000 below 23 degrees (23552),
                // 4000 below 46, 7000 above 134 degrees (137216) and 5000 otherwise.
                int inc = 5000;

                if (speed < MAX_SPEED_ROAD / 2)
                {
                    inc = 2000;
                }
                else if (speed < MAX_SPEED_ROAD)
                {
                    inc = 4000;
                }
                else if (speed > 137216)
                {
                    inc = 7000;
                }

                // Left
                if (GameMIDlet.keyDown_state[leftKeyCode])
                {
                    // The left code turns the heading up toward MAX_SPEED_DOWN and the right code
                    // turns it down to at least 5 * 1024; with steering swapped these follow the
                    // exchanged key codes.
                    if (speed == 0)
                    {
                        subState = 1;
                    }

                    addSpeed(inc);

                    if (speed > MAX_SPEED_DOWN)
                    {
                        speed = MAX_SPEED_DOWN;
                    }
                }

                // Right
                if (GameMIDlet.keyDown_state[rightKeyCode])
                {
                    subState = 0;

                    addSpeed(-inc);

                    if (speed < 5 * 1024)
                    {
                        speed = 5 * 1024;
                    }
                }

                // Go to ideal
                if (!GameMIDlet.keyDown_state[GameMIDlet.keyRight]
                    && !GameMIDlet.keyDown_state[GameMIDlet.keyLeft])
                {
                    // The heading relaxes toward the road heading by inc only when both raw left
                    // and right keys are up. The swapped codes are the same two keys, so swapping
                    // does not change this test. addSpeed(-speed + approach(...)) sets speed to
                    // the approach result.
                    addSpeed(-speed + approach(speed, MAX_SPEED_ROAD, inc));
                }

                // Apply friction
                if (velocity >= 3000)
                {
                    // Fast riding (3000 or more) loses 40 per update, and slower riding gains 50 *
                    // cosScaled(speedToAngle(speed) >> 10) >> 10. At the road heading speedToAngle
                    // gives 89976, so the term uses cosScaled(87) = 1022 and velocity grows by 49
                    // per update.
                    velocity -= 40;
                }
                else
                {
                    velocity += (50 * cosScaled(speedToAngle(speed)
                        >> 10)) >> 10;

                    // At either heading limit, or at the road heading, velocity is held at 1000 or
                    // more.
                    if ((speed == MAX_SPEED_DOWN || speed == 5 * 1024)
                        && velocity < 1000)
                    {
                        velocity = 1000;
                    }
                }

                if (speed == MAX_SPEED_ROAD && velocity < 1000)
                {
                    velocity = 1000;
                }

                applyMotion();

                // Crouch before jump
                if (GameMIDlet.keyDown_state[GameMIDlet.keyFire]
                    && (targetSpeed == MAX_SPEED_ROAD))
                {
                    // Fire starts a crouch only when targetSpeed has settled exactly on the road
                    // heading.
                    setState(2);
                }

                // Check if we don't touch the ground
                if (isAirborne())
                {
                    // If the terrain offset under the rider moves more than 500 away from
                    // airHeight, the rider enters the air state with zero launch velocity, so only
                    // gravity acts from the current offset. state is set directly, bypassing
                    // setState, so angle, subState and the pending bonus are kept.
                    state = 1;
                    jumpVelocity = 0;
                    jumpStartHeight = airHeight;
                    jumpStartTime = GameScreen.gameTime;
                }
                break;
            }

            // Jumping
            case 1:
                // Check half turn passed
                if (((abs(angle) - 10000) < 180 * 1024)
                    && (abs(angle) > (180 * 1024))
                    && !this.jumpTriggered)
                {
                    // The test fires once, when |angle| first passes 180 degrees (184320): |angle|
                    // must be above that but less than one 10000 step beyond it, and jumpTriggered
                    // blocks repeats until a new trick clears it. If this jump already holds more
                    // than two completed tricks, play pauses for 500 ms and the trick's text is
                    // shown.
                    this.jumpTriggered = true;

                    if (((byte) (0xFF & (this.trickCounts >> 8))
                        + (byte) (0xFF & (this.trickCounts >> 16))
                        + (byte) (0xFF & (this.trickCounts >> 24))) > 2)
                    {
                        this.running = false;
                        this.readyTime = GameScreen.gameTime + 500;

                        this.message = GameMIDlet.gameTextsData[subState - 1];
                        this.messageUntil = GameScreen.gameTime + 2000;
                    }
                }

                // Steering
                if (GameMIDlet.keyDown_state[leftKeyCode])
                {
                    // steerStep remembers the last horizontal direction pressed in the air, for
                    // the steering mode of subStates 2 and 3.
                    steerStep = -10000;
                }

                if (GameMIDlet.keyDown_state[rightKeyCode])
                {
                    steerStep = 10000;
                }

                // Update substate
                switch (subState)
                {
                    // Clean jump
                    case 0:
                        // In a plain jump each held direction rotates by 10000 per update. The
                        // seventh update passes 61440 (60 degrees) and commits to a trick: left or
                        // right leads to subState 2, up or down to subState 3. Fire starts
                        // subState 1 at once.
                        if (!this.holdInput)
                        {
                            if (GameMIDlet.keyDown_state[leftKeyCode])
                            {
                                angle -= 10000;

                                if (angle < (-60 * 1024))
                                {
                                    subState = 2;
                                    this.jumpTriggered = false;
                                }
                            }

                            if (GameMIDlet.keyDown_state[rightKeyCode])
                            {
                                angle += 10000;

                                if (angle > (60 * 1024))
                                {
                                    subState = 2;
                                    this.jumpTriggered = false;
                                }
                            }

                            if (GameMIDlet.keyDown_state[GameMIDlet.keyUp])
                            {
                                angle -= 10000;

                                if (angle < (-60 * 1024))
                                {
                                    subState = 3;
                                    this.jumpTriggered = false;
                                }
                            }

                            if (GameMIDlet.keyDown_state[GameMIDlet.keyDown])
                            {
                                angle += 10000;

                                if (angle > (60 * 1024))
                                {
                                    subState = 3;
                                    this.jumpTriggered = false;
                                }
                            }

                            if (GameMIDlet.keyDown_state[GameMIDlet.keyFire])
                            {
                                airTime = 0;
                                angle = 0;
                                subState = 1;
                            }
                        }
                        break;

                    case 1:
                        // subState 1 spins by 10000 per update whatever the keys are. Holding fire
                        // past 180000 parks the angle there and stretches airTime. Unheld, the
                        // turn passes 368640 on the 37th update with airTime 740, which awardTrick
                        // turns into 75 * (740 / 600) = 75 points of air-time bonus.
                        angle += 10000;

                        // Increment air time
                        airTime += 20;

                        if (GameMIDlet.keyDown_state[GameMIDlet.keyFire]
                            && (angle > 180000))
                        {
                            angle = 180000;
                        }

                        // Check full turn
                        if (angle > 360 * 1024)
                        {
                            awardTrick(subState);

                            subState = 0;
                            angle = 0;
                        }
                        break;

                    case 2:
                        // Rotation continues with the same keys, or with steerStep when steering
                        // is on. Passing a full 360 degrees (368640) awards the trick, and turning
                        // back under 60 degrees cancels it without points; either way angle and
                        // subState return to 0 for the next trick.
                        if (GameMIDlet.keyDown_state[leftKeyCode])
                        {
                            angle -= 10000;
                        }
                        else if (GameMIDlet.keyDown_state[rightKeyCode])
                        {
                            angle += 10000;
                        }
                        else if (this.steering)
                        {
                            angle += steerStep;
                        }

                        // 61440 = 60 degrees
                        if ((abs(angle) > 360 * 1024)
                            || (abs(angle) < (60 * 1024)))
                        {
                            if (abs(angle) > 360 * 1024)
                            {
                                awardTrick(subState);
                            }

                            angle = 0;
                            subState = 0;
                        }
                        break;

                    case 3:
                        // Same rule as subState 2, driven by the up and down keys.
                        if (GameMIDlet.keyDown_state[GameMIDlet.keyUp])
                        {
                            angle -= 10000;
                        }
                        else if (GameMIDlet.keyDown_state[GameMIDlet.keyDown])
                        {
                            angle += 10000;
                        }
                        else if (this.steering)
                        {
                            angle += steerStep;
                        }

                        // 61440 = 60 degrees
                        if ((abs(angle) > 360 * 1024)
                            || (abs(angle) < (60 * 1024)))
                        {
                            if (abs(angle) > 360 * 1024)
                            {
                                awardTrick(subState);
                            }

                            angle = 0;
                            subState = 0;
                        }
                        break;
                }

                // Update players height
                updateHeight();
                break;

            // Crouching before jump
            case 2:
                // A crouch builds velocity by 40 per update up to 5000, and left or right nudge
                // posX by 1000 (about one pixel). Releasing fire launches with -13000 * velocity:
                // at 5000 that is -65000000, and the parabola in updateHeight peaks after about
                // 648 ms, some 80300 units (78 pixels) above the take-off.
                velocity += 40;

                // Velocity limits
                if (velocity > 5000)
                {
                    velocity = 5000;
                }

                applyMotion();

                if (GameMIDlet.keyDown_state[leftKeyCode]) posX -= 1000;
                if (GameMIDlet.keyDown_state[rightKeyCode]) posX += 1000;

                // Jump on release
                if (!GameMIDlet.keyDown_state[GameMIDlet.keyFire])
                {
                    launch(-13000 * velocity);
                    break;
                }

                // Rolling off an edge while crouched becomes an unpowered fall, as in riding.
                if (isAirborne())
                {
                    setState(1);

                    jumpVelocity = 0;
                    jumpStartHeight = airHeight;
                    jumpStartTime = GameScreen.gameTime;
                }
                break;

            // Fallen
            case 3:
                // Force straight direction
                targetSpeed = MAX_SPEED_ROAD;
                // A fallen rider is turned to the road heading and slows by 50 per update. On a
                // level-defined slope (odd terrain segment) it gains 100, a net gain of 50, up to
                // 5000, so it keeps sliding; elsewhere it stands up and rides again once velocity
                // goes negative.
                speed = MAX_SPEED_ROAD;

                // Drastically limit the speed
                velocity -= 50;

                applyMotion();

                if ((segmentIndex(posY + airHeight) % 2) == 1)
                {
                    if (velocity < 5000)
                    {
                        velocity += 100;
                    }
                    else
                    {
                        velocity = 5000;
                    }
                }
                else if (velocity < 0)
                {
                    velocity = 0;

                    setState(0);
                }

                // Add sparkles
                if (velocity > 1000)
                {
                    // Sparkles are {x, y, start time} triples; one in four draws of randomUpTo(3)
                    // adds one.
                    final int[] sparkle = new int[3];

                    sparkle[0] = posX;
                    sparkle[1] = posY + groundHeight;
                    sparkle[2] = (int) GameScreen.gameTime;

                    if (randomUpTo(3) == 0)
                    {
                        sparkles.addElement(sparkle);
                    }
                }

                // Check if we don't touch the ground
                if (isAirborne())
                {
                    // Going airborne while fallen becomes a tumble (subState 4), which lands back
                    // in state 3.
                    setState(1);
                    subState = 4;

                    jumpVelocity = 0;
                    jumpStartHeight = airHeight;
                    jumpStartTime = GameScreen.gameTime;
                }
                break;

            // On a rail
            case 4:
                switch (subState)
                {
                    case 0: /* Approach the rail */
                    {
                        // During the approach, updateHeight moves the rider and applies the jump
                        // curve, but X is restored so the rail alignment below controls it. The
                        // rider is drawn toward the rail line by up to 3000 per update.
                        final int oldPosX = posX;
                        final int oldAirHeight = (groundHeight - airHeight);

                        // Update players height
                        updateHeight();

                        final int newAirHeight = (groundHeight - airHeight);

                        // Restore player X
                        posX = oldPosX;

                        // If we have left the rail turn to jump
                        final int index = traceShape(posX - shapeX,
                            posY - shapeY,
                            (byte[]) shapes.elementAt(shapeIndex),
                            shapeType);

                        // traceShape returns -1 when posY is before the rail start or past its
                        // end, and the rider falls back to the air state.
                        if (index == -1)
                        {
                            setState(1);
                            break;
                        }

                        // Adjust shift
                        posX = approach(posX,
                            shapeX + index,
                            3000);

                        // oldAirHeight and newAirHeight are heights above the ground. Once the
                        // rider is descending and under 15 * 1024, the grind begins with airHeight
                        // pinned 15 pixels above the ground.
                        if ((newAirHeight < oldAirHeight)
                            && (newAirHeight < 15 * 1024))
                        {
                            subState = 1;
                            airHeight = groundHeight - (15 * 1024);
                            angle = 0;

                            lastTrickTime = GameScreen.gameTime;
                            comboCount = 0;

                            this.message = GameMIDlet.gameTextsData[5];
                            this.messageUntil = GameScreen.gameTime + 2000;
                        }
                        break;
                    }

                    case 1: /* Grinding */
                    {
                        // The grind slides down the rail with velocity moving toward 3000 by 40
                        // per update. posY advances by velocity * cosScaled(46) >> 10, which is
                        // 2156 per update at 3000.
                        byte[] shape = (byte[]) shapes
                            .elementAt(this.shapeIndex);

                        // Segment under the player
                        final byte index = segmentAt(posY - shapeY,
                            shape,
                            shapeType);

                        // Update speed/velocity
                        targetSpeed = MAX_SPEED_ROAD;

                        velocity = approach(velocity, 3000, 40);

                        posY += (velocity
                            * cosScaled(targetSpeed >> 10)) >> 10;

                        // Change of segment pushes the balance
                        if (shape[lastIndex] != shape[index])
                        {
                            // When the segment kind under the rider changes, kinds 0 and 1 push
                            // spin by -1000 and kinds 2 and 3 by +1000. The raw right and left
                            // keys then add plus or minus 100, and spin accumulates into balance
                            // every update.
                            switch (shape[index])
                            {
                                case 0:
                                    spin -= 1000;
                                    break;

                                case 1:
                                    spin -= 1000;
                                    break;

                                case 2:
                                    spin += 1000;
                                    break;

                                case 3:
                                    spin += 1000;
                                    break;
                            }
                        }

                        // Check input
                        if (GameMIDlet.keyDown_state[GameMIDlet.keyRight])
                        {
                            spin += 100;
                        }
                        else if (GameMIDlet.keyDown_state[GameMIDlet.keyLeft])
                        {
                            spin -= 100;
                        }

                        // Update balance
                        balance += spin;

                        // Jump off the rail
                        if (GameMIDlet.keyDown_state[GameMIDlet.keyUp])
                        {
                            // Jumping off picks a heading from the balance: 0 above the 30720
                            // centre and 60000 otherwise. The rider then launches with -15000 *
                            // velocity.
                            speed = targetSpeed = (balance > (30 * 1024)) ? 0
                                : 60000;
                            launch(-15000 * velocity);
                            break;
                        }

                        // Check turn
                        if (wrap(angle, 90 * 1024) != 0)
                        {
                            // A turn in progress (angle not a multiple of 92160, that is 90
                            // degrees) eases to the next quarter by 15000 per update and stops
                            // there. The wrap turns 368640 into 0, and that is when a full turn
                            // pays a combo bonus. From angle 1000 the target is 92160, reached on
                            // the seventh step. During a turn, spin drifts 10 further toward the
                            // side the balance leans to.
                            int newAngle = (angle
                                / ((90 * 1024))
                                + 1)
                                * ((90 * 1024));

                            angle = wrap(approach(angle, newAngle, 15000),
                                360 * 1024);

                            // Check complete turn
                            if (angle == 0)
                            {
                                addComboBonus();
                            }

                            // Correct spin
                            spin += (balance > (30 * 1024)) ? 10
                                : -10;
                        }
                        else
                        {
                            // Fire nudges a resting angle by 1000, which makes it a non-multiple
                            // of 92160 and starts the next quarter turn.
                            if (GameMIDlet.keyDown_state[GameMIDlet.keyFire])
                            {
                                angle += 1000;

                                // Force angle to bound
                                angle = wrap(angle, 360 * 1024);
                            }
                        }

                        // Check balance
                        if ((balance < 0) || (balance > (60 * 1024)))
                        {
                            // Balance outside 0..61440 throws the rider off: heading 0 if it
                            // overflowed above 61440, 180 degrees if it fell below 0.
                            speed = targetSpeed = (balance > (30 * 1024)) ? 0
                                : (180 * 1024);
                            bail();
                        }
                        else
                        {
                            // Align to rail
                            final int index2 = traceShape(posX - shapeX,
                                posY - shapeY,
                                (byte[]) shapes.elementAt(shapeIndex),
                                shapeType);

                            // Past the rail's end the rider returns to riding, and setState sets
                            // holdInput for that change.
                            if (index2 == -1)
                            {
                                setState(0);
                            }
                            else
                            {
                                posX = shapeX + index2;
                            }
                        }

                        // lastIndex keeps this segment so the next update can detect a change of
                        // kind.
                        lastIndex = index;
                        break;
                    }
                }
                break;

            // Riding along a hill rail
            case 5:
            {
                // On a hill rail the rider speeds up by 40 per update to 5000 and follows the
                // shape, moving toward its X by up to 4000 per update. At the end, a rider who
                // entered from a crouch (subState 0) returns to crouching and can still jump,
                // while others fall.
                velocity += 40;

                // Limit speeds
                if (velocity > 5000)
                {
                    velocity = 5000;
                }

                // Fixed target speed
                targetSpeed = MAX_SPEED_ROAD;

                // Add axis speed
                posY += (velocity * cosScaled(targetSpeed >> 10)) >> 10;

                final int index = traceShape(posX - shapeX,
                    posY - shapeY,
                    (byte[]) shapes.elementAt(shapeIndex),
                    shapeType);

                if (index == -1)
                {
                    setState((subState == 0) ? 2
                        : 3);

                    break;
                }

                // Apply new trajectory
                posX = approach(posX, shapeX + index, 4000);
                break;
            }
        }

        // Add point trail
        if (state != 1 && state != 4
            && (((GameScreen.gameTime / 20) % 5) == 0))
        {
            // A trail point is recorded when gameTime / 20 is a multiple of 5, only off the air
            // and rail states. The trail keeps the latest 10 entries, counting the EMPTY_POINT
            // breaks.
            final int[] point =
            { posX, (posY + groundHeight) };

            trail.addElement(point);

            if (trail.size() > 10)
            {
                trail.removeElementAt(0);
            }
        }

        // Process objects
        checkObjects();
    }

    /**
     * Gets the angle according to the speed
     */
    public final int speedToAngle(int speed)
    {
        // Maps a heading to a pose value: up to the road heading it scales by 1956 / 1024, so
        // 47104 gives 89976. Above the road heading it climbs linearly to 180000 at
        // MAX_SPEED_DOWN; for example, 100352 gives 180000 - ((53248 / 104) * 90000 >> 10) =
        // 135000. Riding friction and the slow-riding velocity gain both read it.
        long angle;

        if (speed > MAX_SPEED_ROAD)
        {
            angle = ((180 * 1000) - ((((MAX_SPEED_DOWN - speed) / 104)
                * 90 * 1000) >>
                    10));
        }
        else
        {
            angle = 1956 * speed >> 10;
        }

        return (int) angle;
    }

    /**
     * Sets object's jump
     */
    public final void launch(int velocity)
    {
        // setState runs first, settling any pending bonus and clearing subState, before the jump
        // curve restarts from the current airHeight at the current time.
        setState(1);

        // Configure jump
        this.jumpVelocity = velocity;
        jumpStartHeight = airHeight;
        jumpStartTime = GameScreen.gameTime;
    }

    /**
     * Checks if object is in the air
     */
    public final boolean isAirborne()
    {
        // Compares airHeight with a fresh terrain offset under posY; a gap over 500 units (about
        // half a pixel) counts as airborne. Ramp riding moves airHeight off the terrain, so
        // onSurface, set by the previous checkObjects pass, keeps that from counting.
        return ((abs(airHeight - terrainOffset(posY)) > 500) && !onSurface);
    }

    /**
     * Updates player's height
     */
    public final void updateHeight()
    {
        // Calculate displacement
        applyMotion();

        // Update floor
        this.groundHeight = terrainOffset(posY);

        // y = y0 + (v*t + g*t^2) scaled down
        final long elapsed = GameScreen.gameTime - jumpStartTime;
        // With a negative jumpVelocity v the offset first falls, which lifts the rider because Y
        // grows downward. The 50176 gravity term turns the motion around at t = -v / 100352 ms,
        // about 648 ms for v = -65000000; the 64-bit elapsed keeps the products from overflowing.
        final long newHeight = jumpStartHeight + ((jumpVelocity * elapsed
            + 50176 * elapsed * elapsed) >> 18);

        airHeight = (int) newHeight;

        // Check if we are on the ground
        if (airHeight > this.groundHeight)
        {
            // Landing happens when the offset passes the ground. The trail gets a break marker so
            // paintTrail does not join points across the jump. A tumble, or a landing on a
            // level-defined slope (odd segment), leads to the fallen state; a plain jump rides on,
            // and a landing mid-trick falls. setState then banks the bonus only in the plain-jump
            // case.
            airHeight = this.groundHeight;

            // Add invalid point
            trail.addElement(EMPTY_POINT);

            if (subState == 4)
            {
                setState(3);
            }
            else if (((segmentIndex(posY + airHeight) % 2) == 1))
            {
                setState(3);
            }
            else
            {
                setState(subState == 0 ? 0
                    : 3);
            }

            // Add landing sparkles
            final int[] s1 = new int[3],
            s2 = new int[3],
            s3 = new int[3],
            s4 = new int[3];

            // Four landing sparkles are placed 4000 units (about 4 pixels) left and right of the
            // landing point and two 4000 below it, all stamped with the current time.
            s1[1] = s2[1] = posY + groundHeight;
            s3[1] = posY + groundHeight + 4000;
            s4[1] = posY + groundHeight + 4000;

            s1[0] = posX + 4000;
            s2[0] = posX - 4000;
            s3[0] = posX;
            s4[0] = posX;

            s1[2] = s2[2] = s3[2] = s4[2] = (int) GameScreen.gameTime;

            sparkles.addElement(s1);
            sparkles.addElement(s2);
            sparkles.addElement(s3);
            sparkles.addElement(s4);
        }
    }

    /**
     * Processes and updates object list
     */
    public final void checkObjects()
    {
        int otherObject;
        int objectType;
        int objectY;
        int objectX;
        int realGroundHeight;
        boolean crushing;

        // onSurface is cleared before the scan, so only a ramp touched in this pass sets it.
        this.onSurface = false;

        // Process objects ahead
        for (int i = nextObject; i < objects.length; i++)
        {
            // Object data
            // Type: 4 bits
            // Position Y: 16 bits
            // Position X: 4 bits (4-8) (in units of 12)
            // Data: 8 bits
            otherObject = objects[i];

            // For an X nibble of 10 and a Y of 100, the decoding below gives objectY = 100 * 1024
            // * 40 = 4096000 and objectX = 2 * 1024 * 12 + 34 * (4096000 / 35) = 24576 + 3978952 =
            // 4003528, that is 24 pixels right of the run centre.
            objectType = (0x0000000f & (otherObject >> 20));
            objectY = (0x0000ffff & otherObject) << 10;
            objectX = (0x0000000f & (otherObject >> 16)) - 8;
            objectX <<= 10;

            // Scale and adjust position X to the run
            objectY = objectY * 40;
            objectX = objectX * 12;
            objectX = objectX + baseHeight(objectY);

            final int data = (0x000000ff & (otherObject >> 24));

            // realGroundHeight is the rider's height above the ground, compared against each
            // object's height in inObjectBox.
            realGroundHeight = groundHeight - airHeight;
            crushing = false;

            switch (objectType)
            {
                case 0:
                    // Types 0, 1, 4 and 6 are obstacles: touching one knocks the rider down, and
                    // crushing then also bails the rider if velocity is 0.
                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        30 * 1024,
                        20 * 1024,
                        102 * 1024))
                    {
                        setState(3);
                        crushing = true;
                    }
                    break;

                case 1:
                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        24 * 1024,
                        20 * 1024,
                        12 * 1024))
                    {
                        setState(3);
                        crushing = true;
                    }
                    break;

                // Ramps
                case 2:
                case 3:
                {
                    int width, length, height;

                    // Type 2 ramps are 58 by 47 pixels and 30 high; type 3 ramps are 44 by 44 and
                    // 33 high.
                    if (objectType == 2)
                    {
                        width = 58 * 1024;
                        length = 47 * 1024;
                        height = 30 * 1024;
                    }
                    else
                    {
                        width = 44 * 1024;
                        length = 44 * 1024;
                        height = 33 * 1024;
                    }

                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        width,
                        length,
                        height))
                    {
                        // Near the ramp end: jump
                        if (((objectY + (length >> 1)) - posY < 10000)
                            && ((this.state == 0) || (this.state == 2)))
                        {
                            // Within 10000 units of the ramp's far end, a riding or crouching
                            // rider launches with -30000 * velocity, more than twice the crouch
                            // jump's factor.
                            setState(1);
                            targetSpeed = MAX_SPEED_ROAD;
                            speed = MAX_SPEED_ROAD;

                            jumpVelocity = velocity * -30000;
                            jumpStartHeight = airHeight;
                            jumpStartTime = GameScreen.gameTime;
                        }
                        else
                        {
                            // relativeX maps the rider's Y across the ramp onto 0..30720 (15360 at
                            // the ramp's Y), and that value is subtracted from the ground offset
                            // at the ramp to give the ramp surface. A rider more than 5000 below
                            // that surface has hit the side and tumbles. Otherwise the rider is
                            // lifted onto the surface, pointed along the run and pushed by 50.
                            int rampHeight = relativeX(posY,
                                objectY,
                                MAX_SPEED_ROAD);

                            // Real ramp height
                            rampHeight = terrainOffset(objectY)
                                - rampHeight;

                            // Hit the ramp side from below
                            if ((airHeight - rampHeight) > 5000)
                            {
                                setState(1);
                                subState = 4;
                                jumpVelocity = -20000 * velocity;
                                jumpStartHeight = airHeight;
                                jumpStartTime = GameScreen.gameTime;
                            }
                            // Ride on the ramp
                            else
                            {
                                if (rampHeight < airHeight)
                                {
                                    airHeight = rampHeight;
                                }

                                targetSpeed = MAX_SPEED_ROAD;
                                speed = MAX_SPEED_ROAD;

                                onSurface = true;

                                velocity += 50;
                            }
                        }
                    }
                    break;
                }

                case 4:
                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        36 * 1024,
                        20 * 1024,
                        39 * 1024))
                    {
                        setState(3);
                        crushing = true;
                    }
                    break;

                case 5:
                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        50 * 1024,
                        60 * 1024,
                        10 * 1024))
                    {
                        // Type 5 throws the rider into a tumble with -10000 * velocity.
                        setState(1);
                        subState = 4;
                        jumpVelocity = -10000 * velocity;
                        jumpStartHeight = airHeight;
                        jumpStartTime = GameScreen.gameTime;

                        crushing = true;
                    }
                    break;

                case 6:
                    if (inObjectBox(
                        posX,
                        posY,
                        realGroundHeight,
                        objectX,
                        objectY,
                        24 * 1024,
                        10 * 1024,
                        56 * 1024))
                    {
                        setState(3);
                        crushing = true;
                    }
                    break;

                // Zeta
                case 7:
                    // Zetas count only in zeta runs. Taking one sets its data byte to 1 so it
                    // counts once, decrements coinCount and shows the remaining count. The box is
                    // 50000 units wide and 1000 pixels high, so height hardly limits it.
                    if (hasFlag(0x08)
                        && inObjectBox(
                            posX,
                            posY,
                            realGroundHeight,
                            objectX,
                            objectY,
                            50 * 1000,
                            10 * 1024,
                            1000 * 1024)
                        && (data == 0))
                    {
                        this.message = "" + (--this.coinCount);
                        this.messageUntil = GameScreen.gameTime + 2000;

                        // Mark zeta as achieved
                        objects[i] = 0x1000000 | (0xffffff & objects[i]);
                    }
                    break;

                // Coin
                case 8:
                    // Taking a coin sets its data byte from 0 to 1, so it is not taken again.
                    // paintLayer then grows that byte each frame to animate the coin flying off.
                    if (hasFlag(0x02)
                        && inObjectBox(
                            posX,
                            posY,
                            realGroundHeight,
                            objectX,
                            objectY,
                            30 * 1024,
                            20 * 1024,
                            102 * 1024)
                        && (data == 0))
                    {
                        // Mark object
                        objects[i] = 0x1000000 | (0xffffff & objects[i]);

                        // Increment coins
                        coinsTaken++;

                        // Give points
                        score += 10;
                    }
                    break;

                case 10:
                case 11:
                case 12:
                    // Jump and slide rails (types 10 to 12) decide in hitsShape whether the rider
                    // grinds or crashes.
                    crushing = hitsShape(
                        i,
                        objectX,
                        objectY,
                        data);

                    break;

                // Hill rail
                case 13:
                {
                    realGroundHeight = groundHeight - airHeight;

                    // Near the ground (under 7.5 pixels) there are two cases. Within 5000 of the
                    // rail's start and 15872 units (15.5 pixels) across, the rider mounts the hill
                    // rail: from a crouch with subState 0 and a 500 bonus, otherwise with subState
                    // 1, which is set after setState because setState clears it. Farther along,
                    // touching the side knocks the rider off, heading 180 degrees from the left or
                    // 0 from the right. Higher up, the rail is handled as a jump rail.
                    final int hit = traceShape(posX - objectX,
                        posY - objectY,
                        (byte[]) shapes.elementAt(data),
                        objectType);

                    final int distX = abs(posX - (hit + objectX));

                    if (hit != -1)
                    {
                        if (realGroundHeight < 7680)
                        {
                            // At the start of the rail
                            if (abs(posY - objectY) < 5000)
                            {
                                if ((distX < 31 * 512) && (this.state != 5))
                                {
                                    shapeIndex = data;
                                    shapeType = objectType;
                                    shapeX = objectX;
                                    shapeY = objectY;
                                    subState = 0;

                                    if (this.state == 2)
                                    {
                                        setState(5);
                                        subState = 0;
                                        addHitBonus();
                                        break;
                                    }

                                    setState(5);
                                    subState = 1;
                                }
                                break;
                            }

                            // Hits rail side
                            if ((distX < 31 * 512)
                                && !isSliding()
                                && (this.state != 5))
                            {
                                speed = targetSpeed = ((posX < hit
                                    + objectX)
                                    ? 180
                                    : 0) << 10;
                                velocity = 2000;
                                bail();
                            }
                            break;
                        }

                        hitsShape(i, objectX, objectY, data);
                    }
                    break;
                }

                // Finish line
                case 14:
                    // Passing the finish line's Y ends the run; finish ignores any later calls.
                    if (posY > objectY)
                    {
                        finish();
                    }
                    break;
            }

            if (crushing && (velocity == 0))
            {
                // An obstacle hit at a standstill still throws the rider: heading 0 if it was
                // under 90 degrees, otherwise 180, with velocity 3000.
                speed = (speed < (90 * 1024)) ? 0
                    : (180 * 1024);

                velocity = 3000;
                bail();
            }

            // Object below the visible area
            if ((objectY) > this.cameraY
                + ((ScreenConfig.height + 100) << 10))
            {
                // The scan stops after the first object more than 100 pixels below the screen, so
                // objects must be stored in increasing Y for later ones to be reached.
                break;
            }
        }
    }

    /**
     * Checks collision against jump rail
     */
    public final boolean hitsShape(
        final int i,
        final int objectX,
        final int objectY,
        final int data)
    {
        boolean crushing = false;
        int realGroundHeight = groundHeight - airHeight;
        int hit;

        // The type is re-read from objects[i] to choose the shapeDx/shapeDy row. hit is the rail's
        // X at the rider's Y relative to objectX, or -1 when the rider's Y is outside the rail.
        final int objectType = (0x0000000f & (objects[i] >> 20));
        hit = traceShape(posX - objectX,
            posY - objectY,
            (byte[]) shapes.elementAt(data),
            objectType);

        // Check absolute distance
        final int distX = abs(posX - hit - objectX);

        // No hit shape => return
        if (hit == -1)
        {
            return false;
        }

        // Crashing into the rail
        if ((realGroundHeight < 13360) && (distX < 3000)
            && (this.state != 4))
        {
            // Below 13360 units and within 3000 across, the rider has ridden into the rail: it
            // bails, and the caller sees crushing.
            crushing = true;
            bail();
        }
        else if (((this.state != 4) && (realGroundHeight <= 15 * 1024))
            && (hit != -1))
        {
            // Within reach (15 pixels up, under 40000 units across), a clean airborne rider lands
            // and starts sliding unless just thrown off a rail (crashing). A rider mid-trick
            // crashes and loses the jump bonus. A grounded rider is hopped onto the rail only when
            // brakeAllowed is set.
            if (!isSliding() && (distX < 200 * 200))
            {
                // Landing on the rail from a jump
                if ((this.state == 1)
                    && (realGroundHeight < 30 * 1024)
                    && (distX < 30000))
                {
                    if (subState == 0)
                    {
                        if (!crashing)
                        {
                            beginSlide(data,
                                objectType,
                                objectX,
                                objectY);
                        }

                        crushing = false;
                    }
                    else
                    {
                        crushing = true;
                        settleBonus(false);
                        bail();
                    }
                }
                else if ((this.state != 4) && (this.brakeAllowed))
                {
                    // Jump onto the rail
                    jumpVelocity = -40000000;
                    jumpStartHeight = airHeight;
                    jumpStartTime = GameScreen.gameTime;

                    beginSlide(data,
                        objectType,
                        objectX,
                        objectY);

                    crushing = false;
                }
            }
        }
        else
        {
            crushing = false;
        }

        return crushing;
    }

    /**
     * Start sliding
     */
    public final void beginSlide(
        int shapeIndex,
        int shapeType,
        int shapeX,
        int shapeY)
    {
        // The four fields are stored before setState(4), so the rail code finds its shape on the
        // next update; setState leaves subState at 0, the approach phase.
        this.shapeIndex = shapeIndex;
        this.shapeType = shapeType;
        this.shapeX = shapeX;
        this.shapeY = shapeY;

        setState(4);
    }

    /**
     * Checks if the player is fallen or tumbling
     */
    public final boolean isSliding()
    {
        // Fallen or tumbling riders cannot mount rails and are not knocked by rail sides.
        return ((state == 3)
            || ((state == 1) && (subState == 4)));
    }

    /**
     * Throws the player off into a tumble
     */
    public final void bail()
    {
        // setState comes first because it clears subState. Then subState 4 marks the tumble, and a
        // hop of -10000 * velocity starts it; at velocity 3000 that is -30000000.
        setState(1);

        subState = 4;

        jumpVelocity = -10000 * velocity;
        jumpStartHeight = airHeight;
        jumpStartTime = GameScreen.gameTime;
    }

    /**
     * Returns true if player is within objects bounds
     */
    public final boolean inObjectBox(final int posX,
        final int posY,
        final int height,
        final int objectX,
        final int objectY,
        final int objectWidth,
        final int objectLength,
        final int objectHeight)
    {
        int off, offX, lineX;

        // Check Y
        if (abs(posY - objectY) > objectLength >> 1)
        {
            return false;
        }

        // Check X
        off = (posY - objectY);
        // The X test follows the default slope: the object's X is shifted 34 per 35 units of Y
        // between rider and object, so the box is a parallelogram along the run. A posY 3500 units
        // past objectY moves lineX by 34 * 100 = 3400. height is the height above the ground, and
        // a rider above objectHeight clears the object.
        off = off / TERRAIN_STEP[TERRAIN_DELTA_Y];

        offX = TERRAIN_STEP[TERRAIN_DELTA_X] * off;

        lineX = objectX + offX;

        if (abs(posX - lineX) > objectWidth >> 1)
        {
            return false;
        }

        // Check height
        if (height > objectHeight)
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the relative X coordinate into another coordinate system (0 - max)
     */
    public final int relativeX(
        final int x,
        final int offset,
        final int range)
    {
        final int k = 30 * 1024;

        // Maps x linearly from the window offset plus or minus range / 2 onto 0..30720; an x equal
        // to offset gives (range / 2) * 30720 / range = 15360.
        return (((x - (offset - (range >> 1))) * k) / range);
    }

    /**
     * Sets object state
     */
    public final void setState(int newState)
    {
        // Order matters here: the transition hooks read the old state and subState before both are
        // overwritten at the end.
        if (this.state == 4 && newState == 0)
        {
            this.holdInput = true;
        }

        if (this.state == 4 && newState == 1)
        {
            // Leaving a rail into the air sets crashing, which stops hitsShape from starting a new
            // slide until the next state change; it also sets holdInput.
            this.crashing = true;
            this.holdInput = true;
        }
        else
        {
            this.crashing = false;
        }

        // Leaving a grind
        if (this.state == 4 && subState == 1)
        {
            // Leaving a grind pays a combo bonus, and the message is then switched from the combo
            // text to the grind text.
            addComboBonus();

            this.messageUntil = GameScreen.gameTime + 2000;

            this.message = GameMIDlet.gameTextsData[5];
        }

        // Add score when a jump ends
        if (this.state == 1)
        {
            // Leaving the air banks the bonus only for a plain jump (subState 0) that goes to a
            // state other than airborne or fallen; any other exit from the air discards it.
            settleBonus((subState == 0) && (newState != 1)
                && (newState != 3));
        }

        if (this.state == 5 && subState == 0)
        {
            // Leaving a hill rail entered from a crouch banks its bonus, including the 500 from
            // addHitBonus.
            settleBonus(true);
        }

        // Update state
        this.state = newState;
        this.angle = 0;
        this.subState = 0;
        // Every state starts with the balance in the middle of 0..61440 and a random spin in
        // -800..800.
        this.balance = (30 * 1024);
        this.spin = randomUpTo(1600) - 800;
        this.lastIndex = 0;
    }

    /**
     * Adds increment to the speed
     */
    public final void addSpeed(final int increment)
    {
        speed += increment;
    }

    /**
     * Displace object
     */
    public final void applyMotion()
    {
        // Calculate motion
        posX += (velocity * sinScaled(targetSpeed >> 10)) >> 10;
        // With velocity v and heading h degrees, X moves v * sinScaled(h) >> 10 and Y moves v *
        // cosScaled(h) >> 10; at 46 degrees and v = 1000 that is 694 across and 718 down.
        posY += (velocity * cosScaled(targetSpeed >> 10)) >> 10;

        // Update target speed to speed
        if ((speed > 10000)
            && (speed < 92160)
            && !this.speedLocked)
        {
            // Inside 10000..92160 the heading follows speed at once. Outside that band targetSpeed
            // eases toward speed by 2000 per update, and speedLocked stays set until both rest on
            // the road heading, so the easing continues even after speed comes back into the band.
            targetSpeed = speed;
        }
        else
        {
            targetSpeed = approach(targetSpeed,
                speed,
                2000);

            if ((targetSpeed == speed)
                && (speed == MAX_SPEED_ROAD))
            {
                this.speedLocked = false;
            }
            else
            {
                this.speedLocked = true;
            }
        }

        // While locked at either heading limit, side sparkles are added in one of four updates.
        if (this.speedLocked && (speed == MAX_SPEED_DOWN
            || speed == 5 * 1024))
        {
            // Add side sparkles
            final int[] sparkle = new int[3];

            sparkle[0] = posX;
            sparkle[1] = posY + groundHeight;
            sparkle[2] = (int) GameScreen.gameTime;

            if (randomUpTo(3) == 0)
            {
                sparkles.addElement(sparkle);
            }
        }

        // Check X limits
        int distX = baseHeight(posY);

        // The rider is kept within 102400 units (100 pixels) of the run centre. Past centre +
        // 52400 the heading is raised to at least a value growing from 0 to 47104 toward the right
        // edge; at centre + 77400 that is 25000 * 47104 / 50000 = 23552. Past centre - 2400 the
        // heading is capped at a value falling from 153600 to 47104 toward the left edge.
        if (posX > distX + 52400)
        {
            if (posX > distX + 102400)
            {
                posX = distX + 102400;
            }

            long newSpeed = (posX - (distX + 102400 - 50000)) * 47104L / 50000L;

            if (speed <= newSpeed)
            {
                speed = (int) newSpeed;
            }
        }
        else if (posX < distX - 102400 + 100000)
        {
            if (posX < distX - 102400)
            {
                posX = distX - 102400;
            }

            long newSpeed = 153600L - 106496L * (distX - 102400 + 100000 - posX) / 100000L;

            if (speed >= newSpeed)
            {
                speed = (int) newSpeed;
            }
        }

        // Friction while riding
        if (state == 0)
        {
            // Riding loses up to 40 per update, more the further the pose value is from 90000. At
            // the road heading the loss is 0, and at 5 * 1024 it is |90000 - 9780| * 40 / 90000 =
            // 35.
            velocity -= (abs(90000 - speedToAngle(speed)) * 40 / 90000);

            if (velocity < 0)
            {
                velocity = 0;
            }
        }
    }

    /**
     * Paints objects
     */
    public final void paintObjects(Graphics g)
    {
        int bx, by, i;

        int k, l;

        // Draw shadow on flight
        if (state == 1)
        {
            g.setColor(0xffAAAAAA);
            // In the air, a shadow of five circles lies on the ground under the rider. Radius i
            // drops by one per 40000 units of height, from 4 on the ground to 2 at 80000. The
            // circles are spaced along -46 degrees, or along the turn angle in subState 2.
            i = 4 - ((groundHeight - airHeight) / 40000);

            for (int k1 = -(3); k1 < 2; k1++)
            {
                int ptr = (subState == 2) ? ((-angle + MAX_SPEED_ROAD) >> 10)
                    : -MAX_SPEED_ROAD >> 10;

                l = (int) (((i * k1 * sinScaled(ptr)) >> 10));
                final int t = (int) (((i * k1 * cosScaled(ptr)) >> 10));

                g.fillArc(screenX(posX) + l,
                    screenY(posY + groundHeight) + t,
                    i << 1,
                    i << 1,
                    0,
                    360);
            }
        }

        // Draw object
        bx = screenX(posX);
        by = screenY(posY + airHeight);

        switch (state)
        {
            case 0:
                if (onSurface)
                {
                    GameMIDlet.mapper360.drawFrame(
                        g,
                        6,
                        bx,
                        by);
                }
                else
                {
                    // The index is speed / 20 >> 10, which is 0..7 for headings up to 153600: the
                    // road heading 47104 gives 2, and 153600 gives 7, frame 5.
                    GameMIDlet.zigZagMapper.drawFrame(
                        g,
                        FRAME_RUN[((speed / 20) >> 10)],
                        bx,
                        by);
                }
                break;

            case 1:
                switch (subState)
                {
                    // Normal jump
                    case 0:
                        final int airFrame = (int) (GameScreen.gameTime - jumpStartTime);

                        // jumpVelocity + 2 * 50176 * t is the slope of the height curve; within
                        // 30000000 of zero, near the peak, frame 2 is drawn.
                        if ((abs(jumpVelocity + ((50176 * airFrame) << 1))
                            < 30000000))
                        {
                            GameMIDlet.saltoMapper.drawFrame(
                                g,
                                2,
                                bx,
                                by);
                        }
                        else
                        {
                            GameMIDlet.saltoMapper.drawFrame(
                                g,
                                1,
                                bx,
                                by);
                        }
                        break;

                    case 1:
                        int frameOffset = 2;

                        // subState 1 shows frame 3 through the middle of the spin, for angles
                        // between 80000 and 280000.
                        if (angle > 80000 && angle < 280000)
                        {
                            frameOffset = 3;
                        }

                        GameMIDlet.saltoMapper.drawFrame(
                            g,
                            frameOffset,
                            bx,
                            by);
                        break;

                    case 2:
                        // The wrapped angle divided by 61440 gives 0..5, one FRAME_AIR entry per
                        // 60 degrees; subState 3 divides by 73728 instead, for FRAME_SPIN indexes
                        // 0..4.
                        k = wrap(angle,
                            360 * 1024);

                        GameMIDlet.mapper360.drawFrame(
                            g,
                            FRAME_AIR[k / (360 * 1024 / 6)],
                            bx,
                            by);
                        break;

                    case 3:
                        k = wrap(angle, 360 * 1024) / (360 * 1024 / 5);

                        GameMIDlet.mortalMapper.drawFrame(
                            g,
                            FRAME_SPIN[k],
                            bx,
                            by);
                        break;

                    // Tumbling
                    case 4:
                        GameMIDlet.mortalMapper.drawFrame(
                            g,
                            5,
                            bx,
                            by);
                        break;
                }
                break;

            case 2:
                if (onSurface)
                {
                    GameMIDlet.mapper360.drawFrame(
                        g,
                        6,
                        bx,
                        by);
                }
                else
                {
                    GameMIDlet.saltoMapper.drawFrame(
                        g,
                        0,
                        bx,
                        by);
                }
                break;

            case 3:
                GameMIDlet.mortalMapper.drawFrame(
                    g,
                    5,
                    bx,
                    by);
                break;

            case 4:
                switch (subState)
                {
                    case 0:
                        GameMIDlet.zigZagMapper.drawFrame(
                            g,
                            FRAME_RUN[(speed / 20) >> 10],
                            bx,
                            by);
                        break;

                    case 1:
                        GameMIDlet.mapper360.drawFrame(
                            g,
                            FRAME_AIR[(angle) / (360 * 1024 / 6)],
                            bx,
                            by);
                        break;
                }
                break;

            case 5:
                switch (subState)
                {
                    case 0:
                        GameMIDlet.saltoMapper.drawFrame(
                            g,
                            0,
                            bx,
                            by);
                        break;

                    case 1:
                        GameMIDlet.mortalMapper.drawFrame(
                            g,
                            5,
                            bx,
                            by);
                        break;
                }
                break;
        }

        // Draw sparkles, removing finished ones
        for (i = 0; i < sparkles.size(); )
        {
            // drawAtTime returns false once a sparkle's animation has run out. The sparkle is
            // removed and i is not advanced, since the next one moves into its slot.
            int[] sparkle = (int[]) sparkles.elementAt(i);

            bx = screenX(sparkle[0]);
            by = screenY(sparkle[1]);

            if (!GameMIDlet.estelaMapper.drawAtTime(
                g,
                (long) ((int) GameScreen.gameTime - sparkle[2]),
                bx,
                by))
            {
                sparkles.removeElementAt(i);
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * Paints the trail left by object
     */
    public final void paintTrail(Graphics g)
    {
        int[] currPoint;
        int[] nextPoint;

        // Consecutive points are joined by two lines, 4 pixels above and below. EMPTY_POINT is
        // compared by reference, so only the shared instance added on landing breaks the trail.
        for (int i = 0; i < trail.size() - 1; i++)
        {
            currPoint = (int[]) trail.elementAt(i);
            nextPoint = (int[]) trail.elementAt(i + 1);

            // If contiguous point
            if ((currPoint != EMPTY_POINT) && (nextPoint != EMPTY_POINT))
            {
                // Paints top of trail
                g.setColor(0xff959fad);
                g.drawLine(screenX(currPoint[0]),
                    screenY(currPoint[1])
                        - (1 * 4),
                    screenX(nextPoint[0]),
                    screenY(nextPoint[1])
                        - (1 * 4));

                // Paint bottom of trail
                g.setColor(0xFFFFFFFF);
                g.drawLine(screenX(currPoint[0]),
                    screenY(currPoint[1])
                        + (1 * 4),
                    screenX(nextPoint[0]),
                    screenY(nextPoint[1])
                        + (1 * 4));
            }
        }
    }

    /**
     * Loads the shapes, objects and terrain of a level
     */
    public final void loadLevel(byte[] data)
    {
        // Reads, big-endian, a 2-byte shape count with each shape as a length byte and that many
        // segment kinds, then a 2-byte object count with 4 bytes per object, then a 2-byte segment
        // count with 12 bytes per segment. Shapes and terrain points are appended, so reset must
        // have cleared the lists and added the start point first.
        int i, pos, prevX, prevY, deltaX, deltaY, side;
        byte[] shape;
        short numObjects;
        int[] prevPoint;

        System.gc();

        pos = 0;

        this.coinCount = 0;

        // Read number of shapes
        short numberShapes = (short) (((0x000000ff & data[pos])) << 8
            | (0x000000ff & data[pos + 1]));

        pos += 2;

        for (int shapeIndex = 0; shapeIndex < numberShapes;
            shapeIndex++)
        {
            // Every shape byte must be 0..3, since it indexes a column of shapeDx and shapeDy.
            shape = new byte[data[pos++]];

            // Fill types of shape
            for (i = 0; i < shape.length; i++)
            {
                shape[i] = data[pos++];
            }

            this.shapes.addElement(shape);
        }

        int coinNumber = 0;
        // zeta starts at 1, so it is 2 at the first zeta. zeta % 3 above difficulty retypes the
        // object to 9 (hidden) and does not count it.
        int zeta = 1;

        // Read number of objects
        numObjects = (short) (((0x000000ff & data[pos])) << 8
            | (0x000000ff & data[pos + 1]));

        // One extra slot for the finish line
        this.objects = new int[numObjects + 1];

        // The last slot later receives the finish line: type 14, X nibble 8 (the run centre) and
        // the last object's Y plus 5, that is 200 pixels further down. It reads objects[length -
        // 2], so the level needs at least one object.
        pos += 2;

        for (i = 0; i < numObjects; i++)
        {
            this.objects[i] = packBytes(data[pos], data[pos
                + 1], data[pos
                + 2], data[pos
                + 3]);

            int type = (0x0000000f & (this.objects[i] >> 20));

            if (type == 8)
            {
                coinNumber++;
            }
            else if (type == 7)
            {
                // With difficulty 0, successive zetas give zeta % 3 values of 2, 0, 1, 2, 0, 1,
                // and so on, so only every third zeta, starting with the second, stays. Difficulty
                // 1 keeps two of every three and difficulty 2 keeps all. Hidden zetas get type 9
                // in bits 20-23, and the rest of the word is kept.
                zeta++;

                // Hide zetas above the difficulty level
                if ((zeta % 3) > GameMIDlet.difficulty)
                {
                    this.objects[i] = 0x900000 | (~0xf00000
                        & this.objects[i]);
                }
                else
                {
                    this.coinCount++;
                }
            }

            pos += 4;
        }

        // Finish line object after the last one
        this.objects[this.objects.length - 1] = 0xe80000
            | (~0xff0000 & (this.objects[this.objects.length - 2] + 5));

        // Start at first object
        nextObject = 0;

        // Read number of road segments
        short segments = (short) (((0x000000ff & data[pos]) << 8)
            | (0x000000ff & data[pos + 1]));
        pos += 2;

        // Build run
        for (i = 0; i < segments; i++)
        {
            // Read segment values
            side = (packBytes(data[pos],
                data[pos + 1],
                data[pos + 2],
                data[pos + 3]) * 40)
                << 10;

            // side is a segment's start Y from the data, scaled by 40 pixels, pushed down by the
            // terrain offset built so far.
            side += terrainOffset(side);

            deltaX = ((packBytes(data[pos + 4],
                data[pos + 5],
                data[pos + 6],
                data[pos + 7])) << 10);

            deltaY = packBytes(data[pos + 8],
                data[pos + 9],
                data[pos + 10],
                data[pos + 11]);

            // cosScaled(0) is 0 and the right point divides by cosScaled(deltaY), so a zero angle
            // is bumped to 1 degree.
            if (deltaY == 0)
            {
                deltaY = 1;
            }

            // Align to the grid
            final int width = 35 * 1024;

            // Both values round up to the next multiple of 35 * 1024, and an exact multiple also
            // moves up one step. The start then moves 9 pixels down and the length gets 9 pixels
            // shorter. A side of 100000 becomes 107520 + 9216 = 116736.
            side = (side / width + 1) * width;
            deltaX = (deltaX / width + 1) * width;

            side += 9 * 1024;
            deltaX -= 9 * 1024;

            // Read previous point
            prevPoint = (int[]) terrain.elementAt(terrain
                .size()
                - 1);

            prevX = prevPoint[0];
            prevY = prevPoint[1];

            // Follow the default slope down to the segment
            int l = (side - prevY);
            // The left point continues the default slope from the previous point down to side, 34
            // across per 35 down.
            l = l / TERRAIN_STEP[TERRAIN_DELTA_Y];

            prevX += TERRAIN_STEP[TERRAIN_DELTA_X] * l;

            // Add left point
            final int[] lpoint =
            { prevX, side };

            terrain.addElement(lpoint);

            // Add right point
            int rightSide = (int) (deltaX * sinScaled(deltaY)
                / cosScaled(deltaY));

            // The right point lies deltaX further down and deltaX * sinScaled(deltaY) /
            // cosScaled(deltaY) across, so deltaY sets the segment's angle in degrees.
            final int[] rpoint =
            { prevX + rightSide, side + deltaX };

            terrain.addElement(rpoint);

            pos += 12;
        }

        // Add far end point
        final int[] last = (int[]) terrain.lastElement();
        // A closing default-slope point far down the run at Y 1073741823 means positions past the
        // last segment still lie between two terrain points.
        int ye = (1073741823 - last[TERRAIN_MIN_Y])
            / TERRAIN_STEP[TERRAIN_DELTA_Y];

        final int[] lpoint =
        { last[TERRAIN_MIN_X] + TERRAIN_STEP[TERRAIN_DELTA_X] * ye, 1073741823 };

        terrain.addElement(lpoint);

        // Initialize level goals
        int track = GameMIDlet.currentLevel / 4;

        // Set time limit
        this.timeLeft = GameScreen.levelTargets[track][1]
            * GameScreen.timeFactors[GameMIDlet.difficulty]
            / 100;

        // Set score goal
        this.scoreGoal = GameScreen.levelTargets[track][0]
            * GameScreen.scoreFactors[GameMIDlet.difficulty]
            / 100;

        // Set coins goal
        this.coinGoal = coinNumber
            * GameScreen.coinFactors[GameMIDlet.difficulty]
            / 100;

        // First track on the first difficulty has a goal fixed at 1000
        if ((track == 0) && (GameMIDlet.difficulty == 0))
        {
            this.scoreGoal = 1000;
        }
    }

    /**
     * Updates lists of objects on the screen
     */
    public final void collectObjects()
    {
        // Rebuilds both layer lists from nextObject, stopping at the first object, ground offset
        // included, more than 100 pixels below the screen.
        int realGroundHeight, i, limitX, limitZ, objectType, objectY, objectX, data, k;

        foreground.removeAllElements();
        background.removeAllElements();

        for (i = nextObject; i < objects.length; i++)
        {
            // Object data
            // Type: 4 bits
            // Position Y: 16 bits
            // Position X: 4 bits (4-8) (in units of 12)
            // Data: 8 bits
            objectType = (0x0000000f & (objects[i] >> 20));
            objectY = (0x0000ffff & objects[i]) << 10;
            objectX = (0x0000000f & (objects[i] >> 16)) - 8;
            objectX <<= 10;

            // Scale and adjust position X to the run
            objectY = objectY * 40;
            objectX = objectX * 12;
            objectX += baseHeight(objectY);
            limitX = terrainOffset(objectY);

            data = (0x000000ff & (objects[i] >> 24));

            if ((objectY + limitX) > this.cameraY
                + ((ScreenConfig.height + 100) << 10))
            {
                break;
            }

            // Add to correct list
            switch (objectType)
            {
                case 0:
                case 4:
                case 6:
                case 7:
                case 8:
                    // Small objects go behind the rider once the rider has passed their Y.
                    if (objectY < posY)
                    {
                        background.addElement(new Integer(i));
                    }
                    else
                    {
                        foreground.addElement(new Integer(i));
                    }
                    break;

                case 1:
                case 5:
                case 9:
                case 14:
                    // Types 1, 5, 9 and 14 are drawn behind the rider in every case.
                    background.addElement(new Integer(i));
                    break;

                // Ramps
                case 2:
                case 3:
                {
                    // A ramp is drawn in front only when the rider is more than half the ramp's
                    // width to the right of its slope-shifted X.
                    k = (posY - objectY);
                    k = k / TERRAIN_STEP[TERRAIN_DELTA_Y];

                    limitZ = objectX + TERRAIN_STEP[TERRAIN_DELTA_X] * k;

                    // Ramp width
                    int tmp = (objectType == 2)
                        ? (58 * 1024)
                        : (44 * 1024);

                    if ((posX - limitZ) > (tmp >> 1))
                    {
                        foreground.addElement(new Integer(i));
                    }
                    else
                    {
                        background.addElement(new Integer(i));
                    }
                    break;
                }

                // Jump/slide rail
                case 10:
                case 11:
                case 12:
                    // A jump rail covers the rider when the rider is right of the rail's X at this
                    // Y and low, under 15 pixels up.
                    k = traceShape(posX - objectX,
                        posY - objectY,
                        (byte[]) shapes.elementAt(data),
                        objectType);

                    k += objectX;

                    if ((posX > k) && ((groundHeight - airHeight) < (15 * 1024)))
                    {
                        foreground.addElement(new Integer(i));
                    }
                    else
                    {
                        background.addElement(new Integer(i));
                    }
                    break;

                // Hill rail
                case 13:
                    realGroundHeight = groundHeight - airHeight;

                    // markPoint true skips traceShapeChecked's exit for a Y above the rail start,
                    // so the first segment is extended and the hill rail can be layered before the
                    // rider reaches it. Every collected hill rail also records an end marker.
                    k = traceShapeChecked(posX - objectX,
                        posY - objectY,
                        (byte[]) shapes.elementAt(data),
                        13,
                        true);

                    k += objectX;

                    if (realGroundHeight < (15 * 1024))
                    {
                        if ((k - posX) > 31 * 512)
                        {
                            background.addElement(new Integer(i));
                        }
                        else
                        {
                            foreground.addElement(new Integer(i));
                        }
                    }
                    else
                    {
                        background.addElement(new Integer(i));
                    }

                    addMarker(objectX,
                        objectY,
                        (byte[]) shapes.elementAt(data));
                    break;
            }
        }
    }

    /**
     * Paints objects of list
     */
    public final void paintLayer(
        Graphics g,
        int layer)
    {
        int ref, objectType, objectY, objectX;

        ref = 0;

        // Selects which list to paint
        Vector list = (layer == 0) ? background
            : foreground;

        // Draw registered objects
        for (int j = 0; j < list.size(); j++)
        {
            // ref indexes objects. Decoding matches checkObjects except that Y also gets the
            // terrain offset, so objects are drawn on the ground line.
            ref = ((Integer) list.elementAt(j)).intValue();

            // Object data
            // Type: 4 bits
            // Position Y: 16 bits
            // Position X: 4 bits (4-8) (in units of 12)
            // Data: 8 bits
            objectType = (0x0000000f & (objects[ref] >> 20));
            objectY = (0x0000ffff & objects[ref]) << 10;
            objectX = (0x0000000f & (objects[ref] >> 16)) - 8;
            objectX <<= 10;

            // Scale and adjust position X to the run
            objectY = objectY * 40;
            objectX = objectX * 12;
            objectX = objectX + baseHeight(objectY);

            // Account for terrain offset
            final int delta = terrainOffset(objectY);

            objectY += delta;

            int data = (0x000000ff & (objects[ref] >> 24));

            FrameAnimation mapper;
            int frame;

            // Rails 10 to 13 are drawn by paintShape. A rail that has scrolled fully above the
            // screen advances nextObject only when it is the first pending object, so the window
            // start moves in index order.
            if ((objectType >= 10) && (objectType < 14))
            {
                if (!paintShape(g, objectType, data, objectX, objectY))
                {
                    if (ref == nextObject)
                    {
                        nextObject++;
                    }
                }

                continue;
            }
            else
            {
                switch (objectType)
                {
                    case 0:
                    case 1:
                        mapper = GameMIDlet.obstaclesMapper;
                        frame = objectType;
                        break;

                    // Ramp
                    case 2:
                    case 3:
                        mapper = GameMIDlet.rampsMapper;

                        frame = (objectType - 2);
                        break;

                    // Coin
                    case 8:
                        mapper = GameMIDlet.coinMapper;
                        frame = mapper
                            .frameIndexAt(
                            GameScreen.gameTime);

                        // Taken coins fly away
                        if ((data > 0x0000 && data < 0x00f0))
                        {
                            // A taken coin's data grows by frameOffset * 8 per frame and is
                            // written back into the top byte of objects[ref]; once it reaches 240
                            // the coin is no longer drawn.
                            data += GameScreen.frameOffset << 3;
                        }

                        objects[ref] = (~0xffffff & (data << 24))
                            | (0xffffff & objects[ref]);
                        break;

                    // Finish line
                    case 14:
                        mapper = GameMIDlet.obstaclesMapper;
                        frame = 0;
                        break;

                    // Types 4 to 7 and 9 use obstaclesMapper frame type - 2, so types 4 to 6 get
                    // frames 2 to 4 and zetas get frame 5.
                    default:
                        mapper = GameMIDlet.obstaclesMapper;
                        frame = objectType - 2;
                }
            }

            // The finish line is three images, 66 pixels apart, across the run.
            if (objectType == 14)
            {
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

                g.drawImage(GameMIDlet.imageFinish,
                    screenX(objectX - 66 * 1024),
                    screenY(objectY),
                    Graphics.HCENTER
                        | Graphics.VCENTER);

                g.drawImage(GameMIDlet.imageFinish,
                    screenX(objectX),
                    screenY(objectY),
                    Graphics.HCENTER
                        | Graphics.VCENTER);

                g.drawImage(GameMIDlet.imageFinish,
                    screenX(objectX + 66 * 1024),
                    screenY(objectY),
                    Graphics.HCENTER
                        | Graphics.VCENTER);
            }
            // Coin
            else if (objectType == 8)
            {
                // A flying coin moves right by data pixels and down by cosScaled(data) >> 5; a
                // data of 30 gives 30 across and 511 >> 5 = 15 down.
                if (hasFlag(0x02) && (data < 240))
                {
                    mapper.drawFrameClipped(
                        g,
                        frame,
                        screenX(objectX) + data,
                        screenY(objectY)
                            + ((int) cosScaled(data) >> 5),
                        true);
                }
            }
            // Zeta
            else if (objectType == 7)
            {
                if (hasFlag(0x08))
                {
                    // A zeta is drawn as two images 25000 units left and right of its X.
                    mapper.drawFrameClipped(
                        g,
                        frame,
                        screenX(objectX - 25 * 1000),
                        screenY(objectY),
                        true);

                    mapper.drawFrameClipped(
                        g,
                        frame,
                        screenX(objectX + 25 * 1000),
                        screenY(objectY),
                        true);
                }
            }
            else if (objectType != 9)
            {
                mapper.drawFrameClipped(g,
                    frame,
                    screenX(objectX),
                    screenY(objectY),
                    true);
            }

            // Advance past objects that left the screen
            if (objectType == 9)
            {
                // Hidden zetas (type 9) are never drawn, and they advance the window as soon as
                // they are first in line.
                if (ref == nextObject)
                {
                    nextObject++;
                }
            }
            else if (objectY + (mapper.getHeight(frame) << 10)
                < this.cameraY)
            {
                if (ref == nextObject)
                {
                    // In a zeta run, an untaken zeta scrolling off the top ends the run with
                    // cleanRun false, unless MenuScreen.cheatUnlocked is set.
                    if ((objectType == 7) && (data == 0) && hasFlag(0x08) && !MenuScreen.cheatUnlocked)
                    {
                        // A zeta was missed
                        this.cleanRun = false;

                        finish();
                    }

                    nextObject++;
                }
            }
        }

        // Draw markers
        if (layer == 0)
        {
            for (int i = 0; i < markerCount; i++)
            {
                // Hill-rail markers are drawn on the background layer, and the count is reset so
                // the next frame's collectObjects starts again from slot 0.
                GameMIDlet.trunkMapper.drawFrame(g,
                    0x06,
                    screenX(markers[i][TERRAIN_MIN_X]),
                    screenY(markers[i][TERRAIN_MIN_Y]));
            }

            markerCount = 0;
        }
    }

    /**
     * Ends the run and evaluates the objectives
     */
    public final void finish()
    {
        // Only the first call has an effect: it switches to phase 1, restarts stateStart for the
        // fade-out and records which set objectives were met.
        if (phase == 0)
        {
            phase = 1;

            stateStart = GameScreen.gameTime;

            if (hasFlag(0x02))
            {
                this.coinsOk = (this.coinsTaken >= this.coinGoal);
            }

            if (hasFlag(0x01))
            {
                this.timeOk = (this.timeLeft >= 0);
            }

            if (hasFlag(0x04))
            {
                this.scoreOk = (this.score >= this.scoreGoal);
            }
        }
    }

    /**
     * Paints one side of the run
     */
    public final void paintTerrain(
        Graphics g,
        int side)
    {
        int[] lpoint, rpoint;

        // terrainIndex is walked back while the camera is above its point and forward inside the
        // loop, so it tracks the last point above the camera top.
        if (terrainIndex != 0)
        {
            while (cameraY < ((int[]) terrain.elementAt(terrainIndex))[TERRAIN_MIN_Y])
            {
                terrainIndex--;
            }
        }

        for (int i = terrainIndex; i < terrain.size() - 1; i++)
        {
            lpoint = (int[]) terrain.elementAt(i);
            rpoint = (int[]) terrain.elementAt(i + 1);

            int stepX,
            stepY;

            // Even i uses the default 34 by 35 step; odd i, a level-defined segment, uses the
            // difference of its endpoints shifted down by 10.
            if ((i == terrain.size() - 1) || (i % 2) == 0)
            {
                stepX = TERRAIN_STEP[TERRAIN_DELTA_X];
                stepY = TERRAIN_STEP[TERRAIN_DELTA_Y];
            }
            else
            {
                stepX = (rpoint[TERRAIN_MIN_X]
                    - lpoint[TERRAIN_MIN_X]) >> 10;

                stepY = (rpoint[TERRAIN_MIN_Y]
                    - lpoint[TERRAIN_MIN_Y]) >> 10;
            }

            if ((lpoint[TERRAIN_MIN_Y] < (this.cameraY))
                && (i == terrainIndex + 1))
            {
                // When the next point has also scrolled above the camera, terrainIndex advances
                // and i-- repeats this index under the new terrainIndex.
                terrainIndex++;
                i--;
            }
            else if ((lpoint[TERRAIN_MIN_Y]
                - (GameMIDlet.trackMapper.getHeight(0) << 10))
                    - this.cameraY > (ScreenConfig.height << 10))
            {
                // The segment is off the bottom
                return;
            }
            else
            {
                if (side == 0)
                {
                    // The near border sits 100 pixels plus 10000 units left of the terrain line
                    // and the far border 100 pixels right, bracketing the band applyMotion keeps
                    // the rider in.
                    paintSegment(g,
                        lpoint[TERRAIN_MIN_X] - (100 * 1024) - 10 * 1000,
                        lpoint[TERRAIN_MIN_Y],
                        rpoint[TERRAIN_MIN_X] - (100 * 1024),
                        rpoint[TERRAIN_MIN_Y],
                        stepX,
                        stepY,
                        0,
                        i);
                }
                else
                {
                    paintSegment(g,
                        lpoint[TERRAIN_MIN_X] + (100 * 1024),
                        lpoint[TERRAIN_MIN_Y],
                        rpoint[TERRAIN_MIN_X] + (100 * 1024),
                        rpoint[TERRAIN_MIN_Y],
                        stepX,
                        stepY,
                        1,
                        i);
                }
            }
        }
    }

    /**
     * Paints segment of floor
     */
    public final void paintSegment(Graphics g,
        int minX,
        int minY,
        int maxX,
        int maxY,
        int stepX,
        int stepY,
        int side,
        int i)
    {
        int unitX, unitY, k, bx, by, fillHeight,
            startX, startY, endX, endY, clipMinY, clipMaxY;

        // Default slope step in world units
        unitX = TERRAIN_STEP[TERRAIN_DELTA_X] << 10;
        unitY = TERRAIN_STEP[TERRAIN_DELTA_Y] << 10;

        // startX is the border's start, moved left by 34 pixels on side 0 or 20 on side 1.
        startX = minX - ((side == 0) ? (34 * 1024)
            : (20 * 1024));

        // Check start against the camera
        if ((startX >= (cameraX)) && (minY >= this.cameraY))
        {
            startY = minY;
        }
        else
        {
            // P = Po + Vo*t (for X)
            final int t1 = (cameraX - startX) / stepX;

            // P = Po + Vo*t (for Y)
            final int t2 = ((this.cameraY - minY) / stepY);

            // When the start is above or left of the screen, the first visible sample is found by
            // stepping along (stepX, stepY) t times, taking the larger of the step counts needed
            // to reach the camera's X and Y.
            startY = minY + stepY * ((t2 <= t1) ? t1
                    : t2);
        }

        // Calculate right/bottom sample
        final int maxX2 = cameraX + (ScreenConfig.width << 10);
        final int maxY2 = cameraY + (ScreenConfig.height << 10);

        if ((maxX <= maxX2) && (maxY <= maxY2))
        {
            endX = maxX;
            endY = maxY;
        }
        else
        {
            // P = Po + Vo*t (for X)
            final int t1 = (maxX2 - startX) / stepX;

            // P = Po + Vo*t (for Y)
            final int t2 = ((maxY2 - minY) / stepY);

            // Likewise, the last visible sample takes the smaller of the step counts to the right
            // and bottom screen edges.
            k = (t2 >= t1) ? t1
                : t2;

            endX = startX + stepX * k;
            endY = minY + stepY * k;
        }

        // clipMinY..clipMaxY is the part of the segment's Y range that is on screen.
        if (maxY > this.cameraY + (ScreenConfig.height << 10))
        {
            clipMaxY = this.cameraY + (ScreenConfig.height << 10);
        }
        else
        {
            clipMaxY = maxY;
        }

        if (minY < this.cameraY)
        {
            clipMinY = this.cameraY;
        }
        else
        {
            clipMinY = minY;
        }

        // Paint ground of sloped segments
        if ((i % 2) != 0 && (side == 1))
        {
            // Level-defined (odd) segments fill the screen width with groundTile1 in the far-side
            // pass, offset so the tiles stay fixed to the segment top. Edge strips of groundTile2
            // and groundTile3 are added when the top or the bottom is on screen.
            tileImage(
                g,
                GameMIDlet.groundTile1,
                0,
                screenY(clipMinY),
                ScreenConfig.width,
                (clipMaxY - clipMinY) >> 10,
                -(cameraX >> 10),
                (clipMinY == minY)
                    ? (0)
                    : ((minY - clipMinY) >> 10));

            if (clipMinY == minY)
            {
                tileImage(
                    g,
                    GameMIDlet.groundTile2,
                    0,
                    screenY(minY),
                    ScreenConfig.width,
                    GameMIDlet.groundMapper.getHeight(0),
                    -(cameraX >> 10),
                    0);
            }

            if (clipMaxY == maxY)
            {
                tileImage(
                    g,
                    GameMIDlet.groundTile3,
                    0,
                    screenY(maxY) - GameMIDlet.groundMapper.getHeight(0),
                    ScreenConfig.width,
                    GameMIDlet.groundMapper.getHeight(0),
                    -(cameraX >> 10),
                    0);
            }
        }

        // Paints border only on default slope segments
        if ((stepX == TERRAIN_STEP[TERRAIN_DELTA_X])
            && (stepY == TERRAIN_STEP[TERRAIN_DELTA_Y]))
        {
            // Check start
            if ((minY - this.cameraY - (GameMIDlet.trackMapper.getHeight(0) << 10)) < (ScreenConfig.height << 10))
            {
                // Draw snow floor
                if (side == 1)
                {
                    // Side 1 fills snow from the border to the right screen edge, 78 pixels tall,
                    // and draws rail frame 4 at its top; side 0 fills from the left edge to the
                    // border, 53 pixels tall.
                    bx = screenX(startX + unitX);

                    by = screenY(minY + unitY)
                        + GameMIDlet.trackMapper.getOffsetY(0)
                        + GameMIDlet.trackMapper.getOffsetY(4);

                    k = ScreenConfig.width - bx;
                    fillHeight = 78;
                }
                else
                {
                    bx = 0;

                    by = screenY(minY - unitY);

                    k = screenX(startX);
                    fillHeight = 53;
                }

                tileImage(g,
                    GameMIDlet.groundTile0,
                    bx,
                    by,
                    k,
                    fillHeight,
                    0,
                    0);

                // Draw rail
                if (side == 1)
                {
                    GameMIDlet.trackMapper.drawFrame(g,
                        4,
                        bx,
                        by - GameMIDlet.trackMapper.getOffsetY(4));
                }
            }

            // Check end
            if ((maxY - this.cameraY - (GameMIDlet.trackMapper.getHeight(0) << 10)) < (ScreenConfig.height << 10))
            {
                // index counts default steps from the segment's top to its bottom; paintRail draws
                // the end rail there, one step earlier on side 0.
                int index = (maxY - minY)
                    / unitY;

                if (side == 0)
                {
                    index--;
                }

                bx = startX + (unitX * index);
                by = minY + (unitY * index);

                paintRail(g, screenX(bx), screenY(by), side);
            }

            // First visible border tile
            k = (startY - minY) / unitY;

            // Border tiles start one step before the first visible sample and run three steps past
            // the last visible one, capped at the segment end. Side 1 skips the first tile and
            // side 0 the last.
            bx = startX + (unitX * k);
            by = minY + (unitY * k);

            if (bx != startX)
            {
                bx -= unitX;
                by -= unitY;
            }

            if (endY != maxY)
            {
                endX += unitX * 3;
                endY += unitY * 3;

                if ((endX > maxX) || (endY > maxY))
                {
                    endX = maxX;
                    endY = maxY;
                }
            }

            if ((side == 1) && (bx == startX))
            {
                bx += unitX;
                by += unitY;
            }

            if ((side == 0) && (endY == maxY))
            {
                endX -= unitX;
                endY -= unitY;
            }

            // Draw border tiles
            while ((bx <= endX) && (by <= endY))
            {
                // Side 0 uses border frame 1 and side 1 frame 0, one tile per default step.
                GameMIDlet.trackMapper.drawFrame(g,
                    (side == 0) ? 1
                    : 0,
                    screenX(bx),
                    screenY(by));

                bx += unitX;
                by += unitY;
            }
        }
    }

    /**
     * Paints rail
     */
    public final void paintRail(
        Graphics g,
        int x,
        int y,
        int side)
    {
        int k, l;
        int tmp;

        // Right side
        if (side == 1)
        {
            // Side 1 draws frame 2 one frame-0 width to the right of x, then repeats frame 3 out
            // to the right screen edge.
            GameMIDlet.trackMapper.drawFrame(g,
                0x02,
                x + GameMIDlet.trackMapper
                    .getWidth(0),
                y);

            // Fill to the screen edge
            k = x
                + GameMIDlet.trackMapper.getWidth(0)
                + GameMIDlet.trackMapper.getWidth(2);

            while (k < ScreenConfig.width)
            {
                GameMIDlet.trackMapper.drawFrame(g,
                    0x03,
                    k,
                    y);

                k += GameMIDlet.trackMapper.getWidth(3);
            }
        }

        // Left side
        if (side == 0)
        {
            // Side 0 repeats frame 3 leftward from x until it is fully past the left edge, raised
            // by frame 3's Y offset.
            k = x;
            tmp = GameMIDlet.trackMapper.getOffsetY(3);
            l = y - tmp;

            // Draw rail
            while (k > -GameMIDlet.trackMapper.getWidth(3))
            {
                GameMIDlet.trackMapper.drawFrame(g,
                    0x03,
                    k,
                    l);

                k -= GameMIDlet.trackMapper.getWidth(3);
            }
        }
    }

    /**
     * Gets the terrain offset Y coordinate for a world Y coord
     */
    public final int terrainOffset(int Ypos)
    {
        int i, k;
        int auxX, offX, offY, worldY;
        boolean found;

        int[] lpoint;

        // X on the default slope
        worldY = (Ypos - TERRAIN_STEP[TERRAIN_MIN_Y])
            / TERRAIN_STEP[TERRAIN_DELTA_Y];

        // auxX is the default-slope X at Ypos. The search finds the last terrain point whose X is
        // below it, and falls back to point 0 when there is none.
        auxX = TERRAIN_STEP[TERRAIN_MIN_X]
            + (TERRAIN_STEP[TERRAIN_DELTA_X] * worldY);

        // Search backwards for the segment point
        found = false;

        for (i = (terrain.size() - 1); i > 0; )
        {
            if (found)
            {
                break;
            }

            if (((int[]) terrain.elementAt(i))[TERRAIN_MIN_X] < auxX)
            {
                found = true;
            }
            else
            {
                i--;
            }
        }

        lpoint = (int[]) terrain.elementAt(i);

        // That point's segment supplies the slope: the default step for even points, the segment's
        // own slope for odd ones.
        if ((i == terrain.size() - 1) || (i % 2) == 0)
        {
            offX = TERRAIN_STEP[TERRAIN_DELTA_X];
            offY = TERRAIN_STEP[TERRAIN_DELTA_Y];
        }
        else
        {
            // Slope of the segment
            offX = (((int[]) terrain.elementAt(i + 1))[TERRAIN_MIN_X]
                - lpoint[TERRAIN_MIN_X]) >> 10;
            offY = (((int[]) terrain.elementAt(i + 1))[TERRAIN_MIN_Y]
                - lpoint[TERRAIN_MIN_Y]) >> 10;
        }

        // The result is the terrain Y reached at auxX minus Ypos, so 0 means the ground lies on
        // the default slope. From point {0, 0} on the default slope, Ypos 35000 gives auxX 34000,
        // k 1000 and 0 + 35 * 1000 - 35000 = 0; positive values put the ground further down.
        k = (auxX - lpoint[TERRAIN_MIN_X]) / offX;

        return (lpoint[TERRAIN_MIN_Y] + (offY * k) - Ypos);
    }

    /**
     * Gets the X of the default slope for a world Y coord
     */
    public final int baseHeight(int Ypos)
    {
        // Returns the default slope's X at Ypos, 34 per 35 units of Y from the origin; Ypos 35000
        // gives 34000.
        int ref = (Ypos - TERRAIN_STEP[TERRAIN_MIN_Y])
            / TERRAIN_STEP[TERRAIN_DELTA_Y];

        return TERRAIN_STEP[TERRAIN_MIN_X]
            + (TERRAIN_STEP[TERRAIN_DELTA_X] * ref);
    }

    /**
     * Gets the index of the segment points for a given height
     */
    public final int segmentIndex(int posY)
    {
        // Non-positive Y maps to point 0.
        if (posY <= 0)
        {
            return 0;
        }

        // Mark the first point to process
        int pointIndex = this.terrainIndex;

        // The scan starts at terrainIndex and only moves forward until pointY < posY < nextPointY,
        // so posY must lie below that point. An odd result means a level-defined segment, which
        // callers test with % 2 == 1.
        int pointY = ((int[]) terrain
            .elementAt(pointIndex))[TERRAIN_MIN_Y];

        int nextPointY = ((int[]) terrain
            .elementAt(pointIndex + 1))[TERRAIN_MIN_Y];

        // Advance until posY lies between the point and the next
        while ((pointY >= posY) || (nextPointY <= posY))
        {
            pointIndex++;

            pointY = ((int[]) terrain
                .elementAt(pointIndex))[TERRAIN_MIN_Y];

            nextPointY = ((int[]) terrain
                .elementAt(pointIndex + 1))[TERRAIN_MIN_Y];
        }

        return pointIndex;
    }

    /**
     * Awards a completed trick
     */
    private void awardTrick(final int type)
    {
        // Unpacks the three counts from trickCounts, bumps the one for this trick type and repacks
        // them with the low byte zero.
        byte boardSlide = (byte) (((0xFF & (this.trickCounts >> 8))));
        byte noseDive = (byte) (((0xFF & (this.trickCounts >> 16))));
        byte backFlip = (byte) (((0xFF & (this.trickCounts >> 24))));

        switch (type)
        {
            case 1:
                boardSlide++;
                this.bonus += 75 * (airTime / 600);
                break;
            case 2:
                noseDive++;
                break;
            case 3:
                backFlip++;
                break;
        }

        this.trickCounts = (packBytes(backFlip, noseDive, boardSlide, (byte) 0));

        byte bestJump;
        // A subState 1 trick adds 25 plus 75 per full 600 ms of airTime. The others add (total +
        // 1) * 100, so each trick in the same jump pays more. bestJump, the smallest of the three
        // counts, is the number of full sets. After one of each, ending with a subState 3 trick
        // adds 4 * 100 + 1 * 500 = 900.
        int totalJumps = boardSlide + noseDive + backFlip;

        // Lowest count of the three
        bestJump = (boardSlide < noseDive)
            ? boardSlide
            : noseDive;

        bestJump = (bestJump < backFlip)
            ? bestJump
            : backFlip;

        // Each complete set of the three tricks gives 500 points
        if (type != 1)
        {
            this.bonus += (totalJumps + 1) * 100 + (bestJump * 500);
        }
        else
        {
            this.bonus += 25 + (bestJump * 500);
        }

        // Show trick name
        this.message = GameMIDlet.gameTextsData[subState - 1];
        this.messageUntil = GameScreen.gameTime + 2000;
    }

    /**
     * Adds bonuses to the score
     */
    private void settleBonus(boolean reactOnLanded)
    {
        // Clean tricks
        this.trickCounts = 0;

        // Add points if landed
        if (reactOnLanded)
        {
            // A landed jump moves the pending bonus into score and announces it as the number
            // followed by a text. trickCounts and bonus are cleared in both cases.
            this.score += this.bonus;

            if (this.bonus > 0)
            {
                this.messageUntil = GameScreen.gameTime + 2000;
                this.message = this.bonus
                    + "  "
                    + GameMIDlet.gameTextsData[4];
            }
        }

        // Clean bonus
        this.bonus = 0;
    }

    /**
     * Adds combo bonus
     */
    private void addComboBonus()
    {
        // Increase combo
        comboCount++;

        // The bonus grows with the time since the previous combo in 512 ms units, times the combo
        // count, times 100. For example, 1536 ms at combo 2 gives 3 * 2 * 100 = 600.
        bonus += ((GameScreen.gameTime
            - lastTrickTime) >> 9) * comboCount * 100L;

        lastTrickTime = GameScreen.gameTime;

        // Mark bonus message to be displayed
        this.messageUntil = GameScreen.gameTime + 2000;
        this.message = GameMIDlet.gameTextsData[6];
    }

    /**
     * Adds hit bonus
     */
    private void addHitBonus()
    {
        // The 500 stays pending in bonus until settleBonus banks it.
        this.bonus += 500;

        // Mark bonus message to be displayed
        this.messageUntil = GameScreen.gameTime + 2000;
        this.message = GameMIDlet.gameTextsData[24];
    }

    /**
     * Checks if flag is activated
     */
    public final boolean hasFlag(int flag)
    {
        // flags holds one FLAG_BITS entry, plus the timed bit 0x01 that reset adds for coin and
        // zeta runs.
        return ((flags & flag) != 0);
    }

    /**
     * Draws screen fading effect
     */
    public final void paintFade(Graphics g)
    {
        // The phase sets the direction. In phase 0 the bars shrink to nothing over the first 600
        // ms after stateStart; in phase 1 they grow from the finish and cover the screen after 600
        // ms.
        if (stateStart != -1)
        {
            long elapsed;

            g.setColor(0xffffffff);
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

            elapsed = GameScreen.gameTime - stateStart;

            // Fading in at the start
            if (phase == 0)
            {
                elapsed = 600 - elapsed;
            }

            if (elapsed > 600)
            {
                g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            }
            else if (elapsed > 0)
            {
                // Bars are a tenth of the screen high. Rows whose top is an even multiple of that
                // height grow from the left, the others from the right. With a 208-pixel screen,
                // rows start every 20 pixels, and at 300 ms each bar covers half the width.
                for (int i = 0; i < ScreenConfig.height;
                    i += ScreenConfig.height / 10)
                {
                    if ((i % (ScreenConfig.height / 10 << 1)) == 0)
                    {
                        g.fillRect(0, i,
                            (int) (ScreenConfig.width * elapsed / 600),
                            ScreenConfig.height / 10);
                    }
                    else
                    {
                        g.fillRect(ScreenConfig.width - (int) (ScreenConfig.width
                            * elapsed / 600),
                            i,
                            (int) (ScreenConfig.width * elapsed / 600),
                            ScreenConfig.height / 10);
                    }
                }
            }
        }
    }

    /**
     * Paints a rail shape; returns false once it is above the screen
     */
    public final boolean paintShape(
        Graphics g,
        int type,
        int step,
        int startX,
        int startY)
    {
        int i, k, l;
        byte[] shape;
        byte[] dx, dy;
        FrameAnimation mapper;

        // Segment steps
        dx = shapeDx[type - 10];
        // Here dx and dy are pixel steps added to the screen position of the start, unlike
        // traceShape, which shifts them into world units.
        dy = shapeDy[type - 10];

        switch (type)
        {
            case 10:
                mapper = GameMIDlet.grind1Mapper;
                break;

            case 11:
                mapper = GameMIDlet.grind2Mapper;
                break;

            default:
                mapper = GameMIDlet.trunkMapper;
        }

        // Get current shape
        shape = (byte[]) shapes.elementAt(step);

        k = l = 0;

        // When startY is negative, this loop walks the whole shape and the step back leaves only
        // the last segment to draw; otherwise drawing starts at segment 0.
        for (i = 0; (startY < 0) && (i < shape.length); i++)
        {
            k += dx[shape[i]];
            l += dy[shape[i]];
        }

        if (i != 0)
        {
            i--;
            k -= dx[shape[i]];
            l -= dy[shape[i]];
        }

        for (; i < shape.length; i++)
        {
            // Start cap
            if ((i == 0) && (type != 13))
            {
                // Types 10 to 12 get start cap frame 4 and end cap frame 5, and hill rails (13)
                // get none. Each segment is drawn with the frame numbered by its kind.
                mapper.drawFrame(
                    g,
                    0x04,
                    screenX(startX) + k,
                    screenY(startY) + l);
            }

            mapper.drawFrame(g,
                shape[i],
                screenX(startX) + k,
                screenY(startY) + l);

            k += dx[shape[i]];
            l += dy[shape[i]];

            // End cap
            if ((i == shape.length - 1) && (type != 13))
            {
                mapper.drawFrame(
                    g,
                    0x05,
                    screenX(startX) + k,
                    screenY(startY) + l);
            }
        }

        // Returns false once the shape's end is above the top of the screen (screenY(cameraY) is
        // 0), which tells paintLayer the rail can leave the window.
        if (screenY(startY) + l < screenY(this.cameraY))
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the shape X at a given Y, or -1 if outside
     */
    public final int traceShape(
        final int x,
        final int y,
        byte[] shape,
        int type)
    {
        // Without markPoint, a Y above the rail start gives -1.
        return traceShapeChecked(x, y, shape, type, false);
    }

    public final int traceShapeChecked(
        final int x,
        final int y,
        byte[] shape,
        int type,
        boolean markPoint)
    {
        int i;
        byte[] dx, dy;

        int currX, currY, prevX, prevY;

        // Segment steps
        dx = shapeDx[type - 10];
        dy = shapeDy[type - 10];

        // markPoint disables only this exit. For a Y above the start the loop then does not run, i
        // becomes 0, and the first segment is extended backward.
        if ((y < 0) && !markPoint)
        {
            return -1;
        }

        // The loop finds the first segment whose end Y passes y. i counts the segments taken, and
        // currX and currY end at that segment's end in world units. Running past the last segment
        // leaves i equal to the shape length, and -1 is returned.
        currX = currY = 0;

        // Search the segment crossing y
        for (i = -1; currY <= y; currX += dx[shape[i]] << 10, currY += dy[shape[i]]
            << 10)
        {
            if (++i >= shape.length)
            {
                break;
            }
        }

        if (i == -1)
        {
            i = 0;
        }

        // Outside the shape
        if (i == (shape.length))
        {
            return -1;
        }

        prevX = currX - (dx[shape[i]] << 10);
        prevY = currY - (dy[shape[i]] << 10);

        // Horizontal segment
        if (dy[shape[i]] == 0)
        {
            // A flat segment snaps to its start or end X, depending on which side of the end x
            // lies.
            if (x < currX)
            {
                return prevX;
            }
            else
            {
                return currX;
            }
        }
        else
        {
            // Linear interpolation inside the segment: for a type 10 shape with one kind-1 segment
            // (35 by 42 pixels), y 21504 gives 35840 * 21504 / 43008 = 17920, half way across.
            return (prevX + ((currX - prevX) * (y - prevY) / (currY - prevY)));
        }
    }

    /**
     * Returns segment of given Y coord
     */
    public final byte segmentAt(int y, byte[] shape, int type)
    {
        byte[] dy;

        int currY;

        dy = shapeDy[type - 10];

        int i = 0;

        currY = 0;

        // Counts segments until their summed height reaches y and returns the last one counted: 0
        // at or above the start, and the last index past the end. For a type 10 shape {0, 1}, y
        // 30000 returns 1 and y 10000 returns 0.
        while (currY < y)
        {
            currY += dy[shape[i]] << 10;

            if (++i >= shape.length)
            {
                break;
            }
        }

        if (i == 0)
        {
            return 0;
        }
        else
        {
            return (byte) (i - 1);
        }
    }

    /**
     * Adds a marker at the end of a hill rail
     */
    public final int addMarker(
        final int posX,
        final int posY,
        final byte[] shape)
    {
        // The marker is placed at the rail's end on the assumption that every segment measures
        // like kind 0 of row 3 (25 by 27 pixels). It lies length times those steps from the start,
        // moved 25 pixels left and 11 up, with the ground offset added to Y. The return value is
        // the slot used.
        markers[markerCount][0] = posX
            + ((shapeDx[3][0] << 10) * shape.length)
            - 25 * 1024;

        markers[markerCount][1] = posY
            + terrainOffset(posY)
            + ((shapeDy[3][0] << 10) * shape.length)
            - (11 * 1024);

        markerCount++;

        return markerCount - 1;
    }
}
