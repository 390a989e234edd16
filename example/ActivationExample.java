import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the activation dialog in its confirm state; not part of the game's jar.
 */
public class ActivationExample extends MIDlet {
  protected void startApp() {
    final ActivationCanvas canvas = new ActivationCanvas();
    ActivationCanvas.applyState(canvas, (byte) 0);
    Display.getDisplay(this).setCurrent(canvas);
  }
  protected void pauseApp() {
  }
  protected void destroyApp(final boolean unconditional) {
  }
}
