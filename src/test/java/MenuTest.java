/*
 * Drives the game's title screen and main menu through Phone, which runs the MIDlet headless and
 * reads and writes the game's static fields by reflection. Each test starts a fresh MIDlet, sends
 * key presses, and checks the menu panel's selected row, its row texts and the sound flag. Most
 * presses are held until the game shows the expected change, so the speed of the game loop does
 * not decide the result. The After hook ends any MIDlet still running, so the next test starts in
 * a new host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-3, 13 and 14: start, menu pages, sound option, exit and sound effects. */
public class MenuTest {
    /**
     * Set by each test; it stays null if Phone.start throws, which is why stop checks it before
     * calling exit.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    @Test
    public void startShowsTitleThenMenu() throws Exception {
        phone = Phone.start();
        // State 3 is waited for first and then state 1, the main menu that Phone.waitMenu waits
        // for; the background image must already be loaded while state 3 holds.
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 3, 5000);
        assertNotNull(phone.get("GameCanvas", "backgroundImage"));
        // The clock starts once state 3 is seen, so the later check proves at least three seconds
        // pass before state 1.
        long shown = System.currentTimeMillis();
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 1, 15000);
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        for (int row = 0; row < 6; row++) {
            // Rows 0 to 5 show help texts 0 to 5, except row 2, which appends help text 37, the
            // label shown while flags[0] is true; a fresh memory store starts with it true.
            assertEquals(row == 2 ? phone.help(2) + phone.help(37) : phone.help(row), phone.row(row));
        }
        Object panel = phone.get("GameCanvas", "panel");
        assertEquals(phone.help(36), ((String[]) phone.member(panel, "itemLabels"))[0]);
        assertEquals(0, phone.selected());
    }

    @Test
    public void menuPagesOpenAndGoBack() throws Exception {
        phone = Phone.menu();
        // Each triple is {parent row, first row, last row} of a sub-page: key -5 on the parent
        // must land on the last row, digit key 2 (code 50) must reach the first row, and key -7
        // must return to the parent.
        int[][] pages = { { 1, 8, 12 }, { 3, 20, 24 }, { 4, 13, 19 } };
        for (int[] page : pages) {
            final int parent = page[0];
            // After -7 returns to a parent, key -2 moves on from that row, so the highlight goes
            // 0, 1, 3, 4 across the three pages.
            phone.press(-2, () -> phone.selected() == parent);
            final int last = page[2];
            phone.press(-5, () -> phone.selected() == last);
            assertTrue((Boolean) phone.member(phone.get("GameCanvas", "panel"), "highlightHidden"));
            final int first = page[1];
            phone.press(50, () -> phone.selected() == first);
            phone.press(-7, () -> phone.selected() == parent);
        }
        // Row 8, the first row of the first page, is the top high-score entry with the defaults of
        // a fresh store.
        assertEquals("Ace....2000", phone.row(8));
        assertEquals(phone.help(20), phone.row(20));
        assertEquals(phone.help(13), phone.row(13));
    }

    @Test
    public void moveStaysWithinItsPage() throws Exception {
        phone = Phone.menu();
        // Holding key -1 on row 0 must not move the highlight above the top of the page.
        phone.hold(-1, 400);
        assertEquals(0, phone.selected());
        // Digit key 8 (code 56) moves down to row 5 and, held on, stays there at the end of the
        // top page.
        phone.press(56, () -> phone.selected() == 5);
        phone.hold(56, 400);
        assertEquals(5, phone.selected());
        phone.press(-1, () -> phone.selected() == 1);
        // Digit key 5 (code 53) on row 1 opens its page at the last row, 12, as key -5 does; key
        // -2 must not pass it.
        phone.press(53, () -> phone.selected() == 12);
        phone.hold(-2, 400);
        assertEquals(12, phone.selected());
        phone.press(-1, () -> phone.selected() == 8);
        phone.hold(-1, 400);
        assertEquals(8, phone.selected());
        phone.press(-7, () -> phone.selected() == 1);
        // On the top page, key -7 must leave the highlight on row 1.
        phone.hold(-7, 400);
        assertEquals(1, phone.selected());
    }

    @Test
    public void soundRowTogglesBothRowsAndStopsSounds() throws Exception {
        phone = Phone.menu();
        phone.press(-2, () -> phone.selected() == 2);
        // Soft key -6 also toggles the sound row; rows 2 and 25 show the same label, so one toggle
        // updates both.
        phone.press(-6, () -> !flag());
        assertEquals(phone.help(2) + phone.help(38), phone.row(2));
        assertEquals(phone.help(2) + phone.help(38), phone.row(25));
        // Turning sound off must leave none of the ten sounds playing.
        for (int n = 0; n < 10; n++) {
            assertFalse(playing(n));
        }
        phone.press(-5, () -> flag());
        assertEquals(phone.help(2) + phone.help(37), phone.row(2));
        assertEquals(phone.help(2) + phone.help(37), phone.row(25));
    }

    @Test
    public void soundEffectsLoadAndPlayAtMostOneASecondWhileOn() throws Exception {
        phone = Phone.menu();
        // Each of the ten sound slots holds a Sound object and ten bytes of tone data.
        for (int n = 0; n < 10; n++) {
            assertNotNull(phone.at("GameCanvas", "sounds", n));
            assertEquals(10, ((byte[]) phone.at("GameCanvas", "soundData", n)).length);
        }
        // Sound 3 plays once the menu shows; after a one-second sleep sound 5 is accepted, but
        // sound 7 right after it is refused and lastSoundIndex stays 5.
        assertTrue(playing(3));
        Thread.sleep(1000);
        phone.call(null, "GameCanvas", "playSound", 5);
        assertTrue(playing(5));
        phone.call(null, "GameCanvas", "playSound", 7);
        assertFalse(playing(7));
        assertEquals(5, phone.i("GameCanvas", "lastSoundIndex"));
        phone.press(-2, () -> phone.selected() == 2);
        // With sound off the playing sound stops, and playSound is refused even after a full
        // second.
        phone.press(-5, () -> !flag());
        assertFalse(playing(5));
        Thread.sleep(1000);
        phone.call(null, "GameCanvas", "playSound", 7);
        assertFalse(playing(7));
    }

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        phone = Phone.menu();
        phone.press(-2, () -> phone.selected() == 5);
        // Key -5 on row 5 sets stopped, the same field Phone.exit sets, and the host then ends the
        // MIDlet.
        phone.press(-5, () -> phone.b("GameCanvas", "stopped"));
        phone.waitFor(phone::ended, 5000);
    }

    @Test
    public void recordLayoutSavesAndLoadsEveryField() throws Exception {
        phone = Phone.menu();
        // Each field is given one value, saved with persistRecords(false), then overwritten, and
        // loaded with persistRecords(true); each value read back can therefore come only from the
        // record.
        phone.setAt("GameCanvas", "flags", 1, false);
        for (int n = 0; n < 5; n++) {
            phone.setAt("MenuScreen", "highScoreNames", n, "N" + n);
            phone.setAt("MenuScreen", "highScores", n, 900 - n);
        }
        phone.call(null, "GameCanvas", "persistRecords", false);
        phone.setAt("GameCanvas", "flags", 1, true);
        for (int n = 0; n < 5; n++) {
            phone.setAt("MenuScreen", "highScoreNames", n, "");
            phone.setAt("MenuScreen", "highScores", n, 0);
        }
        phone.call(null, "GameCanvas", "persistRecords", true);
        assertTrue(flag());
        assertFalse((Boolean) phone.at("GameCanvas", "flags", 1));
        for (int n = 0; n < 5; n++) {
            assertEquals("N" + n, phone.at("MenuScreen", "highScoreNames", n));
            assertEquals(900 - n, phone.ia("MenuScreen", "highScores", n));
        }
    }

    /**
     * flags[0] is the sound setting that rows 2 and 25 toggle.
     */
    boolean flag() {
        return (Boolean) phone.at("GameCanvas", "flags", 0);
    }

    /**
     * Reads the private playing field of the Sound object in slot n.
     */
    boolean playing(int n) {
        return (Boolean) phone.member(phone.at("GameCanvas", "sounds", n), "playing");
    }
}
