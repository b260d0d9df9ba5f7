/*
 * Plays stages 4 and 5 on the emulated phone and checks the hero's moves against guards and in
 * water. It knocks a guard down by dropping on him, grabs, lets go, carries and puts down bodies,
 * then dives to test noise, breath, ammo and hit points. The held body is read from the hero's
 * parts array, counters and HUD state from GameScreen fields, and drawn pixels through Phone.lit.
 * Each assertion depends on the frames slept before it, so the order of presses and sleeps is part
 * of the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's moves with guards and in water. */
public class HeroMovesTest extends Played {

    /**
     * Part 2 of the hero's parts array holds the body he carries, or null when his hands are
     * empty.
     */
    Object partner() throws Exception {
        return ((Object[]) phone.hero().getClass().getField("parts").get(phone.hero()))[2];
    }

    @Test
    public void dropOnAGuardGrabAnotherFromBehindAndCarryABody() throws Exception {
        phone = Phone.toStage(4);
        // The first kind-2 object found is the guard the hero lands on.
        Object below = phone.first(2);
        phone.walkTo(Phone.RIGHT, 36);
        phone.sleepFrames(12);
        assertEquals("knocked down by the hero dropping on him", 1, Phone.field(below, "flags") & 1);
        // counters[2] goes up by one per guard put down: 1 after the drop, 2 after the let-go
        // below.
        assertEquals(1, phone.ints("counters")[2]);

        phone.walkTo(Phone.RIGHT, 60);
        // KEY_0 grabs; the held guard must differ from the one knocked down, so a second guard is
        // taken.
        phone.press(Phone.KEY_0);
        phone.sleepFrames(2);
        Object held = partner();
        assertTrue("taken from behind", held != null && held != below);
        // Bit 0x10000 of the hero's flags is set while he holds someone.
        assertEquals(0x10000, Phone.field(phone.hero(), "flags") & 0x10000);
        phone.sleepFrames(4);
        phone.press(Phone.KEY_0);
        phone.sleepFrames(4);
        assertNull("let go", partner());
        assertEquals("let go knocked out", 0x8001, Phone.field(held, "flags") & 0x8001);
        assertEquals(2, phone.ints("counters")[2]);

        // KEY_0 picks up the released body, FIRE drops it, and after walking back to x 48 or less
        // KEY_0 picks up the first guard.
        phone.press(Phone.KEY_0);
        phone.sleepFrames(6);
        assertEquals("picked up his body", held, partner());
        phone.press(Phone.FIRE);
        phone.sleepFrames(4);
        assertNull("dropped after a blow", partner());
        phone.press(Phone.LEFT);
        phone.walkTo(Phone.LEFT, 44);
        phone.press(Phone.KEY_0);
        phone.sleepFrames(6);
        assertEquals("picked up the other body", below, partner());
        phone.press(Phone.KEY_0);
        phone.sleepFrames(4);
        assertNull("put down", partner());
    }

    @Test
    public void waterMakesNoiseAndDivingDrainsBreathThenHitPoints() throws Exception {
        phone = Phone.toStage(5);
        int gauge = phone.num("gauge");
        phone.walkTo(Phone.RIGHT, 52);
        assertTrue("splash heard", phone.num("gauge") > gauge);
        // Later checks of hero[7] (breath) and hero[5] read this same array, so they see only the
        // game's writes into it.
        int[] hero = Phone.attributes(phone.hero());
        // Lit pixels in the HUD strip where ammo is drawn, taken before the two shots for
        // comparison.
        int lit = phone.lit(60, 120, 40, 8);
        phone.hold(Phone.DOWN, 2);
        phone.sleepFrames(10);
        assertTrue("breath drains", hero[7] < 119);
        assertTrue("breath bar shown", ((int[]) phone.get("GameScreen", "hudCache"))[6] < 119);
        Object hud = ((Object[]) phone.get("GameScreen", "sprites"))[7];
        // The HUD sprite, sprites[7], must have its colors set back to the very frames[0] object,
        // checked by identity.
        assertTrue("HUD palette row put back", hud.getClass().getField("colors").get(hud) == ((Object[]) hud.getClass().getField("frames").get(hud))[0]);
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        phone.press(Phone.FIRE);
        phone.sleepFrames(6);
        assertEquals(6, hero[5]);
        assertTrue("the ammo drawn after the breath bar shows one bullet less", phone.lit(60, 120, 40, 8) < lit);
        phone.press(Phone.LEFT);
        phone.sleepFrames(6);
        int hitPoints = Phone.field(phone.hero(), "timer");
        // Waits up to 200 frames for breath to go below 0, then five more, before comparing hit
        // points.
        for (int i = 0; i < 200 && hero[7] >= 0; i++) phone.sleepFrames(1);
        phone.sleepFrames(5);
        assertTrue("out of breath, hit points drop", Phone.field(phone.hero(), "timer") < hitPoints);
        // Holding UP for two frames surfaces him; ten frames later breath must be above 10.
        phone.hold(Phone.UP, 2);
        phone.sleepFrames(10);
        assertTrue("breath refills once he surfaces", hero[7] > 10);
    }
}
