/*
 * Ties the MIDlet lifecycle to the game. The first startApp creates and shows the Game canvas, and
 * later resumes reuse it. destroyApp saves a record, releases resources and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
  public static Game gameCanvas;
  public static CMIDlet instance;

  public CMIDlet()
  {
    instance = this;
    AppInfo.printBanner();
  }

  public void startApp()
  {
    if (gameCanvas == null) {
      gameCanvas = new Game();
      Display.getDisplay(instance).setCurrent(gameCanvas);
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    Game.saveRecord("RMS_CONFIG_DREAM", 1);
    Game.releaseResources();
    Game.shutdown();
    gameCanvas = null;
  }
}
