/*
 * Drives the game to the end of a round by writing the board cells and cell types straight into
 * the game's fields. It then checks the points the round adds, the level summary and the
 * high-score order kept in the record store. It also checks a level of two rounds, refusal on too
 * few points, the last level and a level time-out. All tests share the one game started in start,
 * so several set level or state back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 and the end of a round: its scoring, the next round, the level summary's outcomes, the time out. */
public class LevelEndTest {

    private static Object game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startGame();
    }

    @Test
    public void theRoundEndsScoresAndTheSummaryLeadsToTheNextLevel() throws Exception {
        Phone.playFreshLevel();
        int before = Phone.num(game, "score");
        // item A blocks the middle cell and item B frees it again
        Phone.press('0');
        Phone.press(Phone.FIRE);
        Phone.press(Phone.POUND);
        Phone.press(Phone.FIRE);
        // Two frames let the game act on both items before the board is rewritten under it.
        Phone.frames(2);
        // 10 x 7 is the size of level 1's first board.
        endRound(10, 7, true);
        Phone.waitState(17);
        int bonus = Phone.num(game, "bonusTime") + Phone.num(game, "bonusItems");
        // 63 comes from the 70 cells of the 10 x 7 board minus 3 cells of the other colour and 4
        // free ones. Only the free cells cost points, and the bonus fields are read after state 17
        // is reached.
        assertEquals("63 cells of one colour +5 each, 4 enclosed free cells -15 each, then the bonus",
                before + 63 * 5 - 4 * 15 + bonus, Phone.num(game, "score"));

        Phone.waitUntil("the boards of the level shown", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "stateTimer") == 40;
            }
        });
        Phone.press(Phone.LEFT_SOFT, 15);
        int total = Phone.num(game, "totalScore");
        // High scores are written just before the summary closes, so the test fixes what the total
        // displaces. The record holds the level, 2, then the total, then the scores with the total
        // placed between 9000 and 10 and the lowest, 1, pushed out.
        Phone.set(game, "highScores", new int[] {9000, 10, 5, 3, 1});
        Phone.press(Phone.LEFT_SOFT, 5);
        assertEquals(2, Phone.num(game, "level"));
        assertArrayEquals("the total takes the lowest high score's place, in order",
                new int[] {2, total, 9000, total, 10, 5, 3}, (int[]) Phone.call(Phone.type("RecordStorage"), "load"));
        Phone.press(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void aLevelOfTwoRoundsGoesOnToItsSecondBoard() throws Exception {
        Phone.press(Phone.FIRE, 5);
        // Level is written between the two FIRE presses, so the play that starts is level 3's
        // first round.
        Phone.set(game, "level", 3);
        Phone.press(Phone.FIRE, 11);
        int before = Phone.num(game, "score");
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An exception thrown while the round's end is drawn shows only as a printed trace, so
        // System.err is captured and searched. The finally restores it even on a time-out.
        System.setErr(new PrintStream(printed, true));
        try {
            // Two alternating colours and no free cell leave nothing to score, so the score must
            // stay as it was.
            endRound(10, 7, false);
            Phone.waitUntil("the second round", new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Phone.num(game, "round") == 2;
                }
            });
            Phone.waitState(11);
            Phone.frames(2);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("nothing to score", before, Phone.num(game, "score"));
        assertFalse("the round's end is drawn without an error", printed.toString().contains("Exception"));
        int free = 0;
        for (int[] column : Phone.board()) {
            for (int cell : column) {
                // 1 and 2 are the two shades of a free cell, so on the new board they count its
                // size: 90 = 10 x 9.
                free += cell == 1 || cell == 2 ? 1 : 0;
            }
        }
        assertEquals("board 3_2 is 10 x 9", 90, free);
        // The record's first value is the level, still 3 in its second round.
        assertEquals(3, ((int[]) Phone.call(Phone.type("RecordStorage"), "load"))[0]);
        Phone.leavePlay();
    }

    @Test
    public void theSummaryRefusesTooFewPointsAndEndsAfterTheLastLevel() throws Exception {
        // At level 1, 249 points is refused; the summary leads to state 18 and LEFT_SOFT then
        // returns to the main menu.
        summary(1, 249);
        Phone.press(Phone.LEFT_SOFT, 18);
        Phone.press(Phone.LEFT_SOFT, 4);

        // At level 10, 1850 points passes. As the last level, it leads to the closing animation
        // instead of a next level, and level stays 10.
        summary(10, 1850);
        Phone.press(Phone.LEFT_SOFT, 16);
        Phone.waitUntil("the closing animation", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "stateTimer") == 150;
            }
        });
        Phone.press(Phone.LEFT_SOFT, 4);
        assertEquals(10, Phone.num(game, "level"));
        // Level is set back to 1 so the shared game plays level 1 in the other tests.
        Phone.set(game, "level", 1);
    }

    @Test
    public void theLevelTimesOut() throws Exception {
        Phone.playFreshLevel();
        // a minute passes each time the clock shows 60 seconds gone; level 1 has 3
        for (int minute = 0; minute < 10 && Phone.state() != 14; minute++) {
            // Moving startSeconds 60 seconds back makes the next frames count one more minute. The
            // loop stops at state 14 or after ten tries.
            Phone.set(game, "startSeconds", Long.valueOf(System.currentTimeMillis() / 1000 - 60));
            Phone.frames(2);
        }
        assertEquals(14, Phone.state());
        Phone.press(Phone.LEFT_SOFT, 4);
    }

    /** The level summary of a level, with its score. */
    private static void summary(int level, int score) throws Exception {
        Phone.set(game, "level", level);
        Phone.set(game, "score", score);
        // State is written last, as a Byte to match the field's type, so the summary opens with
        // level and score already set.
        Phone.set(game, "state", Byte.valueOf((byte) 15));
    }

    /**
     * Fills the board of the round, w x h, as if pieces had been placed. With groups: one colour
     * everywhere but for three cells of another colour and four free cells that touch no other,
     * the middle one as the game left it. Else: two colours that alternate, and no free cell.
     */
    private static void endRound(int w, int h, boolean groups) throws Exception {
        // x0 centres the board in the 16 columns, and y0 puts its bottom row at row 14. For 10 x 7
        // that gives columns 3..12 and rows 8..14.
        int x0 = (16 - w) / 2;
        int y0 = 15 - h;
        int[][] cells = Phone.board();
        // The game's own types are read so the free cells can keep them.
        int[][] current = (int[][]) Phone.get(game, "cellTypes");
        int[][] next = new int[16][16];
        int[][] types = new int[16][16];
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                boolean inside = x >= x0 && x < x0 + w && y >= y0 && y < 15;
                // Outside the board the type is -1. Inside, with groups every cell is 5; without,
                // 4 and 6 alternate because (x + y) % 2 * 2 is 0 or 2.
                types[x][y] = !inside ? -1 : groups ? 5 : 4 + (x + y) % 2 * 2;
                next[x][y] = inside ? types[x][y] : cells[x][y];
            }
        }
        if (groups) {
            // The three right-most cells of the top row take colour 6.
            for (int x = x0 + w - 3; x < x0 + w; x++) {
                next[x][y0] = 6;
                types[x][y0] = 6;
            }
            // The top-left cell, the third of the top row and the bottom-right cell are free. So
            // is the middle cell, (8, 11) on a 10 x 7 board, which items A and B acted on. Each
            // has only colour-5 or colour-6 neighbours.
            int[][] free = {{x0, y0}, {x0 + 2, y0}, {x0 + w - 1, 14}, {x0 + w / 2, y0 + h / 2}};
            for (int[] cell : free) {
                next[cell[0]][cell[1]] = 1;
                // A free cell keeps the type the game gave it, while the board shows it as 1.
                types[cell[0]][cell[1]] = current[cell[0]][cell[1]];
            }
        }
        Phone.set(game, "cellTypes", types);
        Phone.set(Phone.get(game, "board"), "cells", next);
    }
}
