/*
 * Checks single game rules on a BoardCanvas of its own, beside the one the running MIDlet uses.
 * The setup reuses JobsTest.startMidlet for the emulator and record stores, then gives the new
 * board fresh pawns. Each test sets the levels, score and decay it needs before it acts, so these
 * tests do not rely on one another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a board of their own beside the running MIDlet. */
public class RulesTest {
    static BoardCanvas board;

    @BeforeClass
    public static void startMidlet() throws Exception {
        JobsTest.startMidlet(); // the device and record stores
        // The board gets its own grid of new pawns, so changing levels here leaves the game's
        // board untouched.
        board = new BoardCanvas(GameCanvas.instance);
        board.cells = new Pawn[3][3];
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                board.cells[x][y] = new Pawn(false);
    }

    @Test
    public void moveTowardTakesOneAxisPerCallAndSnapsWithinAStep() {
        Pawn p = new Pawn(false);
        // From (0,0) with step 5, x goes to 5, then 10, then 14, and y goes to 5, then 8. facing
        // is expected to read 1 while x moves and 2 while y moves.
        p.targetX = 14;
        p.targetY = 8;
        assertFalse(p.moveToward(5));
        assertEquals(5, p.posX);
        assertEquals(0, p.posY);
        assertEquals(1, p.facing);
        assertFalse(p.moveToward(5));
        assertFalse(p.moveToward(5)); // x snaps from 10 to 14, then y moves
        assertEquals(14, p.posX);
        assertEquals(5, p.posY);
        assertEquals(2, p.facing);
        assertTrue(p.moveToward(5));
        assertEquals(8, p.posY);
    }

    /** Tickles the centre at the given score, with every creature full, and returns the decay. */
    static int tickleAt(boolean hard, int score, int decay) {
        // Every other cell sits at the cap of 6, so only the tickled cell and the decay change.
        JobsTest.setLevels(board, 6);
        board.cells[1][1].level = 5;
        board.hard = hard;
        board.score = score;
        board.decay = decay;
        board.tickleCell(1, 1);
        assertEquals(6, board.cells[1][1].level); // 5 + decay, capped
        return board.decay;
    }

    @Test
    public void decayFallsEvery50PointsOnHardAnd100OnEasyNeverBelow2() {
        // A tickle adds one point. On hard, 49 becomes 50 and decay falls from 5 to 4. On easy, 49
        // leaves decay at 5 and 99 takes it to 4. At 149 on hard a decay of 2 stays at 2.
        assertEquals(4, tickleAt(true, 49, 5));
        assertEquals(5, tickleAt(false, 49, 5));
        assertEquals(4, tickleAt(false, 99, 5));
        assertEquals(2, tickleAt(true, 149, 2));
    }

    @Test
    public void roundIsOverAtThreeOut() {
        // Cells at level 0 or -1 both count as out: two are not enough, and a third ends the
        // round.
        JobsTest.setLevels(board, 1);
        board.cells[0][0].level = 0;
        board.cells[2][1].level = -1;
        assertFalse(board.isRoundOver());
        board.cells[1][2].level = 0;
        assertTrue(board.isRoundOver());
    }

    @Test
    public void saveRecordOverwritesRecordOneAndLoadRecordNeedsAStore() throws Exception {
        // Saving twice leaves one record in the store, and that record holds the latest bytes.
        GameUtils.saveRecord("Rules", new byte[] {1});
        GameUtils.saveRecord("Rules", new byte[] {2, 3});
        assertArrayEquals(new byte[] {2, 3}, GameUtils.loadRecord("Rules"));
        RecordStore rs = RecordStore.openRecordStore("Rules", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        try {
            // Loading from a store that was never created throws, rather than returning nothing.
            GameUtils.loadRecord("Missing");
            throw new AssertionError("loaded a store that doesn't exist");
        } catch (RecordStoreNotFoundException expected) {
        }
    }
}
