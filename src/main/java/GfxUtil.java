/*
 * Paints the game screen with MIDP Graphics: it clears to black, pins two images to the bottom
 * corners, draws a board of image tiles and edge outlines, and shows numbers and single cells cut
 * from horizontal sprite strips. Every method reads the shared static width and height, so these
 * must hold the canvas size before drawing. The digit and cell helpers set a narrow clip and then
 * widen it back to exactly 0, 0, width, height. Board drawing takes its grid size and cell pitch
 * from BoardGrid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    /**
     * Canvas width in pixels. While it stays 0, clearScreen fills nothing and every clip reset
     * leaves an empty clip, so later drawing shows nothing.
     */
    public static int width = 0;
    public static int height = 0;

    public static void clearScreen(Graphics g) {
        // Color 0 is black in 0xRRGGBB form. It stays the current color afterward, so edge lines
        // drawn by drawTiles come out black unless the caller sets another color.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Anchors each image by its top-left corner after subtracting its own size. On a 240x320
     * screen, a 40x20 right image lands at (200, 300). A null image is skipped.
     */
    public static void drawBottomImages(Image left, Image right, Graphics g) {
        if (left != null) {
            g.drawImage(left, 0, height - left.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (right != null) {
            g.drawImage(right, width - right.getWidth(), height - right.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Walks a board indexed [x][y] that is at least BoardGrid.columns by BoardGrid.rows in size.
     * Each cell's pixel origin is its offset plus its index times BoardGrid.tileSize. Values 1 to
     * 19 pick an image, 20 to 34 draw outline edges in the current color, and 0, negative or
     * larger values draw nothing.
     */
    public static void drawTiles(int[][] board, Image tiles[], int xOffset, int yOffset, Graphics g) {
        for (int x = 0; x < BoardGrid.columns; ++x) {
            for (int y = 0; y < BoardGrid.rows; ++y) {
                final int tile;
                // Value v draws tiles[v - 1], so the array needs an entry for the largest value
                // used. With tileSize 16 and xOffset 10, column 2 is drawn at x = 42.
                if ((tile = board[x][y]) > 0 && tile < 20) {
                    g.drawImage(tiles[tile - 1], xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, Graphics.TOP | Graphics.LEFT);
                }

                // Edge offsets of 15 and 16 are fixed, so edges meet the cell border only when
                // tileSize is 16. Value 20 draws the top edge from one pixel left of the cell to
                // 16 past its left edge: for a cell at x = 42 it runs from 41 to 58.
                if (tile == 20) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                }

                // 21 draws the bottom edge, on row 15 of the cell.
                if (tile == 21) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                }

                if (tile == 22) {
                    // 22 draws the left edge, from the cell top down to 16 below it.
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                }

                if (tile == 23) {
                    // 23 draws the right edge on column 15.
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }

                // Values 24 to 29 draw two edges; 24 is top and left, and its top line starts at
                // the cell's own left edge rather than one pixel before it.
                if (tile == 24) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                }

                // 25: top and right.
                if (tile == 25) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }

                // 26: left and bottom.
                if (tile == 26) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                }

                // 27: right and bottom.
                if (tile == 27) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                }

                // 28: top and bottom, both starting one pixel left of the cell.
                if (tile == 28) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                }

                // 29: left and right.
                if (tile == 29) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }

                // Values 30 to 33 draw three edges and leave one side open; 30 leaves the top
                // open.
                if (tile == 30) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }

                // 31 leaves the bottom open.
                if (tile == 31) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }

                // 32 leaves the left open.
                if (tile == 32) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                    g.drawLine(xOffset + x * BoardGrid.tileSize - 1, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                }

                // 33 leaves the right open.
                if (tile == 33) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                }

                // 34 closes all four sides.
                if (tile == 34) {
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 15, xOffset + x * BoardGrid.tileSize + 16, yOffset + y * BoardGrid.tileSize + 15);
                    g.drawLine(xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize, yOffset + y * BoardGrid.tileSize + 16);
                    g.drawLine(xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize, xOffset + x * BoardGrid.tileSize + 15, yOffset + y * BoardGrid.tileSize + 16);
                }
            }
        }

    }

    /**
     * Places the ones digit in the cell whose left edge is xOffset. The numbers image is one row
     * of size-by-size cells, where cell n shows digit n and cell 12 is the minus sign. For -42
     * with size 8 and xOffset 100, the 2 lands at x 100, the 4 at x 92 and the minus at 82, one
     * cell plus 2 pixels left of the leading digit.
     */
    public static void drawNumber(Image numbers, int size, int xOffset, int yOffset, int number, Graphics g) {
        boolean drawMinus = false;
        // The sign is removed first so the digit splitting below works on a non-negative value.
        if (number < 0) {
            drawMinus = true;
            number = -number;
        }

        // digits are stored least significant first and drawn right to left
        int[] digits = null;
        // Each range branch fills digits for its digit count. When the number was negative, it
        // also places the minus sign one cell further left per extra digit.
        if (number <= 9 && number >= 0) {
            digits = new int[1];
            digits[0] = number;
            if (drawMinus) {
                drawClippedImage(numbers, size, size, xOffset - size - 2, yOffset, 12, g);
            }
        }

        if (number <= 99 && number >= 10) {
            digits = new int[2];
            digits[0] = number % 10;
            digits[1] = number / 10;
            if (drawMinus) {
                drawClippedImage(numbers, size, size, xOffset - size - 2 - size, yOffset, 12, g);
            }
        }

        if (number <= 999 && number >= 100) {
            digits = new int[3];
            digits[0] = number % 100 % 10;
            digits[1] = number / 10 % 10;
            digits[2] = number / 100;
            if (drawMinus) {
                drawClippedImage(numbers, size, size, xOffset - size - 2 - (size << 1), yOffset, 12, g);
            }
        }

        // Each digit reduces to (number / 10^k) % 10; for 4096 this gives 6, 9, 0, 4.
        if (number <= 9999 && number >= 1000) {
            digits = new int[4];
            digits[0] = number % 1000 % 100 % 10;
            digits[1] = number / 10 % 100 % 10;
            digits[2] = number / 100 % 10;
            digits[3] = number / 1000;
            if (drawMinus) {
                drawClippedImage(numbers, size, size, xOffset - size - 2 - size * 3, yOffset, 12, g);
            }
        }

        // Numbers from 10000 up get five slots, with the leading slot holding number / 10000.
        if (number >= 10000) {
            digits = new int[5];
            digits[0] = number % 10000 % 1000 % 100 % 10;
            digits[1] = number / 10 % 1000 % 100 % 10;
            digits[2] = number / 100 % 100 % 10;
            digits[3] = number / 1000 % 10;
            digits[4] = number / 10000;
            if (drawMinus) {
                drawClippedImage(numbers, size, size, xOffset - size - 2 - (size << 2), yOffset, 12, g);
            }
        }

        if (digits != null) {
            for (int digit = 0; digit < digits.length; ++digit) {
                // Clips to one cell, then shifts the strip left by the digit's value in cells. At
                // size 8 and xOffset 100, the ones digit 2 draws the strip at x 84.
                g.setClip(xOffset - digit * size, yOffset, size, size);
                g.drawImage(numbers, xOffset - digit * size - digits[digit] * size, yOffset, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the full-screen clip once, after all digits are drawn.
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Shows one cell of a single-row strip by clipping to the target rectangle and drawing the
     * strip shifted left by index times cellWidth. Index 12 with cellWidth 8 draws the strip at
     * xOffset - 96. Any clip the caller had set ends up replaced by the full canvas.
     */
    public static void drawClippedImage(Image source, int cellWidth, int cellHeight, int xOffset, int yOffset, int index, Graphics g) {
        g.setClip(xOffset, yOffset, cellWidth, cellHeight);
        g.drawImage(source, xOffset - index * cellWidth, yOffset, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height); // reset clip area
    }
}
