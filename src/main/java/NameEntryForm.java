import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Name entry screen. The nickname it stores decides which saved scores count as this player's.
 */
public class NameEntryForm extends Form implements GameListener, CommandListener {
    TextField nameField = null;
    Command[] commands = { new Command("Play!", Command.OK, 1) };

    public NameEntryForm() {
        super("Name");
        buildUi();
    }

    public final void buildUi() {
        addCommand(this.commands[0]);
        setCommandListener(this);
        // Input is limited to 6 characters with no input constraint, matching the 6-byte name
        // field of a stored score.
        this.nameField = new TextField("Your Nickname?", null, 6, TextField.ANY);
        append(this.nameField);
    }

    public final void enter() {
        GameResources.display.setCurrent(this);
    }

    // Leaving the form stores the nickname (max. 6 chars) and loads the matching scores
    public final void exit() {
        // The cleaned name must be stored before loadScores runs, because loadScores uses it to
        // pick out this player's records. Example: " tony hawk" becomes "TONY H".
        GameResources.playerName = this.nameField.getString();
        GameResources.playerName = GameResources.playerName.trim().toUpperCase();
        GameResources.playerName = GameResources.playerName.substring(0, Math.min(GameResources.playerName.length(), 6));
        ((ScoreCanvas) GameResources.screens.findScreen("Score")).loadScores();
    }

    public final String getScreenName() {
        return "Name";
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.commands[0]) GameResources.screens.switchTo("Halfpipe");
    }
}
