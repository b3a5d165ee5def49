/*
 * Plays the running game as one chain of tests. The class setup boots the MIDlet headlessly and
 * keeps the single GameCanvas and its BoardCanvas in static fields for every test to use. Tests
 * named a_ to e_ then run in name order, and each relies on the screen, board and saved records
 * the previous one left behind, so running one alone or renaming one breaks the chain. Shared
 * helpers poll with a timeout, read private fields by reflection, press a key only after the last
 * one was taken, and open and pick from the soft-key menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator's headless mode, and plays it through its
 * jobs in the order a player meets them: each test goes on from where the one before it stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Set once in startMidlet and read by every test, so every test drives the same live game.
     */
    static GameCanvas game;
    static BoardCanvas board;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Record stores are kept in memory and the MIDlet is loaded by the system class loader, so
        // GameCanvas.instance read here is the one the MIDlet itself sets.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Start"});
        // Headless.main returns before the game is ready, so poll until the canvas exists and its
        // state reads 1.
        await(() -> GameCanvas.instance != null && GameCanvas.instance.state == 1);
        game = GameCanvas.instance;
        board = game.boardCanvas;
    }

    /**
     * Checks the condition every 20 ms and fails after 1000 failed checks, about 20 seconds,
     * naming the current displayable to show where the game stalled.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out, showing " + Start.display.getCurrent(), i < 1000);
            Thread.sleep(20);
        }
    }

    /**
     * Passing a Class reads a static field of that class; any other owner reads a field declared
     * on its own class, since getDeclaredField does not search superclasses. Any lookup failure
     * becomes an AssertionError.
     */
    static Object get(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only when the game's private currImg is this exact object, compared by identity.
     */
    static boolean showing(Object img) {
        return get(game, "currImg") == img;
    }

    /** Presses a key on the board once the game has taken the one before. */
    static void press(int key) throws InterruptedException {
        // pressedKey back at 0 is taken as the sign that the previous key was consumed.
        await(() -> board.pressedKey == 0);
        board.keyPressed(key);
    }

    /**
     * Puts all nine cells of the 3x3 board at one level so a test starts from a known grid.
     */
    static void setLevels(BoardCanvas b, int level) {
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                b.cells[x][y].level = level;
    }

    /**
     * Waits for the given canvas to be current, sends -6 straight to it, then waits for a List and
     * returns that list.
     */
    static List openMenu(Canvas from) throws InterruptedException {
        await(() -> Start.display.getCurrent() == from);
        if (from == board) board.keyPressed(-6); // the left soft key
        else game.keyPressed(-6);
        await(() -> Start.display.getCurrent() instanceof List);
        return (List) Start.display.getCurrent();
    }

    /**
     * Selects the row, then hands SELECT_COMMAND to the game's listener directly, as a user
     * pressing select on that row would.
     */
    static void choose(List menu, int index) {
        menu.setSelectedIndex(index, true);
        game.commandAction(List.SELECT_COMMAND, menu);
    }

    @Test
    public void a_startLoadsInTwentyStepsThenRunsTheTitle() throws Exception {
        // Both static counters at 20 means loading ran every step before the title started.
        assertEquals(20, get(GameCanvas.class, "progressMax"));
        assertEquals(20, get(GameCanvas.class, "progress"));
        assertSame(game, Start.display.getCurrent());
        await(() -> showing(game.logoImg));
        await(() -> showing(board.getScoreboards()[0]));

        // Shown again after the title saw it paused and before it waits: the title goes on
        game.hideNotify();
        game.showNotify();
        // The method is private, so it is called by reflection on a daemon thread. If it blocks,
        // join gives up after two seconds and the daemon flag keeps that stuck thread from holding
        // the JVM open.
        Method waitWhilePaused = GameCanvas.class.getDeclaredMethod("waitWhilePaused");
        waitWhilePaused.setAccessible(true);
        Thread title = new Thread(() -> {
            try {
                waitWhilePaused.invoke(game);
            } catch (Exception e) {
            }
        });
        title.setDaemon(true);
        title.start();
        title.join(2000);
        assertFalse("the title waits though shown", title.isAlive());
    }

    @Test
    public void b_gameMenuShowsHelpThenStartsTheChosenLevel() throws Exception {
        // The title reads keys only while it waits between pictures, so press until it leaves
        while (Start.display.getCurrent() != board) {
            // Keys go to the game canvas, 100 ms apart, until the board becomes current.
            game.keyPressed(Canvas.KEY_NUM0);
            Thread.sleep(100);
        }
        // This pair of presses is expected to bring up the Help form.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        await(() -> Start.display.getCurrent() instanceof Form);
        Form help = (Form) Start.display.getCurrent();
        assertEquals("Help", help.getTitle());
        game.commandAction(game.okCommand, help);
        await(() -> Start.display.getCurrent() == board);

        // The second pair moves the header to index 1, and the third starts a hard round.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        await(() -> board.headerIndex == 1);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        await(() -> board.screenState == 1);
        assertTrue(board.hard);
    }

    @Test
    public void c_keyTicklesItsCreatureAndThreeOutEndTheRound() throws Exception {
        press(Canvas.KEY_NUM0); // cuts the slide-in short
        await(() -> board.awaitingInput && board.pressedKey == 0);
        // Expected grid after one tickle of the centre: 1 plus decay 5 gives 6. Its four side
        // neighbours drop from 6 to 5, and the corners stay at 6.
        int[][] expected = {{6, 5, 6}, {5, 6, 5}, {6, 5, 6}};
        setLevels(board, 6);
        board.cells[1][1].level = 1; // rises by the decay, 5
        press(Canvas.KEY_NUM5);
        // One tickle scores one point.
        await(() -> board.score == 1 && board.awaitingInput && board.pressedKey == 0);
        // Then the turn takes one level from one or two creatures
        int lost = 0;
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                // d is what the turn took beyond the expected grid, and must be 0 or 1 per cell.
                int d = expected[x][y] - board.cells[x][y].level;
                assertTrue("cell " + x + "," + y, d == 0 || d == 1);
                lost += d;
            }
        }
        assertTrue(lost == 1 || lost == 2);

        // Three cells are out and the score is 7, so this press scores 8 and is expected to end
        // the game.
        board.cells[0][0].level = -1;
        board.cells[2][0].level = -1;
        board.cells[0][2].level = -1;
        board.score = 7;
        press(Canvas.KEY_NUM5);
        await(() -> board.gameOver);
        assertEquals(8, board.score);
    }

    @Test
    public void d_placingScoreIsNamedPutAheadOfEqualsSavedAndShown() throws Exception {
        // A player's OK comes after askHighScoreName has started to wait for it
        await(() -> Start.display.getCurrent() instanceof TextBox && game.thread.getState() == Thread.State.WAITING);
        TextBox name = (TextBox) Start.display.getCurrent();
        // Ann's 8 goes into the hard table, index 1, at slot 2, ahead of the 8 already there. The
        // ten-entry table shifts down one place from that slot.
        name.setString("Ann");
        game.commandAction(game.okCommand, name);
        await(() -> Start.display.getCurrent() == game);
        await(() -> showing(board.getScoreboards()[1]));
        String[][] names = (String[][]) get(board, "names");
        int[][] scores = (int[][]) get(board, "scores");
        assertArrayEquals(new String[] {"MrG", "MrG", "Ann", "MrG"}, Arrays.copyOf(names[1], 4));
        assertArrayEquals(new int[] {10, 9, 8, 8, 7, 6, 5, 4, 3, 2}, scores[1]);
        assertEquals(1, scores[0][9]); // the easy board keeps its defaults

        // A fresh board loads the saved tables, proving the names and scores were written out and
        // not only kept in memory.
        BoardCanvas next = new BoardCanvas(game);
        next.loadResources(); // as the next start does, from record store "Scores"
        assertArrayEquals(names, (String[][]) get(next, "names"));
        assertArrayEquals(scores, (int[][]) get(next, "scores"));
    }

    @Test
    public void e_optionsMenuPausesRestartsTogglesAndSaves() throws Exception {
        // Row 5 of the title menu starts an easy game straight away.
        choose(openMenu(game), 5); // Start Game: an easy game at once
        await(() -> board.screenState == 1);
        assertFalse(board.hard);
        List menu = openMenu(board);
        // Opening the menu from the board is expected to pause the round.
        assertTrue(board.paused);
        choose(menu, 6); // Continue Game
        await(() -> Start.display.getCurrent() == board && !board.paused);
        menu = openMenu(board);
        // During a game row 5 reads Restart, and choosing it returns to the game canvas with the
        // board stopped.
        assertEquals("Restart", menu.getString(5));
        choose(menu, 5);
        await(() -> Start.display.getCurrent() == game);
        assertTrue(board.stopped);

        menu = openMenu(game);
        // Rows 0 and 1 each toggle their option, and the labels change to show the new state.
        choose(menu, 0);
        choose(menu, 1);
        assertEquals("Sound (off)", menu.getString(0));
        assertEquals("Vibra (off)", menu.getString(1));
        assertFalse(GameCanvas.soundOn || GameCanvas.vibraOn);
        // Choosing Exit Game is expected to have written both options as two zero bytes to the
        // "Options" store.
        choose(menu, 4); // Exit Game
        assertArrayEquals(new byte[] {0, 0}, GameUtils.loadRecord("Options"));

        // Both statics are set true first, so loadOptions must overwrite them from the saved
        // record for the check to pass.
        GameCanvas.soundOn = GameCanvas.vibraOn = true;
        Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        load.invoke(game); // as the next start does
        assertFalse(GameCanvas.soundOn || GameCanvas.vibraOn);
    }
}
