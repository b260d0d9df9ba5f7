/*
 * Drives the running game through the shared Phone helper from Played: each test opens the menu
 * with Phone.toMenu, plays by pressing or holding keys for whole frames, and waits on the game's
 * state number with awaitState. It checks results by reading game fields by name through
 * reflection, counting lit pixels in screen rectangles, and reading text the screen shows. Because
 * input is timed in frames, walkTo targets and sleep counts must match the stage maps. A test that
 * restarts the game replaces phone with a new Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The stages: played, cleared, failed, paused and chosen through the running MIDlet. */
public class StageTest extends Played {

    /**
     * Bits the tests read in this word are 8 (set while the hero stands in shadow), 0x80 (cleared
     * once he has turned left), 0x200 (set while aiming) and 1 (set on a guard that is down).
     */
    int heroFlags() throws Exception {
        return Phone.field(phone.hero(), "flags");
    }

    /**
     * Hit points are kept in the hero's field named timer; the tests expect 60 at each stage start
     * and zero or less once the stage fails.
     */
    int heroHitPoints() throws Exception {
        return Phone.field(phone.hero(), "timer");
    }

    /**
     * After unlocking, stats[0] must read 6; the tests that skip stages or expect the hero to
     * survive gunfire call this before starting a game.
     */
    void unlock() throws Exception {
        phone.unlock();
        assertEquals(6, phone.ints("stats")[0]);
    }

    @Test
    public void newGameShowsTheStageCardThenPlaysStageOne() throws Exception {
        phone = Phone.toMenu(true);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.awaitState(15, 2);
        phone.sleepFrames(2);
        assertEquals(0, phone.num("stageIndex"));
        // The stage card is checked by counting lit pixels in the heading, number and name bands,
        // not by reading its text.
        assertTrue("heading", phone.lit(0, 0, 64, 12) > 20);
        assertTrue("stage number", phone.lit(0, 50, 128, 12) > 20);
        assertTrue("stage name", phone.lit(0, 64, 128, 12) > 20);
        phone.awaitState(12, 10);
        phone.sleepFrames(3);
        assertEquals(20, phone.heroX());
        assertEquals(60, heroHitPoints());
        // The rectangle at (8, 0) is 112 by 120, so 13,440 pixels; more than 10,000 lit means the
        // map was drawn, not just a blank background.
        assertTrue("map drawn", phone.lit(8, 0, 112, 120) > 10000);
    }

    /** A stream that hands over one byte a call, as a phone's resource stream may. */
    static class Trickle extends ByteArrayInputStream {
        Trickle(byte[] bytes) {
            super(bytes);
        }

        /**
         * Only the array read is capped. Asking for 13 bytes returns 1, so a loader that trusts a
         * single read gets a partial map and the tiles differ.
         */
        public synchronized int read(byte[] bytes, int offset, int length) {
            return super.read(bytes, offset, Math.min(length, 1));
        }
    }

    @Test
    public void mapsLoadWholeFromAStreamThatGivesAByteACall() throws Exception {
        byte[] pack = Files.readAllBytes(Paths.get(getClass().getResource("/levels.pak").toURI()));
        // The pack opens with a little-endian count n in its first two bytes, then 4n bytes of
        // table, so stage one's data starts at 2 + 4n. With header bytes 3 and 0, n is 3 and the
        // data starts at byte 14.
        byte[] stageOne = Arrays.copyOfRange(pack, 2 + 4 * (pack[0] & 0xFF | (pack[1] & 0xFF) << 8), pack.length);
        assertArrayEquals(new Layer(new ByteArrayInputStream(stageOne), 0).tiles, new Layer(new Trickle(stageOne), 0).tiles);
        // format 0x12: three cells, the second mirrored (bit 7), the third empty
        Layer mirrored = new Layer(new Trickle(new byte[] { 10, 8, 8, 2, 0, 0x12, 3, 0, 1, 0, 1, (byte) 0x82, -1 }), 0);
        // The 0x82 cell yields tile 2 with 0x80 in tileFlags: the mirror bit is split off the tile
        // number, and the -1 cell stays -1 with no flag.
        assertArrayEquals(new byte[] { 1, 2, -1 }, mirrored.tiles);
        assertArrayEquals(new byte[] { 0, (byte) 0x80, 0 }, mirrored.tileFlags);
    }

    @Test
    public void heroWalksFallsTurnsAndStopsAtAWall() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.hold(Phone.RIGHT, 24);
        // posY is fixed point with 8 fraction bits, so shifting right by 8 gives the pixel row.
        assertEquals("fell off the ledge to the floor", 103, Phone.field(phone.hero(), "posY") >> 8);
        phone.sleepFrames(6);
        int x = phone.heroX();
        assertTrue(x > 36);
        phone.press(Phone.LEFT);
        phone.sleepFrames(4);
        assertEquals("turned left", 0, heroFlags() & 0x80);
        // A single tap turns the hero without moving him, so x must not change.
        assertEquals(x, phone.heroX());
        phone.hold(Phone.UP, 12);
        assertEquals("up does not walk", x, phone.heroX());
        phone.hold(Phone.LEFT, 40);
        // Holding left for 40 frames moves him further than the wall allows, so he must stop
        // exactly at 36.
        assertEquals("stops at the ledge's wall", 36, phone.heroX());
    }

    @Test
    public void heroInShadowIsUnseenAimsAndShootsTheGuardAndReloads() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 124);
        // scrollX is also 8.8 fixed point: 112 << 8 is 28,672, one screen step of 112 pixels.
        assertEquals("the camera flipped to the second screen", 112 << 8, phone.num("scrollX"));
        assertTrue("in shadow", (heroFlags() & 8) != 0);
        phone.sleepFrames(40);
        // The object the test treats as the guard is read now, before the shot, so its flags can
        // be checked after it falls.
        Object guard = phone.first(2);
        assertEquals("patrolling, not alerted", 0, phone.num("gauge"));
        assertTrue(Phone.attributes(guard)[5] < 3);

        // The first FIRE only raises the aim; the second one fires.
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        assertTrue("aiming", (heroFlags() & 0x200) != 0);
        Object aimLine = ((Object[]) phone.hero().getClass().getField("parts").get(phone.hero()))[1];
        // Flag bit 0x20 clear on the aim line part means it is visible.
        assertEquals("aim line shown", 0, Phone.field(aimLine, "flags") & 0x20);
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        // One shot leaves 6 in the hero's slot 5; the reload below brings it to 7, a full clip.
        assertEquals(6, Phone.attributes(phone.hero())[5]);
        assertEquals("HUD shows the ammo", 6, ((int[]) phone.get("GameScreen", "hudCache"))[2]);
        assertTrue("the guard is down", (Phone.field(guard, "flags") & 1) != 0);
        phone.hold(Phone.UP, 4);
        int raised = Phone.attributes(phone.hero())[0];
        assertTrue("aim raised", raised > 0);
        phone.hold(Phone.DOWN, 4);
        assertTrue("aim lowered", Phone.attributes(phone.hero())[0] < raised);

        // Both loops are bounded, so the test ends even if firing never empties the clip or the
        // reload never happens; the second loop waits between presses to give the reload frames to
        // run.
        for (int i = 0; i < 20 && Phone.attributes(phone.hero())[5] > 0; i++) phone.press(Phone.FIRE);
        for (int i = 0; i < 5 && Phone.attributes(phone.hero())[5] == 0; i++) {
            phone.press(Phone.FIRE);
            phone.sleepFrames(4);
        }
        assertEquals("reloaded from a spare clip", 7, Phone.attributes(phone.hero())[5]);
        assertEquals(4, Phone.attributes(phone.hero())[6]);
    }

    @Test
    public void guardSeesTheLitHeroRaisesTheGaugeShootsAndTheStageFails() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 148);
        assertEquals("lit", 0, heroFlags() & 8);
        // The gauge is polled for up to 100 frames, since the guard needs time to notice the lit
        // hero.
        for (int i = 0; i < 100 && phone.num("gauge") == 0; i++) phone.sleepFrames(1);
        assertTrue("gauge raised", phone.num("gauge") > 0);
        phone.awaitState(14, 10);
        assertEquals(1001, phone.num("subState"));
        assertTrue(heroHitPoints() <= 0);
        phone.awaitState(23, 5);
        assertEquals("MISSION FAILED", phone.text(4));
        // On the failure screen the right soft key retries, which counts in counters[5] and
        // restarts the stage from its start position.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(12, 5);
        phone.sleepFrames(2);
        assertEquals("retried", 1, phone.ints("counters")[5]);
        assertEquals(20, phone.heroX());
        assertEquals(60, heroHitPoints());

        phone.walkTo(Phone.RIGHT, 148);
        phone.awaitState(23, 15);
        // The left soft key on the same screen leaves the stage instead of retrying.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(11, 5);
    }

    @Test
    public void reachingTheExitClearsEachStageAndTheLastEndsTheGame() throws Exception {
        phone = Phone.toMenu(true);
        unlock();
        phone.newGame();
        // In stage one the exit is reached at x 212; the last stage's exit is at 92.
        phone.walkTo(Phone.RIGHT, 212);
        phone.awaitState(13, 5);
        phone.sleepFrames(25);
        assertEquals("MISSION COMPLETE", phone.text(5));
        phone.awaitState(15, 5);
        assertEquals(1, phone.num("stageIndex"));
        phone.awaitState(12, 10);
        // stats[2] is saved as soon as the next stage begins, so Continue can return to it.
        assertEquals("the stage to continue from", 1, phone.ints("stats")[2]);
        // when unlocked the in-game menu's second row skips a stage
        for (int stage = 2; stage < 6; stage++) {
            phone.skipStage();
            assertEquals(stage, phone.num("stageIndex"));
        }
        phone.walkTo(Phone.RIGHT, 92);
        phone.awaitState(19, 10);
        phone.sleepFrames(3);
        assertEquals("Thanks for playing!", phone.text(2));
        phone.press(Phone.KEY_0);
        phone.awaitState(11, 5);
    }

    @Test
    public void inGameMenuRowsWorkBehindTheirConfirmBars() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 44);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(16, 2);
        // Two rows down, FIRE toggles the first setting, then down and right turn off the second,
        // so both sound and music end up disabled.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        assertFalse(phone.flag("soundEnabled"));
        assertFalse(phone.flag("musicEnabled"));
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(12, 2);
        assertEquals("continued where he was", 44, phone.heroX());

        // POUND also opens the in-game menu. The confirm bar's left soft key returns to the menu,
        // and its right soft key carries out the restart.
        phone.press(Phone.POUND, Phone.DOWN, Phone.FIRE);
        phone.awaitState(23, 2);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(16, 2);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(23, 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(12, 10);
        assertEquals("restarted", 20, phone.heroX());

        // This is the same key sequence used elsewhere to quit from play to the menu.
        phone.press(Phone.POUND, Phone.UP, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
        phone.awaitState(11, 5);
        phone.newGame();
        phone.quitFromPlay();
    }

    @Test
    public void selectStageChoosesAmongUnlockedStagesAndReplaysTheClearedOne() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 124);
        phone.sleepFrames(40);
        // The guard is shot first so the hero can walk on to the exit.
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        phone.press(Phone.LEFT);
        phone.walkTo(Phone.RIGHT, 212);
        phone.awaitState(12, 15);
        assertEquals("stage 2 reached", 1, phone.num("stageIndex"));
        phone.press(Phone.POUND, Phone.UP, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
        phone.awaitState(11, 5);
        // In the stage selector RIGHT steps forward, but never past the last stage reached.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT);
        assertEquals("the stage reached is offered", 1, phone.num("stageIndex"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("and no later one", 1, phone.num("stageIndex"));
        phone.press(Phone.FIRE);
        phone.awaitState(12, 10);
        assertEquals(1, phone.num("stageIndex"));
        phone.walkTo(Phone.RIGHT, 92);
        phone.awaitState(13, 5);
        phone.awaitState(15, 5);
        assertEquals("replayed", 1, phone.num("stageIndex"));
    }

    @Test
    public void continueStartsAtTheSavedStageAfterARestart() throws Exception {
        phone = Phone.toMenu(true);
        unlock();
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 212);
        phone.awaitState(12, 15);
        assertEquals(1, phone.num("stageIndex"));
        phone.quitFromPlay();

        phone = Phone.toMenu(false);
        // UP then FIRE picks the menu row above New Game, which starts from the saved stage.
        phone.press(Phone.UP, Phone.FIRE);
        phone.awaitState(15, 2);
        assertEquals(1, phone.num("stageIndex"));
        phone.awaitState(12, 10);
    }

    @Test
    public void unlockedHeroDoesNotDie() throws Exception {
        phone = Phone.toMenu(true);
        unlock();
        phone.newGame();
        phone.walkTo(Phone.RIGHT, 148);
        phone.sleepFrames(60);
        // Either sign shows the guards engaged; the hit points must still be full afterwards.
        assertTrue("shot at", phone.num("gauge") > 0 || phone.flag("overloaded"));
        assertEquals(60, heroHitPoints());
        assertEquals(12, phone.num("state"));
        assertEquals(0, phone.num("subState"));
    }

    @Test
    public void pauseOpensTheInGameMenuAndResumeRedrawsIt() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        Display display = Display.getDisplay(phone.midlet);
        // Showing another Displayable hides the game canvas, which must pause the game and open
        // the in-game menu.
        display.setCurrent(new Form("A call"));
        phone.sleepFrames(3);
        assertTrue(phone.flag("paused"));
        assertEquals(16, phone.num("state"));
        display.setCurrent((Displayable) phone.screen);
        phone.sleepFrames(3);
        assertFalse(phone.flag("paused"));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(23, 2);
        // stateParams[4] holds the state the confirm bar returns to, so a resume must still draw
        // that menu beneath it.
        assertEquals("the confirm bar is over the in-game menu", 16, phone.ints("stateParams")[4]);
        display.setCurrent(new Form("A call"));
        phone.sleepFrames(3);
        display.setCurrent((Displayable) phone.screen);
        phone.sleepFrames(3);
        assertEquals(23, phone.num("state"));
        // Index 40 * 128 + 64 is the pixel at (64, 40); it must not be white after the redraw.
        assertTrue("in-game menu redrawn", phone.pixels()[40 * 128 + 64] != 0xFFFFFF);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(16, 2);
        phone.press(Phone.FIRE);
        phone.awaitState(12, 2);
        assertNotNull(phone.hero());
    }
}
