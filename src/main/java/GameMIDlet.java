import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  private static GameMIDlet instance = null;
  private static GameCanvas2 gameScreen = null;
  private static Display display = null;

  public GameMIDlet() { instance = this; }

  public void startApp() {
    if (display == null) display = Display.getDisplay(this);
    // Only the first start builds the canvas and starts its thread; a resume after pauseApp shows
    // the same canvas again, so a second game thread is never started. A host that kept the
    // canvas current through the pause calls no showNotify, so the canvas is told here; setting
    // it current again would have such a host hide it last.
    if (gameScreen == null) {
      gameScreen = new GameCanvas2();
      display.setCurrent(gameScreen);

      new Thread(gameScreen).start();
    } else if (display.getCurrent() == gameScreen) gameScreen.showNotify();
    else display.setCurrent(gameScreen);
  }

  public void pauseApp() { if (gameScreen != null) gameScreen.pauseGame(); }

  public void destroyApp(boolean unconditional) {
    // The game is paused before the platform is told the MIDlet is finished.
    if (gameScreen != null) gameScreen.pauseGame();
    notifyDestroyed();
  }

  final void quit() { this.destroyApp(false); }

  public static GameMIDlet getMIDlet() { return instance; }
}
