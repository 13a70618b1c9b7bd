/*
 * Tests HalfpipeCanvas in two ways. First, a full ride is run in the emulator, where side keys
 * pump, a trick key scores over the lip, the coach's hint appears and the clock ends the run. Then
 * riding() sets the state to 2 without starting the loop. step() sets the angle and angular speed
 * and calls updateState once, so each trick, bail and fall can be checked frame by frame.
 * GameResources holds the score and clock, which both test groups read.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The ride as ScreenManager reaches it: pumping, tricks, coach hints and the end of a run; then
 * the trick and fall rules, driven step by step through keyPressed and updateState.
 */
public class HalfpipeTest {
    HalfpipeCanvas halfpipe;

    /**
     * Reads one of the canvas' private int fields through Phone's reflection helper.
     */
    int get(String field) {
        return (Integer) Phone.get(halfpipe, field);
    }

    /**
     * Takes the game through the name form and the start key until the state is 2, with the game
     * loop running.
     */
    void ride() throws Exception {
        Phone.start();
        halfpipe = Phone.play("TONY");
        Phone.ride(halfpipe);
    }

    /** Holds a side key until its first push scores. */
    void pushForAPoint(int sideKey) throws Exception {
        // Holds the key down until the first push scores, because the loop advances on its own
        // timing.
        Phone.display().keyPressed(sideKey);
        Phone.waitFor("a point for a push", () -> GameResources.score == 1);
        Phone.display().keyReleased(sideKey);
    }

    @Test
    public void sideKeysPumpScoreAndLightTheBarsWhileTheClockRuns() throws Exception {
        ride();
        pushForAPoint(-7);
        // The speed bars light up as the skater pumps.
        Phone.waitFor("speed bars", () -> get("prevSpeedBars") >= 3);
        // The clock counts down from 120 while the ride runs.
        Phone.waitFor("the clock", () -> GameResources.playTime < 120);
        // Ends the run so the loop stops before the next test starts the MIDlet again.
        Phone.key('*');
    }

    @Test
    public void aTrickKeyOverTheLipLandsItsPointsAndName() throws Exception {
        ride();
        // The trick key is pressed before pumping, and the trick lands once a push carries the
        // skater over the lip.
        Phone.key('1');
        pushForAPoint(-6);
        Phone.waitFor("the Indy Air", () -> get("trickId") == 1);
        // The score is 5 for the Indy Air plus 1 for the push.
        assertEquals(5 + 1, GameResources.score);
        Phone.waitFor("its name", () -> (Boolean) Phone.get(halfpipe, "textVisible"));
        Phone.key('*');
    }

    @Test
    public void swingsWithNoTrickBringTheCoachsHint() throws Exception {
        ride();
        Phone.display().keyPressed(-7);
        // Pumping with no trick key brings hint 4 while trickStage is still 0.
        Phone.waitFor("the hint", () -> get("currentHint") == 4 && get("trickStage") == 0);
        Phone.display().keyReleased(-7);
        Phone.key('*');
    }

    @Test
    public void theClockAtZeroEndsTheRunOnTheScores() throws Exception {
        ride();
        // A resume leaves the ride for the intro, and the left ride's clock ends nothing.
        Phone.resume();
        // The clock is set back a full 120 s, but 100 ms later the intro is still shown, so the
        // ride that was left does not switch to the scores.
        Phone.set(halfpipe, "startTime", System.currentTimeMillis() - 120000L);
        Thread.sleep(100);
        assertTrue(Phone.current() instanceof IntroCanvas);
        Phone.ride(Phone.play("TONY"));
        pushForAPoint(-7);
        // The clock runs out and the run ends, with the single push of 1 showing as both CUR and
        // MAX.
        Phone.set(halfpipe, "startTime", System.currentTimeMillis() - 120000L);
        Phone.waitFor("the scores", () -> Phone.current() instanceof ScoreCanvas);
        assertEquals("CUR: 00001\nMAX: 00001\n1>00001<TONY\n[A]GAIN   [Q]UIT", Phone.text((ScoreCanvas) Phone.current()));
    }

    /** The halfpipe after its start key and first paint, with no loop running. */
    void riding() throws Exception {
        Phone.start();
        halfpipe = Phone.play("TONY");
        // Sets state 2 directly, so updateState runs only when step() calls it.
        Phone.set(halfpipe, "screenState", 2);
    }

    void step(int angle, int speed) throws Exception {
        Phone.set(halfpipe, "angle", angle);
        Phone.set(halfpipe, "angularVelocity", speed);
        halfpipe.updateState();
    }

    @Test
    public void singleKeyAndSequenceTricksLandWithTheirPoints() throws Exception {
        riding();
        halfpipe.keyPressed('1');
        step(190, 6);
        // With '1' and a speed of 6 at 190, the state moves to phase 3. The return at -6 lands
        // trick 1 for 5 points.
        assertEquals(3, get("phase"));
        step(184, -6);
        assertEquals(0, get("phase"));
        assertEquals(1, get("trickId"));
        assertEquals(5, GameResources.score);

        halfpipe.keyPressed('5');
        step(-10, -8);
        halfpipe.keyPressed('4');
        step(-20, -7);
        // The third key of the sequence 5, 4, 0 comes as the swing turns from -7 to 6. The next
        // frame lands trick 5, which adds 99.
        halfpipe.keyPressed('0');
        step(-15, 6);
        assertEquals(9, get("phase"));
        step(-4, 7);
        assertEquals(5, get("trickId"));
        assertEquals(5 + 99, GameResources.score);
    }

    @Test
    public void aWrongKeyInASequenceOrTheWrongSpeedBailsWithItsTip() throws Exception {
        riding();
        halfpipe.keyPressed('6');
        step(190, 8);
        halfpipe.keyPressed('5');
        step(195, 5);
        // A '5' pressed after '6' at speed 5 gives phase 2 with tip 8. On the way back, phase
        // becomes 1.
        assertEquals(2, get("phase"));
        assertEquals(8, get("pendingTip"));
        step(175, -6);
        assertEquals(1, get("phase"));

        riding();
        halfpipe.keyPressed('2');
        step(-8, -4);
        assertEquals(2, get("phase"));
        // '2' at a speed of -4 bails with tip 7.
        assertEquals(7, get("pendingTip"));

        riding();
        halfpipe.keyPressed('3');
        step(182, 7);
        assertEquals(2, get("phase"));
        // '3' at 182 with speed 7 bails with tip 1, and no points are given for any of these
        // bails.
        assertEquals(1, get("pendingTip"));
        assertEquals(0, GameResources.score);
    }

    @Test
    public void anIdleStopAtTheBottomFallsAndRestartsKeepingScoreAndClock() throws Exception {
        riding();
        GameResources.score = 7;
        GameResources.playTime = 99;
        // Speed 1 at the bottom counts as an idle stop. The skater falls back to angle 0 and the
        // start screen, while the score and clock stay as they were.
        step(90, 1);
        assertEquals(0, get("angle"));
        assertEquals(1, get("screenState"));
        assertEquals(0, get("vibeCount"));
        assertEquals(7, GameResources.score);
        assertEquals(99, GameResources.playTime);
    }

    @Test
    public void crashesPastTheLipFallAndTheFourthEndsTheRun() throws Exception {
        riding();
        for (int crash = 1; crash <= 4; crash++) {
            // Speed 9 carries the skater to 210 and gives phase 1 with tip 3. The fall on the
            // return adds one to vibeCount.
            step(210, 9);
            assertEquals(1, get("phase"));
            assertEquals(3, get("pendingTip"));
            step(170, -9);
            assertEquals(crash, get("vibeCount"));
            // The first three crashes reset the phase and stay on the ride. The fourth switches to
            // the scores.
            if (crash < 4) {
                assertEquals(0, get("phase"));
                assertSame(halfpipe, Phone.current());
            }
        }
        Phone.waitFor("the scores", () -> Phone.current() instanceof ScoreCanvas);
    }
}
