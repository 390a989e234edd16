/*
 * Static helpers for a random integer in a closed range and for filling, clearing, copying and
 * descending-sorting arrays.
 */
import java.util.Random;

public final class RandomUtil {
    private static Random random = new Random();

    public RandomUtil() {
    }

    public static int nextRandom(int min, int max) {
        // The unsigned shift clears the sign bit so the remainder is never negative. For min 3 and
        // max 5 the remainder is 0..2, giving 3..5 inclusive.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    public static void fill(int[][] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = value;
            }
        }
    }

    public static void fill(int[][][] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = value;
                }
            }
        }
    }

    public static void clearArray(Object[][] array) {
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = null;
            }
        }
    }

    /**
     * Row counts come from source, so target needs at least as many rows, each at least as long.
     */
    public static void copy2D(int[][] target, int[][] source) {
        for (int i = 0; i < source.length; ++i) {
            System.arraycopy(source[i], 0, target[i], 0, source[i].length);
        }

    }

    /**
     * Insertion sort, largest first; equal values are not swapped.
     */
    public static void sortDescending(int[] array) {
        for (int i = 1; i < array.length; ++i) {
            for (int j = i; j > 0 && array[j] > array[j - 1]; --j) {
                int tmp = array[j];
                array[j] = array[j - 1];
                array[j - 1] = tmp;
            }
        }
    }
}
