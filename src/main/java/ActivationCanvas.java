/*
 * Shows a paged text prompt for an activation flow and moves it through confirm, connecting,
 * succeeded and failed states. setState swaps the text by building a new TextPager, and on
 * entering connecting it starts an OrderTask thread given this canvas. The static helpers at the
 * end let other package code reach the private connection and setState. Key code 0, or a tap on
 * either bottom label, first pages through the text and then retries from confirm or failed.
 * saveInt and loadInt keep a single int as record 1 of a record store named by the key.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ActivationCanvas extends Canvas {

  private TextPager pager;
  private int pageIndex;
  private String[] lines;
  private HttpConnection connection;
  /**
   * One of the STATE_ constants; it decides which labels paint draws and what key 0 does on the
   * last page.
   */
  private byte state;
  private static final byte STATE_CONFIRM = 0;
  private static final byte STATE_CONNECTING = 1;
  private static final byte STATE_SUCCEEDED = 2;
  private static final byte STATE_FAILED = 3;
  private static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  protected final void keyPressed(final int keyCode) {
    // Only key code 0 is handled: while pages remain it advances one page, and only on the last
    // page does it act on the state.
    if (keyCode == 0) {
      if (this.pager != null) {
        if (this.pageIndex < this.pager.getPageCount()) {
          ++this.pageIndex;
          this.lines = this.pager.getPage(this.pageIndex);
          this.repaint();
          return;
        }
      }

      // Confirm and failed both start a connection; connecting and succeeded ignore the key, so a
      // press during connecting cannot start a second thread.
      switch (this.state) {
        case STATE_FAILED:
        case STATE_CONFIRM:
          this.setState(STATE_CONNECTING);
          break;
      }
    }
  }
  protected final void pointerPressed(final int x, final int y) {
    // The label text must match drawSoftKey so the hit box is as wide as the drawn label.
    final String softKey = (this.pager != null && this.pageIndex < this.pager.getPageCount())
                          ? "下一页"
                          : "确定";
    final int MARGIN = 5;

    /* exit label, right side */
    if (x > this.getWidth() - MARGIN - SMALL_FONT.stringWidth("退出") && x < this.getWidth() - MARGIN
        && y > this.getHeight() - MARGIN - SMALL_FONT.getHeight() && y < this.getHeight() - MARGIN) {
      this.keyPressed(0);
      return;
    }
    /* softkey label, left side */
    if (x > MARGIN && x < MARGIN + SMALL_FONT.stringWidth(softKey)
        && y > this.getHeight() - MARGIN - SMALL_FONT.getHeight() && y < this.getHeight() - MARGIN) {
      this.keyPressed(0);
    }
  }

  protected final void showNotify() {
    this.repaint();
  }
  protected final void paint(final Graphics g) {

    g.setFont(SMALL_FONT);
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    g.setColor(0x00ffffff);

    /* draw text */ {
      final boolean NEEDS_SCROLLING = this.pager != null && this.pager.getPageCount() > 1;

      final int LINE_GAP = 3;

      final int top;

      // A single page is centred in the area above the bottom label row: with height 320, font
      // height 16 and two lines, (320 - 16 - 5 - (2*19 - 3)) >> 1 gives top 132.
      if (NEEDS_SCROLLING) {
        top = 20;
      } else {
        // center the block of lines vertically
        top = (this.getHeight() - SMALL_FONT.getHeight() - 5
               - ((this.lines.length * (SMALL_FONT.getHeight() + LINE_GAP)) - LINE_GAP)) >> 1;
      }
      final int align;
      final int x;

      // A lone line on a single page is centred at width/2; otherwise lines start at x 10, the
      // margin that startPaging subtracts on each side of the wrap width.
      if (NEEDS_SCROLLING || this.lines.length > 1) {
        x = 10;
        align = (Graphics.TOP | Graphics.LEFT);
      } else {
        x = this.getWidth() >> 1;
        align = (Graphics.TOP | Graphics.HCENTER);
      }
      
      for (int i = 0; i < this.lines.length; ++i) {
        g.drawString(this.lines[i], x, (top + (i * (SMALL_FONT.getHeight() + LINE_GAP))), align);
      }
    }

    // Confirm and failed show the softkey and the exit label, succeeded shows only the softkey,
    // and connecting shows neither.
    switch (this.state) {
      case STATE_FAILED:
      case STATE_CONFIRM:
        drawSoftKey(g);
        g.drawString("退出", this.getWidth() - 5, this.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
        return;
      case STATE_SUCCEEDED:
        drawSoftKey(g);
        break;
    }
  }
  private void startPaging(final String text) {
    this.pager = new TextPager(text, this.getWidth() - 20, this.getHeight() - 50, 10, SMALL_FONT);

    // TextPager pages are numbered from 1, so a new prompt always opens on its first page.
    this.pageIndex = 1;
    this.lines = this.pager.getPage(this.pageIndex);
  }
  private void setState(final byte state) {
    // Every state change rebuilds the pager from a new prompt, dropping the old page position,
    // then repaints.
    this.state = state;

    switch (state) {
      case STATE_CONFIRM:
        startPaging("是否激活？");
        break;
      case STATE_CONNECTING:
        startPaging("网络连接中...");
        final Thread t = new Thread(new OrderTask(this));
        t.start();
        break;
      case STATE_SUCCEEDED:
        startPaging("激活成功");
        break;
      case STATE_FAILED:
        startPaging("激活失败，是否重试？");
        break;
    }
    this.repaint();
  }
  private void drawSoftKey(final Graphics graphics) {
    final String softKey = (this.pager != null && this.pageIndex < this.pager.getPageCount())
                          ? "下一页"
                          : "确定";
    final int MARGIN = 5;

    /* draw text */ {
      graphics.drawString(softKey, MARGIN, this.getHeight() - MARGIN, Graphics.BOTTOM | Graphics.LEFT);
    }
  }
  /**
   * Stores value as four big-endian bytes in record 1 of the store named keyName, creating the
   * store if needed. Errors are printed and swallowed, so a failed save gives the caller no
   * signal.
   */
  public static void saveInt(final String keyName, final int value) {
    RecordStore out_store = null;
    ByteArrayOutputStream outBytes = null;

    try {
      out_store = RecordStore.openRecordStore(keyName, true);
      outBytes = new ByteArrayOutputStream();
      DataOutputStream out_data = new DataOutputStream(outBytes);

      out_data.writeInt(value);

      byte[] outArray = outBytes.toByteArray();
      final int RECORD = 1;
      final byte[] DATA = outArray;
      final int OFFSET = 0;
      final int LENGTH = DATA.length;
      // An empty store gets addRecord, which yields record id 1 in a new store; otherwise record 1
      // is overwritten.
      if (out_store.getNumRecords() == 0) {
        out_store.addRecord(DATA, OFFSET, LENGTH);
      } else {
        out_store.setRecord(RECORD, DATA, OFFSET, LENGTH);
      }
    } catch (Exception ex_out) {
      ex_out.printStackTrace();
    } finally {
      try {
        if (outBytes != null) {
          outBytes.close();
        }
      } catch (IOException ex_out_bytes) {
        ex_out_bytes.printStackTrace();
      }
      try {
        if (out_store != null) {
          out_store.closeRecordStore();
        }
      } catch (Exception ex_out) {
        ex_out.printStackTrace();
      }
    }
  }
  /**
   * Reads back the int that saveInt wrote to record 1. It returns 0 when the store is empty or any
   * step throws, so a stored 0 and a missing value look the same; opening with create set means a
   * first call leaves an empty store behind.
   */
  public static int loadInt(final String keyName) {
    final int FAILURE_VALUE = 0;
    RecordStore in_store = null;
    ByteArrayInputStream inBytes = null;

    try {
      in_store = RecordStore.openRecordStore(keyName, true);
      
      if (in_store.getNumRecords() > 0) {
        final int RECORD = 1;
        inBytes = new ByteArrayInputStream(in_store.getRecord(RECORD));
        final DataInputStream in_data = new DataInputStream(inBytes);

        final int value = in_data.readInt();
        return value;
      }
    } catch (Exception ex_in_store) {
      ex_in_store.printStackTrace();
    } finally {
      try {
        if (inBytes != null) {
          inBytes.close();
        }
      } catch (final IOException ex_in_bytes) {
        ex_in_bytes.printStackTrace();
      }
      try {
        if (in_store != null) {
          in_store.closeRecordStore();
        }
      } catch (final Exception ex_in_store) {
        ex_in_store.printStackTrace();
      }
    }
    return FAILURE_VALUE;
  }

  /**
   * Closes and clears the connection; an IOException on close is ignored, and a null field makes
   * the call do nothing.
   */
  static void closeConnection(final ActivationCanvas o) {
    if (o.connection != null) {
      try {
        o.connection.close();
      } catch (IOException ex) { /* ignore */ }
      o.connection = null;
    }
  }
  /**
   * These static accessors give other classes in the package access to the private connection
   * field and to setState.
   */
  static void setConnection(final ActivationCanvas o, final HttpConnection value) {
    o.connection = value;
  }
  static HttpConnection getConnection(final ActivationCanvas o) {
    return o.connection;
  }
  static void applyState(final ActivationCanvas o, final byte state) {
    o.setState(state);
  }
}
