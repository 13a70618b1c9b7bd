import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts Skatepark in MicroEmulator as its host does, presses keys on the phone and
 * reads the screens.
 */
class Phone {
    /** Starts the MIDlet on a new in-memory record store that holds the given 12-byte records. */
    static void start(byte[]... records) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Skatepark"});
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before);
        waitFor("its screens", () -> GameResources.midlet == MIDletBridge.getCurrentMIDlet());
        RecordStore rs = RecordStore.openRecordStore("SkateScores", true);
        for (byte[] r : records) rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
        waitFor("the intro screen", () -> current() instanceof IntroCanvas);
    }

    /** The records of "SkateScores", as the game's next start finds them. */
    static byte[][] records() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SkateScores", true);
        byte[][] out = new byte[rs.getNumRecords()][];
        for (int i = 0; i < out.length; i++) out[i] = rs.getRecord(i + 1);
        rs.closeRecordStore();
        return out;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        return GameResources.display == null ? null : GameResources.display.getCurrent();
    }

    static GameListener screen(String name) {
        return GameResources.screens.findScreen(name);
    }

    /** Whether the MIDlet has ended and the emulator's launcher took over. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != GameResources.midlet;
    }

    /** Pauses and resumes the MIDlet, as the host does when its window is minimized and restored. */
    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
    }

    static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** From the intro screen, through loading, to the name form, the nickname and Play!. */
    static HalfpipeCanvas play(String nickname) throws Exception {
        key('5');
        waitFor("the name form", () -> current() instanceof NameEntryForm);
        NameEntryForm form = (NameEntryForm) current();
        form.nameField.setString(nickname);
        display().commandAction(form.commands[0], form);
        waitFor("the halfpipe", () -> current() instanceof HalfpipeCanvas);
        return (HalfpipeCanvas) current();
    }

    /** Any key on the halfpipe's start screen, then waits until the ride runs. */
    static void ride(HalfpipeCanvas h) throws Exception {
        key('5');
        waitFor("the ride", () -> (Integer) get(h, "screenState") == 2);
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /** A screen's private field, which only the screen itself draws. */
    static Field field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) throws IllegalAccessException {
        field(o, name).set(o, value);
    }

    /** The bitmap-font text the score screen paints, one line per row, read back from its glyphs. */
    static String text(ScoreCanvas screen) {
        final StringBuffer out = new StringBuffer();
        Graphics g = new Graphics() {
            int clipX, clipY, row = Integer.MIN_VALUE;

            public void setColor(int r, int g, int b) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void setClip(int x, int y, int w, int h) {
                // drawText trims a glyph's clip at the left and top edges only.
                clipX = x - (6 - w);
                clipY = y - (8 - h);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                if (img != GameResources.alphabetImage) return;
                if (clipY != row && row != Integer.MIN_VALUE) out.append('\n');
                row = clipY;
                for (char c = 0; c < GameResources.glyphOffsetX.length; c++) {
                    if (GameResources.glyphOffsetX[c] == clipX - x && GameResources.glyphOffsetY[c] == clipY - y) {
                        out.append(c);
                        return;
                    }
                }
            }
        };
        screen.paint(g);
        return out.toString();
    }
}
