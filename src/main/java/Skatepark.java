/*
 * Entry point: the constructor publishes the MIDlet, its Display and a new ScreenManager through
 * GameResources. Each startApp call, including a resume after a pause, shows the intro screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skatepark extends MIDlet {
    static {
        System.out.println("Skatepark loaded!");
    }

    public Skatepark() {
        try {
            GameResources.midlet = this;
            GameResources.display = Display.getDisplay(this);
            GameResources.screens = new ScreenManager();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected final void startApp() {
        GameResources.screens.switchTo("Intro");
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean b) {
    }
}
