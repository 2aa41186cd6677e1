/*
 * Runs one side-scrolling level as static parallel arrays indexed by object ID, where ID 0 is the
 * hero and the other IDs are enemies, missiles, items, traps and text popups. startLevel allocates
 * the arrays and calls configureLevel, which loads platforms, objects, checkpoints and spawn
 * tables through prepareLevelData, or builds level 4 in code, creating each object with
 * spawnObject. loadSprites must fill sprites and frameTable before anything is drawn or
 * hit-tested. Each frame updateObjects first runs updatePlayer, which moves the hero and rebuilds
 * its body and attack boxes in gAreaBounds, then updates every other object against those boxes,
 * spawns checkpoint enemies and scrolls the view. drawObjects then renders objects, platforms, the
 * hero and the HUD from the same arrays, while health, score, lives, scroll locking and boss
 * health are shared statics that many branches read and write.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 游戏关卡管理类
 * 处理关卡加载、对象管理、渲染和游戏逻辑
 */
class Level
{
    // 游戏区域配置
    static short zones[] = new short[9]; // 区域数量，以及每个区域的X范围和平台索引范围
    static short zoneRanges[] = new short[12]; // 每个平台的Y坐标
    static short zonePositions[] = new short[12]; // 每个平台的X坐标
    /**
     * Values above 1 count down by one in each drawObjects pass over a zone that is in range. At 1
     * the platform drops 7 pixels per pass, and it stops being drawn once its Y reaches 144.
     */
    static short zoneTypes[] = new short[12]; // 每个平台的状态（0=静止，>1=倒计时，1=下落）
    static Random randomGenerator = new Random(); // 随机数生成器
    /**
     * Read as the first byte of /bin by loadFrames and used as the length of sprites, so every
     * slot loadSprites fills must be below it.
     */
    byte spriteCount; // Number of sprites
    static Sprite[] sprites; // All sprites array
    /**
     * Row j is one animation table: element 0 holds the frame count n, and elements 1 to n hold
     * sprite frame numbers. Objects pick a row through objectFlags and a position in it with
     * objectAnimations shifted right by 3.
     */
    byte frameTable[][]; // All frame definitions
    byte frameTableSize; // Number of frame definitions
    static int objectCount; // Current number of active objects
    static short[] objectPositionsX; // X positions of objects
    static short[] objectPositionsY; // Y positions of objects
    static byte[] objectTypes; // Object types
    /**
     * Most branches step this by 2, 4 or 8 and read anim >> 3, so 8 counts make one frame: 20
     * shows frame 2. Types 8, 9 and 11 use the value directly, as a frame number or, for type 11,
     * as the item kind.
     */
    static int[] objectAnimations; // Animation counter for each object
    static byte[] objectStates; // State of each object
    static boolean[] objectVisibility; // Visibility flags
    /**
     * For the hero and types 1 and 2 it selects the frameTable row, and its low bit is the facing:
     * bit 0 clear moves right. Types 3, 12, 13 and 14 reset it to 0 each update and set it to 1
     * while hit, which flashes their bar. Type 8 in state 38 keeps its phase 0 to 2 here.
     */
    static byte[] objectFlags; // Animation table index, low bit is the facing
    static byte[] objectFacing; // Facing of each object
    static int[] objectTimers; // Timer values for objects
    /**
     * For the hero it holds the side of the last hit, 0 or 1, which the dying state uses to push
     * the hero away. Other types use it for walk direction, swing counts, death timers or, for
     * type 51, vertical speed in eighths of a pixel.
     */
    static int[] objectCounters; // Counter values for objects
    static byte[] objectHealth; // Health values for objects
    static String[] objectTexts; // Text display for objects (score popups)
    /**
     * The first objectCount entries are the IDs of live objects, in update and draw order.
     * Position 0 holds the hero, and both object loops start at 1.
     */
    static int[] activeObjectIndices; // Indices of active objects
    /**
     * The first freeObjectCount entries are unused IDs. spawnObject takes the last one and
     * removeObject appends the freed one, so the list behaves as a stack.
     */
    static int[] freeObjectIndices; // Indices of free objects
    static int freeObjectCount; // Count of free objects
    static int checkpointCount; // Number of checkpoints
    /**
     * A checkpoint is reached when levelScroll is within 8 pixels of its entry; gCheckpointNumber
     * indexes this array.
     */
    static int checkPointXY[]; // Checkpoint scroll positions
    /**
     * Eight slots per checkpoint: slot s of checkpoint c sits at c * 8 + s, so checkpoint 2 uses
     * 16 to 23. Values 0 to 7 choose the enemy type and entry point in the spawn switch of
     * updateObjects.
     */
    byte spawnTypes[] = new byte[64]; // Spawn type for each checkpoint slot
    /**
     * Remaining spawns per slot, laid out like spawnTypes. A checkpoint cannot clear until all
     * eight of its counts are 0.
     */
    byte spawnCounts[] = new byte[64]; // Spawn count for each checkpoint slot
    /**
     * Built at the end of updatePlayer from the collision rects of the hero's current sprite
     * frame. Enemies test their hurt boxes against 0-3 and their strikes against 4-7. When the
     * frame has a single rect, 0-3 are all -100, so the attack box is one point far off screen.
     */
    static short gAreaBounds[] = new short[8]; // Hero hitboxes: 0-3 attack, 4-7 body
    static boolean playerDead = false; // Set once the hero has fallen off the screen
    /**
     * While true the view does not scroll. It is set on reaching a checkpoint or while a boss is
     * active, and on level 4 it is set on every update.
     */
    static boolean scrollLocked; // Blocks scrolling while a fight is on
    static int gCheckpointNumber; // Current checkpoint
    /**
     * Checkpoint spawning tops up enemies while this is below 2, and the checkpoint clears only
     * when it is 0.
     */
    static int enemyCount; // Number of living enemies of the counted types
    /**
     * Pickups cap it at 100. Reaching 0 or below starts the hero's dying state, and drawHud scales
     * the bar by it.
     */
    static int userHealth; // Hero health
    static int userLives; // Lives left
    static int toggle = 0;
    static int userScore; // Player score
    static int displayScore; // Displayed score
    static byte damage;
    /**
     * Added to the hero's X on each update of the falling and knockback states. It is ±2 after
     * walking off a ledge, ±3 when hit during a jump kick and 0 otherwise.
     */
    static int heroVelocityX; // Horizontal speed of the hero while falling
    /**
     * In sixteenths of a pixel: the hero moves down jumpGravity >> 4 pixels per update, so 64
     * gives 4 pixels and the falling cap of 128 gives 8.
     */
    static int jumpGravity; // Falling speed of the hero
    /**
     * Counts updates since a jump kick began. It selects the rising or falling step and goes back
     * to 0 on landing, which ends the kick.
     */
    static int herotimer; // Jump kick timer
    static boolean ready2go = false; // Level is ready to run
    /**
     * World X of the left screen edge. An object's screen X is its world X minus this, and the
     * screen is 128 pixels wide.
     */
    static int levelScroll; // Current scroll position
    /**
     * Set each update to levelScroll - 48 and levelScroll + 128. Missiles outside this span are
     * removed, and types 9 and 10 are not updated outside it.
     */
    static int screenLeft, screenRight; // Limits for objects to be updated
    /**
     * Subtracted only from the hero's drawn Y; every other object is drawn at its world Y.
     */
    static int scrollY; // Vertical scroll position
    static Image hudImage = null; // HUD background image
    static Image healthBarImage; // HUD health bar image
    static Sprite livesSprite = null; // Lives counter sprite
    static Sprite scoreDigits = null; // Score digits sprite
    /**
     * Set when the hero spends a life with none left, that is when userLives drops below 0.
     */
    static boolean levelComplete; // Set when no lives remain
    static boolean endlevel; // End level flag
    static int levelNumber; // Current level number
    /**
     * Updated whenever the hero stands on ground in state 0. After a fall below the screen the
     * hero is put back here.
     */
    int levelExitX = 0; // Last safe hero X position
    int levelExitY = 0; // Last safe hero Y position
    /**
     * When true, the respawn after a fall slides the hero right until ground is found, since the
     * platform it stood on may have dropped away.
     */
    boolean standingOnPlatform; // Hero was last standing on a platform
    /**
     * Flips between 0 and 1 on each walking update, so the 12-pixel step happens every other
     * update, 6 pixels per update on average.
     */
    static int phase = 0; // Alternates the forward step of state 2
    static String message; // Text of the last picked up item
    boolean objectSound = true;
    static int bossFacing; // Facing of the type 5 boss
    /**
     * Besides real health it holds markers: 555 on level 2 and -100 on level 3 until the boss is
     * summoned, and -5 after the type 6 boss dies. Scroll locking and the boss bars compare
     * against these values, so a new marker must not equal a reachable health value.
     */
    static int bossHealth; // Health of the current boss
    /**
     * Cleared and then set by the type 5 and type 6 branches each update. The type 6 bar flashes
     * while it is true.
     */
    static boolean bossHit; // Boss was hit this frame

    // Read a length-prefixed array of little-endian shorts
    final static short[] readShortArray(InputStream istream)
    {
        // Returns null when any step throws, including a null stream, because the exception is
        // swallowed. Callers store that null into the zone arrays.
        short[] shortarray = null;
        try
        {
            // The count is one unsigned byte, so an array holds at most 255 values. At end of
            // stream read returns -1, the allocation throws and the result is null.
            int num = istream.read();
            shortarray = new short[num];
            for (int i = 0; i < num; i++)
            {
                // Two bytes per value, low byte first: 0x34 then 0x12 gives 0x1234. The short cast
                // turns values from 32768 to 65535 into negatives.
                shortarray[i] = (short)(istream.read() + (istream.read() << 8));
            }
        }
        catch (Exception e)   {}
        return shortarray;
    }
    // Read level data
    final void prepareLevelData(String filename)
    {
        // Stream layout: zone table, platform Y table, platform state table, platform X table,
        // then object records, checkpoint positions, spawn counts and spawn types. An exception
        // stops loading at that point and leaves the later fields as they were.
        try
        {
            System.gc();
            // The resource is looked up through the Random class object. A name starting with a
            // slash is resolved from the root of the application's resources.
            InputStream s = randomGenerator.getClass().getResourceAsStream(filename);
            // The file order is zones, Y values, states, then X values, which differs from the
            // order of the field declarations.
            zones = readShortArray(s);
            zoneRanges = readShortArray(s);
            zoneTypes = readShortArray(s);
            zonePositions = readShortArray(s);
            // One byte gives the number of object records. Each record is six little-endian 16-bit
            // values: x, y, type, state, animation table index and timer.
            int num = s.read();
            for (int i = 0; i < num; i++)
            {
                int objX = s.read() + (s.read() << 8);
                int objY = s.read() + (s.read() << 8);

                // Turns the unsigned 16-bit Y into a signed one so objects can start above the
                // screen: 65526 becomes -(65536 - 65526) = -10.
                if (objY > 32768)
                    objY = -(65536 - objY);
                // Java evaluates arguments left to right, so the reads follow the record order.
                // The first record must be the hero, because configureLevel arranged the free list
                // to hand out ID 0 first. Only the low byte of the type survives the byte cast.
                spawnObject(objX, objY, (byte)(s.read() + (s.read() << 8)),
                            s.read() + (s.read() << 8),     // State
                            s.read() + (s.read() << 8),     // Animation table index
                            s.read() + (s.read() << 8));    // Timer
            }
            // A count byte, then one little-endian scroll position per checkpoint.
            checkpointCount = s.read();
            checkPointXY = new int[checkpointCount];
            for (int i = 0; i < checkpointCount; i++)
            {
                checkPointXY[i] = s.read() + (s.read() << 8);
            }
            // spawnCounts and spawnTypes hold 64 bytes each. A count above 64 throws, and the catch
            // ends loading at that point.
            int rC = s.read();
            // Counts fill slots from 0 upward, eight per checkpoint, which matches the checkpoint
            // * 8 + slot index used in updateObjects.
            for (int i = 0; i < rC; i++)
            {
                spawnCounts[i] = (byte)s.read();
            }
            rC = s.read();
            for (int i = 0; i < rC; i++)
            {
                spawnTypes[i] = (byte)s.read();
            }
            // Not reached when an earlier read throws, so the stream stays open in that case.
            s.close();
        }
        catch (Exception m)   {}
    }
    // Configure level
    final void configureLevel()
    {
        // Fills the free list with IDs 59 down to 0, so the first spawnObject pops ID 0 and the
        // level's first object becomes the hero. startLevel must allocate freeObjectIndices before
        // this runs.
        freeObjectCount = 60;
        for (int i = 0; i < freeObjectCount; i++)
            freeObjectIndices[i] = freeObjectCount - 1 - i;
        // Starting fall speed. Every state that leaves the ground sets it again.
        jumpGravity = 20;
        switch (levelNumber)
        {
        case 1:
            prepareLevelData("/l1");
            // Level 1's type 5 boss keeps its health in bossHealth, and its bar is drawn with 80
            // as the full value.
            bossHealth = 80;
            break;
        case 2:
            prepareLevelData("/l2");
            bossHealth = 555;    // boss not yet summoned
            break;
        case 3:
            prepareLevelData("/l3");
            bossHealth = -100;   // boss not yet summoned
            break;
        case 4:
            // Level 4 has no data file: one zone spanning X 344 to 520 whose platform range is
            // index 0 to 0. These writes go into whichever arrays zones and its siblings hold at
            // this point.
            zones[0] = 0;
            zones[1] = 344;
            zones[2] = 520;
            zones[3] = 0;
            zones[4] = 0;
            // All twelve platforms get Y 48 and state 0, but only platform 0 lies in the zone's
            // range.
            for (int i = 0; i < 12; i++)
            {
                zoneRanges[i] = 48;
                zoneTypes[i] = 0;
            }
            zonePositions[0] = 392;
            // Spawned first, so it receives ID 0 and is the hero, with state and table 10, the
            // falling state.
            spawnObject(12, 20, (byte)0, 10, 10, 0);
            // Three type 10 containers in state 47, the intact state, each breakable for a random
            // pickup.
            spawnObject(32, 98, (byte)10, 47, 0, 10);
            spawnObject(80, 98, (byte)10, 47, 0, 10);
            spawnObject(128, 98, (byte)10, 47, 0, 10);
            // the boss
            {
                // Type 14 keeps its health in objectHealth, unlike the bosses that use bossHealth;
                // 75 matches the full value its bar is drawn with.
                int idx = spawnObject(100, 88, (byte)14, 0, 0, 3);
                objectHealth[idx] = 75; // boss health
            }
            // Level 4 ends in updatePlayer when enemyCount reaches 0, which happens when this
            // boss, a counted type, is removed.
            bossHealth = 75;
            // levelScroll starts at 32 on level 4, within 8 pixels of the first position 24, so
            // the first checkpoint is active at once.
            checkpointCount = 3;
            checkPointXY = new int[checkpointCount];
            checkPointXY[0] = 24;
            checkPointXY[1] = 640;
            checkPointXY[2] = 2224;
            break;
        default:
        }
    }
    // Random integer
    final static int randomInt(int range)
    {
        // The remainder keeps the sign of nextInt's result, so negative remainders are flipped,
        // giving 0 to range - 1: -13 % 8 is -5, which returns 5. A range of 0 throws
        // ArithmeticException.
        int v = randomGenerator.nextInt() % range;
        return v < 0 ? -v : v;
    }
    // Create object from parameters (Sets up the object in arrays)
    final static int spawnObject(int x, int y, byte type, int state, int animTable, int timer)
    {
        // With all 60 IDs in use it returns -1 and changes nothing.
        if (freeObjectCount <= 0)
            return -1;
        // Pops the last free ID. Right after configureLevel this yields 0, 1, 2 and so on; after
        // removals the most recently freed ID comes back first.
        int objectID = freeObjectIndices[--freeObjectCount];
        // Appended at the end of the live list. updateObjects re-reads objectCount each pass, so
        // an object spawned during its loop is updated in the same frame.
        activeObjectIndices[objectCount++] = objectID;

        // Coordinates are truncated to 16 bits.
        objectPositionsX[objectID] = (short)x;
        objectPositionsY[objectID] = (short)y;
        objectTypes[objectID] = type;
        objectStates[objectID] = (byte)state;
        objectFlags[objectID] = (byte)animTable;
        objectTimers[objectID] = timer;
        // objectCounters, objectHealth and objectTexts are not reset, so they keep the previous
        // occupant's values unless the caller writes them, as the spawn code does for health and
        // popup text.
        objectAnimations[objectID] = 0;
        objectFacing[objectID] = 0;
        objectVisibility[objectID] = true;
        // enemyCount counts live objects of types 1, 2, 3, 12 and 14, and removeObject undoes
        // the same test. Checkpoint clearing and the level 4 ending both wait for it to reach 0,
        // so the two type lists must stay identical. Type 13 is not counted.
        if (type == 2 || type == 1 || type == 3 || type == 12 || type == 14)
            enemyCount++;
        return objectID;
    }
    // Remove object (swap the last active object into its slot)
    void removeObject(int i)
    {
        // i is a position in activeObjectIndices, not an object ID. The loops in updateObjects
        // pass their loop index.
        int o = activeObjectIndices[i];
        if (objectTypes[o] == 2 || objectTypes[o] == 1 || objectTypes[o] == 3 || objectTypes[o] == 12 || objectTypes[o] == 14)
            enemyCount--;
        // The last live entry moves into position i. A loop that continues at i + 1 does not visit
        // that moved object again in the same pass.
        activeObjectIndices[i] = activeObjectIndices[--objectCount];
        // Only the ID goes back to the free list. Its array values stay in place, so code after
        // the call can still read or write them.
        freeObjectIndices[freeObjectCount++] = o;
    }
    // Load animation frames: sprite count and one frame table per animation from /bin
    void loadFrames()
    {
        try
        {
            // /bin begins with the sprite count byte and the table count byte, followed by each
            // table as a frame count byte and that many frame bytes.
            InputStream istream = getClass().getResourceAsStream("/bin");
            spriteCount = (byte)istream.read();
            frameTableSize = (byte)istream.read();
            frameTable = new byte[frameTableSize][];
            for (byte j = 0; j < frameTableSize; j++)
            {
                byte frame = (byte)istream.read();
                // One extra element keeps the count at index 0, which every reader compares anim
                // >> 3 against.
                frameTable[j] = new byte[frame + 1];
                frameTable[j][0] = frame;
                for (byte k = 0; k < frame; k++)
                    frameTable[j][k + 1] = (byte)istream.read();
            }
            istream.close();
        }
        catch (Exception e)   {}
    }

    // Initialize sprites
    void loadSprites()
    {
        // Spins until painting finishes, so drawObjects never draws sprites while they are being
        // replaced. loadFrames must run first because it sets spriteCount.
        while (GameCanvas.painting)
            ;
        loadFrames();
        try
        {
            System.gc();
            // spriteCount from /bin must exceed 14, the highest slot written below.
            sprites = new Sprite[spriteCount];
            // Load sprites into memory
            InputStream i = getClass().getResourceAsStream("spr.all");
            // The sprites lie one after another in spr.all and are read in this fixed order, so
            // these statements must follow the file. Slots 1 and 12 stay empty: type 1 draws with
            // sprite 5, and types 12 and 13 with sprite 13.
            sprites[9] = new Sprite(i, true);
            sprites[8] = new Sprite(i, true);
            sprites[11] = new Sprite(i, true);
            sprites[5] = new Sprite(i, true);
            sprites[6] = new Sprite(i, true);
            sprites[13] = new Sprite(i, true);
            sprites[14] = new Sprite(i, true);
            sprites[0] = new Sprite(i, true);
            sprites[7] = new Sprite(i, true);
            sprites[10] = new Sprite(i, true);
            sprites[4] = new Sprite(i, true);
            sprites[2] = new Sprite(i, true);
            livesSprite = new Sprite(i, true);
            scoreDigits = new Sprite(i, true);
            //create any sprites that are just reusing binary code from another sprite
            sprites[3] = sprites[6];
            //read collision rects for all sprites that needs them
            sprites[5].readCollisionRects(i);
            sprites[13].readCollisionRects(i);
            sprites[14].readCollisionRects(i);
            System.gc();
            sprites[0].readCollisionRects(i); //player
            sprites[2].readCollisionRects(i);
            i.close();
            System.gc();
            System.gc();
            // End sprite loading
            hudImage = Image.createImage("/interface1.png");
            System.gc();
            healthBarImage = Image.createImage("/interface2.png");
        }
        catch (Exception e)
        {
            // Any failure leaves the slots and images not yet loaded as null.
            System.out.println("Exception in create:" + e);
        }
    }
    // Add score, granting a life for every 1000 points
    void addScore(int points)
    {
        // A life is granted when the thousands count changes: 980 plus 50 gives 1030, moving from
        // 0 to 1 thousand, so one life. Crossing two thousands at once, such as 950 plus 1100,
        // still grants one life.
        int newScoreSection = userScore / 1000;
        userScore += points;
        newScoreSection = userScore / 1000 - newScoreSection;
        if (newScoreSection != 0)
        {
            userLives++;
            // Add popup
            int idx = spawnObject(objectPositionsX[0], objectPositionsY[0], (byte)50, 0, 0, 20);
            objectTexts[idx] = GameCanvas.helpText[33];
            // Uses the same text and sound as the extra-life pickup.
            GameCanvas.playSound(0);
        }
    }
    // Draw the heads-up display
    void drawHud()
    {
        // Everything here assumes a 128 by 128 screen.
        GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
        GameCanvas.screen.drawImage(hudImage, 0, 0, 0);
        // The bar is 56 * userHealth / 100 pixels wide: health 50 shows 28 pixels, full health 56.
        GameCanvas.screen.setClip(22, 5, 56 * userHealth / 100, 13); // Clip the health bar
        GameCanvas.screen.drawImage(healthBarImage, 22, 5, 0);
        // The shown score closes 1 plus an eighth of the gap each frame, so a gap of 80 shrinks by
        // 11. The step never exceeds the gap, so it stops exactly on userScore; it does not move
        // down when userScore is lower.
        if (userScore > displayScore)
            displayScore += 1 + ((userScore - displayScore) >> 3);
        int cScore = displayScore;
        int xx = 18;
        // Four digits are drawn right to left at X 116, 109, 102 and 95, so only the score modulo
        // 10000 appears: 12345 shows as 2345.
        for (int k = 0; k < 4; k++)
        {
            scoreDigits.setFrame(cScore % 10);
            cScore /= 10;
            scoreDigits.setOffset(98 + xx, 6);
            scoreDigits.draw();
            xx -= 7;
        }
        // The lives count is the sprite frame number itself and is drawn only for 1 to 8.
        if (userLives > 0 && userLives < 9)
        {
            livesSprite.setOffset(8, 8);
            livesSprite.setFrame(userLives);
            livesSprite.draw();
        }
    }
    // Empty hook
    static void pause()
    {}
    // Start level
    void startLevel(int level)
    {
        // Rebuilds the level: spawn tables cleared, object arrays reallocated, data and objects
        // loaded by configureLevel, then scroll and health reset. userLives and userScore are not
        // touched, so they carry over between levels.
        levelNumber = level;
        try
        {
            // prepareLevelData writes only the entries it reads, so counts left from a previous
            // level would otherwise spawn enemies here.
            for (int i = 0; i < 64; i++)
            {
                spawnTypes[i] = 0;
                spawnCounts[i] = 0;
            }
            scrollLocked = false;
            gCheckpointNumber = 0;
            // Used briefly as the capacity for the allocations below and set back to 0 before any
            // object exists.
            objectCount = 60; //sprite object spawn limit
            {
                // Dropping the old arrays and collecting before allocating keeps the old and new
                // sets from being held in memory at once.
                objectPositionsX = null;
                objectPositionsY = null;
                objectTypes = null;
                objectAnimations = null;
                objectStates = null;
                objectFlags = null;
                objectFacing = null;
                objectTimers = null;
                objectCounters = null;
                objectVisibility = null;
                freeObjectIndices = null;
                activeObjectIndices = null;
                objectHealth = null;
                objectTexts = null;
                System.gc();
            }
            objectPositionsX = new short[objectCount];
            objectPositionsY = new short[objectCount];
            objectTypes = new byte[objectCount];
            objectAnimations = new int[objectCount];
            objectStates = new byte[objectCount];
            objectFlags = new byte[objectCount];
            objectFacing = new byte[objectCount];
            objectTimers = new int[objectCount];
            objectCounters = new int[objectCount];
            objectVisibility = new boolean[objectCount];
            freeObjectIndices = new int[objectCount];
            activeObjectIndices = new int[objectCount];
            objectHealth = new byte[objectCount];
            objectTexts = new String[objectCount];
            objectCount = 0; // Initialize to zero
            // Cleared before configureLevel spawns, so the count reflects this level's objects
            // only.
            enemyCount = 0;
            configureLevel();
        }
        catch (Exception f)  {}
        // Level 4 starts 24 pixels further right, at 32.
        levelScroll = 8;
        if (levelNumber == 4)
            levelScroll += 24;
        scrollY = 0;
        userHealth = 100; // Full health at the beginning of the level
        // Lets updateObjects and drawObjects run. It is set even when the try block above failed
        // part way.
        ready2go = true;
        levelComplete = false;
        endlevel = false;
    }
    // Release object arrays
    void clearArrays()
    {
        // Drops the references so the main object arrays can be collected; ready2go is left as it
        // is.
        objectPositionsX = null;
        objectPositionsY = null;
        objectTypes = null;
        objectAnimations = null;
        objectStates = null;
        objectFlags = null;
        objectTimers = null;
        objectCounters = null;
        freeObjectIndices = null;
        activeObjectIndices = null;
    }
    // True if the hero stands on a solid tile or a platform
    boolean isBlocked()
    {
        {
            // Table exactly 2 is the hero walking right, which probes 20 pixels in; other tables
            // probe 26. The probe sits 32 pixels below the hero's Y, at the feet.
            int lookaheadX = (objectFlags[0] - 2) == 0 ? 20 : 26;
            byte walltile = ScrollingMap.tileAt(objectPositionsX[0] + lookaheadX, objectPositionsY[0] + 32);
            // Tested first, and the call can start a platform's countdown, so every isBlocked call
            // can set off a platform.
            if (collidesWithPlatform())
                return true;
            // Any non-zero tile counts as ground here, while the walking and missile code stops
            // only at tile 2.
            if (walltile != 0)
                return true;
        }

        return false;
    }
    /**
     * Tests the hero's foot box against the platforms of each zone containing the hero's X.
     * zones[0] is the zone count, and zone i takes four values from index 1 + i * 4: min X, max X,
     * first and last platform index, all inclusive. Returns true at the first contact.
     */
    boolean collidesWithPlatform()
    {
        for (int i = 0; i < zones[0]; i++)
        {
            int off = 1 + i * 4;
            if ((objectPositionsX[0] < zones[off + 0]) || (objectPositionsX[0] > zones[off + 1]))
                continue;
            for (int j = zones[off + 2]; j <= zones[off + 3]; j++)
            {
                // The foot box spans hero X + 18 to + 22 and Y + 15 to + 33. An untouched
                // platform's box spans its X - 4 to + 18 and its Y + 4 to + 24.
                if (zoneTypes[j] == 0) // untouched platform starts its countdown
                {
                    if (overlaps((short)(objectPositionsX[0] + 18), (short)(objectPositionsY[0] + 15),
                                 (short)(objectPositionsX[0] + 22), (short)(objectPositionsY[0] + 33),
                                 (short)(zonePositions[j] - 4), (short)(zoneRanges[j] + 4),
                                 (short)(zonePositions[j] + 18), (short)(zoneRanges[j] + 24)))
                    {
                        // The countdown starts at 10 plus the platform's place in its zone: the
                        // first gets 10, the third 12. drawObjects lowers it to 1, so the first
                        // drops 9 drawn frames after the touch and each later one a frame after
                        // that.
                        zoneTypes[j] = (short)(10 + (j - zones[off + 2]));
                        return true;
                    }
                }
                else // platform already touched
                {
                    // A touched platform has a slightly narrower box starting at Y + 7, and it
                    // follows the platform's Y as it falls.
                    if (overlaps((short)(objectPositionsX[0] + 18), (short)(objectPositionsY[0] + 15),
                                 (short)(objectPositionsX[0] + 22), (short)(objectPositionsY[0] + 33),
                                 (short)(zonePositions[j] - 3), (short)(zoneRanges[j] + 7),
                                 (short)(zonePositions[j] + 17), (short)(zoneRanges[j] + 24)))
                        return true;
                }
            }
        }
        return false;
    }
    // Draw vertical bar with color based on percentage
    static final void drawBar(int x, int y, int value, int max, boolean flash)
    {
        // The bar height is value * 18 / max pixels: 40 of 75 gives 9. Above 12 is green, 8 to 12
        // yellow and 7 or less red, so 9 draws yellow.
        GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
        int c = (value * 18) / max;
        int col = 0x00FF00; // Green
        if (c <= 12)
        {
            col = 0xFFF200; // Yellow
            if (c <= 7)
                col = 0xFF0000; // Red
        }
        if (flash)
        {
            // With flash set the bar turns white on even frames.
            if ((GameCanvas.frameCount & 1) == 0)
                col = 0xFFFFFF; // Flash when hit
        }

        // A grey 4 by 18 background and a black outline, then the coloured part filled upward from
        // the bottom edge.
        GameCanvas.screen.setColor(0x9A9A9A);
        GameCanvas.screen.fillRect(x + 0, y + 0, 4, 18);
        GameCanvas.screen.setColor(0);
        GameCanvas.screen.drawRect(x + 0, y - 1, 3, 19);
        GameCanvas.screen.setColor(col);
        GameCanvas.screen.fillRect(x + 1, y + 18 - c, 2, c);
    }
    // Draw objects on screen
    void drawObjects()
    {
        int anim, x;
        short y;
        // Nothing is drawn until startLevel sets ready2go, since the arrays may not exist yet.
        if (!ready2go)
            return;
        GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
        // Draw everything on screen
        for (int i = 1; i < objectCount; i++)
        {
            // Position 0, the hero, is skipped here and drawn after all other objects and the
            // platforms.
            int q = activeObjectIndices[i];
            x = objectPositionsX[q] - levelScroll;
            // Objects whose screen X is below -64 or above 176 are skipped.
            if ((x < (0 - 64)) || (x > (127 + 48 + 1)))
                continue;
            // World Y is used as is; only the hero is offset by scrollY.
            y = objectPositionsY[q];
            byte t = objectTypes[q];
            anim = objectAnimations[q];
            if (t == 14) // boss
            {
                // The bar is placed on the side the boss faces and flashes while objectFlags is 1,
                // which the update sets during a hit.
                if (objectHealth[q] > 0)
                    if (objectFacing[q] == 1)
                        drawBar(x + 8 + 24, y + 8 - 4, objectHealth[q], 75, objectFlags[q] == 1);
                    else
                        drawBar(x - 12 + 4, y + 8 - 4, objectHealth[q], 75, objectFlags[q] == 1);
                sprites[14].setOffset(x, y);
                // Eight frames per facing: facing 1 with anim 40 gives 8 + 5 = 13.
                int getframe = (objectFacing[q] << 3) + (objectAnimations[q] >> 3);
                // Frame 5 is drawn 16 pixels further over, to X + 16 when facing 0 and X - 16 when
                // facing 1.
                if ((objectAnimations[q] >> 3) == 5)
                {
                    if (objectFacing[q] == 0)
                        sprites[14].setOffset(x + 16, y);
                    else
                        sprites[14].setOffset(x - 16, y);
                }
                sprites[14].setFrame(getframe);
                if (objectVisibility[q])
                    sprites[14].draw();
            }
            else if (t == 52) // projectile
            {
                sprites[8].setOffset(x, y);
                sprites[8].setFrame(7 + (objectAnimations[q] >> 3));
                // Sprite 8 is shared by several types and its loaded flag stays on the Sprite,
                // while the type 8 branch sets it false to blink. Setting it true here keeps this
                // type visible.
                sprites[8].loaded = true;
                sprites[8].draw();
            }
            else if (t == 53) //ground fire
            {
                sprites[8].setOffset(x, y);
                // After the first cycle the update keeps anim between 8 and 15, so anim >> 3 is 1
                // and the frame is 10 when facing 0 or 12 when facing 1.
                sprites[8].setFrame(9 + (objectFacing[q] << 1) + (objectAnimations[q] >> 3));
                sprites[8].draw();
            }
            else if (t == 13) // boss with health in bossHealth
            {
                GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
                {
                    // No bar during state 4, the dying state. The value is the shared bossHealth,
                    // with 75 as full.
                    if (objectStates[q] != 4)
                        if (objectFacing[q] == 1)
                            drawBar(x + 8 + 15 + 12, y + 8 - 4, bossHealth, 75, objectFlags[q] == 1);
                        else
                            drawBar(x - 12 + 2 + 16, y + 8 - 4, bossHealth, 75, objectFlags[q] == 1);
                }
                Sprite thisSpr = sprites[13];
                thisSpr.setOffset(x, y);
                // Frames 2 and 3 show frame 4, and frames 5 and 6 show frame 7: anim 24 becomes
                // 32. With eight frames per facing, facing 1 then shows frame 12.
                if ((anim >> 3) == 2 || (anim >> 3) == 3)
                    anim = 32;
                if ((anim >> 3) == 5 || (anim >> 3) == 6)
                    anim = 56;
                sprites[13].setFrame(((objectFacing[q] << 3) + (anim >> 3)));
                sprites[13].draw();
            }
            else if (t == 12)
            {
                // Full value 20 is the health given at spawn.
                if (objectHealth[q] > 0)
                    if (objectFacing[q] == 1)
                        drawBar(x + 15 + 12, y + 8 - 4, objectHealth[q], 20, objectFlags[q] == 1);
                    else
                        drawBar(x - 12 + 2 + 16, y + 8 - 4, objectHealth[q], 20, objectFlags[q] == 1);
                if (objectVisibility[q])
                {
                    if ((anim >> 3) == 2 || (anim >> 3) == 3)
                        anim = 32;
                    if ((anim >> 3) == 5 || (anim >> 3) == 6)
                        anim = 56;
                    sprites[13].setFrame(((objectFacing[q] << 3) + (anim >> 3)));
                    sprites[13].setOffset(x, y);
                    sprites[13].loaded = true;
                    sprites[13].draw();
                }
            }
            else if (t == 6) // boss with health in bossHealth
            {
                GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
                // Full value 200 is the bossHealth set when this boss is summoned.
                if (bossHealth > 0)
                    if (objectFacing[q] == 1)
                        drawBar(x + 8 + 30, y + 16, bossHealth, 200, bossHit);
                    else
                        drawBar(x - 5 + 8, y + 16, bossHealth, 200, bossHit);
                // While throwing, sprite 8 frame 3 is drawn at the hand, placed by facing and by
                // whether anim is 16 or 24.
                if ((objectStates[q]) == 2) // throwing
                {
                    if (objectFacing[q] == 1)
                    {
                        if (anim == (2 << 3))
                            sprites[8].setOffset(x + 22, y);
                        if (anim == (3 << 3))
                            sprites[8].setOffset(x + (22 - 20), y);
                    }
                    else
                    {
                        if (anim == (2 << 3))
                            sprites[8].setOffset(x + (26 - 22), y);
                        if (anim == (3 << 3))
                            sprites[8].setOffset(x + (26 - 2), y);
                    }
                    sprites[8].setFrame(3);
                    sprites[8].loaded = true;
                    sprites[8].draw();
                }
                sprites[6].setOffset(x, y);
                // Six frames per facing: facing 1 with anim 16 gives frame 8.
                int getframe = (objectFacing[q] * 6) + (anim >> 3);
                sprites[6].setFrame(getframe);
                if (objectVisibility[q])
                    sprites[6].draw();
            }
            else if (t == 51) // thrown projectile
            {
                sprites[8].setOffset(x, y);
                sprites[8].setFrame(anim >> 3);
                sprites[8].loaded = true;
                sprites[8].draw();
            }
            else if (t == 3)
            {
                // Full value 45 is the health given at spawn. The bar is hidden in state 4, the
                // dying state.
                if (objectStates[q] != 4)
                    if (objectFacing[q] == 1)
                        drawBar(x + 8 + 30, y + 16, objectHealth[q], 45, objectFlags[q] == 1);
                    else
                        drawBar(x - 5 + 8, y + 16, objectHealth[q], 45, objectFlags[q] == 1);
                if ((objectStates[q]) == 2) // throwing
                {
                    if (objectFacing[q] == 1)
                    {
                        if ((anim >> 3) == 2)
                            sprites[8].setOffset(x + 22, y);
                        if ((anim >> 3) == 3)
                            sprites[8].setOffset(x + (22 - 20), y);
                    }
                    else
                    {
                        if ((anim >> 3) == 2)
                            sprites[8].setOffset(x + (26 - 22), y);
                        if ((anim >> 3) == 3)
                            sprites[8].setOffset(x + (26 - 2), y);
                    }
                    sprites[8].setFrame(3);
                    sprites[8].draw();
                }
                // Only states 0 to 4 draw the body; sprite 3 is the same object as sprite 6.
                switch (objectStates[q])
                {
                case 2:
                case 0:
                case 1:
                case 3:
                case 4:
                    sprites[3].setOffset(x, y);
                    int getframe = (objectFacing[q] * 6) + (anim >> 3);
                    sprites[3].setFrame(getframe);
                    if (objectVisibility[q])
                        sprites[3].draw();
                    break;
                }
            }
            else if (t == 5) // boss with health in bossHealth
            {
                sprites[5].setOffset(x, y);
                // bossFacing is the facing, and this sprite has 8 frames per facing.
                int getframe = (bossFacing * 8) + (anim >> 3);
                sprites[5].setFrame(getframe);
                if (objectVisibility[q])
                {
                    sprites[5].draw();
                    // Hidden in state 4. bossFacing 0 puts the bar at X + 3 and facing 1 at X +
                    // 38.
                    if (objectStates[q] != 4)
                        if (bossFacing == 0)
                            drawBar(x - 5 + 8, y + 8, bossHealth, 80, objectFlags[q] == 1);
                        else
                            drawBar(x + 8 + 30, y + 8, bossHealth, 80, objectFlags[q] == 1);
                }
            }
            else if (t == 4) // trap
            {
                // Level 2 uses trap frames 0 to 2 and other levels frames 3 to 5. The update keeps
                // anim between 0 and 16.
                if (levelNumber == 2)
                    sprites[4].setFrame(anim >> 3);
                else
                    sprites[4].setFrame(3 + (anim >> 3));
                sprites[4].setOffset(x, y);
                sprites[4].draw();
            }
            else if (t == 50) // popup text
            {
                if (objectVisibility[q] && (objectTexts[q] != null))
                {
                    GameCanvas.screen.setFont(GameCanvas.menuFont);
                    GameCanvas.screen.setClip(0, 0, 128, 128); // Reset clipping
                    GameCanvas.screen.setColor(0x000000);
                    // Anchor 17 is Graphics.TOP plus Graphics.HCENTER, so X is the text's centre.
                    // The black copy one pixel down and right is a shadow under the green text.
                    GameCanvas.screen.drawString(objectTexts[q], objectPositionsX[q] - levelScroll + 1, y + 1, 17);
                    GameCanvas.screen.setColor(0x00FF00);
                    GameCanvas.screen.drawString(objectTexts[q], objectPositionsX[q] - levelScroll, y, 17);
                }
            }
            else if (t == 11) // pickup item
            {
                // Here anim holds the item kind 0 to 6, used directly as the frame.
                sprites[11].setFrame(anim);
                sprites[11].setOffset(x, y);
                // loaded follows the object's visibility so the item blinks near the end of its
                // lifetime.
                sprites[11].loaded = objectVisibility[q];
                sprites[11].draw();
            }
            else if (t == 10) // breakable container
            {
                // Breaking anim runs 0 to 4, so the frames go 0, 0, 1, 1, 2 before the container
                // is removed.
                sprites[10].setFrame(anim >> 1);
                sprites[10].setOffset(x, y);
                sprites[10].draw();
            }
            else if (t == 9)
            {
                if (objectVisibility[q])
                {
                    // Anim values 2 and 4 both show frame 3 of the facing's six; the knocked-away
                    // state uses 5.
                    if (anim == 2 || anim == 4)
                    {
                        anim = 3;
                    }
                    sprites[9].setFrame(((objectFacing[q] * 6) + (anim)));
                    sprites[9].setOffset(x, y);
                    sprites[9].draw();
                }
            }
            else if (t == 8) // effect or missile
            {
                sprites[8].loaded = true;
                sprites[8].setFrame(anim);
                // States 40 to 42 blink during their last 7 updates, shown on 2 of every 4 frames.
                switch (objectStates[q])
                {
                case 40:
                    if (objectTimers[q] < 8)
                        sprites[8].loaded = (GameCanvas.frameCount & 3) > 1;
                    break;
                case 41:
                case 42:
                    if (objectTimers[q] < 8)
                        sprites[8].loaded = (GameCanvas.frameCount & 3) > 1;
                    break;
                default:
                    break;
                }
                sprites[8].setOffset(x, y);
                sprites[8].draw();
            }
            else
            {
                try
                {
                    // Set sprite frame
                    if (((t == 2) || (t == 1)))
                    {
                        // Types 1 and 2 take the frame from their animation table; once anim runs
                        // past the table, the count minus one is used as the frame.
                        if ((anim >> 3) >= frameTable[objectFlags[q]][0])
                        {
                            // Past the last frame
                            if (t == 2)
                                sprites[2].setFrame(frameTable[objectFlags[q]][0] - 1);
                            else
                                sprites[5].setFrame(frameTable[objectFlags[q]][0] - 1);
                        }
                        else
                        {
                            // Not last frame
                            if (t == 2)
                                sprites[2].setFrame(frameTable[objectFlags[q]][(anim >> 3) + 1]);
                            else
                                sprites[5].setFrame(frameTable[objectFlags[q]][(anim >> 3) + 1]);
                        }
                    }
                    else
                        sprites[t].setFrame(0);
                    // Type 1 uses the sprite of type 5
                    if (t == 1)
                        sprites[5].setOffset(x, y);
                    else
                        sprites[t].setOffset(x, y);

                    // Tables 26 and 27 (type 2 knocked down) and 34 and 35 (type 1 defeated) are
                    // the dying tables; every other table draws normally.
                    if ((objectFlags[q] != 26) && (objectFlags[q] != 27) && (objectFlags[q] != 34) && (objectFlags[q] != 35))
                    {
                        if (t == 1)
                        {
                            sprites[5].draw();
                            // Type 1's bar is full at 8, its spawn health, placed by the table's
                            // facing bit and flashing while objectFacing is 1, which is set on a
                            // hit.
                            if (objectHealth[q] > 0)
                                if ((objectFlags[q] & 1) == 1)
                                    drawBar(x + 8 + 26, y + 8, objectHealth[q], 8, objectFacing[q] == 1);
                                else
                                    drawBar(x - 4 + 8, y + 8, objectHealth[q], 8, objectFacing[q] == 1);
                        }
                        else
                            sprites[t].draw();
                    }
                    else if ((t == 1) && (objectTimers[q] > 30)) // dying: blink
                    {
                        // Type 1 blinks from dying timer 31 until removal at 40; type 2 likewise
                        // from 11 until removal at 20.
                        if ((GameCanvas.frameCount & 3) <= 1)
                            sprites[5].draw();
                    }
                    else if ((t == 2) && (objectTimers[q] > 10)) // dying: blink
                    {
                        if ((GameCanvas.frameCount & 3) <= 1)
                            sprites[t].draw();
                    }
                    else if (t == 1)
                        sprites[5].draw();
                    else
                        sprites[t].draw();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Draw the platforms
        for (int i = 0; i < zones[0]; i++)
        {
            int off = 1 + i * 4;
            // A zone is processed while levelScroll lies within 128 pixels of its X range.
            // Countdown and fall advance only here, once per drawn frame, and pause while the zone
            // is out of range.
            if ((levelScroll > (zones[off + 0] - 128)) && (levelScroll < (zones[off + 1] + 128)))
                for (int j = zones[off + 2]; j <= zones[off + 3]; j++)
                {
                    // A falling platform drops 7 pixels per frame; collidesWithPlatform keeps
                    // testing it at the new Y.
                    if (zoneTypes[j] == 1)
                        zoneRanges[j] += 7;
                    // Counts down to 1, which starts the fall above on the next frame.
                    if (zoneTypes[j] > 1)
                        zoneTypes[j]--;
                    // Drawn until Y reaches 144, below the 128-pixel screen.
                    if (zoneRanges[j] < 144)
                    {
                        if (levelNumber == 1)
                            sprites[7].setFrame(0);
                        else
                            sprites[7].setFrame(1);
                        // Drawn 8 pixels left of its X, using the level 1 frame or the frame for
                        // the other levels.
                        sprites[7].setOffset(zonePositions[j] - levelScroll - 8, zoneRanges[j]);
                        sprites[7].draw();
                    }
                }
        }

        // Draw the hero on screen
        {
            // Table entries are renumbered to sprite frames in two steps: 27 becomes 26, 33
            // becomes 35, 48 becomes 52, 49 becomes 50, and 53 stays 53. updatePlayer repeats this
            // mapping for the hitboxes, so both copies must stay identical.
            int f = frameTable[objectFlags[0]][(objectAnimations[0] >> 3) + 1];
            // Map the animation table entry to a sprite frame
            if ((f == 27) || (f == 53))
                f--;
            else if (f > 32)
                f += 2;
            if (f == 51)
                f--;
            else if (f == 50)
                f += 2;
            else if (f > 51)
                f++;
            sprites[0].setFrame(f);
            sprites[0].loaded = true;
            // The hero is drawn 8 pixels below its Y, the same offset used for its hitboxes.
            sprites[0].setOffset(objectPositionsX[0] - levelScroll, objectPositionsY[0] - scrollY + 8);
            sprites[0].draw();
        }

        // Draw the score, lives etc.
        drawHud();
    }
    // Set object state and animation table index
    void setFrame(int id, int state, int animTable, boolean keepFacing)
    {
        objectStates[id] = (byte)state;
        // id is an object ID. When keepFacing is true, the object's current facing bit is added
        // to animTable. When false, animTable is used as given, so its own low bit sets the
        // facing. For example, with flags 3, setFrame(0, 0, 0, true) gives 1.
        objectFlags[id] = (byte)(animTable + ((keepFacing) ? (objectFlags[id] & 1) : 0));
    }
    // Rectangle overlap test
    static final boolean overlaps(short x1, short y1, short x2, short y2, short x3, short y3, short x4, short y4)
    {
        // do overlap test
        if ((x1 > x4) || (y1 > y4) || (x2 < x3) || (y2 < y3))
            return false;
        // Reached when the boxes share at least one point. Edges are inclusive, so X ranges 0 to
        // 10 and 10 to 20 overlap. Arguments are the first box's corners followed by the second's.
        return true;
    }
    // Make hero do stuff
    void updatePlayer()
    {
        // One step of the hero's state machine, with the state in objectStates[0] and the table in
        // objectFlags[0]. Most states switch to falling, state 10, when no ground is found.
        // Afterwards the hero is clamped to the screen, falls off the bottom and zero health are
        // handled, the level exit is checked and gAreaBounds is rebuilt.
        switch (objectStates[0])
        {
        case 0:
            // Standing on ground: Y snaps down to a multiple of 8, for example 45 to 40, and the
            // spot becomes the respawn point.
            if (isBlocked()) // remember the last safe position
            {
                objectPositionsY[0] = (short)((objectPositionsY[0] / 8) * 8);
                levelExitX = objectPositionsX[0];
                levelExitY = objectPositionsY[0];
                standingOnPlatform = false;
                // Runs the platform test again; isBlocked has already run it, so either call may
                // start a platform's countdown.
                if (collidesWithPlatform())
                    standingOnPlatform = true;
            }
            // Tested again after the snap. With nothing below, the hero falls straight down at 4
            // pixels.
            if (!isBlocked()) // nothing below: start falling
            {
                heroVelocityX = 0;
                jumpGravity = 64;
                setFrame(0, 10, 10, true); // Set frame
                objectAnimations[0] = 0; // Reset timer
                break;

            }
            objectAnimations[0]++; // Update timer
            // Each key test below can overwrite the state set by an earlier one, so when several
            // are held the last matching test wins: down beats 2, 1, jump, 5, 4, 6 and 9.
            if (GameCanvas.key9Held)
            {
                setFrame(0, 6, 6, true);
            }
            if (GameCanvas.key6Held)
            {
                setFrame(0, 4, 4, true);
            }
            // Cleared while standing, so a new kick starts from its first rising step.
            herotimer = 0;
            if (GameCanvas.key4Held)
            {
                // Key 4 selects table 3 and key 5 table 2; the walking code moves right only when
                // the table is exactly 2.
                setFrame(0, 2, 3, false);
            }
            if (GameCanvas.key5Held)
            {
                setFrame(0, 2, 2, false);
            }
            if (GameCanvas.jumpKickHeld)
            {
                // Up or # kicks toward the current facing: facing bit 0 uses table 8, bit 1
                // uses table 9.
                if ((objectFlags[0] & 1) == 0)
                    setFrame(0, 8, 8, false);
                else
                    setFrame(0, 8, 9, false);
            }
            if (GameCanvas.key1Held)
            {
                setFrame(0, 8, 9, false);
            }
            if (GameCanvas.key2Held)
            {
                setFrame(0, 8, 8, false);
            }
            if (GameCanvas.downHeld)
            {
                setFrame(0, 12, 12, true);
            }
            break;
        case 2: // walking
            // The 12-pixel step and the wall test happen only on every other update.
            if (phase == 0)
            {
                objectAnimations[0] += (4 << 1);
                short prevx = objectPositionsX[0];
                // Table 2 moves right; any other table moves left.
                objectPositionsX[0] += (((objectFlags[0] - 2) == 0) ? 12 : -12);
                if ((objectFlags[0] - 2) == 0)
                {
                    // A tile 2 in front of the body undoes the step. The probe is X + 22 when
                    // moving right and X + 24 when moving left, measured after the move.
                    if (ScrollingMap.tileAt(objectPositionsX[0] + 22, objectPositionsY[0] + 24) == 2)
                        objectPositionsX[0] = prevx;
                }
                else
                {
                    if (ScrollingMap.tileAt(objectPositionsX[0] + 24, objectPositionsY[0] + 24) == 2)
                        objectPositionsX[0] = prevx;
                }
            }
            phase++;
            phase %= 2;
            // Walking off a ledge falls with 2 pixels of drift per update in the walking
            // direction.
            if (!isBlocked())
            {
                heroVelocityX = (objectFlags[0] - 2) == 0 ? 2 : -2; // Fall in the walking direction
                jumpGravity = 64;
                setFrame(0, 10, 10, true); // Set frame
                objectAnimations[0] = 0; // Reset timer
                break;
            }
            // Releasing the key for the current direction returns to standing.
            if ((((objectFlags[0] - 2) == 0) && (!GameCanvas.key5Held)) || (((objectFlags[0] - 2) != 0) && (!GameCanvas.key4Held)))
                setFrame(0, 0, 0, true); // Standing frame
            break;
        case 4:
            if (!isBlocked())
            {
                jumpGravity = 64;
                heroVelocityX = 0;
                setFrame(0, 10, 10, true); // Set frame
                objectAnimations[0] = 0; // Reset timer
                break;
            }
            // Each table frame lasts two updates. The move ends once the table is done and key 6
            // has been released.
            objectAnimations[0] += 4;
            if (((objectAnimations[0] >> 3) >= frameTable[objectFlags[0]][0]) && !GameCanvas.key6Held) // If animation done and key released
            {
                objectAnimations[0] = 0; // Reset timer
                setFrame(0, 0, 0, true); // Standing frame
            }
            break;
        case 6:
            if (!isBlocked())
            {
                jumpGravity = 64;
                heroVelocityX = 0;
                setFrame(0, 10, 10, true); // Set frame
                objectAnimations[0] = 0; // Reset timer
                break;
            }
            // Same timing as state 4; at the end of the table the move restarts while key 6 is
            // held and flips toggle each time.
            objectAnimations[0] += 4;
            if ((objectAnimations[0] >> 3) >= frameTable[objectFlags[0]][0])
            {
                toggle = toggle ^ 1;
                if (!GameCanvas.key6Held)
                {
                    objectAnimations[0] = 0; // Reset timer
                    setFrame(0, 0, 0, true); // Standing frame
                    break;
                }
                setFrame(0, 6, 6, true);
            }
            break;
        case 8: // Jump kick (8), double kick (16)
        case 16:
            // The arc by herotimer: 4 updates up 5 pixels, 4 up 3, 4 down 4, then down 5 per
            // update until landing, with 5 pixels forward each update. State 8 shows frame 1 until
            // herotimer 8 and frame 2 after.
            if (herotimer < 4) // rising
            {
                objectPositionsY[0] -= 5;
                if (objectStates[0] == 8)
                    objectAnimations[0] = 8;
            }
            else if (herotimer < 8)
            {
                objectPositionsY[0] -= 3;
            }
            else if (herotimer < 12) // falling
            {
                objectPositionsY[0] += 4;
                if (objectStates[0] == 8)
                    objectAnimations[0] = 16;
            }
            else if (herotimer >= 12)
            {
                objectPositionsY[0] += 5;
            }
            // The double kick shows frame 0 until herotimer reaches 8 and frame 1 after.
            if (objectStates[0] == 16)
            {
                objectAnimations[0] = herotimer;
                if (objectAnimations[0] > 8)
                    objectAnimations[0] = 8;
            }
            if ((objectStates[0] == 8) || (objectStates[0] == 16)) // move forward in the air
                objectPositionsX[0] += (((objectFlags[0] & 1) == 0) ? 5 : -5);
            // From the sixth update on, a forward step into ground is undone.
            if ((herotimer >= 6) && isBlocked())
                objectPositionsX[0] -= (((objectFlags[0] & 1) == 0) ? 5 : -5);
            herotimer++;
            // Landing is checked only from update 8, after the rise. Resetting herotimer ends the
            // kick below.
            if (herotimer >= 8 && isBlocked())
                herotimer = 0;
            // Holding 9 during a kick turns it into the double kick without restarting the arc.
            if (GameCanvas.key9Held)
            {
                if (objectStates[0] == 8)
                    setFrame(0, 16, 16, true);
                if (objectStates[0] == 16)
                {
                    objectAnimations[0] = herotimer;
                    if (objectAnimations[0] > 8)
                        objectAnimations[0] = 8;
                }
            }
            // After landing the hero enters falling, which finds ground on the next update and
            // stands.
            if (herotimer == 0 && ((objectStates[0] == 8) || (objectStates[0] == 16))) // landed
                setFrame(0, 10, 10, true); // Set frame
            break;
        case 10: // falling
            objectAnimations[0] = 0; // Reset timer
            // Drift is undone when it would put the feet into ground.
            objectPositionsX[0] += heroVelocityX; // Move hero
            if (isBlocked()) // If blocked
                objectPositionsX[0] -= heroVelocityX; // Undo movement
            // Fall speed grows by half a pixel per update: jumpGravity 64, 72, 80 give 4, 4 and 5
            // pixels, up to 8 at the cap of 128.
            if (!isBlocked()) // If not blocked
                objectPositionsY[0] += (jumpGravity >> 4); // Move hero
            else
            {
                // Landing snaps Y down to the 8-pixel grid and stands.
                objectPositionsY[0] = (short)((objectPositionsY[0] / 8) * 8);
                setFrame(0, 0, 0, true); // Standing frame
            }
            jumpGravity += 8;
            if (jumpGravity > 128)
                jumpGravity = 128;
            break;
        case 12:
            if (!isBlocked()) // If not blocked
            {
                jumpGravity = 64;
                heroVelocityX = 0;
                setFrame(0, 10, 10, true); // Set frame
                objectAnimations[0] = 0; // Reset timer
                break;
            }
            // The crouch lasts while down is held.
            if (!GameCanvas.downHeld)
                setFrame(0, 0, 0, true); // Standing frame
            break;
        case 18: // knocked back
            // Each table frame lasts 8 updates, and the hero stands again when the table ends. The
            // hitter sets heroVelocityX and jumpGravity before entering this state, and gravity
            // here has no cap.
            objectAnimations[0]++;
            if ((objectAnimations[0] >> 3) >= frameTable[objectFlags[0]][0])
            {
                objectAnimations[0] = 0; // Reset timer
                setFrame(0, 0, 0, true); // Standing frame
            }
            objectPositionsX[0] += heroVelocityX; // Move hero
            if (!isBlocked()) // If not blocked
                objectPositionsY[0] += (jumpGravity >> 4); // Move hero
            else
                heroVelocityX = 0; // Clear direction
            jumpGravity += 10; // Increase gravity
            break;
        case 20: // dying
            // Face away from the last hit
            if (objectCounters[0] == 0)
                objectFlags[0] |= 1;
            else
                objectFlags[0] &= ~1;
            // anim wraps modulo the table's frame count.
            objectAnimations[0] += 3;
            objectAnimations[0] %= frameTable[objectFlags[0]][0];
            objectTimers[0]++;
            // In the air the hero drifts 3 pixels away from the hit and moves (timer - 7) >> 2
            // pixels down: at timer 1 that is -2, a small rise, and at timer 15 it is 2.
            if (!isBlocked())
            {
                short prevx = objectPositionsX[0]; // Save previous position
                objectPositionsX[0] += objectCounters[0] == 0 ? 3 : -3; // Move hero
                if (isBlocked()) // Undo movement if blocked
                    objectPositionsX[0] = prevx;
                objectPositionsY[0] += (objectTimers[0] - 7) >> 2; // Move hero
                // Below Y 128 a life is spent. With a life left, health returns to 100 and the
                // state stays 20; the fall check below then puts the hero back at the last safe
                // spot.
                if (objectPositionsY[0] > 128)
                {
                    // Handle lost life
                    userLives--;
                    // The game ends when lives go from 0 to -1, not when they reach 0.
                    if (userLives >= 0)
                    {
                        userHealth = 100; // Full health
                        break;
                    }
                    levelComplete = true;
                }
                break;
            }
            // On the ground, after 12 updates the hero stands up where it lies, at the cost of a
            // life.
            if (objectTimers[0] >= 12)
            {
                objectAnimations[0] = 0;
                setFrame(0, 0, 0, true);
                // Handle lost life
                userLives--;
                if (userLives >= 0)
                {
                    userHealth = 100; // Full health
                    break;
                }
                levelComplete = true;
                break;
            }
            objectPositionsY[0] += (objectTimers[0] - 7) >> 2; // Move hero
            break;
        default:
            break;
        }
        // Make sure objectPositionsX[0] is in bounds
        if (objectPositionsX[0] >= (levelScroll + 128 - 20))
            objectPositionsX[0] = (short)(levelScroll + 128 - 20);
        // X stays between levelScroll - 8 and levelScroll + 108: with levelScroll 200, from 192 to
        // 308.
        if (objectPositionsX[0] <= (levelScroll - 8))
            objectPositionsX[0] = (short)(levelScroll - 8);
        if (((objectAnimations[0]) >> 3) >= frameTable[objectFlags[0]][0]) // Is at last frame?
            objectAnimations[0] = 0; // Reset timer
        // Fell below the screen
        if (objectPositionsY[0] >= 120)
        {
            // Falling below Y 120 costs 25 health unless the hero is standing or dying. If health
            // remains the hero goes back to the last safe spot; otherwise it enters the dying
            // state.
            if (userHealth > 0)
            {
                if ((objectStates[0] != 0) && (objectStates[0] != 20))
                    userHealth -= 25;
                if (userHealth > 0)
                {
                    // Still alive: back to the last safe position
                    setFrame(0, 0, 0, true);
                    objectPositionsX[0] = (short)levelExitX;
                    objectPositionsY[0] = (short)levelExitY;
                    // The platform stood on may have dropped, so the hero moves right in 16-pixel
                    // steps until isBlocked finds ground, then 12 pixels further.
                    if (standingOnPlatform)
                    {
                        while (!isBlocked())
                            objectPositionsX[0] += 16;
                        objectPositionsX[0] += 12;
                    }
                }
                else
                    setFrame(0, 20, 20, true); // Death frame
            }
            else
                setFrame(0, 20, 20, true); // Death frame
            objectAnimations[0] = 0; // Reset timer
            // Lets the scroll code move the view back left when the hero ends up left of the
            // scroll anchor.
            playerDead = true;
        }
        // Start dying when health runs out
        if (userHealth <= 0)
            if (objectStates[0] != 20)
            {
                // The state test makes dying start once, so its timer is not reset on later
                // updates.
                objectAnimations[0] = 0; // Reset timer
                objectTimers[0] = 0; // Hero dead timer
                userHealth = 0; // Health
                setFrame(0, 20, 20, true); // Death frame
                GameCanvas.playSound(8);
            }
        // Level 4 ends when no counted enemy is left and the hero is standing: levelNumber becomes
        // 5 and the same end sequence as leaving the last level by walking is started.
        if ((levelNumber == 4) && (enemyCount == 0) && (objectStates[0] == 0))
        {
            levelNumber = 5;
            endlevel = true;
            GameCanvas.countdown = 120;
        }
        else if (objectPositionsX[0] >= 78 * 32 || // exit level if walk far right
                 (GameCanvas.keyHistory[0] == '5' && GameCanvas.keyHistory[1] == '3' && // cheat code
                  GameCanvas.keyHistory[2] == '8' && GameCanvas.keyHistory[3] == '3' && GameCanvas.keyHistory[4] == '5'))
        {
            // Clearing the key history keeps the sequence from firing again on the next update.
            GameCanvas.keyHistory[0] = 0;
            GameCanvas.keyHistory[1] = 0;
            GameCanvas.keyHistory[2] = 0;
            GameCanvas.keyHistory[3] = 0;
            GameCanvas.keyHistory[4] = 0;
            // Up to level 4 the next stage is loaded while the canvas is suspended and not
            // painting; moving past level 4 ends the game instead.
            levelNumber++;
            if (levelNumber != 5)
            {
                //load next level
                GameCanvas.suspended = true;
                while (GameCanvas.painting)
                    ;
                ScrollingMap.collectGarbage();
                FistsOfWudan.canvas.loadStage(levelNumber);

                GameCanvas.suspended = false;
            }
            else
            {
                //exiting the game
                GameCanvas.suspended = true;
                while (GameCanvas.painting)
                    ;
                endlevel = true;
                GameCanvas.countdown = 120;
            }
        }
        // Set frame index for the hitboxes
        int getframe = (objectAnimations[0]) >> 3;
        if (getframe >= frameTable[objectFlags[0]][0])
            getframe = frameTable[objectFlags[0]][0] - 1; // Limit to end of array
        int f = frameTable[objectFlags[0]][getframe + 1];
        if ((f == 27) || (f == 53))
            f--;
        else if (f > 32)
            f += 2;
        if (f == 51)
            f--;
        else if (f == 50)
            f += 2;
        else if (f > 51)
            f++;
        short x = objectPositionsX[0];
        short y = (short)(objectPositionsY[0] + 8);
        Sprite thisSpr = sprites[0];
        try
        {
            // The first rect is the body, offset by X and by Y + 8 like the drawn sprite.
            gAreaBounds[4] = (short)(thisSpr.leftEdges[0][f] + x);
            gAreaBounds[5] = (short)(thisSpr.topEdges[0][f] + y);
            gAreaBounds[6] = (short)(thisSpr.rightEdges[0][f] + x);
            gAreaBounds[7] = (short)(thisSpr.bottomEdges[0][f] + y);
            // A second rect, when the frame has one, is the attacking limb.
            if (thisSpr.rectCounts[f] > 1)
            {
                gAreaBounds[0] = (short)(thisSpr.leftEdges[1][f] + x);
                gAreaBounds[1] = (short)(thisSpr.topEdges[1][f] + y);
                gAreaBounds[2] = (short)(thisSpr.rightEdges[1][f] + x);
                gAreaBounds[3] = (short)(thisSpr.bottomEdges[1][f] + y);
            }
            else
            {
                gAreaBounds[0] = gAreaBounds[1] = gAreaBounds[2] = gAreaBounds[3] = -100; //invalidate attack hitbox
            }
        }
        catch (Exception e)
        {
            // On failure gAreaBounds keeps the previous update's boxes.
            System.out.println("Exch:" + f);
        }
    }
    // Update hero and enemies
    void updateObjects()
    {
        int i, m;
        // Nothing runs until startLevel has finished.
        if (!ready2go)
            return;
        // Set limits for onscreen updates
        screenLeft = levelScroll - 48;
        // Culling span for this update, from 48 pixels left of the screen to its right edge.
        screenRight = levelScroll + 128;
        // The hero moves first, so gAreaBounds holds this update's boxes for every object below.
        updatePlayer();
        // objectCount is re-read on each pass, so objects spawned inside the loop are updated in
        // the same frame. removeObject(i) moves the last live object into position i, which this
        // pass then does not revisit.
        for (i = 1; i < objectCount; i++)
        {
            int m1 = activeObjectIndices[i];
            short x = objectPositionsX[m1];
            short y = objectPositionsY[m1];
            m = objectTypes[m1];
            if (m == 14) // boss
            {
                {
                    int dx = objectPositionsX[0] - x;
                    int absdx = Math.abs(dx);
                    // Hits are exchanged only while the boss has health and is not knocked back
                    // (state 7).
                    if ((objectHealth[m1] > 0) && (objectStates[m1] != 7))
                    {
                        // Hit flag for the bar's flash, cleared on every update.
                        objectFlags[m1] = 0;
                        if (dx > 0)
                            objectFacing[m1] = 0; // Face right
                        else
                            objectFacing[m1] = 1; // Face left
                        Sprite thisSpr = sprites[14];
                        if (thisSpr == null)
                            continue;
                        // The same frame as drawn, eight per facing, without the 16-pixel shift
                        // drawObjects applies to frame 5.
                        int getframe = (objectFacing[m1] << 3) + (objectAnimations[m1] >> 3);
                        // Hit by the hero
                        if (overlaps((short)(x + thisSpr.leftEdges[0][getframe]), (short)(y + thisSpr.topEdges[0][getframe]),
                                     (short)(x + thisSpr.rightEdges[0][getframe]), (short)(y + thisSpr.bottomEdges[0][getframe]),
                                     gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3]))
                        {
                            objectFlags[m1] = 1;
                            // Contact costs 1 health every other update.
                            if ((GameCanvas.frameCount & 1) == 0)
                            {
                                objectHealth[m1]--;
                                GameCanvas.playSound(5);
                                // Each time health reaches a multiple of 5, the boss is knocked
                                // back for 6 to 11 updates, pushed the way the hero faces and
                                // turned toward the hero: from 75 the first knockback comes at 70.
                                if ((objectHealth[m1] % 5) == 0)
                                {
                                    objectStates[m1] = 7;
                                    objectTimers[m1] = 6 + randomInt(6);
                                    objectCounters[m1] = (objectFlags[0] & 1);
                                    objectFacing[m1] = (byte)(objectCounters[m1] ^ 1);
                                }
                            }
                            // At 0 or below the boss enters state 5 for 40 updates before removal.
                            if (objectHealth[m1] <= 0)
                            {
                                objectStates[m1] = 5; // Corpse
                                GameCanvas.playSound(5);
                                objectTimers[m1] = 40;
                            }
                        }

                        // Hero hit by the boss
                        if (thisSpr.rectCounts[getframe] > 1)
                            if (overlaps((short)(x + thisSpr.leftEdges[1][getframe]), (short)(y + thisSpr.topEdges[1][getframe]),
                                         (short)(x + thisSpr.rightEdges[1][getframe]), (short)(y + thisSpr.bottomEdges[1][getframe]),
                                         gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7]))
                            {
                                // The boss's strike rect costs 1 health per update of contact, and
                                // the hero's hit side becomes the boss's facing.
                                userHealth--;
                                objectCounters[0] = objectFacing[m1];
                            }
                    }
                    // state machine of the boss
                    switch (objectStates[m1])
                    {
                    case 0:
                        objectAnimations[m1] = 0;
                        // Idle: within 30 pixels, half the time it attacks, with state 3 and state
                        // 4 each a quarter; otherwise it walks away.
                        if (absdx < 30) // Combat distance
                        {
                            if (randomInt(8) < 4)
                            {
                                if (randomInt(8) < 4)
                                {
                                    objectStates[m1] = 3;
                                    objectAnimations[m1] = 24;
                                    break;
                                }
                                objectStates[m1] = 4;
                                objectAnimations[m1] = 0;
                                break;
                            }
                            // Choose direction
                            if (x > (levelScroll + 48) && x < (levelScroll + 128 - 64))
                                if (dx < 0)
                                    objectCounters[m1] = 0;
                                else
                                    objectCounters[m1] = 1;
                            else if (x <= (levelScroll + 48))
                                objectCounters[m1] = 0;
                            else
                                objectCounters[m1] = 1;
                            // Counter 0 moves right. Between 48 and 64 pixels into the screen it
                            // takes the side away from the hero; nearer the left edge it goes
                            // right, otherwise left.
                            objectStates[m1] = 1;
                            objectTimers[m1] = 40 + randomInt(20);
                        }
                        // The timer also counts on the update that started a walk. When it reaches
                        // 0 while idle, the boss shoots.
                        objectTimers[m1]--;
                        if (objectTimers[m1] == 0)
                        {
                            objectStates[m1] = 6;
                            // Shooting starts at anim 32; the fire is released at anim 40, four
                            // updates later.
                            objectAnimations[m1] = (4 << 3);
                            if (dx < 0)
                                objectTimers[m1] = -1;
                            else
                                objectTimers[m1] = 1;
                        }
                        break;

                    case 1:
                        // 6 pixels per update, cycling frames 0 to 2.
                        objectAnimations[m1] += (4);
                        if (objectCounters[m1] == 0)
                            objectPositionsX[m1] += 6;
                        else
                            objectPositionsX[m1] -= 6;
                        if (objectAnimations[m1] >= (3 << 3))
                            objectAnimations[m1] = 0;
                        objectTimers[m1]--;
                        // Test for stopping
                        if (absdx > 70 || objectTimers[m1] <= 0 || x < (levelScroll + 16) || x > (levelScroll + 128 - 64))
                        {
                            // The walk ends when the hero is over 70 pixels away, time runs out or
                            // the boss nears a screen edge, and the boss then shoots.
                            objectStates[m1] = 6;
                            objectAnimations[m1] = 32;
                            if (dx < 0)
                                objectTimers[m1] = -1;
                            else
                                objectTimers[m1] = 1;
                        }
                        break;

                    case 3:
                        // Starts at anim 24 and ends at 32, two updates. Within 40 pixels the boss
                        // may chain another attack, a quarter chance each; otherwise it rests 15
                        // to 24 updates, or walks when the hero is 40 or more away.
                        objectAnimations[m1] += (4);
                        if (objectAnimations[m1] >= (4 << 3)) // End cycle
                        {
                            objectAnimations[m1] = 0;
                            if (absdx < 40) // Combat distance
                            {
                                if (randomInt(8) < 4)
                                    if (randomInt(8) < 4)
                                    {
                                        objectStates[m1] = 3;
                                        objectAnimations[m1] = 24;
                                    }
                                    else
                                    {
                                        objectStates[m1] = 4;
                                        objectAnimations[m1] = 0;
                                    }
                                else //stop attacking
                                {
                                    objectStates[m1] = 0;
                                    objectTimers[m1] = 15 + randomInt(10);
                                }
                            }
                            else
                            {
                                objectStates[m1] = 1;
                                objectTimers[m1] = 40 + randomInt(20);
                            }
                        }
                        break;

                    case 4:
                        objectAnimations[m1] += (2);
                        // The jump from anim 8 to 40 shows frame 0 for four updates, then frame 5,
                        // the shifted strike frame, for four more.
                        if (objectAnimations[m1] == 8)
                            objectAnimations[m1] = (5 << 3);
                        if (objectAnimations[m1] >= (6 << 3)) // End cycle
                        {
                            objectAnimations[m1] = 0;
                            if (absdx < 40) // Combat distance
                            {
                                if (randomInt(8) < 4)
                                    if (randomInt(8) < 4)
                                    {
                                        objectStates[m1] = 3;
                                        objectAnimations[m1] = 24;
                                    }
                                    else
                                    {
                                        objectStates[m1] = 4;
                                        objectAnimations[m1] = 0;
                                    }
                                else //stop attacking
                                {
                                    objectStates[m1] = 0;
                                    objectTimers[m1] = 15 + randomInt(10);
                                }
                            }
                            else
                            {
                                objectStates[m1] = 1;
                                objectTimers[m1] = 40 + randomInt(20);
                            }
                        }
                        break;
                    case 5: // defeated
                        // Removed after 40 updates for 200 points, blinking during the last 14.
                        objectAnimations[m1] = (7 << 3);
                        objectTimers[m1]--;
                        if (objectTimers[m1] == 0)
                        {
                            removeObject(i);
                            addScore(200);
                        }
                        if (objectTimers[m1] < 15)
                        {

                            objectVisibility[m1] = ((GameCanvas.frameCount & 3) < 2);
                        }
                        break;
                    case 6: // shooting
                        // One fire per cycle, spawned at anim 40 in front of the boss with a speed
                        // of ±1 that grows each update.
                        if (objectAnimations[m1] == (5 << 3))
                        {
                            if (objectFacing[m1] == 0) //heading right
                            {
                                int v = spawnObject(x + 35 + 16, y + 4, (byte)53, 0, 0, 1);
                                objectFacing[v] = 0;
                                GameCanvas.playSound(1);
                            }
                            else
                            {
                                int v = spawnObject(x - 12, y + 4, (byte)53, 0, 0, -1);
                                objectFacing[v] = 1;
                                GameCanvas.playSound(1);
                            }
                        }
                        objectAnimations[m1] += (2);
                        if (objectAnimations[m1] >= (6 << 3)) // End cycle
                        {
                            objectStates[m1] = 0;
                            objectTimers[m1] = 15 + randomInt(10);
                        }
                        break;
                    case 7: // knocked back
                        // Shows frame 6. It slides by half the remaining timer per update, so a
                        // timer of 11 moves 5 pixels, and it returns to idle when the timer
                        // reaches 3. The slide stops near the screen edges.
                        objectAnimations[m1] = (6 << 3);
                        objectTimers[m1]--;
                        if (objectTimers[m1] == 3)
                        {
                            objectStates[m1] = 0;
                            objectTimers[m1] = 15 + randomInt(10);
                            objectAnimations[m1] = 0;
                        }
                        if (objectCounters[m1] == 0)
                        {
                            if (objectPositionsX[m1] < levelScroll + 128 - 64)
                                objectPositionsX[m1] += (objectTimers[m1] >> 1);
                        }
                        else if (objectPositionsX[m1] > levelScroll + 24)
                            objectPositionsX[m1] -= (objectTimers[m1] >> 1);
                        break;
                    }
                }
            }
            else
            {
                if (m == 52) // projectile
                {
                    // anim alternates 0 and 8, showing frames 7 and 8.
                    objectAnimations[m1] += (4 << 1); // Increment frame
                    if (objectAnimations[m1] >= (4 << 2))
                        objectAnimations[m1] = 0;
                    // The timer is the velocity and its size grows by 1 per update, so a shot
                    // starting at 1 moves 1, 2, 3 pixels and so on.
                    objectPositionsX[m1] += objectTimers[m1]; // Move missile
                    if (objectTimers[m1] > 0)    // Accelerate
                        objectTimers[m1]++;
                    else
                        objectTimers[m1]--;
                    // Leaving the culling span removes the shot.
                    if (objectPositionsX[m1] > screenRight || // Missile has gone off screen
                            objectPositionsX[m1] < screenLeft)
                        removeObject(i);
                    // Check for collision with hero
                    if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                 (short)(x + 0), (short)(y + 0), (short)(x + (12 - 1)), (short)(y + 6)))
                    {
                        // Contact costs 2 health per update; the popup is spawned on every fourth
                        // frame.
                        if ((GameCanvas.frameCount & 3) == 0)
                        {
                            int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                            objectTexts[idx] = "-8";
                        }
                        userHealth -= 2;
                        // The hero's hit side follows the shot's direction: moving right sets 0.
                        if (objectTimers[m1] > 0)
                            objectCounters[0] = 0;
                        else
                            objectCounters[0] = 1;
                    }
                }

                // The else below pairs with this test, so type 52 also runs through the later
                // chain, including the final off-screen removal.
                if (m == 53) //ground fire
                {
                    // After the first cycle anim loops from 8 to 15, the second flame frame.
                    objectAnimations[m1] += 2; // Increment frame
                    if (objectAnimations[m1] >= (8 << 1))
                        objectAnimations[m1] = (4 << 1);
                    objectPositionsX[m1] += objectTimers[m1]; // Move missile
                    if (objectTimers[m1] > 0)    // Accelerate
                        objectTimers[m1]++;
                    else
                        objectTimers[m1]--;
                    if (objectPositionsX[m1] > screenRight || // Missile has gone off screen
                            objectPositionsX[m1] < screenLeft)
                        removeObject(i);
                    // Check for collision with hero
                    if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                 (short)(x + 0), (short)(y + 0), (short)(x + (12 - 1)), (short)(y + 6)))
                    {
                        // 2 health per update of contact, like type 52.
                        userHealth -= 2;
                        if ((GameCanvas.frameCount & 3) == 0)
                        {
                            int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                            objectTexts[idx] = "-6";
                        }
                        if (objectTimers[m1] > 0)
                            objectCounters[0] = 0;
                        else
                            objectCounters[0] = 1;
                    }
                }
                else
                {
                    if (m == 12 || m == 13)
                    {
                        {
                            // Type 13 keeps objectHealth at 1, so this block runs until it is
                            // removed; its damage goes to bossHealth instead.
                            int dx = objectPositionsX[0] - x;
                            int absdx = Math.abs(dx);
                            if (objectHealth[m1] > 0)
                            {
                                // Hit flag for the flashing bar, cleared on every update.
                                objectFlags[m1] = 0;
                                if (m == 12)
                                {
                                    // Hit by the hero
                                    if (overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                 (short)(x + (26 - 9)), (short)(y + 0), (short)(x + 34), (short)(y + (10 + 12 + 10))))
                                    {
                                        // Type 12 loses 1 health on each update its box at X + 17
                                        // to + 34 touches the hero's attack box. At 0 it enters
                                        // state 4 and dies in 25 updates.
                                        objectFlags[m1] = 1;
                                        objectHealth[m1]--;
                                        GameCanvas.playSound(5);

                                        if (objectHealth[m1] <= 0)
                                        {
                                            objectStates[m1] = 4; // Corpse
                                            GameCanvas.playSound(5);
                                            objectTimers[m1] = 25;
                                        }
                                    }
                                }
                                else
                                {
                                    // Type 13 is not updated at all while the hero is more than
                                    // 250 pixels away.
                                    if (absdx > 250) // too far away
                                        continue;
                                    // Not hittable while knocked back (6) or dying (4). Contact
                                    // costs 1 bossHealth every other update.
                                    if (objectStates[m1] != 6 && objectStates[m1] != 4)
                                        if (overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                     (short)(x + 26 - 12), (short)(y + 0), (short)(x + 34), (short)(y + 10 + 12 + 10)))
                                        {
                                            objectFlags[m1] = 1;
                                            if ((GameCanvas.frameCount & 1) == 0)
                                            {
                                                bossHealth--;
                                                GameCanvas.playSound(5);
                                                if (bossHealth <= 0)
                                                {
                                                    objectStates[m1] = 4; // Corpse
                                                    objectTimers[m1] = 25;
                                                }
                                                else if ((bossHealth & 7) == 0) // knocked back every 8 hits
                                                {
                                                    // When bossHealth reaches a multiple of 8 the boss
                                                    // is knocked back for 8 to 13 updates and loses one
                                                    // extra point: at 72 it drops to 71. Push and facing
                                                    // follow the hero's facing, as for type 14.
                                                    objectStates[m1] = 6;
                                                    objectTimers[m1] = 8 + randomInt(6);
                                                    objectCounters[m1] = (objectFlags[0] & 1);
                                                    objectFacing[m1] = (byte)(objectCounters[m1] ^ 1);
                                                    bossHealth--;
                                                }
                                            }
                                        }
                                }
                                // Update facing
                                if (dx > 0)
                                    objectFacing[m1] = 0;
                                else
                                    objectFacing[m1] = 1;
                            }

                            switch (objectStates[m1])
                            {
                            case 0:
                                // Walks 4 pixels per update in the counter's direction, showing
                                // frames 0 and 1.
                                objectAnimations[m1] += 4;
                                if (objectCounters[m1] == 0)
                                    objectPositionsX[m1] += 4;
                                else
                                    objectPositionsX[m1] -= 4;
                                if (objectAnimations[m1] >= (4 << 2))
                                    objectAnimations[m1] = 0;
                                objectTimers[m1]--;
                                // Test for stopping
                                if (absdx > 70 || objectTimers[m1] <= 0 || x < (levelScroll + 16) || x > (levelScroll + 128 - 50))
                                {
                                    // Stops like the type 14 walk, at 70 pixels from the hero or
                                    // 16 from the left edge and 50 from the right, and then
                                    // throws.
                                    objectStates[m1] = 3;
                                    if (dx < 0)
                                        objectTimers[m1] = -1;
                                    else
                                        objectTimers[m1] = 1;
                                }
                                break;

                            case 3: // throwing
                                // The throw winds up over 24 updates, then fires a type 52 shot
                                // forward and idles 15 to 24 updates.
                                objectAnimations[m1]++;
                                if (objectAnimations[m1] >= (6 << 2)) // End cycle
                                {
                                    objectAnimations[m1] = 24;
                                    objectStates[m1] = 5;
                                    objectTimers[m1] = 15 + randomInt(10);
                                    if (objectFacing[m1] == 0)
                                    {
                                        spawnObject(x + (26 - 11) + 12, y + 2, (byte)52, 0, 0, 1);
                                        GameCanvas.playSound(1);
                                    }
                                    else
                                    {
                                        spawnObject(x + 2, y + 1, (byte)52, 0, 0, -1);
                                        GameCanvas.playSound(1);
                                    }
                                }
                                break;

                            case 4: // Dying
                                // Removed after 25 updates: type 12 scores 30, while type 13
                                // scores 150 and frees the scroll.
                                objectTimers[m1]--;
                                if (objectTimers[m1] == 0)
                                {
                                    removeObject(i);
                                    if (objectTypes[m1] == 12)
                                        addScore(30);
                                    else
                                    {
                                        addScore(150);
                                        scrollLocked = false;
                                    }
                                }
                                // Blinks for the last 9 updates and shows frame 6, which
                                // drawObjects maps to 7.
                                if (objectTimers[m1] < 10)
                                {

                                    objectVisibility[m1] = ((GameCanvas.frameCount & 3) < 2);
                                }
                                objectAnimations[m1] = (6 << 3);
                                break;

                            case 5: // standing
                                objectAnimations[m1] = 0;
                                // Idle: within 30 pixels it starts a walk of 40 to 59 updates;
                                // otherwise, once the timer runs out, it throws.
                                if (absdx < 30) // Combat distance
                                {
                                    if (x > levelScroll + 48 && x < (levelScroll + 128 - 48))
                                        if (absdx < 0)
                                            objectCounters[m1] = 0;
                                        else
                                            objectCounters[m1] = 1;
                                    else if (x <= (levelScroll + 48))
                                        objectCounters[m1] = 0;
                                    else
                                        objectCounters[m1] = 1;
                                    objectStates[m1] = 0;
                                    objectTimers[m1] = 40 + randomInt(20);
                                }
                                objectTimers[m1]--;
                                if (objectTimers[m1] == 0)
                                {
                                    objectStates[m1] = 3;
                                    if (dx < 0)
                                        objectTimers[m1] = -1;
                                    else
                                        objectTimers[m1] = 1;
                                }
                                break;

                            case 6: // knocked back
                                // Shows frame 7 and slides by half the timer per update until the
                                // timer reaches 3, then idles 20 to 29 updates.
                                objectAnimations[m1] = (7 << 3);
                                objectTimers[m1]--;
                                if (objectTimers[m1] == 3)
                                {
                                    objectAnimations[m1] = 0;
                                    objectStates[m1] = 5;
                                    objectTimers[m1] = 20 + randomInt(10);
                                }
                                if (objectCounters[m1] == 0)
                                {
                                    if (objectPositionsX[m1] < levelScroll + 128 - 50)
                                        objectPositionsX[m1] += (objectTimers[m1] >> 1);
                                }
                                else if (objectPositionsX[m1] > levelScroll)
                                    objectPositionsX[m1] -= (objectTimers[m1] >> 1);
                                break;

                            }
                        }
                    }
                    if (m == 6)
                    {
                        // Inactive until the hero reaches X 2176.
                        if (objectPositionsX[0] < 2176)
                            continue;
                        int hx = objectPositionsX[0];
                        int dx = hx - x;
                        int frame = (objectFacing[m1] * 6) + (objectAnimations[m1] >> 3);
                        int absdx = Math.abs(dx);
                        // Allow hero to hit enemy
                        if (bossHealth > 0)
                        {
                            // Faces the hero while it has health. Contact with its box at X + 10
                            // to + 30 and Y + 11 to + 47 costs 1 bossHealth per update.
                            if (dx > 0)
                                objectFacing[m1] = 0; // Facing right
                            else
                                objectFacing[m1] = 1; // Facing left
                            bossHit = false;
                            if (overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                         (short)(x + 10), (short)(y + 11), (short)(x + 30), (short)(y + 47)))
                            {
                                bossHit = true;
                                bossHealth--;
                                GameCanvas.playSound(5);
                                if (bossHealth <= 0)
                                {
                                    // In state 4 the counter serves as a 25-update death timer.
                                    objectStates[m1] = 4; // Dying animation
                                    objectCounters[m1] = 25; // Death timer
                                }
                            }
                        }
                        // Attack frame hurts the hero
                        if (objectAnimations[m1] == (4 << 3))
                        {
                            // The strike hurts only at anim 32, which state 3 holds for one update
                            // per swing, so each swing can cost the hero 4 once. The box lies on
                            // the hero's side.
                            if (dx > 0)
                            {
                                if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                             (short)(x + 25), (short)(y + 20), (short)(x + 40), (short)(y + 28)))
                                {
                                    objectCounters[0] = objectFacing[m1];
                                    userHealth -= 4;
                                }
                            }
                            else if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                              (short)(x + 0), (short)(y + 20), (short)(x + 15), (short)(y + 28)))
                            {
                                objectCounters[0] = objectFacing[m1];
                                userHealth -= 4;
                            }
                        }
                        // Handle current behavior state
                        switch (objectStates[m1])
                        {
                        case 0: // walk towards the hero
                            // The walk moves toward the hero and wraps anim to 0 at 16. Within 24
                            // pixels it starts 1 to 4 swings.
                            objectAnimations[m1] += 2;
                            if (objectAnimations[m1] >= 16)
                                objectAnimations[m1] = 0;
                            if (objectFacing[m1] == 1)   // Face left
                            {
                                if (objectAnimations[m1] == (1 << 3))
                                    objectPositionsX[m1] -= 8;
                                else if (objectAnimations[m1] == (2 << 3))
                                    objectPositionsX[m1] -= 6;
                            }
                            else
                            {
                                if (objectAnimations[m1] == (1 << 3))
                                    objectPositionsX[m1] += 8;
                                else if (objectAnimations[m1] == (2 << 3))
                                    objectPositionsX[m1] += 6;
                            }
                            if (absdx < (32 - 8)) // Is close enough to attack?
                            {
                                objectStates[m1] = 3;
                                objectCounters[m1] = 1 + randomInt(4); // Number of swings
                                objectAnimations[m1] = (1 << 3);
                            }
                            break;
                        case 1: // back off from the hero
                            // Backs away until more than 80 pixels from the hero or near a screen
                            // edge, then throws 2 to 4 times.
                            if ((absdx > (32 + 16 + 32)) ||
                                    x > (screenRight - 50) || (x - levelScroll) <= 16)
                            {
                                objectStates[m1] = 2;
                                objectAnimations[m1] = (1 << 3);
                                objectTimers[m1] = randomInt(3) + 2; // Number of throws
                            }
                            objectAnimations[m1] += 4;
                            if (objectAnimations[m1] >= 16)
                                objectAnimations[m1] = 0;
                            if (objectFacing[m1] == 0)
                            {
                                if (objectAnimations[m1] == (1 << 3))
                                    objectPositionsX[m1] -= 8;
                                else if (objectAnimations[m1] == (2 << 3))
                                    objectPositionsX[m1] -= 6;
                            }
                            else
                            {
                                if (objectAnimations[m1] == (1 << 3))
                                    objectPositionsX[m1] += 8;
                                else if (objectAnimations[m1] == (2 << 3))
                                    objectPositionsX[m1] += 6;
                            }
                            break;
                        case 2: // throw projectiles
                            // At anim 32 each throw sends a type 51 rock toward the hero at 12 to
                            // 27 eighths of a pixel sideways and 3 to 5 pixels up; anim then
                            // returns to 16, so throws come 8 updates apart.
                            objectAnimations[m1] += 2;
                            if (objectAnimations[m1] == (4 << 3))
                            {
                                {
                                    int vx = -randomInt(16) - 12; // Set horizontal velocity
                                    if (dx > 0)
                                        vx = -vx;
                                    int idx = spawnObject(x, y, (byte)51, 0, 0, vx);
                                    objectAnimations[idx] = 30;
                                    objectCounters[idx] = -randomInt(3) - 3; // Vertical velocity
                                    objectCounters[idx] = objectCounters[idx] << 3;
                                }
                                objectAnimations[m1] = (2 << 3);
                                objectTimers[m1]--;
                                if (objectTimers[m1] == 0)
                                    objectStates[m1] = 0;
                            }
                            break;
                        case 3: // melee attack
                            // A swing runs from anim 8 to 16, jumps to the strike at 32 and ends
                            // at 40. After the last swing the boss backs away.
                            objectAnimations[m1] += 2;
                            if (objectAnimations[m1] == (2 << 3))
                                objectAnimations[m1] = (4 << 3);
                            if (objectAnimations[m1] == (5 << 3)) // End cycle?
                            {
                                objectCounters[m1]--;
                                objectAnimations[m1] = (1 << 3);
                                if (objectCounters[m1] == 0)
                                    objectStates[m1] = 1;
                                else
                                    objectStates[m1] = 3;
                            }
                            break;
                        case 4: //died
                            // Removed after 25 frames for 100 points. Setting bossHealth to -5
                            // every frame hides the boss bar and keeps the scroll unlocked.
                            objectAnimations[m1] = (5 << 3);
                            objectCounters[m1]--;
                            if (objectCounters[m1] < 15)
                                objectVisibility[m1] = ((GameCanvas.frameCount & 3) < 1);
                            if (objectCounters[m1] == 0)
                            {
                                removeObject(i);
                                addScore(100);
                            }
                            bossHealth = -5;
                            scrollLocked = false;
                            break;
                        default:
                            break;
                        }
                    }
                    else if (m == 51) // thrown projectile
                    {
                        switch (objectStates[m1])
                        {
                        case 0:
                            // X moves timer >> 3 pixels and Y counter >> 3 pixels per update. The
                            // counter gains 4, half a pixel of speed, and is held at 64 (8 pixels)
                            // once it passes. Speed 20 moves 2 pixels; -20 moves -3 because the
                            // shift rounds down.
                            objectPositionsX[m1] += (objectTimers[m1] >> 3);
                            objectPositionsY[m1] += objectCounters[m1] >> 3;
                            objectCounters[m1] = objectCounters[m1] + (1 << 2);
                            if ((objectCounters[m1] >> 3) > 8)
                                objectCounters[m1] = (1 << 6);
                            // Check for wall impact
                            if (ScrollingMap.tileAt(objectPositionsX[m1], objectPositionsY[m1]) == 2)
                            {
                                // Against a tile 2 the rock keeps its old position and anim climbs
                                // by 2 per update; spawned at 30, it is removed at 40 after five
                                // such updates.
                                objectAnimations[m1] = objectAnimations[m1] + (1 << 1);
                                objectPositionsX[m1] = x;
                                objectPositionsY[m1] = y;
                            }
                            if (objectAnimations[m1] >= (5 << 3)) // End cycle?
                                removeObject(i);
                            break;

                        case 1: // falling
                            // Falling rocks use the same gravity and respawn above the screen
                            // after bursting or passing Y 144.
                            objectPositionsY[m1] += (objectCounters[m1] >> 3);
                            objectCounters[m1] = objectCounters[m1] + (1 << 2);
                            if ((objectCounters[m1] >> 3) > 8)
                                objectCounters[m1] = (1 << 6);
                            // Check for wall impact
                            int impact = ScrollingMap.tileAt((objectPositionsX[m1] + 8), objectPositionsY[m1]);
                            if (impact == 2)
                            {
                                objectAnimations[m1] = objectAnimations[m1] + (1 << 1);
                                objectPositionsX[m1] = x;
                                objectPositionsY[m1] = y;
                            }
                            if ((objectAnimations[m1] < (5 << 3)) &&
                                    objectPositionsY[m1] <= 144)
                            {
                                break;
                            }
                            // Respawn at the top of the screen
                            if (objectPositionsX[0] < 800)
                                objectPositionsX[m1] = (short)(400 + randomInt(250));
                            else if (objectPositionsX[0] < 1850)
                                objectPositionsX[m1] = (short)(randomInt(200) + 1232);
                            else
                                removeObject(i);
                            // The new X range depends on the hero's progress: 400 to 649 before X
                            // 800 and 1232 to 1431 before 1850. The new Y is 0 to 63 above the
                            // screen, with a fall speed of 0 to 15 eighths.
                            objectPositionsY[m1] = (short)(-randomInt(64));
                            objectCounters[m1] = randomInt(16);    // Reset fall speed
                            objectAnimations[m1] = 30;
                            break;
                        default:
                            break;
                        }
                        // Check for collision with hero
                        if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7], (short)x, (short)objectPositionsY[m1],
                                     (short)(x + 14), (short)(objectPositionsY[m1] + 14)))
                        {
                            // A rock touching the body box costs 2 health per update.
                            if ((GameCanvas.frameCount & 3) == 0)
                            {
                                int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                                objectTexts[idx] = "-2";
                            }
                            userHealth -= 2;
                        }
                    }
                    else
                    {
                        if (m == 3)
                        {
                            // The same fighter as type 6, but with its own health in objectHealth
                            // and no activation distance.
                            int dx = objectPositionsX[0] - x;
                            if (objectStates[m1] != 4)
                            {
                                if (dx > 0)
                                    objectFacing[m1] = 0; // Facing right
                                else
                                    objectFacing[m1] = 1; // Facing left
                            }
                            int frame = (objectFacing[m1] * 6) + (objectAnimations[m1] >> 3);
                            int absdx = Math.abs(dx);
                            // Allow hero to hit enemy
                            {
                                objectFlags[m1] = 0;
                                if (objectStates[m1] != 4) //not dying
                                {
                                    if (overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                 (short)(x + 10), (short)(y + 11), (short)(x + 30), (short)(y + 47)))
                                    {
                                        // Each update of contact costs 2, so 45 health lasts 23
                                        // updates: 45, 43 and on to 1, then -1.
                                        objectHealth[m1] -= 2; // Lose energy
                                        GameCanvas.playSound(5);
                                        objectFlags[m1] = 1;
                                    }
                                }
                                if (objectHealth[m1] < 0) // Have died?
                                {
                                    // Health is set to 127 as it dies, and the rest of this update
                                    // is skipped.
                                    objectHealth[m1] = 127;
                                    objectStates[m1] = 4; // Dying animation
                                    objectCounters[m1] = 25; // Death timer
                                    continue;
                                }
                                // The strike at anim 32 costs the hero 2, with slightly wider
                                // boxes than type 6.
                                if (objectAnimations[m1] == (4 << 3)) // attack frame
                                {
                                    if (dx > 0)
                                    {
                                        if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                     (short)(x + 20), (short)(y + 20), (short)(x + 44), (short)(y + 28)))
                                        {
                                            objectCounters[0] = objectFacing[m1];
                                            userHealth -= 2;
                                        }
                                    }
                                    else
                                    {
                                        if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                     (short)(x - 3), (short)(y + 20), (short)(x + 20), (short)(y + 28)))
                                        {
                                            objectCounters[0] = objectFacing[m1];
                                            userHealth -= 2;
                                        }
                                    }
                                }
                            }
                            switch (objectStates[m1])
                            {
                            case 0: // walk towards the hero
                                // Same walk, back-off, throw and swing cycle as type 6; death
                                // gives 40 points.
                                objectAnimations[m1] += 2;
                                if (objectAnimations[m1] >= 16)
                                    objectAnimations[m1] = 0;
                                if (objectFacing[m1] == 1)   // Face left
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] -= 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] -= (10 - 4);
                                }
                                else
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] += 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] += (10 - 4);
                                }
                                if (absdx < 24)
                                {
                                    objectStates[m1] = 3;
                                    objectCounters[m1] = 1 + randomInt(4); // Number of swings
                                    objectAnimations[m1] = (1 << 3);
                                }
                                break;
                            case 1: // back off from the hero
                                if (absdx > (16 + 32 + 32) ||
                                        x > (screenRight - 50) || (x - levelScroll) <= 16)
                                {
                                    objectStates[m1] = 2;
                                    objectAnimations[m1] = (1 << 3);
                                    objectTimers[m1] = randomInt(3) + 2; // Number of throws
                                }
                                objectAnimations[m1] += 4;
                                if (objectAnimations[m1] >= 16)
                                    objectAnimations[m1] = 0;
                                if (objectFacing[m1] == 0)
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] -= 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] -= 6;
                                }
                                else
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] += 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] += 6;
                                }
                                break;
                            case 2: // throw projectiles
                                objectAnimations[m1] += 2;
                                if (objectAnimations[m1] == (4 << 3))
                                {
                                    {
                                        int vx = -randomInt(16) - 12; // Set horizontal velocity
                                        if (dx > 0)
                                            vx = -vx;
                                        int idx = spawnObject(x, y, (byte)51, 0, 0, vx);
                                        objectAnimations[idx] = 30;
                                        objectCounters[idx] = -randomInt(3) - 3; // Vertical velocity
                                        objectCounters[idx] = objectCounters[idx] << 3;
                                    }
                                    objectAnimations[m1] = (2 << 3);
                                    objectTimers[m1]--;
                                    if (objectTimers[m1] == 0)
                                        objectStates[m1] = 0;
                                }
                                break;
                            case 3: // melee attack
                                objectAnimations[m1] += 2;
                                if (objectAnimations[m1] == (2 << 3))
                                    objectAnimations[m1] = (4 << 3);
                                if (objectAnimations[m1] == (5 << 3)) // End cycle?
                                {
                                    objectCounters[m1]--;
                                    objectAnimations[m1] = (1 << 3);
                                    if (objectCounters[m1] == 0)
                                        objectStates[m1] = 1;
                                    else
                                        objectStates[m1] = 3;
                                }
                                break;
                            case 4: //die
                                objectAnimations[m1] = (5 << 3);
                                objectCounters[m1]--;
                                if (objectCounters[m1] < 15)
                                    objectVisibility[m1] = ((GameCanvas.frameCount & 3) < 1);
                                if (objectCounters[m1] == 0)
                                {
                                    removeObject(i);
                                    addScore(40);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        if (m == 5)
                        {
                            // Inactive until the hero reaches X 2200. bossFacing is one shared
                            // static, so this code follows a single type 5 object at a time.
                            if (objectPositionsX[0] < 2200)
                                continue;
                            bossHit = false;
                            int hx = objectPositionsX[0];
                            int dx = hx - x;
                            // A dying boss always uses facing 1.
                            if (dx > 0 && objectStates[m1] != 4)
                                bossFacing = 0;
                            else
                                bossFacing = 1;
                            int frame = (bossFacing << 3) + (objectAnimations[m1] >> 3);
                            // Rect 0 of sprite 5 is the hurt box, and each update of contact costs
                            // 1 bossHealth. At 0 the dying animation starts from anim 32.
                            if ((bossHealth > 0) && overlaps((short)(sprites[5].leftEdges[0][frame] + x), (short)(sprites[5].topEdges[0][frame] + y),
                                                                (short)(sprites[5].rightEdges[0][frame] + x), (short)(sprites[5].bottomEdges[0][frame] + y), gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3]))
                            {
                                bossHit = true;
                                bossHealth--; // Lose energy
                                GameCanvas.playSound(5);
                                if (bossHealth <= 0) // Have died?
                                {
                                    objectStates[m1] = 4; // Corpse
                                    objectAnimations[m1] = 32;
                                    objectTimers[m1] = 30; // Flashing countdown timer
                                }
                            }
                            // Rect 1, when the frame has one, is the strike: 5 health per update
                            // of contact.
                            if (sprites[5].rectCounts[frame] > 1)
                                if (overlaps((short)(sprites[5].leftEdges[1][frame] + x), (short)(sprites[5].topEdges[1][frame] + y),
                                             (short)(sprites[5].rightEdges[1][frame] + x), (short)(sprites[5].bottomEdges[1][frame] + y)
                                             , gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7]))
                                {
                                    objectCounters[0] = bossFacing;
                                    userHealth -= 5;
                                }
                            switch (objectStates[m1])
                            {
                            case 0: // walk towards the hero
                                // Walks in; within 24 pixels it switches to swinging after a delay
                                // of 4 to 11 updates, with 1 to 4 swings.
                                objectAnimations[m1] += 2;
                                if (objectAnimations[m1] >= 16)
                                    objectAnimations[m1] = 0;
                                if (bossFacing == 1)   // Face left
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] -= 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] -= (10 - 4);
                                }
                                else
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] += 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] += (10 - 4);
                                }
                                if (Math.abs(dx) < 24) // Is close enough to swing?
                                {
                                    objectStates[m1] = 3;
                                    objectTimers[m1] = randomInt(8) + 4;
                                    objectCounters[m1] = 1 + randomInt(4);
                                    objectAnimations[m1] = (1 << 3);
                                }
                                break;
                            case 1: // back off from the hero
                                // Backs away while its timer lasts, then walks in again.
                                if (objectTimers[m1] > 0)
                                    objectTimers[m1]--;
                                else
                                    objectStates[m1] = 0;
                                objectAnimations[m1] += 4;
                                if (objectAnimations[m1] >= 16)
                                    objectAnimations[m1] = 0;
                                if (bossFacing == 0)
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] -= 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] -= 6;
                                }
                                else
                                {
                                    if (objectAnimations[m1] == (1 << 3))
                                        objectPositionsX[m1] += 8;
                                    else if (objectAnimations[m1] == (2 << 3))
                                        objectPositionsX[m1] += 6;
                                }
                                break;
                            case 3: // swinging after a delay
                                // After the delay each swing runs anim from 8 to 32 at 4 per
                                // update. After the last swing it backs off 6 to 13 updates if the
                                // hero is within 50 pixels, otherwise it walks.
                                if (objectTimers[m1] > 0)
                                    objectTimers[m1]--;
                                if (objectTimers[m1] == 0)
                                {
                                    objectAnimations[m1] += 4;
                                    if ((objectAnimations[m1] >> 3) == 4)
                                    {
                                        objectCounters[m1]--;
                                        objectAnimations[m1] = (1 << 3);
                                        // No more swings
                                        if (objectCounters[m1] <= 0)
                                            if (Math.abs(x - objectPositionsX[0]) < 50)
                                            {
                                                objectAnimations[m1] = 0;
                                                objectStates[m1] = 1;
                                                objectTimers[m1] = 6 + randomInt(8);
                                            }
                                            else
                                                objectStates[m1] = 0;
                                    }
                                }
                                break;
                            case 4: // dying, flash
                                // anim climbs to 56, then a 30-update timer blinks the sprite;
                                // removal gives 50 points.
                                objectAnimations[m1] += 2;
                                if ((objectAnimations[m1]) >= (7 << 3))
                                {
                                    objectAnimations[m1] = (7 << 3);
                                    objectTimers[m1]--;
                                    objectVisibility[m1] = (((objectTimers[m1]) & 3) <= 1);
                                    if (objectTimers[m1] == 0)
                                    {
                                        removeObject(i);
                                        addScore(50);
                                    }
                                }
                                break;
                            }
                        }
                        if (m == 4) // trap
                        {
                            // Cycle: opens over 4 updates, stays open 30, closes over 4, stays
                            // closed 15, and repeats.
                            switch (objectStates[m1])
                            {
                            case 0: // opening
                                objectAnimations[m1] += 4;
                                if (objectAnimations[m1] >= (4 << 2))
                                {
                                    objectAnimations[m1] = (4 << 2);
                                    objectStates[m1] = 2;
                                    objectTimers[m1] = 30;
                                }
                                break;
                            case 1: // closing
                                objectAnimations[m1] -= 4;
                                if (objectAnimations[m1] <= 0)
                                {
                                    objectAnimations[m1] = 0;
                                    objectStates[m1] = 3;
                                    objectTimers[m1] = 15;
                                }
                                break;
                            case 2: // open
                                objectTimers[m1]--;
                                if (objectTimers[m1] == 0)
                                    objectStates[m1] = 1;
                                break;
                            case 3: // closed
                                objectTimers[m1]--;
                                objectAnimations[m1] = 0;
                                if (objectTimers[m1] == 0)
                                    objectStates[m1] = 0;
                                break;
                            }
                            // Half open (frame 1), the lower part hurts 2 per update, with a popup
                            // every eighth frame.
                            if (((objectAnimations[m1] >> 3) == 1))
                            {
                                if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7], (short)(x + 3), (short)(y + 6), (short)(x + (16 - 3)), (short)(y + (16))))
                                {
                                    objectCounters[0] = 0;
                                    userHealth -= 2;
                                    if ((GameCanvas.frameCount & 7) == 0)
                                    {
                                        int idx = spawnObject(x, y, (byte)50, 0, 0, 20);
                                        objectTexts[idx] = "-8";
                                    }
                                }
                            }
                            // Fully open (frame 2), the full height hurts, except while the hero
                            // is in state 20 or 21.
                            if (((objectAnimations[m1] >> 3) == 2) && objectStates[0] != 20 && objectStates[0] != 21 &&
                                    overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7], (short)(x + 3), (short)(y + 0),
                                             (short)(x + (16 - 3)), (short)(y + (16))))
                            {
                                objectCounters[0] = 0;
                                userHealth -= 2;
                            }
                        }
                        else if (m == 50) // score popup text
                        {
                            // Lives 20 updates, rising 3 pixels per update and blinking during the
                            // last 7. Its text is cleared after removal.
                            objectTimers[m1]--;
                            if (objectTimers[m1] == 0)
                            {
                                removeObject(i);
                                objectTexts[m1] = null;
                            }
                            if (objectTimers[m1] < 8)
                                objectVisibility[m1] = ((GameCanvas.frameCount & 1) == 0);
                            objectPositionsY[m1] -= 3;
                        }
                        else if (m == 11) // pickup item
                        {
                            // The item vanishes when its timer ends and blinks during the last 19
                            // updates.
                            objectTimers[m1]--;
                            if (objectTimers[m1] == 0)
                                removeObject(i);
                            if (objectTimers[m1] < 20)
                                objectVisibility[m1] = ((GameCanvas.frameCount >> 1) & 1) == 1;
                            if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                         (short)(x + 4), (short)y, (short)(x + 12), (short)(y + 16)))
                            {
                                // Kinds 0 to 2 give 25, 50 and 100 points; 3 to 5 give 25, 50 and
                                // 100 health, capped at 100 below; 6 gives a life.
                                switch (objectAnimations[m1])
                                {
                                case 0:
                                    message = GameCanvas.helpText[27];
                                    addScore(25);
                                    break;
                                case 1:
                                    message = GameCanvas.helpText[28];
                                    addScore(50);
                                    break;
                                case 2:
                                    message = GameCanvas.helpText[29];
                                    addScore(100);
                                    break;
                                case 3:
                                    message = GameCanvas.helpText[30];
                                    userHealth += 25;
                                    break;
                                case 4:
                                    message = GameCanvas.helpText[31];
                                    userHealth += 50;
                                    break;
                                case 5:
                                    message = GameCanvas.helpText[32];
                                    userHealth += 100;
                                    break;
                                case 6:
                                    message = GameCanvas.helpText[33];
                                    userLives++;
                                    break;
                                default:
                                    break;
                                }
                                if (userHealth > 100)
                                    userHealth = 100;
                                // Add popup text
                                int idx = spawnObject(x, y, (byte)50, 0, 0, 20);
                                // The popup shows the pickup's text at the item's place.
                                objectTexts[idx] = message;
                                GameCanvas.playSound(0);
                                removeObject(i);
                            }
                        }
                        else
                        {
                            if (m == 10) // breakable container
                            {
                                // Not updated outside the culling span.
                                if (objectPositionsX[m1] > screenRight || objectPositionsX[m1] < screenLeft)
                                    continue;

                                switch (objectStates[m1])
                                {
                                case 47: // intact
                                    objectAnimations[m1] = 0;
                                    // Broken only by the attacks with flags 6 and 16
                                    if ((((objectFlags[0] & 0xfe) == 6) || ((objectFlags[0] & 0xfe) == 16)) &&
                                            overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                     (short)(x + 5), (short)(y + 6), (short)(x + (10 + 2 + 10)), (short)(y + (10 + 6 + 6))))
                                    {
                                        // Only attacks with tables 6 and 7 (the state 6 move) or
                                        // 16 and 17 (the double kick) break it.
                                        objectStates[m1] = 48;
                                        // Choose a random item
                                        int type, roll = randomInt(100);
                                        // randomInt(100) gives 0 to 99, so the odds are 17% kind
                                        // 0, 14% kind 1, 10% kind 2, 21% kind 3, 18% kind 4, 14%
                                        // kind 5 and 6% kind 6.
                                        if (roll < 17)
                                            type = 0;
                                        else if (roll < 31)
                                            type = 1;
                                        else if (roll < 41)
                                            type = 2;
                                        else if (roll < 62)
                                            type = 3;
                                        else if (roll < 80)
                                            type = 4;
                                        else if (roll < 94)
                                            type = 5;
                                        else
                                            type = 6;
                                        // The item appears inside the container and lasts 75
                                        // updates.
                                        int idx = spawnObject(x + 6, y + (10 - 3), (byte)11, 0, 0, 0);
                                        objectTimers[idx] = 75; // lifetime
                                        objectAnimations[idx] = type;
                                    }
                                    break;
                                case 48: // breaking
                                    // anim runs 0 to 4, then the container is removed.
                                    if (objectAnimations[m1] < 4)
                                        objectAnimations[m1]++;
                                    else
                                        removeObject(i);
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (m == 9)
                            {
                                // Updated only inside the culling span.
                                if (x <= screenRight && x >= screenLeft)
                                {
                                    int hx = objectPositionsX[0];
                                    int dx = hx - x;
                                    if (objectStates[m1] != 46)
                                    {
                                        if (dx > 0)
                                            objectFacing[m1] = 0;
                                        else
                                            objectFacing[m1] = 1;
                                    }
                                    // Hit by the hero
                                    if (objectStates[m1] != 46 &&
                                            overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                     (short)(x + 13), (short)(y + 6), (short)(x + 26), (short)(y + 37)))
                                    {
                                        // A hit sends it to the knocked-away state, lifted 5
                                        // pixels and pushed the way the hero faces.
                                        objectStates[m1] = 46;
                                        GameCanvas.playSound(5);
                                        objectPositionsY[m1] -= (10 - 5);
                                        objectCounters[m1] = (objectFlags[0] & 1);
                                        objectTimers[m1] = 0;
                                    }
                                    switch (objectStates[m1])
                                    {
                                    case 43: // waiting
                                        // Waits out the timer given in the level data, then gets
                                        // ready.
                                        objectTimers[m1]--;
                                        objectAnimations[m1] = 0;
                                        if (objectTimers[m1] == 0)
                                        {
                                            objectStates[m1] = 45;
                                            objectTimers[m1] = 5;
                                            objectAnimations[m1] = 1;
                                        }
                                        break;
                                    case 44: // throwing
                                        // The counter holds anim at 0 for 4 updates. At anim 1 a
                                        // single type 8 missile flies sideways at 6 to 9 pixels
                                        // per update, then anim 2 waits out the timer before
                                        // getting ready again.
                                        if (objectAnimations[m1] == 1)
                                        {
                                            if (objectFacing[m1] == 1)
                                                spawnObject(x, y + (26 - 16), (byte)8, 36, 36, randomInt(4) + 6);
                                            else
                                                spawnObject(x, y + (26 - 16), (byte)8, 37, 37, randomInt(4) + 6);
                                        }
                                        if (objectAnimations[m1] == 2)
                                        {
                                            objectTimers[m1]--;
                                            if (objectTimers[m1] == 0)
                                            {
                                                objectStates[m1] = 45;
                                                objectTimers[m1] = 5;
                                                objectAnimations[m1] = 1;
                                            }
                                            break;
                                        }
                                        if (objectCounters[m1] == 0)
                                            objectAnimations[m1]++;
                                        else
                                            objectCounters[m1]--;
                                        break;
                                    case 45: // getting ready
                                        // Raises anim to 4 during its 5-update timer, then throws
                                        // with a 5 to 14 update wait after the missile.
                                        if (objectAnimations[m1] < 4)
                                            objectAnimations[m1]++;
                                        objectTimers[m1]--;
                                        if (objectTimers[m1] == 0)
                                        {
                                            objectStates[m1] = 44;
                                            objectAnimations[m1] = 0;
                                            objectTimers[m1] = randomInt(10) + 5;
                                            objectCounters[m1] = 4;
                                        }
                                        break;
                                    case 46: // knocked away
                                        // Slides 3 pixels per update for 20 updates while no tile
                                        // is in the way, moves down (timer - 5) >> 2 and keeps its
                                        // previous Y when it meets ground. Removed after 40
                                        // updates for 15 points, blinking after 30.
                                        objectAnimations[m1] = 4 + 1;
                                        if (objectTimers[m1] < 20)
                                        {
                                            if (objectCounters[m1] == 0)
                                            {
                                                if (ScrollingMap.tileAt((x + 35), (y + 27 - 5)) == 0)
                                                    objectPositionsX[m1] += 3;
                                            }
                                            else
                                            {
                                                if (ScrollingMap.tileAt((objectPositionsX[m1] - 3), (y + 27 - 5)) == 0)
                                                    objectPositionsX[m1] -= 3;
                                            }
                                        }
                                        if (objectTimers[m1] > 30)
                                            objectVisibility[m1] = ((GameCanvas.frameCount >> 1) & 1) == 1;
                                        objectPositionsY[m1] += (objectTimers[m1] - 5) >> 2;
                                        if (ScrollingMap.tileAt((objectPositionsX[m1] + 16), (objectPositionsY[m1] + 32)) != 0)
                                            objectPositionsY[m1] = y;
                                        objectTimers[m1]++;
                                        if (objectTimers[m1] >= 40)
                                        {
                                            removeObject(i);
                                            addScore(15);
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            else if (m == 8) // effect or missile
                            {
                                switch (objectStates[m1])
                                {
                                case 36: // moving left
                                    // A sideways missile stops at the culling limit or a tile 2
                                    // and lingers 10 to 24 updates in state 41 or 42. Each update
                                    // touching the body costs 2.
                                    objectAnimations[m1] = 0;
                                    objectPositionsX[m1] -= objectTimers[m1];
                                    if (objectPositionsX[m1] < screenLeft || ScrollingMap.tileAt(objectPositionsX[m1] + 8, y + 8) == 2)
                                    {
                                        objectStates[m1] = 41;
                                        objectTimers[m1] = randomInt(15) + 10;
                                    }
                                    // Check for collision with hero
                                    if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                 (short)(objectPositionsX[m1] + 0), (short)(y + 0), (short)(objectPositionsX[m1] + 16), (short)(y + 2)))
                                    {
                                        if ((GameCanvas.frameCount & 3) == 0)
                                        {
                                            int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                                            objectTexts[idx] = "-8";
                                        }
                                        objectCounters[0] = 0;
                                        userHealth -= 2;
                                    }
                                    break;
                                case 37: // moving right
                                    objectAnimations[m1] = 1;
                                    objectPositionsX[m1] += objectTimers[m1];
                                    if (objectPositionsX[m1] > screenRight || ScrollingMap.tileAt(objectPositionsX[m1] + 8, y + 8) == 2)
                                    {
                                        objectStates[m1] = 42;
                                        objectTimers[m1] = randomInt(15) + 10;
                                    }
                                    // Check for collision with hero
                                    if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                 (short)(objectPositionsX[m1] + 0), (short)(y + 0), (short)(objectPositionsX[m1] + 16), (short)(y + 2)))
                                    {
                                        if ((GameCanvas.frameCount & 3) == 0)
                                        {
                                            int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                                            objectTexts[idx] = "-8";
                                        }
                                        objectCounters[0] = 0;
                                        userHealth -= 2;
                                    }
                                    break;
                                case 38: // descending diagonally
                                    // Falls left and down in three phases kept in objectFlags,
                                    // each lasting the timer, steeper in later phases.
                                    objectTimers[m1]--;
                                    if ((objectTimers[m1] == 0) && (objectFlags[m1] < 2))
                                    {
                                        objectTimers[m1] = randomInt(10) + 8;
                                        objectFlags[m1]++;
                                    }
                                    switch (objectFlags[m1])
                                    {
                                    case 0:
                                        objectPositionsX[m1] -= 8;
                                        objectPositionsY[m1] += 2;
                                        objectAnimations[m1] = 6;
                                        break;
                                    case 1:
                                        objectPositionsX[m1] -= 6;
                                        objectPositionsY[m1] += 4;
                                        objectAnimations[m1] = 5;
                                        break;
                                    case 2:
                                        objectPositionsX[m1] -= 8;
                                        objectPositionsY[m1] += 8;
                                        objectAnimations[m1] = 2;
                                        break;
                                    default:
                                        break;
                                    }
                                    // Reaching Y 144 or a tile 2 starts the impact state.
                                    if (objectPositionsY[m1] >= 144 || ScrollingMap.tileAt(objectPositionsX[m1] + 8, objectPositionsY[m1] + 8) == 2)
                                    {
                                        objectStates[m1] = 40; // impact
                                        objectTimers[m1] = randomInt(15) + 10;
                                    }
                                    // Check for collision with hero
                                    if (overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                 (short)(objectPositionsX[m1] + 0), (short)(objectPositionsY[m1] + 0), (short)(objectPositionsX[m1] + 16), (short)(objectPositionsY[m1] + 16)))
                                    {
                                        objectCounters[0] = 0;
                                        userHealth -= 3;
                                        if ((GameCanvas.frameCount & 3) == 0)
                                        {
                                            int idx = spawnObject(objectPositionsX[m1] + 8, objectPositionsY[m1] - 4, (byte)50, 0, 0, 20);
                                            objectTexts[idx] = "-6";
                                        }
                                    }
                                    break;
                                case 40: // impact, then launch a new one
                                    // After the impact delay a new diagonal missile is spawned
                                    // above the screen at X 1700 to 1919, and this one is removed.
                                    objectTimers[m1]--;
                                    if (objectTimers[m1] == 0)
                                    {
                                        objectPositionsY[m1] = (short)(-40 - randomInt(30));
                                        objectPositionsX[m1] = (short)(150 + randomInt(400));
                                        objectTimers[m1] = randomInt(4) + 5;
                                        objectStates[m1] = 38;
                                        spawnObject(randomInt(220) + 1700, -14 - randomInt(5), (byte)8, 38, 0, randomInt(8) + 10);
                                        removeObject(i);
                                    }
                                    break;
                                case 41:
                                case 42:
                                    // A lingering missile goes when its timer ends or it leaves
                                    // the culling span.
                                    objectTimers[m1]--;
                                    if (objectTimers[m1] == 0 || objectPositionsX[m1] < screenLeft || objectPositionsX[m1] >= screenRight)
                                        removeObject(i);
                                    break;
                                default:
                                    break;
                                }
                            }
                            else
                            {
                                if (m == 2)
                                {
                                    switch (objectStates[m1])
                                    {
                                    case 22: // walking
                                    {
                                        // Patrols 100 pixels to either side of objectTimers, which
                                        // the spawn code sets to the screen centre; the table's
                                        // low bit is the direction.
                                        byte ti = ScrollingMap.tileAt(objectPositionsX[m1] + 12, objectPositionsY[m1] + 16 - 4);
                                        int side = objectFlags[m1] % 2;
                                        // On a tile 2 at body height, Y snaps to the 8-pixel grid
                                        // plus 2.
                                        if (ti == 2)
                                            objectPositionsY[m1] = (short)((objectPositionsY[m1] / 8) * 8 + 2);
                                        objectAnimations[m1] += 8;
                                        if (side == 0)
                                        {
                                            objectPositionsX[m1] += 2;
                                            // Turn at a ledge or at the end of the patrol range
                                            if (objectPositionsX[m1] < objectTimers[m1] + 100)
                                            {
                                                // Turns at a ledge without tile 2 under the front
                                                // foot or at the patrol limit, switching between the
                                                // paired tables 22 and 23.
                                                if (ScrollingMap.tileAt(objectPositionsX[m1] + 12, objectPositionsY[m1] + 16) != 2)
                                                    objectFlags[m1]++;
                                            }
                                            else
                                                objectFlags[m1]++;
                                            // Leap at the hero if close by
                                            if (objectPositionsX[m1] + 50 >= objectPositionsX[0] &&
                                                    objectPositionsX[m1] <= objectPositionsX[0] &&
                                                    (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) &&
                                                    (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                // Leaps when the hero is ahead within 50 pixels (100
                                                // when facing left) and its Y + 5 lies within the
                                                // hero's 32-pixel height.
                                                objectStates[m1] = 24;
                                                objectFlags[m1] = 24;
                                                objectAnimations[m1] = 0;
                                            }
                                        }
                                        else
                                        {
                                            objectPositionsX[m1] -= 2;
                                            if (objectPositionsX[m1] > objectTimers[m1] - 100)
                                            {
                                                if (ScrollingMap.tileAt(objectPositionsX[m1] - 5, objectPositionsY[m1] + 16) != 2)
                                                    objectFlags[m1]--;
                                            }
                                            else
                                                objectFlags[m1]--;
                                            if (objectPositionsX[m1] - 100 <= objectPositionsX[0] &&
                                                    objectPositionsX[0] <= objectPositionsX[m1] &&
                                                    (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) &&
                                                    (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                objectStates[m1] = 24;
                                                objectFlags[m1] = 25;
                                                objectAnimations[m1] = 0;
                                            }
                                        }
                                        if ((objectAnimations[m1] >> 3) >= frameTable[objectFlags[m1]][0])
                                            objectAnimations[m1] = 0;
                                        break;
                                    }
                                    case 24: // leaping
                                    {
                                        int side = objectFlags[m1] & 1;
                                        // From anim 7 it moves 3 pixels forward and (anim - 4 *
                                        // count) >> 1 down, capped at 5: with four frames, anim 8
                                        // gives -4, a rise, and anim 20 gives 2.
                                        if (objectAnimations[m1] >= 7)
                                        {
                                            int v = (objectAnimations[m1] - (frameTable[objectFlags[m1]][0] << 2)) >> 1;
                                            if (v > 5)
                                                v = 5;
                                            objectPositionsX[m1] += side == 0 ? 3 : -3;
                                            objectPositionsY[m1] += v; // Fall rate
                                        }
                                        objectAnimations[m1]++;
                                        // anim stops at the table's last frame, and the leap ends
                                        // when the feet touch any non-zero tile.
                                        if ((objectAnimations[m1] >> 3) >= (frameTable[objectFlags[m1]][0] - 1))
                                        {
                                            objectAnimations[m1] = ((frameTable[objectFlags[m1]][0] - 1) << 3); // Last frame
                                            if (ScrollingMap.tileAt((objectPositionsX[m1] + 12), (objectPositionsY[m1] + 16)) != 0)
                                            {
                                                setFrame(m1, 22, 22, true); // landed
                                                break;
                                            }
                                        }
                                        if (objectPositionsY[m1] >= 144)
                                            removeObject(i);
                                        break;
                                    }
                                    case 26: // knocked down
                                        // Falls 5 pixels per update until a tile is below, then
                                        // lies 20 updates and is removed for 10 points.
                                        if (ScrollingMap.tileAt((objectPositionsX[m1] + 12), (objectPositionsY[m1] + 16)) == 0)
                                        {
                                            objectPositionsY[m1] += 5;
                                            break;
                                        }
                                        objectTimers[m1]++;
                                        if (objectTimers[m1] == 20)
                                        {
                                            addScore(10);
                                            removeObject(i);
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                    // The same frame choice as drawObjects, so the collision rects
                                    // match what is drawn.
                                    int getframe;
                                    if ((objectAnimations[m1] >> 3) >= frameTable[objectFlags[m1]][0])
                                        getframe = frameTable[objectFlags[m1]][0] - 1;
                                    else
                                        getframe = frameTable[objectFlags[m1]][(objectAnimations[m1] >> 3) + 1];
                                    int f = getframe;
                                    // Hit by the hero
                                    if ((objectStates[m1] != 26) &&
                                            overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                     (short)(x + sprites[2].leftEdges[0][f]), (short)(y + sprites[2].topEdges[0][f]),
                                                     (short)(x + sprites[2].rightEdges[0][f]), (short)(y + sprites[2].bottomEdges[0][f])))
                                    {
                                        // Any contact with the hero's attack box knocks it down at
                                        // once.
                                        setFrame(m1, 26, 26, true);
                                        GameCanvas.playSound(5);
                                        objectAnimations[m1] = 0; // Reset timer
                                        objectTimers[m1] = 0;
                                    }
                                    // Hero hit: knocked back
                                    if (sprites[2].rectCounts[f] > 1 && objectStates[0] != 18 && objectStates[0] != 20 &&
                                            overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                     (short)(x + sprites[2].leftEdges[1][f]), (short)(y + sprites[2].topEdges[1][f]),
                                                     (short)(x + sprites[2].rightEdges[1][f]), (short)(y + sprites[2].bottomEdges[1][f])))
                                    {
                                        // Knocks the hero back unless already knocked back or
                                        // dying. A hit on the ground stops the hero in place;
                                        // during a kick it is pushed 3 pixels per update the way
                                        // it faces, with gravity 20.
                                        objectAnimations[0] = 0;
                                        if (objectStates[0] != 8 && objectStates[0] != 16)
                                        {
                                            heroVelocityX = 0;
                                            jumpGravity = 0;
                                        }
                                        else        // hit during a jump kick
                                        {
                                            heroVelocityX = (objectFlags[0] & 1) == 0 ? 3 : -3;
                                            jumpGravity = 20;
                                        }
                                        // The hero's hit side is the enemy's facing bit.
                                        objectCounters[0] = objectFlags[m1] & 1;
                                        setFrame(0, 18, 18, true);
                                        userHealth -= 2;
                                    }
                                }

                                if (m == 1)
                                {
                                    switch (objectStates[m1])
                                    {
                                    case 28: // approaching
                                        // Faces the hero with table 28 or 29 and steps toward it
                                        // by 8 and 6 pixels when the hero is ahead within 140
                                        // pixels and at the same height.
                                        if ((objectPositionsX[0] - objectPositionsX[m1]) > 0)
                                            objectFlags[m1] = 28;
                                        else
                                            objectFlags[m1] = 29; // Face hero
                                        if ((objectFlags[m1] & 1) == 0)
                                        {
                                            if ((objectPositionsX[m1] + 140) >= objectPositionsX[0] &&
                                                    objectPositionsX[m1] <= objectPositionsX[0] &&
                                                    (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) &&
                                                    (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                objectAnimations[m1] += 2;
                                                if (objectAnimations[m1] == 8)
                                                    objectPositionsX[m1] += 8;
                                                else if (objectAnimations[m1] == 16)
                                                    objectPositionsX[m1] += 6;
                                            }
                                            // Too close: step back, attack after a while
                                            if ((objectPositionsX[m1] + 35) >= objectPositionsX[0] &&
                                                    objectPositionsX[m1] <= objectPositionsX[0] &&
                                                    (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) &&
                                                    (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                // Within 35 pixels it holds position by undoing the
                                                // step, and attacks after 9 such updates.
                                                if (objectAnimations[m1] == 8)
                                                    objectPositionsX[m1] -= 8;
                                                if (objectAnimations[m1] == 16)
                                                    objectPositionsX[m1] -= 6;
                                                objectAnimations[m1] -= 2;
                                                objectTimers[m1]++;
                                                if (objectTimers[m1] >= 9)
                                                {
                                                    objectAnimations[m1] = 0;
                                                    setFrame(m1, 30, 30, true);
                                                    objectTimers[m1] = 0;
                                                }
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            if ((objectPositionsX[m1] - 140) <= objectPositionsX[0] && objectPositionsX[0] <= objectPositionsX[m1] && (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) && (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                objectAnimations[m1] += 2;
                                                if (objectAnimations[m1] == 8)
                                                    objectPositionsX[m1] -= 8;
                                                if (objectAnimations[m1] == 16)
                                                    objectPositionsX[m1] -= 6;
                                            }
                                            if ((objectPositionsX[m1] - 35) <= objectPositionsX[0] &&
                                                    objectPositionsX[0] <= objectPositionsX[m1] &&
                                                    (objectPositionsY[m1] + 5) < (objectPositionsY[0] + 32) &&
                                                    (objectPositionsY[m1] + 5) >= objectPositionsY[0])
                                            {
                                                if (objectAnimations[m1] == 8)
                                                    objectPositionsX[m1] += 8;
                                                if (objectAnimations[m1] == 16)
                                                    objectPositionsX[m1] += 6;
                                                objectAnimations[m1] -= 2;
                                                if (objectStates[0] != 18)
                                                {
                                                    objectTimers[m1]++;
                                                    if (objectTimers[m1] >= 9)
                                                    {
                                                        objectAnimations[m1] = 0;
                                                        setFrame(m1, 30, 30, true);
                                                        objectTimers[m1] = 0;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        if ((objectAnimations[m1] >> 3) >= frameTable[objectFlags[m1]][0])
                                            objectAnimations[m1] = 0;
                                        break;

                                    case 30: // attack
                                        // The attack lunges 8 pixels at anim 8 and returns to
                                        // approaching when the table ends.
                                        objectAnimations[m1] += 4;
                                        if (objectAnimations[m1] == (1 << 3))
                                            objectPositionsX[m1] += (objectFlags[m1] & 1) == 0 ? 8 : -8;
                                        if ((objectAnimations[m1] >> 3) >= frameTable[objectFlags[m1]][0])
                                        {
                                            objectAnimations[m1] = 0;
                                            setFrame(m1, 28, 28, true);
                                        }
                                        break;

                                    case 32: // dropping in
                                    {
                                        int side = objectFlags[m1] & 1;
                                        // anim first climbs by 2 per update to 8; then the enemy
                                        // moves 5 pixels forward and falls (anim - 4 * count) >> 1
                                        // per update, landing once anim reaches 4 * count over a
                                        // non-zero tile.
                                        if (objectAnimations[m1] >= (1 << 3))
                                        {
                                            objectPositionsX[m1] += side == 0 ? 5 : -5;
                                            objectPositionsY[m1] += (objectAnimations[m1] - (frameTable[objectFlags[m1]][0] << 2)) >> 1;
                                        }
                                        else
                                            objectAnimations[m1]++;

                                        objectAnimations[m1]++;
                                        if (objectAnimations[m1] >= frameTable[objectFlags[m1]][0] << 2)
                                        {
                                            if (ScrollingMap.tileAt(objectPositionsX[m1] + 19, objectPositionsY[m1] + 27) != 0)
                                            {
                                                setFrame(m1, 28, 28, true); // landed
                                                break;
                                            }
                                        }
                                        if (objectPositionsY[m1] >= 144)
                                            removeObject(i);
                                        break;
                                    }

                                    case 34: // defeated, falling away
                                        // Flies 3 pixels per update while in the air, falling
                                        // faster over time; on the ground it is removed at timer
                                        // 40 for 20 points.
                                        if ((objectAnimations[m1] >> 3) < (frameTable[objectFlags[m1]][0] - 1))
                                            objectAnimations[m1]++;
                                        objectTimers[m1]++;
                                        if (ScrollingMap.tileAt(objectPositionsX[m1] + 19, objectPositionsY[m1] + 27 - 5) == 0)
                                        {
                                            objectPositionsY[m1] += (objectTimers[m1] - 5) >> 2;
                                            objectPositionsX[m1] += objectCounters[m1] == 0 ? 3 : -3;
                                            break;
                                        }
                                        if (objectTimers[m1] >= 40)
                                        {
                                            removeObject(i);
                                            addScore(20);
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                    int getframe;
                                    if ((objectAnimations[m1] >> 3) >= frameTable[objectFlags[m1]][0]) // Limit frame
                                        getframe = frameTable[objectFlags[m1]][0] - 1;
                                    else
                                        getframe = frameTable[objectFlags[m1]][(objectAnimations[m1] >> 3) + 1];
                                    int f = getframe;
                                    // For type 1, objectFacing is the bar's flash flag, cleared
                                    // every frame.
                                    objectFacing[m1] = 0;
                                    // Hit by the hero
                                    if ((objectStates[m1] != 34) &&
                                            overlaps(gAreaBounds[0], gAreaBounds[1], gAreaBounds[2], gAreaBounds[3],
                                                     (short)(x + sprites[5].leftEdges[0][f]), (short)(y + sprites[5].topEdges[0][f]),
                                                     (short)(x + sprites[5].rightEdges[0][f]), (short)(y + sprites[5].bottomEdges[0][f])))
                                    {
                                        objectFacing[m1] = 1; // flash the health bar
                                        // One health per update of contact, so the spawn health of
                                        // 8 takes 8 hits.
                                        objectHealth[m1]--; // Lose energy
                                        GameCanvas.playSound(5);
                                        if (objectHealth[m1] <= 0) // Have died?
                                        {
                                            // Lifted 5 pixels and sent flying the way the hero
                                            // faces.
                                            objectPositionsY[m1] -= (10 - 5);
                                            setFrame(m1, 34, 34, true);
                                            GameCanvas.playSound(5);
                                            objectAnimations[m1] = 0; // Reset timer
                                            objectTimers[m1] = 0;
                                            objectCounters[m1] = objectFlags[0] & 1;
                                        }
                                    }
                                    // Hero hit: knocked back
                                    if (sprites[5].rectCounts[f] > 1 && (objectStates[0] != 18) && (objectStates[0] != 20) &&
                                            overlaps(gAreaBounds[4], gAreaBounds[5], gAreaBounds[6], gAreaBounds[7],
                                                     (short)(x + sprites[5].leftEdges[1][f]), (short)(y + sprites[5].topEdges[1][f]),
                                                     (short)(x + sprites[5].rightEdges[1][f]), (short)(y + sprites[5].bottomEdges[1][f])))
                                    {
                                        // The same knockback as type 2, with a sound and health
                                        // held at 0 or more.
                                        objectAnimations[0] = 0;
                                        if (objectStates[0] != 8 && objectStates[0] != 16)
                                        {
                                            heroVelocityX = 0;
                                            jumpGravity = 0;
                                        }
                                        else        // hit during a jump kick
                                        {
                                            heroVelocityX = (objectFlags[0] & 1) == 0 ? 3 : -3;
                                            jumpGravity = 20;
                                        }
                                        objectCounters[0] = objectFlags[m1] & 1;
                                        setFrame(0, 18, 18, true);
                                        GameCanvas.playSound(7);
                                        userHealth -= 2;
                                        if (userHealth < 0)
                                            userHealth = 0;
                                    }
                                }
                                // Remove objects that left the screen
                                if (objectPositionsX[m1] < (levelScroll - 100))
                                    removeObject(i);
                                // Both removal checks are reached by each type outside the 4, 6,
                                // 8, 9, 11, 14, 50, 51 and 53 branches, such as 1, 2, 3, 5, 10,
                                // 12, 13 and 52.
                                if (objectPositionsY[m1] >= (scrollY + 128))
                                    removeObject(i);
                            }
                        }
                    }
                }
            }
        }
        // Level 2 locks once its boss is summoned, since 555 marks it absent. Level 3 locks while
        // bossHealth is positive, and level 4 locks on every update.
        if (!scrollLocked && bossHealth > 0 && bossHealth != 555 && levelNumber == 2)
            scrollLocked = true;
        if (!scrollLocked && bossHealth > 0 && levelNumber == 3)
            scrollLocked = true;
        if (levelNumber == 4)
            scrollLocked = true;
        // Checkpoint reached
        if ((levelScroll >= checkPointXY[gCheckpointNumber] - 8) && (levelScroll <= checkPointXY[gCheckpointNumber] + 8))
        {
            // Reached when levelScroll is within 8 pixels of the current checkpoint.
            if (!scrollLocked)
                scrollLocked = true;
            int set = 0;
            // Sums the eight remaining counts of this checkpoint: checkpoint 1 reads indices 8 to
            // 15.
            for (int index = 0; index < 8; index++)
                set += spawnCounts[index + (gCheckpointNumber << 3)];
            if (set == 0 && enemyCount == 0 && scrollLocked)
            {
                // With nothing left to spawn and no counted enemy alive, the scroll is freed and
                // the next checkpoint becomes current.
                scrollLocked = false;
                if (gCheckpointNumber < checkpointCount - 1) //process the next area
                    gCheckpointNumber++;
                else
                {
                    // Level 2's boss appears only at its sixth and last checkpoint while the 555
                    // marker is set; 200 is also its bar's full value.
                    if (levelNumber == 2 && gCheckpointNumber == 5 && bossHealth == 555)
                    {
                        spawnObject(2265, 36, (byte)6, 1, 0, 0); // Summon the boss
                        bossHealth = 200;
                        scrollLocked = true;
                    }
                    // On level 3 the boss appears at the last checkpoint once the scroll passes
                    // 2112 and no counted enemy is alive. Type 13 keeps objectHealth 1; its real
                    // health is bossHealth, set to 75.
                    if (!scrollLocked && levelScroll > 2112 && levelNumber == 3 && bossHealth == -100 && enemyCount == 0)
                    {
                        // Type 13 starts idle (state 5) with a 10-update timer.
                        m = spawnObject(2185, 51, (byte)13, 5, 0, 3); // Summon the boss
                        objectTimers[m] = 10;
                        objectHealth[m] = 1;
                        bossHealth = 75;
                        scrollLocked = true;
                    }
                }
                // On level 1 the scroll locks once the hero reaches X 2200 while the boss still
                // has health in bossHealth.
                if (!scrollLocked && objectPositionsX[0] >= 2200 && bossHealth > 0 && levelNumber == 1)
                    scrollLocked = true;
            }
            else if (enemyCount < 2)
            {
                // With fewer than two counted enemies the checkpoint's slots spawn more. x, y and
                // x2, y2 are the two fixed entry points for spawn values 4 and 5 on levels 2 and
                // 3; elsewhere they stay 0.
                int x = 0, y = 0;
                int x2 = 0, y2 = 0;
                // Level specific spawn points
                if (levelNumber == 2)
                {
                    switch (gCheckpointNumber)
                    {
                    case 0:
                        x = 161;
                        y = 79;
                        break;
                    case 1:
                        x = 674;
                        y = 79;
                        x2 = 785;
                        y2 = 79;
                        break;
                    case 2:
                        x = 1234;
                        y = 79;
                        x2 = 1346;
                        y2 = 79;
                        break;
                    case 3:
                        x = 1618;
                        y = 79;
                        break;
                    case 4:
                        x = 1906;
                        y = 64;
                        break;
                    case 5:
                        x = 2194;
                        y = 48;
                        x2 = 2242;
                        y2 = 48;
                        break;
                    default:
                        break;
                    }
                }
                if (levelNumber == 3)
                {
                    switch (gCheckpointNumber)
                    {
                    case 0:
                        x = 60;
                        y = 46;
                        x2 = 108;
                        y2 = 46;
                        break;
                    case 1:
                        x = 684;
                        y = 77;
                        x2 = 732;
                        y2 = 77;
                        break;
                    case 2:
                        x = 1676;
                        y = 77;
                        x2 = 1788;
                        y2 = 77;
                        break;
                    case 3:
                        x = 2156;
                        y = 47;
                        x2 = 2236;
                        y2 = 47;
                        break;
                    default:
                        break;
                    }
                }
                // Spawn the enemies of this checkpoint
                for (i = 0; i < 8; i++)
                    if (spawnCounts[i + (gCheckpointNumber << 3)] > 0)
                    {
                        // One enemy per slot with a count left, in slot order, stopping once two
                        // counted enemies exist.
                        spawnCounts[i + (gCheckpointNumber << 3)]--;
                        // Find the floor below the screen centre
                        int floor;
                        // Scans down the column at the screen centre in 8-pixel steps for the
                        // first non-zero tile, stopping at 144; values 6 and 7 place type 12 23
                        // pixels above it.
                        for (floor = 0; floor < 144 && ScrollingMap.tileAt(levelScroll + 64, floor) == 0; floor += 8)
                            ;
                        // spawnTypes picks the kind of each spawn: 0 and 1 give type 2, 2 and 3
                        // give type 1 with 8 health, 4 and 5 give type 3 with 45, and 6 and 7 give
                        // type 12 with 20.
                        switch (spawnTypes[i + (gCheckpointNumber << 3)])
                        {
                        case 0: // type 2 from the left
                            // Type 2 enters leaping from just past the left edge at the hero's
                            // height, with its patrol centred on the screen; the right-hand
                            // version uses the odd table to face left.
                            spawnObject(levelScroll - 24, objectPositionsY[0] + 8, (byte)2, (3 << 3), (3 << 3), levelScroll + 64);
                            break;
                        case 1: // type 2 from the right
                            spawnObject(levelScroll + 128 + (26 - 2), objectPositionsY[0] + 8, (byte)2, (3 << 3), (3 << 3) + 1, levelScroll + 64);
                            break;
                        case 2: // type 1 dropping in from the left
                            // Type 1 drops in from 64 pixels above the hero's Y, just outside the
                            // screen edge.
                            m = spawnObject(levelScroll - 64, objectPositionsY[0] - 64, (byte)1, (4 << 3), (4 << 3), levelScroll + 64);
                            objectHealth[m] = 8;
                            break;
                        case 3: // type 1 dropping in from the right
                            m = spawnObject(levelScroll + 128 + (26 - 1), objectPositionsY[0] - 64, (byte)1, (4 << 3), (4 << 3) + 1, levelScroll + 64);
                            objectHealth[m] = 8;
                            break;
                        case 4: // type 3 at the first spawn point
                            {
                                int idx;
                                // Type 3 starts walking (state 0) or backing off (state 1) at
                                // random.
                                idx = spawnObject(x, y - 11, (byte)3, randomInt(2), 0, 0);
                                objectHealth[idx] = 45;
                            }
                            break;
                        case 5: // type 3 at the second spawn point
                            {
                                int idx;
                                idx = spawnObject(x2, y2 - 11, (byte)3, randomInt(2), 0, 0);
                                objectHealth[idx] = 45;
                            }
                            break;
                        case 6: // type 12 on the left
                            {
                                int idx;
                                // Type 12 starts idle with a 3-update timer, so it throws soon
                                // unless the hero comes within 30 pixels.
                                idx = spawnObject(levelScroll, floor - 23, (byte)12, 5, 0, 3);
                                objectHealth[idx] = 20;
                            }
                            break;
                        case 7: // type 12 on the right
                            {
                                int idx;
                                idx = spawnObject(levelScroll + 128 - 30, floor - 23, (byte)12, 5, 0, 3);
                                objectHealth[idx] = 20;
                            }
                            break;
                        default:
                            break;
                        }
                        // Stop once 2 enemies exist
                        if (enemyCount >= 2)
                            break;
                    }
            }
        }
        // Check for scrolling
        if (scrollLocked || levelNumber >= 4)
            return;
        // i is the hero's distance right of the scroll anchor, X - levelScroll - 35, and the speed
        // is i / 8 + 1 pixels. With the hero at X 250 and levelScroll 200, i is 15 and the view
        // moves 2 pixels.
        i = objectPositionsX[0] - levelScroll + 29 - 64;    // Hero distance from the scroll anchor
        m = (i >> 3) + 1; // Determine scroll speed
        // Scroll back after the hero fell
        if (playerDead)
            if (i < 0)
            {
                // Leftward scrolling happens only after a fall (playerDead), at (-i) / 8 + 1
                // pixels and never below 0: i of -20 gives 3.
                m = (-i >> 3) + 1;
                if ((levelScroll - m) <= 0)
                    m = levelScroll;
                levelScroll = levelScroll - m;
                for (int j = 0; j < m; j++)
                    GameCanvas.stage.scrollLeft();
            }
        // Forward scrolling needs the hero above Y 110 and stops at 2448. Each pixel moved calls
        // the stage's scroll once, so the map stays aligned with levelScroll.
        if (i > 0)
        {
            if (objectPositionsY[0] < 110)
            {
                if ((levelScroll + m) >= 2448)
                    m = 2448 - levelScroll;
                levelScroll = levelScroll + m;
                for (int j = 0; j < m; j++)
                    GameCanvas.stage.scrollRight();
            }
        }
    }
}
