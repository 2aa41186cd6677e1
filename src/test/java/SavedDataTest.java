/*
 * Checks the record store across two starts in one host: the first start writes the defaults,
 * sound on and a five-entry high-score table. Sound is then turned off and the exit row ends the
 * MIDlet; the restart must read sound off, showing help text 38 on row 25, while keeping the
 * table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the record store "GameSave" gets defaults on a first run and keeps a change. */
public class SavedDataTest {
    @Test
    public void defaultsOnFirstRunAndAChangeIsReadBackByANewStart() throws Exception {
        Phone phone = Phone.menu();
        assertTrue((Boolean) phone.at("GameCanvas", "flags", 0));
        String[] names = { "Ace", "Blade", "Comet", "Dragon", "Eagle" };
        int[] scores = { 2000, 1000, 750, 500, 100 };
        for (int n = 0; n < 5; n++) {
            assertEquals(names[n], phone.at("MenuScreen", "highScoreNames", n));
            assertEquals(scores[n], phone.ia("MenuScreen", "highScores", n));
        }
        phone.press(-2, () -> phone.selected() == 2);
        phone.press(-5, () -> !(Boolean) phone.at("GameCanvas", "flags", 0));
        phone.press(-2, () -> phone.selected() == 5);
        phone.press(-5, phone::ended);

        Phone again = Phone.restart().waitMenu();
        assertFalse((Boolean) again.at("GameCanvas", "flags", 0));
        assertEquals(again.help(2) + again.help(38), again.row(25));
        assertEquals("Ace", again.at("MenuScreen", "highScoreNames", 0));
        again.exit();
    }
}
