/*
 * Checks GameResources' stream reader and its number formatters on byte arrays built in memory, so
 * no resource file is needed. readObject takes a two-byte count that picks the shape, then
 * two-byte sizes, then the data bytes. readEntry, which is private, is reached by reflection.
 * Blocks that arrive in short reads and streams that end too early are covered as well. A final
 * test checks the zero padding of scores and the minutes-and-seconds clock text.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The stream.dat reader that the start rests on, and the number formats the screens draw.
 */
public class GameResourcesTest {
    /**
     * Runs once before any test, so GameResources is set up by a running MIDlet before resources
     * are looked up.
     */
    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
    }

    /**
     * Narrows each int to a byte, so the test data can be written as plain numbers and chars.
     */
    static InputStream bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return new ByteArrayInputStream(b);
    }

    @Test
    public void headerLengthSelectsTheShape() throws Exception {
        // A count of 1 gives one block: the size 3 is followed by 3 bytes.
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) GameResources.readObject(bytes(0, 1, 0, 3, 7, 8, 9)));
        // A count of 2 with sizes 2 and 3 gives 2 rows of 3 bytes, taken in order.
        byte[][] list = (byte[][]) GameResources.readObject(bytes(0, 2, 0, 2, 0, 3, 1, 2, 3, 4, 5, 6));
        assertArrayEquals(new byte[] {4, 5, 6}, list[1]);
        // Sizes 2, 2 and 1 give a 2×2 table of one-byte blocks, so [1][0] holds the third data
        // byte.
        byte[][][] table = (byte[][][]) GameResources.readObject(bytes(0, 3, 0, 2, 0, 2, 0, 1, 1, 2, 3, 4));
        assertArrayEquals(new byte[] {3}, table[1][0]);
        // Counts of 0 and 4 both give null, even though the second stream holds its sizes and a
        // data byte.
        assertNull(GameResources.readObject(bytes(0, 0)));
        assertNull(GameResources.readObject(bytes(0, 4, 0, 1, 0, 1, 0, 1, 0, 1, 5)));
    }

    @Test
    public void aBlockArrivingInShortReadsIsFilled() throws Exception {
        // Hands back at most one byte per read call, so the four-byte block is complete only if
        // the reader keeps reading until the block is full.
        InputStream trickle = new ByteArrayInputStream(new byte[] {0, 1, 0, 4, 1, 2, 3, 4}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) GameResources.readObject(trickle));
    }

    @Test
    public void aStreamEndingInsideAKeyOrABlockFails() throws Exception {
        Method readEntry = GameResources.class.getDeclaredMethod("readEntry", InputStream.class);
        readEntry.setAccessible(true);
        // An empty stream makes readEntry return false instead of throwing.
        assertEquals(false, readEntry.invoke(null, bytes()));
        try {
            // A stream that stops two bytes into a key throws, and the cause carries the message.
            readEntry.invoke(null, bytes('k', 'e'));
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("Illegal Stream!", e.getCause().getMessage());
        }
        try {
            // The header asks for 5 bytes but only 2 follow, so the read fails and the message
            // names position 2.
            GameResources.readObject(bytes(0, 1, 0, 5, 1, 2));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Read past stream end, position:2", e.getMessage());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingResourceThrows() {
        GameResources.getResource("nothing.png");
    }

    @Test
    public void numbersArePaddedAndTimeIsMinutesAndSeconds() {
        assertEquals("007", GameResources.pad3(7));
        assertEquals("042", GameResources.pad3(42));
        assertEquals("1000", GameResources.pad3(1000));
        assertEquals("01234", GameResources.pad5(1234));
        assertEquals("00000", GameResources.pad5(0));
        assertEquals("123456", GameResources.pad5(123456));
        GameResources.playTime = 125;
        assertEquals("2'05\"", GameResources.formatTime());
        GameResources.playTime = 60;
        assertEquals("1'00\"", GameResources.formatTime());
    }
}
