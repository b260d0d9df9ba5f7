import org.junit.After;

/** A test played on the phone; the game loop is ended after each test. */
public abstract class Played {
    protected Phone phone;

    @After
    public void stop() throws Exception {
        // phone is null when a test failed before starting one.
        if (phone != null) phone.stop();
    }
}
