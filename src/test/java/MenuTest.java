/*
 * Starts the MIDlet on the emulated phone and checks the boot screen, the opening and the main
 * menu by pressing keys. Progress is followed through GameScreen.state: 0 at boot, 10 in the
 * opening, 11 in the main menu, 21 in help, 23 at the quit bar and -1 once ended. Each awaitState
 * call fails after its given seconds. Menu rows, cursor, sound flags and unlock stats are read
 * back by reflection. One test restarts with Phone.toMenu(false), which keeps the record store
 * files, to show the sound settings were saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot screens and the main menu, played through the running MIDlet. */
public class MenuTest extends Played {

    /**
     * The byte ids of the rows the current menu lists; the main menu's are 6, 7, 8, 9, 5.
     */
    byte[] items() throws Exception {
        return (byte[]) phone.get("GameScreen", "menuItems");
    }

    @Test
    public void bootLogoAndOpeningLeadToTheMainMenu() throws Exception {
        // A fresh start deletes the record stores left by earlier tests.
        phone = Phone.start(true);
        phone.awaitState(0, 5);
        phone.sleepFrames(3);
        assertEquals("Starting up...", phone.text(0));
        // More than 20 non-black pixels in rows 50 to 77 show the boot line was drawn.
        assertTrue("boot line drawn", phone.lit(0, 50, 128, 28) > 20);
        phone.awaitState(10, 10);
        // a key before frame 30 does not skip the opening; it ends by itself after frame 105
        phone.press(Phone.KEY_0);
        assertEquals(10, phone.num("state"));
        // Up to 15 s lets the opening run out by itself.
        phone.awaitState(11, 15);
        phone.sleepFrames(3);
        assertArrayEquals(new byte[] { 6, 7, 8, 9, 5 }, items());
        assertEquals(0, phone.num("menuCursor"));
        assertEquals("Up/Down, 5: choose", phone.text(2));
        assertTrue("title logo loaded", ((Object[]) phone.get("GameScreen", "sprites"))[8] != null);
        assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        // The three item rows start at y 56, 68 and 80, 12 pixels tall each, and each needs more
        // than 10 lit pixels; the footer row starts at y 104.
        for (int row = 0; row < 3; row++)
            assertTrue("item row " + row + ": " + phone.lit(0, 56 + row * 12, 128, 12), phone.lit(0, 56 + row * 12, 128, 12) > 10);
        assertTrue("footer", phone.lit(0, 104, 128, 12) > 10);
    }

    @Test
    public void upAndDownWrapThroughTheFiveItemsAndSidewaysDoesNothing() throws Exception {
        phone = Phone.toMenu(true);
        // UP from row 0 wraps to 4; three DOWNs from 4 go 0, 1, 2.
        phone.press(Phone.UP);
        assertEquals(4, phone.num("menuCursor"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.num("menuCursor"));
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertEquals(2, phone.num("menuCursor"));
        assertEquals(0, phone.num("menuDepth"));
        assertTrue(phone.flag("soundEnabled") && phone.flag("musicEnabled"));
    }

    @Test
    public void soundMenuTogglesSoundAndMusicAndBackReturns() throws Exception {
        phone = Phone.toMenu(true);
        // Row 1 opens the sound menu; FIRE on its first row turns sound off and RIGHT turns it on,
        // and DOWN then LEFT turns music off.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new byte[] { 22, 24, 10 }, items());
        phone.press(Phone.FIRE);
        assertFalse(phone.flag("soundEnabled"));
        assertArrayEquals("fire keeps the sound menu", new byte[] { 22, 24, 10 }, items());
        phone.press(Phone.RIGHT);
        assertTrue(phone.flag("soundEnabled"));
        phone.press(Phone.DOWN, Phone.LEFT);
        assertFalse(phone.flag("musicEnabled"));
        assertEquals(": Off", phone.text(26));
        // The third row, id 10, returns to the main menu with the cursor back on row 1.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new byte[] { 6, 7, 8, 9, 5 }, items());
        assertEquals(1, phone.num("menuCursor"));
    }

    @Test
    public void helpPagesTurnAndStopAtTheEnds() throws Exception {
        phone = Phone.toMenu(true);
        // Row 2 opens the help pages; LEFT stops at page 0 and ten RIGHTs stop at page 8, the
        // last.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(21, 2);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("menuCursor"));
        for (int i = 0; i < 10; i++) phone.press(Phone.RIGHT);
        assertEquals(8, phone.num("menuCursor"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(7, phone.num("menuCursor"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.num("menuCursor"));
        phone.press(Phone.FIRE);
        phone.awaitState(11, 2);
        phone.sleepFrames(2);
        assertArrayEquals(new byte[] { 6, 7, 8, 9, 5 }, items());
        // a later line with a letter that the font lacks is measured and drawn without it
        phone.stop();
        // Static, so invoked with a null receiver after the game loop is stopped; the test passes
        // as long as the call throws nothing.
        phone.type("GameScreen").getMethod("drawText", String.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(null, "Help\nCaf\u00e9", 0, 64, 64, -1, 1);
    }

    @Test
    public void quitBarGoesBackOrSavesAndEnds() throws Exception {
        phone = Phone.toMenu(true);
        // Two UPs from row 0 reach row 3 (0, 4, 3), which opens the quit bar.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(23, 2);
        assertEquals("Back", phone.text(1));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(11, 2);
        phone.sleepFrames(3);
        assertArrayEquals(new byte[] { 6, 7, 8, 9, 5 }, items());
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(23, 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(-1, 2);
    }

    @Test
    public void soundSettingsAreKeptWhenTheMidletStartsAgain() throws Exception {
        phone = Phone.toMenu(true);
        // Opens the sound menu, turns sound off, moves down and turns music off, then moves down
        // and takes the third row back to the main menu on row 1.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(phone.flag("soundEnabled") || phone.flag("musicEnabled"));
        // From row 1, two DOWNs reach row 3, the quit bar; SOFT_RIGHT there saves and ends.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(23, 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(-1, 2);
        phone.sleepFrames(3);

        phone = Phone.toMenu(false);
        assertFalse(phone.flag("soundEnabled"));
        assertFalse(phone.flag("musicEnabled"));
    }

    @Test
    public void unlockCodeOpensAllStagesAndAWrongKeyStartsItOver() throws Exception {
        phone = Phone.toMenu(true);
        // The 0 after 1, 9 breaks the code, so the following 3, 7 match nothing and stats[0] stays
        // 1; the full 1, 9, 3, 7, 1 sets stats[0] to 6 and stats[1] to 1.
        phone.press(Phone.KEY_1, Phone.KEY_9, Phone.KEY_0, Phone.KEY_3, Phone.KEY_7);
        assertEquals(1, phone.ints("stats")[0]);
        phone.press(Phone.KEY_1, Phone.KEY_9, Phone.KEY_3, Phone.KEY_7, Phone.KEY_1);
        assertEquals(6, phone.ints("stats")[0]);
        assertEquals(1, phone.ints("stats")[1]);
    }
}
