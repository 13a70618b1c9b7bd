/*
 * Shows and saves a high-score table kept in the SkateScores record store. loadScores fills scores
 * with other players' records, sorted by points, and folds the current player's stored best into
 * topScore; enter raises topScore with the last run's score. paint lists the top entries with the
 * player's best placed at its rank, and quitting writes the merged table back as fixed 12-byte
 * records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreCanvas extends FullCanvas implements GameListener {
    /**
     * Holds other players' records in descending order of points; the current player's entry lives
     * only in topScore until writeScores adds it.
     */
    Vector scores = null;
    int topScore = 0;
    ScoreRecord currentRecord = new ScoreRecord();

    /**
     * Expects 12 characters: the name in positions 0 to 5 and the points in 6 to 11, both space
     * padded. A non-numeric points field throws NumberFormatException.
     */
    public final ScoreRecord parseRecord(String raw) {
        ScoreRecord rec = new ScoreRecord();
        rec.playerName = raw.substring(0, 6).trim().toUpperCase();
        rec.points = Integer.parseInt(raw.substring(6, 12).trim());
        return rec;
    }

    public ScoreCanvas() {
        initScores();
    }

    public final void initScores() {
        this.scores = new Vector();
    }

    public final void enter() {
        this.topScore = Math.max(this.topScore, GameResources.score);
        GameResources.display.setCurrent(this);
    }

    public final void save() {
        writeScores();
    }

    public final void exit() {
    }

    public final String getScreenName() {
        return "Score";
    }

    protected final void paint(Graphics g) {
        int step = 8;
        int top = 0;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 96, 65);
        g.setColor(0, 0, 0);
        String lineBuf;
        int index = 1;
        boolean waitingTopScore = true;
        int rank = 0;
        int lastDrawn = 4;
        GameResources.drawText("CUR: " + GameResources.pad5(GameResources.score), g, -1, top * 8);
        top++;
        GameResources.drawText("MAX: " + GameResources.pad5(this.topScore), g, -1, step * top++);
        // With no stored records, the player's best is the only ranked line.
        if (this.scores.size() == 0) {
            GameResources.drawText(index + ">" + GameResources.pad5(this.topScore) + "<" + GameResources.playerName, g, -1, (step - 6) + step * top++);
        } else {
            // At most three ranked lines fit (index 1 to 3). The player's line goes before the
            // first record it beats and uses up no record: with records 500 and 300 and topScore
            // 400, the lines are 500, >400<, 300.
            for (index = 1; index < lastDrawn && rank < this.scores.size(); index++) {
                ScoreRecord rec = (ScoreRecord) this.scores.elementAt(rank);
                if (waitingTopScore && this.topScore > rec.points) {
                    lineBuf = index + ">" + GameResources.pad5(this.topScore) + "<" + GameResources.playerName;
                    waitingTopScore = false;
                } else {
                    lineBuf = index + " " + GameResources.pad5(rec.points) + " " + rec.playerName;
                    rank++;
                }
                // Ranked lines start at y 18 (2 + 8 * 2), below the two header lines.
                GameResources.drawText(lineBuf, g, -1, (step - 6) + step * top++);
            }
            // If the player beat none of the shown records and space remains, the player's line
            // comes last.
            if (index < lastDrawn && waitingTopScore) {
                GameResources.drawText(index + ">" + GameResources.pad5(this.topScore) + "<" + GameResources.playerName, g, -1, (step - 6) + step * top++);
            }
        }
        // Shown when all three ranked slots were used.
        if (index == lastDrawn)
            GameResources.drawText("...", g, -1, top * step + 1);
        GameResources.drawText("[A]GAIN   [Q]UIT", g, -1, 56);
    }

    protected final void keyPressed(int key) {
        // The first group of codes returns to the halfpipe; the second saves before ending the
        // MIDlet.
        if (key == Canvas.KEY_NUM2 || key == -1 || key == -6) {
            GameResources.screens.switchTo("Halfpipe");
        } else if (key == Canvas.KEY_NUM7 || key == -4 || key == -7) {
            save();
            GameResources.midlet.notifyDestroyed();
        }
    }

    public final boolean loadScores() {
        this.scores.removeAllElements();
        try {
            // The store is opened without being created; if it does not exist, the exception is
            // caught and the table stays empty.
            RecordStore rs = RecordStore.openRecordStore("SkateScores", false);
            // Record IDs 1 through the record count are read in turn, and records that are not 12
            // bytes long are skipped.
            for (int slot = 1; slot <= rs.getNumRecords(); slot++) {
                byte[] bytes = rs.getRecord(slot);
                if (bytes.length == 12) {
                    ScoreRecord rec = parseRecord(new String(bytes));
                    // Records with the player's own name are not listed; they only raise topScore.
                    if (rec.playerName.equals(GameResources.playerName)) {
                        if (this.topScore < rec.points) this.topScore = rec.points;
                    } else {
                        insertSorted(rec);
                    }
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    public final boolean writeScores() {
        try {
            // The store is rebuilt from scratch so the saved order matches the sorted list.
            RecordStore.deleteRecordStore("SkateScores");
        } catch (RecordStoreException e) {
        }
        this.currentRecord.playerName = GameResources.playerName;
        this.currentRecord.points = this.topScore;
        // The player's best joins the list at its rank, and only the first 20 entries are written.
        insertSorted(this.currentRecord);
        try {
            RecordStore rs = RecordStore.openRecordStore("SkateScores", true);
            for (int i = 0; i < this.scores.size() && i < 20; i++) {
                ScoreRecord rec = (ScoreRecord) this.scores.elementAt(i);
                rs.addRecord(rec.toString().getBytes(), 0, 12);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    private final int insertSorted(ScoreRecord rec) {
        int i;
        // Inserts before the first record with fewer points, so equal scores go after existing
        // ones; with 500 and 300, a new 400 lands at index 1. After 20 entries the search stops
        // and the record is appended.
        for (i = 0; i < this.scores.size() && i < 20; i++) {
            ScoreRecord other = (ScoreRecord) this.scores.elementAt(i);
            if (rec.points > other.points) {
                this.scores.insertElementAt(rec, i);
                return i;
            }
        }
        this.scores.addElement(rec);
        return i;
    }
}
