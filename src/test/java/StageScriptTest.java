/*
 * Starts stages on the emulated phone and checks the areas, timers and overload triggers that run
 * stage scripts. The tests reach a stage through the unlocked stage select, or through
 * Phone.toStage when a hero who can die is needed. They walk the hero to map positions that set
 * things off and assert on GameScreen fields, counted guards, actor flags and drawn HUD pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Areas, timers, overload triggers and the stage scripts they run. */
public class StageScriptTest extends Played {

    /** Unlocks every stage and starts stage `index` from Play, Select stage. */
    void select(int index) throws Exception {
        // Every stage can be selected only after the unlock code is typed in the main menu.
        phone = Phone.toMenu(true);
        phone.unlock();
        // FIRE opens Play, DOWN then FIRE takes Select stage, and each RIGHT moves one stage on.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < index; i++) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.awaitState(12, 10);
        phone.sleepFrames(3);
    }

    /**
     * Counts objects of kind 2 across every layer of objectSlots, skipping empty slots.
     */
    int guards() throws Exception {
        int n = 0;
        for (Object[] layer : (Object[][]) phone.get("GameScreen", "objectSlots"))
            for (Object o : layer) if (o != null && Phone.field(o, "kind") == 2) n++;
        return n;
    }

    @Test
    public void areasShowAHintSetBoundsTurnTheHudOffAndOnAndRunScripts() throws Exception {
        select(1);
        assertNotNull("hint shown", phone.get("GameScreen", "popupText"));
        Object level = phone.get("GameScreen", "level");
        assertEquals("camera bounds", 112, Phone.field(level, "maxX"));
        // Reaching x 44 enters an area that hides the HUD, leaving the strip from y 120 to 127
        // unlit, and plays sound 5.
        phone.walkTo(Phone.RIGHT, 44);
        assertFalse(phone.flag("hudVisible"));
        assertEquals("HUD strip cleared", 0, phone.lit(0, 120, 128, 8));
        assertEquals("a sound played", 5, phone.num("currentSound"));
        // At x 68 another area turns the HUD back on, sets the kind-55 decoration's animation to 3
        // and gives the hero back kind 1.
        phone.walkTo(Phone.RIGHT, 68);
        phone.sleepFrames(2);
        assertTrue(phone.flag("hudVisible"));
        assertTrue("hit points bar drawn again", phone.lit(0, 120, 34, 5) > 10);
        assertEquals("decoration animation set", 3, Phone.field(phone.first(55), "animation"));
        assertEquals("control handed to the hero", 1, Phone.field(phone.hero(), "kind"));
    }

    @Test
    public void alarmOverloadsTheGaugeAndTheTriggerBringsAGuardOncePerOverload() throws Exception {
        select(4);
        assertEquals(2, guards());
        // Reaching x 164 overloads the gauge; the trigger brings one guard, and ten frames later
        // there is still no second one.
        phone.walkTo(Phone.RIGHT, 164);
        phone.sleepFrames(3);
        assertTrue(phone.flag("overloaded"));
        assertEquals(1, phone.ints("counters")[4]);
        assertEquals("a guard came", 3, guards());
        phone.sleepFrames(10);
        assertEquals("only once", 3, guards());
    }

    @Test
    public void timerArmedByTheTurretsScriptCountsDownAndRearmsIt() throws Exception {
        select(3);
        Object turret = phone.first(52), timer = phone.first(11);
        phone.walkTo(Phone.RIGHT, 44);
        // Waits up to 60 frames for bit 0 of the turret's flags, which its own script sets.
        for (int i = 0; i < 60 && (Phone.field(turret, "flags") & 1) == 0; i++) phone.sleepFrames(1);
        assertEquals("disarmed by its own script", 1, Phone.field(turret, "flags") & 1);
        assertEquals("the timer is armed", 0, Phone.field(timer, "flags") & 1);
        phone.press(Phone.LEFT);
        phone.walkTo(Phone.LEFT, 20);
        // Forty frames, about 3.6 s, let the timer run out, clear the turret's bit 0 and reset
        // itself to 40 with its own bit 0 set.
        phone.sleepFrames(40);
        assertEquals("the timer ran out and re-armed the turret", 0, Phone.field(turret, "flags") & 1);
        assertEquals("and waits to be armed again", 1, Phone.field(timer, "flags") & 1);
        assertEquals(40, Phone.field(timer, "timer"));
    }

    @Test
    public void retryAfterACheckpointRestartsTheHeroThereWithItsCounters() throws Exception {
        phone = Phone.toStage(4);
        // Passing x 60 stores savedState; the walk to x 180 then leads to the bar of state 23
        // within 15 s.
        phone.walkTo(Phone.RIGHT, 60);
        assertNotNull("checkpoint passed", phone.get("GameScreen", "savedState"));
        assertEquals(1, phone.ints("counters")[2]);
        phone.walkTo(Phone.RIGHT, 180);
        phone.awaitState(23, 15);
        // SOFT_RIGHT here resumes play at the checkpoint: hero x 52 with counters[2] still 1, and
        // counters[5] at 1.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(12, 10);
        phone.sleepFrames(2);
        assertEquals(52, phone.heroX());
        assertEquals(1, phone.ints("counters")[2]);
        assertEquals(1, phone.ints("counters")[5]);
    }
}
