/*
 * Plays through the game's levels by reading and writing static fields of Level, GameCanvas and
 * MenuScreen through Phone. Each test begins with newGame, which passes the intro and reaches
 * state 2, play. Helpers then move the hero by setting fields directly, find live objects by type,
 * strike repeatedly, clear owed spawns, or zero lives and health to force a game over. Object slot
 * 0 is the hero, so hero() reads element 0 of a Level array. Every wait polls against a time
 * limit, and the After hook ends the MIDlet so each test gets a fresh host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 4-11: a new game, play, checkpoint fights, items, levels, pause, game over, high score. */
public class PlayTest {
    /**
     * Set by newGame; it stays null if the start throws, which is why stop checks it.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    /** Starts a new game from the menu: the intro, then level 1. */
    void newGame() throws Exception {
        phone = Phone.menu();
        // Key -5 on menu row 0 starts a game in state 7, the intro, which runs its lines until
        // introDone is set.
        phone.press(-5, () -> phone.i("GameCanvas", "state") == 7);
        phone.waitFor(() -> phone.b("GameCanvas", "introDone"), 20000);
        // textIndex is one past the line last shown, which must be the "$" line.
        assertEquals("$", phone.at("GameCanvas", "introLines", phone.i("GameCanvas", "textIndex") - 1));
        // Digit key 5 (code 53) then leaves the intro for state 2, play.
        phone.press(53, () -> phone.i("GameCanvas", "state") == 2);
    }

    int level(String name) {
        return phone.i("Level", name);
    }

    int hero(String array) {
        return phone.ia("Level", array, 0);
    }

    /** Puts the hero, standing, at x on the floor with the camera behind him, past checkpoint cp. */
    void place(int x, int checkpoint) throws Exception {
        // levelScroll set to x - 40 keeps the camera 40 px behind the hero, and y 80 is the floor
        // height the tests check after each fall. The values are boxed as Short because these
        // Level arrays take shorts and Array.set does not narrow an Integer.
        phone.set("Level", "gCheckpointNumber", checkpoint);
        phone.set("Level", "levelScroll", x - 40);
        phone.setAt("Level", "objectPositionsY", 0, (short) 80);
        phone.setAt("Level", "objectPositionsX", 0, (short) x);
    }

    /** The ID of the first live object of the type, or -1. */
    int find(int type) {
        // Only the first objectCount entries of activeObjectIndices are live; IDs are searched in
        // that order.
        for (int k = 0; k < level("objectCount"); k++) {
            int id = phone.ia("Level", "activeObjectIndices", k);
            if (phone.ia("Level", "objectTypes", id) == type) {
                return id;
            }
        }
        return -1;
    }

    /** Strikes (key 9) once every two frames until the condition holds. */
    void fight(java.util.function.BooleanSupplier until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            // The deadline is checked before each strike, so a condition that never holds fails
            // with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            phone.hold(57, 130);
        }
    }

    @Test
    public void introLeadsToLevelOneWithThreeLives() throws Exception {
        newGame();
        assertEquals(1, level("levelNumber"));
        assertEquals(3, level("userLives"));
        assertEquals(0, level("userScore"));
        assertEquals(100, level("userHealth"));
        // Slot 0 holds type 0, the hero, standing at floor height 80.
        assertEquals(0, phone.ia("Level", "objectTypes", 0));
        assertEquals(80, hero("objectPositionsY"));
    }

    @Test
    public void heroWalksTheMapScrollsWallsStopAndFallsCostHealth() throws Exception {
        newGame();
        int scroll = phone.i("ScrollingMap", "scrollPos");
        // Key -4 walks right: within 600 ms the hero passes x 24, and both the level scroll and
        // the map's scroll advance.
        phone.hold(-4, 600);
        assertTrue(hero("objectPositionsX") > 24);
        assertTrue(level("levelScroll") > 8);
        assertTrue(phone.i("ScrollingMap", "scrollPos") > scroll);

        // At x 590 past checkpoint 2, walking right with digit 5 must stop the 22-px-wide hero
        // between x 600 and 618, short of 640; digit 2 (code 50) must then carry him past 656,
        // after which he lands back on y 80.
        place(590, 2);
        phone.hold(53, 1500);
        int x = hero("objectPositionsX");
        assertTrue(x > 600 && x + 22 < 640);
        phone.press(50, () -> hero("objectPositionsX") > 656);
        phone.waitFor(() -> hero("objectStates") == 0, 3000);
        assertEquals(80, hero("objectPositionsY"));

        // With zones[0] set to 0, placing the hero at 1010 must end in a fall that costs 25 of his
        // 100 health, and he is put back standing on y 80.
        phone.setAt("Level", "zones", 0, (short) 0);
        place(1010, 2);
        phone.waitFor(() -> level("userHealth") == 75, 3000);
        phone.waitFor(() -> hero("objectStates") == 0, 3000);
        assertEquals(80, hero("objectPositionsY"));
    }

    @Test
    public void checkpointLocksSpawnsEnemiesAndReleasesWhenTheyAreBeaten() throws Exception {
        newGame();
        // Walking right stops at the first checkpoint, which locks the scroll and brings two
        // enemies, one of type 2; find returning above 0 means an object other than the hero.
        phone.press(-4, () -> phone.b("Level", "scrollLocked"));
        phone.waitFor(() -> level("enemyCount") == 2, 2000);
        assertTrue(find(2) > 0);
        int scroll = level("levelScroll");
        // Beating both raises gCheckpointNumber to 1 and gives 20 points, and the scroll unlocks
        // so walking moves the camera again.
        fight(() -> level("gCheckpointNumber") == 1, 30000);
        assertEquals(20, level("userScore"));
        assertEquals(0, level("enemyCount"));
        assertFalse(phone.b("Level", "scrollLocked"));
        phone.hold(-4, 600);
        assertTrue(level("levelScroll") > scroll);
    }

    @Test
    public void containerDropsAnItemWhosePopupShowsAndCounts() throws Exception {
        newGame();
        place(180, 1);
        int score = level("userScore");
        // Striking at x 180 must bring a type 11 object, and slot 1 must then be in state 48;
        // walking into it with digit 5 shows a type 50 popup.
        fight(() -> find(11) > 0, 10000);
        assertEquals(48, phone.ia("Level", "objectStates", 1));
        phone.press(53, () -> find(50) > 0);
        String text = (String) phone.at("Level", "objectTexts", find(50));
        // The popup text gives the item kind by its index among help texts 27 to 33: kinds 0 to 2
        // add 25, 50 or 100 to the score taken before the fight, and kind 6 gives a fourth life.
        int kind = Arrays.asList(phone.help(27), phone.help(28), phone.help(29), phone.help(30),
                phone.help(31), phone.help(32), phone.help(33)).indexOf(text);
        assertTrue(kind >= 0);
        if (kind < 3) {
            assertEquals(score + new int[] { 25, 50, 100 }[kind], level("userScore"));
        } else if (kind == 6) {
            assertEquals(4, level("userLives"));
        }
    }

    @Test
    public void touchedPlatformFalls() throws Exception {
        newGame();
        place(1010, 2);
        // At x 1010 zoneTypes[0] must change from 0, then zoneRanges[0] grows past 104 while
        // zoneRanges[2] stays at 104.
        phone.waitFor(() -> phone.ia("Level", "zoneTypes", 0) != 0, 2000);
        phone.waitFor(() -> phone.ia("Level", "zoneRanges", 0) > 104, 3000);
        assertEquals(104, phone.ia("Level", "zoneRanges", 2));
    }

    /** Waits for the level to be loaded: the number goes up just before loading starts. */
    void waitLevel(int number) throws Exception {
        phone.waitFor(() -> level("levelNumber") == number, 5000);
        // The sleep lets suspended become true for the load before the wait for it to turn false,
        // since the number goes up before suspended is set.
        Thread.sleep(100);
        phone.waitFor(() -> !phone.b("GameCanvas", "suspended"), 5000);
    }

    void levelKeys() throws Exception {
        // Digits 5, 3, 8, 3, 5 are pressed and released at once, with no waits between them, and
        // this sequence makes the game load the next level.
        for (int key : new int[] { 53, 51, 56, 51, 53 }) {
            phone.display.keyPressed(key);
            phone.display.keyReleased(key);
        }
    }

    @Test
    public void levelKeysLoadLevelsTwoToFourAndBeatingLevelFourEndsTheGame() throws Exception {
        newGame();
        // checkpointCount for levels 2, 3 and 4, read as checkpoints[next - 2].
        int[] checkpoints = { 6, 4, 3 };
        for (int next = 2; next <= 4; next++) {
            final int number = next;
            levelKeys();
            waitLevel(number);
            assertEquals(checkpoints[next - 2], level("checkpointCount"));
            assertEquals(0, phone.ia("Level", "objectTypes", 0));
        }
        // Type 14 is level 4's boss with 75 health; the value is boxed as Byte for the byte array,
        // and 10 shortens the fight.
        int boss = find(14);
        assertEquals(75, phone.ia("Level", "objectHealth", boss));
        phone.setAt("Level", "objectHealth", boss, (byte) 10);
        phone.waitFor(() -> hero("objectStates") == 0, 5000);
        // The boss may back away while the hero is 30 px or more off, so the hero follows it.
        long end = System.currentTimeMillis() + 30000;
        while (phone.ia("Level", "objectStates", boss) != 5) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            int dx = phone.ia("Level", "objectPositionsX", boss) - hero("objectPositionsX");
            // Digit 5 or 4 walks toward a boss more than 20 px away; within 20 px digit 6 (code
            // 54) is held, until the boss's state becomes 5.
            phone.hold(dx > 20 ? 53 : dx < -20 ? 52 : 54, 130);
        }
        // Beating the level 4 boss sets endlevel and shows state 5, the same screen gameOver waits
        // for, before the menu returns.
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 5, 10000);
        assertTrue(phone.b("Level", "endlevel"));
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 1, 8000);
    }

    @Test
    public void pauseOpensResumesAndQuitsToTheMenu() throws Exception {
        newGame();
        // Soft key -7 in play opens state 4 with row 26 selected; -7 again resumes play, and -5 on
        // row 26 quits to the menu at row 0 with screenState 0.
        phone.press(-7, () -> phone.i("GameCanvas", "state") == 4 && phone.selected() == 26);
        assertEquals(phone.help(26), phone.row(26));
        phone.press(-7, () -> phone.i("GameCanvas", "state") == 2);
        phone.press(-7, () -> phone.i("GameCanvas", "state") == 4 && phone.selected() == 26);
        phone.press(-5, () -> phone.i("GameCanvas", "state") == 1);
        assertEquals(0, phone.selected());
        assertEquals(0, phone.i("MenuScreen", "screenState"));
    }

    /** Takes the hero's last life; the game-over screen shows, then the menu. */
    void gameOver() throws Exception {
        // No lives left with no health is the last life lost; state 5 must then show with
        // levelComplete set and a background image loaded.
        phone.set("Level", "userLives", 0);
        phone.set("Level", "userHealth", 0);
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 5, 5000);
        assertTrue(phone.b("Level", "levelComplete"));
        assertTrue(phone.get("GameCanvas", "backgroundImage") != null);
        phone.waitFor(() -> phone.i("GameCanvas", "state") == 1, 8000);
    }

    @Test
    public void lastLifeLostShowsGameOverThenTheMenu() throws Exception {
        newGame();
        gameOver();
        // Without a high score, screenState must not be 4, the name entry the next test reaches.
        assertNotEquals(4, phone.i("MenuScreen", "screenState"));
    }

    @Test
    public void highScoreNameIsEnteredAndTakesItsPlaceInTheTable() throws Exception {
        newGame();
        // The defaults are 2000, 1000, 750, 500 and 100, so 600 takes entry 3, pushes 500 to entry
        // 4 and drops 100.
        phone.set("Level", "userScore", 600);
        gameOver();
        assertEquals(4, phone.i("MenuScreen", "screenState"));
        // Each key is held 150 ms with a half-second pause after it; the name entered must begin
        // with "Bd".
        for (int key : new int[] { 50, 50, 42, 50, 50, 51 }) {
            phone.hold(key, 150);
            Thread.sleep(500);
        }
        phone.press(-6, () -> phone.i("MenuScreen", "screenState") != 4);
        String name = (String) phone.at("MenuScreen", "highScoreNames", 3);
        assertTrue(name, name.startsWith("Bd"));
        assertEquals(600, phone.ia("MenuScreen", "highScores", 3));
        assertEquals(500, phone.ia("MenuScreen", "highScores", 4));
        assertEquals("Dragon", phone.at("MenuScreen", "highScoreNames", 4));
        // Rows 11 and 12 show entries 3 and 4, each name joined to its score by dots.
        assertEquals(name + ".600", phone.row(11));
        assertEquals("Dragon....500", phone.row(12));
        // Exiting and restarting in the same host keeps the memory record store, so the new name
        // must be read back.
        phone.exit();
        Phone again = Phone.restart().waitMenu();
        assertEquals(name, again.at("MenuScreen", "highScoreNames", 3));
        again.exit();
    }

    /** Clears the spawns still owed by a checkpoint, as if its enemies had come and gone. */
    void clearSlots(int checkpoint) throws Exception {
        // spawnCounts holds eight entries per checkpoint, so checkpoint c owns indices c*8 to
        // c*8+7; for checkpoint 3 that is 24 to 31.
        byte[] slots = (byte[]) phone.member(phone.get("GameCanvas", "game"), "spawnCounts");
        Arrays.fill(slots, checkpoint * 8, checkpoint * 8 + 8, (byte) 0);
    }

    @Test
    public void eachLevelHasItsBossAtItsLastCheckpoint() throws Exception {
        newGame();
        // Level 1's boss is type 5 with bossHealth 80; level 2 starts at 555 and shows 200 once
        // type 6 appears at its last checkpoint, 5 of 6; level 3 shows type 13 with 75 at
        // checkpoint 3 of 4.
        assertTrue(find(5) > 0);
        assertEquals(80, level("bossHealth"));

        levelKeys();
        waitLevel(2);
        assertEquals(555, level("bossHealth"));
        place(2216, 5);
        phone.waitFor(() -> find(6) > 0 && phone.b("Level", "scrollLocked"), 3000);
        assertEquals(200, level("bossHealth"));

        levelKeys();
        waitLevel(3);
        clearSlots(3);
        place(2176, 3);
        phone.waitFor(() -> find(13) > 0 && phone.b("Level", "scrollLocked"), 3000);
        assertEquals(75, level("bossHealth"));
    }

    @Test
    public void spawnKindsPlaceTheirEnemies() throws Exception {
        newGame();
        // With checkpoint 0's slots cleared, placing the hero past checkpoint 1 at x 440 brings
        // two enemies; the first of type 1 has 8 health and stands 64 px left of the camera or 153
        // px right of it, and none is of type 2.
        clearSlots(0);
        place(440, 1);
        phone.waitFor(() -> level("enemyCount") == 2, 3000);
        int scroll = level("levelScroll");
        int first = find(1);
        assertEquals(8, phone.ia("Level", "objectHealth", first));
        int x = phone.ia("Level", "objectPositionsX", first);
        assertTrue(x == scroll - 64 || x == scroll + 153);
        assertEquals(-1, find(2));
    }

    @Test
    public void livesAndExtraLife() throws Exception {
        newGame();
        // Health 0 with lives left costs one life and refills health to 100 without leaving play.
        phone.set("Level", "userHealth", 0);
        phone.waitFor(() -> level("userLives") == 2, 5000);
        phone.waitFor(() -> level("userHealth") == 100, 1000);
        assertEquals(2, phone.i("GameCanvas", "state"));

        // From 990, adding 10 reaches 1000 and gives a life back, 2 to 3, with the help 33 popup;
        // the second add, to 1010, gives none.
        phone.set("Level", "userScore", 990);
        Object game = phone.get("GameCanvas", "game");
        // addScore is an instance method, so it is called on the game object GameCanvas holds.
        phone.call(game, "Level", "addScore", 10);
        assertEquals(3, level("userLives"));
        assertEquals(phone.help(33), phone.at("Level", "objectTexts", find(50)));
        phone.call(game, "Level", "addScore", 10);
        assertEquals(3, level("userLives"));
    }

    @Test
    public void walkingPastTheLevelEndLoadsTheNextLevel() throws Exception {
        newGame();
        // At x 2480 past checkpoint 4, walking right with digit 5 loads level 2, and the hero
        // starts it at x 24.
        place(2480, 4);
        phone.press(53, () -> level("levelNumber") == 2);
        waitLevel(2);
        assertEquals(24, hero("objectPositionsX"));
    }

    @Test
    public void hidingTheGameOpensThePausePage() throws Exception {
        newGame();
        // hideNotify is called on the canvas FistsOfWudan holds, as the host would when the game
        // is hidden; it switches to state 4 at once, so no wait is needed.
        phone.call(phone.get("FistsOfWudan", "canvas"), "GameCanvas", "hideNotify");
        assertEquals(4, phone.i("GameCanvas", "state"));
        assertEquals(26, phone.selected());
    }
}
