/*
 * Shows the logo centred on a cleared full-screen canvas, then hands the display to the midlet's
 * menu. The first showNotify starts one timer thread. After SHOW_MILLIS, or at once if
 * interrupted, that thread drops the midlet's reference to this canvas, makes the menu current and
 * starts the menu's game thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the logo on black, then the main menu with its game loop.
 */
public final class SplashCanvas extends Canvas implements Runnable {

  private static final long SHOW_MILLIS = 2000;

  private final Midlet midlet;
  private final Image logo;
  private Thread timer;

  public SplashCanvas(final Midlet midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    this.logo = ResourceLoader.loadImage("/logo/0");
  }

  protected final void showNotify() {
    // The null check keeps a later showNotify from starting a second timer, which would call start
    // on the menu's game thread a second time.
    if (this.timer == null) {
      this.timer = new Thread(this);
      this.timer.start();
    }
  }

  protected final void paint(final Graphics g) {
    GfxUtil.clearScreen(g);
    g.drawImage(this.logo, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void run() {
    try {
      Thread.sleep(SHOW_MILLIS);
    } catch (InterruptedException e) {
      // hand on at once
    }
    this.midlet.splash = null;
    Display.getDisplay(this.midlet).setCurrent(this.midlet.menu);
    this.midlet.menu.gameThread.start();
  }
}
