/*
 * Drives the whole game in the emulator through Phone. It covers the intro, loading, the help
 * pages and the name form, then a ride ended early, the Again and Quit keys, and the scores that a
 * later start reads back. The last tests call ScreenManager, ScoreRecord and ScoreCanvas directly
 * on the records that loadScores and writeScores use. The 12-byte records that record() builds
 * seed the record store through Phone.start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The jobs around the ride: start, loading, help pages, name entry, again, quit and saved scores;
 * then the rules of ScreenManager, ScoreRecord and ScoreCanvas they rest on.
 */
public class GameTest {
    /**
     * Builds a record with ScoreRecord's own toString, so seeded records have the same 12-byte
     * form that the game saves.
     */
    static byte[] record(String name, int points) {
        ScoreRecord r = new ScoreRecord();
        r.playerName = name;
        r.points = points;
        return r.toString().getBytes();
    }

    @Test
    public void startShowsTheIntroOverFourScreens() throws Exception {
        Phone.start();
        assertTrue(Phone.current() instanceof IntroCanvas);
        assertNotNull(GameResources.getResource("fanfare"));
        // Every one of the four screens is registered under the name that switchTo looks for.
        String[] names = {"Intro", "Name", "Halfpipe", "Score"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], Phone.screen(names[i]).getScreenName());
        }
    }

    @Test
    public void anyKeyLoadsToHundredPercentThenTheNameForm() throws Exception {
        Phone.start();
        IntroCanvas intro = (IntroCanvas) Phone.current();
        // Any key on the intro starts loading. The form must not appear until progress has reached
        // 100.
        Phone.key('1');
        Phone.waitFor("the name form", () -> Phone.current() instanceof NameEntryForm);
        assertEquals(100, Phone.get(intro, "progress"));
    }

    @Test
    public void key4ShowsFiveHelpPagesBeforeTheNameForm() throws Exception {
        Phone.start();
        IntroCanvas intro = (IntroCanvas) Phone.current();
        Phone.key('1');
        // Pressed while loading runs, '4' asks for the help pages.
        Phone.key('4');
        Phone.waitFor("loading", () -> (Boolean) Phone.get(intro, "done"));
        for (int page = 1; page < 5; page++) {
            // The display does not change between help pages, so a short sleep lets each key be
            // handled before the screen is checked.
            Thread.sleep(50);
            assertSame("page " + page, intro, Phone.current());
            Phone.key('1');
        }
        Thread.sleep(50);
        assertSame(intro, Phone.current());
        // After four key presses, hintIndex is 4 and the intro is still shown. The fifth key leads
        // on to the form.
        assertEquals(4, Phone.get(intro, "hintIndex"));
        Phone.key('1');
        Phone.waitFor("the name form", () -> Phone.current() instanceof NameEntryForm);
    }

    @Test
    public void nicknameIsTrimmedUpperCasedAndLoadsThatPlayersScores() throws Exception {
        Phone.start(record("TONY", 40), record("BOB", 30));
        // A resume leads through the intro back to the same name form.
        Phone.key('5');
        Phone.waitFor("the name form", () -> Phone.current() instanceof NameEntryForm);
        // A pause and resume during the name form sends the game back to the intro.
        Phone.resume();
        Phone.waitFor("the intro screen", () -> Phone.current() instanceof IntroCanvas);
        ((IntroCanvas) Phone.current()).paint(Image.createImage(96, 65).getGraphics());
        Phone.play(" tony");
        // The form is shown twice but still holds one item, so showing it again does not add its
        // field a second time.
        assertEquals(1, ((NameEntryForm) Phone.screen("Name")).size());
        // The nickname " tony" becomes "TONY".
        assertEquals("TONY", GameResources.playerName);
        ScoreCanvas score = (ScoreCanvas) Phone.screen("Score");
        // TONY's saved 40 becomes topScore, and only BOB's record is left in the score list.
        assertEquals(40, score.topScore);
        assertEquals(1, score.scores.size());
        assertTrue(Phone.current() instanceof HalfpipeCanvas);
    }

    /** A start with these saved records, a ride ended at once with *, and the score screen. */
    static ScoreCanvas rideToTheScores(String nickname, byte[]... saved) throws Exception {
        Phone.start(saved);
        Phone.ride(Phone.play(nickname));
        Phone.key('*');
        Phone.waitFor("the scores", () -> Phone.current() instanceof ScoreCanvas);
        return (ScoreCanvas) Phone.current();
    }

    @Test
    public void againStartsANewRun() throws Exception {
        rideToTheScores("TONY");
        HalfpipeCanvas halfpipe = (HalfpipeCanvas) Phone.screen("Halfpipe");
        // '2' is the keypad key that carries A, matching [A]GAIN on the score screen.
        Phone.key('2');
        Phone.waitFor("the halfpipe", () -> Phone.current() == halfpipe);
        // A new run resets the state to 0, the clock to 120 and the score to 0.
        assertEquals(0, Phone.get(halfpipe, "screenState"));
        assertEquals(120, GameResources.playTime);
        assertEquals(0, GameResources.score);
    }

    @Test
    public void quitSavesTheBestScoresAndEnds() throws Exception {
        rideToTheScores("TONY", record("BOB", 30), record("TONY", 12));
        // '7' carries Q on the keypad, matching [Q]UIT.
        Phone.key('7');
        Phone.waitFor("the MIDlet to end", Phone::ended);
        byte[][] saved = Phone.records();
        // The run's score is 0, so no new record is saved. TONY keeps a single record of 12,
        // ranked below BOB's 30. Each record is a 6-character name followed by 6 characters of
        // points.
        assertEquals(2, saved.length);
        assertEquals("BOB   30    ", new String(saved[0]));
        assertEquals("TONY  12    ", new String(saved[1]));
    }

    @Test
    public void theNextStartRanksSavedScores() throws Exception {
        byte[][] saved = {record("BOB", 30), record("TONY", 20), record("AL", 5)};
        // CUR is this run's score and MAX is the player's best. The player's row is marked with >
        // and <.
        assertEquals("CUR: 00000\nMAX: 00020\n1 00030 BOB\n2>00020<TONY\n3 00005 AL\n...\n[A]GAIN   [Q]UIT",
                Phone.text(rideToTheScores("TONY", saved)));
        assertEquals("CUR: 00000\nMAX: 00030\n1>00030<BOB\n2 00020 TONY\n3 00005 AL\n...\n[A]GAIN   [Q]UIT",
                Phone.text(rideToTheScores("BOB", saved)));
    }

    @Test
    public void anUnknownNameKeepsTheScreenAndExitRunsBeforeEnter() throws Exception {
        Phone.start();
        ScreenManager manager = GameResources.screens;
        assertFalse(manager.switchTo("Nowhere"));
        // An unknown name returns false and leaves currentIndex at the intro.
        assertEquals(0, manager.currentIndex);
        final StringBuffer calls = new StringBuffer();
        for (final String name : new String[] {"A", "B"}) {
            manager.screens.addElement(new GameListener() {
                public void enter() {
                    calls.append("enter ").append(name).append(' ');
                }

                public void exit() {
                    calls.append("exit ").append(name).append(' ');
                }

                public String getScreenName() {
                    return name;
                }
            });
        }
        manager.switchTo("A");
        manager.switchTo("B");
        manager.switchTo("B");
        // exit runs on the old screen before enter runs on the new one, even when B is chosen
        // again.
        assertEquals("enter A exit A enter B exit B enter B ", calls.toString());
    }

    @Test
    public void aScoreRecordIsTwelveBytesThatParseRecordReadsBack() throws Exception {
        Phone.start();
        ScoreCanvas score = (ScoreCanvas) Phone.screen("Score");
        // Names are trimmed and padded to 6 characters, and so are points. "SKATERBOY" and 1234567
        // are both cut to their first 6 characters.
        assertEquals("TONY  1234  ", new String(record(" TONY ", 1234)));
        assertEquals("SKATER123456", new String(record("SKATERBOY", 1234567)));
        ScoreRecord back = score.parseRecord(new String(record("al", 7)));
        assertEquals("AL", back.playerName);
        assertEquals(7, back.points);
    }

    @Test
    public void loadScoresSkipsOddRecordsRanksOthersAndKeepsOwnForMax() throws Exception {
        // The 6-byte "JUNK 5" is skipped.
        Phone.start(record("BOB", 30), record("TONY", 50), "JUNK 5".getBytes(), record("AL", 30),
                record("TONY", 10), record("CAT", 40));
        GameResources.playerName = "TONY";
        ScoreCanvas score = (ScoreCanvas) Phone.screen("Score");
        score.loadScores();
        // TONY's records do not appear in the list, and the higher of them, 50, becomes topScore.
        assertEquals(50, score.topScore);
        Vector names = new Vector();
        for (int i = 0; i < score.scores.size(); i++) names.addElement(((ScoreRecord) score.scores.elementAt(i)).playerName);
        // The others are ranked by points, highest first. BOB and AL both have 30 and stay in
        // store order.
        assertEquals("[CAT, BOB, AL]", names.toString());
    }

    @Test
    public void writeScoresKeepsTheBestTwenty() throws Exception {
        byte[][] others = new byte[25][];
        for (int i = 0; i < others.length; i++) others[i] = record("P" + i, i);
        Phone.start(others);
        GameResources.playerName = "TONY";
        ScoreCanvas score = (ScoreCanvas) Phone.screen("Score");
        score.loadScores();
        score.topScore = 10;
        score.writeScores();
        byte[][] saved = Phone.records();
        // The scores are P24 down to P11, which fills slots 0–13. P10 and TONY are both at 10, and
        // the stored P10 comes first, so TONY is slot 15. P9 to P6 fill slots 16–19, and P5 and
        // below are dropped.
        assertEquals(20, saved.length);
        assertEquals("P24   24    ", new String(saved[0]));
        assertEquals("TONY  10    ", new String(saved[15]));
        assertEquals("P6    6     ", new String(saved[19]));
    }
}
