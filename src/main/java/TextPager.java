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

    this.linesPerPage = (height + lineGap) / (font.getHeight() + lineGap);
    if (this.linesPerPage <= 0) {
      this.pageCount = 0;
      this.lines = null;
      return;
    }

    this.pageCount = Math.max(1, (((this.lines.length - 1) / this.linesPerPage) + 1));
  }
  final int getPageCount() {
    return this.pageCount;
  }
  final String[] getPage(final int pageIndex) {
    if (pageIndex < 1 || pageIndex > this.pageCount) {
      throw new IllegalArgumentException();
    }

    final int firstLine = this.linesPerPage * (pageIndex - 1);
    final int lastLine = this.linesPerPage * pageIndex;

    final String[] pageLines = new String[Math.min(this.lines.length, lastLine) - firstLine];

    for (int i = 0; i < pageLines.length; ++i) {
      pageLines[i] = this.lines[firstLine + i];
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
      int charsInLine = 0;
      int cursor = 0;
      final int textLength = text.length();
      boolean forceBreak = false;

      while (cursor < textLength) {
        // grow the line while the next character still fits the width
        do {
          ++charsInLine;
        } while (charsInLine + cursor < textLength
                 && font.substringWidth(text, cursor, charsInLine + 1) < width);

        int lineEnd = (textLength - cursor) > charsInLine ? cursor + charsInLine : textLength;
        textLine = text.substring(cursor, lineEnd);

        final int lfPos = textLine.indexOf('\n');
        if (lfPos == -1) {
          forceBreak = true;

          vec.addElement(textLine);
        } else {
          lineEnd = lineEnd - (textLine.length() - lfPos) + 1;
          textLine = textLine.substring(0, lfPos);

          // an empty line right after a wrapped line is skipped
          if (forceBreak && textLine.length() == 0) {
            forceBreak = false;
          } else {
            forceBreak = false;

            vec.addElement(textLine);
          }
        }

        cursor = lineEnd;
        charsInLine = 0;
      }
    }


    final String[] result = new String[vec.size()];
    vec.copyInto(result);
    return result;
  }
}
