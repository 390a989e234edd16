/*
 * Checks the main menu's new game and continue items against the record store. With the store
 * deleted, continue stays on the menu, and a new game saves level 1 and reaches play on board 1_1.
 * The second test saves progress and reads it back through a fresh GameCanvas. It then calls
 * RecordStorage's exists, delete, allocate, pushAll and save directly and restores the usual
 * layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: new game and continue lead through the level screen to play; progress and high scores are kept. */
public class NewGameTest {

    private static Object game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startGame();
    }

    @Test
    public void continueNeedsSavedProgressAndANewGameIsPlayed() throws Exception {
        // With the store deleted, continue has nothing to load, so FIRE on it keeps state 4 and
        // the selection ends at item 0.
        Phone.call(Phone.type("RecordStorage"), "delete");
        Phone.set(game, "menuIndex", 0);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals("nothing to continue", 4, Phone.state());
        assertEquals(0, Phone.num(game, "menuIndex"));

        Phone.press(Phone.LEFT_SOFT, 5);
        assertEquals(1, saved()[0]);
        Phone.press(Phone.RIGHT_SOFT, 4);
        Phone.press('6');
        Phone.press('5', 5);
        Phone.press(Phone.LEFT_SOFT, 11);
        int[][] board = Phone.board();
        // Board 1_1 starts at column 3, row 8. Its free cells alternate 2 and 1, and the cell left
        // of it at row 9 is edge type 23.
        assertEquals("board 1_1 starts at column 3, row 8", 2, board[3][8]);
        assertEquals(1, board[4][8]);
        assertEquals("the edge left of it", 23, board[2][9]);
        Phone.leavePlay();
    }

    @Test
    public void progressIsLoadedAtStartAndANewGameClearsIt() throws Exception {
        Phone.set(game, "level", 4);
        Phone.set(game, "totalScore", 900);
        Phone.set(game, "highScores", new int[] {900, 300, 0, 0, 0});
        Phone.call(game, "saveProgress");

        // A second GameCanvas, built by reflection on the MIDlet's class loader, shows that the
        // constructor loads the saved level, total and high scores.
        Object started = Phone.type("GameCanvas").getConstructor(Phone.type("Midlet")).newInstance(Phone.midlet);
        assertEquals(4, Phone.num(started, "level"));
        assertEquals(900, Phone.num(started, "totalScore"));
        assertArrayEquals(new int[] {900, 300, 0, 0, 0}, (int[]) Phone.get(started, "highScores"));

        Phone.set(game, "menuIndex", 0);
        Phone.press(Phone.FIRE, 5);
        // The record is level, total score, then the five high scores. A new game resets the first
        // two to 1 and 0 and keeps the scores.
        assertArrayEquals(new int[] {1, 0, 900, 300, 0, 0, 0}, saved());
        Phone.press(Phone.RIGHT_SOFT, 4);

        Class<?> storage = Phone.type("RecordStorage");
        Phone.call(storage, "exists");
        Phone.call(storage, "delete");
        assertFalse("the check closes the store, so it can be deleted", (Boolean) Phone.call(storage, "exists"));
        // allocate(2) sizes the record for two values, so load returns exactly what pushAll put.
        // Allocating 7 and saving progress restores the seven-value layout for the game.
        Phone.call(storage, "allocate", 2);
        Phone.call(storage, "pushAll", new int[] {7, 8});
        Phone.call(storage, "save");
        assertArrayEquals("as many values as were allocated", new int[] {7, 8}, saved());
        Phone.call(storage, "allocate", 7);
        Phone.call(game, "saveProgress");
    }

    private static int[] saved() throws Exception {
        return (int[]) Phone.call(Phone.type("RecordStorage"), "load");
    }
}
