/*
 * Keeps the game's screens in a list, finds each by the name it reports, and switches between them
 * by calling exit on the active screen before enter on the new one.
 */
import java.util.Vector;

public class ScreenManager {
    Vector screens = new Vector();
    int currentIndex;

    public ScreenManager() {
        buildScreens();
    }

    public final boolean switchTo(String name) {
        int idx = indexOf(name);
        if (idx != -1) return activate(idx);
        return false;
    }

    public final boolean activate(int idx) {
        GameListener next = (GameListener) this.screens.elementAt(idx);
        // currentIndex is -1 until the first switch, so nothing is exited then; switching to the
        // active screen exits and re-enters it.
        if (this.currentIndex != -1) {
            GameListener current = (GameListener) this.screens.elementAt(this.currentIndex);
            current.exit();
        }
        this.currentIndex = idx;
        next.enter();
        return true;
    }

    public final GameListener findScreen(String name) {
        int idx = indexOf(name);
        if (idx != -1) return (GameListener) this.screens.elementAt(idx);
        return null;
    }

    private void buildScreens() {
        // Building the intro canvas reads resources, which runs the GameResources loader.
        this.screens.addElement(new IntroCanvas());
        this.screens.addElement(new NameEntryForm());
        this.screens.addElement(new HalfpipeCanvas());
        this.screens.addElement(new ScoreCanvas());
        this.currentIndex = -1;
    }

    private int indexOf(String name) {
        for (int i = 0; i < this.screens.size(); i++) {
            GameListener screen = (GameListener) this.screens.elementAt(i);
            if (screen.getScreenName().equals(name)) return i;
        }
        return -1;
    }
}
