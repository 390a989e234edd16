/*
 * Starts a fresh level 1 before each test. The tests check taking, moving, rotating, placing and
 * dropping queued pieces, refusal over taken or outside cells, wrap-around moves, expiry, items A
 * and B, and RandomUtil. Helpers find a queued piece by queueOrder among the four slots of pieces
 * and take it with its digit key. They map piece cells onto board cells through the board's offset
 * of column 3, row 8. The board array read is the game's own, so writing to it changes play at
 * once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3 and the rules of play, on the first board of level 1 (10 x 7: columns 3..12, rows 8..14). */
public class PlayTest {

    private static Object game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startGame();
    }

    @Before
    public void freshLevel() throws Exception {
        Phone.playFreshLevel();
    }

    @Test
    public void aQueuedPieceIsTakenMovedRotatedPlacedAndDropped() throws Exception {
        int slot = take(1);
        move('6');
        Phone.press(Phone.STAR);
        // The shape is copied before FIRE, so the count compares against the cells as they were
        // when placed.
        int[][] shape = copy((int[][]) Phone.get(piece(slot), "cells"));
        Phone.press(Phone.FIRE);
        // A placement adds 10 to a starting score of 0.
        waitScore(10);
        // Each 1 in the shape becomes one placed cell, so on a fresh board the counts match.
        assertEquals(count(shape), placedCells());

        take(2);
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT drops the held piece at a cost of 2, so the score goes from 10 to 8.
        waitScore(8);
        assertEquals(0, Phone.num(game, "pieceHeld"));

        Phone.press(Phone.LEFT_SOFT, 13);
        Phone.press(Phone.RIGHT_SOFT, 11);
    }

    @Test
    public void placementIsRefusedOverATakenOrOutsideCell() throws Exception {
        int slot = take(1);
        int[] cell = firstCell(slot);
        int[][] board = Phone.board();
        // A 3 under the piece counts as taken: the piece stays dragging and the score stays 0.
        board[cell[0]][cell[1]] = 3;
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals("taken", 1, Phone.num(piece(slot), "dragging"));
        board[cell[0]][cell[1]] = 0;
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals("outside", 1, Phone.num(piece(slot), "dragging"));
        assertEquals(0, Phone.num(game, "score"));

        // 1 is a free cell, so the third FIRE places the piece and scores 10.
        board[cell[0]][cell[1]] = 1;
        Phone.press(Phone.FIRE);
        waitScore(10);
    }

    @Test
    public void movesWrapAroundTheBoard() throws Exception {
        take(1);
        while (Phone.num(game, "pieceCol") > 0) {
            move(Phone.LEFT);
        }
        // From column 0, a further left move with '4' wraps to the right edge.
        move('4');
        assertTrue("wrapped to the right edge", Phone.num(game, "pieceCol") > 0);
        while (Phone.num(game, "pieceRow") > 0) {
            move('2');
        }
        // From row 0, UP wraps to the bottom edge.
        move(Phone.UP);
        assertTrue("wrapped to the bottom edge", Phone.num(game, "pieceRow") > 0);
    }

    @Test
    public void rotationTurnsThePieceAndFourTurnsRestoreIt() throws Exception {
        Object piece = piece(take(1));
        int[][] start = copy((int[][]) Phone.get(piece, "cells"));
        Phone.press(Phone.STAR);
        int[][] turned = (int[][]) Phone.get(piece, "cells");
        assertEquals(count(start), count(turned));
        // Shape 4 is skipped because a square turned once equals itself.
        if (Phone.num(piece, "shape") != 4) {
            assertFalse("only the square looks the same", java.util.Arrays.deepEquals(start, turned));
        }
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        assertArrayEquals(start, (int[][]) Phone.get(piece, "cells"));
        assertEquals(0, Phone.num(piece, "rotation"));
    }

    @Test
    public void aPieceLeftTooLongExpires() throws Exception {
        // The piece is only waited for, not taken, so it expires and costs 2 from a score of 0.
        final Object piece = piece(waitQueued(1));
        Phone.waitUntil("the piece to expire", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(piece, "available") == 0;
            }
        });
        assertEquals(-2, Phone.num(game, "score"));
    }

    @Test
    public void itemABlocksAFreeCellAndItemBFreesAPlacedOne() throws Exception {
        int[][] board = Phone.board();
        Phone.press('0');
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // '0' selects item A and FIRE uses it on the middle cell, (8, 11), which becomes 8.
        assertEquals("the middle cell is blocked", 8, board[8][11]);
        // One use leaves 2, so item A starts with 3.
        assertEquals(2, Phone.num(game, "remainingA"));

        Phone.press(Phone.POUND);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // (8 + 11) is odd, like (3, 8), which a fresh board holds as 2.
        assertEquals("freed to its checkerboard colour", 2, board[8][11]);
        assertEquals(2, Phone.num(game, "remainingB"));

        Phone.press(Phone.POUND);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // On a free cell item B is refused: targeting stays on and no use is spent until
        // RIGHT_SOFT cancels it.
        assertEquals("a free cell is not taken by item B", 1, Phone.num(game, "targetingB"));
        assertEquals(2, Phone.num(game, "remainingB"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num(game, "targetingB"));
    }

    @Test
    public void randomValuesKeepTheirRangeAndFillsTheirValue() throws Exception {
        Class<?> random = Phone.type("RandomUtil");
        // under 15 calls: more would have Java generate a reflection class on the MIDlet's loader, which fails
        for (int i = 0; i < 12; i++) {
            int value = (Integer) Phone.call(random, "nextRandom", 5, 10);
            assertTrue(value + " in 5..10", value >= 5 && value <= 10);
        }
        // Filling with 3 must reach the last cell of the 2 x 2 x 2 array.
        int[][][] cells = new int[2][2][2];
        random.getMethod("fill", int[][][].class, int.class).invoke(null, cells, 3);
        assertEquals(3, cells[1][1][1]);
    }

    /** Waits for the queued piece with this number and takes it with its digit key. */
    private static int take(int order) throws Exception {
        final int slot = waitQueued(order);
        Phone.press('0' + order);
        assertEquals(1, Phone.num(piece(slot), "dragging"));
        return slot;
    }

    private static int waitQueued(final int order) throws Exception {
        final int[] slot = new int[1];
        Phone.waitUntil("queued piece " + order, new Phone.Condition() {
            public boolean holds() throws Exception {
                // slot is a one-element array so the anonymous class can hand the found index
                // back. When holds returns true, slot[0] is that piece's slot.
                for (slot[0] = 0; slot[0] < 4; slot[0]++) {
                    Object piece = piece(slot[0]);
                    if (Phone.num(piece, "available") == 1 && Phone.num(piece, "queueOrder") == order) {
                        return true;
                    }
                }
                return false;
            }
        });
        return slot[0];
    }

    /** Presses a direction key and waits for the piece to move. */
    private static void move(int key) throws Exception {
        final int col = Phone.num(game, "pieceCol");
        final int row = Phone.num(game, "pieceRow");
        Phone.press(key);
        Phone.waitUntil("a move", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Either coordinate may change, since a move can wrap.
                return Phone.num(game, "pieceCol") != col || Phone.num(game, "pieceRow") != row;
            }
        });
    }

    private static void waitScore(final int score) throws Exception {
        Phone.waitUntil("score " + score, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "score") == score;
            }
        });
    }

    /** The board cell under the piece's first cell. */
    private static int[] firstCell(int slot) throws Exception {
        int[][] cells = (int[][]) Phone.get(piece(slot), "cells");
        for (int px = 0; px < 4; px++) {
            for (int py = 0; py < 4; py++) {
                if (cells[px][py] == 1) {
                    // Piece columns and rows are relative to the board's corner at column 3, row
                    // 8, and px and py are the cell's offset inside the 4 x 4 piece.
                    return new int[] {Phone.num(game, "pieceCol") + 3 + px, Phone.num(game, "pieceRow") + 8 + py};
                }
            }
        }
        throw new AssertionError("empty piece");
    }

    private static Object piece(int slot) throws Exception {
        return ((Object[]) Phone.get(game, "pieces"))[slot];
    }

    private static int placedCells() throws Exception {
        int placed = 0;
        for (int[] column : Phone.board()) {
            for (int cell : column) {
                // 3..7 are placed pieces; 1 and 2 are free cells and 8 is a blocked one.
                placed += cell >= 3 && cell <= 7 ? 1 : 0;
            }
        }
        return placed;
    }

    private static int count(int[][] cells) {
        int n = 0;
        for (int[] column : cells) {
            for (int cell : column) {
                // Piece cells are 0 or 1, so the sum counts the piece's squares.
                n += cell;
            }
        }
        return n;
    }

    private static int[][] copy(int[][] cells) {
        int[][] copy = new int[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            // Each column is cloned, so later changes to the piece's arrays do not reach the copy.
            copy[i] = cells[i].clone();
        }
        return copy;
    }
}
