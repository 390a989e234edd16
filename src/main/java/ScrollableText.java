/*
 * Shows a text resource as a wrapped, scrollable page with red arrows. paint lays out the text
 * again on each call and updates linesPerPage, totalLines and hasMore. handleKey moves topLine
 * within bounds taken from the most recent paint, so a paint must come first for scrolling to
 * work.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
    private int totalLines = 0;
    private int linesPerPage = 0;
    /**
     * Index of the first wrapped row shown.
     */
    private int topLine = 0;
    /**
     * Set once the text overflows the page and never cleared.
     */
    private boolean hasMore = false;
    private String[] lines = null;
    private int left = 0;
    private int top = 11;
    private int width;
    private int height;


    public ScrollableText(String resource, int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        lines = ResourceLoader.loadLines(resource);
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        drawParagraph(lines, left + 10, top + 10, width, height, g);
        // Draws the up arrow while rows lie above the page. Draws the down arrow while the bound
        // used by handleKey still allows scrolling down.
        if (hasMore) {
            //draw scroll arrows
            g.setColor(0xFF0000);
            if (topLine > 0) {
                g.drawLine(width / 2, top - 3, width / 2 - 2, top - 1);
                g.drawLine(width / 2, top - 3, width / 2 + 2, top - 1);
            }

            if (topLine + linesPerPage <= totalLines) {
                g.drawLine(width / 2, top + height - 1, width / 2 - 2, top + height - 3);
                g.drawLine(width / 2, top + height - 1, width / 2 + 2, top + height - 3);
            }
        }
        g.setColor(220, 220, 220);
        g.setColor(0xFFFFFF);
    }

    public final void handleKey(int keyBits) {
        // Bits 1 or 2048 scroll up, and 2 or 131072 scroll down, one row per call.
        switch (keyBits) {
            // scroll up
            case 1:
            case 2048:
                if (hasMore) {
                    if (topLine > 0) {
                        --topLine;
                    }
                }
                break;
            // scroll down
            case 2:
            case 131072:
                if (hasMore) {
                    if (topLine + linesPerPage <= totalLines) {
                        ++topLine;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawParagraph(String text[], int left, int top, int areaWidth, int areaHeight, Graphics g) {
        Font font;
        int lineHeight;
        // Page height in rows: an area 200 pixels high with a 16-pixel font holds 12.
        linesPerPage = areaHeight / g.getFont().getHeight();
        lineHeight = (font = g.getFont()).getHeight();
        g.setFont(font);
        int x = left;
        int y = 0;
        int line = 0;

        textLoop:
        for (line = 0; line < text.length; ++line) {
            x = left;
            int charWidth = 0;

            for (int i = 0; i < text[line].length();) {
                final char c = text[line].charAt(i);
                // Wraps when the character would pass areaWidth, which is compared with the
                // absolute x rather than a width measured from left.
                if ((charWidth = font.charWidth(c)) + x > areaWidth) { //is char wider than line space ?
                    ++y;
                    if (y - topLine >= linesPerPage) { //are more lines beyond ?
                        hasMore = true;
                        ++y;
                        break textLoop;
                    }

                    x = left; //align to left
                }

                // Rows above topLine are laid out and counted but not drawn.
                if (y - topLine >= 0) {
                    g.drawChar(c, x, top + (y - topLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
                }

                x += charWidth; //bump width
                ++i;
            }

            // Each source line ends its row, so the next line starts on a new row even if this one
            // was short.
            ++y;
            if (y - topLine >= linesPerPage) { //Are more lines beyond ?
                hasMore = true;
                break;
            }
        }

        if (y > totalLines) { //remember the longest laid out text
            totalLines = y;
        }

    }
}
