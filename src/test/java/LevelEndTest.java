import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        endRound(10, 7);
        Phone.waitState(17);
        int bonus = Phone.num(game, "bonusTime") + Phone.num(game, "bonusMoves");
        assertEquals("64 cells of one colour +5 each, 3 enclosed free cells -15 each, then the bonus",
                before + 64 * 5 - 3 * 15 + bonus, Phone.num(game, "score"));

        Phone.waitUntil("the boards of the level shown", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "stateTimer") == 40;
            }
        });
        Phone.press(Phone.LEFT_SOFT, 15);
        int total = Phone.num(game, "totalScore");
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
        Phone.set(game, "level", 3);
        Phone.press(Phone.FIRE, 11);
        endRound(10, 7);
        Phone.waitState(12);
        Phone.waitState(11);
        assertEquals(2, Phone.num(game, "moveCount"));
        int free = 0;
        for (int[] column : Phone.board()) {
            for (int cell : column) {
                free += cell == 1 || cell == 2 ? 1 : 0;
            }
        }
        assertEquals("board 3_2 is 10 x 9", 90, free);
        assertEquals(3, ((int[]) Phone.call(Phone.type("RecordStorage"), "load"))[0]);
        Phone.leavePlay();
    }

    @Test
    public void theSummaryRefusesTooFewPointsAndEndsAfterTheLastLevel() throws Exception {
        summary(1, 249);
        Phone.press(Phone.LEFT_SOFT, 18);
        Phone.press(Phone.LEFT_SOFT, 4);

        summary(10, 1850);
        Phone.press(Phone.LEFT_SOFT, 16);
        Phone.waitUntil("the closing animation", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "stateTimer") == 150;
            }
        });
        Phone.press(Phone.LEFT_SOFT, 4);
        assertEquals(10, Phone.num(game, "level"));
        Phone.set(game, "level", 1);
    }

    @Test
    public void theLevelTimesOut() throws Exception {
        Phone.playFreshLevel();
        // a minute passes each time the clock shows 60 seconds gone; level 1 has 3
        for (int minute = 0; minute < 10 && Phone.state() != 14; minute++) {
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
        Phone.set(game, "state", Byte.valueOf((byte) 15));
    }

    /**
     * Fills the board of the round, w x h, as if pieces had been placed: one colour everywhere
     * but for three cells of another colour and three free cells that touch no other.
     */
    private static void endRound(int w, int h) throws Exception {
        int x0 = (16 - w) / 2;
        int y0 = 15 - h;
        int[][] cells = Phone.board();
        int[][] next = new int[16][16];
        int[][] types = new int[16][16];
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                boolean inside = x >= x0 && x < x0 + w && y >= y0 && y < 15;
                next[x][y] = inside ? 5 : cells[x][y];
                types[x][y] = inside ? 5 : -1;
            }
        }
        for (int x = x0 + w - 3; x < x0 + w; x++) {
            next[x][y0] = 6;
            types[x][y0] = 6;
        }
        int[][] free = {{x0, y0}, {x0 + 2, y0}, {x0 + w - 1, 14}};
        for (int[] cell : free) {
            next[cell[0]][cell[1]] = 1;
            types[cell[0]][cell[1]] = -1;
        }
        Phone.set(game, "cellTypes", types);
        Phone.set(Phone.get(game, "board"), "cells", next);
    }
}
