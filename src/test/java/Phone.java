import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: starts the MIDlet jar in MicroEmulator (headless, in this JVM, with
 * record stores in files under a folder of the test's), presses keys on the game's canvas as the
 * host does, and reads the game's state through the MIDlet's own class loader.
 */
public class Phone {
    /**
     * Negative codes are direction, fire and soft keys; positive ones are the characters '0', '1',
     * '3', '7', '9', '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57, STAR = 42, POUND = 35;
    /** One frame of the game loop lasts at least 83 ms. */
    public static final int FRAME = 90;

    public final MIDlet midlet;
    public final Object screen;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        Object s = null;
        // Waits up to 200 × 20 ms = 4 s for the MIDlet to set its static gameScreen; screen stays
        // null if it never does.
        for (int i = 0; i < 200 && s == null; i++) {
            Thread.sleep(20);
            s = midlet.getClass().getField("gameScreen").get(null);
        }
        screen = s;
    }

    /**
     * Starts the MIDlet. Record stores are files under the test JVM's user.home (set by the
     * build); a fresh start deletes those that an earlier start left.
     */
    public static Phone start(boolean fresh) throws Exception {
        // listFiles gives null when the folder does not exist yet, which the loop allows.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-Program").listFiles();
        for (int i = 0; fresh && stores != null && i < stores.length; i++) stores[i].delete();
        // Compared after the start, so a MIDlet left by an earlier start is not taken for this
        // one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "relaxed", System.getProperty("midlet.jar") });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before) throw new IllegalStateException("the MIDlet did not start");
        return new Phone(midlet);
    }

    public Class<?> type(String name) throws Exception {
        // The game's classes come from the MIDlet's class loader, so names are resolved there;
        // true runs their static initialisers.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // A static field is read with a null target, an instance field from the screen.
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen);
    }

    public int num(String field) throws Exception {
        return ((Number) get("GameScreen", field)).intValue();
    }

    public int[] ints(String field) throws Exception {
        return (int[]) get("GameScreen", field);
    }

    public boolean flag(String field) throws Exception {
        return ((Boolean) get("GameScreen", field)).booleanValue();
    }

    /** The text of entry `index` of the texts loaded now. */
    public String text(int index) throws Exception {
        // ISO-8859-1 turns each stored byte into exactly one char.
        return new String(((byte[][]) get("GameScreen", "texts"))[index], "ISO-8859-1");
    }

    /** The host's display access, null once the MIDlet has ended. */
    private DisplayAccess display() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    public void down(int key) {
        // Once the MIDlet has ended, key events are dropped instead of failing.
        if (display() != null) display().keyPressed(key);
    }

    public void up(int key) {
        if (display() != null) display().keyReleased(key);
    }

    /** A short press: held for a few frames, then let go. */
    public void press(int key) throws Exception {
        down(key);
        // Three frames down and two up, so press(a, b, c) spends five frames on each key.
        Thread.sleep(3 * FRAME);
        up(key);
        Thread.sleep(2 * FRAME);
    }

    public void press(int... keys) throws Exception {
        for (int key : keys) press(key);
    }

    /** Holds a key for `frames` frames. */
    public void hold(int key, int frames) throws Exception {
        down(key);
        Thread.sleep(frames * FRAME);
        up(key);
        Thread.sleep(2 * FRAME);
    }

    /** Waits until GameScreen.state is `state`; fails after `seconds`. */
    public void awaitState(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms; the failure message reads state again.
        while (num("state") != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + num("state") + " after " + seconds + " s, waited for " + state);
            Thread.sleep(20);
        }
    }

    /** A public int field of one of the game's objects. */
    public static int field(Object object, String name) throws Exception {
        return object.getClass().getField(name).getInt(object);
    }

    public static int[] attributes(Object object) throws Exception {
        return (int[]) object.getClass().getField("attributes").get(object);
    }

    public Object hero() throws Exception {
        return get("GameScreen", "player");
    }

    /** The first object of `kind` among the stage's objects. */
    public Object first(int kind) throws Exception {
        for (Object[] layer : (Object[][]) get("GameScreen", "objectSlots"))
            for (Object o : layer) if (o != null && field(o, "kind") == kind) return o;
        return null;
    }

    /** Holds a direction key until the hero's x (in pixels) reaches `x`, play stops, or 15 s pass. */
    public void walkTo(int key, int x) throws Exception {
        down(key);
        long end = System.currentTimeMillis() + 15000;
        // The walk ends 4 px short of x: RIGHT stops at x - 4 or beyond, any other key at x + 4 or
        // below; it also ends when state leaves 12.
        while (System.currentTimeMillis() < end && num("state") == 12 && (key == RIGHT ? heroX() < x - 4 : heroX() > x + 4))
            Thread.sleep(10);
        up(key);
        sleepFrames(6);
    }

    /** The tile graphic in map cell (x, y). */
    public int tile(int x, int y) throws Exception {
        Object level = get("GameScreen", "level");
        Object layer = ((Object[]) level.getClass().getField("layers").get(level))[0];
        // Layer 0's tiles are row by row: cell (x, y) sits at x + y * width.
        return ((byte[]) layer.getClass().getField("tiles").get(layer))[x + y * field(layer, "width")];
    }

    public int heroX() throws Exception {
        // posX keeps 8 fraction bits; for example 0x2C80 >> 8 = 44 pixels.
        return field(hero(), "posX") >> 8;
    }

    /** From the main menu: Play, New game, then waits for play to begin. */
    public void newGame() throws Exception {
        press(FIRE, FIRE);
        awaitState(12, 10);
        sleepFrames(3);
    }

    /** The unlock code, typed in the main menu. */
    public void unlock() throws Exception {
        press(KEY_1, KEY_9, KEY_3, KEY_7, KEY_1);
    }

    /** When unlocked, the in-game menu's second row skips to the next stage. */
    public void skipStage() throws Exception {
        press(POUND, DOWN, FIRE, SOFT_RIGHT);
        awaitState(12, 10);
    }

    /** Quit from the in-game menu, through its confirm bar. */
    public void quitFromPlay() throws Exception {
        press(POUND, UP, FIRE, SOFT_RIGHT);
        awaitState(-1, 2);
        sleepFrames(3);
    }

    /**
     * Reaches stage `index` (0-5) with a hero who can die: the unlock code, New game, skipping
     * stages from the in-game menu, quitting, and Continue after a new start (the unlock is not
     * kept, the stage to continue from is).
     */
    public static Phone toStage(int index) throws Exception {
        Phone phone = toMenu(true);
        phone.unlock();
        phone.newGame();
        for (int i = 0; i < index; i++) phone.skipStage();
        // Quitting keeps the stage reached, so the next start can continue from it.
        phone.quitFromPlay();
        // A start that is not fresh, so that stage is still in the record stores.
        phone = toMenu(false);
        // UP wraps the cursor from the first item to the last.
        phone.press(UP, FIRE);
        phone.awaitState(12, 10);
        phone.sleepFrames(3);
        return phone;
    }

    public void sleepFrames(int frames) throws InterruptedException {
        Thread.sleep(frames * FRAME);
    }

    /** Starts the MIDlet and skips the opening with a key once it may be skipped. */
    public static Phone toMenu(boolean fresh) throws Exception {
        Phone phone = start(fresh);
        phone.awaitState(10, 20);
        // 34 frames into state 10 puts the key past frame 30, the first frame when the opening may
        // be skipped.
        phone.sleepFrames(34);
        phone.press(KEY_0);
        phone.awaitState(11, 5);
        phone.sleepFrames(2);
        return phone;
    }

    /** Ends the game loop as the quit bar does, so the next test's phone runs alone. */
    public void stop() throws Exception {
        // The same static state the quit bar sets; three frames give the loop time to see it.
        if (num("state") != -1) type("GameScreen").getField("state").setInt(null, -1);
        Thread.sleep(3 * FRAME);
    }

    /** The phone's display as 0xRRGGBB values, row by row; the game draws its 128x128 at the top left. */
    public int[] pixels() {
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] out = ((BufferedImage) display.getImage()).getRGB(0, 0, 128, 128, null, 0, 128);
        // getRGB returns alpha in the top byte; masking it off lets black compare as 0.
        for (int i = 0; i < out.length; i++) out[i] &= 0xFFFFFF;
        return out;
    }

    /**
     * How many pixels in the rectangle are not black: the most of a few looks, since a look may
     * fall while the game is drawing a frame.
     */
    public int lit(int x, int y, int width, int height) throws InterruptedException {
        int most = 0;
        // Four looks, a third of a frame apart, cover a little over one frame.
        for (int look = 0; look < 4; look++, Thread.sleep(FRAME / 3)) {
            int[] p = pixels();
            int n = 0;
            for (int j = y; j < y + height; j++)
                for (int i = x; i < x + width; i++) if (p[j * 128 + i] != 0) n++;
            most = Math.max(most, n);
        }
        return most;
    }
}
