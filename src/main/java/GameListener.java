/**
 * A screen that ScreenManager switches to by name.
 */
public interface GameListener {
    void enter();

    void exit();

    String getScreenName();
}
