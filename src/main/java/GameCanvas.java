/*
 * Runs the game's title shell around the board canvas. A background thread waits for this canvas
 * to be shown and loads board resources while paint draws the logo and a progress bar. It then
 * loops: splash, then the logo with a blinking prompt and the score boards until a key is pressed
 * or the menu starts a game, then the game, then the score board for the level played. Key presses
 * wake waiting code through keyLock, and soft keys open an options menu. Pause state from
 * hideNotify and showNotify blocks those waits on the canvas monitor. The static progress helpers
 * reach the canvas through instance, so they need the constructor to have run first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * The run loop stops when it finds this null, and the Exit Game choice sets it so.
     */
    Thread thread;

    /**
     * Set by the constructor; the static progress methods repaint through it.
     */
    static GameCanvas instance;
    Image logoImg;
    Image splashImg;

    Image promptImg;
    /**
     * Zero means loading: paint draws the logo and progress bar, and soft keys are not treated as
     * menu keys. The run method sets it to 1 once resources and the menu are ready.
     */
    int state = 0;

    Start midlet;

    BoardCanvas boardCanvas;

    boolean startRequested;

    private static final String HELP_TEXT =
            "\nKeep Furry Friends happy and collect points by tickling them. Furry Friends near the one that was tickled get jealous of him and become sad. You can see each Furry's mood from their face. The creatures will also become sad if they are not tickled, so your challenge is to balance carefully the attention given to each creature.\n\nThe Furry Friends are arranged in a 3 x 3 formation similar to a number keypad. To tickle a Furry Friend, simply press a button on the keypad that corresponds to the creature's location on screen. For example, if you want to tickle a furry friend in the upper right corner you need to press 3.\n\nUseful tip: The game progresses in turns, so there is no hurry.";
    private static String aboutText;

    /**
     * Screen shown again when the menu or a dialog closes; showMenu, askHighScoreName and showHelp
     * overwrite it.
     */
    Displayable prevScreen;

    final Command okCommand;
    final Command cancelCommand;

    public static boolean soundOn = true;
    public static boolean vibraOn = true;

    private List menu;

    private Image currImg;
    /**
     * Top edge of currImg; zero or negative while a tall image scrolls, positive when a short one
     * is centered.
     */
    private int currImgY;
    private boolean promptVisible;

    /**
     * Bar geometry is computed in run once the canvas size is known.
     */
    private static int progressX;
    private static int progressY;
    private static int progressW;
    private static int progressH;
    private static int progress = 0;
    /**
     * Starts at 1 so the division in paint has a divisor before setMaxProgress is called.
     */
    private static int progressMax = 1;

    private Object keyLock = new Object();
    /**
     * Zero means no key arrived since waitForKey began its wait.
     */
    protected int lastKey;
    private boolean paused;
    private Object scoreLock = new Object();

    /**
     * instance and midlet are assigned before the board canvas is built and the thread started, so
     * run finds them set.
     */
    public GameCanvas(Start m) throws IOException {
        okCommand = new Command("OK", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 0);

        instance = this;
        midlet = m;
        // Static, so each construction replaces it.
        aboutText = m.getAppProperty("MIDlet-Name") + " " +
                m.getAppProperty("MIDlet-Version") +
                "\nCopyright 2002\n" + "Example Games Inc.";

        // Logo shown behind the progress bar
        logoImg = GameUtils.loadImage("logo");

        boardCanvas = new BoardCanvas(this);

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Menu selections act by list position; any other command, which is OK or Cancel, just returns
     * to prevScreen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = menu.getSelectedIndex();
            switch (index) {
                case 0: // Sound
                    soundOn = !soundOn;
                    // The label is rewritten so the list shows the new state; the flag is stored
                    // only when Exit Game calls saveOptions.
                    menu.set(0, "Sound (" + (soundOn ? "on" : "off") + ")", null);
                    break;

                case 1: // Vibra
                    vibraOn = !vibraOn;
                    menu.set(1, "Vibra (" + (vibraOn ? "on" : "off") + ")", null);
                    break;

                case 2: // Help
                    Form form = new Form("Help");
                    form.append(HELP_TEXT);
                    form.addCommand(okCommand);
                    form.setCommandListener(this);

                    Start.display.setCurrent(form);
                    break;

                case 3: // About
                    form = new Form("About");
                    form.append(aboutText);
                    form.addCommand(okCommand);
                    form.setCommandListener(this);

                    Start.display.setCurrent(form);
                    break;

                case 4: // Exit Game
                    thread = null;
                    boardCanvas.stop();
                    saveOptions();
                    midlet.exit();
                    break;

                case 5: // Start game / Restart
                    // While a game runs, run relabels this entry "Restart", and choosing it stops
                    // the board and returns to the screen the menu was opened from.
                    if (menu.getString(5).equals("Restart")) {
                        boardCanvas.stop();
                        Start.display.setCurrent(prevScreen);
                        break;
                    }

                    // Falls through to default on purpose. Setting startRequested makes every
                    // waitForKey return true at once, so the title sequence ends and a game starts.
                    boardCanvas.skipNextMenu();
                    startRequested = true;
                default:
                    Start.display.setCurrent(prevScreen);
            }

            // Reselects the chosen entry so the menu opens on it next time.
            menu.setSelectedIndex(index, true);
        } else { // OK or Cancel command
            Start.display.setCurrent(prevScreen);
            // Wakes askHighScoreName after the screen is back, so the screen it shows next stays.
            // Help and About also use OK, which does nothing when no one is waiting.
            synchronized (scoreLock) {
                scoreLock.notifyAll();
            }
        }
    }

    /**
     * The order is load-bearing: commandAction switches on positions 0 to 5 and run relabels
     * position 5. "Continue Game" at position 6 falls to the default case, which only returns to
     * prevScreen.
     */
    private void buildMenu() {
        menu = new List("Menu", List.IMPLICIT);
        menu.append("Sound (" + (soundOn ? "on" : "off") + ")", null);
        menu.append("Vibra (" + (vibraOn ? "on" : "off") + ")", null);
        menu.append("Help", null);
        menu.append("About", null);
        menu.append("Exit Game", null);
        menu.append("Start Game", null);                
        menu.append("Continue Game", null);
        menu.addCommand(cancelCommand);
        menu.setCommandListener(this);
    }

    public void showMenu(Displayable prevScreen) {
        this.prevScreen = prevScreen;
        Start.display.setCurrent(menu);
    }

    /**
     * Writes sound then vibra as two booleans; any failure is ignored and the options stay
     * unsaved.
     */
    private void saveOptions() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(os);
            w.writeBoolean(soundOn);
            w.writeBoolean(vibraOn);

            GameUtils.saveRecord("Options", os.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Reads in the order saveOptions writes. A missing store or short record throws, leaving the
     * defaults, or only soundOn changed if the second read fails.
     */
    private void loadOptions() {
        try {
            byte[] bytes = GameUtils.loadRecord("Options");
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);
            DataInputStream r = new DataInputStream(is);
            soundOn = r.readBoolean();
            vibraOn = r.readBoolean();
        } catch (Exception e) {
        }
    }

    public void run() {
        try {
            // Wait until the canvas is shown
            System.gc();
            // Polls every 500 ms, because loading and drawing need the canvas on screen with its
            // real size.
            while (!isShown()) {
                Thread.sleep(500);
            }

            GameUtils.setBusy(true);

            // With a 128 by 128 canvas the bar sits at x = 64 - 27 + 5 = 42 and y = 64 + 30 = 94.
            // On a 60-pixel-high canvas y would be 60, and 60 + 8 exceeds the height, so it is
            // clamped to 52.
            progressX = (getWidth() >> 1) - 27 + 5;
            progressY = (getHeight() >> 1) + 30;
            progressW = 44;
            progressH = 8;
            if (progressY + progressH > getHeight()) {
                progressY = getHeight() - progressH;
            }

            boardCanvas.loadResources();

            // Load pre-game show images
            splashImg = GameUtils.loadImage("mrg");
            promptImg = GameUtils.loadImage("any");

            // Prepare menu
            loadOptions();
            buildMenu();

            // Set after buildMenu, because from now on a soft key makes keyPressed call showMenu,
            // which shows menu.
            state = 1;

            startRequested = false;

            // Show title
            waitForImage(splashImg, 3000);

            System.gc();

            // Indexed by level; the level a game returns picks its board below.
            Image[] scoreImages = boardCanvas.getScoreboards();

            boolean skipped = false;

            int playedLevel = -1;

            GameCanvas.playTickEffect();

            while (true) {
                if (thread == null) break;

                // Each image gets 3 s, and a key press on any of them ends the attract sequence.
                while (!skipped && (thread != null) && !startRequested) {
                    // Show the logo with a blinking prompt, then the score boards, until a key is pressed
                    promptVisible = true;
                    skipped = waitForImage(logoImg, 3000);
                    if (skipped) break;

                    promptVisible = false;

                    for (int i = 0; i < scoreImages.length; i++) {
                        skipped = waitForImage(scoreImages[i], 3000);
                        if (skipped) break;
                    }
                    if (skipped) break;
                }
                skipped = false;
                startRequested = false;

                GameCanvas.playStartTone();

                promptVisible = false;

                System.gc();

                Start.display.setCurrent(boardCanvas);
                // Makes position 5 mean Restart for as long as runGame blocks.
                menu.set(5, "Restart", null);
                playedLevel = boardCanvas.runGame();
                menu.set(5, "Start Game", null);
                Start.display.setCurrent(this);

                // A negative level has no score board, because it is used as an index into
                // scoreImages.
                if (playedLevel < 0) {
                    continue;
                }

                // The result carries into the next pass, so a key press on this board skips the
                // attract loop and starts the next game at once.
                skipped = waitForImage(scoreImages[playedLevel], 3000);
            }
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        if (state == 0) {
            // Draw logo
            g.drawImage(logoImg, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

            // Draw progress bar frame
            g.setColor(0x000000);
            g.fillRect(progressX, progressY, progressW, progressH);
            g.setColor(0xffffff);
            g.fillRect(progressX + 1, progressY + 1, progressW - 2, progressH - 2);
            g.setColor(0x000000);
            // Inner width scales with progress: at 3 of 10 with a 44-pixel bar the fill is 3 * 40
            // / 10 = 12 pixels.
            g.fillRect(progressX + 2, progressY + 2, (progress * (progressW - 4)) / progressMax, progressH - 4);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (currImg != null) {
                g.drawImage(currImg, getWidth() >> 1, currImgY, Graphics.HCENTER | Graphics.TOP);
            }
            if (promptVisible) {
                g.drawImage(promptImg, getWidth() >> 1, getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Returns true when a key press or a start request ended the wait. A taller image rests at the
     * top for half the delay, scrolls one pixel per 10 ms wait, then rests at the bottom for the
     * other half. A shorter image is centered and shown for the whole delay: 100 pixels on a
     * 160-pixel screen gives dy = -60 and a top of 30.
     */
    private boolean waitForImage(Image img, int delay) {
        // Scroll the image if necessary
        int dy = img.getHeight() - getHeight();
        if (dy > 0) {
            showImage(img, 0);
            if (waitForKey(delay >> 1)) return true;

            for (int y = 0; y <= dy; y++) {
                showImage(img, -y);
                if (waitForKey(10)) return true;
            }
            return waitForKey(delay >> 1);
        } else {
            // The image is first drawn without the prompt, and the blink loop then shows and hides
            // it every 500 ms; with a 3000 ms delay that is six steps before false is returned.
            boolean wasVisible = promptVisible;
            promptVisible = false;
            showImage(img, -(dy >> 1));
            promptVisible = wasVisible;
        }

        // Blink wait text if necessary
        int elapsed = 0;
        if (promptVisible) {
            while (true) {
                if (waitForKey(500)) return true;
                else {
                    refresh();
                    promptVisible = !promptVisible;

                    elapsed += 500;
                    if (elapsed >= delay) return false;
                }
            }
        } else {
            return waitForKey(delay);
        }
    }

    private void showImage(Image img, int y) {
        currImgY = y;
        currImg = img;
        refresh();
    }

    /**
     * serviceRepaints makes paint finish before returning, so the run thread's following waits
     * time a fully drawn frame.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Clamps progress into the new range before repainting.
     */
    public static void setMaxProgress(int maxProgress) {
        progressMax = maxProgress;
        if (progress > maxProgress) {
            progress = maxProgress;
        }

        instance.refresh();
    }

    /**
     * Stops at progressMax and skips the repaint once full.
     */
    public static void incrementProgress() {
        if (progress < progressMax) {
            progress++;
            instance.refresh();
        }
    }

    /**
     * After loading, a soft key opens the menu over this canvas. Every other key, and soft keys
     * while loading, is recorded and wakes waitForKey.
     */
    public void keyPressed(int keyCode) {
        if (GameUtils.isSoftKey(keyCode) && state != 0) {
            showMenu(this);
        } else {
            lastKey = keyCode;
            synchronized (keyLock) {
                keyLock.notifyAll();
            }
        }
    }

    /**
     * Clearing lastKey before waiting means only keys pressed during this wait count. Pause checks
     * before and after hold the run thread while the canvas is hidden.
     */
    protected boolean waitForKey(int delay) {
        // startRequested short-circuits every wait so the title sequence ends at once.
        if (startRequested) return true;

        if (paused) waitWhilePaused();

        lastKey = 0;
        try {
            synchronized (keyLock) {
                keyLock.wait(delay);
            }
        } catch (Exception e) {
        }

        if (paused) waitWhilePaused();

        return (lastKey != 0);
    }

    private void waitWhilePaused() {
        try {
            synchronized (this) { // allow the event handler to be called
                if (paused) this.wait(); // this will be notified in showNotify()
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only sets the flag; the run thread blocks at its next waitForKey.
     */
    public void hideNotify() {
        paused = true;
    }

    public void showNotify() {
        paused = false;
        synchronized (this) { // Continue with run() method
            notifyAll();
        }
    }

    /**
     * Shows a 10-character text box and blocks the caller until the OK command notifies scoreLock,
     * then returns the typed text, or "" if the wait throws. OK returns to the screen that was
     * current when this was called.
     */
    public String askHighScoreName(String hintText, String ifEmpty) {
        TextBox dialog = new TextBox("New high score!", null, 10, TextField.ANY);
        dialog.addCommand(okCommand);
        dialog.setCommandListener(this);

        prevScreen = Start.display.getCurrent();
        Start.display.setCurrent(dialog);

        try {
            synchronized (scoreLock) {
                scoreLock.wait();
            }
        } catch (Exception e) {
            return "";
        }

        return dialog.getString();
    }

    /**
     * Two short tones with a 45 ms gap, skipped entirely when sound is off.
     */
    public static void playStartTone() {
        if (soundOn) {
            GameUtils.playTone(1245, 50); // D#6 (~1245 Hz)
            try {
                Thread.sleep(45);
            } catch (Exception ex) {
            }
            GameUtils.playTone(2489, 50); // D#7 (~2489 Hz)
        }
    }

    public static void playBeep() {
        if (soundOn) {
            GameUtils.playTone(2489, 50); // D#7 (~2489 Hz)
        }
    }

    /**
     * Plays effect 0 from SoundEffects when sound is on.
     */
    public static void playTickEffect() {
        if (soundOn) {
            SoundEffects.playSound(0);
        }
    }

    /**
     * Drives the Help entry through commandAction, so that entry's OK returns to the screen
     * current at this call.
     */
    public void showHelp() {
        prevScreen = Start.display.getCurrent();
        menu.setSelectedIndex(2, true);
        commandAction(List.SELECT_COMMAND, menu);
    }

}
