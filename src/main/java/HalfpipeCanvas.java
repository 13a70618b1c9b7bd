/*
 * Runs a halfpipe game on a full-screen canvas: an angle swings like a pendulum between ramp lips
 * at 0 and 180, goes airborne past them, and digit keys typed while airborne score tricks. run(),
 * rescheduled by callSerially while screenState is 2, moves angle and angularVelocity, counts down
 * the clock and calls updateState. updateState's phase machine starts, lands or fails tricks and
 * picks the sprite from GameResources tables. paint redraws only what changed, and keyPressed just
 * stores a digit or held key for the next tick to consume.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HalfpipeCanvas extends FullCanvas implements GameListener, Runnable {
    /**
     * Images are loaded once here, so enter() can start each new game without loading them again.
     */
    public HalfpipeCanvas() {

        //loading all images
        this.loadImages();
    }
    private int screenState = 0; // 0: press key screen, 1: redraw background,
    // 2: running, 3: finished, 4: fall screen, 5: game over screen
    private long startTime = 0L;
    /**
     * paint redraws the sprite only when angle differs from this, then copies angle into it.
     */
    private int prevAngle = 0;
    /**
     * Ramp position in degrees: 0 and 180 are the lips, values past them mean the figure is in the
     * air, and about 89 is the bottom of the pipe.
     */
    private int angle = 0;
    /**
     * Added to angle each tick; run() caps it at plus or minus 14, and at plus or minus 6 in
     * phases 2 and 3.
     */
    private int angularVelocity = 0;
    /**
     * Previous sprite position, used by paint to erase a 32 by 16 area whose bottom edge is at
     * prevSpriteY.
     */
    private int prevSpriteX = -1000;
    private int prevSpriteY = -1000;
    /**
     * Sign of the pull toward the bottom at the last crossing; a new nonzero pull that differs
     * from it marks one crossing of the middle band.
     */
    private int lastDir = 1;
    /**
     * 1 if angle rose on the last tick, otherwise -1, including when it did not change.
     */
    private int swayDir = 1;
    private int prevSwayDir = 1;
    /**
     * Index into the sprite sheet grid: column spriteFrame % 10 and row spriteFrame / 10, except
     * the wide frames 10 and 23.
     */
    private int spriteFrame = 0;
    private int prevSpriteFrame = 0;
    /**
     * Trick state machine in updateState: 0 riding, 1 crash on the way down, 2 failed trick, 3 to
     * 16 tricks in progress.
     */
    private int phase = 0;
    /**
     * Counts middle crossings; its parity decides which crossings lose one unit of speed.
     */
    private int reversalCount = 0;
    private int spareCount = 0;
    /**
     * Set by keyPressed for any of the push keys and cleared by keyReleased for any key.
     */
    private boolean keyHeld = false;
    private int heldKeyCode = 0;
    /**
     * Key code of the last digit pressed, which equals its character code, so it is compared with
     * '0' to '9'; updateState sets it back to 0 once a trick step uses it.
     */
    private int pendingDigit = 0;
    /**
     * Only these two codes change speed in run(); the other push keys just set keyHeld.
     */
    private static int leftKeyCode = -6;
    private static int rightKeyCode = -7;
    /**
     * Last values drawn by paint; a mismatch with the live value triggers a redraw of just that
     * field.
     */
    private int prevPlayTime = 0;
    /**
     * Starting at -1, which speedBars never reaches from updateState, forces the bars to be drawn
     * on the first running frame.
     */
    private int prevSpeedBars = -1;
    private int speedBars = -1;
    private int prevScore = 0;
    /**
     * Crashes this game; enter() clears it but resetState does not, and the fourth crash ends the
     * game.
     */
    private int vibeCount = 0;
    /**
     * angle clamped to 0..180 for the GameResources lookup tables, with overshoot holding how far
     * angle went past the lip; overshoot is subtracted from spriteY so the figure rises with
     * height.
     */
    private int poseIndex = 0;
    private int overshoot = 0;
    /**
     * Points of the last trick, shown in the floating box near the lip where it landed.
     */
    private int trickPoints = 0;
    /**
     * playTime when the last trick landed; namedLandingTime equals it once drawTrick has shown
     * that trick's name, so each landing is named at most once.
     */
    private int landingTime = -1000;
    private int namedLandingTime = -1000;
    /**
     * 1 to 9 for the last landed trick, used as trickNames[trickId - 1]; 0 means none yet.
     */
    private int trickId = 0;
    /**
     * Seconds left for the current text stage; run() lowers it by each drop in playTime, and a
     * negative value makes drawTrick pick the next stage.
     */
    private int trickTimer = -1000;
    private int trickStage = 0;
    private int headIndex = 0;
    /**
     * Frame counter: in stage 0 it cycles 0 to 9 to time the head swap, in stage 1 it counts down
     * how long a trick name stays up.
     */
    private int blinkCounter = 0;
    private boolean textVisible = false;
    /**
     * Where the point box should be drawn next; boxX and boxY keep where it was last drawn so that
     * area can be erased first.
     */
    private int textX = -1000;
    private int textY = -1000;
    private int boxX = -1000;
    private int boxY = -1000;

    /**
     * Set when a new trick or run starts, so drawScoreBox clears both side strips once.
     */
    private boolean needsRedraw = true;
    /**
     * Set by drawTrick while text or the head is animating, so run() skips its 10 ms sleep.
     */
    private boolean animating = false;
    private Image[] headImages = new Image[2];
    private Image bgImage, hitImage, spritesImage, ripImage;
    /**
     * Indexed by trickId - 1, in the order applyTrick scores them.
     */
    private String[] trickNames = {
        "INDY AIR",
        "KICKFLIP\n  MUTE",
        "FRONTSIDE\n INVERT",
        " FAKIE\n HANGUP",
        "  540",
        "FRONTSIDE\nTAILGRAB",
        "BACKSIDE\nTAILGRAB",
        "BACKSIDE\n  AIR",
        "FRONTSIDE\n   5-0"
    };
    /**
     * Index into GameResources.tipMessages drawn on the fall or game over screen; 0 means no tip,
     * and paint resets it after drawing.
     */
    private int pendingTip = 0;
    private int pendingHint; // hint to be shown next
    private int currentHint; // hint currently shown
    /**
     * Indices match the hint numbers: 1 counts crossings without pushing, 3 repeated tricks, 4
     * idle swing runs; drawTrick zeroes a counter when its hint is shown.
     */
    private int[] counters = new int[5]; // counters deciding which hint to show
    /**
     * Phase numbers passed to the last two recordInput calls, used to spot the same trick twice in
     * a row.
     */
    private int prevInput;
    private int lastInput;
    /**
     * Middle crossings since the last trick was started; more than 7 queues hint 4.
     */
    private int swingsWithoutTrick;

    // x positions of the speed bars

    static int[] xPositions = {33, 41, 49, 57};
    
    /**
     * Each image is fetched from GameResources by file name and cast to Image.
     */
    public final void loadImages() {
        //loading png image files
        this.bgImage = (Image) GameResources.getResource("bg.png");
        this.hitImage = (Image) GameResources.getResource("autsch.png");
        this.spritesImage = (Image) GameResources.getResource("sprites.png");
        this.ripImage = (Image) GameResources.getResource("rip.png");
        this.headImages[0] = (Image) GameResources.getResource("head1.png");
        this.headImages[1] = (Image) GameResources.getResource("head2.png");
    }

    /**
     * Puts the rider back at the left lip at rest for a new run after a fall or at game start.
     * Score, playTime, vibeCount and startTime are left as they are, so a fall costs time but not
     * points.
     */
    private void resetState() {
        angle = 0;
        prevAngle = 0;
        angularVelocity = 0;
        lastDir = 1;
        // Starting at 1 makes the first middle crossing odd and so undamped.
        reversalCount = 1;
        swayDir = 1;
        prevSwayDir = 1;
        // Pose shown before the first tick picks a real frame.
        spriteFrame = 28;
        prevSpriteFrame = 0;
        keyHeld = false;
        heldKeyCode = 0;
        pendingDigit = 0;
        // Off-screen values make the first erase and the first score box land outside the screen.
        prevSpriteX = -1000;
        prevSpriteY = -1000;
        spriteX = -1000;
        spriteY = -1000;
        phase = 0;
        trickPoints = 0;
        landingTime = -1000;
        namedLandingTime = -1000;
        trickId = 0;
        trickTimer = -1000;
        trickStage = 0;
        headIndex = 0;
        blinkCounter = 0;
        textVisible = false;
        // Makes drawScoreBox clear the side strips left by an earlier trick's points.
        needsRedraw = true;
        textX = -1000;
        textY = -1000;
        boxX = -1000;
        boxY = -1000;
        pendingHint = 0;
        currentHint = 0;

        for (int i = 0; i < 5; i++) {
            counters[i] = 0;
        }

        prevInput = 0;
        lastInput = 0;
        swingsWithoutTrick = 0;
    }
    private int spriteX = -1000;
    private int spriteY = -1000;

    /**
     * Resets the whole game and shows the canvas in state 0, the press-a-key screen; the clock
     * does not start until keyPressed sets startTime.
     */
    public final void enter() {
        this.screenState = 0;
        // Shared screen size; paint uses it to reset the clip and drawTrick to center the head.
        GameResources.screenWidth = this.getWidth();
        GameResources.screenHeight = this.getHeight();

        GameResources.display.setCurrent(this);
        this.repaint();
        resetState();

        // prevPlayTime starts at 120 like the clock, so the clock redraws only when it changes.
        GameResources.score = 0;
        prevScore = 0;
        GameResources.playTime = 120;
        prevPlayTime = 120;
        prevSpeedBars = -1;
        speedBars = -1;
        vibeCount = 0;
        poseIndex = 0;
        overshoot = 0;
        pendingTip = 0;
    }

    /**
     * Leaving state 2 makes run() stop rescheduling itself after its current tick.
     */
    public final void exit() {
        screenState = 3;
    }

    public final String getScreenName() {
        return "Halfpipe";
    }

    /**
     * States 0, 1, 4 and 5 paint a full image; states 2 and 3 repaint only changed parts over what
     * is already on screen, so state 1 must draw the background once before the game moves to 2.
     */
    protected final void paint(Graphics g) {
        // Shared layout: score at x 0 and clock at x 67, both on row y 57.
        int colX = 0, row1Y = 57, col2X = 67;
        switch (screenState) {
            case 0:

                g.setColor(0);
                //drawing background image with dialog
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameResources.drawText(GameResources.pad5(GameResources.score), g, colX, row1Y);
                GameResources.drawText(GameResources.formatTime(), g, col2X, row1Y);
                GameResources.drawText("PRESS ANY KEY", g, 12, 13);
                return;

            case 1:
                g.setColor(0);
                //drawing background image with dialog
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameResources.drawText(GameResources.pad5(GameResources.score), g, colX, row1Y);
                GameResources.drawText(GameResources.formatTime(), g, col2X, row1Y);
                // After one full background, later frames only patch it.
                screenState = 2;
                return;

            case 2:
            case 3:
                g.setColor(0);
                // Erase by redrawing the background inside the old sprite's box, then draw the new
                // frame clipped to its own box.
                if (angle != prevAngle) {
                    g.setClip(prevSpriteX, prevSpriteY - 16, 32, 16);
                    g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // prevSpriteFrame is stored before frames 8 and 9 are mapped to 14 and 1; the
                    // mapping changes the field itself, and updateState sets it again on the next
                    // tick.
                    prevSpriteFrame = spriteFrame;
                    prevSpriteX = spriteX;
                    prevSpriteY = spriteY;
                    if (spriteFrame == 8) {
                        spriteFrame = 14;
                    }

                    if (spriteFrame == 9) {
                        spriteFrame = 1;
                    }

                    // Frames 10 and 23 are 32 pixels wide and come from fixed offsets in the
                    // sheet's bottom row rather than from the 16-pixel grid. The sheet's bottom edge
                    // sits at spriteY.
                    if (spriteFrame == 10 || spriteFrame == 23) {
                        g.setClip(spriteX, spriteY - 16, 32, 16);
                        if (spriteFrame == 10) {
                            g.drawImage(this.spritesImage, spriteX - 144 - 16, spriteY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(this.spritesImage, spriteX - 512 - 16, spriteY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    } else {
                        // Grid frame: frame 25, for example, is column 5 and row 2, so the sheet
                        // is shifted 80 left and its bottom placed 16 below spriteY, which puts
                        // that cell in the 16 by 16 clip ending at spriteY.
                        g.setClip(spriteX, spriteY - 16, 16, 16);
                        g.drawImage(this.spritesImage, spriteX - spriteFrame % 10 * 16, spriteY + 48 - 16 * (spriteFrame / 10), Graphics.BOTTOM | Graphics.LEFT);
                    }

                    // The clip must be reset, or the clock, score and text drawn next would be cut
                    // to the sprite box.
                    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                    prevAngle = angle;
                }
                if (prevPlayTime != GameResources.playTime) {
                    GameResources.drawText(GameResources.formatTime(), g, col2X, row1Y);
                    prevPlayTime = GameResources.playTime;
                }
                if (prevScore != GameResources.score) {
                    GameResources.drawText(GameResources.pad5(GameResources.score), g, colX, row1Y);
                    prevScore = GameResources.score;
                }
                if (prevSpeedBars != speedBars) {
                    prevSpeedBars = speedBars;
                    drawSpeedBars(g);
                }
                // These two run every frame because their text changes on timers, not on angle.
                drawTrick(g);
                drawScoreBox(g);
                return;
            case 4:
                g.setColor(0);
                // Fall screen: drawn once; switching to state 1 makes the next paint restore the
                // play field after updateState's 3 second pause and reset.
                g.drawImage(this.hitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (pendingTip != 0) {
                    GameResources.drawText(GameResources.tipMessages[pendingTip], g, -1, 0);
                    pendingTip = 0;
                }
                screenState = 1;
                return;
            case 5:
                g.setColor(0);
                // Game over screen stays in state 5; run() stops rescheduling and updateState
                // switches to the Score screen after its pause.
                g.drawImage(this.ripImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (pendingTip != 0) {
                    GameResources.drawText(GameResources.tipMessages[pendingTip], g, -1, 0);
                    pendingTip = 0;
                }
        }


    }

    /**
     * The point box floats upward: applyTrick sets textY to 12 and run() lowers it by 2 per tick,
     * so it is drawn at 12, 10, down to -10, where the 8 pixel high box is fully off screen, and
     * not drawn again after that.
     */
    protected final void drawScoreBox(Graphics g) {
        if (needsRedraw) {
            //clearing the areas at both sides of the screen
            g.setColor(0xFFFFFF);
            // Strips 13 wide at the left edge and at x 88, matching where applyTrick puts textX.
            g.fillRect(0, 0, 13, 20);
            g.fillRect(13 + 75, 0, 13, 20);
            needsRedraw = false;
        }

        if (textY != boxY && textY > -11) {
            g.setColor(0xFFFFFF);
            g.fillRect(boxX, boxY, 13, 8);
            g.setColor(0);
            // The assignments inside the call record this position as the box to erase next time.
            GameResources.drawText(Integer.toString(trickPoints), g, boxX = textX, boxY = textY);
        }
    }

    /**
     * Runs every running frame and alternates two timed text stages in the top area: a queued hint
     * with the blinking head for 1 second, or a 3 second stage that names a newly landed trick.
     */
    protected final void drawTrick(Graphics g) {

        animating = false;
        /*
         * Text stage:
         *  stage 0: showing a hint
         *  stage 1: showing the names of performed tricks
         */
        if (trickTimer < 0) {
            // Stage change: wipe the text area and the head area below it before choosing the next
            // stage.
            blinkCounter = 0;
            textVisible = false;
            g.setColor(0xFFFFFF);
            g.fillRect(13, 0, 74, 29);
            g.fillRect(36, 29, 26, 16);

            // a pending hint is shown in stage 0, otherwise switch to stage 1
            if (pendingHint != 0) {
                // Showing a hint restarts the counter that queued it, so it must build up again
                // before the hint repeats.
                counters[pendingHint] = 0;
                currentHint = pendingHint;
                pendingHint = 0;
                trickStage = 0;
                trickTimer = 1;
                headIndex = 0;
            } else {
                trickStage = 1;
                trickTimer = 3;
            }
        }

        switch (trickStage) {

            // stage 0: show the hint and animate the head
            case 0:
                g.setColor(0);
                GameResources.drawText(GameResources.hintMessages[currentHint], g, 13, 0);
                // Head swaps every 10 frames, drawn while blinkCounter is 0.
                if (++blinkCounter >= 10) {
                    blinkCounter = 0;
                }

                animating = true;

                if (blinkCounter == 0) {
                    headIndex = headIndex == 0 ? 1 : 0;
                    g.drawImage(headImages[headIndex], GameResources.screenWidth / 2, 15, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 1:
                // Counts down in frames, refilled to 20 each frame the name is drawn.
                blinkCounter--;

                if (textVisible && blinkCounter <= 0) {
                    textVisible = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(13, 0, 74, 29);
                } else if ((!textVisible && landingTime - GameResources.playTime <= 1 &&
                        trickId > 0 &&
                        namedLandingTime != landingTime) ||
                        (textVisible && blinkCounter > 0)) {
                    /*
                     * no text, trick was performed recently and not shown yet
                     * OR text is visible and timeout is not over
                     */
                    namedLandingTime = landingTime;
                    blinkCounter = 20;
                    g.setColor(0);
                    textVisible = true;
                    GameResources.drawText(trickNames[trickId - 1], g, 25, 6);
                    animating = true;
                }

                g.setColor(0);
        }
    }

    /**
     * Bar i is filled black, 6 by 4 at y 58, when speedBars exceeds i, otherwise cleared with a 7
     * by 5 white rect at y 57. speedBars is |angularVelocity| * 9 / 28, so speeds 4, 7, 10 and 13
     * light 1, 2, 3 and 4 bars.
     */
    protected final void drawSpeedBars(Graphics g) {
        int o1Y = 57, offHeight = 5, o2Y = o1Y + 1, onHeight = offHeight-1,
                offFillX = 0, offFillWidth = 7, onFillX = 0, onFillWidth = 6;

        //bars show the current speed level
        if (speedBars > 0) {
            g.setColor(0);
            g.fillRect(xPositions[0] + onFillX, o2Y, onFillWidth, onHeight);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(xPositions[0] + offFillX, o1Y, offFillWidth, offHeight);
        }

        if (speedBars > 1) {
            g.setColor(0);
            g.fillRect(xPositions[1] + onFillX, o2Y, onFillWidth, onHeight);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(xPositions[1] + offFillX, o1Y, offFillWidth, offHeight);
        }

        if (speedBars > 2) {
            g.setColor(0);
            g.fillRect(xPositions[2] + onFillX, o2Y, onFillWidth, onHeight);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(xPositions[2] + offFillX, o1Y, offFillWidth, offHeight);
        }

        if (speedBars > 3) {
            g.setColor(0);
            g.fillRect(xPositions[3] + onFillX, o2Y, onFillWidth, onHeight);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(xPositions[3] + offFillX, o1Y, offFillWidth, offHeight);
        }

        g.setColor(0);
    }

    /**
     * Scores a landed trick: picks its points by id, adds them to the shared score, stamps the
     * landing time for drawTrick and starts the floating point box.
     */
    private void applyTrick(int trickId) {
        this.trickId = trickId;
        switch (this.trickId) {
            case 1:
                trickPoints = 5;
                break;
            case 2:
                trickPoints = 20;
                break;

            case 3:
                trickPoints = 30;
                break;

            case 4:
                trickPoints = 40;
                break;

            case 5:
                trickPoints = 99;
                break;

            case 6:
                trickPoints = 50;
                break;

            case 7:
                trickPoints = 55;
                break;

            case 8:
                trickPoints = 7;
                break;

            case 9:
                trickPoints = 75;
                break;
        }

        // landingTime holds playTime at landing. drawTrick names the trick if it landed within
        // about a second and has not been named yet.
        landingTime = GameResources.playTime;
        GameResources.score += trickPoints;

        textY = 12;
        // Past the middle the box goes on the left edge, otherwise at the right edge, 13 pixels in
        // from the screen width.
        if (angle > 90) {
            textX = 1;
        } else {
            textX = GameResources.screenWidth - 13;
        }
        needsRedraw = true;
    }

    /**
     * One game tick on the display's serial queue: only state 2 moves physics, but every call
     * repaints synchronously with serviceRepaints, so paint's state changes, for example 1 to 2,
     * happen before the reschedule check at the end.
     */
    public final void run() {
        if (screenState == 2) {
            //recompute useful time
            int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
            int oldAngle = angle;
            // The pull is chosen from the clamped angle, so in the air past a lip it matches the
            // pull at that lip and keeps working as gravity.
            int clampedAngle = angle;
            if (clampedAngle < 0) {
                clampedAngle = 0;
            }

            if (clampedAngle > 180) {
                clampedAngle = 180;
            }

            int newDir;
            // Pull toward the bottom: +1 at 86 or below, -1 at 92 or above, none from 87 to 91.
            // Starting from rest at 0, speed grows by 1 per tick until angle passes 92.
            if (clampedAngle <= 86) {
                newDir = 1;
            } else if (clampedAngle >= 92) {
                newDir = -1;
            } else {
                newDir = 0;
            }

            angle += angularVelocity + newDir;
            angularVelocity += newDir;
            // A new nonzero pull opposite lastDir means the rider just crossed the middle band;
            // pushes and damping are only applied then.
            if (lastDir != newDir && newDir != 0) {
                // reversalCount is 1 after resetState, so the first reversal has odd parity and is
                // not damped. From then on, every second reversal is damped.
                int parity = reversalCount % 2;

                // too many swings without a trick
                swingsWithoutTrick++;
                if (swingsWithoutTrick > 7) {
                    swingsWithoutTrick = 0;
                    counters[4]++;
                    if (counters[4] > 0) {
                        pendingHint = 4;
                    }
                }

                // every second change of direction slows down
                if (parity == 0) {
                    // lastDir still has the old pull, which has the same sign as the current
                    // speed, so this takes one unit off it.
                    angularVelocity -= lastDir;
                }

                // pushing with the side keys speeds up the swing
                if (keyHeld) {
                    // The left key adds 2 and the right key subtracts 2, and either scores a point
                    // only when the crossing's old pull was in the matching direction.
                    if (heldKeyCode == leftKeyCode) {
                        angularVelocity += 2;
                        if (lastDir > 0) {
                            GameResources.score++;
                        }
                    }

                    if (heldKeyCode == rightKeyCode) {
                        angularVelocity -= 2;
                        if (lastDir < 0) {
                            GameResources.score++;
                        }
                    }

                    // Any push key, even one that adds no speed, counts as pushing for the hint
                    // counter.
                    counters[1] = 0;
                } else {
                    counters[1]++;
                    if (counters[1] > 4) {
                        pendingHint = 1;
                    }
                }

                lastDir = newDir;
                reversalCount++;
            }

            // The caps bound speed and so the air height; 14 is also the top of the speed bar
            // scale.
            if (angularVelocity < -14) {
                angularVelocity = -14;
            }

            if (angularVelocity > 14) {
                angularVelocity = 14;
            }

            if (phase == 2 || phase == 3) {
                if (angularVelocity < -6) {
                    angularVelocity = -6;
                }

                if (angularVelocity > 6) {
                    angularVelocity = 6;
                }
            }

            prevSwayDir = swayDir;
            swayDir = angle - oldAngle > 0 ? 1 : -1;
            // Subtracting the old playTime and adding the new lowers trickTimer by the seconds
            // that passed: 3 at playTime 100 becomes 2 at 99.
            trickTimer -= GameResources.playTime;
            GameResources.playTime = 120 - elapsedSeconds;
            trickTimer += GameResources.playTime;
            // -1000 means no box is floating; from 12, steps of 2 reach exactly -1000 and stop
            // there.
            if (this.textY > -1000) {
                this.textY -= 2;
            }

            this.updateState();
        }

        this.repaint();
        this.serviceRepaints();

        try {
            // Without the sleep the loop runs as fast as the display queue allows, which keeps
            // hint and name animations moving.
            if (!animating) {
                Thread.sleep(10L);
            }
        } catch (InterruptedException ex) {
        }

        // Any other state ends the loop; keyPressed starts it again from state 0.
        if (screenState == 2) {
            GameResources.display.callSerially(this);
        }
    }

    /**
     * Called with the new phase each time a trick is started; prevInput is what was started the
     * time before.
     */
    protected final void recordInput(int trickPhase) {
        prevInput = lastInput;
        lastInput = trickPhase;

        // The same trick twice in a row bumps counters[3], and more than 4 such repeats queue hint
        // 3. Starting any trick clears swingsWithoutTrick.
        if (lastInput == prevInput) {
            counters[3]++;
            if (counters[3] > 4) {
                pendingHint = 3;
            }
        }
        swingsWithoutTrick = 0;
    }

    /**
     * Runs after each physics step: derives the lookup pose, ends the game on time out, handles a
     * stall at the bottom, advances the trick phase machine, then sets sprite frame, position and
     * speed bar count for paint.
     */
    protected final void updateState() {
        overshoot = 0;
        poseIndex = angle;

        if (poseIndex < 0) {
            overshoot = -poseIndex;
            poseIndex = 0;
        }
        if (poseIndex > 180) {
            overshoot = poseIndex - 180;
            poseIndex = 180;
        }
        // At 0 seconds control goes to the Score screen and state 3 stops run().
        if (GameResources.playTime <= 0) {
            screenState = 3;
            GameResources.screens.switchTo("Score");
            return;
        }

        // Resting at the bottom, speed under 3 within 1 degree of 90, counts as a fall with tip 4
        // but does not use up one of the crashes counted by vibeCount.
        if (Math.abs(angularVelocity) < 3 && Math.abs(angle - 90) < 2) {
            pendingTip = 4;
            screenState = 4;
            angularVelocity = 0;
            angle = 90;
            // Shows the fall screen now, since the sleep below blocks this tick for 3 seconds.
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException ex) {
            }

            resetState();
        }

        switch (phase) {
            case 0:
                // More than 25 degrees past a lip with no trick digit 1 to 9 pending means too
                // high: tip 3 and a crash. With a digit pending nothing happens here; the trick
                // starts once angle is back in the 5 to 25 band.
                if (angle > 205 || angle < -25) {
                    if (pendingDigit < '1' || pendingDigit > '9') {
                        pendingTip = 3;
                        phase = 1;
                    }
                } else if (angle > 180 || angle < 0) {
                    // Trick start zone, more than 5 degrees past a lip: each digit picks the first
                    // phase of its trick and clears the digit. A digit pressed earlier in the air
                    // waits here until the rider gets this far.
                    if (angle > 185 || angle < -5) {
                        if (pendingDigit == '1') {
                            pendingDigit = 0;
                            phase = 3;
                            recordInput(3);
                        }
                        else if (pendingDigit == '2') {
                            pendingDigit = 0;
                            // Digits 2 and 7 fail with tips 7 and 12 when the speed is under 5.
                            if (Math.abs(angularVelocity) < 5) {
                                pendingTip = 7;
                                phase = 2;
                            }
                            else {
                                phase = 4;
                                recordInput(4);
                            }
                        }else if (pendingDigit == '3') {
                            pendingDigit = 0;
                            phase = 5;
                            recordInput(5);
                        }
                        else if (pendingDigit == '4') {
                            pendingDigit = 0;
                            phase = 6;
                            recordInput(6);
                        }else if (pendingDigit == '5') {
                            pendingDigit = 0;
                            phase = 7;
                            recordInput(7);
                        }else if (pendingDigit == '6') {
                            pendingDigit = 0;
                            phase = 10;
                            recordInput(10);
                        }
                        else if (pendingDigit == '7') {
                            pendingDigit = 0;
                            if (Math.abs(angularVelocity) < 5) {
                                pendingTip = 12;
                                phase = 2;
                            }
                            else {
                                phase = 12;
                                recordInput(12);
                            }
                        } else if (pendingDigit == '8') {
                            pendingDigit = 0;
                            phase = 14;
                            recordInput(14);
                        } else {
                            if (pendingDigit == '9') {
                                pendingDigit = 0;
                                phase = 15;
                                recordInput(15);
                            }
                        }
                    }
                    else if (Math.abs(angularVelocity) > 6 && pendingDigit == '3') {
                        pendingDigit = 0;
                        pendingTip = 1;
                        phase = 2;
                    }
                    else if (Math.abs(angularVelocity) > 5 && pendingDigit == '4') {
                        pendingDigit = 0;
                        pendingTip = 2;
                        phase = 2;
                    }
                    else if (Math.abs(angularVelocity) > 7 && pendingDigit == '9') {
                        pendingDigit = 0;
                        pendingTip = 13;
                        phase = 2;
                    }
                }
                break;
            case 1:
                // A crash happens once angle is inside one half and still moving toward that
                // half's lip: above 90 and rising, or below 90 and falling.
                if (swayDir > 0 && angle > 90 && angle < 180 ||
                        swayDir < 0 && angle < 90 && angle > 0) {
                    vibeCount++;
                    try {
                            // Vibration failures throw IllegalStateException, which is ignored so
                            // the crash still goes on.
                            DeviceControl.startVibra(50, 500L);
                    } catch (IllegalStateException ex) {
                    }
                    // The fourth crash of a game ends it on the game over screen; earlier ones
                    // show the fall screen and restart the run.
                    if (vibeCount > 3) {
                                screenState = 5;
                                this.repaint();
                                this.serviceRepaints();

                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException ex) {
                                }

                                GameResources.screens.switchTo("Score");
                            } else {
                                screenState = 4;
                                angularVelocity = 0;
                                angle = 90;
                                this.repaint();
                                this.serviceRepaints();
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException ex) {
                                }

                                resetState();
                            }

                            // From the second crash on, hint 2 is queued.
                            if (vibeCount > 1) {
                                pendingHint = 2;
                            }
                }
                break;
            case 2:
                // A failed trick turns into a crash as soon as angle is back inside the ramp on
                // either side of 90.
                if (angle > 90 && angle < 185 ||
                        angle > -5 && angle < 90) {
                    phase = 1;
                }
                break;
            case 3:
                // Single-digit tricks land once angle is back within 5 degrees of the lips; the
                // pose stays until then.
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(1);
                }
                break;
            case 4:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(2);
                }
                break;
            case 5:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    // Trick 3 recorded
                    applyTrick(3);
                }
                break;
            case 6:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    // Trick 4 recorded
                    applyTrick(4);
                }
                break;
            case 7:
                // Trick 5 needs the sequence 5, 4, 0 while airborne: a wrong digit gives tip 5 and
                // a failed trick, landing before the sequence is done gives tip 6 and a crash.
                if (pendingDigit == '4') {
                    pendingDigit = 0;
                    phase = 8;
                } else {
                    if (pendingDigit != 0) {
                        pendingDigit = 0;
                        pendingTip = 5;
                        phase = 2;
                    }
                    else if (angle <= 185 && angle >= -5) {
                        pendingTip = 6;
                        phase = 1;
                    }
                }
                break;
            case 8:
                // Last step of trick 5; phase 9 then waits for the landing.
                if (pendingDigit == '0') {
                    pendingDigit = 0;
                    phase = 9;
                } else {
                    if (pendingDigit != 0) {
                        pendingDigit = 0;
                        pendingTip = 5;
                        phase = 2;
                    }
                    else if (angle <= 185 && angle >= -5) {
                        pendingTip = 6;
                        phase = 1;
                    }
                }
                break;
            case 9:
                // Trick 5 recorded
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(5);
                }
                break;
            case 10:
                // Trick 6 is digit 6 pressed twice; tips 8 and 9 mark a wrong digit or an early
                // landing.
                if (pendingDigit == '6') {
                    pendingDigit = 0;
                    phase = 11;
                } else {
                    if (pendingDigit != 0) {
                        pendingDigit = 0;
                        pendingTip = 8;
                        phase = 2;
                    }
                    else if (angle <= 185 && angle >= -5) {
                        pendingTip = 9;
                        phase = 1;
                    }
                }
                break;
            // Trick 6 recorded
            case 11:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(6);
                }
                break;
            case 12:
                // Trick 7 is digit 7 twice, with tips 10 and 11 for a wrong digit or an early
                // landing.
                if (pendingDigit == '7') {
                    pendingDigit = 0;
                    phase = 13;
                } else {
                    if (pendingDigit != 0) {
                        pendingDigit = 0;
                        pendingTip = 10;
                        phase = 2;
                    }
                    else if (angle <= 185 && angle >= -5) {
                        pendingTip = 11;
                        phase = 1;
                    }
                }
                break;
            // Trick 7 recorded
            case 13:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(7);
                }
                break;
            case 14:
                // Trick 8 recorded
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(8);
                }
                break;
            case 15:
                // Trick 9 is 9 then 0, with tips 14 and 15 for a wrong digit or an early landing.
                if (pendingDigit == '0') {
                    pendingDigit = 0;
                    phase = 16;
                } else {
                    if (pendingDigit != 0) {
                        pendingDigit = 0;
                        pendingTip = 14;
                        phase = 2;
                    }
                    else if (angle <= 185 && angle >= -5) {
                        pendingTip = 15;
                        phase = 1;
                    }
                }
                break;
            // Trick 9 recorded
            case 16:
                if (angle <= 185 && angle >= -5) {
                    phase = 0;
                    applyTrick(9);
                }
                break;
        }

        // Picks the sprite for the phase just set. Columns 0 and 1 of the pose tables are for the
        // right and left side, and poseIndex runs 0 to 180, so the tables need at least 181 rows.
        switch (phase) {
            case 0:
            case 10:
            case 12:
                // Normal riding uses the direction of motion; the trick poses below use which side
                // of the middle the rider is on.
                if (swayDir > 0) {
                    spriteFrame = GameResources.poseFrames[poseIndex][0];
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
                } else {
                    spriteFrame = GameResources.poseFrames[poseIndex][1];
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
                }
                break;
            case 1:
                if (angle < 90) {
                    spriteFrame = GameResources.poseFrames[poseIndex][2];
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][2][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][2][1] - overshoot;
                } else {
                    spriteFrame = GameResources.poseFrames[poseIndex][3];
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][3][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][3][1] - overshoot;
                }
                break;
            case 2:
                if (angle > 90) {
                    // The wide fall frames: x is shifted by a fixed amount instead of the table
                    // offset because they are 32 pixels wide.
                    spriteFrame = 10;
                    spriteX = GameResources.rampX[poseIndex] - 10;
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
                } else {
                    spriteFrame = 23;
                    spriteX = GameResources.rampX[poseIndex] - 17;
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
                }
                break;
            case 3:
            case 14:
                if (angle > 90) {
                    spriteFrame = 11;
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
                } else {
                    spriteFrame = 24;
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
                }
                break;
            case 4:
                if (angle > 90) {
                    spriteFrame = 12;
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
                } else {
                    spriteFrame = 25;
                    spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                    spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
                }
                break;
            case 5:
                if (angle > 90) {
                    // These tricks use fixed screen positions next to each lip, not the ramp
                    // tables, so overshoot does not lift them.
                    spriteFrame = 33;
                    spriteX = 4;
                    spriteY = 29;
                } else {
                    spriteFrame = 32;
                    spriteX = 82;
                    spriteY = 29;
                }
                break;
            case 6:
            case 15:
                if (angle > 90) {
                    spriteFrame = 9;
                    spriteX = 3;
                    spriteY = 32;
                } else {
                    spriteFrame = 8;
                    spriteX = 82;
                    spriteY = 32;
                }
                break;
            case 7:
            case 9:
            if (angle > 90) {
                spriteFrame = 36;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
            } else {
                spriteFrame = 37;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
            }
            break;
        case 8:
        case 11:
        case 13:
            if (angle > 90) {
                spriteFrame = 38;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1] - overshoot;
            } else {
                spriteFrame = 39;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1] - overshoot;
            }
            break;
        case 16:
            // Phase 16 uses the table position without subtracting overshoot.
            if (angle > 90) {
                spriteFrame = 31;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][0][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][0][1];
            } else {
                spriteFrame = 28;
                spriteX = GameResources.rampX[poseIndex] + GameResources.poseOffsets[poseIndex][1][0];
                spriteY = GameResources.rampY[poseIndex] + GameResources.poseOffsets[poseIndex][1][1];
            }
            break;
    }

    // Integer scale from 0 to 14 onto 0 to 4 bars: 13 gives 117 / 28 = 4, 12 gives 108 / 28 = 3.
    speedBars = Math.abs(angularVelocity) * 9 / 28;
            }

            /**
             * Any key release clears the push, even if a different key is still down.
             */
            protected final void keyReleased(int keyCode) {
        this.keyHeld = false;
        this.heldKeyCode = 0;
            }

            protected final void keyPressed(int keyCode) {
        // The first key starts the clock and the tick loop; the state goes to 1 so the next paint
        // draws the full play field.
        if (screenState == 0) {
            screenState = 1;
            startTime = System.currentTimeMillis();
            GameResources.display.callSerially(this);
        } else if (screenState >= 2) {
            switch (keyCode) {
                case Canvas.KEY_STAR:
                    screenState = 3;
                    GameResources.screens.switchTo("Score");
                    break;

                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                case Canvas.KEY_NUM0:
                    // A newer digit replaces one not used yet, so only the last digit before
                    // updateState runs counts.
                    pendingDigit = keyCode;
                    break;

                case -1:
                case -4:
                case -7:
                case -6:
                case -62:
                case -61:
                    // All these codes count as pushing, but run() changes speed only for
                    // leftKeyCode and rightKeyCode.
                    this.keyHeld = true;
                    this.heldKeyCode = keyCode;
                    break;
                }
            }
    }

}
