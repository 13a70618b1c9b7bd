/*
 * Holds the game's shared state and assets in static fields and loads them once, when the class is
 * first used. The static block reads every keyed entry of the stream.dat resource into a table. It
 * then fills the per-index pose table, takes the font image, font offset tables and other byte
 * tables out of that table, and sets up the message strings. drawText renders strings with the
 * loaded bitmap font, and the pad and time helpers format numbers for it. Screens share the
 * display, screen size, score, play time and player name through the public fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameResources {
    /**
     * Set by the MIDlet constructor before any screen is built; the score screen uses it to end
     * the application.
     */
    public static MIDlet midlet;
    public static Display display;
    public static int sectionA = 30;
    public static int sectionB = 36;
    /**
     * Both stay 0 until IntroCanvas.enter sets them from the canvas size; drawText resets its clip
     * to this area.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static ScreenManager screens;
    public static int score;
    public static int playTime;
    /**
     * The name form trims it, upper-cases it and cuts it to 6 characters; stored score records are
     * matched against it by exact equality.
     */
    public static String playerName = "";
    /**
     * Maps each entry key from stream.dat to an Image (keys ending in .png) or to the byte array
     * shape that readObject returned.
     */
    private static Hashtable resources = new Hashtable();
    /**
     * One 4-byte row for each index 0 to 180, filled range by range in the static block.
     */
    static byte[][] poseFrames = new byte[181][];
    public static Image alphabetImage;
    static byte[] rampX;
    static byte[] rampY;
    static byte[] glyphOffsetX;
    static byte[] glyphOffsetY;
    static byte[][][] poseOffsets;
    static String[] tipMessages;
    static String[] hintMessages;

    static {
        try {
            // Every entry must be loaded here, before the getResource calls further down, which
            // throw for any key not yet read.
            InputStream is = GameResources.class.getResourceAsStream("stream.dat");
            while (readEntry(is)) { }
            is.close();
        } catch (IOException e) {
            // A read failure makes class initialisation fail, so no screen can use the resources.
            throw new IllegalArgumentException("Cannot load");
        }

        for (int i = 0; i < 181; i++) {
            poseFrames[i] = new byte[4];
            poseFrames[i][0] = 0;
            poseFrames[i][1] = 0;
            poseFrames[i][2] = 0;
            poseFrames[i][3] = 0;
        }

        // Exclusive upper bounds of consecutive index ranges; each while loop continues from where
        // the previous one stopped, so index 30 falls in the second range and 150 to 180 in the
        // last.
        int[] bounds = new int[7];
        bounds[0] = 30;
        bounds[1] = 45;
        bounds[2] = 60;
        bounds[3] = 120;
        bounds[4] = 135;
        bounds[5] = 150;
        bounds[6] = 181;

        int j;
        for (j = 0; j < bounds[0]; j++) {
            poseFrames[j][0] = 28;
            poseFrames[j][1] = 16;
            poseFrames[j][2] = 20;
            poseFrames[j][3] = 0;
        }
        while (j < bounds[1]) {
            poseFrames[j][0] = 27;
            poseFrames[j][1] = 15;
            poseFrames[j][2] = 19;
            poseFrames[j][3] = 0;
            j++;
        }
        while (j < bounds[2]) {
            poseFrames[j][0] = 26;
            poseFrames[j][1] = 14;
            poseFrames[j][2] = 18;
            poseFrames[j][3] = 0;
            j++;
        }
        while (j < bounds[3]) {
            poseFrames[j][0] = 0;
            poseFrames[j][1] = 13;
            poseFrames[j][2] = 17;
            poseFrames[j][3] = 4;
            j++;
        }
        while (j < bounds[4]) {
            poseFrames[j][0] = 1;
            poseFrames[j][1] = 29;
            poseFrames[j][2] = 0;
            poseFrames[j][3] = 5;
            j++;
        }
        while (j < bounds[5]) {
            poseFrames[j][0] = 2;
            poseFrames[j][1] = 30;
            poseFrames[j][2] = 0;
            poseFrames[j][3] = 6;
            j++;
        }
        while (j < bounds[6]) {
            poseFrames[j][0] = 3;
            poseFrames[j][1] = 31;
            poseFrames[j][2] = 0;
            poseFrames[j][3] = 7;
            j++;
        }

        // Keys ending in .png were turned into images in readEntry; the rest come back as byte
        // arrays of one, two or three dimensions, and the stored shape must match the cast here.
        alphabetImage = (Image) getResource("alphabet.png");
        rampX = (byte[]) getResource("x");
        rampY = (byte[]) getResource("y");
        glyphOffsetX = (byte[]) getResource("abc_posx");
        glyphOffsetY = (byte[]) getResource("abc_posy");
        poseOffsets = (byte[][][]) getResource("Off_Nokia");

        // A newline in these strings starts a new text line in drawText, 8 pixels lower.
        tipMessages = new String[16];
        tipMessages[0] = "OK";
        tipMessages[1] = "Too fast for a\nFrontside Invert";
        tipMessages[2] = "Too fast for a\nFakie Hang-Up!";
        tipMessages[3] = "Choose a trick\nwith keys 1-9!\n";
        tipMessages[4] = "Use left, right\nfor acceleration!";
        tipMessages[5] = "Press keys 5-4-0\nfor 540 deg spin";
        tipMessages[6] = "Before finish 540\npress keys 5-4-0!";
        tipMessages[7] = "Too slow!";
        tipMessages[8] = "Grab the tail\nwith keys 6-6!";
        tipMessages[9] = "Finish Frontside\nTailgrab (6-6)!";
        tipMessages[10] = "Grab the tail\nwith key 7-7!";
        tipMessages[11] = "Finish Backside\nTailgrab (7-7)!";
        tipMessages[12] = "Too slow!";
        tipMessages[13] = "Too fast for a\nFrontside 5-0!";
        tipMessages[14] = "Turn in with\nkey 9-0!";
        tipMessages[15] = "End Frontside\n5-0 with 9-0!";

        hintMessages = new String[5];
        hintMessages[0] = "OK";
        hintMessages[1] = "Left, right\nto speed-up.";
        hintMessages[2] = "1, 8 are\nthe easiest.";
        hintMessages[3] = "Boring!\nTry another.";
        hintMessages[4] = "Use 1-9 for\na trick.";
    }

    /**
     * Left-pads with zeros to at least three digits: 7 gives 007, 42 gives 042, and 1234 stays
     * 1234.
     */
    static final String pad3(int value) {
        String prefix;
        if (value < 10) prefix = "00";
        else if (value < 100) prefix = "0";
        else prefix = "";
        return prefix + value;
    }

    /**
     * Works like pad3 but for five digits: 42 gives 00042.
     */
    static final String pad5(int value) {
        String prefix;
        if (value < 10) prefix = "0000";
        else if (value < 100) prefix = "000";
        else if (value < 1000) prefix = "00";
        else if (value < 10000) prefix = "0";
        else prefix = "";
        return prefix + value;
    }

    /**
     * Formats playTime as minutes and two-digit seconds, for example 125 becomes 2'05"; minutes
     * are neither padded nor capped.
     */
    static final String formatTime() {
        int m = playTime / 60;
        int s = playTime % 60;
        String mStr = String.valueOf(m);
        String sStr = (s < 10 ? "0" : "") + s;
        return mStr + "'" + sStr + "\"";
    }

    // Draws text with the bitmap font: each glyph is a 6x8 clip of the alphabet image
    public static final void drawText(String text, Graphics g, int startX, int y) {
        // Each glyph is drawn by placing the whole alphabet image so that the glyph's cell, found
        // at glyphOffsetX[ch] and glyphOffsetY[ch], lands at x, y, and the clip hides the rest.
        // Every drawn character code needs an entry in both tables.
        int x = startX;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                x = startX;
                y += 8;
            } else {
                char ch = text.charAt(i);
                int clipX = x;
                int clipY = y;
                int clipW = 6;
                int clipH = 8;
                // Only the top and left edges are trimmed, so a glyph partly off-screen there
                // still shows its visible part; with startX -1 the first clip is 5 pixels wide at
                // x 0.
                if (clipY < 0) {
                    clipH += clipY;
                    clipY = 0;
                }
                if (clipX < 0) {
                    clipW += clipX;
                    clipX = 0;
                }
                // A glyph wholly above or left of the screen is skipped, but x still advances by
                // one cell.
                if (clipH > 0 && clipW > 0) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.drawImage(alphabetImage, x - glyphOffsetX[ch], y - glyphOffsetY[ch], Graphics.TOP | Graphics.LEFT);
                }
                x += 6;
            }
        }
        // Leaves the clip on the whole screen for later drawing; while the size fields are still
        // 0, this clip is empty.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final Object getResource(String name) {
        Object res = resources.get(name);
        // An unknown key throws instead of returning null.
        if (res == null) throw new IllegalArgumentException("Resource " + name + " doesn't exist");
        return res;
    }

    // Reads one entry: a zero-terminated key followed by its data; returns false at stream end
    private static boolean readEntry(InputStream is) throws IOException {
        // The key is built byte by byte until a zero byte. An end of stream before the first byte
        // ends the loop in the static block, while one in the middle of a key is an error.
        String key = "";
        while (true) {
            int b = is.read();
            if (b == -1) {
                if (key.length() > 0) throw new RuntimeException("Illegal Stream!");
                return false;
            }
            char c = (char)(b & 0xFF);
            if (c == 0) break;
            key = key + c;
        }
        if (key.endsWith(".png")) {
            byte[] imgData = (byte[]) readObject(is);
            // PNG entries are decoded once at load time, so the table stores images, not bytes.
            resources.put(key, Image.createImage(imgData, 0, imgData.length));
        } else {
            resources.put(key, readObject(is));
        }
        return true;
    }

    private static int[] readHeader(InputStream is) throws IOException {
        // Reads a two-byte big-endian count, then that many two-byte big-endian values, which give
        // the size of each dimension.
        int len = is.read() * 256 + is.read();
        int[] header = new int[len];
        for (int i = 0; i < len; i++) {
            header[i] = is.read() * 256 + is.read();
        }
        return header;
    }

    private static byte[] readBlock(int[] header, InputStream is) throws IOException {
        // The last header value is the length of every innermost block.
        int dataLen = header[header.length - 1];
        byte[] data = new byte[dataLen];
        for (int offset = 0; offset < dataLen;) {
            // InputStream.read may return fewer bytes than asked, so this loops until the block is
            // full.
            int read = is.read(data, offset, dataLen - offset);
            if (read == -1) throw new RuntimeException("Read past stream end, position:" + offset);
            offset += read;
        }
        return data;
    }

    private static byte[][] readBlockList(int[] header, InputStream is) throws IOException {
        // The second-to-last header value is the number of blocks in each list.
        int count = header[header.length - 2];
        byte[][] list = new byte[count][];
        for (int i = 0; i < count; i++) {
            list[i] = readBlock(header, is);
        }
        return list;
    }

    private static byte[][][] readBlockTable(int[] header, InputStream is) throws IOException {
        int outer = header[header.length - 3];
        byte[][][] table = new byte[outer][][];
        for (int i = 0; i < outer; i++) {
            table[i] = readBlockList(header, is);
        }
        return table;
    }

    public static final Object readObject(InputStream is) throws IOException {
        Object result = null;
        int[] header = readHeader(is);
        // The header length picks the shape: {8} gives one 8-byte array, {3, 4} gives 3 arrays of
        // 4 bytes, and {2, 3, 4} gives 2 lists of 3 arrays of 4 bytes. Any other header length
        // reads nothing more and returns null.
        if (header.length == 1) result = readBlock(header, is);
        if (header.length == 2) result = readBlockList(header, is);
        if (header.length == 3) result = readBlockTable(header, is);
        return result;
    }
}
