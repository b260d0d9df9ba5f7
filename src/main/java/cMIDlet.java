/*
 * Creates one GameScreen on first start, makes it the current display and runs it on its own
 * thread; pause and destroy pass through to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static long magicSeed= 0x12345678;
    public static cMIDlet instance;
    public static GameScreen gameScreen;
    
    public cMIDlet() {
        instance= this;
    }

    public void startApp(){
        // startApp runs again on each resume after pauseApp, so this check stops a second screen
        // and thread being made.
        if(gameScreen== null){
            gameScreen= new GameScreen();
            Display.getDisplay(this).setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }

    public void pauseApp() { gameScreen.hideNotify(); }
    public void destroyApp(boolean unconditional) {
        gameScreen.onIdle();
        notifyDestroyed();
    }
}
