/*
 * Word-wraps text to a pixel width and splits the lines into fixed-size pages that callers fetch
 * by 1-based number. The constructor wraps once, and getPage slices the stored lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextPager {

  private int linesPerPage;
  private int pageCount;
  private String[] lines;

  TextPager(
      final String text,
      final int width,
      final int height,
      final int lineGap,
      final Font font)
  {
    this.lines = wrapText(text, width, font);

    // Fits n lines and n-1 gaps: height 270, gap 10 and font height 16 give 280 / 26 = 10 lines. A
    // result of zero leaves zero pages and no lines.
    this.linesPerPage = (height + lineGap) / (font.getHeight() + lineGap);
    if (this.linesPerPage <= 0) {
      this.pageCount = 0;
      this.lines = null;
      return;
    }

    // Rounds up with at least one page: 23 lines at 10 per page give 22 / 10 + 1 = 3, and no lines
    // still give 1.
    this.pageCount = Math.max(1, (((this.lines.length - 1) / this.linesPerPage) + 1));
  }
  final int getPageCount() {
    return this.pageCount;
  }
  final String[] getPage(final int page_index) {
    if (page_index < 1 || page_index > this.pageCount) {
      throw new IllegalArgumentException();
    }

    // On page 3 of 23 lines, indices 20 to 22 are covered; min with lines.length cuts the last
    // page short.
    final int FIRST_LINE_INDEX = this.linesPerPage * (page_index - 1);
    final int LAST_LINE_INDEX = this.linesPerPage * page_index;

    final String[] pageLines = new String[Math.min(this.lines.length, LAST_LINE_INDEX) - FIRST_LINE_INDEX];

    for (int i = 0; i < pageLines.length; ++i) {
      pageLines[i] = this.lines[FIRST_LINE_INDEX + i];
    }
    return pageLines;
  }
  private static String[] wrapText(
      final String text,
      final int width,
      final Font font)
  {
    final Vector vec = new Vector();

    if (text != null && font != null) {
      String textLine;
      int chars_in_line = 0;
      int cursor = 0;
      final int textLength = text.length();
      boolean forceBreak = false;

      while (cursor < textLength) {
        // grow the line while the next character still fits the width
        do {
          // At least one character is taken per line, so a character wider than width still moves
          // the cursor on.
          ++chars_in_line;
        } while (chars_in_line + cursor < textLength
                 && font.substringWidth(text, cursor, chars_in_line + 1) < width);

        int lineEnd = (textLength - cursor) > chars_in_line ? cursor + chars_in_line : textLength;
        textLine = text.substring(cursor, lineEnd);

        final int lf_pos = textLine.indexOf('\n');
        if (lf_pos == -1) {
          // Records that this line ended at the width rather than at a newline.
          forceBreak = true;

          vec.addElement(textLine);
        } else {
          // Moves lineEnd just past the newline: a chunk ab, newline, cd at cursor 0 has lineEnd 5
          // and lf_pos 2, giving 3.
          lineEnd = lineEnd - (textLine.length() - lf_pos) + 1;
          textLine = textLine.substring(0, lf_pos);

          // an empty line right after a wrapped line is skipped
          if (forceBreak && textLine.length() == 0) {
            forceBreak = false;
          } else {
            forceBreak = false;

            vec.addElement(textLine);
          }
        }

        cursor = lineEnd;
        chars_in_line = 0;
      }
    }


    final String[] result = new String[vec.size()];
    vec.copyInto(result);
    return result;
  }
}
