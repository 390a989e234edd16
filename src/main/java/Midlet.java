/*
 * Entry point that builds a GameCanvas and a SplashCanvas, then shows the splash on start, or the
 * menu canvas when splash is null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  public GameCanvas menu;
  private Midlet midlet;
  private Display display;
  public SplashCanvas splash;
  public Midlet(){
    // midlet is an instance field, so it is null here on every construction.
    if(midlet == null){    
      midlet = this;
      display = Display.getDisplay(this); 
      menu = new GameCanvas(midlet);
      splash = new SplashCanvas(this);
    }
  } 

  protected void startApp() {   
    if(splash != null){
      display.setCurrent(splash);
    }else{
      display.setCurrent(menu);
    }
  }
  protected void pauseApp() {
  }
  protected void destroyApp(boolean b) {   
  }
}
