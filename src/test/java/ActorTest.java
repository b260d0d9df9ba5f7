/*
 * Plays stages on the emulated phone and checks the actors other than the hero by reflection on
 * the game's own objects. Each test reaches a stage with Phone.toStage and finds an actor by its
 * kind number with Phone.first. It then drives the hero with key presses and frame sleeps and
 * asserts on flag bits, timers and GameScreen fields. Waits poll one frame at a time up to a
 * bound, so a slow emulator can still pass while a stuck game fails at the assertion after the
 * loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other actors (sentry, mine, turret, camera, switch, timer) in play. */
public class ActorTest extends Played {

    /**
     * The hero's hit points are his public int field named timer; the sentry test expects 60 at
     * the start of stage 2.
     */
    int hitPoints() throws Exception {
        return Phone.field(phone.hero(), "timer");
    }

    int flags(Object o) throws Exception {
        return Phone.field(o, "flags");
    }

    @Test
    public void sentryShowsItsSightLineAndKeepsShootingTheHeroInIt() throws Exception {
        phone = Phone.toStage(2);
        Object sentry = phone.first(5);
        // Part 0 of the sentry's parts array is its sight line; reflection is needed because the
        // class comes from the MIDlet's class loader.
        Object line = ((Object[]) sentry.getClass().getField("parts").get(sentry))[0];
        // Bit 0x20 clear counts as shown.
        assertEquals("sight line shown", 0, flags(line) & 0x20);
        assertEquals(60, hitPoints());
        phone.press(Phone.LEFT);
        // walkTo holds LEFT until the hero's x is at most 24, that is within 4 pixels of 20.
        phone.walkTo(Phone.LEFT, 20);
        // Polls at most 60 frames (about 5.4 s at 90 ms each) until hit points are 40 or less:
        // from 60, two shots of 10.
        for (int i = 0; i < 60 && hitPoints() > 40; i++) phone.sleepFrames(1);
        assertTrue("shot twice, 10 each: " + hitPoints(), hitPoints() <= 40);
    }

    @Test
    public void mineExplodesUnderTheHeroHurtsHimAndRaisesTheGauge() throws Exception {
        phone = Phone.toStage(2);
        // Kept before the blast so its waitCounter can still be read after it leaves objectSlots.
        Object mine = phone.first(51);
        int gauge = 0;
        phone.down(Phone.RIGHT);
        // Samples every 10 ms, at most 300 times, while a kind-51 object remains, keeping the
        // highest gauge so a rise that drains again is still seen.
        for (int i = 0; i < 300 && phone.first(51) != null; i++, Thread.sleep(10)) gauge = Math.max(gauge, phone.num("gauge"));
        // One more sample covers a mine that vanished before the loop's first look.
        gauge = Math.max(gauge, phone.num("gauge"));
        phone.up(Phone.RIGHT);
        assertNull("the mine is gone", phone.first(51));
        assertNotNull("the blast", phone.first(42));
        assertTrue("gauge raised", gauge > 0);
        phone.sleepFrames(4);
        assertTrue("hurt", hitPoints() <= 0);
        assertTrue(Phone.field(mine, "waitCounter") > 5);
        assertTrue("its script ran (the HUD goes off)", !phone.flag("hudVisible"));
    }

    @Test
    public void turretSweepsHitsTheLitHeroAndIsRearmedByTheTimer() throws Exception {
        phone = Phone.toStage(3);
        Object turret = phone.first(52), timer = phone.first(11);
        boolean wrapped = false;
        // A drop of more than 4096 in attributes[1] between two frames counts as a wrap: last 9000
        // then now 500 gives 500 < 4904, while small steps back do not; at most 50 frames are
        // watched.
        for (int i = 0, last = Phone.attributes(turret)[1]; i < 50 && !wrapped; i++) {
            phone.sleepFrames(1);
            int now = Phone.attributes(turret)[1];
            wrapped = now < last - 4096;
            last = now;
        }
        assertTrue("the sweep wraps from one side to the other", wrapped);
        phone.walkTo(Phone.RIGHT, 44);
        for (int i = 0; i < 60 && hitPoints() > 0; i++) phone.sleepFrames(1);
        assertTrue("hit", hitPoints() <= 0);
        // Bit 0 set on the turret means disarmed; bit 0 clear on the timer means armed, and its
        // count must already be below the 40 it restarts from.
        assertEquals("disarmed", 1, flags(turret) & 1);
        assertEquals("the timer is armed and counts down", 0, flags(timer) & 1);
        assertTrue(Phone.field(timer, "timer") < 40);
    }

    @Test
    public void shotsOpenTheDoorAndDestroyTheCameraAndTheTurret() throws Exception {
        phone = Phone.toStage(3);
        Object turret = phone.first(52), camera = phone.first(53);
        // Cell (11, 10) of map layer 0 shows tile 4 while shut and 0 once open.
        assertEquals("the door is shut", 4, phone.tile(11, 10));
        // Two shots six frames apart use up the switch, kind 50.
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        phone.press(Phone.FIRE);
        phone.sleepFrames(8);
        assertNull("the switch is used up", phone.first(50));
        assertEquals("the door is open", 0, phone.tile(11, 10));
        // Waits up to 30 frames for the gauge to leave 0.
        for (int i = 0; i < 30 && phone.num("gauge") == 0; i++) phone.sleepFrames(1);
        assertTrue("the camera sees the hero and sounds the alarm", phone.num("gauge") > 0);
        phone.press(Phone.FIRE);
        phone.sleepFrames(8);
        // Both bits of 0x8001 are set on a shot-down actor.
        assertEquals("camera shot", 0x8001, flags(camera) & 0x8001);
        phone.hold(Phone.UP, 40);
        phone.sleepFrames(10);
        phone.press(Phone.FIRE);
        phone.sleepFrames(8);
        assertEquals("turret shot down", 0x8001, flags(turret) & 0x8001);
        // The turret's script leaves currentSound at 4; eight frames later its animation must
        // still be 1.
        assertEquals("its script ran (a sound)", 4, phone.num("currentSound"));
        phone.sleepFrames(8);
        assertEquals("stays destroyed", 1, Phone.field(turret, "animation"));
    }
}
