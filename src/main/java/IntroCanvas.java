/*
 * Shows the intro picture, then a timed loading screen whose percentage climbs from 0 to 100, and
 * can page through help text before moving to the name entry screen. paint draws according to
 * stage, and keyPressed moves between stages. run is scheduled through Display.callSerially and
 * re-queues itself on each pass, advancing the counter. It switches to the Name screen once
 * loading is done and ready is set. Clearing ready with the 4 key holds the loop at 100% until the
 * last help page is passed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends FullCanvas implements GameListener, Runnable {
    private Image introImage;
    private Image loadingImage;
    /**
     * 0 is the intro image, 1 the loading image plus percentage, 2 the percentage only, 3 a full
     * help page and 4 the help percentage only. paint itself moves 1 to 2 and 3 to 4, so each
     * background is drawn only on the first paint.
     */
    private int stage = 0;
    private int percentX;
    private int percentY;
    private int hintPercentX;
    private int hintPercentY;
    private int progress = 0;
    private int loadStep = 0;
    /**
     * The switch to the name screen needs both done (counter finished) and ready (help pages not
     * opened, or read to the end).
     */
    private boolean ready = true;
    private boolean done = false;
    private int hintIndex = 0;
    private int hintCount;
    private String[] hints;
    private String currentHint;

    public IntroCanvas() {
        String[] pages = new String[5];
        pages[0] = "To speed-up use  \nleft/ right. Use\nkeys 1-9 for\ntricks. Multi-key\ntricks are hard \nto do and bring\nmore points.\n[ANY KEY]";
        pages[1] = "Adjust your speed\ncarefully.       \n \n" +
                   "KEY TRICKNAME\n" +
                   "-----------------\n" +
                   "1   Indy Air\n" +
                   "2   Kickflip Mute\n" +
                   "[ANY KEY]";
        pages[2] = "3 Frontside Inv.\n" +
                   "4 Fakie Hang-Up\n" +
                   "5 540\n" +
                   "6 F-side Tailgrab\n" +
                   "7 B-side Tailgrab\n" +
                   "8 Backside Air\n" +
                   "9 Frontside 5-0\n" +
                   "[ANY KEY]";
        pages[3] = "HINTS\n" +
                   "-----------------\n" +
                   "1,8 easy tricks.\n" +
                   "2   high speed\n" +
                   "3,4 low speed\n" +
                   "5 sequence 5-4-0\n" +
                   "6 sequence 6-6\n" +
                   "[ANY KEY]";
        pages[4] = "7 sequence 7-7\n" +
                   "9 sequence 9-0\n " +
                   "\nWait until 100%\nis reached.";
        this.percentX = 9;
        this.percentY = 32;
        this.hintPercentX = 76;
        this.hintPercentY = 56;
        this.hintCount = 5;
        this.hints = pages;
        loadImages();
    }

    public final void loadImages() {
        this.stage = 0;
        this.introImage = (Image) GameResources.getResource("intro.png");
        this.loadingImage = (Image) GameResources.getResource("loading.png");
    }

    public final void enter() {
        // Called each time the screen manager shows the intro, so all loading and help state is
        // reset here, and the images are fetched again after being released.
        loadImages();
        this.stage = 0;
        // The shared screen size is first set here, and drawText's clip reset depends on it.
        GameResources.screenWidth = getWidth();
        GameResources.screenHeight = getHeight();
        GameResources.display.setCurrent(this);
        this.loadStep = 0;
        this.hintIndex = 0;
        this.currentHint = this.hints[this.hintIndex];
        this.ready = true;
        this.done = false;
        repaint();
        serviceRepaints();
        new Sound((byte[]) GameResources.getResource("fanfare"), 1).play(1);
    }

    public final void exit() {
    }

    public final String getScreenName() {
        return "Intro";
    }

    protected final void paint(Graphics g) {
        switch (this.stage) {
            case 0:
                g.setColor(0);
                g.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                g.setColor(0);
                g.drawImage(this.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameResources.drawText(GameResources.pad3(this.progress) + "%", g, this.percentX, this.percentY);
                this.stage = 2;
                return;
            case 2:
                GameResources.drawText(GameResources.pad3(this.progress) + "%", g, this.percentX, this.percentY);

                return;
            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                g.setColor(0);
                // Starting at x -1 makes drawText clip the leftmost pixel column of each line.
                GameResources.drawText(this.currentHint, g, -1, 0);
                GameResources.drawText(GameResources.pad3(this.progress) + "%", g, this.hintPercentX, this.hintPercentY);
                this.stage = 4;
                return;
            case 4:
                GameResources.drawText(GameResources.pad3(this.progress) + "%", g, this.hintPercentX, this.hintPercentY);
                return;
        }
    }

    public final void run() {
        if (this.ready && this.done) {
            GameResources.screens.switchTo("Name");
            return;
        }
        if (this.loadStep < 40) {
            // The counter runs 40 steps with a short sleep each; for example, loadStep 10 shows
            // 25%.
            this.progress = this.loadStep * 100 / 40;
            repaint();
            serviceRepaints();
            try {Thread.sleep(5L);} catch (InterruptedException e) {}
            this.loadStep++;
        } else {
            this.progress = 100;
            repaint();
            serviceRepaints();
            this.loadingImage = null;
            // Once done, later passes keep repainting 100% and re-queuing themselves until ready
            // is true.
            this.done = true;
        }
        // Re-queuing keeps the loop going one step per event-thread pass; only the switch above
        // stops it.
        GameResources.display.callSerially(this);
    }

    protected final void keyPressed(int key) {
        // The 4 key is honoured only on the loading screen. Clearing ready holds the screen switch
        // until the hint pages are read.
        if (key == Canvas.KEY_NUM4 && (this.stage == 1 || this.stage == 2)) {
            this.ready = false;
            this.stage = 3;
        } else if (this.stage == 3 || this.stage == 4) {
            // Any key turns the page. Pressing past the last page keeps that page shown and sets
            // ready, so the next run pass leaves for the name screen.
            this.hintIndex++;
            if (this.hintIndex >= this.hintCount) {
                this.ready = true;
                this.hintIndex = this.hintCount - 1;
            }
            this.currentHint = this.hints[this.hintIndex];
            this.stage = 3;
        } else if (this.stage == 0) {
            // Any key on the intro image starts the loading loop. The image is dropped because
            // stage 0 is not shown again until enter reloads it.
            this.stage = 1;
            this.introImage = null;
            GameResources.display.callSerially(this);
        }
    }
}
