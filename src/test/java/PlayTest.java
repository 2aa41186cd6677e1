import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 4-11: a new game, play, checkpoint fights, items, levels, pause, game over, high score. */
public class PlayTest {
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
        phone.press(-5, () -> phone.i("GameCanvas", "state") == 7);
        phone.waitFor(() -> phone.b("GameCanvas", "introDone"), 20000);
        assertEquals("$", phone.at("GameCanvas", "introLines", phone.i("GameCanvas", "textIndex") - 1));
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
        phone.set("Level", "gCheckpointNumber", checkpoint);
        phone.set("Level", "levelScroll", x - 40);
        phone.setAt("Level", "objectPositionsY", 0, (short) 80);
        phone.setAt("Level", "objectPositionsX", 0, (short) x);
    }

    /** The ID of the first live object of the type, or -1. */
    int find(int type) {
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
        assertEquals(0, phone.ia("Level", "objectTypes", 0));
        assertEquals(80, hero("objectPositionsY"));
    }

    @Test
    public void heroWalksTheMapScrollsWallsStopAndFallsCostHealth() throws Exception {
        newGame();
        int scroll = phone.i("ScrollingMap", "scrollPos");
        phone.hold(-4, 600);
        assertTrue(hero("objectPositionsX") > 24);
        assertTrue(level("levelScroll") > 8);
        assertTrue(phone.i("ScrollingMap", "scrollPos") > scroll);

        place(590, 2);
        phone.hold(53, 1500);
        int x = hero("objectPositionsX");
        assertTrue(x > 600 && x + 22 < 640);
        phone.press(50, () -> hero("objectPositionsX") > 656);
        phone.waitFor(() -> hero("objectStates") == 0, 3000);
        assertEquals(80, hero("objectPositionsY"));

        phone.setAt("Level", "zones", 0, (short) 0);
        place(1010, 2);
        phone.waitFor(() -> level("userHealth") == 75, 3000);
        phone.waitFor(() -> hero("objectStates") == 0, 3000);
        assertEquals(80, hero("objectPositionsY"));
    }
}
