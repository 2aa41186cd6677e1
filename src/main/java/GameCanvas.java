/*
 * Runs the game's single screen: a loop on its own thread advances whichever screen the static
 * state selects, and paint draws that same state, so the title, menu, play, pause, end-of-level
 * and scrolling-text screens are all cases of one integer. initMenu must run first: it loads saved
 * records, help strings and sounds, fills the menu rows, shows the title and starts the loop
 * thread. Screen changes pass through state 1000, which no switch matches, and loadStateImage sets
 * suspended and waits for painting to clear, so images are swapped while no paint is drawing. Key
 * callbacks only set static held flags, lastKey and a key history, which the loop reads on its
 * next frame; persistRecords keeps the two flags and the five-entry score table in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


/**
 * All state is static, so the single instance serves as the canvas, the Runnable for the loop
 * thread and the sound listener.
 */
class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    /**
     * Set when state 5 begins; run leaves state 5 once 5000 ms have passed since this time.
     */
    static long stateStartTime;
    /**
     * Incremented on every paint call, including calls that draw nothing; run collects garbage
     * when its low two bits equal 2.
     */
    static int frameCount;
    /**
     * True while paint is drawing; loadStateImage spins until it is false.
     */
    static boolean painting;
    /**
     * While set, paint draws nothing and clears painting.
     */
    static boolean suspended;
    static long currentTime;
    /**
     * Milliseconds between loop iterations, forced to 0 when it reaches 4000 or more.
     */
    static long frameDelta;
    static long lastFrameTime;
    static Graphics screen;
    static DirectGraphics directGraphics;
    static ScrollingMap stage;
    static Level game;
    static MenuScreen panel;
    static Random random;
    static int pendingMode;
    static String[] helpText;
    /**
     * Selects the screen: 1 and 4 draw the menu panel (4 adds the label at 100,118), 2 is play, 3
     * the title image, 5 the end screen, 7 the scrolling text, and 1000 matches no case, so
     * nothing updates or draws while it is set.
     */
    static int state;
    /**
     * flags[0] enables playSound and picks the on or off text for the sound rows; both entries are
     * saved by persistRecords.
     */
    static boolean[] flags;
    static int soundRow;
    static int pauseSoundRow;
    /**
     * Code of the most recent key press; releases do not change it.
     */
    static int lastKey;
    static boolean upHeld = false;
    static boolean downHeld = false;
    /**
     * Time of the last down or 8 press, used for the 300 ms double-tap test.
     */
    static long lastTapTime;
    static boolean doubleTapped = false;
    static boolean key4Held = false;
    static boolean key5Held = false;
    static boolean anyKeyHeld = false;
    static boolean key1Held = false;
    static boolean key2Held = false;
    static boolean jumpKickHeld = false;
    static boolean key6Held = false;
    static boolean key9Held = false;
    static boolean anyKeyPressed = false;
    static Font menuFont;
    static Image backgroundImage;
    /**
     * Milliseconds the title has been shown, built up from frameDelta.
     */
    static long idleTime;
    /**
     * Nine 112x10 strips for the scrolling text, each with its own Graphics and y position.
     */
    static Image[] images;
    static Graphics[] imageGraphics;
    static int[] imageY;
    /**
     * Index of the next introLines entry to place on a strip.
     */
    static int textIndex;
    static int textLine;
    static String[] introLines;
    /**
     * Set by the "$" line; it freezes the scrolling text.
     */
    static boolean introDone;
    long frameDuration;
    static boolean stopped;
    /**
     * Decremented once per drawn end-screen frame; the end screen closes when it reaches exactly
     * 0.
     */
    static int countdown;
    /**
     * The last five key codes, oldest first.
     */
    static int[] keyHistory;
    static final int SFX_COUNT = 10;
    /**
     * Start time of the last sound played, used for the one-second gap in playSound.
     */
    static long lastSoundTime;
    static int lastSoundIndex;
    static Sound[] sounds;
    static byte[][] soundData;
    static short[] shortBuffer;

    static {
        // Both flags start true until persistRecords loads them; menuFont is a small bold
        // monospace font (Font constants 32, 1, 8).
        stage = new ScrollingMap();
        game = new Level();
        panel = new MenuScreen();
        random = new Random();
        flags = new boolean[] { true, true };
        menuFont = Font.getFont(32, 1, 8);
        images = new Image[9];
        imageGraphics = new Graphics[9];
        imageY = new int[9];
        keyHistory = new int[5];
        soundData = new byte[SFX_COUNT][];
        shortBuffer = new short[2000];
    }

    /**
     * Draws one frame of the scrolling text screen and, once 5 or select is the last key pressed,
     * starts a new game at stage 1. Text moves up one pixel per call through nine strips drawn
     * inside the clip from y 24 to 104; a strip that reaches y 14 is moved to y 104 with the next
     * line, so a new line enters every 10 calls.
     */
    void drawCredits() {
        // The first call loads the text: one byte gives the line count, followed by that many UTF
        // strings; errors are swallowed.
        if (GameCanvas.introLines == null) {
            try {
                final DataInputStream reader = new DataInputStream(GameCanvas.random.getClass().getResourceAsStream("/intro"));
                final int lineCount = reader.read();
                GameCanvas.introLines = new String[lineCount];
                for (int i = 0; i < lineCount; ++i) {
                    GameCanvas.introLines[i] = DataInputStream.readUTF(reader);
                }
                reader.close();
            }
            catch (Exception ex) {}
            GameCanvas.textIndex = 0;
            GameCanvas.textLine = 0;
            // Strips are stacked 10 px apart: strip 8 at y 14, strip 7 at 24, down to strip 0 at
            // 94. Existing strips are reused and cleared to the menu panel fill color.
            int i = 8;
            int yPosition = 14;
            do {
                if (GameCanvas.images[i] == null) {
                    GameCanvas.images[i] = Image.createImage(112, 10);
                    GameCanvas.imageGraphics[i] = GameCanvas.images[i].getGraphics();
                    GameCanvas.imageGraphics[i].setFont(Font.getFont(32, 1, 8));
                    GameCanvas.imageGraphics[i].setColor(15790288);
                    GameCanvas.imageGraphics[i].fillRect(0, 0, 112, 10);
                }
                else {
                    GameCanvas.imageGraphics[i].setColor(15790288);
                    GameCanvas.imageGraphics[i].fillRect(0, 0, 112, 10);
                }
                GameCanvas.imageY[i] = yPosition;
                yPosition += 10;
                --i;
            } while (i >= 0);
            GameCanvas.introDone = false;
        }
        int i = 8;
        GameCanvas.screen.setClip(8, 24, 112, 80);
        while (true) {
            // a strip that scrolled off the top is refilled with the next line and moved to the bottom
            if (!GameCanvas.introDone && GameCanvas.imageY[i] <= 14) {
                GameCanvas.imageY[i] = 104;
                GameCanvas.imageGraphics[i].setColor(15790288);
                GameCanvas.imageGraphics[i].fillRect(0, 0, 112, 10);
                GameCanvas.imageGraphics[i].setColor(15790288);
                // A null entry leaves the strip blank but still uses up an index.
                if (GameCanvas.introLines[GameCanvas.textIndex] != null) {
                    // a "$" line stops the scrolling
                    if (GameCanvas.introLines[GameCanvas.textIndex].compareTo("$") == 0) {
                        GameCanvas.introDone = true;
                    }
                    else {
                        GameCanvas.imageGraphics[i].setColor(15790288);
                        GameCanvas.imageGraphics[i].fillRect(0, 0, 112, 10);
                        GameCanvas.imageGraphics[i].setClip(0, 0, 112, 10);
                        GameCanvas.imageGraphics[i].setColor(0);
                        // Anchor 17 is HCENTER|TOP, so x 56 centers the text in the 112-px strip.
                        GameCanvas.imageGraphics[i].drawString(GameCanvas.introLines[GameCanvas.textIndex], 56, 0, 17);
                    }
                }
                ++GameCanvas.textIndex;
            }
            // Once introDone is set, no strip moves and no further lines are read on later calls.
            if (!GameCanvas.introDone) {
                --GameCanvas.imageY[i];
            }
            // Because lastKey keeps its value after release, this triggers on any call where 5 or
            // select was the latest key; the break leaves the remaining strips undrawn this frame.
            if (GameCanvas.lastKey == 53 || GameCanvas.lastKey == -5) {
                break;
            }
            GameCanvas.screen.drawImage(GameCanvas.images[i], 8, GameCanvas.imageY[i], 0);
            --i;
            // After strip 0 the full clip is restored, and the 70 ms sleep lengthens this frame,
            // slowing the scroll.
            if (i < 0) {
                GameCanvas.screen.setClip(0, 0, 128, 128);
                try {
                    Thread.sleep(70L);
                }
                catch (Exception ex) {}
                return;
            }
        }
        // Painting stays off while the stage loads; strips 0 to 7 are released, strip 8 is kept
        // for reuse, and introLines is cleared so the next visit reloads the text.
        GameCanvas.suspended = true;
        i = 0;
        while (i < 8) {
            GameCanvas.images[i] = null;
            GameCanvas.imageGraphics[i] = null;
            ++i;
        }
        GameCanvas.introLines = null;
        System.gc();
        Level.displayScore = 0;
        Level.userScore = 0;
        // suspended stays true until state 2 and the lives are set, so no frame draws a
        // half-loaded stage.
        this.loadStage(1);
        Level.userLives = 3;
        GameCanvas.state = 2;
        GameCanvas.suspended = false;
    }

    /**
     * Reads strings from /hlp: a count byte taken as unsigned (-56 becomes 200), then that many
     * UTF strings. They are used by index in this class, e.g. 35 and 36 for the labels at y 118,
     * 37 and 38 for sound on or off, and 40 and 41 on the end screens. Errors are swallowed.
     */
    private void loadHelpText() {
        try {
            final DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/hlp"));
            int entryCount = reader.readByte();
            if (entryCount < 0) {
                entryCount += 256;
            }
            GameCanvas.helpText = new String[entryCount];
            int i = 0;
            while (true) {
                GameCanvas.helpText[i] = DataInputStream.readUTF(reader);
                ++i;
                if (i >= entryCount) {
                    break;
                }
            }
            reader.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Swaps the background image between screens. It sets suspended and busy-waits until painting
     * clears, so callers inside paint must clear painting first. Type 1 only frees the image, 3
     * loads the title, 5 frees it, pauses Level and collects map garbage and loads /go.png only
     * when levelComplete is set, and 6 loads /go.png. Exceptions are printed, and suspended is
     * cleared in every case.
     */
    public static void loadStateImage(final int imageType) {
        GameCanvas.suspended = true;
        while (GameCanvas.painting) {}
        try {
            switch (imageType) {
                case 1: {
                    GameCanvas.backgroundImage = null;
                    System.gc();
                    break;
                }
                case 3: {
                    GameCanvas.backgroundImage = null;
                    System.gc();
                    GameCanvas.backgroundImage = Image.createImage("/title.png");
                    break;
                }
                case 5: {
                    GameCanvas.backgroundImage = null;
                    Level.pause();
                    ScrollingMap.collectGarbage();
                    System.gc();
                    // With sound on and both endlevel and levelComplete set, sound 2 follows sound
                    // 4 within a second, so playSound drops it.
                    if (Level.endlevel) {
                        playSound(4);
                    }
                    if (Level.levelComplete) {
                        GameCanvas.backgroundImage = Image.createImage("/go.png");
                        playSound(2);
                        break;
                    }
                    break;
                }
                case 6: {
                    GameCanvas.backgroundImage = Image.createImage("/go.png");
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.suspended = false;
    }

    /**
     * During play, hiding the canvas opens the pause menu (state 4, row 26 selected), or the end
     * screen with a fresh 5-second timer if the level has already ended; the pass through state
     * 1000 keeps both switches idle meanwhile. The held-key flags are then cleared so no key
     * counts as held when the screen returns.
     */
    protected void hideNotify() {
        if (GameCanvas.state == 2) {
            GameCanvas.state = 4;
            GameCanvas.anyKeyHeld = false;
            loadStateImage(1);
            GameCanvas.panel.selected = 26;
            if (Level.levelComplete || Level.endlevel) {
                GameCanvas.state = 1000;
                loadStateImage(1);
                GameCanvas.state = 5;
                GameCanvas.stateStartTime = System.currentTimeMillis();
            }
        }
        GameCanvas.anyKeyHeld = false;
        GameCanvas.upHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.key4Held = false;
        GameCanvas.key5Held = false;
        GameCanvas.key1Held = false;
        GameCanvas.key2Held = false;
        GameCanvas.key6Held = false;
        GameCanvas.key9Held = false;
    }

    protected void showNotify() {
        // Only the pause state is handled here: if the level ended meanwhile, the end screen
        // replaces the pause menu.
        if (GameCanvas.state == 4) {
            GameCanvas.anyKeyHeld = false;
            GameCanvas.panel.selected = 26;
            if (Level.levelComplete || Level.endlevel) {
                GameCanvas.state = 1000;
                loadStateImage(1);
                GameCanvas.state = 5;
                GameCanvas.stateStartTime = System.currentTimeMillis();
            }
        }
        GameCanvas.anyKeyHeld = false;
        GameCanvas.upHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.key4Held = false;
        GameCanvas.key5Held = false;
        GameCanvas.key1Held = false;
        GameCanvas.key2Held = false;
        GameCanvas.key6Held = false;
        GameCanvas.key9Held = false;
    }

    /**
     * Loop of the thread started in initMenu: it updates the current state, repaints and waits for
     * the paint, then sleeps to pad each frame to 125 ms, about 8 frames a second. A 40 ms frame
     * sleeps 85 ms; a frame of 125 ms or more still sleeps 50 ms. When stopped is set, it saves
     * records and exits.
     */
    public void run() {
        // Starting at -10000 keeps state 3 on the title for about 14 s of frame time (-10000 +
        // 14000 = 4000) unless initMenu resets it to 0 first.
        GameCanvas.idleTime = -10000L;
        while (!GameCanvas.stopped) {
            try {
                // frameCount grows with every paint call, so this collects garbage once in every
                // four of them.
                if ((GameCanvas.frameCount & 0x3) == 0x2) {
                    System.gc();
                }
                GameCanvas.currentTime = System.currentTimeMillis();
                GameCanvas.frameDelta = GameCanvas.currentTime - GameCanvas.lastFrameTime;
                GameCanvas.lastFrameTime = GameCanvas.currentTime;
                // A gap of 4 s or more, such as the first frame with lastFrameTime 0, counts as
                // zero so the timers and the panel don't jump.
                if (GameCanvas.frameDelta >= 4000L) {
                    GameCanvas.frameDelta = 0L;
                }
                switch (GameCanvas.state) {
                    case 3: {
                        GameCanvas.idleTime += GameCanvas.frameDelta;
                        // The title stays until 4 s of frame time have built up and
                        // Level.scoreDigits is loaded.
                        if (GameCanvas.idleTime >= 4000L && Level.scoreDigits != null) {
                            GameCanvas.state = 1000;
                            GameCanvas.suspended = true;
                            GameCanvas.backgroundImage = null;
                            System.gc();
                            loadStateImage(1);
                            GameCanvas.state = 1;
                            GameCanvas.suspended = false;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Stays on the end screen until 5 s have passed or a key is held whose
                        // last code is the left soft key (-6), 5 or select (-5).
                        if (System.currentTimeMillis() - GameCanvas.stateStartTime < 5000L && (!GameCanvas.anyKeyHeld || (GameCanvas.lastKey != -6 && GameCanvas.lastKey != 53 && GameCanvas.lastKey != -5))) {
                            break;
                        }
                        GameCanvas.state = 1000;
                        GameCanvas.suspended = true;
                        GameCanvas.backgroundImage = null;
                        System.gc();
                        loadStateImage(1);
                        GameCanvas.suspended = false;
                        GameCanvas.state = 1;
                        // highScores[4] is the lowest table entry, and only a score above it
                        // starts name entry.
                        if (Level.userScore <= MenuScreen.highScores[4]) {
                            break;
                        }
                        MenuScreen.resetNameEntry();
                        break;
                    }
                    case 1:
                    case 4: {
                        GameCanvas.panel.update(GameCanvas.frameDelta);
                        break;
                    }
                    case 2: {
                        // The right soft key (-7) opens the pause menu; the level-end check below
                        // still runs in the same frame, and updateObjects runs whatever state
                        // results.
                        if (GameCanvas.anyKeyHeld && GameCanvas.lastKey == -7) {
                            GameCanvas.state = 4;
                            GameCanvas.anyKeyHeld = false;
                            loadStateImage(1);
                            GameCanvas.panel.selected = 26;
                        }
                        if (Level.levelComplete || Level.endlevel) {
                            GameCanvas.state = 1000;
                            // loadStateImage(5) prepares the end image and sounds before state 5
                            // is set to show them.
                            loadStateImage(5);
                            GameCanvas.state = 5;
                            GameCanvas.stateStartTime = System.currentTimeMillis();
                        }
                        GameCanvas.game.updateObjects();
                        break;
                    }
                }
                this.repaint();
                // serviceRepaints waits for paint to finish, so frameDuration includes drawing
                // time.
                this.serviceRepaints();
                this.frameDuration = System.currentTimeMillis() - GameCanvas.currentTime;
                if (this.frameDuration < 125L) {
                    try {
                        Thread.sleep(125L - this.frameDuration);
                    }
                    catch (Exception ex) {}
                }
                else {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex2) {}
                }
            }
            catch (Exception ex3) {
                // An exception ends only the current frame; the loop goes on.
                System.out.println("Run exception:");
                System.gc();
                ex3.printStackTrace();
            }
        }
        // Reached only after stopped is set; records are written before the app exits.
        persistRecords(false);
        FistsOfWudan.exitApp();
    }

    /**
     * Draws the current state on the UI thread. If suspended or painting is already set, nothing
     * is drawn and painting is cleared, which releases a waiting loadStateImage.
     */
    public final synchronized void paint(final Graphics g) {
        try {
            ++GameCanvas.frameCount;
            if (GameCanvas.suspended || GameCanvas.painting) {
                GameCanvas.painting = false;
            }
            else {
                if (g == null) {
                    return;
                }
                // screen is refreshed on each frame, so drawCredits, which draws through screen,
                // uses this frame's Graphics.
                GameCanvas.screen = g;
                GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
                GameCanvas.painting = true;
                switch (GameCanvas.state) {
                    case 1: {
                        GameCanvas.screen.setColor(0);
                        GameCanvas.screen.fillRect(0, 0, 128, 128);
                        GameCanvas.screen.setColor(15790288);
                        GameCanvas.screen.fillRoundRect(4, 4, 120, 108, 32, 16);
                        GameCanvas.panel.draw();
                        break;
                    }
                    case 3: {
                        GameCanvas.screen.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.stage.paint(g);
                        GameCanvas.game.drawObjects();
                        break;
                    }
                    case 5: {
                        // State 5 has three forms: levelComplete draws helpText[40] with the go
                        // image over it; endlevel draws helpText[41]; otherwise only the
                        // background is drawn, at y -4.
                        if (Level.levelComplete) {
                            GameCanvas.screen.setColor(0);
                            GameCanvas.screen.fillRect(0, 0, 128, 128);
                            GameCanvas.screen.setColor(16777215);
                            GameCanvas.screen.drawString(GameCanvas.helpText[40], 64, 64, 17);
                            if (GameCanvas.backgroundImage != null) {
                                GameCanvas.screen.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                            }
                            // The return to the menu fires only on the call where countdown
                            // becomes exactly 0; run can also leave state 5 after 5 s.
                            --GameCanvas.countdown;
                            if (GameCanvas.countdown == 0) {
                                Level.levelComplete = false;
                                GameCanvas.backgroundImage = null;
                                System.gc();
                                // loadStateImage spins while painting is set, as it is here.
                                GameCanvas.painting = false;
                                loadStateImage(1);
                                GameCanvas.state = 1;
                                if (Level.userScore > MenuScreen.highScores[4]) {
                                    MenuScreen.resetNameEntry();
                                }
                            }
                        }
                        else {
                            if (Level.endlevel) {
                                --GameCanvas.countdown;
                                if (GameCanvas.countdown == 0) {
                                    Level.endlevel = false;
                                    Level.levelComplete = false;
                                    GameCanvas.backgroundImage = null;
                                    System.gc();
                                    // state becomes 1 before the text below is drawn, so this last
                                    // frame still shows helpText[41].
                                    GameCanvas.state = 1;
                                    if (Level.userScore > MenuScreen.highScores[4]) {
                                        MenuScreen.resetNameEntry();
                                    }
                                }
                                GameCanvas.screen.setColor(0);
                                GameCanvas.screen.fillRect(0, 0, 128, 128);
                                GameCanvas.screen.setColor(16777215);
                                GameCanvas.screen.drawString(GameCanvas.helpText[41], 64, 64, 17);
                                break;
                            }
                            GameCanvas.screen.setColor(4091534);
                            if (GameCanvas.backgroundImage != null) {
                                GameCanvas.screen.drawImage(GameCanvas.backgroundImage, 0, -4, 0);
                            }
                            GameCanvas.screen.setFont(GameCanvas.menuFont);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        GameCanvas.screen.setColor(0);
                        GameCanvas.screen.fillRect(0, 0, 128, 128);
                        GameCanvas.screen.setColor(15790288);
                        GameCanvas.screen.fillRoundRect(4, 4, 120, 108, 32, 16);
                        GameCanvas.panel.draw();
                        GameCanvas.screen.setColor(13872035);
                        GameCanvas.screen.drawString(GameCanvas.helpText[35], 100, 118, 0);
                        break;
                    }
                    case 7: {
                        GameCanvas.screen.setColor(0);
                        GameCanvas.screen.fillRect(0, 0, 128, 128);
                        GameCanvas.screen.setColor(15790288);
                        GameCanvas.screen.fillRoundRect(4, 4, 120, 108, 32, 16);
                        this.drawCredits();
                        break;
                    }
                }
                // Each drawn frame ends with the full 128x128 clip restored and the 4-pixel band
                // below it filled black.
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 128, 128, 4);
                GameCanvas.painting = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.gc();
        }
    }

    /**
     * Records the key and sets held flags for the loop to read. The history keeps the last five
     * codes, oldest first: after pressing 1 to 6 it holds 50 to 54.
     */
    protected void keyPressed(final int keyCode) {
        GameCanvas.anyKeyPressed = true;
        GameCanvas.anyKeyHeld = true;
        GameCanvas.lastKey = keyCode;
        int i = 1;
        while (i < 5) {
            GameCanvas.keyHistory[i - 1] = GameCanvas.keyHistory[i];
            ++i;
        }
        GameCanvas.keyHistory[4] = keyCode;
        switch (GameCanvas.state) {
            case 1:
            case 4: {
                // Up or 2 sets upHeld only in states 1 and 4.
                if (keyCode == -1 || keyCode == 50) {
                    GameCanvas.upHeld = true;
                    GameCanvas.jumpKickHeld = true;
                    break;
                }
                break;
            }
        }
        // Two presses of down or 8 within 300 ms set doubleTapped: presses at 1000 and 1250 ms are
        // 250 ms apart, which counts. Nothing in this class clears it.
        if (keyCode == -2 || keyCode == 56) {
            GameCanvas.downHeld = true;
            if (System.currentTimeMillis() - GameCanvas.lastTapTime <= 300L) {
                GameCanvas.doubleTapped = true;
            }
            GameCanvas.lastTapTime = System.currentTimeMillis();
        }
        // Arrow and keypad codes set the same flag: left or 4, right or 5, and 9 or select for
        // key9Held.
        if (keyCode == -3 || keyCode == 52) {
            GameCanvas.key4Held = true;
        }
        if (keyCode == -4 || keyCode == 53) {
            GameCanvas.key5Held = true;
        }
        if (keyCode == 49) {
            GameCanvas.key1Held = true;
        }
        // Up or # sets jumpKickHeld in every state; in states 1 and 4, 2 also sets it above.
        if (keyCode == -1 || keyCode == 35) {
            GameCanvas.jumpKickHeld = true;
        }
        if (keyCode == 50) {
            GameCanvas.key2Held = true;
        }
        if (keyCode == 54) {
            GameCanvas.key6Held = true;
        }
        if (keyCode == 57 || keyCode == -5) {
            GameCanvas.key9Held = true;
        }
    }

    protected void keyReleased(final int keyCode) {
        // Any release clears anyKeyHeld, even while another key is still down; up, # and 2 each
        // clear both upHeld and jumpKickHeld.
        GameCanvas.anyKeyHeld = false;
        if (keyCode == -1 || keyCode == 35 || keyCode == 50) {
            GameCanvas.upHeld = false;
            GameCanvas.jumpKickHeld = false;
        }
        if (keyCode == -2 || keyCode == 56) {
            GameCanvas.downHeld = false;
        }
        if (keyCode == -3 || keyCode == 52) {
            GameCanvas.key4Held = false;
        }
        if (keyCode == -4 || keyCode == 53) {
            GameCanvas.key5Held = false;
        }
        if (keyCode == 49) {
            GameCanvas.key1Held = false;
        }
        if (keyCode == 50) {
            GameCanvas.key2Held = false;
        }
        if (keyCode == 54) {
            GameCanvas.key6Held = false;
        }
        if (keyCode == 57 || keyCode == -5) {
            GameCanvas.key9Held = false;
        }
    }

    /**
     * Start-up, run before the loop thread exists: suspended holds off paint while records,
     * strings and sounds load, then the menu rows are filled from helpText and the score table.
     * With a new store, rows 8 to 12 read "Ace....2000" and so on. The title is loaded before the
     * thread starts and paint resumes, and sprites load last while the title shows.
     */
    public void initMenu() {
        GameCanvas.painting = false;
        GameCanvas.suspended = true;
        persistRecords(true);
        this.loadHelpText();
        this.loadSounds();
        GameCanvas.panel.initRows(36, 2, 3);
        GameCanvas.panel.setFont(0, GameCanvas.menuFont);
        int row = 0;
        while (row < 6) {
            GameCanvas.panel.setRowText(0 + row, GameCanvas.helpText[0 + row], -1, 0);
            ++row;
        }
        int i = 0;
        while (i < 5) {
            GameCanvas.panel.setRowText(8 + i, MenuScreen.highScoreNames[i] + "...." + MenuScreen.highScores[i], 1, 0);
            ++i;
        }
        int j = 0;
        while (j < 7) {
            GameCanvas.panel.setRowText(13 + j, GameCanvas.helpText[13 + j], 4, 0);
            ++j;
        }
        int k = 0;
        while (k < 5) {
            GameCanvas.panel.setRowText(20 + k, GameCanvas.helpText[20 + k], 3, 0);
            ++k;
        }
        // Rows 2 and 25 each hold their own copy of helpText[2] followed by the on or off text
        // chosen by flags[0].
        soundRow = 2;
        pauseSoundRow = 25;
        GameCanvas.panel.setRowText(pauseSoundRow, GameCanvas.helpText[soundRow] + (GameCanvas.flags[0] ? GameCanvas.helpText[37] : GameCanvas.helpText[38]), -1, 0);
        GameCanvas.panel.setRowText(26, GameCanvas.helpText[26], -1, 0);
        GameCanvas.panel.setRowText(soundRow, GameCanvas.helpText[soundRow] + (GameCanvas.flags[0] ? GameCanvas.helpText[37] : GameCanvas.helpText[38]), -1, 0);
        GameCanvas.panel.setItem(-1, GameCanvas.helpText[36], 2, 118, 13872035, -1, 0, 0);
        GameCanvas.panel.setItem(-1, GameCanvas.helpText[35], 100, 118, 13872035, 0, 10, 0);
        GameCanvas.state = 3;
        loadStateImage(3);
        new Thread(this).start();
        GameCanvas.suspended = false;
        System.gc();
        // Sprites load while the title is showing, and state 3 does not leave until
        // Level.scoreDigits exists.
        GameCanvas.game.loadSprites();
        GameCanvas.idleTime = 0L;
        playSound(3);
    }

    /**
     * Collects garbage between tiles, map and masks to keep peak heap low. Then it places the view
     * at Level.levelScroll / 8; for example, 200 gives 25.
     */
    void loadStage(final int level) {
        System.gc();
        GameCanvas.stage.loadTiles(level);
        System.gc();
        GameCanvas.stage.loadLevel(level);
        System.gc();
        GameCanvas.stage.loadMasks(level);
        System.gc();
        // startLevel runs before initPosition, which reads Level.levelScroll.
        GameCanvas.game.startLevel(level);
        GameCanvas.stage.initPosition(Level.levelScroll / 8, 0);
        // Level 4 starts four scroll steps to the right.
        if (level == 4) {
            GameCanvas.stage.scrollRight();
            GameCanvas.stage.scrollRight();
            GameCanvas.stage.scrollRight();
            GameCanvas.stage.scrollRight();
        }
    }

    static void resetGame() {
        GameCanvas.game.clearArrays();
    }

    /**
     * Loads (true) or saves (false) record 1 of the "GameSave" store: two booleans for flags, five
     * UTF names, then five ints, in an order that both branches must match. Loading from an empty
     * store saves the default table instead, so the first run creates the record. Errors are
     * swallowed.
     */
    static void persistRecords(final boolean load) {
        try {
            final RecordStore store = RecordStore.openRecordStore("GameSave", true);
            final int recordCount = store.getNumRecords();
            if (load) {
                if (recordCount == 0) {
                    store.closeRecordStore();
                    persistRecords(false);
                    return;
                }
                final byte[] data = store.getRecord(1);
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(bais);
                GameCanvas.flags[0] = dis.readBoolean();
                GameCanvas.flags[1] = dis.readBoolean();
                MenuScreen.highScoreNames[0] = dis.readUTF();
                MenuScreen.highScoreNames[1] = dis.readUTF();
                MenuScreen.highScoreNames[2] = dis.readUTF();
                MenuScreen.highScoreNames[3] = dis.readUTF();
                MenuScreen.highScoreNames[4] = dis.readUTF();
                MenuScreen.highScores[0] = dis.readInt();
                MenuScreen.highScores[1] = dis.readInt();
                MenuScreen.highScores[2] = dis.readInt();
                MenuScreen.highScores[3] = dis.readInt();
                MenuScreen.highScores[4] = dis.readInt();
            }
            else {
                // Defaults replace the in-memory values only when the store is empty and are
                // written with addRecord; later saves overwrite record 1 with the current values.
                if (recordCount == 0) {
                    GameCanvas.flags[0] = true;
                    GameCanvas.flags[1] = true;
                    MenuScreen.highScoreNames[0] = "Ace";
                    MenuScreen.highScoreNames[1] = "Blade";
                    MenuScreen.highScoreNames[2] = "Comet";
                    MenuScreen.highScoreNames[3] = "Dragon";
                    MenuScreen.highScoreNames[4] = "Eagle";
                    MenuScreen.highScores[0] = 2000;
                    MenuScreen.highScores[1] = 1000;
                    MenuScreen.highScores[2] = 750;
                    MenuScreen.highScores[3] = 500;
                    MenuScreen.highScores[4] = 100;
                }
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(GameCanvas.flags[0]);
                dos.writeBoolean(GameCanvas.flags[1]);
                dos.writeUTF(MenuScreen.highScoreNames[0]);
                dos.writeUTF(MenuScreen.highScoreNames[1]);
                dos.writeUTF(MenuScreen.highScoreNames[2]);
                dos.writeUTF(MenuScreen.highScoreNames[3]);
                dos.writeUTF(MenuScreen.highScoreNames[4]);
                dos.writeInt(MenuScreen.highScores[0]);
                dos.writeInt(MenuScreen.highScores[1]);
                dos.writeInt(MenuScreen.highScores[2]);
                dos.writeInt(MenuScreen.highScores[3]);
                dos.writeInt(MenuScreen.highScores[4]);
                final byte[] data = baos.toByteArray();
                if (recordCount == 0) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Stops each of the SFX_COUNT sounds, which loadSounds is expected to have created.
     */
    public static void stopSounds() {
        int i = 0;
        while (i < SFX_COUNT) {
            GameCanvas.sounds[i].stop();
            ++i;
        }
    }

    /**
     * Plays a sound only if flags[0] is set and at least 1000 ms have passed since the last start;
     * other requests are dropped, not queued. After a start at 5000 ms, a request at 5600 is
     * ignored and one at 6000 plays. Each play re-inits the sound from soundData.
     */
    public static void playSound(final int soundIndex) {
        if (GameCanvas.flags[0]) {
            try {
                if (System.currentTimeMillis() - GameCanvas.lastSoundTime >= 1000L) {
                    GameCanvas.lastSoundTime = System.currentTimeMillis();
                    GameCanvas.sounds[soundIndex].init(GameCanvas.soundData[soundIndex], 1);
                    GameCanvas.sounds[soundIndex].play(1);
                    GameCanvas.lastSoundIndex = soundIndex;
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Loads SFX_COUNT sounds and reopens /sfx.all for each. For sound i it reads the 16-bit
     * entries at bytes 2i and 2i+2, then skips ahead and reads the data: for i 0 with entries 20
     * and 50, it reads 32 bytes starting at byte 22. A failed sound is skipped, and its slot stays
     * null.
     */
    public void loadSounds() {
        GameCanvas.sounds = new Sound[SFX_COUNT];
        int i = 0;
        while (i < SFX_COUNT) {
            try {
                // the file starts with a table of 16-bit little-endian offsets, one per sound
                InputStream reader = this.getClass().getResourceAsStream("/sfx.all");
                reader.skip(i << 1);
                final int dataOffset = reader.read() + (reader.read() << 8);
                final int dataLength = reader.read() + (reader.read() << 8) - dataOffset + 2;
                reader.skip(dataOffset - 2);
                GameCanvas.soundData[i] = new byte[dataLength];
                new DataInputStream(reader).readFully(GameCanvas.soundData[i]);
                GameCanvas.sounds[i] = new Sound(GameCanvas.soundData[i], 1);
                GameCanvas.sounds[i].init(GameCanvas.soundData[i], 1);
                reader.close();
            }
            catch (Exception ex) {}
            ++i;
        }
    }

    /**
     * Empty, so sound state changes are ignored; overlap is limited only by the one-second gap in
     * playSound.
     */
    public void soundStateChanged(final Sound sound, final int n) {
    }
}
